/*
 * Starts PrivacyActivity as the launcher would, then checks the consent dialog, its two policy
 * links, the agree and refuse buttons, and the handover to AppActivity. launch builds and sets up
 * a new PrivacyActivity on each call; the first test calls it twice to show that a stored consent
 * skips the dialog. Started activities are read from the shadow's queue. Each link click is
 * awaited, because the agreement page depends on the URL the server gives.
 */
package com.bravitor.user.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravitor.common.YdSdk;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.sdk.R;
import com.meldelia.sdk.YouAiSDKHelper;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.cocos2dx.lua.AppActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** The launch (Application, launcher) and the consent dialog. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the Application is made after the rule's reset, as in a new process
public class PrivacyActivityTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    private static PrivacyActivity launch() {
        return Robolectric.buildActivity(PrivacyActivity.class).setup().get();
    }

    @Test
    public void consentOpensTheGameAndIsRemembered() {
        PrivacyActivity activity = launch();
        // The Application made for the launch is YouAiSDKHelper.
        assertTrue(RuntimeEnvironment.getApplication() instanceof YouAiSDKHelper);
        assertEquals("1001", YdSdk.getInstance().getChannelInfo(activity)); // Juyou's CHANNEL from ydConfig

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView box = dialog.findViewById(R.id.skyuser_tv_protocol_checkbox);
        // The checkbox label must match this exact text, since its spans are the links used below.
        assertEquals("我已阅读并同意《用户协议》和《隐私政策》", box.getText().toString());

        // the two links: the agreement (server's URL) and the privacy policy (built-in URL)
        StubAdmin.call("set?userAgreeUrl=https://policies.sdk.example/agree.html");
        Spanned spanned = (Spanned) box.getText();
        // The spans are taken in text order: agreement first, privacy policy second.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        links[0].onClick(box);
        StubAdmin.waitFor("agreement page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://policies.sdk.example/agree.html", page.getStringExtra("url"));
        links[1].onClick(box);
        StubAdmin.waitFor("privacy page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://yinsi.gamevendor.example/yinsi/base_yinsi.html", page.getStringExtra("url"));
        // Building WebviewActivity from the captured intent shows that it loads exactly the url
        // extra.
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.skyuser_webview_contenter);
        assertEquals(page.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());

        // agree with the box ticked: the game starts, this screen goes, the consent is kept
        ((CheckBox) dialog.findViewById(R.id.skyuser_cb_protocol)).setChecked(true);
        // With the box ticked, agree closes the dialog, starts AppActivity and finishes this
        // screen.
        dialog.findViewById(R.id.skyuser_btn_agree).performClick();
        assertFalse(dialog.isShowing());
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Android creates, starts and resumes the game before its Lua calls initSDK; then it pauses and resumes
        GameHost.runningTask();
        ActivityController<AppActivity> started = Robolectric.buildActivity(AppActivity.class, game).setup();
        YouAiSDKHelper.initSDK();
        GameHost.idle();
        ShadowTelephonyManager phone = shadowOf(started.get().getSystemService(TelephonyManager.class));
        started.pause();
        // Pausing stops listening to the phone (flags 0), and resuming listens to signal strengths
        // again.
        assertEquals(0, phone.getEventFlags());
        started.resume();
        assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, phone.getEventFlags());

        // the second launch goes straight to the game, without the dialog
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Shown dialogs are counted before the second launch, so an equal count proves no new
        // dialog appeared.
        PrivacyActivity again = launch();
        assertEquals(AppActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void untickedAgreeOnlyWarnsAndRefuseEndsTheApp() {
        PrivacyActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Agree without the tick only shows a toast: the dialog stays, nothing starts, and
        // is_agree stays false.
        dialog.findViewById(R.id.skyuser_btn_agree).performClick();
        assertEquals("请勾选用户协议和隐私协议", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(SharedPreferencesUtil.getBooleanValue("is_agree"));

        // Clearing first makes wasKilled below reflect only the refuse click.
        ShadowProcess.clearKilledProcesses();
        dialog.findViewById(R.id.skyuser_btn_refuse).performClick();
        assertTrue(activity.isFinishing());
        // Refuse both finishes the screen and kills this process, without starting the game.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
