/*
 * Drives the SDK's start-up for a host app against a remote service, using one lazily created
 * singleton. initChannel stores the app id and key in static fields and asks the server for a
 * channel id. Its handler saves a channel and then calls initSDK, so initSDK runs only after that
 * reply or failure arrives. initSDK sends register-limit, update-check and, for a device not yet
 * marked active, activation requests. Each reply comes to a main-looper handler that writes its
 * result to shared preferences. An update reply may open a download dialog, and its download
 * callbacks pass the saved APK to the system package installer.
 */
package com.bravitor.user.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bravitor.common.listener.DownloadListener;
import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.net.DownloadTask;
import com.bravitor.common.net.ErrorCode;
import com.bravitor.common.util.DeviceUtils;
import com.bravitor.common.util.MultiChannelPackageUtils;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.UserInfoUtils;
import com.bravitor.common.util.YDLogger;
import com.bravitor.user.YdUser;
import com.bravitor.user.net.YdUserHttpUsage;
import com.bravitor.user.ui.BoxDialog;
import com.bravitor.user.ui.DownloadDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

import org.json.JSONObject;

public class YdAccount {

    /**
     * Set true once initSDK has sent its requests without throwing, and again by any parsed
     * activation or role reply. Set false only when initSDK throws.
     */
    public static boolean isInitSucc = false;
    /**
     * Dialog built by the latest showDownlownDialog call; every downloadListener callback updates
     * it, so a download must only start after that dialog exists.
     */
    public DownloadDialog myDialog;
    /**
     * Filled by initChannel and sent with every later request; until then both keys hold empty
     * strings.
     */
    public static String APPID = "";
    public static String DEVELOPER_KEY = "";
    /**
     * Kept so the retry button in downloadListener.onFailed can restart the same download.
     */
    public String mDownloadUrl;
    /**
     * Last downloaded file; the install buttons reuse it after the first installer launch.
     */
    private Uri mUri;

    /**
     * Handles both the activation reply and createRole's reply. A success status persists
     * is_device_active, so initSDK skips activation on later launches. Any other parsed status
     * still sets isInitSucc; a parse error leaves it unchanged.
     */
    private HttpResponseHandler initSDKListener = new HttpResponseHandler(Looper.getMainLooper()) {

        @Override
        public void onSuccess(String content) {
            Log.e("YD", "response:" + content);
            try {
                JSONObject json = new JSONObject(content);
                int statusCode = json.getInt("statusCode");
                if (statusCode == ErrorCode.SUCCESS_CODE) {
                    SharedPreferencesUtil.setBooleanValue("is_device_active", true);
                    isInitSucc = true;
                } else {
                    isInitSucc = true;
                }
            } catch (Exception e) {
                Log.e("YD", "Bravitor Pay initSDK failure", e);
            }
        }

        @Override
        public void onFailure(int errorNo) {
            Log.e("YD", "Bravitor Pay initSDK onFailure errorCode:" + errorNo);
        }

        @Override
        public void onStart() {
        }
    };

    /**
     * Every outcome (channel found, empty channel, non-success status, parse exception, network
     * failure) ends in initSDK, so start-up continues even when the server supplies no channel.
     */
    private HttpResponseHandler channelListener = new HttpResponseHandler(Looper.getMainLooper()) {

        @Override
        public void onSuccess(String content) {
            Log.e("YD", "response:" + content);
            try {
                JSONObject json = new JSONObject(content);
                int statusCode = json.getInt("statusCode");
                if (statusCode == ErrorCode.SUCCESS_CODE) {
                    JSONObject contentJson = json.getJSONObject("content");
                    String channelId = contentJson.getString("channelId");
                    if (!TextUtils.isEmpty(channelId)) {
                        Log.e("YD", "channelId:" + channelId);
                        SharedPreferencesUtil.setStringValue("channelId", channelId);
                    } else {
                        // An empty server channel falls back to the manifest value, as a bad
                        // status does.
                        setLocalChannelId();
                    }
                } else {
                    setLocalChannelId();
                }
                initSDK();
            } catch (Exception e) {
                // A malformed reply, for example one without "content", reaches initSDK without
                // any channel written by this handler.
                initSDK();
                Log.e("YD", "Bravitor Pay initSDK failure", e);
            }
        }

        @Override
        public void onFailure(int errorNo) {
            Log.e("YD", "Bravitor Pay initSDK onFailure errorCode:" + errorNo);
            setLocalChannelId();
            initSDK();
        }

        @Override
        public void onStart() {
        }
    };

