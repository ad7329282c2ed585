/*
 * Builds requests to the account service for the registration limit, channel lookup, version
 * download, role events, logout, heartbeat and device activation, plus one unsigned GET for init
 * data. Most methods fill a map, sign PackageUtils.mapToString of that map with the developer key
 * through SignUtils.getSign16, and add the URL-encoded sign before posting the map as a form body.
 * Every HttpUrlConnectionUtil callback goes through dealSuccessRequestResult or
 * dealFailRequestResult, which turn it into a Message on an HttpResponseHandler. Logout and
 * heartbeat read the token and uid from the "cur_account" preference JSON. Logout results go to
 * the private logoutSDKListener rather than to a caller's handler.
 */
package com.bravitor.user.net;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;
import com.bravitor.user.activity.YdAccount;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YdUserHttpUsage {
    /**
     * 获取是否限制玩家注册
     * @param appId
     * @param developerKey
     */
    public static void getRegistLimit(String appId, String developerKey, HttpResponseHandler listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("appID", appId);
        map.put("ext", ObjectUtil.urlEncode(YdAccount.getInstance().getExtInfo()));
        String plainText = PackageUtils.mapToString(map);
        // The sign is computed before "sign" is put into the map, so the signed text covers only
        // the request fields; adding it first would put it into plainText as well.
        String sign = SignUtils.getSign16(plainText, developerKey);
        sign = ObjectUtil.urlEncode(sign);
        // Logs only when the PRINT_SIGN preference is true, and then only the plain text and the
        // resulting sign; the key is shown as ***.
        if( SharedPreferencesUtil.getBooleanValue("PRINT_SIGN", false)) {
            Log.d("YD", String.format("签名(%s + ***) = (%s)", plainText, sign));
        }
        map.put("sign", sign);

        // Both callbacks forward to the shared helpers, so the listener gets CODE_SUCCESS with the
        // raw body or CODE_FAILURE with the code and message.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.accounts.example/api/v3/user/app/limit/register", map, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealSuccessRequestResult(result, listener);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                dealFailRequestResult(errorCode, errorMsg, listener);
            }
        });
    }

    /**
     * 获取渠道包参数
     * @param appId
     * @param developerKey
     */
    public static void getChannelId(String appId, String developerKey, HttpResponseHandler listener) {

        Map<String, Object> map = new HashMap<>();
        map.put("appID", appId);
        map.put("ext", YdAccount.getInstance().getExtInfo());

        String plainText = PackageUtils.mapToString(map);
        String sign = SignUtils.getSign16(plainText, developerKey);
        sign = ObjectUtil.urlEncode(sign);
        if( SharedPreferencesUtil.getBooleanValue("PRINT_SIGN", false)) {
            Log.d("YD", String.format("签名(%s + ***) = (%s)", plainText, sign));
        }

        map.put("sign", sign);
        // 请求开始
        Message msg = listener.obtainMessage();
        // Only this method posts CODE_START before sending, so a handler's start step runs for
        // channel lookup and for no other call here.
        msg.what = HttpResponseHandler.CODE_START;
        listener.sendMessage(msg);
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.accounts.example/api/v3/device/media/channel", map, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealSuccessRequestResult(result, listener);
            }
            @Override
            public void onFail(int errorCode, String errorMsg) {
                dealFailRequestResult(errorCode, errorMsg, listener);
            }
        });
    }

    /**
     * 获取新版本安装包下载地址
     * @param appId
     * @param developerKey
     * @param channelId 渠道
     * @param currentVersionCode
     */
    public static void getDownloadUrl(String appId, String developerKey, String channelId, int currentVersionCode, HttpResponseHandler listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("appID", appId);
        // The int version code becomes part of the signed map text like the string fields.
        map.put("version", currentVersionCode);
        map.put("channelId", channelId);

        String plainText = PackageUtils.mapToString(map);
        String sign = SignUtils.getSign16(plainText, developerKey);
        sign = ObjectUtil.urlEncode(sign);
        if( SharedPreferencesUtil.getBooleanValue("PRINT_SIGN", false)) {
            Log.d("YD", String.format("签名(%s + ***) = (%s)", plainText, sign));
        }

        map.put("sign", sign);

        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.accounts.example/api/v3/app/version", map, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealSuccessRequestResult(result, listener);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                dealFailRequestResult(errorCode, errorMsg, listener);
            }
        });
    }

    /**
     * Unsigned GET: no developer key is taken and no sign field is added, platform is fixed at 2,
     * and the language value is sent under "type".
     */
    public static void getYinsiUrl(String appId, String channelId, int language, HttpResponseHandler listener) {

        Map<String, Object> map = new HashMap<>();
        map.put("appID", appId);
        map.put("channelid", channelId);
        map.put("platform", 2);
        map.put("type", language);

        HttpUrlConnectionUtil.get("https://user.accounts.example/api/v3/init/data", map, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealSuccessRequestResult(result, listener);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                dealFailRequestResult(errorCode, errorMsg, listener);
            }
        });
    }

    /**
     * 角色上报
     * @param appId
     * @param developerKey
     * @param userId
     * @param roleStr 角色信息字符串
     */
    public static void onEventCreateRole(String appId, String developerKey, String userId,
                                         String roleStr, HttpResponseHandler listener) {
        try {
            // A missing key or a value of the wrong type in roleStr throws JSONException, which
            // the catch below only logs, so the listener then gets no message at all.
            JSONObject jsonObject = new JSONObject(roleStr);
            String type = jsonObject.getString("type");
            int actionType = 0;
            // Accepts a numeric or a named type: "3" and "levelUp" both give actionType 2. Any
            // other value returns at once without a request and without a message to the listener.
            switch (type) {
                case "1":
                case "enterServer":
                    actionType = 0;
                    break;
                case "2":
                case "createRole":
                    actionType = 1;
                    break;
                case "3":
                case "levelUp":
                    actionType = 2;
                    break;
                default: return;
            }
            String genderStr = jsonObject.getString("gender");
            int gender = 0;
            // "男" maps to 1, "女" to 2, and any other text, including an empty string, to 0.
            if(genderStr.equals("男")) {
                gender = 1;
            } else if(genderStr.equals("女")) {
                gender = 2;
            } else {
                gender = 0;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("actionType", actionType);
            map.put("appID", appId);
            // openId and uid both carry the user id.
            map.put("openId", userId);
            map.put("uid", userId);
            map.put("zoneId", jsonObject.getInt("zoneid"));
            map.put("zoneName", jsonObject.getString("zonename"));
            map.put("roleId", jsonObject.getString("roleid"));
            map.put("roleName", jsonObject.getString("rolename"));
            map.put("roleLevel", jsonObject.getInt("rolelevel"));
            map.put("vipLevel", jsonObject.getInt("vip"));
            map.put("gender", gender);
            map.put("powerValue", jsonObject.getLong("power"));
            // A supplied rolecreatetime is always used. Without it, only createRole (actionType 1)
            // gets the current time in milliseconds, while enterServer and levelUp send no
            // createRoleTimestamp.
            if( jsonObject.has("rolecreatetime") ) {
                map.put("createRoleTimestamp", jsonObject.getLong("rolecreatetime"));
            } else {
                if( actionType == 1 ) {
                    map.put("createRoleTimestamp", System.currentTimeMillis());
                }
            }
            // Channel and ext come from the YdAccount singleton, not from the parameters.
            map.put("channelId", YdAccount.getInstance().getChannelInfo());
            map.put("ext", ObjectUtil.urlEncode(YdAccount.getInstance().getExtInfo()));

            String plainText = PackageUtils.mapToString(map);
            String sign = SignUtils.getSign16(plainText, developerKey);
            sign = ObjectUtil.urlEncode(sign);
            if( SharedPreferencesUtil.getBooleanValue("PRINT_SIGN", false)) {
                Log.d("YD", String.format("签名(%s + ***) = (%s)", plainText, sign));
            }

            map.put("sign", sign);

            HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.accounts.example/api/v3/device/log/role", map, new HttpResponseListener() {
                @Override
                public void onSuccess(String result) {
                    dealSuccessRequestResult(result, listener);
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    dealFailRequestResult(errorCode, errorMsg, listener);
                }
            });
        } catch (Exception e) {
            // Reached by JSON errors and by any other exception thrown while building or sending
            // the request; nothing is reported to the listener.
            Log.e("YD", "createRole error!");
        }
    }

    /**
     * 登出上报
     */
    public static void onEventLogout() {
        try {
            Map<String, Object> map = new HashMap<>();
            // The method takes no parameters, so the app id here and the developer key below come
            // from the static YdAccount fields.
            map.put("appID", YdAccount.APPID);
            map.put("channelId", YdAccount.getInstance().getChannelInfo());
            String loginResult = SharedPreferencesUtil.getStringValue("cur_account", "");
            // With no stored account the default "" does not parse, and the resulting exception is
            // caught below, so nothing is sent.
            JSONObject jsonObject = new JSONObject(loginResult);
            String token = jsonObject.optString("token");
            String uid = jsonObject.optString("uid");
            // optString returns "" for a missing key, so a stored account without a token stops
            // here with only a log line.
            if( TextUtils.isEmpty(token) ) {
                Log.e("YD", "token = null return");
                return;
            }
            map.put("uid", uid);
            map.put("token", token);

            map.put("ext", ObjectUtil.urlEncode(YdAccount.getInstance().getExtInfo()));
            String developerKey = YdAccount.DEVELOPER_KEY;

            String plainText = PackageUtils.mapToString(map);
            String sign = SignUtils.getSign16(plainText, developerKey);
            sign = ObjectUtil.urlEncode(sign);
            if( SharedPreferencesUtil.getBooleanValue("PRINT_SIGN", false)) {
                Log.d("YD", String.format("签名(%s + ***) = (%s)", plainText, sign));
            }

            map.put("sign", sign);

            HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.accounts.example/api/v3/device/log/logout", map, new HttpResponseListener() {
                @Override
                public void onSuccess(String result) {
                    // Both outcomes go to the private main-looper handler, which only logs them.
                    dealSuccessRequestResult(result, logoutSDKListener);
                }
                @Override
                public void onFail(int errorCode, String errorMsg) {
                    dealFailRequestResult(errorCode, errorMsg, logoutSDKListener);
                }
            });
        } catch (Exception e) {
            Log.e("YD", "createRole error!");
        }
    }

    /**
     * 心跳接口
     * @param appId
     * @param antiHeartTime
     */
    public static void heartBeatReport(String appId, Long antiHeartTime, HttpResponseHandler listener) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("appID", appId);
        String loginResult = SharedPreferencesUtil.getStringValue("cur_account", "");
        // An empty or blank stored account returns before parsing. Malformed stored JSON still
        // throws out to the caller, since this method has no try block and declares throws
        // Exception.
        if( ObjectUtil.isBlank(loginResult) ) {
            return;
        }
        JSONObject jsonObject = new JSONObject(loginResult);
        String token = jsonObject.optString("token");
        String uid = jsonObject.optString("uid");
        if( TextUtils.isEmpty(token) ) {
            Log.e("YD", "token = null return");
            return;
        }
        map.put("uid", uid);
        map.put("channelId", YdAccount.getInstance().getChannelInfo());
        map.put("token", token);

        // The heartbeat time is signed and sent exactly as the caller passes it.
        map.put("antiHeartTime", antiHeartTime);
        map.put("ext", ObjectUtil.urlEncode(YdAccount.getInstance().getExtInfo()));
        String developerKey = YdAccount.DEVELOPER_KEY;

        String plainText = PackageUtils.mapToString(map);
        String sign = SignUtils.getSign16(plainText, developerKey);
        sign = ObjectUtil.urlEncode(sign);
        if( SharedPreferencesUtil.getBooleanValue("PRINT_SIGN", false)) {
            Log.d("YD", String.format("签名(%s + ***) = (%s)", plainText, sign));
        }

        map.put("sign", sign);

        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.accounts.example/api/v3/device/heartbeat/monitor", map, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealSuccessRequestResult(result, listener);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                dealFailRequestResult(errorCode, errorMsg, listener);
            }
        });
    }

    /**
     * 初始化SDK
     * @param appId
     * @param developerKey
     */
    public static void initSDK(String appId, String developerKey, HttpResponseHandler listener) throws Exception {
        Map<String, Object> map = new HashMap<>();
        Log.e("YD", "ext:  " +  YdAccount.getInstance().getExtInfo());
        map.put("appID", appId);
        map.put("ext", ObjectUtil.urlEncode(YdAccount.getInstance().getExtInfo()));
        map.put("json", ObjectUtil.urlEncode("{}"));
        // Device activation uses another signing scheme: SignUtils.getSign over appId, the literal
        // "{}" body, the raw ext info and the key, while json and ext are sent URL-encoded. No
        // mapToString text is built for this request.
        map.put("sign", ObjectUtil.urlEncode(SignUtils.getSign(appId, "{}", YdAccount.getInstance().getExtInfo(), developerKey)));

        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.accounts.example/usr/deviceActive.do", map, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                dealSuccessRequestResult(result, listener);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                dealFailRequestResult(errorCode, errorMsg, listener);
            }
        });
    }

    /**
     * CODE_SUCCESS carries the raw body under "response". Handlers must read that key.
     */
    public static void dealSuccessRequestResult(String result, HttpResponseHandler listener) {
        // 请求成功
        Message msg = listener.obtainMessage();
        // The Message comes from the handler's own pool, so sendMessage delivers it on that
        // handler's looper. The body is passed through unparsed under "response".
        msg.what = HttpResponseHandler.CODE_SUCCESS;
        Bundle data = new Bundle();
        data.putString("response", result);
        msg.setData(data);
        listener.sendMessage(msg);
    }

    /**
     * CODE_FAILURE carries "errorCode" and "errorMsg" in the Bundle.
     */
    public static void dealFailRequestResult(int errorCode, String errorMsg, HttpResponseHandler listener) {
        // 请求失败
        Message msg = listener.obtainMessage();
        msg.what = HttpResponseHandler.CODE_FAILURE;
        Bundle data = new Bundle();
        // The code and message from the HTTP layer are passed on unchanged.
        data.putInt("errorCode", errorCode);
        data.putString("errorMsg", errorMsg);
        msg.setData(data);
        listener.sendMessage(msg);
    }

    /**
     * Created when the class loads and bound to the main looper, so logout results are handled on
     * the main thread no matter which thread runs the callback.
     */
    private static final HttpResponseHandler logoutSDKListener = new HttpResponseHandler(Looper.getMainLooper()) {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String result) {
            // Logout success is only logged; no state changes here.
            Log.e("YD", "logoutSDKListener: " + result );
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("YD", "Bravitor Pay initSDK onFailure errorCode:" + errorCode);
        }
    };
}
