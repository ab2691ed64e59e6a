/*
 * Invoice status codes; the single constant's getValue returns the string stored in the status
 * field.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 发票状态枚举
 */
public enum InvoiceStatusEnum {
    CANCEL_2("2");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
