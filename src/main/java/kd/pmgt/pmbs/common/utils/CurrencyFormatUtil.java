/*
 * Formats an amount as text using the currency's decimal precision, thousands grouping and
 * currency sign.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按币别精度和货币符号格式化金额
 */
public class CurrencyFormatUtil {

    private static final int DEFAULT_PRECISION = 2;

    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        // Without a currency, two decimals are used; a negative precision is treated as zero.
        int precision = currency == null ? DEFAULT_PRECISION : currency.getInt("amtprecision");
        if (precision < 0) {
            precision = 0;
        }
        StringBuilder pattern = new StringBuilder("#,##0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString());
        format.setRoundingMode(RoundingMode.HALF_UP);
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        // Example: precision 2 and 1234.565 give the pattern #,##0.00, which rounds half up to
        // 1234.57 and prints 1,234.57; a null amount prints as 0.00.
        String text = format.format(value.setScale(precision, RoundingMode.HALF_UP));
        String sign = currency == null ? null : currency.getString("sign");
        // A blank or missing sign leaves the number bare; otherwise the sign goes directly in
        // front, with no space.
        if (sign != null && !sign.trim().isEmpty()) {
            return sign + text;
        }
        return text;
    }
}
