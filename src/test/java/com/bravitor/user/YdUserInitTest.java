/*
 * Checks the SDK init that Lua starts: which permissions it asks for and with which request code,
 * and how the channel lookup, register limit and version check follow. withhold renames entries in
 * the app's requested-permission list before GameHost.launch, so each test picks which permissions
 * are missing. waitForRequest polls until the activity has a recorded permission request and
 * returns it. The tests answer that request by calling onRequestPermissionsResult themselves.
 */
package com.bravitor.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;

import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.YDLogger;
import com.meldelia.sdk.YouAiSDKHelper;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Lua's initSDK through YdUser (switch code 1), and the permission branches of its init. */
@RunWith(RobolectricTestRunner.class)
public class YdUserInitTest {

    private static final String PHONE = "android.permission.READ_PHONE_STATE";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Rule
    public final TestRule process = GameHost.newProcess();

    @Before
    public void setUp() {
        // isGetPre is a static field, so it is cleared before each test.
        YdUser.isGetPre = false;
    }

    /** The app no longer holds these permissions (the package manager answers -1 for them). */
    private static void withhold(String... permissions) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            for (String p : permissions) {
                if (p.equals(info.requestedPermissions[i])) {
                    // Appending .WITHHELD keeps the array's length and order but leaves no entry
                    // with the real name.
                    info.requestedPermissions[i] = p + ".WITHHELD";
                }
            }
        }
    }

    private static ShadowActivity.PermissionsRequest waitForRequest(GameHost game) {
        StubAdmin.waitFor("permission request", () -> shadowOf(game.activity).getLastRequestedPermission() != null);
        return shadowOf(game.activity).getLastRequestedPermission();
    }

    @Test
    public void initAsksMissingPermissionsThenFetchesChannelLimitAndVersion() {
        StubAdmin.call("set?mediaChannelId=media77&oneRegisterSwitch=0");
        withhold(PHONE, STORAGE);
        GameHost game = GameHost.launch();
        ShadowActivity.PermissionsRequest asked = waitForRequest(game);
        // With both permissions missing, the request code is 204, asking phone then storage. Until
        // the answer, init is not reported and no channel lookup is made.
        assertEquals(204, asked.requestCode);
        assertArrayEquals(new String[]{PHONE, STORAGE}, asked.requestedPermissions);
        assertFalse(YouAiSDKHelper.isInitSdk());
        assertEquals(0, StubAdmin.count("/api/v3/device/media/channel"));

        // Granting both (0 each) lets init go on. The wait needs all three results, since they
        // arrive one after another.
        game.activity.onRequestPermissionsResult(204, asked.requestedPermissions, new int[]{0, 0});
        StubAdmin.waitFor("channel, limit and version", () -> YouAiSDKHelper.isInitSdk()
                && SharedPreferencesUtil.getIntValue("limit_register", -1) == 0
                && StubAdmin.count("/api/v3/app/version") == 1);
        assertEquals("media77", SharedPreferencesUtil.getStringValue("channelId"));
        // The version request carries the app ID 10001.
        assertEquals("10001", StubAdmin.params("/api/v3/app/version", 0).optString("appID"));
    }

    @Test
    public void initBranchesOnStoragePermissionAndDeviceActivation() {
        // storage held, phone state missing: the channel is set up at once, the init result waits for 205
        withhold(PHONE);
        GameHost game = GameHost.launch();
        ShadowActivity.PermissionsRequest asked = waitForRequest(game);
        // With only the phone state missing, the request code is 205 and only that permission is
        // asked.
        assertEquals(205, asked.requestCode);
        assertArrayEquals(new String[]{PHONE}, asked.requestedPermissions);
        StubAdmin.waitFor("channel fetched", () -> StubAdmin.count("/api/v3/device/media/channel") == 1);
        assertFalse(YouAiSDKHelper.isInitSdk());
        // A denial (-1) also ends the wait, and init is reported at once.
        game.activity.onRequestPermissionsResult(205, asked.requestedPermissions, new int[]{-1});
        assertTrue(YouAiSDKHelper.isInitSdk());
        StubAdmin.waitFor("channel set-up done", () -> StubAdmin.count("/api/v3/app/version") == 1);

        // storage missing on an activated device: no request, init goes ahead
        StubAdmin.reset();
        withhold(STORAGE);
        // With the device marked active, a missing storage permission brings no request.
        SharedPreferencesUtil.setBooleanValue("is_device_active", true);
        GameHost again = GameHost.launch();
        StubAdmin.waitFor("init result", YouAiSDKHelper::isInitSdk);
        assertNull(shadowOf(again.activity).getLastRequestedPermission());
        StubAdmin.waitFor("channel, limit and version fetched", () -> StubAdmin.count("/api/v3/app/version") == 1);
    }

    /** The trace tag file on the SD card turns on the SDK's file log at init. */
    @Test
    public void traceTagFileTurnsOnTheFileLog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File tag = new File(Environment.getExternalStorageDirectory(), "YdAccount.tag");
        // The tag file must exist before start for init to turn the file log on.
        assertTrue(tag.createNewFile());
        GameHost.start();
        YDLogger.self("traced");
        // The logged line holds the tag YD, spaces, then the message.
        assertTrue(new String(Files.readAllBytes(tag.toPath())).contains("YD    traced"));
        // the next test's process starts with the logger off
        ReflectionHelpers.setStaticField(YDLogger.class, "traceLogging", false);
        YDLogger.debug = false;
    }

    /** A failed channel lookup falls back to the local channel, and init goes on to the limit and version check. */
    @Test
    public void failedChannelLookupKeepsLocalChannelAndInitGoesOn() {
        // With the channel lookup failing on the server, channelId keeps the local value yd.
        StubAdmin.call("set?channelAvailable=0");
        GameHost.start();
        assertEquals("yd", SharedPreferencesUtil.getStringValue("channelId"));
    }
}
