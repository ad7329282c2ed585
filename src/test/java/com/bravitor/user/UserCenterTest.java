package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.bravitor.common.jsbridge.JsBridge;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.sdk.R;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.YDAccountCallback;
import com.bravitor.user.listener.YDAccountModel;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 9: the float ball opens the user-centre page, whose calls reach their handlers through JsBridge. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    private GameHost s;

    @Before
    public void setUp() {
        StubAdmin.call("account?userName=center001&passwd=pass1234&tel=13800000011");
        s = GameHost.start();
    }

    @Test
    public void floatBallOpensThePageWhichGetsTheAccountAndClosesOnTouchOutside() throws Exception {
        s.login("center001", "pass1234");
        WebView page = openPage();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("userName=center001&appID=10001"));

        call(page, "getUserInfo", "{}");
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("callback("));
        JSONObject info = new JSONObject(new org.json.JSONTokener(js.substring(9, js.length() - 1)).nextValue().toString());
        assertEquals("center001", info.getString("userName"));
        assertEquals("13800000011", info.getString("tel"));
        assertEquals(1, info.getInt("autoLogin"));

        ((View) page.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        GameHost.idle();
        assertNull(s.page());
        assertNotNull(s.window(R.id.yd_float));
    }

    /** The page's calls that change the account, close the page or the ball, or answer the versions. */
    @Test
    public void bridgeHandlersActOnTheAccountAndTheBall() throws Exception {
        List<String> results = new ArrayList<>();
        LoginSDKActivity.login(s.activity, "10001", "stub-open-key-10001", new Recorder(results));
        GameHost.accountLogin(s.loginScreen(), "center001", "pass1234");
        StubAdmin.waitFor("login", () -> s.screen().isFinishing());
        s.closeLogin();
        String uid = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}")).getString("uid");
        WebView page = openPage();

        call(page, "getSdkVerison", "");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("callback(\"sdkV(4.0.9), appV("));

        call(page, "setAutoLogin", "{\"state\":false}");
        assertFalse(SharedPreferencesUtil.getBooleanValue("auto_logined_" + uid, true));

        call(page, "updateAccount", "{\"userName\":\"center002\",\"password\":\"newpass99\",\"tel\":\"13800000012\"}");
        JSONObject cur = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}"));
        assertEquals("center002", cur.getString("userName"));
        assertEquals("newpass99", cur.getString("passwd"));
        JSONObject saved = new JSONObject(SharedPreferencesUtil.getStringValue("account_password", "{}")).getJSONObject(uid);
        assertEquals("center002", saved.getString("userName"));
        assertEquals(1, shadowOf(page).getReloadInvocations());

        call(page, "authenticationInfo", "{\"birthday\":\"\"}");
        call(page, "authenticationInfo", "{\"birthday\":\"20000101\"}");
        assertEquals(List.of("{\"birthday\":\"20000101\"}"), results);

        call(page, "close", "{}");
        assertNull(s.page());
        assertNotNull(s.window(R.id.yd_float));

        page = openPage();
        call(page, "setHideBall", "{}");
        assertNull(s.page());
        assertNull(s.window(R.id.yd_float));
    }

    @Test
    public void switchAccountFromThePageLogsOutAndReachesLua() {
        s.login("center001", "pass1234");
        WebView page = openPage();
        call(page, "switchAccount", "{}");

        assertNull(s.page());
        assertNull(s.window(R.id.yd_float));
        assertEquals("{}", SharedPreferencesUtil.getStringValue("cur_account", ""));
        assertEquals(1, GameHost.luaCalls(GameHost.SWITCH_CB).size());
        StubAdmin.waitFor("logout report", () -> StubAdmin.count("/device/log/logout") == 1);
    }

    /** Taps the float ball; the page is the WebView that the code adds to the game's window. */
    private WebView openPage() {
        View ball = s.window(R.id.yd_float);
        assertNotNull(ball);
        ball.performClick();
        GameHost.idle();
        WebView page = s.page();
        assertNotNull(page);
        return page;
    }

    /** What the page's window.JsBridge.call(name, data) does. */
    private static void call(WebView page, String name, String data) {
        ((JsBridge) shadowOf(page).getJavascriptInterface("JsBridge")).call(name, data);
        GameHost.idle();
    }

    private static final class Recorder implements YDAccountCallback {
        private final List<String> results;

        Recorder(List<String> results) {
            this.results = results;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(int errCode, int subErrCode, String errMsg) {
        }

        @Override
        public void onResult(String information) {
            results.add(information);
        }

        @Override
        public void onSuccess(int type, YDAccountModel accountModel) {
        }
    }
}
