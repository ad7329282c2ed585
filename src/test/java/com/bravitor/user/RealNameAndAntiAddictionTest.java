/*
 * Covers the real-name flow and the anti-addiction heartbeat. The first four tests switch identity
 * checks on through StubAdmin and either log in or open the form directly. They fill in a name and
 * an ID number that idNumber gets from the server for a birth date, then check the notice layout
 * chosen by identityBoxSwitch, the field errors, the stored authState and the switch-account
 * callback. The heartbeat tests log in a player whose birth date makes them a minor or an adult,
 * move Robolectric's clock forward one second at a time, and count requests to HEARTBEAT. A
 * refusal by the server shows an InfoDialog, whose yes button either sets TIMEOUT_FLAG or logs out
 * and opens login again.
 */
package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.sdk.R;
import com.bravitor.user.activity.HeartBeatReport;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.YDAccountCallback;
import com.bravitor.user.listener.YDAccountModel;
import com.bravitor.user.ui.InfoDialog;
import com.bravitor.user.ui.TipsDialog;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Real-name form and authentication notice; anti-addiction heartbeat and its notices. */
@RunWith(RobolectricTestRunner.class)
public class RealNameAndAntiAddictionTest {

    /**
     * Request path of the heartbeat, counted through StubAdmin before and after the clock moves.
     */
    private static final String HEARTBEAT = "/heartbeat/monitor";

    @Rule
    public final TestRule process = GameHost.newProcess();

