/*
 * Tests click reporting and device activation through YdTool against StubAdmin's server. Click
 * reports hand the server's ret and msg back to a callback. Device activation keeps a stored flag,
 * is_device_active, which is set only when the server accepts; once set, later calls send nothing.
 */
package com.bravitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.provider.Settings;

import com.bravitor.common.util.SharedPreferencesUtil;
import com.sum.wsdk.StubAdmin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Click tracking report and device activation (YdTool). */
@RunWith(RobolectricTestRunner.class)
public class ClickAndDeviceActiveTest {

    private static final String KEY = "stub-open-key-10001";

    @Before
    public void setUp() {
        // Clears recorded requests and server state so counts start at zero.
        StubAdmin.reset();
        // A device has an Android id (Robolectric's has none); the server needs one to count a device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /**
     * Returns {code, msg} from the callback; openId "open-1" and channel "1001" are fixed.
     */
    private static Object[] click(String appId) {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Object[]> result = new AtomicReference<>();
        YdTool.getInstance().reportClick(context, appId, "open-1", "1001", (code, msg) -> result.set(new Object[]{code, msg}));
        // The callback comes from another thread, so the test waits for it.
        StubAdmin.waitFor("click report", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void reportClickHandsBackTheServersRetAndMsg() throws Exception {
        assertEquals(0, click("10001")[0]);
        Object[] repeated = click("10001");
        assertEquals(1, repeated[0]);
        assertEquals("repeat click", repeated[1]);
        // An empty app id gives -1 without sending a request, so only two clicks are recorded
        // below.
        assertEquals(-1, click("")[0]);

        JSONArray sent = StubAdmin.requests("/track/click/twzw2");
        assertEquals(2, sent.length());
        JSONObject params = sent.getJSONObject(0).getJSONObject("params");
        assertEquals("10001", params.getString("ydAppId"));
        assertEquals("1001", params.getString("channelId"));
        assertEquals("open-1", params.getString("openId"));
    }

    @Test
    public void deviceActiveIsSentUntilTheServerAcceptsItThenNeverAgain() throws Exception {
        String path = "/juyou/device/active";
        // A refused call (wrong key, so a bad sign) leaves the device not active.
        YdTool.getInstance().deviceActive("10001", "wrong-key");
        // Waits for the request, then settles so the reply is handled before the flag is read.
        StubAdmin.waitFor("refused activation", () -> StubAdmin.count(path) == 1);
        StubAdmin.settle(500);
        assertFalse(SharedPreferencesUtil.getBooleanValue("is_device_active", false));

        YdTool.getInstance().deviceActive("10001", KEY);
        StubAdmin.waitFor("device active", () -> SharedPreferencesUtil.getBooleanValue("is_device_active", false));
        // The accepted call is the second request.
        assertEquals(2, StubAdmin.count(path));

        YdTool.getInstance().deviceActive("10001", KEY);
        StubAdmin.settle(500);
        // Still two, because with the flag set the third call sends nothing.
        assertEquals(2, StubAdmin.count(path));
    }
}
