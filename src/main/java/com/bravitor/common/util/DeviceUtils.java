/*
 * Reads device facts from Build and Settings: OS version, maker, brand, model, Android id, an
 * emulator guess and a random UUID.
 */
package com.bravitor.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceUtils {

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Any exception gives "", so callers always get a string back.
        try {
            return ObjectUtil.toStr(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 是否模拟器, 1 是, 0 否
     */
    public static int getIsSimulator(Context context) {
        String fingerprint = ObjectUtil.toStr(Build.FINGERPRINT);
        // A hit on any one of the six checks on fingerprint, model and hardware is enough. For
        // example, hardware "ranchu" gives 1 even when the fingerprint looks like a phone's.
        boolean simulator = fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || ObjectUtil.toStr(Build.MODEL).contains("Emulator") || ObjectUtil.toStr(Build.MODEL).contains("Android SDK built for")
                || ObjectUtil.toStr(Build.HARDWARE).contains("goldfish") || ObjectUtil.toStr(Build.HARDWARE).contains("ranchu");
        return simulator ? 1 : 0;
    }

    public static String getDeviceUUID() {
        // A new random value on each call, so it does not identify the device across calls.
        return UUID.randomUUID().toString();
    }
}
