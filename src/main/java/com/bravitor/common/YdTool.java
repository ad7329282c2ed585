/*
 * Wraps the SDK's server calls and its agreement dialogs behind a lazily created singleton, plus a
 * few static helpers. Each request method builds a parameter map, often signed through SignUtils
 * with the app id and open key. It sends the map through HttpUrlConnectionUtil and reports the
 * parsed outcome to an OnResultListener as an int code plus a message. SharedPreferences is the
 * shared state: getSdkSwitchParam stores the app id, open key, HTTP tuning values and agreement
 * URLs there, deviceActive stores a run-once flag, and openPrivacy reads the stored URLs and
 * credentials back. Calling getSdkSwitchParam before openPrivacy lets the dialog use URLs sent by
 * the server instead of the built-in defaults.
 */
package com.bravitor.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.bravitor.common.listener.OnResultListener;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.privacy.YdPrivacyDialog;
import com.bravitor.common.util.DeviceUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class YdTool {
    /**
     * Fixed endpoints; the device-activation endpoint is not among them and is read from config
     * under ACTION_DEVICE_ACTIVE at call time.
     */
    private final static String ACTION_RPORT_CLICK = "https://tracking.sdk.example/track/click/twzw2";
    private final static String IS_SWITCH_URL = "https://accounts.sdk.example/usr/sdk/init.do";
    private final static String WORDS_CHECK = "https://accounts.sdk.example/api/v3/app/word/check";
    private final static String YINSI_CHECK = "https://accounts.sdk.example/api/v3/init/data";

    /**
     * Holder idiom: the JVM initializes YdToolHolder only when getInstance first touches it, so
     * the instance is created lazily, and class initialization keeps it to one even when the first
     * calls are concurrent.
     */
    private static final class YdToolHolder {
        private static final YdTool INSTANCE = new YdTool();
    }

    /**
     * Private so that getInstance is the only way to obtain the instance.
     */
    private YdTool() {
    }

    public static YdTool getInstance() {
        return YdToolHolder.INSTANCE;
    }

    /**
     * Registers the device with the server at most once per install data, signing an empty payload
     * plus the ext string built by PackageUtils.
     */
    public void deviceActive(String appId, String openKey) {
        // Once a 200 response has been handled, the flag stays true and every later call returns
        // here without a request; a failed or unparsable attempt leaves it false, so the next call
        // tries again.
        boolean result = SharedPreferencesUtil.getBooleanValue("is_device_active", false);
        if (result) {
            return;
        }
        Map<String, Object> params = new HashMap();
        params.put("appID", appId);
        // The json payload is an empty JSON object; the same unencoded string goes into the
        // signature together with ext and the open key, while the map carries URL-encoded copies.
        params.put("json", ObjectUtil.urlEncode(new JSONObject().toString()));
        params.put("ext", ObjectUtil.urlEncode(PackageUtils.buildExt()));
        String sign = SignUtils.getSign(appId, new JSONObject().toString(), PackageUtils.buildExt(), openKey);
        params.put("sign", ObjectUtil.urlEncode(sign));
        Log.e("YD", "deviceActive start ext : " + PackageUtils.buildExt());
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(YdConfigUtil.getStringValueInConfig("ACTION_DEVICE_ACTIVE"), params, new HttpResponseListener() {

            @Override
            public void onSuccess(String body) {
                Log.i("YD", "request is success " + body);
                try {
                    JSONObject response = new JSONObject(body);
                    int statusCode = response.getInt("statusCode");
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // getJSONObject throws if content is absent, which skips setting the flag
                        // below and ends in the catch block.
                        JSONObject contentJson = response.getJSONObject("content");

                        SharedPreferencesUtil.setBooleanValue("is_device_active", true);
                        Log.e("YD", "is_device_active content:" + contentJson);
                    }
                } catch (Exception e) {
                    Log.e("YD", "deviceActive post success parse exception", e);
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                Log.e("YD", "request fail is : " + errorMsg);
            }
        });
    }

    /**
     * Fetches this app's SDK switch and caches runtime settings from the response. Every path
     * through the callbacks reaches the listener with desc "isSwitch": sdkFlag after a 200
     * response, otherwise 0 for a non-200 status, a parse exception or a network failure.
     */
    public void getSdkSwitchParam(String appId, String openKey, OnResultListener listener) {
        // Stored before the request is sent, so openPrivacy can reuse these credentials even if
        // the request fails.
        SharedPreferencesUtil.setStringValue("GLOBAL_APP_ID", appId);
        SharedPreferencesUtil.setStringValue("GLOBAL_OPEN_KEY", openKey);
        String ext = PackageUtils.buildExt();
        Map<String, Object> params = new HashMap();
        params.put("appID", appId);
        params.put("json", ObjectUtil.urlEncode(new JSONObject().toString()));
        params.put("ext", ObjectUtil.urlEncode(ext));
        String sign = SignUtils.getSign(appId, new JSONObject().toString(), ext, openKey);
        params.put("sign", ObjectUtil.urlEncode(sign));
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(IS_SWITCH_URL, params, new HttpResponseListener() {

            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject response = new JSONObject(body);
                    int statusCode = response.getInt("statusCode");
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        JSONObject contentJson = response.getJSONObject("content");

                        // Read before any optional field, so a response without sdkFlag throws
                        // into the catch block before any setting is written, and the listener
                        // gets 0.
                        int sdkFlag = contentJson.getInt("sdkFlag");
                        if (contentJson.has("clientPrintSign")) {
                            SharedPreferencesUtil.setBooleanValue("PRINT_SIGN", ObjectUtil.toBool(contentJson.get("clientPrintSign")));
                        }
                        if (contentJson.has("clientHttpPrintLog")) {
                            SharedPreferencesUtil.setBooleanValue("HTTP_PRINT_LOG", ObjectUtil.toBool(contentJson.get("clientHttpPrintLog")));
                        }
                        if (contentJson.has("clientHttpConnectTime")) {
                            int connectTime = ObjectUtil.toInt(contentJson.get("clientHttpConnectTime"));
                            // Only a positive timeout overwrites the cached value; 0 or a negative
                            // value keeps the previous setting. The read timeout below follows the
                            // same rule.
                            if (connectTime > 0) {
                                SharedPreferencesUtil.setIntValue("HTTP_CONNECT_TIME", connectTime);
                            }
                        }
                        if (contentJson.has("clientHttpReadTime")) {
                            int readTime = ObjectUtil.toInt(contentJson.get("clientHttpReadTime"));
                            if (readTime > 0) {
                                SharedPreferencesUtil.setIntValue("HTTP_READ_TIME", readTime);
                            }
                        }
                        if (contentJson.has("userLoginCanBackToClose")) {
                            SharedPreferencesUtil.setBooleanValue("LOGIN_CAN_BACK", ObjectUtil.toBool(contentJson.get("userLoginCanBackToClose")));
                        }
                        // These are the values openPrivacy looks up under YINSI_URL and AGREE_URL.
                        if (contentJson.has("yinsiUrl")) {
                            SharedPreferencesUtil.setStringValue("YINSI_URL", ObjectUtil.toStr(contentJson.get("yinsiUrl")));
                        }
                        if (contentJson.has("userAgreeUrl")) {
                            SharedPreferencesUtil.setStringValue("AGREE_URL", ObjectUtil.toStr(contentJson.get("userAgreeUrl")));
                        }
                        listener.onResult(sdkFlag, "isSwitch");
                    } else {
                        listener.onResult(0, "isSwitch");
                    }
                } catch (Exception e) {
                    Log.e("YD", "getSdkSwitchParam exception", e);
                    listener.onResult(0, "isSwitch");
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                Log.e("YD", String.format("getSdkSwitchParam fail(%s -%s)", errorCode, errorMsg));

                listener.onResult(0, "isSwitch");
            }
        });
    }

    /**
     * Queries agreement info of type 12 for the app and channel with a GET request. openId is
     * accepted but is not put into the request.
     */
    public static void getNoticeInfo(String appId, String openId, String channelId, OnResultListener mOnResultListener) {
        if (TextUtils.isEmpty(appId)) {
            mOnResultListener.onResult(-1, "appId is empty");
            return;
        }
        Map<String, Object> params = new HashMap();
        params.put("appID", appId);
        params.put("channelid", channelId);
        params.put("platform", 2);
        params.put("type", 12);
        HttpUrlConnectionUtil.get(YINSI_CHECK, params, new HttpResponseListener() {


            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject response = new JSONObject(body);
                    int statusCode = response.getInt("statusCode");
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        JSONObject contentJson = response.getJSONObject("content");
                        JSONArray array = contentJson.getJSONArray("agreeInfos");
                        // Each entry whose type is 12 produces its own callback: code 1 when its
                        // status is 1, otherwise 0, with the entry's url as the message in both
                        // cases. Entries of other types are skipped without a callback.
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                int type = array.getJSONObject(i).getInt("type");
                                if (type == 12) {
                                    int status = array.getJSONObject(i).getInt("status");
                                    if (status == 1) {
                                        mOnResultListener.onResult(1, array.getJSONObject(i).getString("url"));
                                    } else {
                                        mOnResultListener.onResult(0, array.getJSONObject(i).getString("url"));
                                    }
                                }
                            }
                        } else {
                            // An empty agreeInfos array is reported as -1. A non-200 status or a
                            // parse exception produces no callback at all.
                            mOnResultListener.onResult(-1, "agreeInfos null");
                        }
                    }

                } catch (Exception e) {
                    Log.e("YD", String.format("getNoticeInfo response(%s) exception", body), e);
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                Log.e("YD", "request fail is : " + errorMsg);

                // A transport failure reports 0, the same code as an agreement whose status is not
                // 1, so callers can only tell the two apart by the message.
                mOnResultListener.onResult(0, "check fail:" + errorCode);
            }
        });


    }

    /**
     * Asks the server whether words contains sensitive content. Blank text, or text longer than
     * 300 characters, is rejected with -1 before any request is made.
     */
    void isSensitiveWords(String appId, String openKey, String words, OnResultListener mOnResultListener) {
        if (ObjectUtil.isBlank(words)) {
            mOnResultListener.onResult(-1, "words is empty");
            return;
        } else if (words.length() > 300) {
            mOnResultListener.onResult(-1, "words is too long");
            return;
        }
        Map<String, Object> params = new HashMap();
        params.put("appID", appId);
        params.put("content", words);
        // The signature covers the map while it holds only appID and content; sign is added
        // afterwards, so it is not part of the signed string.
        String sign = SignUtils.getSign16(PackageUtils.mapToString(params), openKey);
        params.put("sign", ObjectUtil.urlEncode(sign));

        HttpUrlConnectionUtil.postWithUrlEncodeInParam(WORDS_CHECK, params, new HttpResponseListener() {
            @Override
            public void onSuccess(String body) {
                Log.e("YD", "check sensitive: " + body);

                try {
                    JSONObject response = new JSONObject(body);
                    // Only content.result == 1 counts as a hit. A missing content or result field,
                    // any other value, and the HTTP statusCode, which is not checked here, all
                    // fall through to code 0.
                    if (response.has("content")) {
                        JSONObject contentJson = response.getJSONObject("content");
                        if (contentJson.has("result")) {
                            int result = contentJson.getInt("result");
                            if (result == 1) {
                                mOnResultListener.onResult(1, "has sensitive word");
                                return;
                            }
                        }
                    }
                    mOnResultListener.onResult(0, "check sensitive no info");
                } catch (Exception e) {
                    Log.e("YD", "exception", e);
                    mOnResultListener.onResult(0, "check sensitive exception");
                }

            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                mOnResultListener.onResult(0, "check sensitive fail: " + errorCode + ", msg: " + errorMsg);
            }
        });
    }


    /**
     * Reports a click with device identifiers to the tracking endpoint. On a 200 response the
     * listener receives the server's ret and msg unchanged.
     */
    public void reportClick(Context context, String appId, String openId, String channelId, OnResultListener mOnResultListener) {
        if (TextUtils.isEmpty(appId)) {
            mOnResultListener.onResult(-1, "appId is empty");
            return;
        }
        // The raw Map accepts the mixed values below; the whole map, including the device
        // identifiers, is written to the error log before it is sent.
        Map params = new HashMap();
        params.put("ydAppId", appId);
        params.put("channelId", channelId);
        params.put("androidId", DeviceUtils.getAndroidId(context));
        params.put("ua", PackageUtils.getUa());
        params.put("oaid", PackageUtils.getOaid());
        params.put("openId", openId);
        params.put("os", DeviceUtils.getOSVersion());
        params.put("brand", DeviceUtils.getBrand() + "_" + DeviceUtils.getModel());
        Log.e("YD", "ACTION_RPORT_CLICK params:" + PackageUtils.mapToString(params));

        HttpUrlConnectionUtil.postWithUrlEncodeInBody(ACTION_RPORT_CLICK, params, new HttpResponseListener() {


            @Override
            public void onSuccess(String body) {
                Log.i("YD", "request is success " + body);
                try {
                    JSONObject response = new JSONObject(body);
                    int statusCode = response.getInt("statusCode");
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        JSONObject contentJson = response.getJSONObject("content");
                        int ret = contentJson.getInt("ret");
                        String msg = contentJson.getString("msg");
                        // Reached only for statusCode 200 with content.ret and content.msg
                        // present; any other status or a parse exception ends without a callback.
                        mOnResultListener.onResult(ret, msg);
                    }

                } catch (Exception e) {
                    Log.e("YD", String.format("reportClick response(%s) exception", body), e);
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                Log.e("YD", "request fail is : " + errorMsg);

                // A transport failure reports -1, the same code used for an empty appId, with the
                // error code in the message.
                mOnResultListener.onResult(-1, "status error:" + errorCode);
            }
        });


    }

    /**
     * Shows the given URL in a cancelable WebView dialog whose layout and view ids depend on the
     * current screen orientation.
     */
    public static void showNoticeDialog(Activity activity, String url) {

        Dialog gamePrivacyDialog;
        Configuration mConfiguration = activity.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        String pkgName = activity.getPackageName();

        // Set before every ResUtils lookup below, which resolve the style, layout and ids by name.
        ResUtils.setPkgName(pkgName);


        gamePrivacyDialog = new Dialog(activity, ResUtils.getStyle("loginDialogTheme"));
        String webviewLayout;
        String webViewName;
        String webCloseName;
        // Landscape uses one set of layout, WebView and close-button names; any other orientation,
        // including undefined, uses the _p set.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            webviewLayout = "zz_xx_webview";
            webViewName = "zz_xx_notice";
            webCloseName = "zz_xx_xclose";
        } else {
            webviewLayout = "zz_xx_webview_p";
            webViewName = "zz_xx_xnnotice_p";
            webCloseName = "zz_xx_xnxclose_p";
        }
        gamePrivacyDialog.setContentView(ResUtils.getLayout(webviewLayout));

        Button btn_close = gamePrivacyDialog.findViewById(ResUtils.getId(webCloseName));
        btn_close.setOnClickListener(v -> gamePrivacyDialog.dismiss());
        WebView webView = gamePrivacyDialog.findViewById(ResUtils.getId(webViewName));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // A plain WebViewClient makes the WebView handle link navigation itself instead of handing
        // the URLs to another app.
        webView.setWebViewClient(new WebViewClient());
        // Cancelable, so the back key or a tap outside the dialog also dismisses it, besides the
        // close button.
        gamePrivacyDialog.setCancelable(true);
        gamePrivacyDialog.show();
    }

    /**
     * Opens the user agreement when type is 1 and the privacy agreement for any other value. A URL
     * already cached by getSdkSwitchParam is shown directly; otherwise the cache is refreshed
     * before the built-in default is shown.
     */
    void openPrivacy(Activity activity, int type) {
        String defaultUrl;
        String typeKey;
        String title;
        if (type == 1) {
            typeKey = "AGREE_URL";
            defaultUrl = "https://policies.sdk.example/yinsi/base_user.html";
            title = "用户协议";
        } else {
            typeKey = "YINSI_URL";
            defaultUrl = "https://policies.sdk.example/yinsi/base_yinsi.html";
            title = "隐私协议";
        }
        String privacyPolicyUrl = SharedPreferencesUtil.getStringValue(typeKey);
        if (ObjectUtil.isNotBlank(privacyPolicyUrl)) {
            YdPrivacyDialog.show(activity, title, privacyPolicyUrl);
        } else {
            // With nothing stored under typeKey, this falls back to the built-in defaultUrl.
            privacyPolicyUrl = ObjectUtil.defaultIfBlank(SharedPreferencesUtil.getStringValue(typeKey), defaultUrl);
            // Credentials saved by an earlier getSdkSwitchParam call take priority; the config
            // values YD_APP_ID and YD_OPEN_KEY are used only when the stored ones are blank.
            String appId = ObjectUtil.defaultIfBlank(SharedPreferencesUtil.getStringValue("GLOBAL_APP_ID"), YdConfigUtil.getStringValueInConfig("YD_APP_ID"));
            String openKey = ObjectUtil.defaultIfBlank(SharedPreferencesUtil.getStringValue("GLOBAL_OPEN_KEY"), YdConfigUtil.getStringValueInConfig("YD_OPEN_KEY"));
            if (ObjectUtil.isNotBlank(appId) && ObjectUtil.isNotBlank(openKey)) {
                // Captured before the refresh starts, so this dialog shows the URL chosen above; a
                // URL stored by the refresh takes effect from the next call on.
                String dialogUrl = privacyPolicyUrl;
                // The result code is ignored, so the dialog opens whether the refresh succeeds or
                // fails. It is posted with runOnUiThread so it is shown on the UI thread whichever
                // thread delivers the callback.
                getInstance().getSdkSwitchParam(appId, openKey, (code, desc) -> activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        YdPrivacyDialog.show(activity, title, dialogUrl);
                    }
                }));
            } else {
                // Without usable credentials no refresh is attempted, and the dialog opens at once
                // with the fallback URL.
                YdPrivacyDialog.show(activity, title, privacyPolicyUrl);
            }

        }
    }


}
