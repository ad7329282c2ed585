/*
 * Resolves Android resource IDs by name through reflection on generated R classes. Each public
 * getter forwards to getResId with a resource type such as "layout" or "id" and a key. It uses
 * either the package set by setPkgName or an explicit one. getResIdByR loads pkg.R once, indexes
 * its nested classes by type name and caches that index, so later lookups in the same package cost
 * a map read and a field read. A result of 0 or less means not found.
 */
package com.bravitor.common.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResUtils {

    /**
     * Default package for the single-argument getters. It stays null until setPkgName is called.
     */
    private static String packageName;

    /**
     * Keyed by full R class name, for example "com.example.R", and maps type names like "layout"
     * to nested classes like R$layout. An R class that cannot be loaded is cached as an empty map,
     * so it is not retried. Two threads that miss at the same time may each build an index, and
     * the later put replaces the earlier one with equal content.
     */
    private static final Map<String, Map<String, Class<?>>> CLASS_CACHE = new ConcurrentHashMap<>();

    private ResUtils() {
    }

    public static void setPkgName(String packageName) {
        ResUtils.packageName = packageName;
    }

    public static int getValue(String name, String key) {
        return getResId(packageName, name, key);
    }

    public static int getValue(String pkg, String name, String key) {
        return getResId(pkg, name, key);
    }

    public static int getId(String key) {
        return getResId(packageName, "id", key);
    }

    public static int getId(String pkg, String key) {
        return getResId(pkg, "id", key);
    }

    public static int getLayout(String key) {
        return getResId(packageName, "layout", key);
    }

    public static int getLayout(String pkg, String key) {
        return getResId(pkg, "layout", key);
    }

    public static int getString(String key) {
        return getResId(packageName, "string", key);
    }

    public static int getString(String pkg, String key) {
        return getResId(pkg, "string", key);
    }

    public static int getDrawable(String key) {
        return getResId(packageName, "drawable", key);
    }

    public static int getDrawable(String pkg, String key) {
        return getResId(pkg, "drawable", key);
    }

    public static int getMipmap(String key) {
        return getResId(packageName, "mipmap", key);
    }

    public static int getMipmap(String pkg, String key) {
        return getResId(pkg, "mipmap", key);
    }

    public static int getColor(String key) {
        return getResId(packageName, "color", key);
    }

    public static int getColor(String pkg, String key) {
        return getResId(pkg, "color", key);
    }

    public static int getStyle(String key) {
        return getResId(packageName, "style", key);
    }

    public static int getStyle(String pkg, String key) {
        return getResId(pkg, "style", key);
    }

    public static int getStyleable(String key) {
        return getResId(packageName, "styleable", key);
    }

    public static int getStyleable(String pkg, String key) {
        return getResId(pkg, "styleable", key);
    }

    public static int getAnim(String key) {
        return getResId(packageName, "anim", key);
    }

    public static int getAnim(String pkg, String key) {
        return getResId(pkg, "anim", key);
    }

    public static int getStyleables(String key) {
        return getResId(packageName, "styleable", key);
    }

    public static int getStyleables(String pkg, String key) {
        return getResId(pkg, "styleable", key);
    }

    /**
     * Search order is "com.bravitor.sdk", then pkg, then the host app package, and the first
     * positive ID wins. An SDK resource therefore shadows a same-named one elsewhere. Returns 0 or
     * less when nothing is found.
     */
    private static int getResId(String pkg, String name, String key) {

        int domainResId = getResIdByR("com.bravitor.sdk", name, key);
        if (domainResId > 0) {
            return domainResId;
        }

        if (ObjectUtil.isNotBlank(pkg)) {
            int id = getResIdByR(pkg, name, key);
            if (id > 0) {
                return id;
            }
            // Logged only for an explicitly given package. The host-app fallback below logs its
            // own miss.
            Log.i("YD", String.format("获取(%s.R.%s.%s)时无资源", pkg, name, key));
        }

        int id = getResIdByR(YdApplicationUtil.getPackageName(), name, key);
        if (id <= 0) {
            Log.i("YD", String.format("获取(%s.R.%s.%s)不到资源", YdApplicationUtil.getPackageName(), name, key));
        }

        return id;
    }

    private static int getResIdByR(String pkg, String name, String key) {
        if (ObjectUtil.isNotBlank(pkg)) {
            String clazzName = pkg + ".R";
            Map<String, Class<?>> localCache = CLASS_CACHE.get(clazzName);
            Class<?> localCls;

            if (ObjectUtil.isNull(localCache)) {

                localCache = new HashMap<>();
                Class<?> rCls = ObjectUtil.classes(clazzName);

                if (ObjectUtil.isNotNull(rCls)) {
                    // getClasses returns the public member classes of R, for example R$layout and
                    // R$id.
                    Class<?>[] clses = rCls.getClasses();
                    for (Class<?> cls : clses) {
                        String clsName = cls.getName();
                        // A nested class name such as "com.example.R$layout" yields "layout" after
                        // the "$". That is the string matched against the name argument.
                        if (clsName.contains("$")) {
                            localCache.put(clsName.split("\\$")[1], cls);
                        }
                    }
                }

                CLASS_CACHE.put(clazzName, localCache);
            }

            // A resource type that this R does not contain gives null here and ends at the final
            // return of 0.
            localCls = localCache.get(name);

            if (ObjectUtil.isNotNull(localCls)) {

                Object obj = ObjectUtil.getPublicField(localCls, key);
                // Only a positive field value counts as found. An absent field or a value of 0 or
                // less falls through to 0.
                if (ObjectUtil.isNotNull(obj) && ObjectUtil.toInt(obj) > 0) {
                    return ObjectUtil.toInt(obj);
                }
            }

        }

        return 0;
    }

}
