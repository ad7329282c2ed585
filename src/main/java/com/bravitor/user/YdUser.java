/*
 * Adapts the account SDK to the ChannelModel interface that the host game drives. init stores the
 * app id, key, activity and callback in static fields and runs setup that depends on permissions;
 * init, login, logout and account-switch results all go back to the game through that one
 * callback. Login, logout, pause and resume are passed on to LoginSDKActivity, and role reports go
 * to YdAccount. HeartBeatReport and the other methods read the static fields that init sets, so
 * init must run before login, report, loginOut or any permission result. exit shows a confirm
 * dialog that ends the whole process.
 */
package com.bravitor.user;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bravitor.common.ChannelModel;
import com.bravitor.common.listener.YdCallBack;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.MultiChannelPackageUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.activity.YdAccount;
import com.bravitor.user.listener.YDAccountCallback;
import com.bravitor.user.listener.YDAccountModel;
import com.bravitor.user.listener.YDAccountSwitchCallback;
import com.bravitor.user.net.YdUserHttpUsage;
import com.bravitor.user.ui.BoxDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class YdUser implements ChannelModel {
    /**
     * 初始化回调
     */
    public static YdCallBack mYdCallBack;

    /**
     * 当前用户ID
     */
    public String curYdUserId;

    /**
     * The activity given to init; HeartBeatReport builds its dialogs on it, and the
     * permission-result path reuses it for channel setup.
     */
    public static Activity ydActivity;

    public static String ydAppId;

    public static String ydOpenKey;

    public PackageManager packageManager;

    public String packageName;

    /**
     * Holder idiom: INSTANCE is created when YdHolder is first loaded, on the first getInstance
     * call, and class initialization runs that only once even if several threads call at the same
     * moment.
     */
    public static YdUser getInstance() {
        return YdHolder.INSTANCE;
    }

    private static final class YdHolder {
        private static final YdUser INSTANCE = new YdUser();
    }

    private YdUser() {
    }

    @Override
    public void appOnCreate(Application application) {
        Log.i("YD", "create YD application");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Passes every activity result straight to LoginSDKActivity without filtering by request
        // code.
        LoginSDKActivity.gameActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void init(Activity activity, String appId, String appKey, YdCallBack callBack) {
        Log.e("YD","request READ_PHONE_STATE2");
        mYdCallBack = callBack;
        ydActivity = activity;
        ydAppId = appId;
        ydOpenKey = appKey;

        // Cached for the permission checks in initSDK, which runs next and reads both fields.
        packageManager = ydActivity.getPackageManager();
        packageName = ydActivity.getPackageName();
        //获取权限（如果没有权限）
        //如果设备已激活过，并且已获得权限,直接进行SDK的初始化
        initSDK(activity);

        // Registered after initSDK. The account model is not passed on, so the game only learns
        // that a switch happened.
        LoginSDKActivity.registerSwitchUserCallback(new YDAccountSwitchCallback() {
            @Override
            public void callback(YDAccountModel ydAccountModel) {
                mYdCallBack.onSwitchAccount();
            }
        });
    }

    /**
     * onInitResult(1) is sent here only when no permission dialog is shown. Otherwise it comes
     * from onRequestPermissionsResult with request code 204 or 205.
     */
    public void initSDK(Activity activity){
        // There are three outcomes. If storage is denied and the device is not marked active, both
        // permissions are requested with code 204. If storage is denied and the device is active,
        // setup runs at once with no request. If storage is granted, setup runs at once, and phone
        // state is requested with 205 only when it is missing.
        if (PackageManager.PERMISSION_DENIED == packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
                packageName)) {
            if (!SharedPreferencesUtil.getBooleanValue("is_device_active", false)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                                "android.permission.READ_PHONE_STATE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"},204);
                Log.e("YD","request READ_PHONE_STATE");
            } else {
                // Setup in this branch leaves isGetPre false, unlike the storage-granted branch
                // below.
                YdAccount.getInstance().setUdid();
                YdAccount.getInstance().initChannel(activity,ydAppId,ydOpenKey);
                mYdCallBack.onInitResult(1, "init success");
                Log.e("YD","init success");
            }
        } else {
            // The flag is set before the 205 request, so that result skips setUdid and initChannel
            // and only reports init success.
            isGetPre = true;
            YdAccount.getInstance().setUdid();
            YdAccount.getInstance().initChannel(activity,ydAppId,ydOpenKey);
            if (PackageManager.PERMISSION_DENIED == packageManager.checkPermission("android.permission.READ_PHONE_STATE", packageName)) {
                Log.e("YD","request READ_PHONE_STATE");
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.READ_PHONE_STATE"},205);
            } else {
                Log.e("YD","init success");
                mYdCallBack.onInitResult(1, "init success");
            }
        }
    }

    public void goRealName(Activity activity) {
        LoginSDKActivity.realNameAuthentication(activity, new YDAccountCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onResult(String information) {
            }

            @Override
            public void onError(int errCode, int subErrCode, String errMsg) {
            }

            @Override
            public void onSuccess(int type, YDAccountModel accountModel) {
            }
        });
    }

    @Override
    public void login(Activity activity) {
        LoginSDKActivity.login(activity, ydAppId, ydOpenKey, new YDAccountCallback() {

            @Override
            public void onSuccess(int code, YDAccountModel model) {
                // If any put throws, the remaining keys are skipped, but the partial object is
                // still sent with code 1, and curYdUserId may stay unset.
                JSONObject result = new JSONObject();
                try {
                    result.put("uid",model.uid);
                    result.put("key",model.accountName);
                    result.put("birthday",model.birthday);
                    result.put("authState",model.authState);
                    result.put("openId",model.openId);
                    result.put("channelId","BRAVITOR");
                    result.put("token",model.getToken());
                    result.put("sign",model.sign);
                    result.put("ts",model.ts);
                    curYdUserId = model.uid;
                } catch (JSONException e) {
                    Log.e("YD", "exception", e);
                }
                mYdCallBack.onLoginResult(1, result.toString());
            }

            @Override
            public void onResult(String result) {
            }

            @Override
            public void onError(int code, int extraCode, String msg) {
                // Failure and cancel both report 0; only the message text tells them apart.
                mYdCallBack.onLoginResult(0, "登陆失败: " + msg);
            }

            @Override
            public void onCancel() {
                mYdCallBack.onLoginResult(0, "取消登陆");
            }
        });
    }

    @Override
    public void report(Activity activity, String data) {
        Log.e("YD","submit userInfo success :"+data);
        // Saves the raw role string under role_info before sending it with the current user id;
        // the data is passed through without parsing.
        SharedPreferencesUtil.setStringValue("role_info", data);
        YdAccount.getInstance().createRole(curYdUserId, data);
    }

    @Override
    public void pay(final Activity activity, final String appId, final String openKey, final String orderId,
                    final String orderName, final String userId, final String productNo, final int price,
                    final String userPara, final String callbackUrl) {

    }

    @Override
    public void exit(Activity activity) {
        // A null activity does nothing: no dialog appears and the app does not exit.
        if (activity != null)
            exitDialog(activity);
    }

    @Override
    public void onStart(Activity ydActivity) {

    }

    @Override
    public void onPause(Activity ydActivity) {
        LoginSDKActivity.pause(ydActivity);
    }

    @Override
    public void onStop(Activity ydActivity) {

    }

    @Override
    public void onDestroy(Activity ydActivity) {

    }

    @Override
    public void onNewIntent(Activity ydActivity, Intent i) {

    }

    @Override
    public void onRestart(Activity ydActivity) {

    }

    @Override
    public void onResume(Activity ydActivity) {
        LoginSDKActivity.resume(ydActivity);
    }

    @Override
    public void loginOut(Activity ydActivity) {
        // Logs out and tells the game, then reopens login at once. This uses the app id and key
        // from AccountUtils and the callback from LoginSDKActivity.getLoginCallback, not the
        // values passed to init and login.
        LoginSDKActivity.logout(ydActivity);
        mYdCallBack.onLogout();
        LoginSDKActivity.login(ydActivity, AccountUtils.getAPPID(), AccountUtils.getOpenKey(),
                LoginSDKActivity.getLoginCallback());
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Requests 204 and 205 both end by reporting init success, whatever grantResults holds.
        // Setup runs here only if initSDK did not already run it, and it uses the activity saved
        // by init.
        if (requestCode == 204 || requestCode == 205) {
            if (!isGetPre) {
                isGetPre = true;
                YdAccount.getInstance().setUdid();
                YdAccount.getInstance().initChannel(ydActivity,ydAppId,ydOpenKey);
            }
            if (YdUser.mYdCallBack != null) {
                YdUser.mYdCallBack.onInitResult(1, "init success");
                Log.e("YD","init success");
            }
        }
        // After a 204 or 205 result isGetPre is already true, so this loop then only logs names.
        // For other request codes it runs setup once if storage was among the requested
        // permissions, whether or not it was granted.
        for (int i = 0; i < permissions.length; i++) {
            Log.e("YD", permissions[i]);
            if (permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                if (!isGetPre) {
                    isGetPre = true;
                    Log.e("YD", "permissions :" + isGetPre);
                    YdAccount.getInstance().setUdid();
                    YdAccount.getInstance().initChannel(ydActivity,ydAppId,ydOpenKey);
                }
            }
        }
    }

    @Override
    public String getChannelInfo(Activity activity) {
        String flavor = MultiChannelPackageUtils.getChannelFromMeta(activity);
        // Uses the channel from manifest meta-data, or yd when that is null or empty.
        return TextUtils.isEmpty(flavor)?"yd" : flavor;
    }

    /**
     * Static, so it outlives a single init call; once true, the permission-result paths skip
     * setUdid and initChannel.
     */
    public static boolean isGetPre = false;

    public boolean bindGameUserId(String gameUserId) {
        return LoginSDKActivity.bindGameUserId(gameUserId);
    }

    public void exitDialog(final Activity ydActivity) {
        ResUtils.setPkgName("com.bravitor.user.basic");
        final BoxDialog myDialog = new BoxDialog(ydActivity);
        Window window = myDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setTitle("提 示");
        myDialog.setMessage(" 确认退出游戏吗？");
        myDialog.setYesOnclickListener("确认", new BoxDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                // Sends the logout event first. The thread then waits 500 ms before it finishes
                // the activity and kills the process, which ends the whole app, not only this
                // activity.
                YdUserHttpUsage.onEventLogout();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                            //完全退出游戏
                            ydActivity.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            myDialog.dismiss();
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                    }
                }).start();
            }
        });
        // Cancel only closes the dialog; the game keeps running.
        myDialog.setNoOnclickListener("取消", new BoxDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myDialog.dismiss();

            }
        });
        myDialog.show();
    }
}
