/*
 * Receives an account operation's outcome: a cancel, an error with two codes and a message, a text
 * result, or success with a type and YDAccountModel.
 */
package com.bravitor.user.listener;

public interface YDAccountCallback {
    void onCancel();

    void onError(int errCode, int subErrCode, String errMsg);

    void onResult(String information);

    void onSuccess(int type, final YDAccountModel accountModel);
}
