/*
 * Payment node source codes; PMBS_TASK is the only source whose node completion status is
 * collected.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 付款节点来源枚举
 */
public enum NodeSettingSourceEnum {
    PMBS_TASK("pmbs_task");

    private final String value;

    NodeSettingSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
