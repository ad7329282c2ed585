/*
 * Checks a string against an 11-digit mobile number pattern.
 */
package com.bravitor.common.util;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegularUtils {

    /**
     * A 1, then a digit from 3 to 9, then nine digits: "13812345678" passes, while "12812345678"
     * and "1381234567" fail.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 是否大陆手机号
     */
    public static boolean isMobile(String mobile) {
        // null gives false instead of an exception.
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
