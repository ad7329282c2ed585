package com.sum.wsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravitor.common.YdSdk;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.YdUser;
import com.bravitor.user.activity.HeartBeatReport;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.ui.UserCenterWebView;
import com.bravitor.user.ui.WebViewJsFunction;
import com.el.sdk.management.ElManager;
import com.meldelia.sdk.YouAiSDKHelper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the game as its Lua drives it (start, login through the login screen's account form)
 * and a new process for each test. One Robolectric sandbox runs every test class, so the code's
 * static state outlives a test; {@link #newProcess()} resets what the tests rely on.
 */
public final class GameHost {
    /** The Lua functions that the game hands to sdkLogin and setLogoutCallback. */
    public static final int LOGIN_CB = 101;
    public static final int SWITCH_CB = 102;

    public final ActivityController<AppActivity> game;
    public final AppActivity activity;
    private ActivityController<LoginSDKActivity> loginScreen;
    private boolean paused;

    private GameHost(ActivityController<AppActivity> game) {
        this.game = game;
        this.activity = game.get();
    }

    /** A rule: {@link #reset()} before each test, {@link #finish()} after it. */
    public static TestRule newProcess() {
        return new ExternalResource() {
            @Override
            protected void before() {
                reset();
            }

            @Override
            protected void after() {
                finish();
            }
        };
    }

    /** The stand-in, "Lua", the channel SDK and the code's statics as in a new process. */
    private static void reset() {
        StubAdmin.reset();
        Cocos2dxLuaJavaBridge.clear();
        ElManager.clear();
        newProcessSwitch();
        ReflectionHelpers.setStaticField(YouAiSDKHelper.class, "_bInitSdk", false);
        ReflectionHelpers.setStaticField(YouAiSDKHelper.class, "batteryReceiver", null);
        ReflectionHelpers.setStaticField(YouAiSDKHelper.class, "mTelephonyManager", null);
        ReflectionHelpers.setStaticField(YouAiSDKHelper.class, "loginCallBack", 0);
        ReflectionHelpers.setStaticField(YouAiSDKHelper.class, "switchCallBack", 0);
        ReflectionHelpers.setStaticField(LoginSDKActivity.class, "login_flag", false);
        // the user-centre page and its bridge are one per process; a page left showing would not show again
        ReflectionHelpers.setStaticField(UserCenterWebView.class, "mUserCenterWebView", null);
        ReflectionHelpers.setStaticField(WebViewJsFunction.class, "mInstance", null);
        HeartBeatReport.TIMEOUT_FLAG = false;
        HeartBeatReport.age = 18;
        HeartBeatReport.timer = 2000;
        HeartBeatReport.countDownTimer = null;
    }

    /**
     * Waits out the requests the test left running (their answers would reach the next test) and
     * the UA/OAID collection that a consent started in every Application made so far (each polls on
     * its own timer thread), and puts back the switch code that the next Application attaches with.
     */
    private static void finish() {
        StubAdmin.quiet();
        if (SharedPreferencesUtil.getBooleanValue("is_agree")) {
            StubAdmin.waitFor("UA and OAID collection", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("refresh-timer")));
        }
        newProcessSwitch();
    }

    /** YdSdk's switch code 0 and the channel it gives (ydConfig's MAIN), as before the server's answer. */
    private static void newProcessSwitch() {
        YdSdk sdk = YdSdk.getInstance();
        ReflectionHelpers.setField(sdk, "isSwitch", 0);
        if (ReflectionHelpers.getField(sdk, "channelInfo") != null) { // none before the first Application's attach
            ReflectionHelpers.callInstanceMethod(sdk, "instanceChannelModel");
        }
    }

    /** The device's running-task list, with the game's activity on top (XgPushUtil reads it). */
    public static void runningTask() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, AppActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** The game's start as its Lua does it: initSDK after create, the switch callback, resume; no waiting. */
    public static GameHost launch() {
        runningTask();
        ReflectionHelpers.setStaticField(YouAiSDKHelper.class, "_bInitSdk", false);
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).create();
        YouAiSDKHelper.initSDK();
        YouAiSDKHelper.setLogoutCallback(SWITCH_CB);
        idle();
        game.start().resume();
        return new GameHost(game);
    }

    /** launch(), then waits for the init result; YdUser's init ends with the register limit and the version check. */
    public static GameHost start() {
        int versionChecks = StubAdmin.count("/app/version");
        GameHost g = launch();
        StubAdmin.waitFor("init", () -> YouAiSDKHelper.isInitSdk() && (YdUser.ydActivity != g.activity
                || SharedPreferencesUtil.getIntValue("limit_register", -1) != -1 && StubAdmin.count("/app/version") > versionChecks));
        return g;
    }

    /** Lua's sdkLogin; the login screen it opens. */
    public LoginSDKActivity openLogin() {
        YouAiSDKHelper.sdkLogin(LOGIN_CB);
        idle();
        return loginScreen();
    }

    /** Builds the login screen that the game started last; it opens over the game, which pauses. */
    public LoginSDKActivity loginScreen() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginSDKActivity.class.getName(), intent.getComponent().getClassName());
        if (!paused) {
            game.pause();
            paused = true;
        }
        loginScreen = Robolectric.buildActivity(LoginSDKActivity.class, intent).setup();
        idle();
        return screen();
    }

    /** The login screen built last. */
    public LoginSDKActivity screen() {
        return loginScreen.get();
    }

    /** The finished login screen goes away and the game comes back to the front. */
    public void closeLogin() {
        loginScreen.pause().stop().destroy();
        game.resume();
        paused = false;
        idle();
    }

    /** A whole login through the account form, ending with the screen closed and the game resumed. */
    public void login(String user, String passwd) {
        accountLogin(openLogin(), user, passwd);
        StubAdmin.waitFor("login screen closed", () -> screen().isFinishing());
        closeLogin();
        StubAdmin.waitFor("Lua login callback", () -> !luaCalls(LOGIN_CB).isEmpty());
    }

    /** Fills the account form (its tab first) and presses login. */
    public static void accountLogin(Activity screen, String user, String passwd) {
        click(screen, "yd_login_common_tip");
        type(screen, "yd_commonlogin_username", user);
        type(screen, "yd_commonlogin_password", passwd);
        click(screen, "yd_login_common_btn");
    }

    /** The view with that id among those the code added to the window manager (float ball, share float, page). */
    public View window(int id) {
        return windows().stream().filter(v -> v.getId() == id).findFirst().orElse(null);
    }

    /** The page that the user centre shows in a window over the game, or null. */
    public WebView page() {
        for (View v : windows()) {
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && ((ViewGroup) v).getChildAt(0) instanceof WebView) {
                return (WebView) ((ViewGroup) v).getChildAt(0);
            }
        }
        return null;
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** A finger that drags the view 300 px: the window follows it, so the point inside the view stays put. */
    public static void drag(View v) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(0, 0, actions[i], i == 0 ? 100 : 400, 100, 0);
            e.setLocation(1, 1);
            v.dispatchTouchEvent(e);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached the Lua function fn, in order. */
    public static List<String> luaCalls(int fn) {
        List<String> out = new ArrayList<>();
        for (Cocos2dxLuaJavaBridge.Entry e : Cocos2dxLuaJavaBridge.calls()) {
            if (e.kind.equals("call") && e.function == fn) {
                out.add(e.value);
            }
        }
        return out;
    }

    /** The n-th call of the Lua login callback. */
    public static JSONObject waitLogin(int n) {
        StubAdmin.waitFor("login callback " + n, () -> luaCalls(LOGIN_CB).size() >= n);
        return StubAdmin.read(() -> new JSONObject(luaCalls(LOGIN_CB).get(n - 1)));
    }

    /** The saved account of uid in the login screens' store. */
    public static JSONObject saved(String uid) {
        return StubAdmin.read(() -> new JSONObject(SharedPreferencesUtil.getStringValue("account_password", "{}")).getJSONObject(uid));
    }

    public static Fragment fragment(LoginSDKActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(ResUtils.getId("yd_activity_login_content"));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity a, String id) {
        return (T) a.findViewById(ResUtils.getId(id));
    }

    public static String text(Activity a, String id) {
        return GameHost.<TextView>view(a, id).getText().toString();
    }

    public static void type(Activity a, String id, String text) {
        EditText e = view(a, id);
        e.setError(null);
        e.setText(text);
    }

    public static void click(Activity a, String id) {
        view(a, id).performClick();
        idle();
    }

    public static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }
}
