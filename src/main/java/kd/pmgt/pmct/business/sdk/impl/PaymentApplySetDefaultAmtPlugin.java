/*
 * Standard default for the payment amount: settled minus paid. The figures come either from
 * per-party sums up to the period or from the contract's header totals, depending on how the
 * contract settles and pays.
 */
package kd.pmgt.pmct.business.sdk.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.business.sdk.Interface.IPaymentApplySetDefaultAmtPlugin;

/**
 * 付款申请本次付款含税金额默认值的标准实现：累计已结算含税金额 - 累计已付款含税金额
 */
public class PaymentApplySetDefaultAmtPlugin implements IPaymentApplySetDefaultAmtPlugin {

    @Override
    public BigDecimal setDefaultTotalSettleAndUnRealPayAmount(DynamicObject org, DynamicObject period,
            DynamicObject contract, DynamicObject contPro, int row, DynamicObject partyB) {
        // 分次结算、分次支付的合同按合同乙方取结算金额和付款金额
        if (contract.getBoolean("multipartsettlement") && StringUtils.equals(contract.getString("multipaytype"), "separatepay")) {
            MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
            // For example, 50,000 settled and 30,000 paid up to the period for that party B gives
            // 20,000. The result is negative when paid exceeds settled.
            return multiSettleAmtService.getMultiSettleAmount(org, contPro, contract, period, partyB)
                    .subtract(multiSettleAmtService.getMultiPayAmount(org, contPro, contract, period, partyB));
        }
        // Other contracts use the header totals and ignore the org, period, project, row and party
        // B arguments.
        return contract.getBigDecimal("totalsettleoftaxamount").subtract(contract.getBigDecimal("totalrealoftaxamount"));
    }
}
