/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the hex text built by SignUtils.
 */
package com.bravitor.common.util.security;

import com.bravitor.common.net.SignUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5Utils {

    /**
     * @return 小写十六进制的 MD5 值
     */
    public static String md5(String str) {
        try {
            // The 16 digest bytes give 32 hex characters; a null str throws NullPointerException.
            return SignUtils.bytesToHexString(MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked case is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
