/*
 * Sends account requests to fixed HTTPS endpoints through HttpUrlConnectionUtil from one shared
 * instance. These cover login, registration, password reset, verification codes, real-name data,
 * device activation, game binding, invitation info and notices. Requests that take a JSON string
 * are wrapped by buildRequestBody with the app id, the ext string and a signature. Map-based
 * requests send their map as it is. Each response is parsed into a JsonResult tagged with a
 * MessageType and a caller name, then posted to the main-thread handler with the current fragment
 * attached. getCode instead posts to the handler its caller passes in. HTTP failures are only
 * logged or dropped, so no message reaches a handler.
 */
package com.bravitor.user.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bravitor.common.net.JsonResult;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;
import com.bravitor.common.net.SignUtils;
import com.bravitor.user.activity.AppConfig;
import com.bravitor.user.ui.BaseFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginServiceProxy {
    /**
     * The handler is fixed by the first getInstance call; handlers passed in later calls are
     * ignored.
     */
    private final Handler mainThreadHandler;
    private static volatile LoginServiceProxy sInstance = null;
    /**
     * The ext string is static and shared by every request's body and signature, and it is rebuilt
     * on each getInstance call.
     */
    private static String ext_json = "";
    /**
     * Each posted message carries the fragment set at the time the response arrives, not when the
     * request was sent.
     */
    private BaseFragment mCurFragment = null;

    private LoginServiceProxy(Handler handler) {
        this.mainThreadHandler = handler;
    }

    /**
     * 单例模式
     *
     * @param handler 主线程handler，请求结果通过它发送到主线程
     * @return this
     */
    public static LoginServiceProxy getInstance(Handler handler) {
        // This runs before the null check, so ext_json is refreshed even when the instance already
        // exists.
        ext_json = PackageUtils.buildExt();
        if (sInstance == null) {
            synchronized (LoginServiceProxy.class) {
                if (sInstance == null) {
                    sInstance = new LoginServiceProxy(handler);
                }
            }
        }
        return sInstance;
    }

    public void setCurFragment(BaseFragment fragment) {
        this.mCurFragment = fragment;
    }

    /**
     * The caller string is copied into the JsonResult, so receivers can tell apart logins started
     * from different places.
     */
    public void login(final String json, final String caller) {
        String loginUrl = "https://user.gamevendor.example/usr/login.do";
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(loginUrl, buildRequestBody(json), new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(json, result, MessageType.LOGIN, caller);
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    public void quickRegister(final String json) {
        String quickRegisterUrl = "https://user.gamevendor.example/usr/registOne.do";
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(quickRegisterUrl, buildRequestBody(json), new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(json, result, MessageType.QUICK_REGIST, "quickRegister");
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    public void deviceActive(final String json) {
        String deviceActiveUrl = "https://pay.gamevendor.example/pay/initalVerify.do";
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(deviceActiveUrl, buildRequestBody(json), new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(json, result, MessageType.DEVICE_ACTIVE, "deviceActive");
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    /**
     * The result goes to the given handler (the screen that asked for the code), not to the
     * singleton's handler.
     */
    public void getCode(final String json, final Handler handler) {
        String getCodeUrl = "https://user.gamevendor.example/common/sendVerifyCode.do";
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(getCodeUrl, buildRequestBody(json), new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The message's what is RETRIEVE_GETCODE rather than
                    // HTTP_SERVER_CALLBACK_CODE, and no fragment bundle is attached; a response
                    // that fails to parse sends nothing.
                    handler.sendMessage(handler.obtainMessage(MessageType.RETRIEVE_GETCODE,
                            getStringJsonResult(json, result, MessageType.RETRIEVE_GETCODE, "getCode")));
                } catch (JSONException e) {
                    Log.e("YD", "getCode json exception", e);
                }
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    public void bindGameUserId(final String json) {
        String bindingUrl = "https://user.gamevendor.example/usr/bindGame.do";
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(bindingUrl, buildRequestBody(json), new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(json, result, MessageType.BIND_GAME_USERID, "bindGameUserId");
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    /**
     * 解析请求结果并发送到主线程handler
     *
     */
    private void dealRequestResult(String json, String responseJson, int type, String caller) {
        // An unparsable response, or a null handler, leaves the request with no message; the JSON
        // error is only logged.
        try {
            JsonResult<String> jsonResult = getStringJsonResult(json, responseJson, type, caller);
            if (mainThreadHandler != null) {
                Message message = new Message();
                message.what = AppConfig.HTTP_SERVER_CALLBACK_CODE;
                message.obj = jsonResult;
                Bundle bundle = new Bundle();
                // The fragment may be null here, and receivers read it from the "activity" key.
                bundle.putSerializable("activity", mCurFragment);
                message.setData(bundle);
                mainThreadHandler.sendMessage(message);
            }
        } catch (JSONException e) {
            Log.e("YD", "dealRequestResult json exception", e);
        }
    }

    /**
     * statusCode is set before content is read, so isSuccess() is checked with the response's
     * code. That check routes content to data or to message. The request JSON is attached when it
     * is not blank, and a malformed one is logged without losing the response fields.
     */
    private static JsonResult<String> getStringJsonResult(String json, String responseJson, int type, String caller) throws JSONException {
        JsonResult<String> jsonResult = new JsonResult<>();
        jsonResult.setType(type);
        jsonResult.setCaller(caller);
        JSONObject jsonObject = new JSONObject(responseJson);
        if (jsonObject.has("statusCode")) {
            jsonResult.setCode(jsonObject.getInt("statusCode"));
        }
        if (jsonObject.has("content")) {
            if (jsonResult.isSuccess()) {
                jsonResult.setData(jsonObject.getString("content"));
            } else {
                jsonResult.setMessage(jsonObject.getString("content"));
            }
        }
        if (ObjectUtil.isNotBlank(json)) {
            try {
                JSONObject requestData = new JSONObject(json);
                jsonResult.setRequestData(requestData);
            } catch (JSONException e) {
                Log.e("YD", "getStringJsonResult set request data exception", e);
            }
        }
        return jsonResult;
    }

    /**
     * The signed text joins app id, request JSON and ext with '&'. For example, app id 100, json
     * {"a":1} and ext e give 100&{"a":1}&e, which is signed with the open key and sent as four
     * form fields.
     */
    private Map<String, Object> buildRequestBody(String json) {
        String plainText = AccountUtils.getAPPID() + "&" + json + "&" + ext_json;
        String sign = SignUtils.getSign(plainText, GlobalUtils.getOpenKey());
        // The PRINT_SIGN preference turns on logging of the signed text and its signature.
        if (SharedPreferencesUtil.getBooleanValue("PRINT_SIGN", false)) {
            Log.d("YD", String.format("签名(%s) = (%s)", plainText, sign));
        }
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("appID", AccountUtils.getAPPID());
        requestParam.put("json", json);
        requestParam.put("ext", ext_json);
        requestParam.put("sign", sign);
        return requestParam;
    }

    public void regist(final String json) {
        String registUrl = "https://user.gamevendor.example/usr/regist.do";
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(registUrl, buildRequestBody(json), new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(json, result, MessageType.REGIST, "regist");
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    public void retrieve(String json) {
        String retrieveUrl = "https://user.gamevendor.example/usr/resetPasswd.do";
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(retrieveUrl, buildRequestBody(json), new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(json, result, MessageType.RETRIEVE, "retrieve");
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    /**
     * The map is posted as it is, without buildRequestBody; it is also turned into JSON to serve
     * as the request data. getVerifi and telRigist share the caller "realname" with this method,
     * so only the MessageType tells them apart.
     */
    public void submit(final Map<String,Object> map) {
        String submitUrl = "https://user.gamevendor.example/api/v3/user/identity/submit";
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(submitUrl, map, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(new JSONObject(map).toString(), result, MessageType.REALNAME, "realname");
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    public void getVerifi(final Map<String,Object> map) {
        String verificationUrl = "https://user.gamevendor.example/api/v3/user/verify/code";
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(verificationUrl, map, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(new JSONObject(map).toString(), result, MessageType.VERIFICATION, "realname");
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    public void telRigist(final Map<String,Object> map) {
        String telRigistUrl = "https://user.gamevendor.example/api/v3/user/register/phone";
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(telRigistUrl, map, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(new JSONObject(map).toString(), result, MessageType.TELRIGIST, "realname");
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    public void toShare() {
        String shareUrl = "https://user.gamevendor.example/api/v3/app/info/invitation";
        Map<String,Object>params = new HashMap<>();
        params.put("appID", AccountUtils.getAPPID());
        params.put("channelId", PackageUtils.getChannelId());
        params.put("inviteNew",1);
        // This is a GET with appID, channelId and inviteNew=1 as parameters, sent without a
        // signature.
        HttpUrlConnectionUtil.get(shareUrl, params, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(new JSONObject(params).toString(), result, MessageType.SHARE, "share");
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("YD", "request fail is : " + message);
            }
        });
    }

    public void getAnnouncement() {
        String announcementUrl = "https://user.gamevendor.example/api/v3/app/notice";
        Map<String,Object>params = new HashMap<>();
        params.put("appID", AccountUtils.getAPPID());
        HttpUrlConnectionUtil.get(announcementUrl, params, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealRequestResult(new JSONObject(params).toString(), result, MessageType.ANNOUNCEMENT, "announcement");
            }

            // A failed notice request is dropped silently, with no log and no message.
            @Override
            public void onFail(int code, String message) {
            }
        });
    }
}
