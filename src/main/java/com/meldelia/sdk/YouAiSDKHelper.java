/*
 * Connects a Cocos2d-x Lua game to a channel SDK reached through YdSdk. Static entry points called
 * by the game post login, payment, role reports, logout and exit to the Android main thread, and
 * the SDK's callback sends login and account-switch results back to Lua through stored function
 * handles. All state sits in static fields shared by every entry point: the activity from
 * setActivity, manifest metadata read by initSDK, Lua callback handles, and battery and signal
 * levels kept current by a broadcast receiver and a phone-state listener. setActivity must run
 * before initSDK and before any other method that touches the activity.
 */
package com.meldelia.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.el.sdk.application.Eapplicition;
import com.meldelia.lua.Cocos2dxLuaJavaBridgeEx;
import com.meldelia.utils.ApkUpdate;
import com.bravitor.common.YdSdk;
import com.bravitor.common.listener.YdCallBack;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouAiSDKHelper extends Eapplicition {
    /**
     * Becomes true only when the SDK's init callback reports code 1, and stays false until that
     * callback arrives.
     */
    private static boolean _bInitSdk;
    private static Boolean _isInited = false;
    /**
     * Lua function handles such as this one use 0 for "none held"; each setter releases the old
     * handle before storing a new one.
     */
    private static int s_callback_exit;
    private static Activity s_activity;
    private static int loginCallBack = 0;
    private static MyPhoneStateListener mListener = null;
    private static int switchCallBack;
    public static TelephonyManager mTelephonyManager = null;
    private static int batteryCallBack = 0;
    /**
     * One of 0 to 4, set by MyPhoneStateListener's bucketing of the GSM signal; 0 until the first
     * update.
     */
    public static int singnalLevel;
    /**
     * Battery charge as a percentage, set by BatteryBroadcastReceiver.
     */
    public static int batteryLevel = 0;
    private static BatteryBroadcastReceiver batteryReceiver = null;
    private static IntentFilter batteryFilter = null;
    /**
     * These are filled from manifest meta-data by initSDK; a missing string key leaves null and a
     * missing TOU_TIAO_ID leaves 0.
     */
    private static String APP_ID = "";
    private static String OPEN_KEY = "";
    private static String PRODUCTNO = "";
    private static String REYUN_ID = "";
    private static int TOU_TIAO_ID = 0;
    /**
     * Birthday from the most recent successful login, kept for getBirthdayValue.
     */
    private static String birthdayValue = "";
    private static YouAiSDKHelper _instance = null;

    /**
     * Created lazily and without locking. It is a separate object from the instance Android
     * creates as the application, and it only serves as the receiver for the instance methods
     * below.
     */
    public static YouAiSDKHelper getInstance() {
        if (_instance == null)
            _instance = new YouAiSDKHelper();
        return _instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LogDown("YouaiSDK attachBaseContext");
        // Forwarded after super so the base context is already attached when the SDK receives it.
        YdSdk.getInstance().attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogDown("YouaiSDK onCreate");
        YdSdk.getInstance().appOnCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        YdSdk.getInstance().onConfigurationChanged(newConfig);
    }

    public static void setActivity(Activity a) {
        s_activity = a;
    }

    public static boolean isInitSdk() {
        return _bInitSdk;
    }

    public static void LogDown(String log) {
        // A null message logs a fixed placeholder instead of the text "null".
        if (log == null) {
            Log.i("cocos", "log by YouAiSDKHelper -> 空");
        } else {
            Log.i("cocos", "log by YouAiSDKHelper -> " + log);
        }
    }

    /**
     * Copies each top-level key of a JSON object into a Bundle as a string; for example
     * {"price":600} gives price → "600". Returns null when the text is not valid JSON.
     */
    private static Bundle parseParams(String params) {
        try {
            JSONObject jo = new JSONObject(params);
            Bundle tmp = new Bundle();
            JSONArray ja = jo.names();
            int count = ja.length();
            for (int i = 0; i < count; ++i) {
                String key = ja.getString(i);
                tmp.putString(key, jo.getString(key));
            }
            return tmp;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Packs the map into a JSON object, so an empty map sends {}. The flag chooses between
     * dispatching on the GL thread and calling directly.
     */
    private static void callLuaFunctionWithString(int cb, HashMap<String, String> params, boolean onGLThread) {
        JSONObject ret = new JSONObject();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                ret.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (onGLThread)
            Cocos2dxLuaJavaBridgeEx.callLuaFunctionOnGLThread(cb, ret);
        else
            Cocos2dxLuaJavaBridgeEx.callLuaFunction(cb, ret);
    }


    public static int getBatteryLevel() {
        return batteryLevel;
    }

    public static int getSingnalLevel() {
        return singnalLevel;
    }


    public Boolean isInited() {
        return _isInited;
    }

    private void initBatteryReceiver() {
        // The early return keeps a second initSDK from registering a second receiver; onDestroy
        // clears the field.
        if (batteryReceiver != null) {
            return;
        }
        batteryReceiver = new BatteryBroadcastReceiver();
        // Battery-changed is a sticky broadcast, so the receiver gets the current level right
        // after registering.
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        s_activity.registerReceiver(batteryReceiver, batteryFilter);
    }

    private void initTelMgr() {
        mTelephonyManager = (TelephonyManager)s_activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Each call makes a new listener and replaces mListener, which onResume and onPause reuse.
        mListener = new MyPhoneStateListener();
        // onPause passes LISTEN_NONE to stop these updates.
        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    private void initChannelSDK()
    {
        LogDown("initChannelSDK");
        YdSdk.getInstance().init(s_activity, APP_ID, OPEN_KEY, new YdCallBack() {
            @Override
            public void onInitResult(int code, String result) {
                // Only code 1 counts as success; any other code leaves the flag false.
                _bInitSdk = code == 1 ? true : false;
                Log.e("hz", "result:" + result);
            }

            @Override
            public void onLoginResult(int code, String result) {
                // Only code 0 is treated as failure; every other code goes down the success path.
                if (code == 0) {
                    LogDown("登录失败:" + result);
                } else {
                    Log.e("hz", "result: login success");
                    try {
                        // Rewrites the SDK result before it goes to Lua: openId and other both
                        // become the uid, and token gets a "1_" prefix. For example, uid "42" and
                        // token "ab" give openId "42" and token "1_ab". A missing key throws, and
                        // then Lua is never called.
                        JSONObject jo = new JSONObject(result);

                        String userId = jo.getString("uid");
                        String accountName = jo.getString("key");
                        String sdkUserId = jo.getString("openId");
                        String birthday = jo.getString("birthday");
                        int authState = jo.getInt("authState");
                        String token = "1_"+ jo.getString("token");
                        jo.put("other", userId);
                        jo.put("openId", userId);
                        jo.put("token", token);
                        jo.put("birthday", birthday);
                        birthdayValue = birthday;
                        jo.put("userType","0");
                        jo.put("authState", authState);
                        jo.put("channeltoken", "");

                        // The handle is retained before every call; sdkLogin releases it when it
                        // replaces it.
                        Cocos2dxLuaJavaBridge.retainLuaFunction(loginCallBack);
                        Cocos2dxLuaJavaBridgeEx.callLuaFunctionOnGLThread(loginCallBack, jo);
                        // The account key is masked in the log, showing only whether it was empty.
                        LogDown("登录成功 uid = " + userId + "; key = " + (accountName.isEmpty() ? "" : "***") + "; openId = " + sdkUserId + ";userType = 0:birthday = "+ birthday + ":channeltoken = " + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onSwitchAccount() {
                // Sends an empty object to the handle stored by setLogoutCallback, retaining it
                // first in the same way as the login path.
                LogDown("切换帐号onSwitchAccount回调--"); //登出
                HashMap<String, String> args = new HashMap<String, String>();
                Cocos2dxLuaJavaBridge.retainLuaFunction(switchCallBack);
                callLuaFunctionWithString(switchCallBack, args, true);

            }

            @Override
            public void onLogout() {
                LogDown("onLogout回调--");

            }
        });

    }


    /**
     * Runs on the main thread. If the package lookup fails, the metadata fields keep their
     * previous values. initChannelSDK comes last because it reads APP_ID and OPEN_KEY, which are
     * set just above.
     */
    public static void initSDK() {
         new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ApplicationInfo applicationInfo = s_activity.getPackageManager().getApplicationInfo(s_activity.getPackageName(), PackageManager.GET_META_DATA);
                    APP_ID  = applicationInfo.metaData.getString("APP_ID");
                    OPEN_KEY = applicationInfo.metaData.getString("OPEN_KEY");
                    PRODUCTNO = applicationInfo.metaData.getString("PRODUCTNO");
                    REYUN_ID = applicationInfo.metaData.getString("REYUN_ID");
                    TOU_TIAO_ID = applicationInfo.metaData.getInt("TOU_TIAO_ID");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                LogDown("优点 APP_ID :" + APP_ID + " OPEN_KEY : " + (OPEN_KEY == null ? null : "***") + " PRODUCTNO" + PRODUCTNO + " REYUN_ID : "+ REYUN_ID + " TOU_TIAO_ID" + TOU_TIAO_ID);
                getInstance().initBatteryReceiver();
                getInstance().initTelMgr();
                getInstance().initChannelSDK();
            }
        });
    }

    /**
     * Passing 0 clears the handle after releasing the old one.
     */
    public static void setLogoutCallback(int cb){
        LogDown("设置登出回调--");
        if (switchCallBack != 0){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(switchCallBack);
        }
        switchCallBack = cb;
    }

    public static void setExitCallback(int cb)
    {
        LogDown("设置 退出 回调");
        if (s_callback_exit != 0)
        {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_callback_exit);
        }
        s_callback_exit = cb;
    }

    /***
     * c++调java登录接口
     */
    public static void sdkLogin(int cb) {
        LogDown("java调用登录接口");
        LogDown(" 调用登录接口 sdkLogin");
        if (loginCallBack != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(loginCallBack);
        }
        loginCallBack = cb;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                YdSdk.getInstance().login(s_activity);
            }
        });


    }

    /***
     * 游戏调用，在c++层监听，设置电量回调
     *
     * @param cb 电量回调
     */
    public static void setBatteryCallback(int cb) {
        LogDown("设置电量回调--");
        if (batteryCallBack != 0)
            Cocos2dxLuaJavaBridge.releaseLuaFunction(batteryCallBack);
        batteryCallBack = cb;
    }

    public static String getGameChannelId() {
        // Unlike login and pay, this runs on the caller's thread and returns the SDK's value
        // directly.
        LogDown("调用   java getGameChannelId");

        String channelId = YdSdk.getInstance().getChannelInfo(s_activity);
        LogDown("调用   java getGameChannelId ： " + channelId);
        return channelId;
    }

    public static String getBirthdayValue() {
        return birthdayValue;
    }

    /**
     * Renames the game's role fields to the report's names: serverid→zoneid, battlePower→power,
     * createtime→rolecreatetime, diamond→balancenum, guildId→partyid, guildname→partyname.
     * Profession and party-role fields are fixed placeholders. For example,
     * {"serverid":"3","rolelevel":"45.0"} gives zoneid 3 and rolelevel 45.
     */
    public static void upDateUserInfo(String datastr){
        JSONObject data = new JSONObject();
        Bundle param = parseParams(datastr);

        String calltype = param.getString("calltype");
        String serverid = param.getString("serverid");
        String servername = param.getString("servername");
        String roleid = param.getString("roleid");
        String rolename = param.getString("rolename");
        String rolesex = param.getString("rolesex");
        String rolelevel = param.getString("rolelevel");
        String vip = param.getString("vip");
        String battlePower = param.getString("battlePower");
        String guildId = param.getString("guildId");
        // The guild id key is case-sensitive ("guildId"); without it the report sends "0".
        if (guildId == null) {
            guildId = "0";
        }
        String guildName = param.getString("guildname");
        String diamond = param.getString("diamond");
        String createTime = param.getString("createtime");
        try {
            data.put("type",calltype);
            // serverid, rolelevel, battlePower, vip, createtime and diamond go as numbers; one that
            // is missing or no whole number is left out (put drops a null value).
            data.put("zoneid", toInt(serverid));
            data.put("zonename",servername);

            data.put("roleid", roleid);
            data.put("rolename",rolename);
            data.put("professionid",  "0");
            data.put("profession",  "无");
            data.put("gender",rolesex);
            data.put("professionroleid",  "0");
            data.put("professionrolename","无");
            data.put("rolelevel",  toInt(rolelevel));
            data.put("power",  toInt(battlePower));
            data.put("vip",  toInt(vip));
            data.put("rolecreatetime",  toInt(createTime));
            data.put("balanceid",  1);
            data.put("balancename","钻石");
            data.put("balancenum",  toInt(diamond));
            data.put("partyid",guildId);
            data.put("partyname", guildName);
            data.put("partyroleid","0");
            data.put("partyrolename",   "0");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The report is sent even if a put threw, carrying whatever fields were added before the
        // throw.
        YdSdk.getInstance().report(s_activity, data.toString());

    }

    /** A whole number given as text ("600" or "600.0"); null when missing or not a whole int. */
    private static Integer toInt(String value) {
        // "12.5" parses but fails the whole-number check and gives null. "3e9" casts to
        // Integer.MAX_VALUE, which differs from 3e9, so it also gives null rather than a wrapped
        // value.
        try {
            double number = Double.parseDouble(value);
            return number == (int) number ? (int) number : null;
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Posts the report to the main thread; the payload is final so the Runnable can capture it.
     */
    public static void submitRoleData(final String data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                upDateUserInfo(data);
            }
        });
    }

    /**
     * Must run on the main thread, as sdkPay ensures. It builds the order from the parsed payload
     * and PRODUCTNO, which initSDK sets.
     */
    public void sdkPayInMainLooper(String dataStr)
    {
        LogDown("调用   java sdkPayInMainLooper");

        Bundle param = parseParams(dataStr);

        String goodsId = param.getString("goodsId");
        String orderid = param.getString("orderid");
        String orderName = param.getString("goodsName");
        String userId = param.getString("roleid");
        String productNo = PRODUCTNO;
        // price is a whole number ("600" or "600.0"); without one it is 0, which the pay refuses.
        Integer priceValue = toInt(param.getString("price"));
        int price = priceValue == null ? 0 : priceValue;
        String payTitle = param.getString("payTitle");
        // For example, orderid "A1" and goodsId "g7" give "A1_g7"; a missing part appears as
        // "null" through string concatenation.
        orderid = orderid + "_" + goodsId;

        String serverid = param.getString("serverid");
        // Joins serverid, roleid, goodsId and smallChannleName with underscores, in that order.
        String userpara = serverid + "_" + userId + "_" + goodsId +"_"+ param.getString("smallChannleName");
        LogDown("orderid:" + orderid);
        LogDown("orderName:" + orderName);
        LogDown("userId:" + userId);
        LogDown("productNo:" + productNo);
        LogDown("price:" + price);
        LogDown("payTitle:" + payTitle);
        LogDown("goodsId:" + goodsId);
        LogDown("userpara:" + userpara);

        //数据获取
        ApplicationInfo applicationInfo = null;
        // APP_ID and OPEN_KEY are re-read from the manifest here rather than taken from the static
        // fields. If the lookup or the metadata fails, no pay call is made and the game is not
        // told.
        try {
            PackageManager pm = s_activity.getPackageManager();
            applicationInfo = pm.getApplicationInfo(s_activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInfo != null && applicationInfo.metaData != null) {
            // 获取 AndroidManifest 配置文件中相应key所对应的值
            String app_id = applicationInfo.metaData.getString("APP_ID");
            String open_key = applicationInfo.metaData.getString("OPEN_KEY");
            Log.d("Config", "APP_ID=" + app_id + ", OPEN_KEY=" + (open_key == null ? null : "***"));
            YdSdk.getInstance().pay(s_activity, app_id, open_key, orderid, orderName, userId, productNo, price,userpara,"");

        }
    }

    /**
     * Logs the raw payload on the calling thread, then hands it to the main thread.
     */
    public static void sdkPay(final String dataStr) {
        LogDown("调用   java sdkPay");
        LogDown( "dataStr = " + dataStr);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().sdkPayInMainLooper(dataStr);
            }
        });
    }




    /**
     * The channel has no user center here: this always reports false, and openChannelCenter only
     * logs.
     */
    public static Boolean hasChannelCenter() {
        return false;
    }

    public static void openChannelCenter() {
        LogDown("打开用户中心");
    }




    /**
     * setLogoutCallback runs at once on the calling thread, so the new handle is in place before
     * the posted loginOut runs.
     */
    public static void logout(int cb) {
        LogDown("java调用logout接口");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LogDown("切回 主 线程 调用 YdSdk.getInstance().logout()" );
                YdSdk.getInstance().loginOut(s_activity);
            }
        });
        setLogoutCallback(cb);
    }

    /**
     * Same path as logout, with the handle stored as the switch callback.
     */
    public static void switchAccount(int cb) {
        LogDown("java调用switchAccount接口");
        logout(cb);
    }




    /**
     * Asks the SDK to exit on the main thread; s_callback_exit is only stored, through
     * setExitCallback.
     */
    private static void doGameExit(){
        LogDown("退出 游戏 ->  doGameExit ");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LogDown("切回 主 线程 调用 YDAccount.getInstance()exit()" );
                YdSdk.getInstance().exit(s_activity);
            }
        });
    }

    /**
     * Stores the exit handle first, then posts the exit request.
     */
    public static void showExitDialog(int cb){
        LogDown("调用showExitDialog接口");
        setExitCallback(cb);
        doGameExit();
    }


    /**
     * These capability flags are fixed strings ("true" or "1") returned to the game.
     */
    public static String isHasExitDialog(){
        return "true";
    }

    public static void applyPermission(){
    }

    public static String geResourcesStoreOpen(){
        return "1";
    }

    public static String isHasSwitchLogin(){
        return "true";
    }

    public static String isHasLogout(){
        return "true";
    }

    public static String getDiscountOpen(){
        return "1";
    }

    public static String getUserType(){
        return "0";
    }

    /******************************
     * PUSH
     ********************************/
    public static int getCurLibVersion() {
        // Push support returns fixed values: version 0 and an empty token.
        return 0;
    }

    public static String getPushToken() {
        return "";
    }

    public static void exitGame() {
        LogDown("退出 游戏 ->  doGameExit ");
        doGameExit();
    }


    // 生命周期...
    public static void onStart() {
        // Each activity lifecycle method forwards the activity stored by setActivity, so
        // setActivity must have run first.
        YdSdk.getInstance().onStart(s_activity);

    }

    public static void onStop() {
        YdSdk.getInstance().onStop(s_activity);

    }


    /**
     * The SDK is told about the destroy before the battery receiver is removed.
     */
    public static void onDestroy() {
        YdSdk.getInstance().onDestroy(s_activity);
        // Unregisters from the same activity used for registration (none before initSDK) and
        // clears the field so initBatteryReceiver can run again.
        if (batteryReceiver != null) {
            s_activity.unregisterReceiver(batteryReceiver);
        }
        batteryReceiver = null;
    }

    public static void onResume() {
        YdSdk.getInstance().onResume(s_activity);
        // Needs initTelMgr to have run through initSDK's posted task, since mTelephonyManager is
        // null until then.
        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public static void onPause() {
        YdSdk.getInstance().onPause(s_activity);
        // While paused, signal updates stop and singnalLevel keeps its last value.
        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
    }

    public static void onRestart() {
        YdSdk.getInstance().onRestart(s_activity);

    }

    public static void onNewIntent(Intent intent) {
        YdSdk.getInstance().onNewIntent(s_activity, intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        YdSdk.getInstance().onActivityResult(s_activity, requestCode, resultCode, data);
        // The request code is also passed to ApkUpdate, after the SDK has handled the result.
        ApkUpdate.onActivityResult(requestCode);

    }


    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        YdSdk.getInstance().onRequestPermissionsResult(s_activity, requestCode, permissions, grantResults);
    }


    /**
     * Buckets the GSM strength value: ≤2 or 99 → 1, ≥12 → 2, 8–11 → 3, 5–7 → 4, 3–4 → 0. For
     * example, 10 gives 3. The bucket numbers do not rise with strength.
     */
    private static class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int asu = signalStrength.getGsmSignalStrength();
            if (asu <= 2 || asu == 99) {
                singnalLevel = 1; //无信号
            } else if (asu >= 12) {
                singnalLevel = 2; //最强
            } else if (asu >= 8) {
                singnalLevel = 3; //还行
            } else if (asu >= 5) {
                singnalLevel = 4; //快好了
            } else {
                singnalLevel = 0; //很差
            }
        }
    }


    /**
     * Converts the level to a percent with integer division, e.g. level 45 of scale 50 gives 90. A
     * missing level reads as 0, and a missing scale defaults to 100, so the level is then taken as
     * a percent.
     */
    static class BatteryBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                batteryLevel = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                batteryLevel = batteryLevel * 100 / scale;
            }
        }
    }


    public static void copyMsg(String msg_str) {
        // Expects a JSON object with a "msg" key; the value is read before the thread starts so
        // the Runnables can capture it.
        final Bundle param = parseParams(msg_str);
        final String msg = param.getString("msg");
        LogDown("android java begin to copy text msg = " + msg);
        // The new thread only posts to the main looper, so the clipboard write itself happens on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ClipboardManager cmb = (ClipboardManager) s_activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip label is null; only the text is set.
                        cmb.setPrimaryClip(ClipData.newPlainText(null, msg));
                        LogDown("android java copy text finish  msg = " + msg);
                    }
                });
            }
        }).start();
    }


    /**
     * 计算数据的 MD5 摘要，返回小写十六进制字符串
     *
     * @param data 待计算的数据
     * @return 32 位十六进制字符串，算法不可用时为空串
     */
    public static String encryptionMD5(byte[] data) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(data);
            byte[] result = messageDigest.digest();
            //把生成的摘要处理成32位的十六进制字符串形式
            for (int i = 0; i < result.length; i++) {
                // Masking with 0xFF stops negative bytes sign-extending, e.g. -1 gives "ff".
                // Single-digit results get a leading zero, e.g. 0x0A gives "0a", which keeps the
                // output at two characters per byte.
                if (Integer.toHexString(0xFF & result[i]).length() == 1) {
                    stringBuffer.append("0").append(
                            Integer.toHexString(0xFF & result[i]));
                } else {
                    stringBuffer.append(Integer.toHexString(0xFF & result[i]));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }

    /**
     * Hashes only the first signing certificate the package manager reports; returns "" if the
     * package lookup fails.
     */
    public static String getSignMd5Str() {
        PackageManager pm = s_activity.getPackageManager();
        try {
            byte[] signatureBytes = pm.getPackageInfo(s_activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            String signStr=encryptionMD5(signatureBytes);

            System.out.println("signStr :" + signStr);
            return signStr;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
