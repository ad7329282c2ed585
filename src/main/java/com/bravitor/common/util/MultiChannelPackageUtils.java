/*
 * Resolves the app's distribution channel from a config value or from the name of a marker entry
 * inside the installed APK, and reads string meta-data from the manifest; errors are logged and
 * replaced by fallback values.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bravitor.common.YdConfigUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MultiChannelPackageUtils {
    public static String getChannelFromMeta() {
        return YdConfigUtil.getStringValueInConfig("CHANNEL");
    }


    /**
     * 从APK中META-INF/YDChannel_xxx文件名读取渠道号.读取失败返回"error".
     */
    public static String getChannelFromMeta(Context context) {
        String channel = "";
        String fallback = "";
        final String META_FLAG = "META-INF/YDChannel_";
        String sourceDir = context.getApplicationInfo().sourceDir;
        try {
            // The archive is closed even when the loop breaks at the first matching entry.
            try (ZipFile zipfile = new ZipFile(sourceDir)) {
                Enumeration<?> entries = zipfile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry element = (ZipEntry) entries.nextElement();
                    String entryName = element.getName();
                    if (entryName.startsWith(META_FLAG)) {
                        channel = entryName;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            Log.e("YD", String.format("读取文件(%s)异常", sourceDir), e);
            // Distinguishes an unreadable APK from a missing marker, which yields an empty result.
            fallback = "error";
        }
        String[] split = channel.split("_");
        // Keeps the text after the first underscore: "META-INF/YDChannel_a_b" gives "a_b"; with no
        // match or nothing after it, split has one element, so the fallback is returned.
        return split.length >= 2 ? channel.substring(split[0].length() + 1) : fallback;
    }

    /**
     * 获取AndroidManifest文件中的自定义key的值.出错时返回空字符串.
     *
     * @return String
     */
    public static String getStringMetaData(Context context, String key) {
        String res = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A null metaData throws and is caught, leaving res empty.
            res = appInfo.metaData.getString(key);
        } catch (Exception e) {
            Log.e("YD","getStringMetaData Exception", e);
        }
        return res;
    }
}
