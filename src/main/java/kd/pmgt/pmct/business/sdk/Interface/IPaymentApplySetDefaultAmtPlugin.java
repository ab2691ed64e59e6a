/*
 * Extension point that returns the default tax-included amount of this payment for one contract
 * row of a payment application.
 */
package kd.pmgt.pmct.business.sdk.Interface;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款申请本次付款含税金额默认值扩展接口
 */
public interface IPaymentApplySetDefaultAmtPlugin {

    BigDecimal setDefaultTotalSettleAndUnRealPayAmount(DynamicObject org, DynamicObject period,
            DynamicObject contract, DynamicObject contPro, int row, DynamicObject partyB);
}
