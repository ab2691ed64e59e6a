package kd.pmgt.pmct.business.sdk.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.business.sdk.Interface.IPaymentApplySetDefaultAmtPlugin;

/**
 * 付款申请本次付款含税金额默认值的标准实现
 */
public class PaymentApplySetDefaultAmtPlugin implements IPaymentApplySetDefaultAmtPlugin {

    @Override
    public BigDecimal setDefaultTotalSettleAndUnRealPayAmount(DynamicObject org, DynamicObject period,
            DynamicObject contract, DynamicObject contPro, int row, DynamicObject partyB) {
        return BigDecimal.ZERO;
    }
}
