/*
 * Plain holder for one API result: status code, typed payload, message and the request data it
 * answers, plus type and caller fields set by whoever builds it. Nothing is checked when a field
 * is set.
 */
package com.bravitor.common.net;

import org.json.JSONObject;

/**
 * 接口请求结果
 */
public class JsonResult<T> {

    private int type;
    private String caller;
    private int code;
    private T data;
    private String message;
    private JSONObject requestData;

    public boolean isSuccess() {
        // Success only when code equals ErrorCode.SUCCESS_CODE. An unset code stays 0, so it
        // counts as success only if that constant is 0.
        return code == ErrorCode.SUCCESS_CODE;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getRequestData() {
        return requestData;
    }

    public void setRequestData(JSONObject requestData) {
        this.requestData = requestData;
    }
}
