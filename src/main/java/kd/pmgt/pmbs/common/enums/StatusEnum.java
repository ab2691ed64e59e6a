/*
 * Bill status codes; CHECKED, stored as C, marks audited bills in the status filters.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态枚举
 */
public enum StatusEnum {
    TEMPSAVE("A"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
