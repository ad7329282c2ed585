/*
 * Holds push-service state in static fields and wraps Tencent XG push registration and the
 * activity lifecycle hooks. initXgPush stores the top activity's class name, which setActPackName
 * forwards to MessageReceiver, then registers with XGPushManager; the asynchronous success
 * callback stores the device token through setPushTokenId. When nothing is set, the getters
 * substitute "empty" and "failedToken" and store those values, so only a setter call replaces
 * them. onResume and onPause forward the activity to XGPushManager's start and stop hooks.
 */
package com.meldelia.ltx.xgpush;

import android.app.Activity;
import android.app.ActivityManager;
import android.util.Log;
import android.widget.Toast;

import com.meldelia.ltx.xgpush.receiver.MessageReceiver;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.List;

public class XgPushUtil {
    private static String accessId;// 信鸽推送ID

    private static String s_mainActFullName, pushToken;// 主界面包名、信鸽pushtoken

    /**
     * 输出日志
     */
    public static void LogDown(String str) {
        if (str == null) {
            Log.i("cocos", "log by XgPushUtil -> 空");
        } else {
            Log.i("cocos", "log by XgPushUtil -> " + str);
        }
    }

    /**
     * 获取主界面域名
     */
    public static String getActPackName() {
        LogDown("获取主界面域名");

        // The placeholder is written back into the field, so every later call returns "empty"
        // until setActPackName runs.
        if (s_mainActFullName == null) {
            s_mainActFullName = "empty";
        }
        LogDown("mainActFullName===" + s_mainActFullName);

        return s_mainActFullName;
    }

    /**
     * 设置主界面域名
     */
    public static void setActPackName(String s) {
        s_mainActFullName = s;
        MessageReceiver.setMainActFullName(s_mainActFullName);
        LogDown("设置主界面域名成功");
        LogDown("mainActFullName===" + s_mainActFullName);
    }

    /**
     * 获取推送TokenId
     */
    public static String getPushTokenId() {
        LogDown("调用到啦");
        LogDown("XgPushUtil.pushToken===" + pushToken);

        // Until registration succeeds, the token reads as "failedToken"; that value is stored, and
        // the onSuccess callback later overwrites it.
        if(pushToken == null){
            pushToken = "failedToken";
        }
        return pushToken;
    }

    public static void setPushTokenId(String s) {
        pushToken = s;
        LogDown("设置成功啦");
        LogDown("XgPushUtil.pushToken===" + pushToken);
    }


    public static String getAccessId() {
        LogDown("调用到啦");
        LogDown("XgPushUtil.accessId===" + accessId);
        // Unlike the other getters, this one returns null when setAccessId was never called.
        return accessId;

    }

    public static void setAccessId(String s) {
        accessId = s;
        LogDown("设置成功啦");
        LogDown("XgPushUtil.accessId===" + accessId);
    }

    //初始化信鸽推送服务
    public static void initXgPush(final Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        // getRunningTasks(1) yields at most the top task; its top activity's full class name, e.g.
        // "a.b.MainActivity", becomes the stored name, while contextActivity keeps only
        // "MainActivity" for logging.
        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
        String topActivityClassName = runningTasks.get(0).topActivity.getClassName();
        if (topActivityClassName == null) {
            return;
        }

        Log.i("App activity", "runningActivity name = "
                + topActivityClassName);
        String contextActivity = topActivityClassName.substring(topActivityClassName.lastIndexOf(".") + 1);
        Log.i("App activity", "contextActivity name = "
                + contextActivity);
        // 设置域名
        setActPackName(topActivityClassName);
        // 开启logcat输出
        XGPushConfig.enableDebug(activity, true);

        // 使用带callback的registerPush以获取注册结果，传递的参数为ApplicationContext
        XGPushConfig.enableFcmPush(activity, true);
        // Registration completes asynchronously, so getPushTokenId called right after this may
        // still return "failedToken".
        XGPushManager.registerPush(activity.getApplicationContext(),
                new XGIOperateCallback() {
                    @Override
                    public void onSuccess(Object data, int flag) {
                        Log.d("TPush", "注册成功，设备token为：" + data);
                        // 记录手机用户 token

                        setPushTokenId(data.toString());
                    }

                    @Override
                    public void onFail(Object data, int errCode, String msg) {
                        Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                    }
                });
    }

    public static void onResume(final Activity context){

        // A non-null result describes the notification click that opened this activity; it is
        // shown as a short toast.
        XGPushClickedResult click = XGPushManager.onActivityStarted(context);
        Log.d("TPush", "onResumeXGPushClickedResult:" + click);
        if (click != null) {  // 判断是否来自信鸽的打开方式
            Toast.makeText(context, "通知被点击:" + click.toString(), Toast.LENGTH_SHORT).show();
        }


    }
    public static void onPause(final Activity context){

        XGPushManager.onActivityStoped(context);

    }
    public static void onDestroy(final Activity context){

    }

}
