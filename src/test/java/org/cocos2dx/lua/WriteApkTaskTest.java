/*
 * Runs WriteApkTask twice and checks two things after each run: the android.apk file in external
 * storage is byte-equal to the app's bundled asset, and the follow-up count has gone up by one.
 * The second run starts from a three-byte file. StubAdmin.waitFor runs the main looper while it
 * polls, so a follow-up posted there is delivered before the bytes are compared.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.os.Environment;

import com.sum.wsdk.StubAdmin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** WriteApkTask copies the bundled android.apk once, then runs its follow-up. */
@RunWith(RobolectricTestRunner.class)
public class WriteApkTaskTest {

    @Test
    public void copiesOnceThenRunsItsFollowUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File(Environment.getExternalStorageDirectory(), "android.apk");
        byte[] bundled;
        try (InputStream in = app.getAssets().open("android.apk")) {
            bundled = in.readAllBytes();
        }
        // The counter is shared by both runs and read inside waitFor's condition. The atomic type
        // makes an increment from any thread visible to the test thread.
        AtomicInteger followUps = new AtomicInteger();

        new WriteApkTask(app, followUps::incrementAndGet).execute();
        // execute() returns without waiting for the copy, so the file is read only after the
        // follow-up has been counted.
        StubAdmin.waitFor("follow-up", () -> followUps.get() == 1);
        assertArrayEquals(bundled, Files.readAllBytes(out.toPath()));

        Files.write(out.toPath(), new byte[]{1, 2, 3}); // another package left there: the bundled one replaces it
        new WriteApkTask(app, followUps::incrementAndGet).execute();
        // The target is 2, not 1, because the counter keeps the first run's increment.
        StubAdmin.waitFor("second follow-up", () -> followUps.get() == 2);
        assertArrayEquals(bundled, Files.readAllBytes(out.toPath()));
    }
}
