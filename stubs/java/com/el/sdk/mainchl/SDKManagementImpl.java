// Stand-in for the Juyou channel SDK's exit entry.
package com.el.sdk.mainchl;

import android.app.Activity;

import com.el.sdk.management.ElManager;

public class SDKManagementImpl {
    private static final SDKManagementImpl INSTANCE = new SDKManagementImpl();

    public static SDKManagementImpl getInstace() {
        return INSTANCE;
    }

    /** Counted in ElManager.exits(); the docking interface has no exit result to report. */
    public void SDKexit(Activity activity) {
        ElManager.exit();
    }
}
