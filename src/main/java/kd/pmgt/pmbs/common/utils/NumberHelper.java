/*
 * Adds and subtracts BigDecimal values with null read as zero. Example: subtract(null, 5) gives -5
 * and add(null, null) gives 0.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

/**
 * 数值计算工具，空值按 0 处理
 */
public class NumberHelper {

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return nullToZero(a).add(nullToZero(b));
    }

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return nullToZero(a).subtract(nullToZero(b));
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
