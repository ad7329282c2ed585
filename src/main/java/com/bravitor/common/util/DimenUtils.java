/*
 * Converts dp to pixels using the screen density.
 */
package com.bravitor.common.util;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DimenUtils {

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds the result: 10 dp at density 2.75 is 27.5, plus 0.5
        // gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
