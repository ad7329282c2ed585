/*
 * Checks the float ball and the user-centre WebView it opens after login, calling the page's
 * JsBridge handlers directly as the page script would. Before each test, setUp creates the account
 * center001 through StubAdmin and starts a GameHost. openPage taps the ball, lets queued work run
 * and returns the WebView held by GameHost, failing if either the ball or the page is missing.
 * call looks up the interface registered under the name JsBridge and idles after each call, so the
 * handler's posted work runs before the asserts.
 */
package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bravitor.common.jsbridge.JsBridge;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.sdk.R;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.YDAccountCallback;
import com.bravitor.user.listener.YDAccountModel;
import com.bravitor.user.ui.WebViewJsFunction;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The float ball opens the user-centre page, whose calls reach their handlers through JsBridge. */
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
        // The page URL carries the user name and app ID of the login.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("userName=center001&appID=10001"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());

        // a link to another site opens outside the page that holds the bridge
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Calling the client directly with an outside link leaves the page on its last URL and
        // starts an activity whose data is that link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://other.example/news.html");
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("userName=center001&appID=10001"));
        assertEquals("https://other.example/news.html", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        call(page, "getUserInfo", "{}");
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("callback("));
        // "callback(" is 9 characters, so the substring drops it and the closing parenthesis.
        // Whether what is left is a quoted string or an object, nextValue followed by toString
        // yields the object text that JSONObject parses.
        JSONObject info = new JSONObject(new org.json.JSONTokener(js.substring(9, js.length() - 1)).nextValue().toString());
        assertEquals("center001", info.getString("userName"));
        assertEquals("13800000011", info.getString("tel"));
        // Auto login is on (1) right after login.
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
        // Logs in through LoginSDKActivity.login with a Recorder, so onResult calls are captured.
        // The screen finishing marks the end of login before closeLogin.
        LoginSDKActivity.login(s.activity, "10001", "stub-open-key-10001", new Recorder(results));
        GameHost.accountLogin(s.loginScreen(), "center001", "pass1234");
        StubAdmin.waitFor("login", () -> s.screen().isFinishing());
        s.closeLogin();
        // The uid keys the per-account preferences checked below.
        String uid = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}")).getString("uid");
        WebView page = openPage();

        call(page, "getSdkVerison", "");
        // Only the start of the answer is checked: the SDK version and the opening of the app
        // version.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("callback(\"sdkV(4.0.9), appV("));

        call(page, "setAutoLogin", "{\"state\":false}");
        // The default true makes the assert fail if setAutoLogin wrote nothing under auto_logined_
        // plus the uid.
        assertFalse(SharedPreferencesUtil.getBooleanValue("auto_logined_" + uid, true));

        // updateAccount rewrites both cur_account and this uid's entry in account_password, then
        // reloads the page once.
        call(page, "updateAccount", "{\"userName\":\"center002\",\"password\":\"newpass99\",\"tel\":\"13800000012\"}");
        JSONObject cur = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}"));
        assertEquals("center002", cur.getString("userName"));
        assertEquals("newpass99", cur.getString("passwd"));
        JSONObject saved = new JSONObject(SharedPreferencesUtil.getStringValue("account_password", "{}")).getJSONObject(uid);
        assertEquals("center002", saved.getString("userName"));
        assertEquals(1, shadowOf(page).getReloadInvocations());

        call(page, "authenticationInfo", "{\"birthday\":\"\"}");
        call(page, "authenticationInfo", "{\"birthday\":\"20000101\"}");
        // Only the call with a non-empty birthday reaches onResult.
        assertEquals(List.of("{\"birthday\":\"20000101\"}"), results);

        // close removes the page but keeps the ball; setHideBall below removes both.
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
        // switchAccount closes page and ball, empties cur_account to {} and calls Lua's switch
        // callback once. The logout report reaches the server later, hence the wait.
        call(page, "switchAccount", "{}");

        assertNull(s.page());
        assertNull(s.window(R.id.yd_float));
        assertEquals("{}", SharedPreferencesUtil.getStringValue("cur_account", ""));
        assertEquals(1, GameHost.luaCalls(GameHost.SWITCH_CB).size());
        StubAdmin.waitFor("logout report", () -> StubAdmin.count("/device/log/logout") == 1);
    }

    /** A tap while offline shows nothing and leaves the ball able to open the page; a drag is no tap. */
    @Test
    public void offlineTapAndDragOpenNothingWhileATapOnlineOpensThePage() {
        s.login("center001", "pass1234");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the tap opens nothing. Restoring the network and opening the
        // page shows that the offline tap left the ball working.
        shadowOf(cm).setActiveNetworkInfo(null);
        s.window(R.id.yd_float).performClick();
        GameHost.idle();
        assertNull(s.page());
        shadowOf(cm).setActiveNetworkInfo(online);
        call(openPage(), "close", "{}");

        // A drag on the ball is not taken as a tap.
        GameHost.drag(s.window(R.id.yd_float));
        assertNull(s.page());
    }

    /** The login screen of a new game activity hands the page's bridge that activity, not the old one. */
    @Test
    public void newGameActivityReplacesTheOldOneInTheBridge() {
        s.login("center001", "pass1234");
        GameHost next = GameHost.start();
        next.openLogin();
        // Opening login from a second GameHost replaces the static mActivity with the new
        // activity.
        assertSame(next.activity, WebViewJsFunction.mActivity);
    }

    /** Taps the float ball; the page is the WebView that the code adds to the game's window. */
    private WebView openPage() {
        View ball = s.window(R.id.yd_float);
        assertNotNull(ball);
        ball.performClick();
        // Idling lets the click's posted work add the page before it is read.
        GameHost.idle();
        WebView page = s.page();
        assertNotNull(page);
        return page;
    }

    /** What the page's window.JsBridge.call(name, data) does. */
    private static void call(WebView page, String name, String data) {
        ((JsBridge) shadowOf(page).getJavascriptInterface("JsBridge")).call(name, data);
        // Runs the work the handler posted, so its effects are visible to the caller's asserts.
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
            // Keeps each result string in arrival order, for an exact list compare.
            results.add(information);
        }

        @Override
        public void onSuccess(int type, YDAccountModel accountModel) {
        }
    }
}
