/*
 * Looks at the active network for a connected check and for a numeric type code used in reports.
 * Both share one lookup that gives null on any trouble.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetUtils {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or any exception, such as a missing permission, gives null, which
            // both public methods read as no network.
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 上报用的网络类型: 0 无网络, 1 WIFI, 2 移动网络, 3 其他
     */
    public static int getReportNetworkValue(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that is present but not connected also reports 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                // Example: a connected Ethernet network falls here and gives 3.
                return 3;
        }
    }
}
