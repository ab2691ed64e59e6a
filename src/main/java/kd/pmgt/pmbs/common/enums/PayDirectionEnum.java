/*
 * Contract pay direction codes, matched against the paydirection field in filters and records.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同收支方向枚举
 */
public enum PayDirectionEnum {
    IN("IN"),
    OUT("OUT");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
