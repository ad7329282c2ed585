/*
 * Checked exception that carries an HTTP status code next to its message.
 */
package com.bravitor.common.util.http;

/**
 * 响应状态码不是 200 时抛出
 */
public class HttpRequestException extends Exception {

    /**
     * The status code, readable after the exception is caught.
     */
    private final int code;

    public HttpRequestException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
