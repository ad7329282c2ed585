// Stand-in for the com.bun.miitmdid ad-id SDK's entry: there is no device id service here, so it always fails.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    /** Throws (the caller then tries the next ad-id source); the listener is never called. */
    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        throw new UnsupportedOperationException("no device id service on this device");
    }
}
