/*
 * Acts as a single entry point that forwards login, payment, reporting and Activity lifecycle
 * calls to a channel implementation picked by class name at run time. attachBaseContext must run
 * first: it stores the application context, handles privacy agreement, loads the config file,
 * reads the channel class name and creates the channel through reflection. init later asks YdTool
 * for a switch code, and a code that differs from the stored one rebuilds the channel and pay
 * objects before the channel's own init runs. Payment goes to a separate pay object when one is
 * set, otherwise to the channel.
 */
package com.bravitor.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.bravitor.common.listener.OnResultListener;
import com.bravitor.common.listener.YdCallBack;
import com.bravitor.common.privacy.YdPrivacyUtil;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.YdApplicationUtil;

public class YdSdk {
    /**
     * Switch code from YdTool; it stays 0 until init's callback changes it, so the first build in
     * initYd takes the default branch.
     */
    int isSwitch=0;
    ChannelModel channelInstance;

    /**
     * Held as a plain Object and called only by reflection; null means pay is handled by the
     * channel.
     */
    private Object ydPayInstance;

    /**
     * Class name from the config key "MAIN", defaulting to com.bravitor.user.YdUser.
     */
    private String channelInfo;

    private YdSdk() {

    }

    /**
     * The holder class creates the instance on first access, and JVM class initialisation makes
     * that creation happen once even across threads.
     */
    public static YdSdk getInstance() {
        return YdSdkHolder.INSTANCE;
    }



    /**
     * Order matters: the context must be set before the config file is read from assets, and
     * channelInfo must be read before instanceChannelModel uses it.
     */
    private void initYd(Application application) {
        YdApplicationUtil.setContext(application);
        YdPrivacyUtil.handleAgree(application);
        YdConfigUtil.loadConfigFile();
        channelInfo= YdConfigUtil.getStringValueInConfig("MAIN","com.bravitor.user.YdUser");

        instanceChannelModel();
    }
    final void instanceChannelModel() {
        String channelClassName=null;
        String payClassName=null;
        // With code 1, both the user and pay classes are the defaults. With code 2, the configured
        // channel is used with the default pay. Any other code uses the configured channel, and
        // adds the default pay only when that channel is com.bravitor.user.YdUser.
        switch (isSwitch) {
            case 1:
                channelClassName="com.bravitor.user.YdUser";
                payClassName="com.bravitor.pay.YdPay";
                break;
                case 2:
                    channelClassName=channelInfo;
                    payClassName="com.bravitor.pay.YdPay";
                    break;
                default:
                    channelClassName=channelInfo;

                // Example: with isSwitch 0 and no MAIN key, the channel is YdUser and pay is
                // YdPay; with MAIN set to any other class, payClassName stays null, so pay goes to
                // that channel.
                if ("com.bravitor.user.YdUser".equals(channelInfo)) {

                    payClassName="com.bravitor.pay.YdPay";
                }
                break;

        }


        // 登录渠道处理
        Object object = ObjectUtil.staticInvokeAndInstance(channelClassName, "getInstance");
        // The instanceof test also fails on a null result, so a class that cannot be created
        // raises the same error.
        if (!(object instanceof ChannelModel)) {
            throw new IllegalArgumentException(String.format("渠道(%s)类实例化失败或未实现 %s 接口",  channelClassName, ChannelModel.class.getName()));
        }
        // 渠道有切换才重新实例
        if (object != channelInstance) {
            channelInstance = (ChannelModel) object;
        }

        // 支付处理
        if (ObjectUtil.isBlank(payClassName)) {
            ydPayInstance = null;
        } else {
            Object payObject = ObjectUtil.staticInvokeAndInstance(payClassName, "getInstance");
            if (ObjectUtil.isNull(payObject)) {
                throw new IllegalArgumentException(String.format("支付(%s)类无静态 getInstance 方法, 构造方法也不是 public, 无法实例化", payClassName));
            }
            // 支付有切换，重新实例
            if (payObject != ydPayInstance) {
                ydPayInstance = payObject;
            }
        }
    }

