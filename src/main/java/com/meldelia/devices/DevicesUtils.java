/*
 * Gathers device facts for the Lua side of a Cocos2d-x game: screen cutout insets,
 * signing-certificate hash, OS version, battery and signal level, model, network state and type,
 * Wi-Fi MAC, device id, local IP and a persistent UUID. Each public getter takes a callbackId,
 * builds a small string-to-string map and hands it to callLuaFunctionWithString. That method turns
 * the map into a JSONObject and passes it, with the same id, to
 * Cocos2dxLuaJavaBridgeEx.callLuaFunction. Numbers and booleans go out as strings, and most
 * failures are caught so that a map is still sent. The only shared state is the static mUUID
 * cache, which UUID() fills on its first call.
 */
package com.meldelia.devices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.meldelia.lua.Cocos2dxLuaJavaBridgeEx;
import com.meldelia.sdk.YouAiSDKHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and most of them read the context from Cocos2dxActivity.getContext(), so
 * they expect the game activity to exist when called.
 */
public class DevicesUtils {


    /**
     * 获取刘海屏信息，并回调给lua层
     * @param callbackId
     */
    public static void getDisplayCutout(final int callbackId) {

        HashMap<String,String> displayMap = new HashMap<String,String>();
        boolean isCutoutFlag = false;
        // The cutout API exists only from API 28 (P); on older systems this block is skipped and
        // the zero insets below are sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                // getRootWindowInsets returns null while the decor view is not attached; the flag
                // then stays false and zeros are sent.
                WindowInsets windowInsets = context.getWindow().getDecorView().getRootWindowInsets();
                if(windowInsets != null){
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if(displayCutout != null){
                        isCutoutFlag = true;
                        displayMap.put("left" , String.valueOf(displayCutout.getSafeInsetLeft()));
                        displayMap.put("right" , String.valueOf(displayCutout.getSafeInsetRight()));
                        displayMap.put("top" , String.valueOf(displayCutout.getSafeInsetTop()));
                        displayMap.put("bottom" , String.valueOf(displayCutout.getSafeInsetBottom()));
                        Log.i("DevicesUtils","displayCutout.getSafeInsetLeft() -> "+ String.valueOf(displayCutout.getSafeInsetLeft()));
                        Log.i("DevicesUtils","displayCutout.getSafeInsetRight() -> "+ String.valueOf(displayCutout.getSafeInsetRight()));
                        Log.i("DevicesUtils","displayCutout.getSafeInsetTop() -> "+ String.valueOf(displayCutout.getSafeInsetTop()));
                        Log.i("DevicesUtils","displayCutout.getSafeInsetBottom() -> "+ String.valueOf(displayCutout.getSafeInsetBottom()));
                    }else{
                        Log.i("DevicesUtils","windowInsets.getDisplayCutout() return null, is not notch screen");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Covers older systems, missing insets, no cutout and exceptions thrown before a cutout is
        // found, so Lua gets all four keys; e.g. a phone on API 26 receives left=0, right=0,
        // top=0, bottom=0.
        if(isCutoutFlag == false){
            displayMap.put("left" , "0");
            displayMap.put("right" , "0");
            displayMap.put("top" , "0");
            displayMap.put("bottom" , "0");
        }

        callLuaFunctionWithString(callbackId, displayMap);
    }


    /**
     * Sends the lowercase hex SHA-256 digest of the app's signing certificate under "sign", or
     * "error!" when any step throws.
     */
    public static void getPackageSign(final int callbackId){

        String sign = "";
        //获取程序签名签证信息
        try {
            Context context = Cocos2dxActivity.getContext();
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            // Only the first signature is hashed; an empty array throws here and the result
            // becomes "error!".
            Signature sig = signs[0];
            byte[] sigBytes = sig.toByteArray();

            StringBuffer buff = new StringBuffer();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");

            messageDigest.reset();
            messageDigest.update(sigBytes);

            byte[] digest = messageDigest.digest();
            for (int i = 0; i < digest.length; i++) {
                // toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to "0a";
                // each byte becomes two characters, and a 32-byte digest becomes 64.
                if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                    buff.append("0").append(
                            Integer.toHexString(0xFF & digest[i]));
                } else {
                    buff.append(Integer.toHexString(0xFF & digest[i]));
                }
            }
            sign = buff.toString();
        } catch (Exception e) {
            e.printStackTrace();
            sign = "error!";
        }

        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("sign" , sign);
        callLuaFunctionWithString(callbackId, hashMap);

    }
    public static void updateAppApk(String url) {
    }

    /**
     * RELEASE is the user-visible version string, sent unchanged as systemVersion.
     */
    public static void getSystemVersion(final int callbackId){
        String systemVersionString = android.os.Build.VERSION.RELEASE;
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("systemVersion" , systemVersionString);
        callLuaFunctionWithString(callbackId, hashMap);
    }

    /**
     * The int from YouAiSDKHelper is sent as a decimal string under batteryLevel; no range check
     * is made here.
     */
    public static void getBatteryLevel(final int callbackId){
        int batteryLevelInt;
        batteryLevelInt = YouAiSDKHelper.getBatteryLevel();
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("batteryLevel" , String.valueOf(batteryLevelInt));
        callLuaFunctionWithString(callbackId, hashMap);
    }
    /**
     * The key is spelled "singnalLevel", and the Lua side has to read it with that spelling.
     */
    public static void getSingnalLevel(final int callbackId){
        int singnalLevelInt;
        singnalLevelInt = YouAiSDKHelper.getSingnalLevel();
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("singnalLevel" , String.valueOf(singnalLevelInt));
        callLuaFunctionWithString(callbackId, hashMap);
    }

    public static void getDeviceModel(final int callbackId){
        String modelString = android.os.Build.MODEL;
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("deviceModel" , modelString);
        callLuaFunctionWithString(callbackId, hashMap);
    }
    /**
     * state is "true" only when there is an active network that reports itself available; no
     * active network gives "false".
     */
    public static void getNetWorkState(final int callbackId){

        ConnectivityManager connectivity = (ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean netWorkState;
        // 获取网络连接管理的对象
        NetworkInfo info = connectivity
                .getActiveNetworkInfo();
        if (info != null) {
            // 判断当前网络是否可用
            netWorkState = info.isAvailable();
        }else{
            netWorkState = false;
        }
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("state" , String.valueOf(netWorkState));
        callLuaFunctionWithString(callbackId, hashMap);
    }

    public static void checkNet(final int callbackId){
        Context context = Cocos2dxActivity.getContext();
        // This value is kept when the manager is null, when there is no active network that passes
        // the test below, or when the network matches none of the cases.
        String netType = "GET_NET_TYPE_ERROR";
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                // 获取网络连接管理的对象
                NetworkInfo info = connectivity
                        .getActiveNetworkInfo();

                // Passes when an active network exists and is either not available or CONNECTED;
                // e.g. a CONNECTED Wi-Fi network passes, while an available network that is still
                // CONNECTING does not.
                if ((info != null && (!info.isAvailable() || (info.getState() == NetworkInfo.State.CONNECTED)))){
                    if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // Each listed mobile subtype, from GPRS through LTE, sets
                        // "NETWORK_TYPE_UNKNOWN"; any other subtype leaves "GET_NET_TYPE_ERROR".
                        switch (info.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            netType = "NETWORK_TYPE_UNKNOWN";
                                break;

                        }
                    }else{
                        // Wi-Fi, the listed mobile variants and WiMAX all set "TYPE_WIMAX"; e.g. a
                        // CONNECTED Wi-Fi network reports "TYPE_WIMAX".
                        switch (info.getType()) {
                            case ConnectivityManager.TYPE_WIFI:
                            case ConnectivityManager.TYPE_MOBILE_MMS:
                            case ConnectivityManager.TYPE_MOBILE_SUPL:
                            case ConnectivityManager.TYPE_MOBILE_DUN:
                            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            case ConnectivityManager.TYPE_WIMAX:
                                netType = "TYPE_WIMAX";
                                break;

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception replaces the result with this marker, so Lua can tell an exception
            // apart from an unmatched type.
            netType = "GET_NET_TYPE_EXCEPTION";
            e.printStackTrace();
        }

        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("networkType" , netType);

        callLuaFunctionWithString(callbackId, hashMap);
    }
    public static void getDeviceMacAddress(final int callbackId){
        Context context = Cocos2dxActivity.getContext();
        // This placeholder is sent when there is no Wi-Fi manager or no connection info.
        String macAddress = "macAddress";
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        if(wifiMan != null){
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if(wifiInfo != null){

                // If this returns null, JSONObject.put removes the key, so Lua receives no
                // macAddress field.
                macAddress = wifiInfo.getMacAddress();
            }
        }
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("macAddress" , macAddress);
        callLuaFunctionWithString(callbackId, hashMap);
    }


    /**
     * An "imei" key is always sent. With no context it is empty; otherwise it is the device id, or
     * ANDROID_ID when that is null, empty or not allowed.
     */
    public static void getDeviceImei(final int callbackId) {

        Context context = Cocos2dxActivity.getContext();
        String imei = "imei";

        if(context == null){
            HashMap<String,String> hashMap = new HashMap<String,String>();
            hashMap.put("imei" , "");
            callLuaFunctionWithString(callbackId, hashMap);
            return;
        }

        // If tm is null, imei keeps the literal "imei"; that value is not empty, so the ANDROID_ID
        // fallback is skipped and "imei" is sent.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null){
            try {
                imei = tm.getDeviceId();
            } catch (SecurityException e) {
                // without the phone-state permission there is no device id
                imei = null;
            }
        }
        //获取不到IMEI时改用AndroidId
        if(null == imei || imei.isEmpty()){
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("imei" , imei);
        callLuaFunctionWithString(callbackId, hashMap);
    }
    /**
     * 获取当前运行的网络的ip地址
     */
    public static void getLocalIpAddress(final int callbackId) {

        // Stays empty when no interface has an address that is neither loopback nor link-local, or
        // when enumeration throws SocketException.
        String ipaddress = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface
                        .getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()) {//如果不是回环地址
                        ipaddress = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            System.out.println(ex.toString());
        }
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("localIp" , ipaddress);
        callLuaFunctionWithString(callbackId, hashMap);
    }

    public static void getUUID(final int callbackId) {
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("uuId" , UUID());
        callLuaFunctionWithString(callbackId, hashMap);
    }

    /**
     * Returns the cached id when set; otherwise it reads the id from a dot-file in the external
     * storage root, or creates a random UUID and writes it there, so the same id comes back across
     * process restarts while the file exists.
     */
    public static String UUID() {
        if (mUUID != null ) {
            return mUUID;
        }
        String path = Environment.getExternalStorageDirectory() + "/.daqindiguo";
        File file = new File(path);
        try {
            if (!file.exists()) {
                // The id is cached before the write, so if the file cannot be created this run
                // still returns the generated id, but the next run will make a new one.
                mUUID = UUID.randomUUID().toString();
                FileOutputStream fos = new FileOutputStream(path);
                fos.write(mUUID.getBytes());
                fos.flush();
                fos.close();
            } else {
                FileInputStream fis = new FileInputStream(path);
                // available() sizes the buffer to the whole file, which holds the 36-character
                // UUID text written above; a single read is relied on to fill it.
                byte[] buff = new byte[fis.available()];
                fis.read(buff);
                mUUID =  EncodingUtils.getString(buff, "UTF-8");
                fis.close();

                // An empty file is deleted so that a later run writes a fresh id; this run keeps
                // "" cached in mUUID and returns it.
                if(mUUID.equals("")){
                    file.delete();
                }
            }
        } catch (Exception e) {
            // If reading fails, for example without storage permission, mUUID stays null; getUUID
            // then puts null, and the uuId key is dropped from the JSON.
            e.printStackTrace();
        }

        return mUUID;
    }
    /**
     * Copies every entry into a JSONObject whose key order follows HashMap iteration, not
     * insertion; a null value removes its key instead of sending JSON null.
     */
    public static void callLuaFunctionWithString(final int callbackId,HashMap<String,String> strParams)
    {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String,String> entry : strParams.entrySet()) {
            try {
                jsonObject.put(entry.getKey(),entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The callbackId lets the bridge route the JSON to the Lua function that asked for it.
        Cocos2dxLuaJavaBridgeEx.callLuaFunction(callbackId,jsonObject);
    }

    /**
     * Process-wide cache for UUID(); null means nothing has been loaded or generated yet.
     */
    public static String mUUID;



}
