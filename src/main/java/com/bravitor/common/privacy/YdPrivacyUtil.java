/*
 * After consent, records the device user agent and an OAID in shared preferences. handleAgree
 * starts a poll that re-checks the "is_agree" flag every 750 ms on a daemon timer thread. Once the
 * flag is true, the user agent is stored under "ua" and the OAID handlers are tried in turn: the
 * MSA SDK, then Honor, then Huawei.
 */
package com.bravitor.common.privacy;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import com.bravitor.common.util.SharedPreferencesUtil;

import java.util.Timer;
import java.util.TimerTask;

public class YdPrivacyUtil {

    public static void handleAgree(Context context) {
        handle(context);
    }

    // Polls until the user has agreed, then collects the UA and OAID
    private static void handle(final Context context) {
        final Timer timer = new Timer("refresh-timer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each timer runs once and is cancelled here. While consent is missing, the
                // recursive call schedules a fresh timer, so polling continues with no limit until
                // the flag is set.
                timer.cancel();

                if (SharedPreferencesUtil.getBooleanValue("is_agree")) {
                    handleUa(context);
                    handleOaid(context);
                } else {
                    handle(context);
                }
            }
        }, 750);
    }

    private static void handleUa(Context context) {
        String nextUa;
        try {
            nextUa = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable th) {
            Log.d("YD", "handle ua error", th);
            // Falls back to the JVM's http.agent property when the WebView user agent cannot be
            // obtained.
            nextUa = System.getProperty("http.agent");
        }

        Log.d("YD", String.format("handle ua (%s)", nextUa));
        SharedPreferencesUtil.setStringValue("ua", nextUa);
    }

    private static void handleOaid(Context context) {
        // Each probe returns true once its handler ran without throwing, even if no identifier was
        // saved, and that stops the chain; false moves on to the next vendor.
        if (handleMdOaid(context)) {
            return;
        }

        if (handleHonorOaid(context)) {
            return;
        }

        handleHuaweiOaid(context);
    }

    private static boolean handleMdOaid(Context context) {
        try {
            // Loading the SDK class first detects whether the library is bundled; on
            // ClassNotFoundException the handler class that references it is never touched.
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            YdOaidHandler.handle(context);
            return true;
        } catch (ClassNotFoundException cnfe) {
            return false;
        } catch (Throwable th) {
            Log.d("YD", String.format("md(%s) can't get oaid(%s)", Build.MODEL, th.getMessage()));
            return false;
        }
    }

    private static boolean handleHonorOaid(Context context) {
        try {
            Class.forName("com.hihonor.ads.identifier.AdvertisingIdClient");
            YdHonorHandler.handle(context);
            return true;
        } catch (ClassNotFoundException cnfe) {
            return false;
        } catch (Throwable th) {
            Log.d("YD", String.format("hh(%s) can't get oaid(%s)", Build.MODEL, th.getMessage()));
            return false;
        }
    }

    private static boolean handleHuaweiOaid(Context context) {
        try {
            Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient");
            YdHuaweiHandler.handle(context);
            return true;
        } catch (ClassNotFoundException cnfe) {
            return false;
        } catch (Throwable th) {
            Log.d("YD", String.format("h(%s) can't get oaid(%s)", Build.MODEL, th.getMessage()));
            return false;
        }
    }
}
