/*
 * Holds the process Application in a static field so utilities can reach a Context without being
 * passed one. setContext must run before any getter; otherwise check throws IllegalStateException,
 * whose message tells integrators to call attachBaseContext from their Application.
 */
package com.bravitor.common.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class YdApplicationUtil {
    public static void setContext(Application application) {
        YdApplicationUtil.application = application;
    }
    private static void check() {
        if (ObjectUtil.isNull(application)) {
            throw new IllegalStateException("请务必在 Application 的 attachBaseContext 中调用「YdSdk.getInstance().attachBaseContext(this, base);」");
        }
    }
    public static Application getApplication() {
        check();
        return application;
    }

    public static Context getContext() {
        check();
        return ObjectUtil.defaultIfNull(application.getApplicationContext(), application);
    }

    public static String getPackageName() {
        check();
        return application.getPackageName();
    }

    /**
     * Returns 1 for portrait and 0 for every other orientation, including landscape and undefined.
     */
    public static int getOrientation() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1:0;
    }

    private static Application application = null;
}
