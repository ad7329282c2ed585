package com.sum.wsdk;

import com.bravitor.common.YdSdk;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.HeartBeatReport;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.ui.UserCenterWebView;
import com.bravitor.user.ui.WebViewJsFunction;
import com.el.sdk.management.ElManager;
import com.meldelia.sdk.YouAiSDKHelper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the game's process as a test expects it. One Robolectric sandbox runs every test
 * class, so the code's static state outlives a test; these reset what the tests rely on.
 */
public final class GameHost {

    private GameHost() {
    }

    /** For @Before: the stand-in, "Lua", the channel SDK and the code's statics as in a new process. */
    public static void reset() {
        StubAdmin.reset();
        Cocos2dxLuaJavaBridge.clear();
        ElManager.clear();
        newProcessSwitch();
        ReflectionHelpers.setStaticField(YouAiSDKHelper.class, "_bInitSdk", false);
        ReflectionHelpers.setStaticField(YouAiSDKHelper.class, "batteryReceiver", null);
        ReflectionHelpers.setStaticField(YouAiSDKHelper.class, "loginCallBack", 0);
        ReflectionHelpers.setStaticField(YouAiSDKHelper.class, "switchCallBack", 0);
        ReflectionHelpers.setStaticField(LoginSDKActivity.class, "login_flag", false);
        // the user-centre page and its bridge are one per process; a page left showing would not show again
        ReflectionHelpers.setStaticField(UserCenterWebView.class, "mUserCenterWebView", null);
        ReflectionHelpers.setStaticField(WebViewJsFunction.class, "mPayJsBridgeInstance", null);
        HeartBeatReport.TIMEOUT_FLAG = false;
        HeartBeatReport.age = 18;
        HeartBeatReport.timer = 2000;
        HeartBeatReport.countDownTimer = null;
    }

    /**
     * For @After: waits out the requests the test left running (their answers would reach the next
     * test) and puts back the switch code of a new process, which the next Application attaches with.
     */
    public static void finish() {
        StubAdmin.quiet();
        newProcessSwitch();
    }

    /** YdSdk's switch code 0 and the channel it gives (ydConfig's MAIN), as before the server's answer. */
    private static void newProcessSwitch() {
        YdSdk sdk = YdSdk.getInstance();
        ReflectionHelpers.setField(sdk, "isSwitch", 0);
        ReflectionHelpers.callInstanceMethod(sdk, "instanceChannelModel");
    }

    /**
     * For @After of a test that may give consent: every Application made so far polls for it on its
     * own timer thread, and each then collects the UA and OAID; waits until all have ended, so that
     * none writes into the next test.
     */
    public static void consentWorkDone() {
        if (!SharedPreferencesUtil.getBooleanValue("is_agree")) {
            return;
        }
        StubAdmin.waitFor("UA and OAID collection", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("refresh-timer")));
    }
}
