/*
 * Gathers device identifiers from the phone, but only after the stored "is_agree" preference is
 * true. getImeiList first asks each TelephonyManager reachable through the names in mServiceNames,
 * then tries four dual-SIM routes by reflection. It merges everything through validNumber and a
 * LinkedHashSet, so the result is filtered, free of duplicates and in first-seen order. Each
 * reflective helper catches its own exceptions and returns null when its route fails, so a failure
 * on one route does not stop the others. The helpers also accept type 1 for subscriber IDs, though
 * getImeiList passes 0.
 */
package com.bravitor.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SimInfoUtils {
    /**
     * Type codes that match the type parameter of the dual-SIM helpers: 0 selects device IDs and 1
     * selects subscriber IDs.
     */
    private static final int SIM_INFO_TYPE_IMEI = 0;
    private static final int SIM_INFO_TYPE_IMSI = 1;
    /**
     * Service names tried in order by getImeiList. The last entry is not a registered service but
     * a marker that factory turns into a real name through PhoneFactory, so it must stay equal to
     * SPREAD_DOUBLE_SIM_SERVICE_NAME.
     */
    private static String[] mServiceNames = { Context.TELEPHONY_SERVICE, "phone1", "phone2", "SpreadDoubleSim" };
    /**
     * Returns the default device ID only when consent is recorded; without consent, or when the
     * lookup throws (for example for a missing permission), the result is an empty string.
     */
    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        if (SharedPreferencesUtil.getBooleanValue("is_agree")) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getDeviceId();
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Tests only the first character, turned into a one-character string and matched against
     * digits: "9abc" gives true and "a123" gives false. The string must hold at least one
     * character, since charAt(0) is read unconditionally.
     */
    public static boolean isStartWithNumber(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        String string = str.charAt(0) + "";
        return pattern.matcher(string).matches();
    }

    /**
     * Returns an empty list without touching telephony when consent is absent; otherwise it
     * combines every route and returns a new list that callers may modify.
     */
    public static List<String> getImeiList(Context context) {
        if (!SharedPreferencesUtil.getBooleanValue("is_agree")) {
            return Collections.emptyList();
        }
        // imeiList gathers raw values, possibly repeated across routes, while imeiArraySet keeps
        // insertion order, so the first route that reported an ID decides its position in the
        // result.
        Set<String> imeiArraySet = new LinkedHashSet<>();
        List<String> imeiList = new ArrayList<>();
        // One try covers the whole loop, so an exception for one service name skips the names
        // after it, but the reflective routes below still run.
        try {
            for (String serviceName : SimInfoUtils.mServiceNames) {
                TelephonyManager telephonyManager = factory(context, serviceName);
                if (telephonyManager != null) {
                    String imei = telephonyManager.getDeviceId();
                    if (imei != null && validNumber(imei.trim())) {
                        imeiList.add(imei);
                    }
                }
            }
        } catch (Exception ign
        ) {
        }
        // The reflective routes are asked for device IDs (type 0). Each returns null when its
        // route is unavailable, so every result is checked before it is merged.
        List<String> imeiArrayList = getQualcommDoubleSimNumber(context, 0);
        if (ObjectUtil.isNotEmpty(imeiArrayList)) {
            imeiList.addAll(imeiArrayList);
        }
        imeiArrayList = getMtkDoubleSimNumber(context, 0);
        if (ObjectUtil.isNotEmpty(imeiArrayList)) {
            imeiList.addAll(imeiArrayList);
        }
        imeiArrayList = getMtkSecondDoubleSimNumber(context, 0);
        if (ObjectUtil.isNotEmpty(imeiArrayList)) {
            imeiList.addAll(imeiArrayList);
        }
        imeiArrayList = getAndroidLDoubleSimNumber(context, 0);
        if (ObjectUtil.isNotEmpty(imeiArrayList)) {
            imeiList.addAll(imeiArrayList);
        }
        // This second validation pass also covers values from the reflective routes. Duplicates,
        // such as the same IMEI reported through "phone" and through an MTK route, collapse into
        // one entry here because the set compares the strings as stored.
        for (String imei : imeiList) {
            if (imei != null && validNumber(imei.trim())) {
                imeiArraySet.add(imei);
            }
        }
        return new ArrayList<>(imeiArraySet);
    }

    /**
     * Default TelephonyManager, or null when the context is null or the service is not a
     * TelephonyManager.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        if (context == null)
            return null;

        Object service = context.getSystemService(Context.TELEPHONY_SERVICE);

        if (!(service instanceof TelephonyManager))
            return null;

        return (TelephonyManager) service;
    }

    /**
     * Same lookup for an arbitrary service name. A name the device does not register makes
     * getSystemService return null, which comes back as null rather than as an exception.
     */
    private static TelephonyManager getTelephonyManager(Context context, String serviceName) {
        if (context == null)
            return null;

        Object service = context.getSystemService(serviceName);

        if (!(service instanceof TelephonyManager))
            return null;

        return (TelephonyManager) service;
    }

    /**
     * Resolves a name from mServiceNames to a TelephonyManager. The marker name goes through
     * PhoneFactory first; any reflection failure is logged through YDLogger and yields null.
     */
    private static TelephonyManager factory(Context context, String serviceName) {
        try {
            if (serviceName.equals(SimInfoUtils.SPREAD_DOUBLE_SIM_SERVICE_NAME)) {
                Class<?>    phoneFactoryClass    = Class.forName("com.android.internal.telephony.PhoneFactory");
                Method      getServiceNameMethod = phoneFactoryClass.getMethod("getServiceName", String.class, int.class);
                // getServiceName is invoked as a static method, so the class object passed as
                // receiver is ignored. It maps the base "phone" service and slot 1 to that slot's
                // service name.
                serviceName = (String) getServiceNameMethod.invoke(phoneFactoryClass, Context.TELEPHONY_SERVICE, 1);
                return getTelephonyManager(context, serviceName);
            } else {
                return getTelephonyManager(context, serviceName);
            }
        } catch (Exception e) {
            YDLogger.self("Invoke TelephonyManagerFactory factory fail");
            return null;
        }
    }

    /**
     * True when every character equals the first one, so "1111" gives true and "1121" gives false.
     * An empty string counts as uniform because the loop never runs.
     */
    private static Boolean validNumberSame(String number) {
        if (number == null)
            return false;

        char initChar = '0';

        if (number.length() > 0) {
            initChar = number.charAt(0);
        }

        boolean result = true;

        for (int i = 0; i < number.length(); ++i) {
            if (initChar != number.charAt(i)) {
                result = false;
                break;
            }
        }

        return result;
    }


    /**
     * Accepts lengths 11 through 19 that are not one repeated character. A 15-digit ID such as
     * "356938035643809" passes, fifteen zeros fail as uniform, and a 10-digit string fails on
     * length. Length is measured on the text as given, while the uniform check uses the trimmed
     * text.
     */
    private static Boolean validNumber(String number) {
        if (number == null)
            return false;

        int length = number.length();

        return length > 10 && length < 20 && !validNumberSame(number.trim());
    }

    /**
     * @param type 0为imei , 1为imsi
     */
    private static List<String> getMtkDoubleSimNumber(Context context, int type) {
        // Reads both SIM slots through the Gemini-named methods on the default TelephonyManager.
        // It returns only the values that pass validNumber, or null on any failure.
        try {
            TelephonyManager telephonyManager = getTelephonyManager(context);

            if (telephonyManager == null)
                return null;

            Class<?> phoneClass = Class.forName("com.android.internal.telephony.Phone");

            Integer gemini_sim_1 = 0;
            Integer gemini_sim_2 = 1;

            // Slot indexes come from the Phone constants when present. If either read fails, both
            // fall back to 0 and 1 together, even if the first read had succeeded.
            try {
                Field field = phoneClass.getField("GEMINI_SIM_1");
                field.setAccessible(true);
                gemini_sim_1 = (Integer) field.get(null);

                Field field2 = phoneClass.getField("GEMINI_SIM_2");
                field2.setAccessible(true);
                gemini_sim_2 = (Integer) field2.get(null);
            } catch (Exception ignored) {
                gemini_sim_1 = 0;
                gemini_sim_2 = 1;
            }

            String methodName = "";

            // Any type other than 0 or 1 leaves the method name empty, so the lookup below throws
            // and the method returns null.
            if (type == 0) {
                methodName = "getDeviceIdGemini";
            } else if (type == 1) {
                methodName = "getSubscriberIdGemini";
            }

            Method mtd = TelephonyManager.class.getDeclaredMethod(methodName, int.class);

            // A null from either slot makes trim throw, which discards both slots and returns
            // null.
            String imeiSIM1 = ((String) mtd.invoke(telephonyManager, gemini_sim_1)).trim();
            String imeiSIM2 = ((String) mtd.invoke(telephonyManager, gemini_sim_2)).trim();

            List<String> imeiList = new ArrayList<>();

            if (validNumber(imeiSIM1))
                imeiList.add(imeiSIM1);

            if (validNumber(imeiSIM2))
                imeiList.add(imeiSIM2);

            return imeiList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param type 0为imei , 1为imsi
     */
    private static List<String> getMtkSecondDoubleSimNumber(Context context, int type) {
        // Uses the same slot constants as getMtkDoubleSimNumber, but gets a separate
        // TelephonyManager per slot and reads IDs through its public getters.
        try {
            TelephonyManager telephonyManager = getTelephonyManager(context);

            if (telephonyManager == null)
                return null;

            Class<?> phoneClass = Class.forName("com.android.internal.telephony.Phone");

            Integer gemini_sim_1 = 0;
            Integer gemini_sim_2 = 1;

            try {
                Field field = phoneClass.getField("GEMINI_SIM_1");
                field.setAccessible(true);
                gemini_sim_1 = (Integer) field.get(null);

                Field field2 = phoneClass.getField("GEMINI_SIM_2");
                field2.setAccessible(true);
                gemini_sim_2 = (Integer) field2.get(null);
            } catch (Exception ignored) {
                gemini_sim_1 = 0;
                gemini_sim_2 = 1;
            }

            // getDefault(int) is invoked on the default manager with each slot index, and its
            // result is cast to a per-slot TelephonyManager.
            Method getDefaultMethod = TelephonyManager.class.getMethod("getDefault", int.class);

            TelephonyManager telephonyManagerSIM1 = (TelephonyManager) getDefaultMethod.invoke(telephonyManager, gemini_sim_1);
            TelephonyManager telephonyManagerSIM2 = (TelephonyManager) getDefaultMethod.invoke(telephonyManager, gemini_sim_2);

            String imeiSIM1 = "";
            String imeiSIM2 = "";

            // A type other than 0 or 1 leaves both strings empty, which validNumber rejects, so an
            // empty list comes back instead of null.
            if (type == 0) {
                imeiSIM1 = telephonyManagerSIM1.getDeviceId().trim();
                imeiSIM2 = telephonyManagerSIM2.getDeviceId().trim();
            } else if (type == 1) {
                imeiSIM1 = telephonyManagerSIM1.getSubscriberId().trim();
                imeiSIM2 = telephonyManagerSIM2.getSubscriberId().trim();
            }

            List<String> imeiList = new ArrayList<>();

            if (validNumber(imeiSIM1))
                imeiList.add(imeiSIM1);

            if (validNumber(imeiSIM2))
                imeiList.add(imeiSIM2);

            return imeiList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param type 0为imei , 1为imsi
     */
    private static List<String> getAndroidLDoubleSimNumber(Context context, int type) {
        // Reads slots through the PhoneConstants SIM_ID_1 and SIM_ID_2 values and the int-taking
        // getDeviceId and getSubscriberId declared on TelephonyManager.
        try {
            TelephonyManager telephonyManager = getTelephonyManager(context);

            if (telephonyManager == null)
                return null;

            Class<?> phoneClass = Class.forName("com.android.internal.telephony.PhoneConstants");

            Integer gemini_sim_1 = 0;
            Integer gemini_sim_2 = 1;

            try {
                Field field = phoneClass.getField("SIM_ID_1");
                field.setAccessible(true);
                gemini_sim_1 = (Integer) field.get(null);

                Field field2 = phoneClass.getField("SIM_ID_2");
                field2.setAccessible(true);
                gemini_sim_2 = (Integer) field2.get(null);
            } catch (Exception ignored) {
                gemini_sim_1 = 0;
                gemini_sim_2 = 1;
            }

            String imeiSIM1 = "";
            String imeiSIM2 = "";

            // For a type other than 0 or 1, both strings stay empty and the method returns an
            // empty list.
            if (type == 0) {
                Method mtd = TelephonyManager.class.getDeclaredMethod("getDeviceId", int.class);

                imeiSIM1 = ((String) mtd.invoke(telephonyManager, gemini_sim_1)).trim();
                imeiSIM2 = ((String) mtd.invoke(telephonyManager, gemini_sim_2)).trim();
            } else if (type == 1) {
                Method mtd = TelephonyManager.class.getDeclaredMethod("getSubscriberId", int.class);

                imeiSIM1 = ((String) mtd.invoke(telephonyManager, gemini_sim_1)).trim();
                imeiSIM2 = ((String) mtd.invoke(telephonyManager, gemini_sim_2)).trim();
            }

            List<String> imeiList = new ArrayList<>();

            if (validNumber(imeiSIM1))
                imeiList.add(imeiSIM1);

            if (validNumber(imeiSIM2))
                imeiList.add(imeiSIM2);

            return imeiList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param type 0为imei , 1为imsi
     * 高通
     */
    private static List<String> getQualcommDoubleSimNumber(Context context, int type) {
        // Returns null when the MSimTelephonyManager class is absent or the "phone_msim" service
        // is not registered. Slot indexes are fixed at 0 and 1 because no constants are read on
        // this route.
        try {
            Class<?> msimManagerClass = Class.forName("android.telephony.MSimTelephonyManager");

            Object msimManager = context.getSystemService("phone_msim");

            if (msimManager == null) {
                return null;
            }

            Integer gemini_sim_1 = 0;
            Integer gemini_sim_2 = 1;

            String imeiSIM1 = "";
            String imeiSIM2 = "";

            if (type == 0) {
                Method mtd = msimManagerClass.getMethod("getDeviceId", int.class);

                imeiSIM1 = ((String) mtd.invoke(msimManager, gemini_sim_1)).trim();
                imeiSIM2 = ((String) mtd.invoke(msimManager, gemini_sim_2)).trim();
            } else if (type == 1) {
                Method mtd = msimManagerClass.getMethod("getSubscriberId", int.class);

                imeiSIM1 = ((String) mtd.invoke(msimManager, gemini_sim_1)).trim();
                imeiSIM2 = ((String) mtd.invoke(msimManager, gemini_sim_2)).trim();
            }

            List<String> imeiList = new ArrayList<>();

            if (validNumber(imeiSIM1))
                imeiList.add(imeiSIM1);

            if (validNumber(imeiSIM2))
                imeiList.add(imeiSIM2);

            return imeiList;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Must match the last entry of mServiceNames, because factory compares each name against it to
     * choose the PhoneFactory route.
     */
    private static final String SPREAD_DOUBLE_SIM_SERVICE_NAME = "SpreadDoubleSim";
}