    /**
     * Stores the server's oneRegisterSwitch as the int "limit_register". A non-success status or a
     * failure leaves the previously stored value in place.
     */
    private HttpResponseHandler registLimitSDKListener = new HttpResponseHandler(Looper.getMainLooper()) {

        @Override
        public void onSuccess(String content) {
            Log.e("YD", "limitRegister: " + content);
            try {
                JSONObject json = new JSONObject(content);
                int statusCode = json.getInt("statusCode");
                if (statusCode == ErrorCode.SUCCESS_CODE) {
                    JSONObject contentJson = json.getJSONObject("content");
                    SharedPreferencesUtil.setIntValue("limit_register", contentJson.getInt("oneRegisterSwitch"));
                }
            } catch (Exception e) {
                Log.e("YD", "limitRegister failure", e);
            }
        }

        @Override
        public void onFailure(int errorNo) {
            Log.e("YD", "Bravitor Pay initSDK onFailure errorCode:" + errorNo);
        }

        @Override
        public void onStart() {
        }
    };

    /**
     * updateSwitch 1 shows the update dialog on every reply. Any other value shows it at most once
     * per calendar day: showing records today's date through setActiveTime, so a second reply on
     * the same day makes compareDate return true and is skipped, while the next day it shows
     * again.
     */
    private HttpResponseHandler downloadSDKListener = new HttpResponseHandler(Looper.getMainLooper()) {

        @Override
        public void onSuccess(String content) {
            Log.e("YD", "downloadSDKListener: " + content);
            try {
                JSONObject json = new JSONObject(content);
                int statusCode = json.getInt("statusCode");
                if (statusCode == ErrorCode.SUCCESS_CODE) {
                    JSONObject contentJson = json.getJSONObject("content");
                    String updateUrl = contentJson.getString("updateUrl");
                    int updateSwitch = contentJson.getInt("updateSwitch");
                    String versionDesc = contentJson.getString("versionDesc");
                    if (updateSwitch == 1) {
                        showDownlownDialog(versionDesc, updateUrl, updateSwitch);
                    } else {
                        if (!compareDate()) {
                            showDownlownDialog(versionDesc, updateUrl, updateSwitch);
                        }
                    }
                } else {
                    //如果服务返回没有升级extra，删除已下载的文件
                    deleteApk();
                }
            } catch (Exception e) {
                Log.e("YD", "downloadSDKListener failure", e);
            }
        }

        @Override
        public void onFailure(int errorNo) {
            Log.e("YD", "Bravitor Pay initSDK onFailure errorCode:" + errorNo);
        }

        @Override
        public void onStart() {

        }
    };

