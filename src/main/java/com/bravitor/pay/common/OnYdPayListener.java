/*
 * Callback contract for a payment's outcome, reporting one of the four codes 200 to 203 with a
 * message.
 */
package com.bravitor.pay.common;

public interface OnYdPayListener {

    int CODE_SUCCESS = 200;         // 支付成功
    int CODE_FAIL = 201;            // 订单提交失败，或者支付失败
    int CODE_UNKNOW = 202;          // 支付中途发生了异常，不能保证支付是否成功
    int CODE_CANCEL = 203;          // 支付取消

   void onPayResult(int resultCode, String msg);
}
