// Stand-in for the Juyou channel SDK's HTTP helper; the project only initialises it, so it does nothing.
package com.el.sdk.httputils;

public class OkHttpUtil {
    public static void init() {
    }
}
