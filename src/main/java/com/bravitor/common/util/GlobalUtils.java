/*
 * Static helpers for an activity's screen orientation and window size, plus input checks for login
 * names and passwords. The orientation passed to setScreenOrientation is remembered in a static
 * field for later reads. The window helpers read the current window attributes, overwrite width
 * and/or height from screen dimensions supplied by ScreenUtils, write them back and set the
 * gravity.
 */
package com.bravitor.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

public class GlobalUtils {

    /**
     * Holds the last value passed to setScreenOrientation(Activity, int); it is 0 until that is
     * called.
     */
    private static int orientation;

    public static int getScreenOrientation() {
        return orientation;
    }

    public static void setScreenOrientation(Activity activity, int orientation) {
        GlobalUtils.orientation = orientation;
        // A value of 0 requests landscape and any other value requests portrait. On SDK levels
        // above N_MR1 neither branch requests anything, though the value is still stored.
        if (orientation == 0) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) { // 屏幕方向 传感器
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            setScreenOrientation(activity);
        }
    }

    /**
     * 设置屏幕方向 竖屏
     */
    public static void setScreenOrientation(Activity activity) {
        // Nothing is requested on SDK levels above N_MR1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 获取设备屏幕高度
     */
    public static int getScreenHight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 获取设备屏幕宽度
     */
    public static int getScreenWidth(Context context) {

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static void setDisplayPartams(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Only the width is replaced; the height keeps whatever the window attributes already
        // held.
        params.width = ScreenUtils.getScreenWidth(activity);
        activity.getWindow().setAttributes(params);
        activity.getWindow().setGravity(Gravity.CENTER);
    }

    public static void setDisplayPartams(Activity activity, double scale) {
        int w = ScreenUtils.getScreenWidth(activity);
        int h = ScreenUtils.getScreenHeight(activity);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.width = (int) (w * scale);
        // h * (w / h) reduces to the screen width, so the height ignores scale. With w=1080 and
        // h=1920 it gives 1920 * 0.5625 = 1080, while a scale of 0.8 makes the width 864.
        params.height = (int) (1.0 * h * (1.0 * w / h));
        activity.getWindow().setAttributes(params);
        activity.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * @param scale 设置窗口缩放
     */
    public static WindowManager.LayoutParams setDisplayPartams(Activity activity, double height, double scale) {
        int w = ScreenUtils.getScreenWidth(activity);
        int h = ScreenUtils.getScreenHeight(activity);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Both factors are fractions of the screen: with w=1080, h=1920, scale 0.9 and height 0.5,
        // the window becomes 972 by 960.
        params.width = (int) (w * scale);
        params.height = (int) (h * height);
        activity.getWindow().setAttributes(params);
        activity.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        // Returns the same params object that was already applied to the window.
        return params;
    }

    public static WindowManager.LayoutParams setDisplayPartams1(Activity activity) {
        int h = ScreenUtils.getScreenHeight(activity);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // The width is derived from the height alone: h=1080 gives (int) 1921.32 = 1921 pixels,
        // independent of the screen width.
        params.width = (int) (1.779 * h);
        params.height = h;
        activity.getWindow().setAttributes(params);
        activity.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        return params;
    }

    public static WindowManager.LayoutParams setDisplayPartams2(Activity activity) {
        int w = ScreenUtils.getScreenWidth(activity);
        int h = ScreenUtils.getScreenHeight(activity);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Fills the window with the full screen size reported by ScreenUtils.
        params.height = h;
        params.width = w;
        activity.getWindow().setAttributes(params);
        activity.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        return params;
    }

    public static String getOpenKey() {
        return AccountUtils.getOpenKey();
    }

    public static boolean isLetterDigit(String str) {
        // Requires one or more ASCII letters or digits and nothing else; an empty string fails,
        // and a null argument throws NullPointerException.
        String regex = "^[a-z0-9A-Z]+$";
        return str.matches(regex);
    }

    public static boolean checkLoginUserName(String loginUserName) {
        if (!TextUtils.isEmpty(loginUserName)) {
            int length = loginUserName.length();
            // Length must be 6 to 16 inclusive: "abc123" passes, while "abc12" (too short) and
            // "user_1" (underscore) fail.
            if (6 <= length && length <= 16
                    && isLetterDigit(loginUserName)) {
                return true;
            }
        }

        return false;
    }

    public static boolean checkPasswd(String passwd) {
        if (!TextUtils.isEmpty(passwd)) {
            int length = passwd.length();
            // Same rule as user names but allows up to 35 characters; null or empty input returns
            // false before the length check.
            if (6 <= length && length <= 35 && isLetterDigit(passwd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns six asterisks, a fixed mask independent of any real password length.
     */
    public static String genSePassword() {
        char[] chars = new char[6];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = '*';
        }
        return new String(chars);
    }
}
