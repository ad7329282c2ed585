/*
 * Holds numeric error codes and a small map of descriptions. getErrorCode chooses between two
 * codes based on network state: HTTP_ERROR_CODE (1401) when NetUtils reports no connection, and
 * ERROR_USER_CUST_CODE (700) otherwise. ErrorDescMap has text for only those two codes, so a
 * lookup of any other constant returns null.
 */
package com.bravitor.common.net;

import android.content.Context;

import com.bravitor.common.util.NetUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误码和错误描述信息
 */
public class ErrorCode {

    public final static int HTTP_ERROR_CODE = 1401;

    public final static int SUCCESS_CODE = 200;
    public final static int ERROR_SIGN_CODE = 301;

    public final static int ERROR_PARAM_LESS_CODE = 401;
    public final static int ERROR_PARAM_CODE = 402;
    public final static int ERROR_USER_OR_PASS_CODE = 403;
    public final static int ERROR_USER_NO_EXIST_CODE = 404;
    public final static int ERROR_USER_IS_EXIST_CODE = 405;
    public final static int ERROR_PHONE_BINDED_CODE = 406;
    public final static int ERROR_VERFCODE_CODE = 407;
    public final static int ERROR_ACCOUNT_UNBIND_CODE = 408;
    public final static int ERROR_SERVICE_CODE = 501;
    public final static int ERROR_INTERFACE_CODE = 502;
    public final static int ERROR_UNKNOWN_CODE = 503;
    public final static int ERROR_DATABASE_CODE = 600;

    public final static int ERROR_USER_CUST_CODE = 700;

    /**
     * Uses an anonymous HashMap subclass with an instance initializer to fill the map when the
     * class loads.
     */
    public static final Map<Integer, String> ErrorDescMap = new HashMap<Integer, String>() {
        {
            put(HTTP_ERROR_CODE, "网络请求错误");
            put(ERROR_USER_CUST_CODE, "未知错误");
        }
    };

    /**
     * Gives a request failure a code based on the connection, e.g. airplane mode gives 1401 and a
     * connected device gives 700.
     */
    public static int getErrorCode(Context context) {
        int errorCode;
        if (!NetUtils.isConnected(context)) {
            errorCode = HTTP_ERROR_CODE;
        } else {
            errorCode = ERROR_USER_CUST_CODE;
        }
        return errorCode;
    }
}
