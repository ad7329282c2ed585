/*
 * Callback that reports an operation's status code and message.
 */
package com.bravitor.common.listener;

/**
 * 操作结果回调接口（返回执行操作结果状态码和结果描述）
 */
public interface OnResultListener {
    void onResult(int code, String msg);
}
