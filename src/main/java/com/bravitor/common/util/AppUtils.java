/*
 * Two small helpers: one hides the soft keyboard for a view's window, the other opens a link in
 * another app.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 应用相关的小工具
 */
public class AppUtils {

    /**
     * 隐藏软键盘
     */
    public static void hideKeyWord(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If either is missing nothing happens, since the window token comes from the view.
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 用浏览器打开链接
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed when context is not an Activity, because starting an activity from such a
            // context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no app able to open the link, is only logged.
            Log.e("YD", String.format("openUrl(%s) exception", url), e);
        }
    }
}
