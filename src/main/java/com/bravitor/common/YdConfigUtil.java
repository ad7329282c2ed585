package com.bravitor.common;

import android.content.Context;
import android.util.Log;

import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.YdApplicationUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置文件读取
 */
public class YdConfigUtil {

    /**
     * 保存 SDK 核心参数的 Map, 参数名(去除首尾空白) -> 参数值(去除首尾空白)
     */
    private static final Map<String, String> CONFIG_INFO_MAP = new ConcurrentHashMap<>();

    /**
     * 加载核心配置文件
     */
    public static void loadConfigFile() {
        // The file is read from the app assets under this exact name, in Java properties format
        // (key=value lines).
        String coreConfigFilename="ydConfig";
        // YdSdk.initYd stores the application context just before it calls this method.
        Context context = YdApplicationUtil.getContext();

        try (InputStream inputStream = context.getAssets().open(coreConfigFilename)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            // 存在
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                // The map is never cleared. Loading again merges entries: keys in the new file
                // overwrite old values, and keys absent from it keep their old values.
                if (ObjectUtil.isNotNull(key)) {
                    // Both sides are trimmed, so a line " MAIN = x " is stored as "MAIN" -> "x".
                    // Lookups must use the trimmed key.
                    CONFIG_INFO_MAP.put(ObjectUtil.toStr(key).trim(), ObjectUtil.toStr(value).trim());
                }
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file is not an error. The map keeps its current contents and the getters
            // fall back to their defaults.
            Log.d("YD", String.format("没有配置文件(%s)", coreConfigFilename));
        } catch (Exception e) {
            Log.e("YD", String.format("读取配置文件(%s)时异常", coreConfigFilename), e);
        }
    }

    /**
     * 根据 key 获取配置的 Value 值，未解析
     *
     * @param key Key
     * @return value
     */
    private static String getValue(String key) {
        // ConcurrentHashMap.get returns null for an absent key and throws on a null key.
        return CONFIG_INFO_MAP.get(key);
    }

    /**
     * 获取原始参数，解析成字符串
     *
     * @param key Key
     * @return Value，去除了首尾空白
     */
    public static String getStringValueInConfig(String key) {
        return getStringValueInConfig(key, "");
    }

    /**
     * 获取原始参数，解析成字符串
     *
     * @param key          Key
     * @param defaultValue 默认值
     * @return Value值
     */
    public static String getStringValueInConfig(String key, String defaultValue) {
        return ObjectUtil.defaultIfBlank(getValue(key), defaultValue);
    }

    /**
     * 从配置文件中获取布尔值
     * @param key Key
     * @return Value值
     */
    public static boolean getBooleanValueInConfig(String key) {
        return ObjectUtil.toBool(getValue(key));
    }

    /**
     * 获取整型值参数
     *
     * @param key Key
     * @return value, 如果解析异常返回0
     */
    public static int getIntValueInConfig(String key) {
        return getIntValueInConfig(key, 0);
    }

    /**
     * 获取整型值参数
     *
     * @param key          Key
     * @param defaultValue 默认值
     * @return value, 如果解析异常返回 defaultValue
     */
    public static int getIntValueInConfig(String key, int defaultValue) {
        return ObjectUtil.toInt(getValue(key), defaultValue);
    }

    /**
     * 获取长整型值参数
     *
     * @param key Key
     * @return value, 如果解析异常返回0
     */
    public static long getLongValueInConfig(String key) {
        return getLongValueInConfig(key, 0L);
    }

    /**
     * 获取长整型值参数
     *
     * @param key          Key
     * @param defaultValue 默认值
     * @return value, 如果解析异常返回 defaultValue
     */
    public static long getLongValueInConfig(String key, long defaultValue) {
        return ObjectUtil.toLong(getValue(key), defaultValue);
    }
}
