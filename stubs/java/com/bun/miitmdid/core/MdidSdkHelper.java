// Stand-in for the com.bun.miitmdid ad-id SDK's entry: the device's id service, answering with an OAID made from this device's ANDROID_ID (blank without one).
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    /** Calls the listener with this device's OAID at once and returns 1008610 (success, synchronous). */
    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String oaid = TextUtils.isEmpty(deviceId) ? ""
                : UUID.nameUUIDFromBytes(("msa:" + deviceId).getBytes(StandardCharsets.UTF_8)).toString();
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return 1008610;
    }
}
