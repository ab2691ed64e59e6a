/*
 * Operation codes passed to invokeOperation, such as the save run after invoices are imported.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 操作编码枚举
 */
public enum OperationEnum {
    SAVE("save"),
    SUBMIT("submit");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
