package com.bravitor.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.bravitor.common.listener.YdCallBack;

/**
 * 各渠道登录和支付处理接口。所有平台汇总
 */
public interface ChannelModel {

    /**
     * No-op by default, so implementations need not override it. YdSdk calls it right after
     * reading the config and choosing the channel class.
     */
    default void attachBaseContext(Application application, Context base) {
        // 空方法
    }

    /**
     * Application 的 OnCreate 方法
     *
     * @param application Application
     */
    void appOnCreate(Application application);

    /**
     * 初始化
     *
     * @param activity 充满整个窗口的 Activity
     * @param onResult 回调
     */
    void init(Activity activity, String appId, String appKey, YdCallBack onResult);

    /**
     * 登录处理
     *
     * @param activity 充满整个窗口的 Activity
     */
    void login(Activity activity);


      /**
       * No-op by default. YdSdk forwards configuration changes here only after checking that a
       * channel instance exists.
       */
      default void onConfigurationChanged(Configuration newConfig) {
        // 空方法
    }


    /**
     * 支付处理
     *
     * @param activity     充满整个窗口的 Activity
     * @param appId        应用ID
     * @param openKey      应用密钥
     * @param orderId      订单号
     * @param orderName    商品名称
     * @param userId       游戏角色ID
     * @param productNo    游戏内购买产品ID
     * @param price        商品价格
     * @param userPara     透传字段
     * @param callbackUrl  支付结果回调地址
     */
    void pay(Activity activity, String appId, String openKey,
             String orderId, String orderName, String userId, String productNo, int price, String userPara, String callbackUrl);

    /**
     * 数据上报
     * @param activity  Activity
     * @param event 事件
     */
    void report(Activity activity, String event);

    /**
     * 获取渠道的 ID
     * @param activity 充满整个窗口的 Activity
     * @return  渠道标识符
     */
    String getChannelInfo(Activity activity);

    /**
     * 登出处理
     * @param activity  Activity
     */
    void loginOut(Activity activity);

    /**
     * These methods have no default, so every channel must implement them. YdSdk forwards exit and
     * the lifecycle calls below without checking that a channel exists.
     */
    void exit(Activity activity);

    // 生命周期函数
    void onStart(Activity activity);

    void onResume(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);

}
