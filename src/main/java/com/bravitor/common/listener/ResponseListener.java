package com.bravitor.common.listener;

import org.json.JSONException;

/**
 * 响应结果处理接口
 */
public interface ResponseListener {
    // 响应成功
    void onSuccess(String jsonStr) throws JSONException;

    // 响应失败
    void onFail(int errorCode, String errorMsg);
}
