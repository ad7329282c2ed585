/*
 * Drives the SDK's update flow end to end under Robolectric. StubAdmin sets the server's latest
 * version and how downloads behave, GameHost.start launches the game, and each test reads the
 * showing DownloadDialog through ShadowDialog and clicks its views. The update tests end in
 * assertInstallOffered, which reads the install intent from the host activity and compares its
 * data with APK_URI, so those flows must end on version 99. The last two tests check APK cleanup
 * when no update is offered, and drive DownloadTask directly through a recording DownloadListener.
 */
package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.bravitor.common.listener.DownloadListener;
import com.bravitor.common.net.DownloadTask;
import com.bravitor.sdk.R;
import com.bravitor.user.ui.DownloadDialog;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Version check at init, download dialog, download from the stand-in, install offer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * Content URI that FileProvider produces for download/game-99.apk in the external files
     * folder; it matches only when the server's latest version is 99.
     */
    private static final String APK_URI = "content://com.sum.wsdk.provider/download/game-99.apk";

    @Rule
    public final TestRule process = GameHost.newProcess();

    /**
     * Runs before every test and before any FileProvider lookup, so each test resolves APK_URI
     * against its own folders.
     */
    @Before
    public void setUp() {
        // FileProvider keeps the folders it saw first, and Robolectric gives each test new ones
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @Test
    public void newerVersionIsDownloadedWithProgressThenOfferedForInstall() throws Exception {
        // latestVersionCode 99 is above the installed version 1 checked below, which is what makes
        // the download dialog appear; versionDesc becomes its message.
        StubAdmin.call("set?latestVersionCode=99&versionDesc=NEW");
        GameHost s = GameHost.start();
        assertEquals("1", StubAdmin.params("/app/version", 0).getString("version")); // the manifest's versionCode
        DownloadDialog dialog = waitForDialog();
        assertEquals("NEW", text(dialog, R.id.yd_download_dialog_message));
        // In this non-forced case the single yes button stays hidden, and the ok button starts the
        // download.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.yd_download_dialog_yes).getVisibility());

        // Every text the downloading label shows is kept, so intermediate progress can be checked
        // after the download ends; the copy-on-write list tolerates appends while it is being
        // read.
        List<String> progress = new CopyOnWriteArrayList<>();
        ((TextView) dialog.findViewById(R.id.yd_downloading)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence t, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence t, int start, int before, int count) {
                progress.add(t.toString());
            }

            @Override
            public void afterTextChanged(Editable e) {
            }
        });
        dialog.findViewById(R.id.yd_download_dialog_ok).performClick();
        // Waits until the title reads "download complete" (下载完成).
        StubAdmin.waitFor("download", () -> "下载完成".equals(text(dialog, R.id.yd_download_dialog_atitle)));
        assertTrue(progress.toString(), progress.contains("正在下载:100%，请勿退出"));
        // After the 100% progress text, the label's last text is the install prompt (安装新版本,
        // "install new version").
        assertEquals("安装新版本", progress.get(progress.size() - 1));
        assertInstallOffered(s);
        // The APK was written into the download folder under the name the URI points at.
        assertTrue(new File(s.activity.getExternalFilesDir("download"), "game-99.apk").length() > 0);
    }

    /** Retry after a failed download; a non-forced offer once a day; a forced one with the file at hand. */
    @Test
    public void retryOnceADayForcedAndAlreadyDownloaded() {
        // downloadAvailable=0 makes the first download fail, so the retry path can be reached.
        StubAdmin.call("set?latestVersionCode=99&downloadAvailable=0");
        GameHost s = GameHost.start();
        DownloadDialog dialog = waitForDialog();
        dialog.findViewById(R.id.yd_download_dialog_ok).performClick();
        // On failure the downloading label becomes a retry prompt, and the title shows the network
        // error.
        StubAdmin.waitFor("failure", () -> "点击重试".equals(text(dialog, R.id.yd_downloading)));
        assertEquals("下载失败，请检查网络", text(dialog, R.id.yd_download_dialog_atitle));
        StubAdmin.call("set?downloadAvailable=1");
        // Now that the server serves the file, tapping the same label starts the download again.
        dialog.findViewById(R.id.yd_downloading).performClick();
        StubAdmin.waitFor("download", () -> "下载完成".equals(text(dialog, R.id.yd_download_dialog_atitle)));
        assertInstallOffered(s);
        dialog.dismiss();

        // A second start offers a non-forced update only once a day, so no new dialog may show.
        GameHost.start();
        StubAdmin.settle(500);
        // Had a new dialog appeared, it would be the latest one and showing; the dismissed dialog
        // is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // updateSwitch=1 forces the update: the two-button layout is hidden and back does not
        // close the dialog.
        StubAdmin.call("set?updateSwitch=1");
        GameHost forced = GameHost.start();
        DownloadDialog must = waitForDialog();
        assertEquals(View.INVISIBLE, must.findViewById(R.id.yd_twobutton_layout).getVisibility());
        must.onBackPressed();
        assertTrue(must.isShowing());
        must.findViewById(R.id.yd_download_dialog_yes).performClick();
        // game-99.apk is already on disk from the earlier download, so the label goes straight to
        // "update now" (立即更新) and the install is offered without a new download.
        StubAdmin.waitFor("file at hand", () -> "立即更新".equals(text(must, R.id.yd_downloading)));
        assertInstallOffered(forced);
    }

    @Test
    public void withoutNewVersionDownloadedApksAreDeleted() throws Exception {
        // The files are created in the application's download folder before start: one APK and one
        // other file.
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("download");
        File apk = new File(dir, "game-7.apk");
        File other = new File(dir, "notes.txt");
        assertTrue(apk.createNewFile() && other.createNewFile());
        GameHost.start();
        // No newer version is configured in this test; starting deletes the APK, while the non-APK
        // file must survive.
        StubAdmin.waitFor("apk deleted", () -> !apk.exists());
        assertTrue(other.exists());
    }

    /** Progress reaches the listener on the main thread; a download cancelled while it runs ends as cancelled. */
    @Test
    public void progressOnMainThreadAndCancelStopsTheDownload() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> events = new CopyOnWriteArrayList<>();
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // A progress call off the main looper is recorded under its own label, which the
                // assertion after the download rejects.
                events.add(Looper.myLooper() == Looper.getMainLooper() ? "progress" : "progress off the main thread");
            }

            @Override
            public void onSuccess(Uri uri) {
                events.add("success");
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }

            @Override
            public void onCanceled(Uri uri) {
                events.add("canceled " + uri);
            }
        };
        new DownloadTask(app, listener).execute("https://user.accounts.example/download/game-5.apk");
        StubAdmin.waitFor("download", () -> events.contains("success"));
        assertTrue(events.toString(), events.contains("progress") && !events.contains("progress off the main thread"));

        events.clear();
        DownloadTask task = new DownloadTask(app, listener);
        task.execute("https://user.accounts.example/download/game-6.apk");
        // Cancelling right after execute catches the task while it runs.
        task.cancelDownload();
        // Waits for the first event that is not progress, whichever ending it is.
        StubAdmin.waitFor("end", () -> events.stream().anyMatch(e -> !e.startsWith("progress")));
        // The cancelled task reports a null URI and leaves no file behind.
        assertEquals("canceled null", events.get(events.size() - 1));
        assertFalse(new File(app.getExternalFilesDir("download"), "game-6.apk").exists());
    }

    /**
     * Waits until ShadowDialog's latest dialog is a DownloadDialog that is showing, then returns
     * it.
     */
    private static DownloadDialog waitForDialog() {
        StubAdmin.waitFor("download dialog", () -> ShadowDialog.getLatestDialog() instanceof DownloadDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (DownloadDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertInstallOffered(GameHost s) {
        // getNextStartedActivity removes the intent it returns, so each start is checked once; a
        // second call checks the next start.
        Intent install = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK MIME type, so the intent is handled as a package install.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(APK_URI, install.getData().toString());
    }

    private static String text(Dialog d, int id) {
        // String.valueOf turns the label's CharSequence into a String for equals comparisons.
        return String.valueOf(((TextView) d.findViewById(id)).getText());
    }
}
