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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 (guest quick register), 5 (phone code login), 6 (password reset) and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndResetTest {

    @Before
    public void setUp() {
        Game.reset();
    }

    @After
    public void tearDown() {
        GameHost.finish();
    }

    private static String code(String tel) throws Exception {
        StubAdmin.waitFor("code sent to " + tel, () -> StubAdmin.call("code?phone=" + tel).contains("\"code\""));
        return StubAdmin.json("code?phone=" + tel).getString("code");
    }

    /** Clicks, then waits for the server's refusal to be shown. */
    static void refused(LoginSDKActivity screen, String button, String message) {
        ShadowToast.reset();
        Game.click(screen, button);
        StubAdmin.waitFor("refusal " + message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void guestQuickRegisterLogsInAndRegisterLimitHidesGuestButton() throws Exception {
        LoginSDKActivity screen = Game.start().openLogin();
        Game.click(screen, "yd_login_tourist_btn");
        JSONObject lua = Game.waitLogin(1);
        JSONObject guest = Game.serverAccount(lua.getString("uid"));
        assertEquals(guest.getString("userName"), lua.getString("key"));
        JSONObject saved = Game.saved(lua.getString("uid"));
        assertEquals(1, saved.getInt("isQR"));
        assertEquals(guest.getString("passwdMd5"), MD5Utils.md5(saved.getString("passwd")).toLowerCase());

        StubAdmin.call("set?oneRegisterSwitch=0");
        Game next = Game.start();
        StubAdmin.waitFor("register limit", () -> SharedPreferencesUtil.getIntValue("limit_register", 1) == 0);
        LoginSDKActivity limited = next.openLogin();
        assertEquals(View.INVISIBLE, Game.view(limited, "yd_login_with_tourist_layout").getVisibility());
        assertEquals(View.VISIBLE, Game.view(limited, "yd_login_no_tourist_layout").getVisibility());
        assertEquals(lua.getString("uid"), Game.waitLogin(2).getString("uid"));   // the guest logs in by itself
    }

    @Test
    public void phoneCodeLoginRegistersNewNumberAndReachesLua() throws Exception {
        LoginSDKActivity screen = Game.start().openLogin();
        Game.type(screen, "yd_phonelogin_username", "12345678901");
        Game.click(screen, "yd_commonlogin_forget_password");
        assertNotNull(Game.<EditText>view(screen, "yd_phonelogin_username").getError());
        assertEquals(0, Game.requests("/api/v3/user/verify/code").length());

        Game.type(screen, "yd_phonelogin_username", "13700000005");
        Game.click(screen, "yd_commonlogin_forget_password");
        Game.type(screen, "yd_phonelogin_password", code("13700000005"));
        Game.click(screen, "yd_login_common_btn");
        JSONObject lua = Game.waitLogin(1);
        assertEquals("13700000005", Game.serverAccount(lua.getString("uid")).getString("tel"));
        assertEquals("telRegist", Game.saved(lua.getString("uid")).getString("caller"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordResetWithCodeReplacesOldPassword() throws Exception {
        StubAdmin.call("account?userName=player06&passwd=oldpass123&tel=13600000006");
        LoginSDKActivity screen = Game.start().openLogin();
        Game.click(screen, "yd_login_common_tip");
        Game.click(screen, "yd_commonlogin_forget_password");
        assertTrue(Game.fragment(screen) instanceof RetrieveFragment);
        Game.type(screen, "yd_reset_phone", "13600000006");
        Game.click(screen, "yd_reset_btn_code");
        Game.type(screen, "yd_reset_verifyCode", code("13600000006"));
        Game.type(screen, "yd_reset_password", "newpass456");
        Game.click(screen, "yd_reset_confirm_btn");
        StubAdmin.waitFor("back on the login form", () -> Game.fragment(screen) instanceof LoginFragment);

        Game.click(screen, "yd_login_common_tip");
        Game.type(screen, "yd_commonlogin_username", "player06");
        Game.type(screen, "yd_commonlogin_password", "oldpass123");
        refused(screen, "yd_login_common_btn", "密码错误");
        Game.accountLogin(screen, "player06", "newpass456");
        assertEquals("player06", Game.waitLogin(1).getString("key"));
    }

    @Test
    public void phoneAndResetFieldsRefuseBadInputAndServerRefusalsLogNobodyIn() throws Exception {
        StubAdmin.call("account?userName=player08&passwd=oldpass123&tel=13600000008");
        LoginSDKActivity screen = Game.start().openLogin();
        // phone login: a number but no code; then a wrong code
        Game.type(screen, "yd_phonelogin_username", "13700000008");
        Game.type(screen, "yd_phonelogin_password", "");
        Game.click(screen, "yd_login_common_btn");
        assertNotNull(Game.<EditText>view(screen, "yd_phonelogin_password").getError());
        Game.type(screen, "yd_phonelogin_password", "000000");
        refused(screen, "yd_login_common_btn", "验证码错误或已过期");

        // guest register switched off on the server after init
        StubAdmin.call("set?oneRegisterSwitch=0");
        refused(screen, "yd_login_tourist_btn", "游客注册已关闭");
        assertEquals(0, Game.requests("/usr/login.do").length());

        // reset form
        Game.click(screen, "yd_login_common_tip");
        Game.click(screen, "yd_commonlogin_forget_password");
        String[][] refused = {
                {"", "", "", "yd_reset_phone"},
                {"1360000000", "123456", "newpass456", "yd_reset_phone"},
                {"13600000008", "", "newpass456", "yd_reset_verifyCode"},
                {"13600000008", "123456", "", "yd_reset_password"},
                {"13600000008", "123456", "new pass", "yd_reset_password"},
        };
        for (String[] c : refused) {
            Game.type(screen, "yd_reset_phone", c[0]);
            Game.type(screen, "yd_reset_verifyCode", c[1]);
            Game.type(screen, "yd_reset_password", c[2]);
            Game.click(screen, "yd_reset_confirm_btn");
            assertNotNull(c[3], Game.<EditText>view(screen, c[3]).getError());
        }
        assertEquals(0, Game.requests("/usr/resetPasswd.do").length());
        Game.type(screen, "yd_reset_phone", "");
        Game.click(screen, "yd_reset_btn_code");
        assertNotNull(Game.<EditText>view(screen, "yd_reset_phone").getError());
        Game.type(screen, "yd_reset_phone", "13600000008");
        Game.type(screen, "yd_reset_verifyCode", "000000");
        Game.type(screen, "yd_reset_password", "newpass456");
        refused(screen, "yd_reset_confirm_btn", "验证码错误或已过期");
        assertTrue(Game.fragment(screen) instanceof RetrieveFragment);

        assertEquals(0, Game.requests("/common/sendVerifyCode.do").length());
        assertTrue(Game.luaCalls(Game.LOGIN_CB).isEmpty());
        assertFalse(screen.isFinishing());
    }
}
