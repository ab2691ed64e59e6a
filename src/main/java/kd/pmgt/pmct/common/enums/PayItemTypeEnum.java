/*
 * Enumerates payment-item types, holding only the fixed type and its string value.
 */
package kd.pmgt.pmct.common.enums;

/**
 * 付款项类型枚举
 */
public enum PayItemTypeEnum {
    FIXED("fixed");

    private final String value;

    PayItemTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
