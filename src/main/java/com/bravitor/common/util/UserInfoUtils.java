/*
 * Reads and writes small text files and an account image under an app folder. External storage is
 * used when it is mounted, otherwise the app's internal files directory. getUserInfoPath,
 * getUdidInfoPath and getUdidInfo pick the base directory the same way and create missing
 * directories. The readers join all lines without separators and return an empty string for a
 * missing, unreadable or failing file. saveUserInfoBitmap draws the given account and password
 * onto a drawable, saves it as a PNG named after the account in the getUserInfoPath folder, and
 * adds it to the system gallery.
 */
package com.bravitor.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class UserInfoUtils {
    /**
     * fileName is appended directly to the folder from getUserInfoPath, which already ends with a
     * separator.
     */
    public static String readTxtFile(Context context, String fileName) {
        String path = getUserInfoPath(context) + fileName;
        File checkFile = new File(path);
        // canRead is false for a file that does not exist, so a missing file returns here and the
        // exists check below only sees readable files.
        if (!checkFile.canRead()) {
            return "";
        }
        if (checkFile.exists()) {
            try {
                try (InputStream inputStream = new FileInputStream(checkFile)) {
                    try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
                        try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                            StringBuilder builder = new StringBuilder();

                            String content;
                            // readLine strips line terminators, so a file with the lines "ab" and
                            // "cd" returns "abcd".
                            while ((content = bufferedReader.readLine()) != null) {
                                builder.append(content);
                            }

                            return builder.toString();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("YD", String.format("读取文件(%s)异常", checkFile), e);
                return "";
            }
        }
        return "";
    }

    /**
     * Replaces the file's contents with content encoded in the platform default charset. It
     * returns false when makeFilePath gives null or the write throws.
     */
    public static boolean writeTxtToFile(String content, String filePath, String fileName) {
        File file = makeFilePath(filePath, fileName);
        if (file == null) {
            return false;
        }

        // This path is built by plain concatenation, while makeFilePath joins parent and child
        // with File, so both name the same file only when filePath ends with a separator.
        String path = filePath + fileName;
        boolean bSuccess;

        try {
            File filePathFile = new File(path);
            // The old file is deleted so no stale bytes remain past the new content. The length of
            // the now-missing file reads as 0, so the seek lands at offset 0.
            if (filePathFile.exists()) {
                filePathFile.delete();
            }
            // "rwd" mode writes file content to storage synchronously on each write.
            try (RandomAccessFile raf = new RandomAccessFile(new File(path), "rwd")) {
                raf.seek(filePathFile.length());
                raf.write(content.getBytes());
            }
            bSuccess = true;
        } catch (Exception e) {
            bSuccess = false;
            Log.e("YD", "Error on write File:" + e);
        }

        return bSuccess;
    }

    /**
     * Creates the directory and an empty file when they are missing. It returns null when the
     * directory exists but is not writable or when any step throws.
     */
    private static File makeFilePath(String filePath, String fileName) {
        try {
            File fPath = new File(filePath);
            if (fPath.exists() && !fPath.canWrite()) {
                return null;
            }
            if (!fPath.exists()) {
                fPath.mkdirs();
            }

            File file = new File(filePath, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            return file;
        } catch (Exception e) {
            Log.e("YD", String.format("make file(%s - %s) exception", filePath, fileName), e);
        }
        return null;
    }


    /**
     * 保存账号Bitmap到本地
     *
     * @param account 账号
     * @param pwd     密码
     */
    public static void saveUserInfoBitmap(Activity activity, String account, String pwd) {
        // Without the external storage write permission, the method returns without saving or
        // reporting anything.
        boolean havePermission = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!havePermission) {
            return;
        }

        Bitmap bitmapSrc = BitmapFactory.decodeResource(activity.getResources(), ResUtils.getDrawable("yd_account"));
        // Bitmaps decoded from resources may be immutable, so a mutable ARGB_8888 copy is made for
        // the Canvas to draw on.
        Bitmap bitmap = bitmapSrc.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //画笔颜色为黑色 
        paint.setColor(Color.BLACK);
        //设置style 
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(50);
        paint.setAntiAlias(true);
        //文字居中
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is centred on x = 750, at baselines 500 through 1000 in 100-pixel steps, with
        // 50-pixel text. Anything outside the drawable's bounds is clipped.
        canvas.drawText(account, 750, 500, paint);
        canvas.drawText(pwd, 750, 600, paint);
        String message = activity.getResources().getString(ResUtils.getString("yd_login_account_avoidlose"));
        canvas.drawText(message, 750, 700, paint);
        message = activity.getResources().getString(ResUtils.getString("yd_login_account_contact_us"));
        canvas.drawText(message, 750, 800, paint);
        message = activity.getResources().getString(ResUtils.getString("yd_login_account_wechat"));
        canvas.drawText(message, 750, 900, paint);
        message = activity.getResources().getString(ResUtils.getString("yd_login_account_qq"));
        canvas.drawText(message, 750, 1000, paint);

        File file;
        String path = getUserInfoPath(activity);
        try {
            // The file is named after the account, so saving again for the same account overwrites
            // the earlier image.
            file = new File(path + account + ".png");
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }

            //插入系统相册
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), account + ".png", null);
        } catch (IOException e) {
            Log.e("YD", String.format("handle file(%s - %s) exception", path, account), e);
        }

        // The media scan broadcast for the storage root is sent even when the save above failed.
        String sdRoot = Environment.getExternalStorageDirectory().getPath();
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + sdRoot)));
    }

    /**
     * The path ends with a separator so callers can append file names directly, as readTxtFile and
     * saveUserInfoBitmap do.
     */
    public static String getUserInfoPath(Context context) {
        String path;
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/yd_acc_folder/";
        } else {
            path = context.getFilesDir().getAbsolutePath() + "/yd_acc_folder/";
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * name is appended without a separator, so it must start with one. The whole resulting path is
     * created as a directory.
     */
    public static String getUdidInfoPath(Context context, String name) {
        String path;
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + name;
        } else {
            path = context.getFilesDir().getAbsolutePath() + name;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * subDir is appended to the base directory and fileName to subDir, so subDir needs both a
     * leading and a trailing separator. The directory is created even when the file then turns out
     * to be missing, in which case an empty string is returned.
     */
    public static String getUdidInfo(Context context, String subDir, String fileName) {
        String path;
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + subDir;
        } else {
            path = context.getFilesDir().getAbsolutePath() + subDir;
        }
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File targetFile = new File(path + fileName);
        if (!targetFile.exists() || !targetFile.canRead()) {
            return "";
        }
        try {
            try (InputStream inputStream = new FileInputStream(targetFile)) {
                try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
                    try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                        StringBuilder builder = new StringBuilder();

                        String content;
                        while ((content = bufferedReader.readLine()) != null) {
                            builder.append(content);
                        }

                        return builder.toString();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("YD", String.format("读取文件(%s)异常", targetFile), e);
            return "";
        }
    }
}
