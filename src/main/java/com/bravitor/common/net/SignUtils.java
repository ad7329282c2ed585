/*
 * Builds request signatures with HMAC-SHA1. The getSign overloads sign a string with the key plus
 * a trailing "&" and Base64-encode the digest. The four-argument form first joins three parts with
 * "&" and can log the input and signature when the PRINT_SIGN preference is true. getSign16 signs
 * with the raw key and returns lowercase hex through bytesToHexString.
 */
package com.bravitor.common.net;

import android.util.Log;

import com.sun.mail.util.BASE64EncoderStream;

import com.bravitor.common.util.SharedPreferencesUtil;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名处理
 */
public class SignUtils {

    private static final String HMAC_SHA1 = "HmacSHA1";
    private static final String UTF8 = "UTF-8";

    /**
     * Returns the raw 20-byte HMAC-SHA1 digest, or null if encoding or Mac setup throws. Note that
     * "&" is appended to the key.
     */
    private static byte[] getHmacSHA1(String authStringEnc, String authKey) {
        byte[] results = null;
        try {
            byte[] authStringBytesEnc = authStringEnc.getBytes(UTF8);
            String keysting = authKey + "&";
            SecretKeySpec signingKey = new SecretKeySpec(keysting.getBytes(UTF8), HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);
            results = mac.doFinal(authStringBytesEnc);
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
        return results;
    }

    private static String getSign(byte[] signResults) {
        return new String(BASE64EncoderStream.encode(signResults));
    }

    public static String getSign(String signStr1, String signStr2, String signStr3, String appKey) {
        // E.g. ("a", "b", "c", key "k") signs "a&b&c" with the key "k&".
        String signStr = signStr1 + "&" + signStr2 + "&" + signStr3;
        byte[] signResults = getHmacSHA1(signStr, appKey);
        String sign = getSign(signResults);
        boolean printSign = SharedPreferencesUtil.getBooleanValue("PRINT_SIGN", false);
        if (printSign) {
            Log.d("YD", String.format("签名(%s) = (%s)", signStr, sign));
        }
        return sign;
    }

    public static String getSign(String signStr, String appKey) {
        byte[] signResults = getHmacSHA1(signStr, appKey);
        return getSign(signResults);
    }

    /**
     * Unlike getSign, this uses the key as given, with no "&". It returns 40 hex characters, or an
     * empty string on any exception.
     */
    public static String getSign16(String data, String appKey) {
        String ret = "";
        try {
            byte[] dataBytes = data.getBytes(UTF8);
            byte[] keyBytes = appKey.getBytes(UTF8);
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);
            byte[] results = mac.doFinal(dataBytes);
            ret = bytesToHexString(results);
            ret = ret.toLowerCase();
        } catch (Exception e) {
            Log.e("YD", "exception", e);
            ret = "";
        }
        return ret;
    }

    /**
     * Returns null for a null or empty array. Otherwise it returns two hex digits per byte.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, e.g. -1 becomes 255 and then
            // "ff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads single digits, e.g. 10 gives "a", which becomes "0a", so every byte takes two
            // characters.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
