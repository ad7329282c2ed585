/*
 * Holds constants shared by the payment code: endpoint URLs built by appending paths to a base,
 * key strings and a wait time. It also holds the return URL scheme that YdPayHttpUsage sends with
 * each submitted order.
 */
package com.bravitor.pay.common;

public class AppConfig {

    public static final long WAIT_FOR_PAY_TIME = 200;

    public static final String APP_HOST = "https://user.paysdk.example/";
    public static final String agreementUrl = APP_HOST + "help/payment-agreement.html";        // 付款协议 web url 地址

    public static final String BASE_URL = "https://pay.paysdk.example/";

    /**
     * Each action URL is BASE_URL plus a path, so changing BASE_URL moves all three endpoints
     * together.
     */
    public static final String ACTION_GETALLPAYWAY = BASE_URL + "pay/getAllPayWay.do";
    public static final String ACTION_SUBMITORDER = BASE_URL + "pay/submitOrder.do";
    public static final String ACTION_ORDER_RESULT_QUERY = BASE_URL + "pay/query";

    public static final String PAY_PCODE = "pay_pcode";
    public static final String PAY_ORDER = "pay_order";
    /**
     * submitOrder uses this as the SharedPreferences key under which role info JSON is stored.
     */
    public static final String ROLE_INFO = "role_info";

    // 支付完成 return url 的 scheme，用来识别支付是否完成
    public static final String PAY_FINISH_RETURN_URL_SCHEME = "https://ydpay.finish.com";
}
