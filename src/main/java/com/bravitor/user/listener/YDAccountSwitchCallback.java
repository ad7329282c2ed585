/*
 * Single-method callback that is handed a YDAccountModel.
 */
package com.bravitor.user.listener;

public interface YDAccountSwitchCallback {
    void callback(YDAccountModel accountModel);
}
