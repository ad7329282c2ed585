/*
 * Callbacks for init and login results, logout and account switching.
 */
package com.bravitor.common.listener;

/**
 * 回调处理接口
 */
public interface YdCallBack {

    void onInitResult(int errorCode, String errorMsg);

    void onLoginResult(int errorCode, String errorMsg);

    void onLogout();

    void onSwitchAccount();
}
