package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.bravitor.sdk.R;
import com.bravitor.user.activity.LoginSDKActivity;
import com.meldelia.sdk.YouAiSDKHelper;
import com.sum.wsdk.StubAdmin;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;

/**
 * Helper of the real-name, user-centre, invitation and update tests: the game activity driven as
 * its Lua does (initSDK, switch callback, sdkLogin) and a login through the login screen's form.
 */
final class GameSession {
    static final int LOGIN_CB = 801;
    static final int SWITCH_CB = 802;

    final ActivityController<AppActivity> game;
    final AppActivity activity;
    ActivityController<LoginSDKActivity> loginScreen;

    /** Creates the game activity, runs initSDK as Lua does at start and waits for YdUser's init. */
    GameSession() {
        int versionChecks = requests("/app/version");
        // as on a device, the game's task is the running one (XgPushUtil reads its top activity)
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), AppActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        game = Robolectric.buildActivity(AppActivity.class).create();
        activity = game.get();
        YouAiSDKHelper.initSDK();
        YouAiSDKHelper.setLogoutCallback(SWITCH_CB);
        idle();
        game.start().resume();
        // YdUser's init ends with the version check of the app update
        StubAdmin.waitFor("YdUser init", () -> YdUser.ydActivity == activity && requests("/app/version") > versionChecks);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account on the stand-in; extra is more of /admin/account's query ("&tel=..."). */
    static void account(String user, String password, String extra) {
        StubAdmin.call("account?userName=" + user + "&passwd=" + password + extra);
    }

    /** A valid ID number for that birth date (yyyyMMdd). */
    static String idNumber(String birthday) {
        return StubAdmin.json("idnumber?birthday=" + birthday).optString("idNumber");
    }

    /** sdkLogin from Lua: the login screen opens over the game, which pauses. */
    LoginSDKActivity openLogin() {
        YouAiSDKHelper.sdkLogin(LOGIN_CB);
        idle();
        return openStartedLogin();
    }

    /** Builds the login screen that the code started from the game activity. */
    LoginSDKActivity openStartedLogin() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginSDKActivity.class.getName(), intent.getComponent().getClassName());
        game.pause();
        loginScreen = Robolectric.buildActivity(LoginSDKActivity.class, intent).setup();
        return loginScreen.get();
    }

    /** Types the account into the account form of the open login screen and taps login. */
    void submitLogin(String user, String password) {
        LoginSDKActivity a = loginScreen.get();
        a.findViewById(R.id.yd_login_common_tip).performClick();
        ((EditText) a.findViewById(R.id.yd_commonlogin_username)).setText(user);
        ((EditText) a.findViewById(R.id.yd_commonlogin_password)).setText(password);
        a.findViewById(R.id.yd_login_common_btn).performClick();
    }

    /** A whole login that ends with the screen closed and the game resumed. */
    void login(String user, String password) {
        openLogin();
        submitLogin(user, password);
        StubAdmin.waitFor("login screen closed", () -> loginScreen.get().isFinishing());
        closeLogin();
        StubAdmin.waitFor("Lua login callback", () -> luaCalls(LOGIN_CB) > 0);
    }

    /** The finished login screen goes away and the game comes back to the front. */
    void closeLogin() {
        loginScreen.pause().stop().destroy();
        game.resume();
        idle();
    }

    static int luaCalls(int function) {
        int n = 0;
        for (Cocos2dxLuaJavaBridge.Entry e : Cocos2dxLuaJavaBridge.calls()) {
            if (e.kind.equals("call") && e.function == function) {
                n++;
            }
        }
        return n;
    }

    /** Views that the code added to the game activity's window manager (float ball, page, ...). */
    List<View> windows() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    View window(int id) {
        for (View v : windows()) {
            if (v.getId() == id) {
                return v;
            }
        }
        return null;
    }

    /** Requests the stand-in received whose path ends with path. */
    static int requests(String path) {
        try {
            return new org.json.JSONArray(StubAdmin.call("requests?path=" + path)).length();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
