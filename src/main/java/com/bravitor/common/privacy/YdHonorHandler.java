/*
 * Reads the advertising identifier from the Honor identifier client and saves it under the "oaid"
 * preference key. A blank identifier is only logged with the device model, so any value saved
 * earlier stays unchanged.
 */
package com.bravitor.common.privacy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.hihonor.ads.identifier.AdvertisingIdClient;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.SharedPreferencesUtil;

class YdHonorHandler {

    static void handle(Context context) {
        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        String nextIdentifier = idInfo.id;
        if (ObjectUtil.isBlank(nextIdentifier)) {
            Log.i("YD", String.format("honor(%s) oaid no-data", Build.MODEL));
            return;
        }
        SharedPreferencesUtil.setStringValue("oaid", nextIdentifier);
    }
}
