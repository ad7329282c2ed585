/*
 * Thin wrappers that pass screen width and height requests through to GlobalUtils, keeping nothing
 * of their own between calls.
 */
package com.bravitor.common.util;

import android.content.Context;

/**
 * 屏幕尺寸, 每次按当前显示读取
 */
public class ScreenUtils {

    /**
     * 尺寸在每次调用时读取, 无需预先准备
     */
    public static void initScreenUtils(Context context) {
    }

    public static int getScreenWidth(Context context) {
        return GlobalUtils.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return GlobalUtils.getScreenHight(context);
    }
}
