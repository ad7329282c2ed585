// Stand-in for Tencent push's manager: registration answers with a token made from this device's id.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class XGPushManager {
    private static XGPushClickedResult clickedResult;

    /** Answers at once through the callback: onSuccess(token, 0), or onFail when no token can be made. */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token;
        try {
            token = deviceToken(context);
        } catch (Exception e) {
            callback.onFail(null, -1, String.valueOf(e.getMessage()));
            return;
        }
        callback.onSuccess(token, 0);
    }

    /** The notification click set through setClickedResult, else null. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        synchronized (XGPushManager.class) {
            return clickedResult;
        }
    }

    public static void onActivityStoped(Activity activity) {
    }

    /** Test hook: the notification click that onActivityStarted reports (null: none). */
    public static synchronized void setClickedResult(XGPushClickedResult result) {
        clickedResult = result;
    }

    /** SHA-1 of the package name and the device id (ANDROID_ID, else a UUID kept in the app's preferences). */
    private static String deviceToken(Context context) throws Exception {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences prefs = context.getSharedPreferences("xg_push_stand_in", Context.MODE_PRIVATE);
            deviceId = prefs.getString("device_uuid", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("device_uuid", deviceId).apply();
            }
        }
        byte[] digest = MessageDigest.getInstance("SHA-1")
                .digest((context.getPackageName() + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
        StringBuilder token = new StringBuilder();
        for (byte b : digest) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }
}
