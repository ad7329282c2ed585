/*
 * Typed wrapper over Android SharedPreferences. The overloads without a namespace use the
 * "GLOBAL_APP_PREF" file, and the namespaced overloads name the file explicitly. Every typed
 * getter and setter funnels into the generic getValue and setValue pair, which picks the
 * SharedPreferences call from the runtime type of the value or default. Getters without an
 * explicit default use false, 0, 0L or "". The JSON helpers treat one string entry as a JSON
 * object: they read it, change one field, and write the whole string back.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferencesUtil 存储数据工具
 */
public class SharedPreferencesUtil {

    /**
     * File name used by every overload without a namespace and by both JSON helpers.
     */
    private static final String DEFAULT_NAMESPACE = "GLOBAL_APP_PREF";

    public static void setBooleanValue(String key, boolean value) {
        setBooleanValue(DEFAULT_NAMESPACE, key, value);
    }

    public static boolean getBooleanValue(String key) {
        return SharedPreferencesUtil.getBooleanValue(key, false);
    }

    public static boolean getBooleanValue(String key, boolean defaultValue) {
        return SharedPreferencesUtil.getBooleanValue(DEFAULT_NAMESPACE, key, defaultValue);
    }

    public static void setIntValue(String key, int value) {
        SharedPreferencesUtil.setIntValue(DEFAULT_NAMESPACE, key, value);
    }

    public static int getIntValue(String key) {
        return SharedPreferencesUtil.getIntValue(key, 0);
    }

    public static int getIntValue(String key, int defaultValue) {
        return SharedPreferencesUtil.getIntValue(DEFAULT_NAMESPACE, key, defaultValue);
    }

    public static void setLongValue(String key, long value) {
        SharedPreferencesUtil.setLongValue(DEFAULT_NAMESPACE, key, value);
    }

    public static long getLongValue(String key) {
        // The int literal 0 widens to long for the two-argument overload. getValue then receives a
        // Long and takes the getLong branch.
        return SharedPreferencesUtil.getLongValue(key, 0);
    }

    public static long getLongValue(String key, long defaultValue) {
        return SharedPreferencesUtil.getLongValue(DEFAULT_NAMESPACE, key, defaultValue);
    }

    public static void setStringValue(String key, String value) {
        SharedPreferencesUtil.setStringValue(DEFAULT_NAMESPACE, key, value);
    }

    public static String getStringValue(String key) {
        return SharedPreferencesUtil.getStringValue(key, "");
    }

    public static String getStringValue(String key, String defaultValue) {
        return SharedPreferencesUtil.getStringValue(DEFAULT_NAMESPACE, key, defaultValue);
    }

    public static void setBooleanValue(String namespace, String key, boolean value) {
        SharedPreferencesUtil.setValue(namespace, key, value);
    }

    public static boolean getBooleanValue(String namespace, String key, boolean defaultValue) {
        // The runtime type of the default selects the typed getter. If the key was stored as
        // another type, SharedPreferences throws ClassCastException rather than returning the
        // default.
        return (boolean) SharedPreferencesUtil.getValue(namespace, key, defaultValue);
    }

    public static void setIntValue(String namespace, String key, int value) {
        SharedPreferencesUtil.setValue(namespace, key, value);
    }

    public static int getIntValue(String namespace, String key, int defaultValue) {
        return (int) SharedPreferencesUtil.getValue(namespace, key, defaultValue);
    }

    public static void setLongValue(String namespace, String key, long value) {
        SharedPreferencesUtil.setValue(namespace, key, value);
    }

    public static long getLongValue(String namespace, String key, long defaultValue) {
        return (long) SharedPreferencesUtil.getValue(namespace, key, defaultValue);
    }

    /**
     * Both JSON setters write into the default namespace only, with no namespaced variant.
     */
    public static void setJsonIntValue(String key, String field, int fieldValue) {
        SharedPreferencesUtil.setJsonObjectValue(key, field, fieldValue);
    }

    public static void setJsonValue(String key, String field, JSONObject jsonObject) {
        SharedPreferencesUtil.setJsonObjectValue(key, field, jsonObject);
    }

    /**
     * Reads the JSON string under key (starting from "{}" if absent), sets field to fieldValue,
     * and writes the whole string back. If the stored text is not valid JSON, the error is logged
     * and nothing is written.
     */
    private static void setJsonObjectValue(String key, String field, Object fieldValue) {

        String value = SharedPreferencesUtil.getStringValue(DEFAULT_NAMESPACE, key, "{}");
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(value);
            jsonObject.put(field, fieldValue);
            value = jsonObject.toString();

            SharedPreferencesUtil.setStringValue(DEFAULT_NAMESPACE, key, value);
        } catch (JSONException e) {
            Log.e("YD", String.format("json 异常(%s - %s - %s)", key, field, fieldValue), e);
        }
    }

    /**
     * Removing an absent field still rewrites the stored string. Invalid stored JSON is logged and
     * left unchanged.
     */
    public static void removeJsonKey(String key, String field) {

        // For example, stored {"a":1,"b":2} minus field "a" is rewritten as {"b":2}. With nothing
        // stored, "{}" is written.
        String value = SharedPreferencesUtil.getStringValue(DEFAULT_NAMESPACE, key, "{}");
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(value);
            jsonObject.remove(field);
            value = jsonObject.toString();

            SharedPreferencesUtil.setStringValue(DEFAULT_NAMESPACE, key, value);
        } catch (JSONException e) {
            Log.e("YD", String.format("json 异常(%s - %s)", key, field), e);
        }
    }

    public static void setStringValue(String namespace, String key, String value) {
        SharedPreferencesUtil.setValue(namespace, key, value);
    }

    public static String getStringValue(String namespace, String key, String defaultValue) {
        return (String) SharedPreferencesUtil.getValue(namespace, key, defaultValue);
    }

    private static <T> void setValue(String namespace, String key, T value) {

        Context context = YdApplicationUtil.getContext();
        SharedPreferences preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Anything other than Boolean, Integer or Long is cast to String. Passing a Float or
        // another type throws ClassCastException here. A null value reaches putString, which
        // SharedPreferences treats as removing the key.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, (String) value);
        }

        // apply updates the in-memory values at once, so an immediate read sees the new value. The
        // disk write happens in the background and its failure is not reported to the caller.
        editor.apply();
    }

    private static <T> Object getValue(String namespace, String key, T defaultValue) {

        Context context = YdApplicationUtil.getContext();
        SharedPreferences preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);

        if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        }

        // A null default also lands here, because null matches no instanceof check. So
        // getStringValue(key, null) returns null when the key is absent.
        return preferences.getString(key, (String) defaultValue);
    }

}
