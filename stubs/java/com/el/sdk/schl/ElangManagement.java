// Stand-in for the Juyou channel SDK's login entry.
package com.el.sdk.schl;

import android.app.Activity;

import com.el.sdk.management.ElManager;

public class ElangManagement {
    private static final ElangManagement INSTANCE = new ElangManagement();

    public static ElangManagement getInstace() {
        return INSTANCE;
    }

    /** Hands the user set by ElManager.setLoginUser to sdk_loginOnSuccess; nothing when none is set. */
    public void SDKLogin(Activity activity) {
        ElManager.login();
    }
}
