/*
 * Reads the running app's signing-certificate digest, version and channel from the package manager
 * and stored preferences, and assembles a JSON string describing the device, account and app.
 * buildExt is the main consumer: it combines getSign, getVersionName, getChannelId, getOaid, getUa
 * and getYdAccountUid with device, SIM, network and user helpers. The package-manager lookups
 * catch any exception and return "" or 0 instead of throwing. All context access goes through
 * YdApplicationUtil.getContext. mapToString stands apart and turns a map into a key-sorted query
 * string.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.common.YdConfigUtil;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageUtils {

    // 获取签名信息
    public static String getSign() {

        Context context = YdApplicationUtil.getContext();
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first entry of the signature array is hashed, so the result identifies the
            // first signing certificate the package manager lists.
            byte[] bytes = packageInfo.signatures[0].toByteArray();

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);

            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();

            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into its unsigned value, for example -1
                // becomes 255 and prints "ff". A value below 16, such as 10, prints as the single
                // digit "a", so the check below pads it to "0a". The 16-byte MD5 digest therefore
                // always yields 32 hex characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append("0");
                }

                sb.append(hex);
            }

            return sb.toString().toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
            Log.e("YD", "getSign exception", e);
        }

        // Any failure, such as a missing package or an empty signature array, is logged above and
        // ends here with an empty string.
        return "";
    }

    // 获取版本号
    public static String getVersionName() {

        Context context = YdApplicationUtil.getContext();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            Log.e("YD", "getVersionName exception", e);
        }

        return "";
    }

    // 获取版本号
    public static int getVersionCode() {

        Context context = YdApplicationUtil.getContext();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            Log.e("YD", "getVersionCode exception", e);
        }

        return 0;
    }

    /**
     * Copying into a TreeMap sorts the entries by key, so the output does not depend on the
     * caller's map order. For example, {b=2, a=1} becomes "a=1&b=2". Values are appended as text,
     * so a null value prints as "null", and neither keys nor values are URL-encoded.
     */
    public static String mapToString(Map<String, Object> signMap) {
        Map<String, Object> treeMap = new TreeMap<>(signMap);
        Set<Map.Entry<String, Object>> set = treeMap.entrySet();

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : set) {
            builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }

        // Drops the "&" appended after the last pair.
        return builder.toString().substring(0, builder.length() - 1);
    }

    public static String buildExt() {

        Context context = YdApplicationUtil.getContext();
        // A JSONException on any put stops filling at that point and is logged, but the fields
        // added before it are still returned.
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("sdkVersion", "4.0.9");
            jsonObject.put("osVersion", DeviceUtils.getOSVersion());
            jsonObject.put("manufacturer", DeviceUtils.getManufacturer());

            jsonObject.put("brand", DeviceUtils.getBrand() + "|" + DeviceUtils.getModel());
            jsonObject.put("androidId", DeviceUtils.getAndroidId(context));

            jsonObject.put("oaid", getOaid());
            jsonObject.put("emulator", DeviceUtils.getIsSimulator(context));
            jsonObject.put("ua", getUa());
            jsonObject.put("imei1", SimInfoUtils.getImei(context));

            List<String> imeiList = SimInfoUtils.getImeiList(context);
            // imei2 is considered only when exactly two IMEIs are reported. It takes an entry that
            // is non-empty, passes isStartWithNumber and differs from imei1. If both entries
            // qualify, the later one overwrites the earlier under the same key.
            if (!imeiList.isEmpty() && imeiList.size() == 2) {
                for (int i = 0; i < imeiList.size(); i++) {
                    if (!TextUtils.isEmpty(imeiList.get(i)) && SimInfoUtils.isStartWithNumber(imeiList.get(i)) && !SimInfoUtils.getImei(context).equals(imeiList.get(i))) {
                        jsonObject.put("imei2", imeiList.get(i));
                    }
                }

            }

            String accountUid = getYdAccountUid();
            // uid is added only when getYdAccountUid finds a logged-in account with a non-empty
            // uid. Otherwise the key is omitted rather than sent empty.
            if (!TextUtils.isEmpty(accountUid)) {
                jsonObject.put("uid", accountUid);
            }
            jsonObject.put("yddid", UserInfoUtils.getUdidInfo(context, "/Android/qsdb/", "y_yddid"));
            jsonObject.put("platform", 2);
            jsonObject.put("network", NetUtils.getReportNetworkValue(context));
            jsonObject.put("apkSign", getSign());
            jsonObject.put("packageName", YdApplicationUtil.getPackageName());
            jsonObject.put("channelId", getChannelId());
            jsonObject.put("appVersion", getVersionName());
        } catch (JSONException e) {
            Log.e("YD", "buildExt exception", e);
        }

        return jsonObject.toString();
    }

    /**
     * Returns the uid only while the stored login flag is true. A missing account string fails
     * JSON parsing and returns "". A parsable account without a uid field also gives "", because
     * optString defaults to an empty string.
     */
    public static String getYdAccountUid() {
        boolean isLogin = SharedPreferencesUtil.getBooleanValue(PreferenceConstants.LOGINSTATUS);
        if (!isLogin) {
            return "";
        }

        try {
            String account = SharedPreferencesUtil.getStringValue(PreferenceConstants.CUR_ACCOUNT);
            return new JSONObject(account).optString("uid");
        } catch (JSONException e) {
            Log.e("YD", "parse ydaccount uid exception!");
        }

        return "";
    }

    public static String getOaid() {
        // Returns "" when no value has been stored, because of getStringValue's default.
        return SharedPreferencesUtil.getStringValue(PreferenceConstants.OAID);
    }

    public static String getUa() {
        return SharedPreferencesUtil.getStringValue(PreferenceConstants.UA);
    }

    /**
     * Falls back in three steps. It tries the stored CHANNELID preference first, then the
     * "CHANNEL" config entry, then the manifest channel from MultiChannelPackageUtils. It ends
     * with "YD" when all three are blank.
     */
    public static String getChannelId() {
        String channelId = SharedPreferencesUtil.getStringValue(PreferenceConstants.CHANNELID);
        if (ObjectUtil.isBlank(channelId)) {
            channelId = YdConfigUtil.getStringValueInConfig("CHANNEL");
            if (ObjectUtil.isBlank(channelId)) {
                channelId = ObjectUtil.defaultIfBlank(MultiChannelPackageUtils.getChannelFromMeta(YdApplicationUtil.getContext()), "YD");
            }
        }

        return channelId;
    }

    /**
     * Reads only the manifest channel and ignores the stored and config values. It falls back to
     * lowercase "yd", unlike getChannelId's "YD".
     */
    public static String getLocalChannelId() {
        String channelId = MultiChannelPackageUtils.getChannelFromMeta(YdApplicationUtil.getContext());
        if (channelId.isEmpty()) {
            return "yd";
        }
        return channelId;
    }

}
