package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.activity.LoginSDKFragment;
import com.bravitor.user.ui.BindingFragment;
import com.bravitor.user.ui.LoginFragment;
import com.bravitor.user.ui.MoregameFragment;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 7 (bind-phone prompt after a first login, more-games screen) and job 25 (LoginSDKFragment). */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneAndMoreGamesTest {

    @Before
    public void setUp() {
        Game.reset();
    }

    @After
    public void tearDown() {
        GameHost.finish();
    }

    /** The page that the user centre shows in a window over the game, or null. */
    private static WebView userCentrePage(Game game) {
        ShadowWindowManagerImpl wm = Shadow.extract(game.activity.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && ((ViewGroup) v).getChildAt(0) instanceof WebView) {
                return (WebView) ((ViewGroup) v).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void firstLoginWithoutPhoneOffersBindingAndMoreGamesTitleLeaves() throws Exception {
        StubAdmin.call("account?userName=player07&passwd=secret123");
        Game game = Game.start();
        LoginSDKActivity screen = game.openLogin();
        Game.accountLogin(screen, "player07", "secret123");
        String uid = Game.waitLogin(1).getString("uid");
        assertTrue(Game.fragment(screen) instanceof BindingFragment);
        assertFalse(screen.isFinishing());

        Game.click(screen, "yd_bind_yes");
        assertTrue(screen.isFinishing());
        String url = shadowOf(userCentrePage(game)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://user.sdk-vendor.example/center/v41/index.html?userName=player07&appID=10001"));
        assertTrue(url, url.endsWith("&autoLogin=1&openKey=stub-open-key-10001&page=Bindtel"));

        // a later login screen (auto login switched off): more games and back, then "not now"
        SharedPreferencesUtil.setBooleanValue("auto_logined_" + uid, false);
        LoginSDKActivity later = Game.start().openLogin();
        later.startFragment(new MoregameFragment());
        Game.idle();
        assertTrue(Game.fragment(later) instanceof MoregameFragment);
        Game.click(later, "yd_more_title");
        assertTrue(Game.fragment(later) instanceof LoginFragment);
        later.startFragment(new BindingFragment());
        Game.idle();
        Game.click(later, "yd_bind_no");
        assertTrue(later.isFinishing());
        assertNull(userCentrePage(game));
    }

    @Test
    public void bindPromptOnlyAtFirstLoginAndItsBackReturnsToForm() throws Exception {
        StubAdmin.call("account?userName=player09&passwd=secret123");
        Game game = Game.start();
        LoginSDKActivity first = game.openLogin();
        Game.accountLogin(first, "player09", "secret123");
        Game.waitLogin(1);
        assertTrue(Game.fragment(first) instanceof BindingFragment);
        // back on the bind screen forgets the current account and returns to the login form
        Game.click(first, "yd_bang_back");
        assertTrue(Game.fragment(first) instanceof LoginFragment);
        assertEquals("{}", SharedPreferencesUtil.getStringValue("cur_account"));
        Game.accountLogin(first, "player09", "secret123");
        Game.waitLogin(2);
        assertTrue(first.isFinishing());
    }

    @Test
    public void loginSDKFragmentShowsLoginLayoutAsDialog() {
        LoginSDKActivity screen = Game.start().openLogin();
        LoginSDKFragment dialog = new LoginSDKFragment();
        dialog.show(screen.getSupportFragmentManager(), "yd_login");
        Game.idle();
        Dialog shown = dialog.getDialog();
        assertTrue(shown.isShowing());
        assertNotNull(shown.findViewById(ResUtils.getId("yd_login_common_btn")));
        assertNotNull(shown.findViewById(ResUtils.getId("yd_login_input")));
    }
}
