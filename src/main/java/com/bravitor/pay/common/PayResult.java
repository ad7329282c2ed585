/*
 * Keeps two entries of a raw result map as read-only fields.
 */
package com.bravitor.pay.common;

import java.util.Map;

/**
 * 支付结果, 取自 resultStatus 和 result 两项
 */
public class PayResult {

    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        // A null map, like a missing key, leaves the field null.
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
