/*
 * Reads the advertising identifier from the Huawei HMS identifier client, which exposes it through
 * getId(), and saves it under the "oaid" preference key. A blank identifier is only logged with
 * the device model, leaving any earlier stored value unchanged.
 */
package com.bravitor.common.privacy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.SharedPreferencesUtil;

class YdHuaweiHandler {

    static void handle(Context context) {
        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        String nextIdentifier = idInfo.getId();
        if (ObjectUtil.isBlank(nextIdentifier)) {
            Log.i("YD", String.format("huawei(%s) oaid no-data", Build.MODEL));
            return;
        }
        SharedPreferencesUtil.setStringValue("oaid", nextIdentifier);
    }
}
