/*
 * Gates app launch behind a privacy consent dialog, then starts the game's main activity, whose
 * class name is read from config key GAME_MAIN_ACTIVITY. Consent is stored as the "is_agree"
 * preference, so once it is set, later launches go straight to jump() without a layout or dialog.
 * The PrivacyDialog listener handles the choices: agreeing with the box checked stores consent and
 * jumps, and refusing ends the process. The two text links open WebviewActivity with a URL taken
 * from preferences, then config, then a built-in default.
 */
package com.bravitor.user.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.YdTool;
import com.bravitor.common.listener.OnResultListener;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;

public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SharedPreferencesUtil.getBooleanValue("is_agree")) {
            jump();
        } else {
            // The content layout is set before the dialog is shown, so the activity has its own
            // screen behind the dialog.
            setContentView(ObjectUtil.withInt(ResUtils.getLayout("skyprivacy_game_privacy"), ResUtils.getLayout("skyuser_game_privacy")));
            showPrivacyDialog();
        }
    }

    /**
     * Any failure to load the class is logged, and this activity stays open; that includes a
     * missing config value, since Class.forName(null) throws NullPointerException and the catch
     * takes it.
     */
    private void jump() {
        String className = YdConfigUtil.getStringValueInConfig("GAME_MAIN_ACTIVITY");
        try {
            Class<?> clazz = Class.forName(className);
            startActivity(new Intent(PrivacyActivity.this, clazz));
            // Finishing removes this gate from the back stack, so leaving the game does not return
            // here.
            finish();
        } catch (Exception e) {
            Log.e("YD", String.format("jump to (%s) Exception", className), e);
        }
    }

    private void showPrivacyDialog() {
        Activity activity = PrivacyActivity.this;
        PrivacyDialog dialog = new PrivacyDialog(activity);
        dialog.setOnClickListener(new PrivacyDialog.OnClickListener() {
            @Override
            public void onAgree(boolean checked) {
                // With the box unchecked, the dialog stays open and no consent is stored.
                if (!checked) {
                    Toast.makeText(activity, "请勾选用户协议和隐私协议", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    // Consent is written before jump(), so it persists even if the main activity
                    // then fails to start.
                    SharedPreferencesUtil.setBooleanValue("is_agree", true);
                    jump();
                }
            }

            @Override
            public void onBackPressed() {
                // Back is only logged; the dialog is not cancelable, so it stays on screen.
                Log.i("YD", "onBackPressed");
            }

            @Override
            public void onPrivacy() {
                openUrl("YINSI_URL", "https://yinsi.gamevendor.example/yinsi/base_yinsi.html");
            }

            // A stored preference URL opens at once. Otherwise, when both app id and open key are
            // present, the SDK switch parameters are requested first, and the callback resolves
            // the URL whatever its status. Without those keys, the URL is resolved immediately.
            private void openUrl(String key, String defaultUrl) {
                String url = SharedPreferencesUtil.getStringValue(key);
                if (ObjectUtil.isNotBlank(url)) {
                    startWebActivity(url);
                } else {
                    String appId = YdConfigUtil.getStringValueInConfig("YD_APP_ID");
                    String openKey = YdConfigUtil.getStringValueInConfig("YD_OPEN_KEY");
                    if (ObjectUtil.isNotBlank(appId) && ObjectUtil.isNotBlank(openKey)) {
                        YdTool.getInstance().getSdkSwitchParam(appId, openKey, new OnResultListener() {
                            @Override
                            public void onResult(int status, String message) {
                                startWebActivityForKey(key, defaultUrl);
                            }
                        });
                    } else {
                        startWebActivityForKey(key, defaultUrl);
                    }
                }
            }

            @Override
            public void onProtocol() {
                openUrl("AGREE_URL", "https://yinsi.gamevendor.example/yinsi/base_user.html");
            }

            @Override
            public void onRefuse() {
                // Finishing and then killing this process ends the whole app, not only this
                // screen.
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * The URL is resolved from the preference, then the config entry with the same key, then
     * defaultUrl. For example, if the preference is blank and config holds a URL, the config URL
     * is used; if both are blank, the default is used.
     */
    private void startWebActivityForKey(String key, String defaultUrl) {
        String url = SharedPreferencesUtil.getStringValue(key);
        if (ObjectUtil.isBlank(url)) {
            url = YdConfigUtil.getStringValueInConfig(key);
        }
        url = ObjectUtil.isBlank(url) ? defaultUrl : url;
        startWebActivity(url);
    }

    private void startWebActivity(String url) {
        Intent intent = new Intent(PrivacyActivity.this, WebviewActivity.class);
        intent.putExtra("url", url);
        startActivityForResult(intent, 0x02);
    }

}
