/*
 * Logs in through the login activity's account form and follows the screens that come after it. An
 * account created without a phone number gets BindingFragment after its first login, and that
 * fragment's yes button finishes the login screen and loads the user-center bind page in the
 * game's page. GameHost helpers click views by resource name and read the current fragment, and
 * GameHost.idle lets started fragments commit before any check. The last test shows
 * LoginSDKFragment as a dialog over the login screen.
 */
package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.activity.LoginSDKFragment;
import com.bravitor.user.ui.BindingFragment;
import com.bravitor.user.ui.LoginFragment;
import com.bravitor.user.ui.MoregameFragment;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bind-phone prompt after a first login, more-games screen, and the LoginSDKFragment dialog. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneAndMoreGamesTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    @Test
    public void firstLoginWithoutPhoneOffersBindingAndMoreGamesTitleLeaves() throws Exception {
        // No tel is given, so the account has no phone and its first login leads to the bind
        // prompt.
        StubAdmin.call("account?userName=player07&passwd=secret123");
        GameHost game = GameHost.start();
        LoginSDKActivity screen = game.openLogin();
        GameHost.accountLogin(screen, "player07", "secret123");
        // The uid from the first Lua login result also names the auto-login preference set below.
        String uid = GameHost.waitLogin(1).getString("uid");
        assertTrue(GameHost.fragment(screen) instanceof BindingFragment);
        assertFalse(screen.isFinishing());

        GameHost.click(screen, "yd_bind_yes");
        assertTrue(screen.isFinishing());
        // The page URL carries the user name, app id, auto-login flag, open key and page=Bindtel.
        String url = shadowOf(game.page()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://user.sdk-vendor.example/center/v41/index.html?userName=player07&appID=10001"));
        assertTrue(url, url.endsWith("&autoLogin=1&openKey=stub-open-key-10001&page=Bindtel"));

        // a later login screen (auto login switched off): more games and back, then "not now"
        SharedPreferencesUtil.setBooleanValue("auto_logined_" + uid, false);
        LoginSDKActivity later = GameHost.start().openLogin();
        // startFragment only schedules the change; idle lets it commit before the fragment is
        // checked.
        later.startFragment(new MoregameFragment());
        GameHost.idle();
        assertTrue(GameHost.fragment(later) instanceof MoregameFragment);
        // Tapping the more-games title goes back to the login form.
        GameHost.click(later, "yd_more_title");
        assertTrue(GameHost.fragment(later) instanceof LoginFragment);
        later.startFragment(new BindingFragment());
        GameHost.idle();
        // "Not now" (yd_bind_no) finishes the screen as well.
        GameHost.click(later, "yd_bind_no");
        assertTrue(later.isFinishing());
        assertNull(game.page());
    }

    @Test
    public void bindPromptOnlyAtFirstLoginAndItsBackReturnsToForm() throws Exception {
        StubAdmin.call("account?userName=player09&passwd=secret123");
        GameHost game = GameHost.start();
        LoginSDKActivity first = game.openLogin();
        GameHost.accountLogin(first, "player09", "secret123");
        GameHost.waitLogin(1);
        assertTrue(GameHost.fragment(first) instanceof BindingFragment);
        // back on the bind screen forgets the current account and returns to the login form
        GameHost.click(first, "yd_bang_back");
        assertTrue(GameHost.fragment(first) instanceof LoginFragment);
        // "{}" is the cleared current account.
        assertEquals("{}", SharedPreferencesUtil.getStringValue("cur_account"));
        GameHost.accountLogin(first, "player09", "secret123");
        // The second login of the same account, counted as login 2, skips the bind prompt and
        // finishes the screen.
        GameHost.waitLogin(2);
        assertTrue(first.isFinishing());
    }

    @Test
    public void loginSDKFragmentShowsLoginLayoutAsDialog() {
        LoginSDKActivity screen = GameHost.start().openLogin();
        LoginSDKFragment dialog = new LoginSDKFragment();
        // show only schedules the DialogFragment; idle commits it, so getDialog returns the
        // showing dialog.
        dialog.show(screen.getSupportFragmentManager(), "yd_login");
        GameHost.idle();
        Dialog shown = dialog.getDialog();
        assertTrue(shown.isShowing());
        // The dialog holds the login layout's button and input views.
        assertNotNull(shown.findViewById(ResUtils.getId("yd_login_common_btn")));
        assertNotNull(shown.findViewById(ResUtils.getId("yd_login_input")));
    }
}
