/*
 * Checks, under Robolectric, the answers DevicesUtils sends back to Lua functions (display cutout,
 * package signature, network state and type, device id, persistent UUID), and the YouAiSDKHelper
 * calls for the signature MD5, the channel id and clipboard copying. Each test gets a fresh
 * process through the GameHost rule. setUp installs a known signing certificate and starts the
 * game, and each answer is read back from the recorded Lua bridge calls by function number.
 * Expected digests are computed in the test from the same certificate bytes, so no fixed hex
 * strings are needed.
 */
package com.meldelia.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.meldelia.sdk.YouAiSDKHelper;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

/** DevicesUtils's answers to Lua, getSignMd5Str, copyMsg, getGameChannelId. */
@RunWith(RobolectricTestRunner.class)
public class DevicesUtilsTest {

    /**
     * Signature bytes installed as the app's signing certificate in setUp; the expected SHA-256
     * and MD5 values are digested from this same array.
     */
    private static final byte[] CERT = {0x30, (byte) 0x82, 0x01, 0x0a, 0x02, 0x01, 0x00};

    @Rule
    public final TestRule process = GameHost.newProcess();

    private AppActivity game;

    @Before
    public void setUp() {
        StubAdmin.call("set?sdkFlag=0");
        // Clears the cached id, so UUID() and getUUID read or create it from its file again
        // instead of reusing one left by an earlier test.
        DevicesUtils.mUUID = null;
        // the host's part: the app's signing certificate
        Application app = RuntimeEnvironment.getApplication();
        // Set before the game starts; every signature check in the tests below reads this single
        // certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(CERT)};
        // start() returns only after the init result arrives, so the calls below run against an
        // initialised SDK.
        game = GameHost.start().activity;
    }

    /** The last answer that reached the Lua function fn. */
    private static JSONObject answer(int fn) throws Exception {
        // Takes the last recorded value for fn, so a function number reused within a test yields
        // its newest answer; with no call recorded, get(-1) throws IndexOutOfBoundsException and
        // the test fails.
        List<String> values = GameHost.luaCalls(fn);
        return new JSONObject(values.get(values.size() - 1));
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        // Pads the unsigned digest to twice the digest length in hex digits, because BigInteger
        // drops leading zeros: MD5's 16 bytes give %032x and SHA-256's 32 bytes give %064x.
        return String.format("%0" + (MessageDigest.getInstance(algorithm).getDigestLength() * 2) + "x",
                new BigInteger(1, MessageDigest.getInstance(algorithm).digest(data)));
    }

    @Test
    public void answersToLua() throws Exception {
        DevicesUtils.getDisplayCutout(1);
        JSONObject cutout = answer(1); // no cutout on this screen: all four insets 0
        // The four insets are joined as strings, so four zero insets read as "0000".
        assertEquals("0000", cutout.getString("left") + cutout.getString("right") + cutout.getString("top") + cutout.getString("bottom"));
        DevicesUtils.getPackageSign(2);
        // The sign is the lowercase SHA-256 hex of the installed certificate bytes.
        assertEquals(hex("SHA-256", CERT), answer(2).getString("sign"));
        DevicesUtils.getNetWorkState(4);
        // With the emulated device's active network the state is the string "true"; networkTypes
        // checks for "false" once the active network is removed.
        assertEquals("true", answer(4).getString("state"));
        DevicesUtils.getUUID(5);
        File kept = new File(Environment.getExternalStorageDirectory(), ".daqindiguo");
        // getUUID's answer must equal the text stored in this hidden file under external storage,
        // so asking for the id also persists it.
        assertEquals(new String(Files.readAllBytes(kept.toPath())), answer(5).getString("uuId"));

        // Same certificate, but digested with MD5 instead of SHA-256.
        assertEquals(hex("MD5", CERT), YouAiSDKHelper.getSignMd5Str());
        assertEquals("1001", YouAiSDKHelper.getGameChannelId());
        // copyMsg takes JSON and copies only the value of its msg field.
        YouAiSDKHelper.copyMsg("{\"msg\":\"邀请码 8K2Q\"}");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        // Polls until a clip exists, since the copy may complete after copyMsg returns.
        StubAdmin.waitFor("clipboard", clipboard::hasPrimaryClip);
        assertEquals("邀请码 8K2Q", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void networkTypes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row holds a network type, a mobile subtype, a connection state and the networkType
        // label that checkNet must report; the WIFI rows pass subtype 0.
        Object[][] cases = {
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED, "NETWORK_TYPE_UNKNOWN"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, NetworkInfo.State.CONNECTED, "GET_NET_TYPE_ERROR"},
                {ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED, "TYPE_WIMAX"},
                {ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTING, "GET_NET_TYPE_ERROR"},
        };
        for (Object[] c : cases) {
            // Replaces the active network for each row; the detailed state is always CONNECTED and
            // the network always available, so only type, subtype and the State column vary.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    (int) c[0], (int) c[1], true, (NetworkInfo.State) c[2]));
            DevicesUtils.checkNet(1);
            // The failure message joins the row's inputs, for example "0/13/CONNECTED" for the LTE
            // row, so it shows which row failed.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], answer(1).getString("networkType"));
        }
        // With no active network at all, getNetWorkState answers "false".
        shadowOf(cm).setActiveNetworkInfo(null);
        DevicesUtils.getNetWorkState(2);
        assertEquals("false", answer(2).getString("state"));
    }

    @Test
    public void imeiElseAndroidId() throws Exception {
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // When a telephony device id is present, it is the answer.
        shadowOf(tm).setDeviceId("861234567890123");
        DevicesUtils.getDeviceImei(1);
        assertEquals("861234567890123", answer(1).getString("imei"));
        shadowOf(tm).setDeviceId(null);
        // With no device id, getDeviceImei falls back to ANDROID_ID, which is set here.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        DevicesUtils.getDeviceImei(1);
        assertEquals("a1b2c3d4e5f60718", answer(1).getString("imei"));
        shadowOf(tm).setReadPhoneStatePermission(false); // the user refused the phone permission
        DevicesUtils.getDeviceImei(1);
        // Without the permission, the answer is still the ANDROID_ID value.
        assertEquals("a1b2c3d4e5f60718", answer(1).getString("imei"));
    }

    @Test
    public void uuidKeptInItsFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), ".daqindiguo");
        // The first call creates the id and writes it to the file.
        String first = DevicesUtils.UUID();
        DevicesUtils.mUUID = null; // a new process reads it back from the file
        assertEquals(first, DevicesUtils.UUID());

        Files.write(file.toPath(), new byte[0]); // an empty file: "" now, a new id next time
        DevicesUtils.mUUID = null;
        // Reading an empty file yields "" and deletes the file.
        assertEquals("", DevicesUtils.UUID());
        assertFalse(file.exists());
        DevicesUtils.mUUID = null;
        // With the file gone, a fresh id is generated; it differs from the first and is written
        // back to the file.
        assertNotEquals(first, DevicesUtils.UUID());
        assertTrue(file.exists());
    }
}
