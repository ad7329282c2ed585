/*
 * Checks rules the SDK core relies on: where HttpUrlConnectionUtil puts parameters and how it
 * reports status, trimming and defaults in the ydConfig file, the two HMAC-SHA1 sign forms,
 * unicode unescaping, and a server switch that picks the channel at init. outcome turns HTTP calls
 * into comparable strings, which are checked against what StubAdmin's server recorded. The config
 * test loads a second config from a temporary archive with the application context swapped.
 */
package com.bravitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;

import com.bravitor.common.listener.YdCallBack;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.YdApplicationUtil;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the SDK core rests on: HTTP helper, config file, signs, and the switch that re-chooses the channel. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private static final String KEY = "stub-open-key-10001";

    @Rule
    public final TestRule process = GameHost.newProcess();

    /** Runs one request and answers "ok:body" or "fail:code". */
    private static String outcome(java.util.function.Consumer<HttpResponseListener> request) throws Exception {
        // Completed from the listener, whatever thread calls it back.
        CompletableFuture<String> result = new CompletableFuture<>();
        request.accept(new HttpResponseListener() {
            @Override
            public void onSuccess(String body) {
                result.complete("ok:" + body);
            }

            @Override
            public void onFail(int code, String msg) {
                // Only the code is kept, so two failures with the same code compare equal.
                result.complete("fail:" + code);
            }
        });
        // Throws TimeoutException if neither callback arrives within 20 seconds.
        return result.get(20, TimeUnit.SECONDS);
    }

    private static JSONObject lastRequest(String path) throws Exception {
        JSONArray all = StubAdmin.requests(path);
        // The latest request for path; with none recorded, index -1 makes getJSONObject throw.
        return all.getJSONObject(all.length() - 1);
    }

    @Test
    public void httpStatusAndParamPlacement() throws Exception {
        String base = "https://accounts.sdk.example/nowhere";
        // LinkedHashMap keeps a before b, so the expected strings have a fixed order.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "2");

        // GET: params join a query already in the URL; a non-200 status reaches onFail with that code.
        assertEquals("fail:404", outcome(l -> HttpUrlConnectionUtil.get(base + "/get?x=0", params, l)));
        JSONObject get = lastRequest("/nowhere/get");
        assertEquals("GET", get.getString("method"));
        // The URL's own x=0 comes first, followed by the map's params.
        assertEquals("x=0&a=1&b=2", get.getString("query"));

        assertEquals("fail:404", outcome(l -> HttpUrlConnectionUtil.postWithUrlEncodeInParam(base + "/query", params, l)));
        JSONObject query = lastRequest("/nowhere/query");
        assertEquals("POST", query.getString("method"));
        assertEquals("a=1&b=2", query.getString("query"));
        // The params go only in the URL and the body is empty.
        assertEquals("", query.getString("body"));

        assertEquals("fail:404", outcome(l -> HttpUrlConnectionUtil.postWithUrlEncodeInBody(base + "/form", params, l)));
        JSONObject form = lastRequest("/nowhere/form");
        assertEquals("POST", form.getString("method"));
        // optString is used because a request without a query may record none.
        assertEquals("", form.optString("query"));
        assertEquals("a=1&b=2", form.getString("body"));

        // A 200 hands over the body; nothing listening is a connection failure, reported as 500.
        assertTrue(outcome(l -> HttpUrlConnectionUtil.get("https://accounts.sdk.example/api/v3/init/data?appID=10001", l))
                .startsWith("ok:{\"statusCode\":200"));
        assertEquals("fail:500", outcome(l -> HttpUrlConnectionUtil.get("https://accounts.sdk.example:1/x", l)));
    }

    @Test
    public void configKeysAndValuesAreTrimmedAndDefaultsApply() throws Exception {
        // The archive is named .apk and holds assets/ydConfig, so an AssetManager can read it.
        File apk = File.createTempFile("config", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/ydConfig"));
            // The key has escaped spaces on both sides, T_BLANK holds only spaces, and T_BAD_INT
            // is not a number; the asserts below show what the loader makes of each.
            zip.write(("\\ T_PADDED\\ =  padded value \t\nT_BLANK =   \nT_INT = 42 \nT_BAD_INT = 4x2\nT_BOOL = true \n")
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        // The constructor and addAssetPath are not public API, hence the reflection.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Application app = RuntimeEnvironment.getApplication();
        YdApplicationUtil.setContext(new Application() {
            {
                // Done in an instance initializer because attachBaseContext is protected; the
                // wrapper hands everything else to the real app.
                attachBaseContext(app);
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }

            @Override
            public android.content.Context getApplicationContext() {
                // Returns itself so code that goes through getApplicationContext also sees the
                // swapped assets.
                return this;
            }
        });
        try {
            YdConfigUtil.loadConfigFile();
        } finally {
            // Restored even on failure, so later code sees the real application.
            YdApplicationUtil.setContext(app);
        }

        assertEquals("padded value", YdConfigUtil.getStringValueInConfig("T_PADDED"));
        // A value that is blank after trimming counts as missing, so the default wins.
        assertEquals("d", YdConfigUtil.getStringValueInConfig("T_BLANK", "d"));
        // A missing key with no default gives "".
        assertEquals("", YdConfigUtil.getStringValueInConfig("T_MISSING"));
        assertEquals(42, YdConfigUtil.getIntValueInConfig("T_INT"));
        // "4x2" does not parse, so the default 7 is used.
        assertEquals(7, YdConfigUtil.getIntValueInConfig("T_BAD_INT", 7));
        assertEquals(7L, YdConfigUtil.getLongValueInConfig("T_MISSING", 7L));
        assertTrue(YdConfigUtil.getBooleanValueInConfig("T_BOOL"));
        // A missing boolean gives false.
        assertFalse(YdConfigUtil.getBooleanValueInConfig("T_MISSING"));
        // A second file merges into what the app's own ydConfig gave.
        assertEquals("10001", YdConfigUtil.getStringValueInConfig("YD_APP_ID"));
    }

    @Test
    public void signsMatchKnownHmacSha1Values() {
        // printf '%s' 'a&b&c' | openssl dgst -sha1 -hmac 'key&' -binary | base64
        assertEquals("1YyRdpkzBya+za5CCz3hfJxBQoE=", SignUtils.getSign("a", "b", "c", "key"));
        // Same value, so getSign(data, key) computes the same HMAC over already joined text.
        assertEquals("1YyRdpkzBya+za5CCz3hfJxBQoE=", SignUtils.getSign("a&b&c", "key"));
        // printf '%s' 'a=1&b=2' | openssl dgst -sha1 -hmac 'key'
        assertEquals("8465655f0f164a36a4fb8ad0e83c6c0fe336c0b0", SignUtils.getSign16("a=1&b=2", "key"));
    }

    @Test
    public void decodeUnicodeKeepsAnEscapeThatIsNotHex() {
        assertEquals("A\\uzz\\u00zB", ObjectUtil.decodeUnicode("\\u0041\\uzz\\u00z\\u0042"));
    }

    @Test
    public void initSwitchCodeRechoosesTheChannelBeforeItsInit() throws Exception {
        YdSdk sdk = YdSdk.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants the storage and phone-state permissions before init.
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
        // Copy-on-write because the init callback may run on another thread.
        List<String> inits = new CopyOnWriteArrayList<>();
        YdCallBack callBack = new YdCallBack() {
            @Override
            public void onInitResult(int code, String msg) {
                // Records which channel class is active when init reports, along with its code.
                inits.add(sdk.channelInstance.getClass().getSimpleName() + ":" + code);
            }

            @Override
            public void onLoginResult(int code, String msg) {
            }

            @Override
            public void onLogout() {
            }

            @Override
            public void onSwitchAccount() {
            }
        };

        StubAdmin.call("set?sdkFlag=1");
        // The server's switch value 1 picks the first channel during this init.
        sdk.init(activity, "10001", KEY, callBack);
        StubAdmin.waitFor("init with switch 1", () -> inits.size() == 1);
        assertEquals("YdUser:1", inits.get(0));

        StubAdmin.call("set?sdkFlag=0");
        // Init runs again on the same singleton with switch 0, so the channel is chosen anew
        // before its own init runs.
        sdk.init(activity, "10001", KEY, callBack);
        StubAdmin.waitFor("init with switch 0", () -> inits.size() == 2);
        assertEquals("Juyou:1", inits.get(1));
    }
}