    /**
     * Moves myDialog through the progress, retry and install states as the DownloadTask reports
     * back.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onProgress(int progress) {
            myDialog.setDownloadProgress("正在下载:" + progress + "%，请勿退出");
        }

        @Override
        public void onFailed() {
            myDialog.reSetTitle("下载失败，请检查网络");
            myDialog.setDownloadProgress("点击重试");
            // The retry button starts a fresh DownloadTask for mDownloadUrl with this same
            // listener, so a retry gets the same callbacks.
            myDialog.setOnInstallListener(new DownloadDialog.onInstallListener() {
                @Override
                public void onInstallOnclick() {
                    DownloadTask downloadTask = new DownloadTask(YdUser.ydActivity, downloadListener);
                    downloadTask.execute(mDownloadUrl);
                }
            });
        }

        // A cancelled download still receives a path. The installer is launched on it, and the
        // button is turned into an install action.
        @Override
        public void onCanceled(Uri path) {
            mUri = path;
            installGame(path);
            myDialog.setDownloadProgress("立即更新");
            myDialog.setOnInstallListener(new DownloadDialog.onInstallListener() {
                @Override
                public void onInstallOnclick() {
                    installGame(mUri);
                }
            });
        }

        @Override
        public void onSuccess(Uri path) {
            // The path is saved before launching the installer, so if the user backs out of the
            // installer the button can launch it again.
            mUri = path;
            myDialog.reSetTitle("下载完成");
            myDialog.setDownloadProgress("安装新版本");
            myDialog.setOnInstallListener(new DownloadDialog.onInstallListener() {
                @Override
                public void onInstallOnclick() {
                    installGame(mUri);
                }
            });
            installGame(path);
        }
    };

    public static YdAccount getInstance() {
        // Holder-class idiom: the class loader creates OBJ on the first call, lazily and once,
        // without explicit locking.
        return AccountObjHolder.OBJ;
    }

    private static final class AccountObjHolder {
        private static final YdAccount OBJ = new YdAccount();
    }

    private YdAccount() {
    }

    private void setLocalChannelId() {
        // Uses the channel from the manifest meta-data, or "yd" when it is empty.
        String channelId = MultiChannelPackageUtils.getChannelFromMeta(YdUser.ydActivity);
        if (channelId.isEmpty()) {
            SharedPreferencesUtil.setStringValue("channelId", "yd");
        } else {
            SharedPreferencesUtil.setStringValue("channelId", channelId);
        }
    }

    public void initChannel(Context context, String appId, String developerKey) {
        // Any missing argument stops here before any request is sent, so initSDK is never reached
        // on this path.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(developerKey) || context == null) {
            Log.e("YD", "支付SDK初始化失败，请检测传入参数是否为空");
            return;
        }
        APPID = appId;
        DEVELOPER_KEY = developerKey;

        try {
            YdUserHttpUsage.getChannelId(appId, developerKey, channelListener);
        } catch (Exception e) {
            Log.e("YD","exception", e);
        }
    }

    public void setUdid() {
        // Reads the id stored in the y_yddid file under /Android/qsdb/. When it is empty, a fresh
        // device UUID is generated and written there, so later calls find and keep the same value.
        String udid = UserInfoUtils.getUdidInfo(YdUser.ydActivity, "/Android/qsdb/", "y_yddid");
        Log.d("YD", "y_yddid:" + udid);
        if (TextUtils.isEmpty(udid)) {
            String myUdid = DeviceUtils.getDeviceUUID();
            Log.d("YD", "y_yddid myUdid:" + myUdid);

            UserInfoUtils.writeTxtToFile(myUdid, UserInfoUtils.getUdidInfoPath(YdUser.ydActivity, "/Android/qsdb/"), "y_yddid");
        }
    }

    public void initSDK() {
        Log.d("YD", "reYunAppKey channeId: " + YdAccount.getInstance().getChannelInfo());
        YDLogger.traceLogging();
        try {
            // These requests are asynchronous: the lines after them run before any reply arrives,
            // and each reply lands in its handler on the main looper.
            YdUserHttpUsage.getRegistLimit(APPID, DEVELOPER_KEY, registLimitSDKListener);
            YdUserHttpUsage.getDownloadUrl(APPID, DEVELOPER_KEY, PackageUtils.getLocalChannelId(), PackageUtils.getVersionCode(), downloadSDKListener);
            // Activation is requested only for a device not yet marked active. On those runs, an
            // empty stored account_password is also restored from the y_uid file when that file
            // has text.
            if (!SharedPreferencesUtil.getBooleanValue("is_device_active", false)) {
                YdUserHttpUsage.initSDK(APPID, DEVELOPER_KEY, initSDKListener);
                String accountPassword = SharedPreferencesUtil.getStringValue("account_password", "");
                if (TextUtils.isEmpty(accountPassword)) {
                    String accountPassworGame = UserInfoUtils.readTxtFile(YdUser.ydActivity, "y_uid");
                    if (!TextUtils.isEmpty(accountPassworGame)) {
                        SharedPreferencesUtil.setStringValue("account_password", accountPassworGame);
                        Log.d("YD", "account:" + accountPassword);
                    }
                }
            }
            // Set as soon as the requests are queued, not when they succeed.
            isInitSucc = true;
        } catch (Exception e) {
            isInitSucc = false;
            Log.e("YD", "exception", e);
        }
        // Android 9 (API 28) and above only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeAndroidPDialog();
        }
    }

    /**
     * 获取扩展信息
     */
    public String getExtInfo() {
        return PackageUtils.buildExt();
    }

    /**
     * 获取渠道Id
     */
    public String getChannelInfo() {
        return PackageUtils.getChannelId();
    }

