// Stand-in for the Juyou channel SDK's main entry: init, pay, role report, logout and lifecycle; keeps what it was given.
package com.el.sdk.management;

import android.app.Activity;
import android.content.Intent;

import com.el.sdk.bean.CpuserDao;
import com.el.sdk.bean.SDKpayBean;
import com.el.sdk.bean.SdkRoleBean;
import com.el.sdk.interfaces.SDKDockingInterface;

import java.util.ArrayList;
import java.util.List;

public class ElManager {
    private static final ElManager INSTANCE = new ElManager();

    private static SDKDockingInterface docking;
    private static CpuserDao loginUser;
    private static final List<SDKpayBean> PAYS = new ArrayList<>();
    private static final List<SdkRoleBean> ROLES = new ArrayList<>();
    private static int logouts;
    private static int exits;

    public static ElManager getInstance() {
        return INSTANCE;
    }

    /** Reports success at once through the docking interface, which later calls report to as well. */
    public void SDKinit(Activity activity, boolean landscape, SDKDockingInterface dockingInterface) {
        synchronized (ElManager.class) {
            docking = dockingInterface;
        }
        dockingInterface.sdk_initOnSuccess(1);
    }

    public void SDKpay(Activity activity, SDKpayBean bean) {
        synchronized (ElManager.class) {
            PAYS.add(bean);
        }
    }

    public void SDKupRoleInfo(Activity activity, SdkRoleBean bean) {
        synchronized (ElManager.class) {
            ROLES.add(bean);
        }
    }

    public void SDKloguot(Activity activity) {
        SDKDockingInterface target;
        synchronized (ElManager.class) {
            logouts++;
            target = docking;
        }
        if (target != null) {
            target.sdk_loginoutOnsuccess(1);
        }
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** Login (from ElangManagement): hands the set user to the docking interface; nothing when none is set. */
    public static void login() {
        SDKDockingInterface target;
        CpuserDao user;
        synchronized (ElManager.class) {
            target = docking;
            user = loginUser;
        }
        if (target != null && user != null) {
            target.sdk_loginOnSuccess(user);
        }
    }

    /** Exit (from SDKManagementImpl): only counted, the docking interface has no exit result. */
    public static synchronized void exit() {
        exits++;
    }

    /** Test hook: the user that the next logins hand back (null: logins hand back nothing). */
    public static synchronized void setLoginUser(CpuserDao user) {
        loginUser = user;
    }

    /** Test hook: the pay beans handed to SDKpay, in order. */
    public static synchronized List<SDKpayBean> pays() {
        return new ArrayList<>(PAYS);
    }

    /** Test hook: the role beans handed to SDKupRoleInfo, in order. */
    public static synchronized List<SdkRoleBean> roles() {
        return new ArrayList<>(ROLES);
    }

    /** Test hook: how many times SDKloguot was called. */
    public static synchronized int logouts() {
        return logouts;
    }

    /** Test hook: how many times SDKexit was called. */
    public static synchronized int exits() {
        return exits;
    }

    /** Test hook: forgets the docking interface, the user and everything kept. */
    public static synchronized void clear() {
        docking = null;
        loginUser = null;
        PAYS.clear();
        ROLES.clear();
        logouts = 0;
        exits = 0;
    }
}
