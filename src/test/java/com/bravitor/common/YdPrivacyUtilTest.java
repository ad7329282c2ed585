/*
 * Checks that the user agent and OAID are collected only once the is_agree flag is set, by a poll
 * that starts when the application attaches. The test lets time pass with no consent, sets the
 * flag, and waits for both values to be stored. It then checks that the click report sends the
 * stored OAID. Finally it changes the device's Android ID and calls handleAgree directly,
 * expecting a different OAID to be stored.
 */
package com.bravitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.provider.Settings;
import android.webkit.WebSettings;

import com.bravitor.common.privacy.YdPrivacyUtil;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** UA and OAID collection after consent (YdPrivacyUtil.handleAgree, started by YdSdk at attach). */
@RunWith(RobolectricTestRunner.class)
public class YdPrivacyUtilTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    @Test
    public void nothingBeforeConsentThenUaAndOaidStoredAndSentWithTheClickReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Android ID is set before consent; the last step shows the stored OAID changes when
        // this ID changes.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The application's attach started the poll; two rounds pass without consent.
        StubAdmin.settle(1800);
        assertEquals("", SharedPreferencesUtil.getStringValue("ua"));
        assertEquals("", SharedPreferencesUtil.getStringValue("oaid"));

        SharedPreferencesUtil.setBooleanValue("is_agree", true);
        StubAdmin.waitFor("ua and oaid stored", () -> !SharedPreferencesUtil.getStringValue("ua").isEmpty()
                && !SharedPreferencesUtil.getStringValue("oaid").isEmpty());
        // The stored user agent equals WebView's default user agent for the application.
        assertEquals(WebSettings.getDefaultUserAgent(app), SharedPreferencesUtil.getStringValue("ua"));
        String oaid = SharedPreferencesUtil.getStringValue("oaid");

        AtomicBoolean answered = new AtomicBoolean();
        // The click report must come after the values are stored, so its oaid param can be
        // compared with the stored one.
        YdTool.getInstance().reportClick(app, "10001", "open-1", "1001", (code, msg) -> answered.set(true));
        StubAdmin.waitFor("click report", answered::get);
        // Reads the first recorded request to the click path and compares its oaid param.
        assertEquals(oaid, StubAdmin.params("/track/click/twzw2", 0).getString("oaid"));

        // another device: its own OAID
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e2b3c4d5e6f70");
        // Calling handleAgree directly collects again without waiting for the poll. The wait
        // compares against the old OAID because it stays stored until the new one replaces it.
        YdPrivacyUtil.handleAgree(app);
        StubAdmin.waitFor("new oaid", () -> !SharedPreferencesUtil.getStringValue("oaid").equals(oaid));
        assertFalse(SharedPreferencesUtil.getStringValue("oaid").isEmpty());
    }
}
