/*
 * Starts a checkout and looks up the results of earlier orders. pay() checks that a user is logged
 * in, saves the app id and developer key in static fields, checks init state and order arguments,
 * ignores calls that come too close together, then launches YdCheckoutActivity with the order as
 * extras. queryPayResult reads pending order ids, kept as keys of a JSON object in shared
 * preferences under "pay_order", and queries each order through YdPayHttpUsage. The shared
 * glWXHandler receives every response and passes the first returned order to dealWithPayResult.
 * APPID and DEVELOPER_KEY are shared static state, so a query uses whatever keys the most recent
 * pay call stored.
 */
package com.bravitor.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.net.ErrorCode;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.pay.common.AppConfig;
import com.bravitor.pay.net.YdPayHttpUsage;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class YdPay
{
    /**
     * Written by every pay call and read by checkSdkInit and queryPayResult; these stay empty
     * until pay gets past its login check.
     */
    public static String APPID = "";
    public static String DEVELOPER_KEY = "";
    // 初始化是否成功
    public static boolean isInitSucc = true;
    // 防止button连点
    private long lastClickTime = 0;
    /**
     * Holder idiom: the JVM initializes this class only when getInstance first reads INSTANCE, so
     * the singleton is created lazily and exactly once.
     */
    private static final class YdPayHolder {
        private static final YdPay INSTANCE = new YdPay();
    }

    private YdPay() {
    }

    public static YdPay getInstance() {
        return YdPayHolder.INSTANCE;
    }

    public void pay(Context context, String appId, String developerKey, String orderId, String orderName, String userId, String productNo, int price, String userPara, String callbackUrl)
    {
        // The login check runs before the keys are stored, so a call made while logged out leaves
        // APPID and DEVELOPER_KEY as they were.
        if (ObjectUtil.isBlank(PackageUtils.getYdAccountUid())) {
            ToastUtils.showShort(context, "请先登陆");
            return;
        }
        // The keys are stored before checkSdkInit because that check reads these fields; an empty
        // appId or developerKey fails there.
        APPID = appId;
        DEVELOPER_KEY = developerKey;
        if (!YdPay.checkSdkInit()) {
            Log.e("YD", "YdPay.pay接口调用失败，请首先调用初始化.");
            return;
        }
        if (!YdPay.checkExtra(orderId, orderName, userId, productNo, price)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数.");
            return;
        }

        // The throttle runs only after validation passes, and only an accepted call updates
        // lastClickTime. With the last accepted call at t=1000, a call at t=1000+WAIT_FOR_PAY_TIME
        // is dropped because the test is inclusive. A first call passes because lastClickTime
        // starts at 0.
        long thisTime = System.currentTimeMillis();
        long diff = thisTime - lastClickTime;
        if (diff <= AppConfig.WAIT_FOR_PAY_TIME)
            return;
        lastClickTime = thisTime;

        Intent intent = new Intent(context, YdCheckoutActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("orderId", orderId);
        intent.putExtra("orderName", orderName);
        intent.putExtra("productNo", productNo);
        intent.putExtra("price", price);
        intent.putExtra("callbackUrl", callbackUrl);
        // The key is lower-case "userpara", and it is added only when userPara is non-empty, so
        // the checkout activity sees no extra at all otherwise.
        if (!TextUtils.isEmpty(userPara)) {
            intent.putExtra("userpara", userPara);
        }
        context.startActivity(intent);
    }

    // 初始化参数判断
    public static boolean checkSdkInit() {
        // The checks run in order, and the first one that fails logs and returns false. isInitSucc
        // starts true, so the last check fails only if other code sets it to false.
        if (TextUtils.isEmpty(APPID)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检查APPID.");
            return false;
        }
        if (TextUtils.isEmpty(DEVELOPER_KEY)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检查OPENKEY.");
            return false;
        }
        if (!YdPay.isInitSucc) {
            Log.e("YD", "YdPay.pay接口调用失败，请检查包签名的MD5值是否在后台配置.");
            return false;
        }
        return true;
    }

    /**
     * Makes the same string checks as the overload below, without the price check.
     */
    private static boolean checkExtra(String orderId, String orderName, String userId, String productNo) {
        if (TextUtils.isEmpty(orderId)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(orderId).");
            return false;
        }
        if (TextUtils.isEmpty(orderName)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(orderName).");
            return false;
        }
        if (TextUtils.isEmpty(userId)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(userId).");
            return false;
        }
        if (TextUtils.isEmpty(productNo)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(productNo).");
            return false;
        }
        return true;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so a string of only spaces passes. The
     * price must be positive: 0 and negative values are rejected.
     */
    private static boolean checkExtra(String orderId, String orderName, String userId, String productNo, int price) {
        if (TextUtils.isEmpty(orderId)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(orderId).");
            return false;
        }
        if (TextUtils.isEmpty(orderName)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(orderName).");
            return false;
        }
        if (TextUtils.isEmpty(userId)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(userId).");
            return false;
        }
        if (TextUtils.isEmpty(productNo)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(productNo).");
            return false;
        }
        if (price <= 0) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(price).");
            return false;
        }
        return true;
    }

    public void queryPayResult() {
        // The "{}" default gives an empty object, so the loop does nothing when no orders are
        // pending; only the keys are used, and their values are ignored.
        String orderStr = SharedPreferencesUtil.getStringValue("pay_order", "{}");
        try {
            if (!TextUtils.isEmpty(orderStr)) {
                JSONObject obj = new JSONObject(orderStr);
                // obj is parsed from a string, so removing keys from preferences inside the loop
                // does not disturb this iteration. Any exception, such as malformed JSON, ends the
                // whole loop, and keys already removed stay removed.
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String orderId = keys.next();
                    // 只调用一次
                    SharedPreferencesUtil.removeJsonKey("pay_order", orderId);
                    // The key is dropped before the request is sent, so a query that fails or gets
                    // no answer is not retried by a later call.
                    YdPayHttpUsage.orderResultQuery(APPID, DEVELOPER_KEY, orderId, glWXHandler);
                }
            }
        } catch (Exception e) {
            Log.e("YD", "queryPayResult error:" + e);
        }
    }

    /**
     * Every queryPayResult request shares this handler; it is built with the main Looper.
     */
    final HttpResponseHandler glWXHandler = new HttpResponseHandler(Looper.getMainLooper()) {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String response) {
            Log.e("YD", "glWXHandler response : " + response);
            try {
                JSONObject object = new JSONObject(response);
                // A missing statusCode or orders field throws, and the catch logs it the same way
                // as a non-success code. Only element 0 of "orders" is examined.
                int statusCode = object.getInt("statusCode");
                if (statusCode == ErrorCode.SUCCESS_CODE)
                {
                    JSONArray jsonArray = object.getJSONArray("orders");
                    if (jsonArray.length() > 0) {
                        JSONObject orderDetail = jsonArray.getJSONObject(0);
                        dealWithPayResult(orderDetail);
                    }

                } else {
                    Log.e("YD", "GL WX Query Pay Result Failure!");
                }
            } catch (Exception e) {
                Log.e("YD", "GL WX Query Pay Result Failure!");
            }
        }

        @Override
        public void onFailure(int statusCode) {
            Log.e("YD", "glWXHandler onFailure errorCode:" + statusCode);
        }
    };

    public void dealWithPayResult(JSONObject orderDetail) {

        // optInt returns 0 for a missing key, so a missing status or needCallBall skips the log.
        // The amount is treated as cents: an amount of 1999 is logged as 19.99.
        int status = orderDetail.optInt("status");
        int payAmount = orderDetail.optInt("amount");
        int needCallBall = orderDetail.optInt("needCallBall");

        if (status == 1 && needCallBall == 1) {
            Log.e("YD", "Tracking.setPayment price = " + (float) (payAmount * 0.01));
        }
    }

    public boolean compareDate() {
        // Calendar.MONTH is zero-based, so the +1 gives the 1–12 value that setActiveTime stores.
        // If any stored part is still the default 0, the result is false.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int year1 = SharedPreferencesUtil.getIntValue("year", 0);
        int month1 = SharedPreferencesUtil.getIntValue("month", 0);
        int day1 = SharedPreferencesUtil.getIntValue("day", 0);
        if (year1 == 0 || month1 == 0 || day1 == 0) {
            return false;
        } else if (year1 == year && month1 == month && day1 == day) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the same three keys that compareDate reads, with the month also stored 1-based.
     */
    private void setActiveTime() {
        Calendar cal = Calendar.getInstance();
        SharedPreferencesUtil.setIntValue("year", cal.get(Calendar.YEAR));
        SharedPreferencesUtil.setIntValue("month", cal.get(Calendar.MONTH) + 1);
        SharedPreferencesUtil.setIntValue("day", cal.get(Calendar.DAY_OF_MONTH));
    }

    public String getExtInfo() {
        return PackageUtils.buildExt();
    }
}
