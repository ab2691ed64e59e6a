/*
 * Holds the compute-source value claim, which payment items are compared against.
 */
package kd.pmgt.pmct.common.enums;

/**
 * 付款项计算来源枚举
 */
public enum ComputeSourceEnum {
    CLAIM("claim");

    private final String value;

    ComputeSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
