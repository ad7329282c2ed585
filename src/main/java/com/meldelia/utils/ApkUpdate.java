/*
 * Downloads an APK named in a JSON request from Lua, reports download progress to a Lua callback
 * and then opens the system package installer. setActivity must run first, because the permission
 * request and the settings screen both use the stored activity. downloadApk saves the request in
 * static fields and asks for storage permission; when it is granted, preInstallApk downloads on a
 * background thread and then calls installApk. On Android O and later, if installing unknown apps
 * is not yet allowed, the settings screen opens, and onActivityResult retries using
 * installApkFile.
 */
package com.meldelia.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.RuntimeRationale;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpdate {


    /**
     * saveUrl, saveLuaCallFunc and saveApkName carry the request across the asynchronous
     * permission callback; a later downloadApk call overwrites them before preInstallApk copies
     * them.
     */
    private static String saveUrl = "";

    /**
     * Lua function handle; 0 means no callback, and callLuaOnGLThread and relaseLuaFunction then
     * do nothing.
     */
    private static int saveLuaCallFunc = 0;

    private static String saveApkName = "";

    /**
     * Remembers the downloaded file so onActivityResult can start the install again after the user
     * returns from the settings screen.
     */
    public static File installApkFile;

    private static final String APP_FOLDER = "youai";

    private static Activity s_activity;

    private static final String Tag = "cocos2d-x debug info";

    /**
     * Request code that onActivityResult matches to recognise the return from the unknown-sources
     * settings screen.
     */
    private static final int INSTALL_PERMISSION_REQUEST = 10010;

    public static void setActivity(Activity act) {
        s_activity = act;
    }

    public static void downloadApk(String jsonparam, final int luaCallbackFunc) {
        String url = "";
        try {
            JSONObject json = new JSONObject(jsonparam);
            JSONArray names = json.names();

            Bundle bundle = new Bundle();
            for (int i = 0; i < names.length(); ++i) {
                bundle.putString(names.getString(i), json.getString(names.getString(i)));
            }

            url = bundle.getString("url");

            saveApkName = bundle.getString("apkName") == null ? "default.apk" : bundle.getString("apkName");

            saveLuaCallFunc = luaCallbackFunc;
            saveUrl = url;
            checkInstallPermission();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Requests the storage permission group; preInstallApk runs only once it is granted. On a
     * denial that the system can still ask about, the request is started again from the UI thread,
     * so the user is asked repeatedly until they grant it or deny it permanently.
     */
    public static void checkInstallPermission() {
        AndPermission.with(s_activity)
                .runtime()
                .permission(Permission.Group.STORAGE)
                .rationale(new RuntimeRationale())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        preInstallApk();
                    }
                }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                // asked again only while the system can still ask the user
                if (AndPermission.hasAlwaysDeniedPermission(s_activity, data)) {
                    return;
                }
                s_activity.runOnUiThread(new Runnable() {
                    public void run() {

                        checkInstallPermission();
                    }
                });
            }
        }).start();

    }


    /**
     * Nothing happens unless downloadApk has saved a non-empty URL and name. The statics are
     * copied into finals so the background thread keeps the values from this moment, even if they
     * are overwritten later.
     */
    public static void preInstallApk() {
        if (saveUrl.isEmpty() || saveApkName.isEmpty()) {
            return;
        }
        final String apkName = saveApkName;
        final String url = saveUrl;
        final int luaCallbackFunc = saveLuaCallFunc;


        // Network and file work run on a new thread, away from the UI thread.
        Thread t = new Thread(null, new Runnable() {
            public void run() {


                String state = Environment.getExternalStorageState();

                // Falls back to the download cache directory when external storage is not mounted.
                File root = state.equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory() : Environment.getDownloadCacheDirectory();
                File dir = new File(root + File.separator + APP_FOLDER);

                if (!dir.exists()) {
                    // mkdir creates only the last directory level, and its result is not checked;
                    // a failure shows up later as an exception when the file is opened.
                    dir.mkdir();
                }

                File apkFile = new File(dir, apkName);

                // A separate File for the same path, kept so onActivityResult can reinstall
                // without this thread.
                installApkFile = new File(dir, apkName);

                boolean downloadSuccess = downloadApkInBackground(url, apkFile, luaCallbackFunc);
                if (downloadSuccess) {

                    // On success, no explicit completion message is sent; the last progress event
                    // (100 when the length is known) is the final callback before release.
                    relaseLuaFunction(luaCallbackFunc);

                    installApk(apkFile);
                } else {

                    // On failure, Lua receives {"connect":"false"}, and the handle is released
                    // afterwards because both are queued to the GL thread in this order.
                    JSONObject param = new JSONObject();

                    Map<String, String> m = new HashMap<String, String>();
                    m.put("connect", "false");
                    Set<Map.Entry<String, String>> set = m.entrySet();
                    Iterator<Map.Entry<String, String>> it = set.iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        try {
                            param.put(entry.getKey(), entry.getValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                    callLuaOnGLThread(luaCallbackFunc, param);
                    relaseLuaFunction(luaCallbackFunc);
                }
            }
        });
        t.start();

    }

    public static void installApk(File apkFile) {
        if (null == apkFile || !apkFile.exists()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(Cocos2dxActivity.getContext(), Cocos2dxActivity.getContext().getPackageName() + ".fileprovider", apkFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hashInstallPermission = Cocos2dxActivity.getContext().getPackageManager().canRequestPackageInstalls();
                if (!hashInstallPermission) {
                    startInstallPermissionSettingActivity();
                    return;
                }
            }


        } else {
            // Only the pre-N path sets NEW_TASK; setFlags replaces any flags rather than adding to
            // them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(apkFile);
        }
        Log.d("cocos2d-x debug info", "【Uri】" + uri);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        Cocos2dxActivity.getContext().startActivity(intent);
    }

    //松开手机管理权限
    public static void startInstallPermissionSettingActivity() {
        // Started through s_activity, so the result arrives at that activity with
        // INSTALL_PERMISSION_REQUEST.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        //注意这个是8.0新API
        s_activity.startActivityForResult(intent, INSTALL_PERMISSION_REQUEST);
    }

    //从设置回来: 已允许安装就接着安装
    public static void onActivityResult(int requestCode) {
        // Retries only when the code matches and the permission is now granted; otherwise nothing
        // happens until another download request.
        if (requestCode == INSTALL_PERMISSION_REQUEST && Cocos2dxActivity.getContext().getPackageManager().canRequestPackageInstalls()) {
            installApk(installApkFile);
        }
    }


    /**
     * Makes a GET with a 30-second read timeout; any status other than 200 returns false without
     * an exception. The body is streamed in 1 KB chunks to apkFile, and any exception is logged
     * and gives false.
     */
    public static boolean downloadApkInBackground(String urlString, File apkFile, final int luaCallbackFunc) {

        boolean result = false;
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            Log.d(Tag, "connect to url");
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                FileOutputStream fos = new FileOutputStream(apkFile);
                int count = 0;
                byte buf[] = new byte[1024];
                int prePro = -1;
                do {
                    int numRead = is.read(buf);
                    if (numRead == -1) {
                        break;
                    }
                    count = count + numRead;
                    // Integer percentage of the content length. For example, with length
                    // 2,048,000, count 20,480 gives 1. If the length is unknown (-1), it stays 0
                    // throughout.
                    int nowPro = length > 0 ? (int) (100.0 * count / length) : 0;
                    fos.write(buf, 0, numRead);


                    // Sends an event only when the percentage changes. Since prePro starts at -1,
                    // the first chunk always reports; with an unknown length that is the only
                    // event.
                    if (prePro != nowPro) {

                        JSONObject param = new JSONObject();

                        Map<String, String> m = new HashMap<String, String>();
                        m.put("progress", String.valueOf(nowPro));
                        // Progress and size are sent as strings, for example
                        // {"progress":"1","fileSize":"2048000"}.
                        m.put("fileSize", String.valueOf(length));
                        Set<Map.Entry<String, String>> set = m.entrySet();
                        Iterator<Map.Entry<String, String>> it = set.iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> entry = it.next();
                            param.put(entry.getKey(), entry.getValue());
                        }


                        callLuaOnGLThread(luaCallbackFunc, param);
                    }
                    prePro = nowPro;
                } while (true);
                fos.flush();
                fos.close();
                is.close();
                result = true;
            }
        } catch (Exception e) {
            Log.e("cocos2d-x debug info", "downloadFile catch Exception:", e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same streaming and throttling as downloadApkInBackground, but through Apache HttpClient. No
     * status code is checked, so any response body is written to the file. It reports
     * "downFileSize" as the bytes received so far instead of the total size.
     */
    public static boolean downloadApkInBackground1(String urlString, File apkFile, final int luaCallbackFunc) {

        Log.d(Tag, urlString);
        Log.d(Tag, apkFile.getPath());

        boolean result = false;
        try {


            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(urlString);
            HttpResponse response = client.execute(get);

            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();

            if (is != null) {
                FileOutputStream fos = new FileOutputStream(apkFile);
                // The long content length is narrowed to int; it is negative when the server gives
                // no length, which keeps the percentage at 0.
                int totalSize = (int) entity.getContentLength();

                int count = 0;
                byte buf[] = new byte[1024];
                int prePro = -1;
                do {
                    int numRead = is.read(buf);
                    if (numRead == -1) {
                        break;
                    }
                    count = count + numRead;
                    //这里我们都是把显示的下载数据转化成百分比,当然，你可以改动，显示你需要每一块下载到的数据大小
                    int nowPro = totalSize > 0 ? (int) (100.0 * count / totalSize) : 0;

                    fos.write(buf, 0, numRead);
                    if (prePro != nowPro) {

                        JSONObject param = new JSONObject();

                        Map<String, String> m = new HashMap<String, String>();
                        m.put("progress", String.valueOf(nowPro));
                        m.put("downFileSize", String.valueOf(count));
                        Set<Map.Entry<String, String>> set = m.entrySet();
                        Iterator<Map.Entry<String, String>> it = set.iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> entry = it.next();
                            param.put(entry.getKey(), entry.getValue());
                        }


                        callLuaOnGLThread(luaCallbackFunc, param);
                    }

                    prePro = nowPro;
                } while (true);
                fos.flush();
                fos.close();
                is.close();
                result = true;
            }
        } catch (Exception e) {
            Log.e("cocos2d-x debug info", "downloadFile catch Exception:", e);
            e.printStackTrace();
        }
        return result;
    }

    //call lua function on the GL thread.
    public static void callLuaOnGLThread(final int luaCallbackFunc, JSONObject param) {
        // The JSON is serialised on the calling thread, and the bridge call is queued to the
        // cocos2d-x GL thread, where the Lua callbacks run.
        if (luaCallbackFunc != 0) {
            final String jsonData = param.toString();


            ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("cocos2d-x debug info", jsonData);
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunc, jsonData);
                }
            });
        }
    }

    /**
     * Releases the handle on the GL thread, queued after any earlier callLuaOnGLThread posts;
     * callers must not use the handle after this.
     */
    public static void relaseLuaFunction(final int luaCallbackFunc) {
        if (luaCallbackFunc != 0) {

            ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunc);
                }
            });
        }
    }

}
