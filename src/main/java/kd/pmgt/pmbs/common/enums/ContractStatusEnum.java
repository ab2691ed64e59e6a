/*
 * Contract status numbers compared with contractstatus.number; CLOSED keeps contracts out of
 * selection lists.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同状态枚举
 */
public enum ContractStatusEnum {
    RUNNING("RUNNING"),
    CLOSED("CLOSED");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
