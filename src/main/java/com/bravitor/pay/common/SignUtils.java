/*
 * Computes HMAC-SHA1 signatures for request strings in two output forms. getSign joins the fields
 * with '&', appends '&' to the key and Base64-encodes the digest. getSign16 uses the key as given
 * and returns lowercase hex. Errors are logged: the digest helper then returns null, and getSign16
 * returns an empty string.
 */
package com.bravitor.pay.common;

import android.util.Log;

import com.sun.mail.util.BASE64EncoderStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtils {


    private static final String UTF8 = "UTF-8";

    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * Returns null if anything throws.
     */
    private static byte[] getHmacSHA1(String data, String key) {

        byte[] byteHMAC = null;
        try {
            byte[] dataBytes = data.getBytes(UTF8);
            // The trailing '&' on the key is part of this signing rule; removing it changes every
            // signature getSign produces.
            byte[] keyBytes = (key + "&").getBytes(UTF8);
            SecretKeySpec secretkey = new SecretKeySpec(keyBytes, HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(secretkey);
            byteHMAC = mac.doFinal(dataBytes);
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }

        return byteHMAC;
    }

    /**
     * Turns the raw 20-byte HMAC into Base64 text; its input comes straight from getHmacSHA1,
     * which is null after a failure.
     */
    private static String getSign(byte[] byteHMAC) {
        // Do BASE64 Encode for byteHMAC
        return new String(BASE64EncoderStream.encode(byteHMAC));
    }

    public static String getSign(String appID, String json, String ext, String appKey) {

        // Example: appID "a", json "{}" and ext "e" sign the string a&{}&e with key appKey + "&".
        byte[] hmacSHA1 = getHmacSHA1(appID + "&" + json + "&" + ext, appKey);

        return getSign(hmacSHA1);

    }

    public static String getSign(String json, String appKey) {

        byte[] hmacSHA1 = getHmacSHA1(json, appKey);

        return getSign(hmacSHA1);

    }

    public static String getSign16(String data, String key) {
        String signReldata = "";
        try {
            byte[] dataBytes = data.getBytes(UTF8);
            byte[] keyBytes = key.getBytes(UTF8);
            SecretKeySpec secretkey = new SecretKeySpec(keyBytes, HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(secretkey);
            byte[] bytesReldata = mac.doFinal(dataBytes);
            // The hex string has two characters per byte, so a 20-byte HMAC-SHA1 digest gives 40
            // characters.
            signReldata = bytesToHexString(bytesReldata).toLowerCase();
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }

        return signReldata;
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null rather than an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps the signed byte to 0..255, so -1 becomes "ff" rather than
            // "ffffffff"; values below 16 get a leading 0, so 10 becomes "0a".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
