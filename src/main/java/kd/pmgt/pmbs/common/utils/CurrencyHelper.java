/*
 * Resolves the amount precision for a currency, falling back to four decimal places when no
 * currency is given.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别工具
 */
public class CurrencyHelper {

    // 未指定币别时的金额精度（与支出预算校验的取法一致）
    private static final int DEFAULT_AMOUNT_ACCURACY = 4;

    private CurrencyHelper() {
    }

    /**
     * 币别的金额精度（bd_currency.amtprecision）；币别为空时取4位
     */
    public static int getAmountAccuracy(DynamicObject currency) {
        // null returns 4; otherwise amtprecision is read as an int.
        if (currency == null) {
            return DEFAULT_AMOUNT_ACCURACY;
        }
        return currency.getInt("amtprecision");
    }
}
