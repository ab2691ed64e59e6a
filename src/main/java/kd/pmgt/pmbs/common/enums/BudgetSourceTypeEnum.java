/*
 * Budget source type codes; OUT holds the string that getValue returns for queries.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型枚举
 */
public enum BudgetSourceTypeEnum {
    OUT("OUT");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
