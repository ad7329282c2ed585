package com.bravitor.common.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Supplier;

@SuppressWarnings({"unchecked", "varargs"})
public class ObjectUtil {
    public static final String EMPTY = "";
    // The 62 characters that randomLetterAndNumber picks from uniformly: ten digits, then
    // lower-case and upper-case letters.
    private static final String LETTER_AND_NUMBER = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // One shared java.util.Random used by both string generators; Random instances may be shared
    // across threads.
    public static final Random RANDOM = new Random();

    // Read once, when the class is initialised.
    public static final int CPU_SIZE = Runtime.getRuntime().availableProcessors();

    // 获取随机数
    public static String random(int length) {
        if (length <= 0) {
            return EMPTY;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(10) yields 0 to 9, so the result holds only decimal digits and may start
            // with zero, e.g. length 3 can give "042".
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    public static String randomLetterAndNumber(int length) {
        if (length <= 0) {
            return EMPTY;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // The index runs from 0 to 61, so every character in the table is equally likely.
            builder.append(LETTER_AND_NUMBER.charAt(RANDOM.nextInt(LETTER_AND_NUMBER.length())));
        }
        return builder.toString();
    }

    // 获取两个数之间的随机数
    public static int random(final int origin, final int bound) {
        // The origin is inclusive and the bound exclusive, so random(1, 3) yields 1 or 2;
        // ThreadLocalRandom throws IllegalArgumentException when origin is not less than bound.
        return ThreadLocalRandom.current().nextInt(origin, bound);
    }

    public static Boolean toBoolean(Object obj) {
        // Returns null only for a null input. Otherwise the toString form is lower-cased and
        // checked against TRUES, e.g. "Yes" becomes "yes" and gives TRUE, while "2" or "y" give
        // FALSE.
        return isNull(obj) ? null : TRUES.contains(obj.toString().toLowerCase()) /* 忽略大小写 */ ? Boolean.TRUE : Boolean.FALSE;
    }

    public static boolean toBool(Object obj) {
        // Same test as toBoolean, but a null input gives false rather than null.
        return isNotNull(obj) && TRUES.contains(obj.toString().toLowerCase());
    }

    public static boolean isTrue(Boolean bool) {
        return isNotNull(bool) && bool;
    }

    // Holds the lower-case spellings that count as true; capacity 4 with load factor 1 fits the
    // four entries added below without resizing.
    private static final Set<String> TRUES = new HashSet<>(4, 1);

    static {
        TRUES.add("true");
        TRUES.add("1");
        TRUES.add("on");
        TRUES.add("yes");
    }

    public static boolean isBlank(String str) {
        if (isNull(str)) {
            return true;
        }
        str = str.trim();
        // The string is trimmed first, so "  NULL " and "undefined" count as blank just like null,
        // "" or whitespace.
        return str.isEmpty()
                || "null".equalsIgnoreCase(str)
                || "undefined".equalsIgnoreCase(str);
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean isNotTrue(Boolean bool) {
        return !isTrue(bool);
    }

    // True for a null array, a zero-length array or an array whose elements are all null; the
    // first non-null element ends the scan.
    public static <T> boolean isEmpty(T[] ts) {
        if (ts == null) {
            return true;
        }
        for (T t : ts) {
            if (isNotNull(t)) {
                return false;
            }
        }
        return true;
    }

    public static <T> boolean isNotEmpty(T[] ts) {
        return !isEmpty(ts);
    }

    // Like the array version, a collection whose elements are all null counts as empty, so callers
    // such as split and collect return empty results for it.
    public static boolean isEmpty(Collection<?> c) {
        if (c == null || c.isEmpty()) {
            return true;
        }
        for (Object o : c) {
            if (isNotNull(o)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    // Maps are only checked for null or zero size; null values are not inspected.
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static <T> T first(T[] ts) {
        return isEmpty(ts) ? null : ts[0];
    }

    public static <T> T last(T[] ts) {
        return isEmpty(ts) ? null : ts[ts.length - 1];
    }

    public static <T> T getIndex(T[] ts, int index) {
        // Out-of-range indexes and empty arrays give null rather than throwing, so a null result
        // can also mean the stored element is null.
        return isEmpty(ts) || index < 0 || index >= ts.length ? null : ts[index];
    }

    // Cuts the collection into consecutive chunks of at most size elements, in iteration order. An
    // empty or all-null input, or a size of zero or less, gives an empty list.
    public static <T> List<List<T>> split(Collection<T> c, int size) {
        List<List<T>> spList = new ArrayList<>();
        if (isNotEmpty(c) && size > 0) {
            int cSize = c.size();
            // Ceiling division: 5 elements with size 2 gives 5 / 2 + 1 = 3 chunks, namely indexes
            // [0,1], [2,3] and [4].
            int cnt = cSize % size != 0 ? cSize / size + 1 : cSize / size;
            List<T> list;
            for (int i = 0, strt, end; i < cnt; i++) {
                list = new ArrayList<>();
                for (strt = i * size, end = Math.min((strt + size), cSize); strt < end; strt++) {
                    // For a non-List collection each getIndex call walks the iterator from the
                    // start, so splitting such collections costs time proportional to the square
                    // of their size.
                    list.add(getIndex(c, strt));
                }
                spList.add(list);
            }
        }
        return spList;
    }

    public static <T> T first(Collection<T> c) {
        return getIndex(c, 0);
    }

    public static <T> T last(Collection<T> c) {
        // c.size() is read before getIndex checks for emptiness, so a null collection reaches
        // size() directly.
        return getIndex(c, c.size() - 1);
    }

    public static <T> T getIndex(Collection<T> c, int index) {
        if (isEmpty(c) || index < 0 || index >= c.size()) {
            return null;
        } else if (c instanceof List) {
            return ((List<T>) c).get(index);
        } else {
            int idx = 0;
            for (T t : c) {
                if (index == idx) {
                    return t;
                }
                idx++;
            }
            return null;
        }
    }

    public static String toStr(Object obj) {
        // Null maps to the empty string rather than "null".
        return isNull(obj) ? "" : obj instanceof String ? (String) obj : obj.toString();
    }

    public static String urlEncode(String str) {
        return urlEncode(str, false);
    }

    // 是否小写
    public static String urlEncode(String str, boolean lowercase) {
        if (isBlank(str)) {
            return EMPTY;
        }
        try {
            // URLEncoder turns spaces into "+" and writes escapes in upper-case hex, e.g. "/"
            // becomes "%2F".
            String encode = URLEncoder.encode(str, StandardCharsets.UTF_8.displayName());
            if (lowercase) {
                // Lower-cases the hex of each escape that contains a letter, e.g. "%2F" becomes
                // "%2f"; escapes made only of digits such as "%20" already match and are left
                // alone.
                for (int i = 0; i <= 256; i++) {
                    String escape = "%" + String.format("%02x", i);
                    if (((escape.contains("a")
                            || escape.contains("b")
                            || escape.contains("c")
                            || escape.contains("d")
                            || escape.contains("e")
                            || escape.contains("f"))) && encode.contains(escape.toUpperCase())) {
                        // 大写 → 小写
                        encode = encode.replace(escape.toUpperCase(), escape);
                    }
                }
            }
            return encode;
        } catch (Exception e) {
            // Any exception from encoding returns the input unchanged, so callers cannot tell a
            // failure from a string that needed no escaping.
            return str;
        }
    }

    public static String urlDecode(String str) {
        if (isBlank(str)) {
            return EMPTY;
        }
        try {
            // Decoding turns "+" into a space; a malformed escape makes the decoder throw, and the
            // catch below then returns the input as given.
            return URLDecoder.decode(str, StandardCharsets.UTF_8.displayName());
        } catch (Exception e) {
            return str;
        }
    }

    public static String uuid() {
        // A random UUID with its four hyphens removed leaves 32 lower-case hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String uuid16() {
        // Takes the middle 16 of the 32 hex characters, indexes 8 through 23.
        return uuid().substring(8, 24);
    }

    public static boolean greater0(Number number) {
        // Compares via doubleValue, so 0.5 counts as positive; null and NaN both give false.
        return number != null && number.doubleValue() > 0;
    }

    public static boolean lessAndEquals0(Number number) {
        // Because it negates greater0, a null number also counts as less than or equal to zero.
        return !greater0(number);
    }

    public static boolean greaterAndEquals0(Number number) {
        return number != null && number.doubleValue() >= 0;
    }

    // A null or NaN number also counts as less than zero, since greaterAndEquals0 is false for
    // both.
    public static boolean less0(Number number) {
        return !greaterAndEquals0(number);
    }

    public static int toInt(Object obj) {
        return toInt(obj, 0);
    }

    public static int toInt(Object obj, int def) {
        if (isNull(obj)) {
            return def;
        } else if (obj instanceof Number) {
            // Numbers are narrowed with intValue, so 3.9 gives 3; the string "3.9" instead fails
            // parseInt below and yields the default.
            return ((Number) obj).intValue();
        } else {
            try {
                // Surrounding whitespace is removed first, so " 42 " parses as 42.
                return Integer.parseInt(obj.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public static double toDouble(Object obj) {
        return toDouble(obj, 0);
    }

    public static double toDouble(Object obj, double def) {
        if (isNull(obj)) {
            return def;
        } else if (obj instanceof Number) {
            // Any Number converts directly; strings go through Double.parseDouble, which also
            // accepts forms such as "1e3".
            return ((Number) obj).doubleValue();
        } else {
            try {
                return Double.parseDouble(obj.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public static float toFloat(Object obj) {
        return toFloat(obj, 0);
    }

    public static float toFloat(Object obj, float def) {
        if (isNull(obj)) {
            return def;
        } else if (obj instanceof Number) {
            return ((Number) obj).floatValue();
        } else {
            try {
                return Float.parseFloat(obj.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public static long toLong(Object obj) {
        return toLong(obj, 0);
    }

    public static long toLong(Object obj, long def) {
        if (isNull(obj)) {
            return def;
        } else if (obj instanceof Number) {
            return ((Number) obj).longValue();
        } else {
            try {
                return Long.parseLong(obj.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public static boolean isInt(Object obj) {
        if (isNull(obj)) {
            return false;
        }
        try {
            // Numbers are not special-cased here, so a Double such as 3.0 prints as "3.0", fails
            // parseInt, and is reported as not an int.
            Integer.parseInt(obj.toString().trim());
            return true;
        } catch (NumberFormatException ignore) {
            return false;
        }
    }

    public static boolean isNotInt(Object obj) {
        return !isInt(obj);
    }

    public static boolean isLong(Object obj) {
        if (isNull(obj)) {
            return false;
        }
        try {
            Long.parseLong(obj.toString().trim());
            return true;
        } catch (NumberFormatException ignore) {
            return false;
        }
    }

    public static boolean isNotLong(Object obj) {
        return !isLong(obj);
    }

    public static boolean isDouble(Object obj) {
        if (isNull(obj)) {
            return false;
        } else if (obj instanceof Number) {
            return true;
        }
        try {
            Double.parseDouble(obj.toString().trim());
            return true;
        } catch (NumberFormatException ignore) {
            return false;
        }
    }

    public static boolean isNotDouble(Object obj) {
        return !isDouble(obj);
    }

    public static String encodeUnicode(String str) {
        if (isBlank(str)) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        char[] chars = str.toCharArray();
        for (char aChar : chars) {
            String hexString = Integer.toHexString(aChar);
            sb.append("\\u");
            // 补齐为 4 位十六进制
            for (int i = hexString.length(); i < 4; i++) {
                sb.append('0');
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    public static String decodeUnicode(String str) {
        if (isBlank(str)) {
            return str;
        }
        final String unicodePrefix = "\\u";
        StringBuilder sb = new StringBuilder();
        int idx2, idx = 0;
        while ((idx2 = str.indexOf(unicodePrefix, idx)) != -1) {
            sb.append(str, idx, idx2);
            if ((idx2 + 5) < str.length()) {
                try {
                    sb.append((char) Integer.parseInt(str.substring(idx2 + 2, (idx = idx2 + 6)), 16));
                } catch (NumberFormatException e) {
                    // 不是十六进制的转义原样保留
                    sb.append(unicodePrefix);
                    // Scanning resumes just after the prefix, so a later valid escape inside the
                    // following text can still be decoded.
                    idx = idx2 + 2;
                }
            } else {
                // 末尾不完整的转义原样保留
                idx = idx2;
                break;
            }
        }
        // Copies whatever follows the last decoded escape, including a cut-off escape left by the
        // break above.
        sb.append(str.substring(idx));
        return sb.toString();
    }

    public static boolean isNumber(Object obj) {
        return isDouble(obj);
    }

    public static boolean isNotNumber(Object obj) {
        return isNotDouble(obj);
    }

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    public static int unixTimestamp() {
        // Seconds since the epoch, truncated to an int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    @SuppressWarnings("unused")
    public static int withInt(int i, int d) {
        // Zero and negative values fall back to d, e.g. withInt(0, 10) is 10.
        return i <= 0 ? d : i;
    }

    public static <T> T defaultIfNull(T t, T df) {
        return isNull(t) ? df : t;
    }

    public static String defaultIfBlank(String t, String df) {
        return isBlank(t) ? df : t;
    }

    // Arguments alternate key and value, e.g. maps("a", 1, "b", 2) gives {a=1, b=2}; later
    // duplicate keys overwrite earlier ones.
    public static <K, V> HashMap<K, V> maps(Object... keyVals) {
        return (HashMap<K, V>) maps(new HashMap<>(), keyVals);
    }

    private static <K, V> Map<K, V> maps(Map<K, V> map, Object... keyVals) {
        if (isNotEmpty(keyVals)) {
            int len = keyVals.length;
            // Steps two at a time; a trailing key without a value is dropped, so ("a", 1, "b")
            // gives {a=1}. The casts are unchecked, so wrong key or value types only fail when the
            // map is read.
            for (int i = 0; i < len; i += 2) {
                if (len > i + 1) {
                    map.put((K) keyVals[i], (V) keyVals[i + 1]);
                }
            }
        }
        return map;
    }

    public static <K, V> LinkedHashMap<K, V> linkedMaps(Object... keyVals) {
        return (LinkedHashMap<K, V>) maps(new LinkedHashMap<>(), keyVals);
    }

    public static <T, R> List<R> collect(Collection<T> collect, Function<T, R> function) {
        return collect(collect, function, new ArrayList<>());
    }

    public static <T, R> Set<R> collectSet(Collection<T> collect, Function<T, R> function) {
        return collect(collect, function, new HashSet<>());
    }

    public static <T, R> Set<R> collectLinkedSet(Collection<T> collect, Function<T, R> function) {
        return collect(collect, function, new LinkedHashSet<>());
    }

    // Maps each non-null element through the function and keeps non-null results; the caller's
    // target decides ordering and whether duplicates collapse, as with the HashSet and
    // LinkedHashSet variants.
    private static <T, R, C extends Collection<R>> C collect(Collection<T> collect, Function<T, R> function, C target) {
        if (isNotEmpty(collect)) {
            for (T t : collect) {
                if (isNotNull(t)) {
                    R r = function.apply(t);
                    if (isNotNull(r)) {
                        target.add(r);
                    }
                }
            }
        }
        return target;
    }

    public static <K, V> Map<K, V> listToMap(Collection<V> list, Function<? super V, K> key) {
        return listToMap(new HashMap<>(), list, key);
    }

    // Null elements and null keys are skipped; elements sharing a key overwrite, so the last one
    // in iteration order wins.
    private static <K, V> Map<K, V> listToMap(Map<K, V> dataMap, Collection<V> list, Function<? super V, K> key) {
        if (isNotEmpty(list)) {
            for (V value : list) {
                if (isNotNull(value)) {
                    K k = key.apply(value);
                    if (isNotNull(k)) {
                        dataMap.put(k, value);
                    }
                }
            }
        }
        return dataMap;
    }

    public static <K, V> Map<K, V> listToLinkedMap(Collection<V> list, Function<? super V, K> key) {
        return listToMap(new LinkedHashMap<>(), list, key);
    }

    public static <T, K, V> Map<K, V> listToMapKeyValue(Collection<T> list, Function<? super T, K> key, Function<? super T, V> value) {
        return listToMapKeyValue(new HashMap<>(), list, key, value);
    }

    private static <T, K, V> Map<K, V> listToMapKeyValue(Map<K, V> dataMap, Collection<T> list, Function<? super T, K> key, Function<? super T, V> value) {
        if (isNotEmpty(list)) {
            for (T t : list) {
                if (isNotNull(t)) {
                    K k = key.apply(t);
                    if (isNotNull(k)) {
                        // The value function runs only after a non-null key is found, and a null
                        // value leaves the key out entirely.
                        V v = value.apply(t);
                        if (isNotNull(v)) {
                            dataMap.put(k, v);
                        }
                    }
                }
            }
        }
        return dataMap;
    }

    public static <T, K, V> Map<K, V> listToLinkedMapKeyValue(Collection<T> list, Function<? super T, K> key, Function<? super T, V> value) {
        return listToMapKeyValue(new LinkedHashMap<>(), list, key, value);
    }

    public static <K, V> Map<K, List<V>> listToMapList(Collection<V> list, Function<? super V, K> key) {
        return listToMapCollection(list, key, new HashMap<>(), ArrayList::new);
    }

    private static <K, V, C extends Collection<V>> Map<K, C> listToMapCollection(Collection<V> list, Function<? super V, K> key, Map<K, C> dataMap, Supplier<C> supplier) {
        if (isNotEmpty(list)) {
            for (V value : list) {
                if (isNotNull(value)) {
                    K k = key.apply(value);
                    if (isNotNull(k)) {
                        // computeIfAbsent creates one collection per new key from the supplier, so
                        // elements sharing a key are gathered in iteration order.
                        dataMap.computeIfAbsent(k, k2 -> supplier.get()).add(value);
                    }
                }
            }
        }
        return dataMap;
    }

    public static <K, V> Map<K, List<V>> listToLinkedMapList(Collection<V> list, Function<? super V, K> key) {
        return listToMapCollection(list, key, new LinkedHashMap<>(), ArrayList::new);
    }

    public static <T, K, V> Map<K, List<V>> listToMapKeyValueList(Collection<T> list, Function<? super T, K> key, Function<? super T, V> value) {
        return listToMapKeyValueCollection(list, key, value, new HashMap<>(), ArrayList::new);
    }

    private static <T, K, V, C extends Collection<V>> Map<K, C> listToMapKeyValueCollection(Collection<T> list, Function<? super T, K> key, Function<? super T, V> value, Map<K, C> dataMap, Supplier<C> supplier) {
        if (isNotEmpty(list)) {
            for (T t : list) {
                if (isNotNull(t)) {
                    K k = key.apply(t);
                    if (isNotNull(k)) {
                        V v = value.apply(t);
                        if (isNotNull(v)) {
                            dataMap.computeIfAbsent(k, k2 -> supplier.get()).add(v);
                        }
                    }
                }
            }
        }
        return dataMap;
    }

    public static <T, K, V> Map<K, List<V>> listToLinkedMapKeyValueList(Collection<T> list, Function<? super T, K> key, Function<? super T, V> value) {
        return listToMapKeyValueCollection(list, key, value, new LinkedHashMap<>(), ArrayList::new);
    }

    public static String formatParam(Map<String, ?> dataMap) {
        return formatParam(false, dataMap);
    }

    // Builds a query string joined by "&". Keys are never encoded; only values are, and only when
    // encode is true.
    public static String formatParam(boolean encode, Map<String, ?> dataMap) {
        if (isEmpty(dataMap)) {
            return EMPTY;
        }
        StringJoiner joiner = new StringJoiner("&");
        String key;
        Object val;
        String strVal;
        for (Map.Entry<String, ?> entry : dataMap.entrySet()) {
            key = entry.getKey();
            val = entry.getValue();
            if (val == null) {
                strVal = EMPTY;
            } else if (val.getClass().isArray()) {
                StringJoiner arrJoin = new StringJoiner(",");
                for (int i = 0, len = Array.getLength(val); i < len; i++) {
                    Object o = Array.get(val, i);
                    arrJoin.add(o == null ? EMPTY : o.toString());
                }
                strVal = arrJoin.toString();
            } else if (val instanceof Collection) {
                StringJoiner arrJoin = new StringJoiner(",");
                for (Object o : ((Collection<?>) val)) {
                    arrJoin.add(o == null ? EMPTY : o.toString());
                }
                strVal = arrJoin.toString();
            } else {
                strVal = val.toString();
            }
            // With encoding on, urlEncode turns the comma into "%2C" and blank values such as
            // "null" into an empty string.
            joiner.add(key + "=" + (encode ? urlEncode(strVal) : strVal));
        }
        return joiner.toString();
    }

    // Maps a class name to its loaded Class; only successful lookups are stored.
    private static final Map<String, Class<?>> CLASS_CACHE = new ConcurrentHashMap<>();
    // Holds one instance per class name for singleInstance.
    private static final Map<String, Object> OBJECT_CACHE = new ConcurrentHashMap<>();

    public static Class<?> classes(String className) {
        if (isNotBlank(className)) {
            Class<?> cls = CLASS_CACHE.get(className);
            if (isNotNull(cls)) {
                return cls;
            }
            try {
                cls = Class.forName(className);
                // A failed lookup is logged and not cached, so a missing class is searched for
                // again on each call.
                CLASS_CACHE.put(className, cls);
                return cls;
            } catch (Exception ignore) {
                Log.e("YD", String.format("没有类(%s)", className));
            }
        }
        return null;
    }

    public static Object singleInstance(String className) {
        Class<?> cls = classes(className);
        if (isNotNull(cls)) {
            // If construction fails the function returns null, and a ConcurrentHashMap records no
            // mapping for a null result, so the next call tries again.
            return OBJECT_CACHE.computeIfAbsent(className, k -> {
                try {
                    // newInstance needs a constructor without arguments that the caller can
                    // access.
                    return cls.newInstance();
                } catch (Exception e) {
                    Log.e("YD", String.format("基于类名(%s)实例化 obj 时异常", className), e);
                    return null;
                }
            });
        }
        return null;
    }

    public static Object instance(String className) {
        Class<?> cls = classes(className);
        if (isNotNull(cls)) {
            try {
                // Unlike singleInstance, this builds a fresh object on every call.
                return cls.newInstance();
            } catch (Exception e) {
                Log.e("YD", String.format("基于类名(%s)实例化 obj 时异常", className), e);
            }
        }
        return null;
    }

    // Both caches are keyed by fully qualified class name and map a member name to its reflective
    // handle.
    private static final Map<String, Map<String, Field>> FIELDS_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Method>> METHODS_CACHE = new ConcurrentHashMap<>();

    public static Object getPublicField(Object obj, String name) {
        if (isNull(obj)) {
            return null;
        }

        // Passing a Class instead of an object looks up that class's public fields; field.get
        // ignores the receiver for static fields, so static values can be read that way.
        Field field = getField(obj).get(name);
        if (isNull(field)) {
            return null;
        }
        try {
            // Access or argument errors are logged and give null, the same result as a missing
            // field or a stored null.
            return field.get(obj);
        } catch (Exception e) {
            Log.e("YD", String.format("object(%s)中获取(%s)属性时异常", obj, name), e);
            return null;
        }
    }

    private static Map<String, Field> getField(Object obj) {
        if (isNull(obj)) {
            return Collections.emptyMap();
        }

        Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        // Object itself has no public fields or methods of interest, so both lookups skip building
        // a map for it.
        if (cls == Object.class) {
            return Collections.emptyMap();
        }

        String className = cls.getName();
        Map<String, Field> fieldMap = FIELDS_CACHE.get(className);
        // Only non-empty maps count as cached, so a class with no public fields is scanned again
        // on every call.
        if (isNotEmpty(fieldMap)) {
            return fieldMap;
        }
        fieldMap = new LinkedHashMap<>();
        // getFields returns public fields, inherited ones included; a later field with the same
        // name replaces an earlier one in the map.
        for (Field field : cls.getFields()) {
            fieldMap.put(field.getName(), field);
        }
        FIELDS_CACHE.put(className, fieldMap);
        return fieldMap;
    }

    public static Object invokePublicMethod(Object obj, String name, Object... argsVal) {
        if (isNull(obj)) {
            return null;
        }

        // Methods are looked up by name alone, so for overloaded names the map holds whichever
        // Method getMethods listed last, and the argument count must match that one.
        Method method = getMethod(obj).get(name);
        if (isNull(method)) {
            String msg = String.format("object(%s)中没有(%s)方法", obj, name);
            Log.i("YD", msg);
            // A missing method is logged at info level and raised as an unchecked exception rather
            // than returning null.
            throw new RuntimeException(msg);
        }
        try {
            // Passing a Class as obj calls static methods, since invoke ignores the receiver for
            // them; reflection errors and exceptions thrown by the method are both wrapped in a
            // RuntimeException.
            return method.invoke(obj, argsVal);
        } catch (Exception e) {
            String msg = String.format("object(%s)中执行(%s)方法时异常", obj, name);
            Log.e("YD", msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    private static Map<String, Method> getMethod(Object obj) {
        if (isNull(obj)) {
            return Collections.emptyMap();
        }

        Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        if (cls == Object.class) {
            return Collections.emptyMap();
        }
        String className = cls.getName();
        Map<String, Method> methodMap = METHODS_CACHE.get(className);
        if (isNotEmpty(methodMap)) {
            return methodMap;
        }
        methodMap = new LinkedHashMap<>();
        for (Method method : cls.getMethods()) {
            // getMethods includes public inherited methods, Object's own among them, so names such
            // as toString resolve here.
            methodMap.put(method.getName(), method);
        }

        METHODS_CACHE.put(className, methodMap);
        return methodMap;
    }

    public static <T> boolean invokeMethod(Class<T> cls, T obj, String name, Class<?>[] parameterTypes, Object[] argsVal) {
        try {
            // getDeclaredMethod finds only methods declared on cls itself, not inherited ones, and
            // needs the exact parameter types.
            Method method = cls.getDeclaredMethod(name, parameterTypes);
            // Makes private or otherwise restricted methods callable; the method's return value is
            // dropped and only success or failure is reported.
            method.setAccessible(true);
            method.invoke(obj, argsVal);
            return true;
        } catch (Exception e) {
            Log.e("YD", String.format("object(%s)中执行(%s)方法时异常", obj, name), e);
            return false;
        }
    }

    public static Object staticInvokeAndInstance(String className, String methodName) {
        try {
            // Calls a public no-argument method on the Class. If the class cannot be loaded,
            // classes returns null and this yields null without reaching the fallback.
            return invokePublicMethod(classes(className), methodName);
        } catch (Exception ignore) {
            // Reached when the method is missing or throws, in which case the cached single
            // instance is returned instead.
            return singleInstance(className);
        }
    }
}
