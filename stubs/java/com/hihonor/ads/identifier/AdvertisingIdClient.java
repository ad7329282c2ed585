// Stand-in for the com.hihonor.ads.identifier ad-id client: there is no ad-id service here, so it always fails.
package com.hihonor.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    public static final class Info {
        public String id;
    }

    /** Throws (the caller then tries the next ad-id source). */
    public static Info getAdvertisingIdInfo(Context context) {
        throw new UnsupportedOperationException("no ad-id service on this device");
    }
}
