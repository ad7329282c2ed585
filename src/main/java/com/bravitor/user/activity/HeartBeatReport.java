/*
 * Runs the anti-addiction heartbeat for players under 18. toGetTimeInterval asks the server for
 * the interval, resetTimer counts it down, and each expiry posts to a main-thread handler that
 * reports again and restarts the countdown. The interval lives in the static timer field, which
 * both response handlers update. The countdown runs only while age is below 18 and the
 * antiAddictionSwitch preference is 1. A non-success status stops it and shows a blocking notice
 * whose confirm either sets TIMEOUT_FLAG or logs the user out and reopens login.
 */
package com.bravitor.user.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.net.ErrorCode;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.YdUser;
import com.bravitor.user.listener.YDAccountModel;
import com.bravitor.user.listener.YDAccountSwitchCallback;
import com.bravitor.user.net.YdUserHttpUsage;
import com.bravitor.user.ui.InfoDialog;
import com.bravitor.user.ui.TipsDialog;

import org.json.JSONObject;

public class HeartBeatReport {

    /**
     * Status of the latest heartbeat response; the notice's confirm button reads it later to
     * choose its action.
     */
    public static int code = 0;

    /**
     * Set only when the notice is confirmed for status 463 or 465; nothing in this class clears
     * it.
     */
    public static boolean TIMEOUT_FLAG = false;

    public static InfoDialog myDialog;

    public static TipsDialog myTipsDialog;

    /**
     * 根据 antiHeartTime 字段获取时间
     */
    public static long timer = 2000;

    /**
     * 用户年龄
     */
    public static int age = 18;

    public static CountDownTimer countDownTimer;

