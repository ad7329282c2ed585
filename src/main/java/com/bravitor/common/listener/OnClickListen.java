/*
 * Callback with no arguments, invoked when a click happens.
 */
package com.bravitor.common.listener;

/**
 * 响应点击接口
 */
public interface OnClickListen {
    void onClickCallback();
}
