/*
 * Each test first logs in through loggedIn, which creates an account with a phone so the bind
 * prompt is skipped, and keeps the started GameHost in the game field. The test then calls
 * YouAiSDKHelper or YdUser as the game would. Results are checked on the server side through
 * StubAdmin's request records and account JSON, and locally through SharedPreferencesUtil. logouts
 * counts the logout reports that match a uid and token, and gameUids reads the game user ids the
 * server keeps for an account.
 */
package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.ui.LoginFragment;
import com.meldelia.sdk.YouAiSDKHelper;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Logout, the exit dialog, the role report and binding the game user id, each after a login. */
@RunWith(RobolectricTestRunner.class)
public class LogoutExitRoleTest {

    /**
     * Set by loggedIn; tests read its activity and its login screen after the login.
     */
    private GameHost game;

    @Rule
    public final TestRule process = GameHost.newProcess();

    /** Starts the game and logs in with an account that has a phone (no bind prompt); the Lua login result. */
    private JSONObject loggedIn(String user) throws Exception {
        StubAdmin.call("account?userName=" + user + "&passwd=secret123&tel=13500000011");
        game = GameHost.start();
        LoginSDKActivity screen = game.openLogin();
        GameHost.accountLogin(screen, user, "secret123");
        // Waits for the first Lua login result of this test; a later login in the same test waits
        // with 2.
        JSONObject lua = GameHost.waitLogin(1);
        assertTrue(screen.isFinishing());
        return lua;
    }

    /** How many logout reports carried this uid and token. */
    private static int logouts(String uid, String token) {
        int n = 0;
        for (int i = 0; i < StubAdmin.count("/api/v3/device/log/logout"); i++) {
            JSONObject p = StubAdmin.params("/api/v3/device/log/logout", i);
            // Both fields must match, so reports from other sessions are not counted.
            n += p.optString("uid").equals(uid) && p.optString("token").equals(token) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void logoutReportsAndOpensLoginWithoutAutoLogin() throws Exception {
        JSONObject lua = loggedIn("player11");
        String uid = lua.getString("uid");
        YouAiSDKHelper.logout(202);
        GameHost.idle();
        // The logout report and the server's token list use the Lua token with its first two
        // characters dropped.
        String token = lua.getString("token").substring(2);
        StubAdmin.waitFor("logout report", () -> logouts(uid, token) > 0);
        // After the logout the server no longer holds the token.
        assertFalse(StubAdmin.account(uid).getJSONArray("tokens").toString().contains(token));

        // Logout opens the login screen on the form, not on auto login.
        LoginSDKActivity again = game.loginScreen();
        assertTrue(GameHost.fragment(again) instanceof LoginFragment);
        StubAdmin.settle(300);
        // After 300 ms there is still only the one login request, so no automatic login happened.
        assertEquals(1, StubAdmin.count("/usr/login.do"));
        // The form is prefilled with the last user name, so a single tap logs the same uid in
        // again.
        assertEquals("player11", GameHost.text(again, "yd_commonlogin_username"));
        GameHost.click(again, "yd_login_common_btn");
        assertEquals(uid, GameHost.waitLogin(2).getString("uid"));
    }

    @Test
    public void exitDialogCancelClosesAndConfirmReportsLogoutAndEnds() throws Exception {
        JSONObject lua = loggedIn("player12");
        YouAiSDKHelper.showExitDialog(303);
        GameHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // "No" closes the dialog and leaves the game running.
        dialog.findViewById(ResUtils.getId("yd_dialog_no")).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(game.activity.isFinishing());

        YouAiSDKHelper.showExitDialog(303);
        GameHost.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // "Yes" sends exactly one logout report for this session, then finishes the game activity.
        confirm.findViewById(ResUtils.getId("yd_dialog_yes")).performClick();
        String uid = lua.getString("uid"), token = lua.getString("token").substring(2);
        StubAdmin.waitFor("logout report and end", () -> logouts(uid, token) == 1 && game.activity.isFinishing());
    }

    @Test
    public void submitRoleDataStoresRoleAndReportsItForLoggedInUid() throws Exception {
        String uid = loggedIn("player13").getString("uid");
        // calltype 2, rolesex 女 and roleid r9 are the fields whose mapped values are checked
        // below.
        String role = "{\"calltype\":\"2\",\"serverid\":\"3\",\"servername\":\"三区\",\"roleid\":\"r9\",\"rolename\":\"侠客\","
                + "\"rolesex\":\"女\",\"rolelevel\":\"12\",\"vip\":\"1\",\"battlePower\":\"3456\",\"diamond\":\"88\",\"createtime\":\"1700000000\"}";
        YouAiSDKHelper.submitRoleData(role);
        GameHost.idle();
        StubAdmin.waitFor("role report", () -> StubAdmin.count("/api/v3/device/log/role") == 1);
        JSONObject sent = StubAdmin.params("/api/v3/device/log/role", 0);
        assertEquals(uid, sent.getString("uid"));
        // calltype 2 is reported as actionType 1.
        assertEquals("1", sent.getString("actionType"));
        assertEquals("r9", sent.getString("roleId"));
        // rolesex "女" is reported as gender "2".
        assertEquals("2", sent.getString("gender"));
        StubAdmin.waitFor("role kept by the server", () -> StubAdmin.account(uid).optJSONArray("roles").length() == 1);
        // The whole role JSON is kept locally under role_info.
        assertEquals("r9", new JSONObject(SharedPreferencesUtil.getStringValue("role_info")).getString("roleid"));

        // a level-up without diamond and createtime is reported too
        YouAiSDKHelper.submitRoleData(role.replace("\"calltype\":\"2\"", "\"calltype\":\"3\"").replace(",\"diamond\":\"88\",\"createtime\":\"1700000000\"", ""));
        // calltype 3, without diamond and createtime, is still sent, as actionType 2 (checked
        // below).
        GameHost.idle();
        StubAdmin.waitFor("second role report", () -> StubAdmin.count("/api/v3/device/log/role") == 2);
        assertEquals("2", StubAdmin.params("/api/v3/device/log/role", 1).getString("actionType"));
    }

    @Test
    public void bindGameUserIdOnlyWhenLoggedInAndFailedBindingResentAfterNextLogin() throws Exception {
        GameHost.start().openLogin();
        // Only the login screen is open and nobody is logged in, so the call returns false.
        assertFalse(YdUser.getInstance().bindGameUserId("g0"));
        String uid = loggedIn("player19").getString("uid");
        // After login the call returns true, and the server stores g100.
        assertTrue(YdUser.getInstance().bindGameUserId("g100"));
        StubAdmin.waitFor("binding", () -> gameUids(uid).contains("g100"));

        // While binding fails on the server, the call still returns true and the SDK keeps g200 in
        // bind_game_info.
        StubAdmin.call("set?bindGameFail=1");
        assertTrue(YdUser.getInstance().bindGameUserId("g200"));
        StubAdmin.waitFor("failed binding kept", () -> SharedPreferencesUtil.getStringValue("bind_game_info").contains("g200"));
        StubAdmin.call("set?bindGameFail=0");

        GameHost.start().openLogin();   // the next launch logs in by itself
        GameHost.waitLogin(2);
        // The new launch's automatic login sends the kept binding again and then empties
        // bind_game_info.
        StubAdmin.waitFor("binding sent again", () -> gameUids(uid).contains("g200")
                && SharedPreferencesUtil.getStringValue("bind_game_info").isEmpty());
    }

    private static String gameUids(String uid) {
        // optJSONArray returns null when the account has no gameUids array.
        return StubAdmin.account(uid).optJSONArray("gameUids").toString();
    }
}
