package com.meldelia.ltx.xgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelia.ltx.xgpush.receiver.MessageReceiver;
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

/** Job 23: push registration from the game activity, and a notification click shown on resume. */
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
        GameHost.runningTask();
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).create();
        assertEquals(AppActivity.class.getName(), XgPushUtil.getActPackName());
        assertEquals(AppActivity.class.getName(), ReflectionHelpers.getStaticField(MessageReceiver.class, "mainActFullName"));
        assertTrue(XgPushUtil.getPushTokenId().matches("[0-9a-f]{40}"));

        YouAiSDKHelper.initSDK();
        shadowOf(Looper.getMainLooper()).idle();
        c.start().resume();
        assertNull(ShadowToast.getLatestToast());

        XGPushManager.setClickedResult(new XGPushClickedResult("活动", "双倍经验"));
        c.pause().resume();
        assertEquals("通知被点击:XGPushClickedResult [title=活动, content=双倍经验]", ShadowToast.getTextOfLatestToast());
    }
}
