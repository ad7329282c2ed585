/*
 * Exercises ApkUpdate.downloadApk as Lua calls it, with a JSON argument holding the url and an
 * optional apkName, plus a Lua function number that receives the answers. Each test sets up the
 * game activity, mounted external storage and the install allowance. It then drives the storage
 * permission flow through the permission library's BridgeActivity, the stub server's download and
 * the install intent. The cases cover the rationale dialog asked again after 取消, a failed
 * download, a permanent denial, and an install that is first refused and then allowed in settings.
 */
package com.meldelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/** ApkUpdate.downloadApk from Lua: storage permission with RuntimeRationale (asked again after 取消), download with progress, install. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

    /**
     * Both storage permissions are requested together, so grants and results pass them in this
     * order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private AppActivity game;

    @Rule
    public final TestRule process = GameHost.newProcess();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it read first; each test has its own external storage
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        GameHost.runningTask();
        game = Robolectric.buildActivity(AppActivity.class).create().get(); // hands itself to ApkUpdate
        // the host's part: a device with mounted storage that lets the app install packages
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void rationalePermissionDownloadAndInstall() throws Exception {
        for (String p : STORAGE) {
            // Makes the rationale dialog appear for both permissions before the system request.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        // Lua function 5 receives the progress answers checked at the end.
        ApkUpdate.downloadApk("{\"url\":\"https://user.accounts.example/download/game-7.apk\",\"apkName\":\"game-7.apk\"}", 5);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Once the main looper has run, the dialog is showing and its message starts with the
        // fixed rationale text.
        assertTrue(shadowOf(first).getMessage().toString().startsWith("游戏需要以下权限才能继续"));

        // 取消: the request is made again, with its explanation
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits for a new dialog object rather than for the first one to reappear.
        StubAdmin.waitFor("explanation again", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());

        // the user goes on and grants storage in the system's request
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request goes through BridgeActivity, which the game starts.
        StubAdmin.waitFor("permission request", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent bridgeIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(BridgeActivity.class.getName(), bridgeIntent.getComponent().getClassName());
        // Built by the test because Robolectric does not launch started activities on its own.
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, bridgeIntent).setup().get();
        // Grants are recorded on the application before the result is delivered, so later
        // permission checks also see them as granted.
        shadowOf(app).grantPermissions(STORAGE);
        bridge.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Download and install run asynchronously; the test polls until a VIEW intent is next
        // among the started activities.
        StubAdmin.waitFor("install intent", () -> {
            Intent next = shadowOf(game).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is served through the file provider, in the youai folder of external storage,
        // under the name given as apkName.
        assertEquals("content://com.sum.wsdk.fileprovider/youai/game-7.apk", install.getData().toString());
        // Without the read grant, the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File apk = new File(Environment.getExternalStorageDirectory(), "youai/game-7.apk");
        List<String> progress = GameHost.luaCalls(5);
        JSONObject last = new JSONObject(progress.get(progress.size() - 1));
        // The last progress answer reports 100 and a fileSize equal to the downloaded file's
        // length.
        assertEquals("100", last.getString("progress"));
        assertEquals(String.valueOf(apk.length()), last.getString("fileSize"));
        // Lua function 5 must also have been released through the bridge.
        assertTrue(Cocos2dxLuaJavaBridge.calls().stream().anyMatch(e -> e.function == 5 && e.kind.equals("release")));
    }

    @Test
    public void failedDownloadSendsConnectFalse() throws Exception {
        // Makes the stub server's download unavailable for this test.
        StubAdmin.call("set?downloadAvailable=0");
        // Granted up front, so no permission request is made.
        shadowOf(app).grantPermissions(STORAGE);
        ApkUpdate.downloadApk("{\"url\":\"https://user.accounts.example/download/game-8.apk\"}", 6);
        StubAdmin.waitFor("Lua answer", () -> !GameHost.luaCalls(6).isEmpty());
        // The first answer to function 6 reports connect as "false".
        assertEquals("false", new JSONObject(GameHost.luaCalls(6).get(0)).getString("connect"));
        // No install or other activity was started.
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void storageDeniedForGoodIsNotAskedForAgain() {
        ApkUpdate.downloadApk("{\"url\":\"https://user.accounts.example/download/game-9.apk\"}", 7);
        StubAdmin.waitFor("permission request", () -> shadowOf(game).peekNextStartedActivity() != null);
        // Builds the bridge from the request that the game started.
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(game).getNextStartedActivity(); // the system's request that the bridge made
        // denied with "don't ask again": the system shows no request any more
        bridge.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Gives any further request time to appear before checking that none did.
        StubAdmin.settle(1000);
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void installGoesOnOnceInstallsAreAllowedInSettings() {
        // Installs from this app are not allowed yet, so the install step first sends the user to
        // settings.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        shadowOf(app).grantPermissions(STORAGE);
        ApkUpdate.downloadApk("{\"url\":\"https://user.accounts.example/download/game-7.apk\",\"apkName\":\"game-7.apk\"}", 8);
        // Storage is already granted, so the first activity started is the settings screen.
        StubAdmin.waitFor("install settings", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); // the user allows it and comes back
        // Delivers the settings screen's result to the game; the install intent is read at once,
        // with no waiting, so it is started while this result is handled.
        shadowOf(game).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.sum.wsdk.fileprovider/youai/game-7.apk", install.getData().toString());
    }
}
