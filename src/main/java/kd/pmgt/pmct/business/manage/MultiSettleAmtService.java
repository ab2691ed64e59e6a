package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多方分期结算金额服务
 */
public class MultiSettleAmtService {

    public BigDecimal getMultiSettleAmount(DynamicObject org, DynamicObject contPro, DynamicObject contract,
            DynamicObject period, DynamicObject partyB) {
        return BigDecimal.ZERO;
    }

    public BigDecimal getMultiPayAmount(DynamicObject org, DynamicObject contPro, DynamicObject contract,
            DynamicObject period, DynamicObject partyB) {
        return BigDecimal.ZERO;
    }

    public BigDecimal getMultiPayApplyAmount(DynamicObject org, DynamicObject contPro, DynamicObject contract,
            DynamicObject period, DynamicObject partyB) {
        return BigDecimal.ZERO;
    }

    public BigDecimal getMultiIncomeAmount(DynamicObject org, DynamicObject contPro, DynamicObject contract,
            DynamicObject period) {
        return BigDecimal.ZERO;
    }

    public BigDecimal getMultiIncomeApplyAmount(DynamicObject org, DynamicObject contPro, DynamicObject contract,
            DynamicObject period) {
        return BigDecimal.ZERO;
    }

    public BigDecimal getMultiTotalSettleOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {
        return BigDecimal.ZERO;
    }

    public BigDecimal getMultiTotalPayOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {
        return BigDecimal.ZERO;
    }
}