    @Test
    public void loginWithoutRealNameShowsNoticeThenTheFormVerifiesAndCloses() throws Exception {
        // identityBoxSwitch 0 gives the two-button notice: yd_binding_layout is visible and the
        // single button yd_realname_binding2 is hidden.
        StubAdmin.call("set?identitySwitch=true&identityBoxSwitch=0");
        StubAdmin.call("account?userName=realname01&passwd=pass1234&tel=13800000001");
        GameHost s = GameHost.start();
        LoginSDKActivity login = s.openLogin();
        GameHost.accountLogin(login, "realname01", "pass1234");

        StubAdmin.waitFor("authentication notice", () -> login.findViewById(R.id.yd_binding_layout) != null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.yd_binding_layout).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.yd_realname_binding2).getVisibility());

        // The binding button opens the form; idle lets it show.
        login.findViewById(R.id.yd_btn_binding).performClick();
        GameHost.idle();
        ((EditText) login.findViewById(R.id.yd_realname_edit)).setText("张三");
        ((EditText) login.findViewById(R.id.yd_realname_number)).setText(idNumber("20120101"));
        login.findViewById(R.id.yd_realname_binding).performClick();

        StubAdmin.waitFor("form closed", login::isFinishing);
        // authState 1 is stored locally here and on the server account below.
        assertEquals(1, SharedPreferencesUtil.getIntValue("authState", 0));
        // A 2012 birth date makes the player a minor; the exact age depends on the date the test
        // runs, so only a range is checked.
        assertTrue(HeartBeatReport.age >= 13 && HeartBeatReport.age < 18);
        assertEquals(1, new JSONArray(StubAdmin.call("accounts")).getJSONObject(0).getInt("authState"));
    }

    /** YdUser.goRealName opens the form by itself; each bad field, and no login, is refused there. */
    @Test
    public void directFormRefusesEachBadFieldAndMissingLogin() {
        GameHost s = GameHost.start();
        YdUser.getInstance().goRealName(s.activity);
        LoginSDKActivity form = s.loginScreen();
        EditText name = form.findViewById(R.id.yd_realname_edit);
        EditText number = form.findViewById(R.id.yd_realname_number);
        View submit = form.findViewById(R.id.yd_realname_binding);

        // Empty fields are refused one at a time, name first, and each error is set on its own
        // field.
        submit.performClick();
        assertEquals("请输入名字", String.valueOf(name.getError()));
        name.setText("张三");
        submit.performClick();
        assertEquals("请输入身份证号", String.valueOf(number.getError()));
        // A 16-character number fails the length check; the 15-character number below passes it.
        number.setText("1101011990010112");
        submit.performClick();
        assertEquals("身份证号位数不正确", String.valueOf(number.getError()));
        number.setText("110101900101123");
        submit.performClick();
        // With valid fields, the missing login is the last check, and its error goes on the name
        // field.
        assertEquals("未登陆，需重新登陆", String.valueOf(name.getError()));

        StubAdmin.settle(300);
        // None of the refused submits reached the identity endpoint.
        assertEquals(0, StubAdmin.count("/identity/submit"));
        assertFalse(form.isFinishing());
    }

    /** The form opened by itself for a logged-in user: a verified form hands back its result and no cancel. */
    @Test
    public void directFormVerifiedGivesResultAndNoCancel() {
        StubAdmin.call("account?userName=realname03&passwd=pass1234&tel=13800000005");
        GameHost s = GameHost.start();
        s.login("realname03", "pass1234");
        List<String> got = new ArrayList<>();
        // The callback records only cancel and result; errors and success are ignored here.
        LoginSDKActivity.realNameAuthentication(s.activity, new YDAccountCallback() {
            @Override
            public void onCancel() {
                got.add("cancel");
            }

            @Override
            public void onResult(String result) {
                got.add("result");
            }

            @Override
            public void onError(int code, int extraCode, String msg) {
            }

            @Override
            public void onSuccess(int code, YDAccountModel model) {
            }
        });
        LoginSDKActivity form = s.loginScreen();
        ((EditText) form.findViewById(R.id.yd_realname_edit)).setText("张三");
        ((EditText) form.findViewById(R.id.yd_realname_number)).setText(idNumber("19900101"));
        form.findViewById(R.id.yd_realname_binding).performClick();
        StubAdmin.waitFor("form closed", form::isFinishing);
        // The screen is closed before the assertion, so a cancel sent when the form goes away
        // would also show up in got.
        s.closeLogin();
        assertEquals(List.of("result"), got);
    }

    /** identityBoxSwitch 1: the single button; back on the form drops the account and switches account. */
    @Test
    public void singleButtonNoticeAndBackSwitchesAccount() {
        // identityBoxSwitch 1 shows only the single button, and the two-button layout stays
        // hidden.
        StubAdmin.call("set?identitySwitch=true&identityBoxSwitch=1");
        StubAdmin.call("account?userName=realname02&passwd=pass1234&tel=13800000002");
        GameHost s = GameHost.start();
        LoginSDKActivity login = s.openLogin();
        GameHost.accountLogin(login, "realname02", "pass1234");
        StubAdmin.waitFor("authentication notice", () -> login.findViewById(R.id.yd_realname_binding2) != null);
        assertEquals(View.INVISIBLE, login.findViewById(R.id.yd_binding_layout).getVisibility());

        login.findViewById(R.id.yd_realname_binding2).performClick();
        GameHost.idle();
        // In this mode the form has no close button, only back.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.yd_realname_close).getVisibility());
        // Back finishes the screen, clears cur_account to "{}" and calls the switch-account
        // callback once.
        login.findViewById(R.id.yd_realname_back).performClick();
        GameHost.idle();

        assertTrue(login.isFinishing());
        assertEquals("{}", SharedPreferencesUtil.getStringValue("cur_account", ""));
        assertEquals(1, GameHost.luaCalls(GameHost.SWITCH_CB).size());
        s.loginScreen();
    }

    /** A verified minor: heartbeats at the server's interval until the allowance runs out. */
    @Test
    public void minorHeartbeatsUntilRefusedThenNoticeMarksTimeout() throws Exception {
        // Born in 2015, the player is a minor and gets a countdown.
        GameHost s = heartbeatsAfterLogin("minor0001", "13800000003", "20150101");

        int before = StubAdmin.count(HEARTBEAT);
        // Moves the clock until the countdown's heartbeat is sent, so the request at index before
        // is that heartbeat.
        runCountdown(before);
        JSONArray beats = new JSONArray(StubAdmin.call("requests?path=" + HEARTBEAT));
        // antiHeartTime is "3", matching heartbeatInterval=3 set by heartbeatsAfterLogin.
        assertEquals("3", beats.getJSONObject(before).getJSONObject("params").getString("antiHeartTime"));

        // A daily allowance of one second is already used up, so the next heartbeat is refused.
        StubAdmin.call("set?minorDailySeconds=1");
        runCountdown(before + 1);
        StubAdmin.waitFor("notice", () -> ShadowDialog.getLatestDialog() instanceof InfoDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice says today's play time is used up.
        assertEquals("您今日的游戏时间已用完，请注意休息", text(notice, R.id.yd_info_dialog_message));

        // The tips button opens a TipsDialog with the real-name notice on top of the info dialog.
        notice.findViewById(R.id.yd_info_dialog_tips).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof TipsDialog && tips.isShowing());
        assertEquals(s.activity.getString(R.string.yd_realname_notice), text(tips, R.id.yd_tip_dialog_message));
        tips.findViewById(R.id.yd_tip_dialog_close).performClick();

        // Yes closes the notice and sets TIMEOUT_FLAG; unlike a lost session, it does not call the
        // switch-account callback.
        notice.findViewById(R.id.yd_info_dialog_yes).performClick();
        assertFalse(notice.isShowing());
        assertTrue(HeartBeatReport.TIMEOUT_FLAG);
        assertEquals(0, GameHost.luaCalls(GameHost.SWITCH_CB).size());
    }

    /** Ticks that come on time (none under one second): the heartbeat goes out when the countdown ends. */
    @Test
    public void onTimeCountdownSendsHeartbeatAtItsEnd() {
        heartbeatsAfterLogin("minor0002", "13800000006", "20150101");
        int before = StubAdmin.count(HEARTBEAT);
        // Three ticks of exactly 1000 ms add up to the 3-second interval, and none of them falls
        // under one second.
        for (int i = 0; i < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            StubAdmin.settle(100);
        }
        StubAdmin.waitFor("heartbeat", () -> StubAdmin.count(HEARTBEAT) > before);
    }

    /** An adult gets no countdown; a refusal of another kind logs out and opens login again. */
    @Test
    public void adultHasNoCountdownAndALostSessionLogsOut() {
        // Born in 1990, the player is an adult.
        GameHost s = heartbeatsAfterLogin("adult0001", "13800000004", "19900101");
        int before = StubAdmin.count(HEARTBEAT);
        for (int i = 0; i < 8; i++) {
            // Eight late ticks, well past the 3-second interval, still send no heartbeat.
            lateTick();
        }
        assertEquals(before, StubAdmin.count(HEARTBEAT));

        StubAdmin.reset(); // the server no longer knows the session
        // After the pause and resume, the session the server lost shows up as an InfoDialog.
        s.game.pause().resume();
        StubAdmin.waitFor("notice", () -> ShadowDialog.getLatestDialog() instanceof InfoDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.yd_info_dialog_yes).performClick();
        GameHost.idle();

        // This refusal is not the allowance running out: TIMEOUT_FLAG stays false, the account is
        // cleared and the switch callback runs once.
        assertFalse(HeartBeatReport.TIMEOUT_FLAG);
        assertEquals(1, GameHost.luaCalls(GameHost.SWITCH_CB).size());
        assertEquals("{}", SharedPreferencesUtil.getStringValue("cur_account", ""));
        s.loginScreen();
    }

    /** A valid ID number for that birth date (yyyyMMdd). */
    /** Logs in a player born on birthday, with heartbeats every 3 s, once the first ones are out. */
    private static GameHost heartbeatsAfterLogin(String userName, String tel, String birthday) {
        // A 3-second interval, which the countdown tests tick through one second at a time.
        StubAdmin.call("set?heartbeatInterval=3");
        StubAdmin.call("account?userName=" + userName + "&passwd=pass1234&tel=" + tel + "&idNumber=" + idNumber(birthday));
        GameHost s = GameHost.start();
        s.login(userName, "pass1234");
        // Waits for at least two heartbeats after login; the 300 ms settle lets pending work run
        // before later counts are taken.
        StubAdmin.waitFor("first heartbeats", () -> StubAdmin.count(HEARTBEAT) >= 2);
        StubAdmin.settle(300);
        return s;
    }

    private static String idNumber(String birthday) {
        // optString yields an empty string when the server sends no idNumber.
        return StubAdmin.json("idnumber?birthday=" + birthday).optString("idNumber");
    }

    /** Runs the countdown until its heartbeat goes out. */
    private static void runCountdown(int sentBefore) {
        // Stops as soon as the count changes, or after at most ten ticks, so a countdown that
        // never fires ends in the waitFor failure below instead of looping forever.
        for (int i = 0; i < 10 && StubAdmin.count(HEARTBEAT) == sentBefore; i++) {
            lateTick();
        }
        StubAdmin.waitFor("heartbeat", () -> StubAdmin.count(HEARTBEAT) > sentBefore);
    }

    /**
     * One second of the countdown, its tick a few milliseconds late as the main thread's messages
     * are on a device (so the last tick falls under one second).
     */
    private static void lateTick() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1005));
        // The settle after each advance lets the main thread run whatever became due.
        StubAdmin.settle(100);
    }

    private static String text(Dialog d, int id) {
        // String.valueOf gives a String to compare with the expected text.
        return String.valueOf(((TextView) d.findViewById(id)).getText());
    }
}
