// Stand-in for the com.huawei.hms.ads.identifier ad-id client: there is no ad-id service here, so it always fails.
package com.huawei.hms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    public static final class Info {
        private String id;

        public String getId() {
            return id;
        }
    }

    /** Throws (the caller logs it and keeps any id stored before). */
    public static Info getAdvertisingIdInfo(Context context) {
        throw new UnsupportedOperationException("no ad-id service on this device");
    }
}
