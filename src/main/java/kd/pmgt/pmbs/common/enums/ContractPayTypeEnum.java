/*
 * Contract payment type codes; PREPAYMENT marks a payment row as an advance payment.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同款项类型枚举
 */
public enum ContractPayTypeEnum {
    PREPAYMENT("prepayment");

    private final String value;

    ContractPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
