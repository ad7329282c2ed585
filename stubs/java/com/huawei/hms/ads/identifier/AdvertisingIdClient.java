// Stand-in for the com.huawei.hms.ads.identifier ad-id client: the device's ad-id service, answering with an id made from this device's ANDROID_ID (blank without one).
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AdvertisingIdClient {
    public static final class Info {
        private String id;

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Info info = new Info();
        info.id = TextUtils.isEmpty(deviceId) ? ""
                : UUID.nameUUIDFromBytes(("hms:" + deviceId).getBytes(StandardCharsets.UTF_8)).toString();
        return info;
    }
}
