package com.bravitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;

import com.bravitor.common.util.SharedPreferencesUtil;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Job 24: UA and OAID collection after consent (YdPrivacyUtil.handleAgree, started by YdSdk at attach). */
@RunWith(RobolectricTestRunner.class)
public class YdPrivacyUtilTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    /** The ad-id sources in the order their failures were logged (md = MIIT, hh = Honor, h = Huawei). */
    private static List<String> oaidSourcesTried() {
        List<String> tried = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YD")) {
            String source = item.msg.contains("can't get oaid") ? item.msg.substring(0, item.msg.indexOf('(')) : null;
            if (source != null && !tried.contains(source)) {
                tried.add(source);
            }
        }
        return tried;
    }

    @Test
    public void nothingBeforeConsentThenUaStoredAndOaidSourcesTriedInOrder() {
        // The application's attach started the poll; two rounds pass without consent.
        StubAdmin.settle(1800);
        assertEquals("", SharedPreferencesUtil.getStringValue("ua"));
        assertTrue(oaidSourcesTried().isEmpty());

        SharedPreferencesUtil.setBooleanValue("is_agree", true);
        StubAdmin.waitFor("ua stored", () -> !SharedPreferencesUtil.getStringValue("ua").isEmpty());
        assertEquals(WebSettings.getDefaultUserAgent(RuntimeEnvironment.getApplication()),
                SharedPreferencesUtil.getStringValue("ua"));
        StubAdmin.waitFor("all ad-id sources tried", () -> oaidSourcesTried().size() == 3);
        assertEquals(List.of("md", "hh", "h"), oaidSourcesTried());
    }
}