    /**
     * Android P block hidden api
     */
    private void closeAndroidPDialog() {
        // The two reflective steps sit in separate try blocks, so a failure in the first still
        // lets the second run. The second step sets ActivityThread's mHiddenApiWarningShown to
        // true on the current thread object.
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
    }

    public void createRole(String userId, String roleInfo) {
        // The reply goes to initSDKListener, so a success status here also marks the device
        // active.
        YdUserHttpUsage.onEventCreateRole(APPID, DEVELOPER_KEY, userId, roleInfo, initSDKListener);
    }

    public void installGameDialog(String versionDesc, final int updateSwitch) {
        // The resource package name is set before the dialog is built, as showDownlownDialog also
        // does. Both buttons of this dialog only dismiss it.
        ResUtils.setPkgName("com.bravitor.user.basic");
        final BoxDialog myDialog = new BoxDialog(YdUser.ydActivity);
        Window dialogWindow = myDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setTitle("发现新版本，现在更新？");
        myDialog.setMessage(versionDesc);
        myDialog.setYesOnclickListener("确认", new BoxDialog.onYesOnclickListener() {

            @Override
            public void onYesOnclick() {
                myDialog.dismiss();
            }
        });
        myDialog.setNoOnclickListener("取消", new BoxDialog.onNoOnclickListener() {

            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    private void installGame(Uri uri) {
        // Opens the file with the APK MIME type. NEW_TASK is needed because the intent may start
        // outside the activity's own task, and the URI permission flags let the installer read a
        // content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        YdUser.ydActivity.startActivity(intent);
    }

    public void showDownlownDialog(String versionDesc, final String downloadUrl, final int updateSwitch) {
        // The date is recorded before showing, which is what limits optional updates to one prompt
        // per day in compareDate.
        setActiveTime();
        mDownloadUrl = downloadUrl;
        ResUtils.setPkgName("com.bravitor.user.basic");
        myDialog = new DownloadDialog(YdUser.ydActivity, updateSwitch);
        Window dialogWindow = myDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setTitle("发现新版本，现在更新?");
        myDialog.setMessage(versionDesc);
        // Confirming starts a DownloadTask whose progress and result come back through
        // downloadListener and update myDialog.
        myDialog.setYesOnclickListener(new DownloadDialog.onYesOnclickListener() {

            @Override
            public void onYesOnclick() {
                DownloadTask downloadTask = new DownloadTask(YdUser.ydActivity, downloadListener);
                downloadTask.execute(downloadUrl);
            }
        });
        myDialog.setNoOnclickListener(new DownloadDialog.onNoOnclickListener() {

            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    public boolean compareDate() {
        // Returns true only when a stored year, month and day all exist (non-zero) and equal
        // today. Month gets +1 to match the 1-based value setActiveTime writes. Example: with
        // nothing stored, all three reads return 0, the result is false, and the update dialog is
        // shown.
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH) + 1;
        int currentDay = c.get(Calendar.DAY_OF_MONTH);

        int objectYear = SharedPreferencesUtil.getIntValue("year", 0);
        int objectMonth = SharedPreferencesUtil.getIntValue("month", 0);
        int objectDay = SharedPreferencesUtil.getIntValue("day", 0);
        if (objectYear != 0 && objectMonth != 0 && objectDay != 0) {
            //版本更新弹框忽略，一天只弹一次
            if (objectYear == currentYear && objectMonth == currentMonth && objectDay == currentDay) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void setActiveTime() {
        Calendar c = Calendar.getInstance();
        // Month is stored 1-based (Calendar.MONTH + 1), the same convention compareDate reads
        // back.
        SharedPreferencesUtil.setIntValue("year", c.get(Calendar.YEAR));
        SharedPreferencesUtil.setIntValue("month", c.get(Calendar.MONTH) + 1);
        SharedPreferencesUtil.setIntValue("day", c.get(Calendar.DAY_OF_MONTH));
    }

    private void deleteApk() {
        // Removes every file in the app's external "download" directory whose name contains
        // ".apk". It is reached when the server reports no update, clearing earlier downloads.
        String dirPath = YdUser.ydActivity.getExternalFilesDir("download").getAbsolutePath();
        File dir = new File(dirPath);
        for (File file : dir.listFiles()) {
            if (file.getName().contains(".apk")) {
                Log.e("YD", "contains .apk" + file.getName());
                file.delete();
            }
        }
    }
}
