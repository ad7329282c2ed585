/*
 * Shows short or long toasts through the application context, making sure the toast is created on
 * the main thread.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示框, 可在任意线程调用
 */
public class ToastUtils {

    public static void showShort(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String msg, int duration) {
        // The application context keeps the toast from holding on to an Activity passed in.
        Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, duration).show();
        } else {
            // From a worker thread the toast is posted to the main looper, so it appears after
            // show has returned.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, msg, duration).show());
        }
    }
}
