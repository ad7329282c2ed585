/*
 * Checks that creating the game activity records the activity's class name and a push token, and
 * that a notification click set on the push manager appears as a toast on the next resume. setUp
 * clears two static fields of XgPushUtil so each test starts as in a new process. tearDown clears
 * the clicked result so it cannot reach the resume in a later test.
 */
package com.meldelia.ltx.xgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelia.sdk.YouAiSDKHelper;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Push registration from the game activity, and a notification click shown on resume. */
@RunWith(RobolectricTestRunner.class)
public class XgPushUtilTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    @Before
    public void setUp() {
        StubAdmin.call("set?sdkFlag=0");
        ReflectionHelpers.setStaticField(XgPushUtil.class, "s_mainActFullName", null);
        ReflectionHelpers.setStaticField(XgPushUtil.class, "pushToken", null);
    }

    @After
    public void tearDown() {
        XGPushManager.setClickedResult(null);
    }

    @Test
    public void registersOnCreateAndShowsAClickOnResume() {
        // Needed before create: the activity name checked below comes from the top running task.
        GameHost.runningTask();
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).create();
        assertEquals(AppActivity.class.getName(), XgPushUtil.getActPackName());
        // Registration on create yields a token other than the failure value.
        assertNotEquals("failedToken", XgPushUtil.getPushTokenId());

        YouAiSDKHelper.initSDK();
        // Runs the work that initSDK posted to the main looper before the activity starts.
        shadowOf(Looper.getMainLooper()).idle();
        c.start().resume();
        // No click is set yet, so the first resume shows no toast.
        assertNull(ShadowToast.getLatestToast());

        XGPushClickedResult click = new XGPushClickedResult("活动", "双倍经验");
        XGPushManager.setClickedResult(click);
        // A pause and a second resume make the click visible; the toast text is the fixed prefix
        // followed by the click's toString.
        c.pause().resume();
        assertEquals("通知被点击:" + click, ShadowToast.getTextOfLatestToast());
    }
}
