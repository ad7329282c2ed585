/*
 * Callback that reports whether an operation succeeded as a boolean.
 */
package com.bravitor.common.listener;

/**
 * 返回执行操作结果接口（判断操作结果是否成功）
 */
public interface OnCallbackListen {
    void onCallback(boolean result);
}
