/*
 * Sends log messages to logcat and, when tracing is on, appends them to a marker file at the
 * external storage root. Tracing stays off until traceLogging() is called and finds that file
 * ("YdAccount.tag"), which then also serves as the log file. Turning tracing on also turns on
 * debug. user always writes to logcat, while self follows the two flags.
 */
package com.bravitor.common.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class YDLogger {
    /**
     * Public switch for self's logcat output. traceLogging() can set it to true but never clears
     * it.
     */
    public static boolean debug = false;

    public static void user(String message) {
        Log.d("YD", message);
    }

    public static void self(String message) {
        // 本地logcat输出
        if (debug) {
            Log.d("YD", message + " ");
        }

        // 日志输出到sd卡
        if (traceLogging) {
            appendLog2File(message + " ");
        }
    }

    // 写入日志到本地文件
    private static void appendLog2File(String message) {
        // 得到sd卡路径
        String sdPath = getSDPath();

        if (TextUtils.isEmpty(sdPath)) {
            return;
        }

        // 打点时间
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm:ss:SSS", Locale.CHINA);
        String dateString = simpleDateFormat.format(new Date());

        StringBuilder builder = new StringBuilder();
        // Each entry is the timestamp, four spaces, YD, four spaces, the message and a newline.
        builder.append(dateString).append("    ").append("YD").append("    ").append(message).append("\n");


        FileWriter fileWriter = null;
        try {
            // The file is opened in append mode so earlier entries are kept. The close in finally
            // covers the case where write throws before the first close.
            fileWriter = new FileWriter(sdPath + File.separator + BEHIND_DOOR_TAG, true);
            fileWriter.write(builder.toString());
            fileWriter.close();
        } catch (Exception ignored) {
        } finally {
            if (null != fileWriter) {
                try {
                    fileWriter.close();
                } catch (Exception ignored1) {
                }
            }
        }
    }

    /**
     * Must be called before any file logging happens. The flag is recomputed on every call, so
     * deleting the marker file and calling again turns file output off.
     */
    public static void traceLogging() {
        // debug模式,首先检测sd卡,当卡不存在时立即关闭日志功能
        if (TextUtils.isEmpty(getSDPath())) {
            traceLogging = false;
            return;
        }

        File file = new File(getSDPath() + File.separator + BEHIND_DOOR_TAG);

        if (file.exists()) {
            traceLogging = true;
            debug = debug || traceLogging;
            return;
        }

        YDLogger.traceLogging = false;
    }

    private static String getSDPath() {
        File sdDir = null;

        // 判断sd卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

        if (sdCardExist) {
            // 获取SD卡根目录
            sdDir = Environment.getExternalStorageDirectory();
        }

        if (null != sdDir) {
            return sdDir.toString();
        }

        return "";
    }

    /**
     * Written only by traceLogging(), and false until then.
     */
    private static boolean traceLogging;

    private static final String BEHIND_DOOR_TAG = "YdAccount.tag";
}
