/*
 * Wraps a string so it can go into a script as a quoted, escaped JavaScript string literal.
 */
package com.bravitor.common.jsbridge;

import org.json.JSONObject;

/**
 * 作为 JavaScript 字符串字面量传给网页的参数
 */
public class MarshallableString {

    private final String value;

    public MarshallableString(String value) {
        this.value = value;
    }

    String toJavaScript() {
        // JSONObject.quote adds the surrounding quotes and escapes, so a"b becomes "a\"b".
        return JSONObject.quote(value);
    }
}
