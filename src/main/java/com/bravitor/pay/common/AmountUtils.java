/*
 * Formats an amount in fen as yuan text.
 */
package com.bravitor.pay.common;

import java.math.BigDecimal;

/**
 * 金额换算
 */
public class AmountUtils {

    /**
     * 分转元, 保留两位小数, 如 1990 得 "19.90"
     */
    public static String changeF2Y(Long amount) {
        // movePointLeft(2) already gives scale 2, so setScale never has to round; a null amount
        // throws on unboxing.
        return BigDecimal.valueOf(amount).movePointLeft(2).setScale(2).toPlainString();
    }
}
