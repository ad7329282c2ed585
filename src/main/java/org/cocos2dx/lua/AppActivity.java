/*
 * Main game activity that wires the SDK helper, the update helper and push into the engine's
 * activity. onCreate hands them this activity once the engine is set up. Each later lifecycle step
 * calls super first, then forwards to the SDK helper. Resume, pause and destroy also go to push.
 * Resume and pause skip the SDK helper until its telephony manager exists, while push still
 * receives them.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.meldelia.ltx.xgpush.XgPushUtil;
import com.meldelia.sdk.YouAiSDKHelper;
import com.meldelia.utils.ApkUpdate;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 游戏主界面: 交给 SDK 和推送, 并转发生命周期
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the helpers receive a fully created activity.
        YouAiSDKHelper.setActivity(this);
        ApkUpdate.setActivity(this);
        XgPushUtil.initXgPush(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        YouAiSDKHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (YouAiSDKHelper.mTelephonyManager != null) { // set by initTelMgr, after Lua's initSDK
            YouAiSDKHelper.onResume();
        }
        XgPushUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (YouAiSDKHelper.mTelephonyManager != null) {
            YouAiSDKHelper.onPause();
        }
        XgPushUtil.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        YouAiSDKHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YouAiSDKHelper.onDestroy();
        XgPushUtil.onDestroy(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        YouAiSDKHelper.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        YouAiSDKHelper.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super, so the SDK helper sees every result, whatever the request code.
        YouAiSDKHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers are forwarded to the SDK helper the same way.
        YouAiSDKHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
