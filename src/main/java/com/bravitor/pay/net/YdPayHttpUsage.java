/*
 * Builds and posts three payment requests: pay-way listing, order submission and order status
 * query. Each goes as a signed, form-encoded body, and each reply is relayed to an Android
 * Handler. Listing and submission pack their fields into one JSON string and sign appID&json&ext.
 * The query signs appID&order&nonce. HttpUrlConnectionUtil callbacks pass through
 * dealSuccessRequestResult or dealFailRequestResult, which put the result in a Message Bundle so
 * the handler reads it on its own looper thread.
 */
package com.bravitor.pay.net;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;
import com.bravitor.pay.YdPay;
import com.bravitor.pay.common.AppConfig;
import com.bravitor.pay.common.SignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts signed, form-encoded requests. Every reply reaches the handler as message what
 * CODE_SUCCESS or CODE_FAILURE.
 */
public class YdPayHttpUsage {


    public static void getAllPayWay(String appID, String productNo, int amount, String appKey,
                                    final HttpResponseHandler listener) throws Exception {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productNo", productNo);
        jsonObject.put("amount", amount);
        String json = jsonObject.toString();
        // The same ext value goes into both the form and the signed string, so the signature
        // covers exactly what is sent.
        String ext = YdPay.getInstance().getExtInfo();

        Map<String, Object> params = new HashMap<>();
        params.put("appID", appID);
        params.put("json", ObjectUtil.urlEncode(json));
        params.put("ext", ObjectUtil.urlEncode(ext));
        // The signature is computed over the raw json and ext; only the values placed in the form
        // are URL-encoded. Signing the encoded strings would give a different result.
        params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign(appID, json, ext, appKey)));

        HttpUrlConnectionUtil.postWithUrlEncodeInBody(AppConfig.ACTION_GETALLPAYWAY, params, new HttpResponseListener() {

            @Override
            public void onSuccess(String responseStr) {

                dealSuccessRequestResult(responseStr, listener);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                dealFailRequestResult(errorCode, errorMsg, listener);
            }
        });

    }

    public static void dealSuccessRequestResult(String resultData, HttpResponseHandler listener) {
        // obtainMessage takes a pooled Message already targeted at this handler; the body travels
        // under the key "response".
        Message msg = listener.obtainMessage();
        msg.what = HttpResponseHandler.CODE_SUCCESS;
        Bundle data = new Bundle();

        data.putString("response", resultData);
        msg.setData(data);
        listener.sendMessage(msg);
    }

    public static void dealFailRequestResult(int errorCode, String errorMsg, HttpResponseHandler listener) {
        // Failures carry the transport's errorCode and errorMsg under those two Bundle keys.
        Message msg = listener.obtainMessage();
        msg.what = HttpResponseHandler.CODE_FAILURE;
        Bundle data = new Bundle();

        data.putInt("errorCode", errorCode);
        data.putString("errorMsg", errorMsg);

        msg.setData(data);
        listener.sendMessage(msg);
    }


    public static void submitOrder(String appID, String appKey, String cporderno, String userName, String productNo,
                                   String productName, String amount, String payWay, String userpara, String callbackurl, final HttpResponseHandler listener) throws Exception {


        Map<String, Object> params = new HashMap<>();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("orderNo", cporderno);
        jsonObject.put("userName", userName);
        jsonObject.put("productNo", productNo);
        jsonObject.put("productName", productName);
        jsonObject.put("amount", amount);
        jsonObject.put("payWay", payWay);
        jsonObject.put("userpara", userpara);
        jsonObject.put("callbackUrl", callbackurl);

        // Stored role info, if present, is parsed as JSON. A malformed value makes the JSONObject
        // constructor throw, so submitOrder exits before any request is sent.
        String roleInfoStr = SharedPreferencesUtil.getStringValue(AppConfig.ROLE_INFO, "");
        if (!TextUtils.isEmpty(roleInfoStr)) {

            JSONObject roleInfo = new JSONObject(roleInfoStr);

            if (roleInfo.has("zoneid")) {
                // The stored keys zoneid and roleid are sent under the names zoneId and roleId.
                jsonObject.put("zoneId", roleInfo.getString("zoneid"));
                Log.e("YD", "submitOrder zoneId:" + roleInfo.getString("zoneid"));
            }

            if (roleInfo.has("roleid")) {
                jsonObject.put("roleId", roleInfo.getString("roleid"));
                Log.e("YD", "submitOrder roleId:" + roleInfo.getString("roleid"));
            }

        }

        // This is added before json is serialized, so it is part of the signed string.
        jsonObject.put("returnurl", AppConfig.PAY_FINISH_RETURN_URL_SCHEME);


        String json = jsonObject.toString();

        params.put("appID", appID);
        params.put("json", ObjectUtil.urlEncode(json));
        // getExtInfo is read twice here; the form value and the signed value must be equal for the
        // signature to match what is posted.
        params.put("ext", ObjectUtil.urlEncode(YdPay.getInstance().getExtInfo()));
        params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign(appID, json, YdPay.getInstance().getExtInfo(), appKey)));

        HttpUrlConnectionUtil.postWithUrlEncodeInBody(AppConfig.ACTION_SUBMITORDER, params, new HttpResponseListener() {

            @Override
            public void onSuccess(String responseStr) {
                dealSuccessRequestResult(responseStr, listener);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                dealFailRequestResult(errorCode, errorMsg, listener);
            }
        });

    }


    public static void orderResultQuery(String appID, String appKey, String order, final HttpResponseHandler listener) throws Exception {

        Map<String, Object> params = new HashMap<>();

        // A fresh nonce per call makes each query's signature differ even for the same order; for
        // example, appID "a" and order "123" sign a&123&nonce.
        final String nonceStr = ObjectUtil.uuid16();
        String toSign = appID + "&" + order + "&" + nonceStr;

        params.put("appID", appID);
        // orders and nonceStr are posted as given, while only sign is URL-encoded.
        params.put("orders", order);
        params.put("nonceStr", nonceStr);

        String httpSign = SignUtils.getSign(toSign, appKey);

        params.put("sign", ObjectUtil.urlEncode(httpSign));

        HttpUrlConnectionUtil.postWithUrlEncodeInBody(AppConfig.ACTION_ORDER_RESULT_QUERY, params, new HttpResponseListener() {

            @Override
            public void onSuccess(String responseStr) {
                dealSuccessRequestResult(responseStr, listener);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                dealFailRequestResult(errorCode, errorMsg, listener);
            }
        });

    }

}
