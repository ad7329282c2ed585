/*
 * Drives the SDK login screen with GameHost clicks and typing, then checks the results both on
 * screen and through StubAdmin's record of the server. The flows covered are guest quick register,
 * phone-code login of a new number, password reset followed by a login with the new password, and
 * the refusals of bad input or bad codes. Each test opens the login screen from a new
 * GameHost.start() and reads what reached Lua through GameHost.waitLogin or GameHost.luaCalls. The
 * code helper reads the code the server recorded for a number, so it is only called after a click
 * that asks for one.
 */
package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.ui.LoginFragment;
import com.bravitor.user.ui.RetrieveFragment;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Guest quick register, phone code login, password reset, and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndResetTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    /**
     * Polls StubAdmin's code query for this number until its answer holds a "code" field, then
     * reads that field. The wait is needed because the request only reaches the server some time
     * after the click.
     */
    private static String code(String tel) throws Exception {
        StubAdmin.waitFor("code sent to " + tel, () -> StubAdmin.call("code?phone=" + tel).contains("\"code\""));
        return StubAdmin.json("code?phone=" + tel).getString("code");
    }

    /** Clicks, then waits for the server's refusal to be shown. */
    static void refused(LoginSDKActivity screen, String button, String message) {
        // Clearing first means the wait below can only be met by a toast shown after this click.
        ShadowToast.reset();
        GameHost.click(screen, button);
        // Compares the whole text, so a different refusal, or none, keeps the wait from being met.
        StubAdmin.waitFor("refusal " + message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void guestQuickRegisterLogsInAndRegisterLimitHidesGuestButton() throws Exception {
        // The guest button registers and logs in with no typing. waitLogin is given 1 here and 2
        // after the second start, the number of logins expected to have reached Lua by then.
        LoginSDKActivity screen = GameHost.start().openLogin();
        GameHost.click(screen, "yd_login_tourist_btn");
        JSONObject lua = GameHost.waitLogin(1);
        JSONObject guest = StubAdmin.account(lua.getString("uid"));
        // Lua's key is the generated guest user name as the server stores it.
        assertEquals(guest.getString("userName"), lua.getString("key"));
        JSONObject saved = GameHost.saved(lua.getString("uid"));
        // The saved entry keeps the plain password and isQR 1. Its lowercase MD5 must equal the
        // server's passwdMd5, so the client kept the same password the server hashed.
        assertEquals(1, saved.getInt("isQR"));
        assertEquals(guest.getString("passwdMd5"), MD5Utils.md5(saved.getString("passwd")).toLowerCase());

        // The switch is turned off before the next start, so that start's init stores
        // limit_register 0. The default 1 keeps the wait from being met while the value is
        // missing.
        StubAdmin.call("set?oneRegisterSwitch=0");
        GameHost next = GameHost.start();
        StubAdmin.waitFor("register limit", () -> SharedPreferencesUtil.getIntValue("limit_register", 1) == 0);
        LoginSDKActivity limited = next.openLogin();
        // With the register limit, the guest layout is hidden and the layout without a guest
        // button is shown.
        assertEquals(View.INVISIBLE, GameHost.view(limited, "yd_login_with_tourist_layout").getVisibility());
        assertEquals(View.VISIBLE, GameHost.view(limited, "yd_login_no_tourist_layout").getVisibility());
        assertEquals(lua.getString("uid"), GameHost.waitLogin(2).getString("uid"));   // the guest logs in by itself
    }

    @Test
    public void phoneCodeLoginRegistersNewNumberAndReachesLua() throws Exception {
        LoginSDKActivity screen = GameHost.start().openLogin();
        // 12345678901 is refused by the field check alone: the field gets an error and the server
        // counts no verify-code request. On the phone form, yd_commonlogin_forget_password is the
        // button that asks for a code.
        GameHost.type(screen, "yd_phonelogin_username", "12345678901");
        GameHost.click(screen, "yd_commonlogin_forget_password");
        assertNotNull(GameHost.<EditText>view(screen, "yd_phonelogin_username").getError());
        assertEquals(0, StubAdmin.count("/api/v3/user/verify/code"));

        GameHost.type(screen, "yd_phonelogin_username", "13700000005");
        GameHost.click(screen, "yd_commonlogin_forget_password");
        // The phone form's password field takes the code the server sent.
        GameHost.type(screen, "yd_phonelogin_password", code("13700000005"));
        GameHost.click(screen, "yd_login_common_btn");
        JSONObject lua = GameHost.waitLogin(1);
        assertEquals("13700000005", StubAdmin.account(lua.getString("uid")).getString("tel"));
        // A number with no account before is registered by this login, and the saved entry records
        // caller telRegist.
        assertEquals("telRegist", GameHost.saved(lua.getString("uid")).getString("caller"));
        // A successful login finishes the login screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordResetWithCodeReplacesOldPassword() throws Exception {
        // Creates the account on the server side with a known old password and phone.
        StubAdmin.call("account?userName=player06&passwd=oldpass123&tel=13600000006");
        LoginSDKActivity screen = GameHost.start().openLogin();
        // yd_login_common_tip switches to the account form, whose forget-password link opens
        // RetrieveFragment.
        GameHost.click(screen, "yd_login_common_tip");
        GameHost.click(screen, "yd_commonlogin_forget_password");
        assertTrue(GameHost.fragment(screen) instanceof RetrieveFragment);
        GameHost.type(screen, "yd_reset_phone", "13600000006");
        GameHost.click(screen, "yd_reset_btn_code");
        // Asking for a code disables the button while it counts down. Waiting on that makes sure
        // the request went out before the code is read.
        StubAdmin.waitFor("code countdown", () -> !GameHost.view(screen, "yd_reset_btn_code").isEnabled());
        GameHost.type(screen, "yd_reset_verifyCode", code("13600000006"));
        GameHost.type(screen, "yd_reset_password", "newpass456");
        GameHost.click(screen, "yd_reset_confirm_btn");
        // A successful reset brings back LoginFragment.
        StubAdmin.waitFor("back on the login form", () -> GameHost.fragment(screen) instanceof LoginFragment);

        GameHost.click(screen, "yd_login_common_tip");
        GameHost.type(screen, "yd_commonlogin_username", "player06");
        GameHost.type(screen, "yd_commonlogin_password", "oldpass123");
        // The old password must now be refused by the server.
        refused(screen, "yd_login_common_btn", "密码错误");
        GameHost.accountLogin(screen, "player06", "newpass456");
        assertEquals("player06", GameHost.waitLogin(1).getString("key"));
    }

    @Test
    public void phoneAndResetFieldsRefuseBadInputAndServerRefusalsLogNobodyIn() throws Exception {
        StubAdmin.call("account?userName=player08&passwd=oldpass123&tel=13600000008");
        LoginSDKActivity screen = GameHost.start().openLogin();
        // phone login: a number but no code; then a wrong code
        GameHost.type(screen, "yd_phonelogin_username", "13700000008");
        // An empty code is caught by the field check before any request.
        GameHost.type(screen, "yd_phonelogin_password", "");
        GameHost.click(screen, "yd_login_common_btn");
        assertNotNull(GameHost.<EditText>view(screen, "yd_phonelogin_password").getError());
        GameHost.type(screen, "yd_phonelogin_password", "000000");
        // A well-formed but wrong code passes the field check, so the server's refusal is shown.
        refused(screen, "yd_login_common_btn", "验证码错误或已过期");

        // guest register switched off on the server after init
        StubAdmin.call("set?oneRegisterSwitch=0");
        // The switch changed after init, so the guest button is still shown and the refusal comes
        // from the server. No request to /usr/login.do is counted.
        refused(screen, "yd_login_tourist_btn", "游客注册已关闭");
        assertEquals(0, StubAdmin.count("/usr/login.do"));

        // reset form
        GameHost.click(screen, "yd_login_common_tip");
        GameHost.click(screen, "yd_commonlogin_forget_password");
        // Each row holds phone, code and new password, then the field expected to show the error.
        // The rows are: an empty form, a 10-digit phone, a missing code, a missing password, and a
        // password with a space.
        String[][] refused = {
                {"", "", "", "yd_reset_phone"},
                {"1360000000", "123456", "newpass456", "yd_reset_phone"},
                {"13600000008", "", "newpass456", "yd_reset_verifyCode"},
                {"13600000008", "123456", "", "yd_reset_password"},
                {"13600000008", "123456", "new pass", "yd_reset_password"},
        };
        for (String[] c : refused) {
            GameHost.type(screen, "yd_reset_phone", c[0]);
            GameHost.type(screen, "yd_reset_verifyCode", c[1]);
            GameHost.type(screen, "yd_reset_password", c[2]);
            GameHost.click(screen, "yd_reset_confirm_btn");
            // The field id is the assert message, so a failure names its case.
            assertNotNull(c[3], GameHost.<EditText>view(screen, c[3]).getError());
        }
        // None of the refused rows may send a reset request.
        assertEquals(0, StubAdmin.count("/usr/resetPasswd.do"));
        GameHost.type(screen, "yd_reset_phone", "");
        // An empty phone also stops the get-code button.
        GameHost.click(screen, "yd_reset_btn_code");
        assertNotNull(GameHost.<EditText>view(screen, "yd_reset_phone").getError());
        GameHost.type(screen, "yd_reset_phone", "13600000008");
        GameHost.type(screen, "yd_reset_verifyCode", "000000");
        GameHost.type(screen, "yd_reset_password", "newpass456");
        // Valid fields with a wrong code pass the local checks. The refusal comes from the server,
        // and the reset form stays.
        refused(screen, "yd_reset_confirm_btn", "验证码错误或已过期");
        assertTrue(GameHost.fragment(screen) instanceof RetrieveFragment);

        // Nothing in this test may have sent a code, called Lua's login callback or closed the
        // login screen.
        assertEquals(0, StubAdmin.count("/common/sendVerifyCode.do"));
        assertTrue(GameHost.luaCalls(GameHost.LOGIN_CB).isEmpty());
        assertFalse(screen.isFinishing());
    }
}
