/*
 * Checks the rules around sdkPay, using PayTest's helpers to start the game, log in and build the
 * checkout. Each test starts from a fresh process with the game already started. The tests cover
 * refusal before login and for incomplete or zero-priced orders, and a refusal notice from the
 * pay-way request. They also cover cancelling at the checkout and on the web pay page, the result
 * query sending each queued order only once, and an app link that no app can open.
 */
package com.bravitor.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.pay.ui.InfoDialog;
import com.bravitor.pay.ui.TipsDialog;
import com.bravitor.sdk.R;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** The pay rules: who may pay, which orders start a checkout, refusals, cancelling and the result query. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    GameHost game;

    @Before
    public void setUp() {
        game = PayTest.startGame();
    }

    @Test
    public void checkoutOnlyWhenLoggedInForAnOrderWithEveryFieldAndAPrice() throws Exception {
        // A null intent means sdkPay started no activity; before login it only shows a toast.
        assertNull(PayTest.sdkPay(game, PayTest.ORDER));
        assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());

        PayTest.login(game);
        // A missing goodsName, a zero price or a missing price each starts no checkout. The
        // getAllPayWay count of 0 shows that none of them reached the server.
        assertNull(PayTest.sdkPay(game, PayTest.ORDER.replace("\"goodsName\":\"60钻石\",", "")));
        assertNull(PayTest.sdkPay(game, PayTest.ORDER.replace("\"600\"", "\"0\"")));
        assertNull(PayTest.sdkPay(game, PayTest.ORDER.replace(",\"price\":\"600\"", "")));
        assertEquals(0, StubAdmin.count("/pay/getAllPayWay.do"));
        // a whole price written with decimals is that price
        assertEquals(600, PayTest.sdkPay(game, PayTest.ORDER.replace("\"600\"", "\"600.00\"")).getIntExtra("price", 0));
    }

    @Test
    public void refusalFromGetAllPayWayShowsItsNotice() {
        // Makes the server refuse the pay-way request with this text. The checkout then shows the
        // text in an InfoDialog and builds no pay list.
        StubAdmin.call("set?payRefusal=充值维护中");
        PayTest.login(game);
        YdCheckoutActivity checkout = PayTest.checkout(PayTest.sdkPay(game, PayTest.ORDER));
        StubAdmin.waitFor("notice", () -> ShadowDialog.getLatestDialog() instanceof InfoDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("充值维护中", ((TextView) notice.findViewById(R.id.skypay_info_dialog_message)).getText().toString());
        assertNull(checkout.findViewById(R.id.skypay_list));

        // The tips button opens a TipsDialog with the realname notice string, while the InfoDialog
        // stays reachable for the next click.
        notice.findViewById(R.id.skypay_info_dialog_tips).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof TipsDialog);
        assertEquals(checkout.getString(R.string.skypay_realname_notice),
                ((TextView) tips.findViewById(R.id.skypay_tip_dialog_message)).getText().toString());

        // The yes button closes the checkout, which finishes within the 100 ms settle.
        notice.findViewById(R.id.skypay_info_dialog_yes).performClick();
        StubAdmin.settle(100);
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void backCancelsAndEachQueuedOrderIsQueriedOnce() throws Exception {
        PayTest.login(game);
        YdCheckoutActivity first = PayTest.checkout(PayTest.sdkPay(game, PayTest.ORDER));
        StubAdmin.waitFor("pay ways", () -> first.findViewById(R.id.skypay_list) != null);
        // Pressing back before choosing a way finishes the checkout, and the server's order list
        // stays empty, so no order was made.
        first.onBackPressed();
        assertTrue(first.isFinishing());
        assertEquals(0, new JSONArray(StubAdmin.call("orders")).length());

        YdCheckoutActivity checkout = PayTest.checkout(PayTest.sdkPay(game, PayTest.ORDER));
        StubAdmin.waitFor("pay ways", () -> checkout.findViewById(R.id.skypay_list) != null);
        checkout.findViewById(R.id.skypay_button).performClick();
        Intent payIntent = PayTest.startedForResult(checkout);
        YdWebPayActivity web = Robolectric.buildActivity(YdWebPayActivity.class, payIntent).setup().get();
        // Back on the web pay page sets RESULT_PAY_CANCEL. Handing that result to the checkout
        // finishes it, and the server order keeps status 0.
        web.onBackPressed();
        assertTrue(web.isFinishing());
        assertEquals(YdWebPayActivity.RESULT_PAY_CANCEL, shadowOf(web).getResultCode());
        shadowOf(checkout).receiveResult(payIntent, shadowOf(web).getResultCode(), null);
        StubAdmin.settle(100);
        assertTrue(checkout.isFinishing());
        assertEquals(0, PayTest.order("A100_g5").getInt("status"));

        SharedPreferencesUtil.setJsonIntValue("pay_order", "B200_g6", 1); // left queued by an earlier run
        // The cancelled A100_g5 is still queued, so together with B200_g6 the queue holds two
        // orders.
        assertEquals(2, PayTest.queued().length());
        // Two back-to-back queries still send each order only once: two requests, one per order,
        // and the queue is empty afterwards.
        YdPay.getInstance().queryPayResult();
        YdPay.getInstance().queryPayResult();
        StubAdmin.waitFor("queries", () -> StubAdmin.count("/pay/query") >= 2);
        StubAdmin.settle(300);
        JSONArray sent = StubAdmin.requests("/pay/query");
        Set<String> orders = new HashSet<>();
        for (int i = 0; i < sent.length(); i++) {
            orders.add(sent.getJSONObject(i).getJSONObject("params").getString("orders"));
        }
        assertEquals(Set.of("A100_g5", "B200_g6"), orders);
        assertEquals(2, sent.length());
        assertEquals(0, PayTest.queued().length());
    }

    @Test
    public void anAppLinkNoAppTakesAndAResultWithoutExtrasCrashNothing() {
        PayTest.login(game);
        YdCheckoutActivity checkout = PayTest.checkout(PayTest.sdkPay(game, PayTest.ORDER));
        StubAdmin.waitFor("pay ways", () -> checkout.findViewById(R.id.skypay_list) != null);
        checkout.findViewById(R.id.skypay_button).performClick();
        Intent payIntent = PayTest.startedForResult(checkout);
        YdWebPayActivity web = Robolectric.buildActivity(YdWebPayActivity.class, payIntent).setup().get();
        WebView view = web.findViewById(R.id.skypay_activity_contenter);
        // With checkActivities on, starting an activity that nothing resolves throws.
        // shouldOverrideUrlLoading still returns true and the page stays open, so the failure is
        // handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no bank app installed
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "intent://pay?order=1#Intent;scheme=bankpay;package=com.example.bank;end"));
        assertFalse(web.isFinishing());

        // A cancelled result with an empty Intent, carrying no extras, still just finishes the
        // checkout.
        shadowOf(checkout).receiveResult(payIntent, Activity.RESULT_CANCELED, new Intent());
        StubAdmin.settle(100);
        assertTrue(checkout.isFinishing());
    }
}
