/*
 * Drives the account login screen against accounts created through StubAdmin. The tests check that
 * a login reaches the game's Lua callback, is saved locally with an MD5 password, and is repeated
 * on its own at the next launch. They also check that the form refuses bad input before any
 * request, and that back closes the screen only when LOGIN_CAN_BACK is set. The last test covers
 * how the saved-account list orders, deletes and reuses entries. Saved accounts live in shared
 * preferences as account_password JSON keyed by uid, alongside cur_account and a per-uid
 * auto_logined_ flag.
 */
package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.ui.LoginFragment;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Account login, saved accounts, auto login, and the rules of the login screen it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    @Test
    public void accountLoginReachesLuaAndNextLaunchLogsInByItself() throws Exception {
        // The account is created on the server before the game starts, so the form login can
        // succeed.
        StubAdmin.call("account?userName=player01&passwd=secret123&tel=13800000001");
        GameHost game = GameHost.start();
        LoginSDKActivity screen = game.openLogin();
        assertTrue(GameHost.fragment(screen) instanceof LoginFragment);

        GameHost.accountLogin(screen, "player01", "secret123");
        // Waits for the first login callback to Lua and returns its JSON.
        JSONObject lua = GameHost.waitLogin(1);
        String uid = lua.getString("uid");
        JSONObject server = StubAdmin.account(uid);
        assertEquals("player01", lua.getString("key"));
        assertEquals(uid, lua.getString("openId"));
        // The token Lua gets starts with "1_", and the rest of it appears among the server's
        // tokens for this account.
        assertTrue(server.getJSONArray("tokens").toString().contains(lua.getString("token").substring(2)));
        assertTrue(lua.getString("token").startsWith("1_"));
        assertTrue(screen.isFinishing());
        JSONObject saved = GameHost.saved(uid);
        assertEquals("player01", saved.getString("userName"));
        // The saved password is the MD5 of the typed one, never the plain text.
        assertEquals(MD5Utils.md5("secret123"), saved.getString("passwd"));

        // the next launch shows the saved account with the placeholder and logs in by itself
        LoginSDKActivity again = GameHost.start().openLogin();
        assertEquals("player01", GameHost.text(again, "yd_commonlogin_username"));
        // The saved password is shown only as six asterisks, and the second login callback arrives
        // without any typing.
        assertEquals("******", GameHost.text(again, "yd_commonlogin_password"));
        assertEquals(uid, GameHost.waitLogin(2).getString("uid"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginFieldsRefuseEmptyMalformedUntickedAndWrongInput() throws Exception {
        StubAdmin.call("account?userName=player02&passwd=secret123");
        LoginSDKActivity screen = GameHost.start().openLogin();
        // Each row holds a username, a password and the field expected to show an error: an empty
        // name, an empty password, a four-character name, and a password containing a space.
        String[][] refused = {
                {"", "secret123", "yd_commonlogin_username"},
                {"player02", "", "yd_commonlogin_password"},
                {"pl02", "secret123", "yd_commonlogin_username"},
                {"player02", "sec 123", "yd_commonlogin_password"},
        };
        for (String[] c : refused) {
            GameHost.accountLogin(screen, c[0], c[1]);
            assertNotNull(c[0] + "/" + c[1], GameHost.<EditText>view(screen, c[2]).getError());
        }
        // An unticked agreement box blocks the login with a toast. The login count of 0 shows that
        // none of the refused attempts sent a request.
        GameHost.<CheckBox>view(screen, "yd_login_agreement_box").setChecked(false);
        GameHost.accountLogin(screen, "player02", "secret123");
        assertEquals("请勾选用户协议", ShadowToast.getTextOfLatestToast());
        GameHost.<CheckBox>view(screen, "yd_login_agreement_box").setChecked(true);
        assertEquals(0, StubAdmin.count("/usr/login.do"));

        // A wrong password does reach the server. Its refusal gives a toast only: no Lua callback,
        // the screen stays open, and nothing is saved.
        GameHost.accountLogin(screen, "player02", "wrongpass1");
        StubAdmin.waitFor("wrong password refused", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(GameHost.luaCalls(GameHost.LOGIN_CB).isEmpty());
        assertFalse(screen.isFinishing());
        assertEquals("", SharedPreferencesUtil.getStringValue("account_password", ""));
    }

    /** Back closes the login screen only when the server allows it (userLoginCanBackToClose). */
    @Test
    public void backClosesLoginScreenOnlyWhenAllowed() {
        LoginSDKActivity screen = GameHost.start().openLogin();
        // Without the LOGIN_CAN_BACK flag, back leaves the screen open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        SharedPreferencesUtil.setBooleanValue("LOGIN_CAN_BACK", true);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** A saved account as the login screens store it. */
    private static JSONObject entry(String uid, String user, String passwd, String tel, String caller, long time) throws Exception {
        // Token and isQR are blank or zero. Caller records how the account was made, and loginTime
        // orders the list.
        return new JSONObject().put("uid", uid).put("userName", user).put("passwd", passwd).put("tel", tel)
                .put("token", "").put("caller", caller).put("loginTime", time).put("isQR", 0);
    }

    @Test
    public void savedAccountsListNewestFirstDeleteAndPlaceholderLoginWithoutAutoLogin() throws Exception {
        String a = StubAdmin.json("account?userName=player03&passwd=secret123").optString("uid");
        String b = StubAdmin.json("account?userName=player04&passwd=other1234&tel=13900000004").optString("uid");
        // b has the later loginTime (200 against 100), so it is newest. Its caller telRegist makes
        // the screen show it by phone number.
        JSONObject list = new JSONObject()
                .put(a, entry(a, "player03", MD5Utils.md5("secret123"), "", "login", 100))
                .put(b, entry(b, "player04", MD5Utils.md5("other1234"), "13900000004", "telRegist", 200));
        SharedPreferencesUtil.setStringValue("account_password", list.toString());
        SharedPreferencesUtil.setStringValue("cur_account", list.getJSONObject(a).toString());
        // With cur_account set to a and a's auto_logined_ flag false, opening the screen sends no
        // login request, as the count of 0 below shows.
        SharedPreferencesUtil.setBooleanValue("auto_logined_" + a, false);

        LoginSDKActivity screen = GameHost.start().openLogin();
        StubAdmin.settle(300);
        assertEquals(0, StubAdmin.count("/usr/login.do"));
        // the newest account is offered; a phone-registered one by its number
        assertEquals("13900000004", GameHost.text(screen, "yd_commonlogin_username"));
        assertEquals("******", GameHost.text(screen, "yd_commonlogin_password"));

        GameHost.click(screen, "yd_commonlogin_recoreded_username");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView accounts = (ListView) popup.getContentView();
        assertEquals(List.of("13900000004", "player03"), GameHost.items(accounts));
        View first = accounts.getAdapter().getView(0, null, accounts);
        // Deleting the first row removes b both from the popup list and from account_password.
        first.findViewById(ResUtils.getId("yd_userinfo_item_delete_btn")).performClick();
        assertEquals(List.of("player03"), GameHost.items(accounts));
        assertFalse(new JSONObject(SharedPreferencesUtil.getStringValue("account_password")).has(b));

        // Picking player03 fills in its name. The login then sends the stored MD5 as passwd, which
        // equals md5("secret123"), so it is not hashed a second time.
        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        assertEquals("player03", GameHost.text(screen, "yd_commonlogin_username"));
        GameHost.click(screen, "yd_login_common_btn");
        assertEquals(a, GameHost.waitLogin(1).getString("uid"));
        JSONObject sent = new JSONObject(StubAdmin.params("/usr/login.do", 0).getString("json"));
        assertEquals(MD5Utils.md5("secret123"), sent.getString("passwd"));
    }
}