    /**
     * Must be called from Application.attachBaseContext; every later call relies on
     * channelInstance being set here.
     */
    public void attachBaseContext(Application application, Context base) {
        initYd(application);
        channelInstance.attachBaseContext(application, base);

    }

    public void appOnCreate(Application application) {
        channelInstance.appOnCreate(application);
    }

    /**
     * Guards only the methods that call it; the lifecycle and query methods below skip this check
     * and need attachBaseContext to have run.
     */
    private void checkHasCreate() {
        if (ObjectUtil.isNull(channelInstance)) {
            throw new IllegalStateException("请务必在 Application 的 attachBaseContext 中调用「YdSdk.getInstance().attachBaseContext(this, base);」");
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        checkHasCreate();
        channelInstance.onConfigurationChanged(newConfig);
    }

    public void init(Activity activity, String appId, String appKey, YdCallBack onResult) {
        checkHasCreate();
        YdTool.getInstance().getSdkSwitchParam(appId,appKey, new OnResultListener() {
            @Override
            public void onResult(int code, String msg) {
                // 检查渠道是否有变更，有变更则要重新初始化
                if (code != isSwitch) {
                    // isSwitch is updated first because instanceChannelModel reads it to choose
                    // the classes.
                    YdSdk.this.isSwitch = code;
                    instanceChannelModel();
                }
                // The channel's init is posted to the UI thread, after any rebuild above, so it
                // runs on the current channel.
                activity.runOnUiThread(() -> channelInstance.init(activity, appId, appKey, onResult));
            }
        });
    }

    public void login(Activity activity) {
        checkHasCreate();
        channelInstance.login(activity);
    }

    public void pay(Activity activity, String appId, String openKey,
                    String orderId, String orderName, String userId, String productNo, int price, String userPara, String callbackUrl) {
        checkHasCreate();
        // 支付功能实现
        if (ObjectUtil.isNotNull(ydPayInstance)) {
            // The argument list must match the pay object's public pay method, since it is looked
            // up by name and arguments at run time.
            ObjectUtil.invokePublicMethod(ydPayInstance, "pay", activity, appId, openKey, orderId, orderName, userId, productNo, price, userPara, callbackUrl);
        } else {
            channelInstance.pay(activity, appId, openKey, orderId, orderName, userId, productNo, price, userPara, callbackUrl);
        }
    }

    public void report(Activity activity, String event) {
        checkHasCreate();
        channelInstance.report(activity, event);
    }

    /**
     * Like the remaining delegates, no checkHasCreate guard is used here, so it needs
     * attachBaseContext to have run first.
     */
    public String getChannelInfo(Activity activity) {
        return channelInstance.getChannelInfo(activity);
    }

    public void loginOut(Activity activity) {
        channelInstance.loginOut(activity);
    }

    public void exit(Activity activity) {
        channelInstance.exit(activity);
    }

    public void onStart(Activity activity) {
        channelInstance.onStart(activity);
    }

    public void onResume(Activity activity) {
        channelInstance.onResume(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        channelInstance.onNewIntent(activity, intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        channelInstance.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        channelInstance.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }


    public void onPause(Activity activity) {
        channelInstance.onPause(activity);
    }

    public void onStop(Activity activity) {
        channelInstance.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        channelInstance.onDestroy(activity);
    }

    public void onRestart(Activity activity) {
        channelInstance.onRestart(activity);
    }




    /**
     * <p>敏感词接口</p>
     * @param appId 应用ID
     * @param openKey 应用密钥
     * @param words 传入的话
     * @param onResult 回调
     */
    public void checkSensitiveWords(String appId, String openKey, String words, OnResultListener onResult){
        // Goes straight to YdTool and does not touch the channel, so it does not depend on the
        // channel being created.
        YdTool.getInstance().isSensitiveWords(appId,openKey,words,onResult);
    }





    /**
     * <p>加载html页面</p>
     * @param activity  当前 activity
     * @param category  页面分类
     */
    public void openPrivacy(Activity activity, int category){
        // Also handled by YdTool alone, without the channel.
        YdTool.getInstance().openPrivacy(activity,category);
    }


    private static final class YdSdkHolder {
        private static final YdSdk INSTANCE = new YdSdk();
    }
}
