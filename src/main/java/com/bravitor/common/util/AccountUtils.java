/*
 * Holds the app ID and open key in static fields. Each getter returns the in-memory value unless
 * it is blank, and otherwise falls back to the value persisted under GLOBAL_APP_ID or
 * GLOBAL_OPEN_KEY.
 */
package com.bravitor.common.util;

public class AccountUtils {

    public static String APPID;
    public static String openKey;

    public static void setAPPID(String appId) {
        APPID = appId;
    }

    public static String getAPPID() {
        return ObjectUtil.defaultIfBlank(APPID, SharedPreferencesUtil.getStringValue("GLOBAL_APP_ID"));
    }

    public static String getOpenKey() {
        return ObjectUtil.defaultIfBlank(openKey, SharedPreferencesUtil.getStringValue("GLOBAL_OPEN_KEY"));
    }

    public static void setOpenKey(String openKey) {
        AccountUtils.openKey = openKey;
    }


}
