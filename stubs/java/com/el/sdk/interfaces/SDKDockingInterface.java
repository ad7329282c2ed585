// Stand-in for the Juyou channel SDK's result callbacks to the game.
package com.el.sdk.interfaces;

import com.el.sdk.bean.CpuserDao;

public interface SDKDockingInterface {
    void sdk_initOnSuccess(int sdkcode);

    void sdk_loginOnSuccess(CpuserDao udao);

    void sdk_payOnsuccess(int sdkcode, String orderid, String money);

    void sdk_releOnsuccess(int sdkcode);

    void sdk_loginoutOnsuccess(int sdkcode);
}