    /**
     * Bound to the main looper, so heartbeat requests start from the main thread. Each message
     * reports the current timer in whole seconds (for example, 60000 ms is sent as 60), and
     * HeartBeatListener handles the reply.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                YdUserHttpUsage.heartBeatReport(YdAccount.APPID,timer / 1000, HeartBeatListener);
            } catch (Exception e) {
                Log.e("YD","heartBeatReport printStackTrace");
                Log.e("YD","exception",e);
            }
        }
    };

    public static void toGetTimeInterval() {
        try {
            // The first request reports 2 s. Unlike HeartBeatListener, this handler starts the
            // countdown itself, both on success and on any failure.
            YdUserHttpUsage.heartBeatReport(YdAccount.APPID, 2L, new HttpResponseHandler(Looper.getMainLooper()) {

                @Override
                public void onSuccess(String response) {
                    Log.e("YD", "HeartBeat response:" + response);
                    try {
                        JSONObject result = new JSONObject(response);
                        code = result.getInt("statusCode");
                        if (code == ErrorCode.SUCCESS_CODE) {
                            JSONObject content = result.getJSONObject("content");
                            // antiHeartTime is in seconds; a value of 60 becomes 60000 ms.
                            timer = content.getInt("antiHeartTime") * 1000;
                            resetTimer();
                        } else
                            noticeDialog(result.getString("message"));
                    } catch (Exception e) {
                        Log.e("YD", "SDK failure, caused by ", e);
                        // Falls back to 20 s so that heartbeats still run when the first reply
                        // cannot be used.
                        timer = 20000;
                        resetTimer();
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.e("YD", "SDK onFailure errorCode:" + errorCode);
                    timer = 20000;
                    resetTimer();
                }

                @Override
                public void onStart() {
                }
            });
        } catch (Exception e) {
            Log.e("YD","heartBeatReport printStackTrace11");
            Log.e("YD","exception",e);
        }
    }

    /**
     * Restarts the countdown from the current timer. Its own tick and finish callbacks call it
     * again, so it loops until noticeDialog cancels it or the age or switch check stops it.
     */
    public static void resetTimer() {
        /**
         * 判断年龄是否是成年人，不需要计时
         */
        if(age >= 18){
            Log.e("YD","big than 18");
            return;
        }

        /**
         * 防沉迷开关未打开时，不进行计时
         */
        int timeSwitch = SharedPreferencesUtil.getIntValue("antiAddictionSwitch",0);
        if (timeSwitch != 1 || age >= 18){
            return;
        }

        // Only one countdown may run, so the old one is cancelled before the static reference is
        // replaced.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        Log.e("YD","countDownTimer.timer = "+timer);
        // Ticks every 1000 ms. For example, 3725000 ms left splits into 1 h 2 m 5 s. A heartbeat
        // fires on a tick that rounds down to 0 s or, when no such tick comes, at onFinish, and the
        // timer then restarts with the current timer value.
        countDownTimer = new CountDownTimer(timer, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long hour = millisUntilFinished / (1000 * 60 * 60);
                long minute = (millisUntilFinished - hour * (1000 * 60 * 60)) / (1000 * 60);
                long second = (millisUntilFinished - hour * (1000 * 60 * 60) - minute * (1000 * 60)) / 1000;
                if (hour == 0 && minute == 0 && second == 0) {
                    //发送心跳
                    handler.sendEmptyMessage(0);
                    resetTimer();
                }
            }

            @Override
            public void onFinish() {
                handler.sendEmptyMessage(0);
                resetTimer();
            }
        };
        countDownTimer.start();
    }

    /**
     * Handles the periodic replies. A success only stores the new interval, and the tick has
     * already restarted the countdown with the old value, so a changed interval takes effect one
     * cycle later. Failures are logged and the loop goes on.
     */
    private static HttpResponseHandler HeartBeatListener = new HttpResponseHandler(Looper.getMainLooper()) {

        @Override
        public void onSuccess(String response) {
            Log.e("YD", "HeartBeat response:" + response);
            try {
                JSONObject result = new JSONObject(response);
                code = result.getInt("statusCode");
                if (code == ErrorCode.SUCCESS_CODE) {
                    timer = result.getJSONObject("content").getInt("antiHeartTime") * 1000;
                } else
                    noticeDialog(result.getString("message"));
            } catch (Exception e) {
                Log.e("YD", "SDK failure, caused by ", e);
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("YD", "SDK onFailure errorCode:" + errorCode);
        }

        @Override
        public void onStart() {
        }
    };

    public static void noticeDialog(String message) {
        // Heartbeats stop while the notice is shown, and nothing in this method restarts them;
        // switchAccount only resets timer to 2000.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if(YdUser.ydActivity.isDestroyed()){
            return;
        }
        // Only one notice is kept: any previous one is dismissed before the static field is
        // replaced.
        if (myDialog != null) {
            myDialog.dismiss();
            Log.e("YD","noticeDialog dismiss");
        }
        myDialog = new InfoDialog(YdUser.ydActivity);
        Window window = myDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        myDialog.setMessage(message);
        // Back and outside touches cannot dismiss it, so the confirm button is the only way out.
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.setCancelable(false);
        myDialog.setYesOnclickListener("确  认", new InfoDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                myDialog.dismiss();
                // Reads the static code at click time, which is the status from the latest
                // response that reached onSuccess.
                if (code == 463 || code == 465) {
                    TIMEOUT_FLAG = true;
                } else {
                    switchAccount();
                }
            }
        });
        myDialog.setTipOnclickListener(new InfoDialog.onTipOnclickListener() {
            @Override
            public void onTipOnclick() {
                // The tip link opens a second dialog, showing the yd_realname_notice string, on
                // top of the notice.
                showTipDialog(YdUser.ydActivity.getResources().getString(ResUtils.getString("yd_realname_notice")));
            }
        });
        myDialog.show();
    }

    public static void showTipDialog(String message) {
        if(YdUser.ydActivity.isDestroyed() || YdUser.ydActivity == null){
            return;
        }
        if (myTipsDialog != null) {
            myTipsDialog.dismiss();
            Log.e("YD","noticeDialog dismiss");
        }
        myTipsDialog = new TipsDialog(YdUser.ydActivity);
        Window window = myTipsDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        myTipsDialog.setMessage(message);

        myTipsDialog.setNoOnclickListener(new TipsDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myTipsDialog.dismiss();
            }
        });
        myTipsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                    myTipsDialog.dismiss();
            }
        });
        myTipsDialog.show();
    }

    public static void switchAccount() {
        try {
            // Reads the saved account before it is cleared below, so the switch callback still
            // gets the old uid, password, phone and name; missing keys become empty strings
            // through optString.
            String curAccountStr = SharedPreferencesUtil.getStringValue("cur_account", "{}");
            JSONObject curAccount = new JSONObject(curAccountStr);

            // Order of steps: log out, ask the main handler to close the web view, wipe the saved
            // login state, notify the switch callback, then reopen login. An exception at any step
            // stops the rest and is only logged.
            LoginSDKActivity.logout(YdUser.ydActivity);
            Message logoutMsg = new Message();
            logoutMsg.what = AppConfig.CLOSE_WEB_VIEW;
            LoginSDKActivity.mainHandler.sendMessage(logoutMsg);
            SharedPreferencesUtil.setStringValue("cur_account", "{}");
            SharedPreferencesUtil.setBooleanValue("login_status", false);

            YDAccountSwitchCallback iSwitchUserCallback = LoginSDKActivity.getSwitchUserCallback();
            if (null != iSwitchUserCallback) {
                YDAccountModel accountModel = new YDAccountModel();
                accountModel.setUid(curAccount.optString("uid"));
                accountModel.setPassword(curAccount.optString("passwd"));
                accountModel.setPhoneNumber(curAccount.optString("tel"));
                accountModel.setAccountName(curAccount.optString("userName"));
                iSwitchUserCallback.callback(accountModel);
            }

            // Restores the 2 s interval for the next session; the countdown itself is not started
            // here.
            timer = 2000;

            LoginSDKActivity.login(YdUser.ydActivity, AccountUtils.getAPPID(), AccountUtils.getOpenKey(),
                    LoginSDKActivity.getLoginCallback());
        } catch (Exception e) {
            Log.e("YD","exception",e);
        }
    }
}
