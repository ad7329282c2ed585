// Stand-in for Tencent push's settings: the switches are accepted and change nothing here.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    public static void enableDebug(Context context, boolean debug) {
    }

    public static void enableFcmPush(Context context, boolean enable) {
    }
}
