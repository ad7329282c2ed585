/*
 * Runs one full payment: login, sdkPay from the game, the checkout with its three pay ways, the
 * web pay page, and the result query. It also holds the static helpers PayRulesTest uses. Order
 * state is checked from two sides: StubAdmin's order list on the server, and the pay_order JSON in
 * shared preferences, which maps each queued order id to its query count. The main looper is idled
 * explicitly so posted work and delayed queries run.
 */
package com.bravitor.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.sdk.R;
import com.meldelia.sdk.YouAiSDKHelper;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The game's sdkPay through YdPay, the checkout, the order, the web pay page and the result query. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * The order as the game sends it. Tests build faulty orders by string replacement, so the
     * "600" value and the goodsName and price fields must keep these exact texts. The server
     * records it as A100_g5, the orderid and goodsId joined.
     */
    static final String ORDER = "{\"goodsId\":\"g5\",\"orderid\":\"A100\",\"goodsName\":\"60钻石\",\"roleid\":\"r77\",\"price\":\"600\",\"serverid\":\"12\"}";

    @Rule
    public final TestRule process = GameHost.newProcess();

    GameHost game;

    @Before
    public void setUp() {
        game = startGame();
    }

    /** The game as it starts, on a device that granted the app storage and phone state. */
    static GameHost startGame() {
        // The permissions are granted before GameHost.start, so the game starts on a device that
        // already has them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return GameHost.start();
    }

    /** Logs in with a new account through sdkLogin and the account form. */
    static void login(GameHost game) {
        // Creates the account on the server, logs in through the form, then waits for the first
        // login callback.
        StubAdmin.call("account?userName=payer01&passwd=abc12345");
        GameHost.accountLogin(game.openLogin(), "payer01", "abc12345");
        GameHost.waitLogin(1);
    }

    /** sdkPay as Lua calls it; the next activity the game starts (null when none). */
    static Intent sdkPay(GameHost game, String order) {
        // Idles one second of looper time so work that is already pending runs before the pay
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // YdPay drops a call within 200 ms of the last one it took; its clock is the wall clock,
        // which Robolectric's clock does not move
        StubAdmin.settle(250);
        YouAiSDKHelper.sdkPay(order);
        // Runs the main-thread work that the call posted, so any started activity is recorded
        // before it is read. getNextStartedActivity removes it from the record and returns null
        // when there is none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(game.activity).getNextStartedActivity();
    }

    static YdCheckoutActivity checkout(Intent intent) {
        assertEquals(YdCheckoutActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(YdCheckoutActivity.class, intent).setup().get();
    }

    /**
     * What the checkout starts for a result once the server made the order. Robolectric keeps one
     * list of started activities, for results or not, so the game's earlier starts are in it too.
     */
    static Intent startedForResult(Activity checkout) {
        // Polls until the next recorded start has a request code other than -1, since plain starts
        // without a result are recorded with -1. It then takes that entry.
        StubAdmin.waitFor("web pay page", () -> shadowOf(checkout).peekNextStartedActivityForResult() != null
                && shadowOf(checkout).peekNextStartedActivityForResult().requestCode != -1);
        return shadowOf(checkout).getNextStartedActivityForResult().intent;
    }

    static String fetch(String url) throws Exception {
        // try-with-resources closes the stream; the whole body is read and decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * A linear search of the server's orders by orderNo; returns null when no order matches.
     */
    static JSONObject order(String id) throws Exception {
        JSONArray all = new JSONArray(StubAdmin.call("orders"));
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).optString("orderNo"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** The orders waiting for a result query, with their query counts. */
    static JSONObject queued() {
        try {
            // The "{}" default makes an empty queue parse as an empty object. A JSONException is
            // rethrown unchecked so lambdas passed to waitFor can call this.
            return new JSONObject(SharedPreferencesUtil.getStringValue("pay_order", "{}"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void payFromTheGameThroughWebPayToTheResultQuery() throws Exception {
        login(game);
        YdCheckoutActivity checkout = checkout(sdkPay(game, ORDER));
        StubAdmin.waitFor("pay ways", () -> checkout.findViewById(R.id.skypay_list) != null);
        assertEquals("60钻石", ((TextView) checkout.findViewById(R.id.skypay_order_name)).getText().toString());
        // The price of 600 is shown as 6.00元, that is 600 divided by 100 with two decimals.
        assertEquals("6.00元", ((TextView) checkout.findViewById(R.id.skypay_order_price)).getText().toString());
        ListView ways = checkout.findViewById(R.id.skypay_list);
        assertEquals(3, ways.getAdapter().getCount());

        // Position 2 picks the third of the three ways, which the server records as payWay "B".
        ways.performItemClick(null, 2, 2); // 银联支付
        checkout.findViewById(R.id.skypay_button).performClick();
        Intent payIntent = startedForResult(checkout);
        assertEquals(YdWebPayActivity.class.getName(), payIntent.getComponent().getClassName());
        JSONObject recorded = order("A100_g5");
        // The order exists on the server right after the pay page is started, with status 0 and
        // the amount 600 from the order.
        assertEquals(0, recorded.getInt("status"));
        assertEquals("B", recorded.getString("payWay"));
        assertEquals(600, recorded.getInt("amount"));

        YdWebPayActivity web = Robolectric.buildActivity(YdWebPayActivity.class, payIntent).setup().get();
        WebView view = web.findViewById(R.id.skypay_activity_contenter);
        assertEquals(payIntent.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        // Fetches the pay page's HTML and takes the href of the element with id "finish". Its
        // &amp; is turned back into & before the URL goes to the WebViewClient, which finishes the
        // page with RESULT_PAY_FINISH.
        Matcher finish = Pattern.compile("id=\"finish\" href=\"([^\"]+)\"").matcher(fetch(payIntent.getStringExtra("url")));
        assertTrue(finish.find());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, finish.group(1).replace("&amp;", "&")));
        assertTrue(web.isFinishing());
        assertEquals(YdWebPayActivity.RESULT_PAY_FINISH, shadowOf(web).getResultCode());

        shadowOf(checkout).receiveResult(payIntent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checkout.isFinishing());
        // A finished payment queues A100_g5 with a query count of 1.
        assertEquals(1, queued().getInt("A100_g5"));

        // Advancing ten seconds runs the first delayed query. The server still has the order
        // unpaid, so the count rises to 2 and the status stays 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StubAdmin.waitFor("first query answered", () -> queued().optInt("A100_g5") == 2);
        assertEquals(1, StubAdmin.count("/pay/query"));
        assertEquals(0, order("A100_g5").getInt("status"));

        // Marks the order paid on the server. Thirty more seconds run the next query, which drops
        // the order from pay_order, for two queries in all.
        StubAdmin.call("pay?orderId=A100_g5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StubAdmin.waitFor("paid order dropped", () -> !SharedPreferencesUtil.getStringValue("pay_order", "{}").contains("A100_g5"));
        assertEquals(2, StubAdmin.count("/pay/query"));
    }
}
