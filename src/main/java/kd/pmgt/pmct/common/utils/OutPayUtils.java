/*
 * Loads approved payment applications and self-payment application bills for a set of contracts.
 * It then sums their tax-included applied amounts in memory up to a period, optionally for one
 * party B. Payment applications are summed from entry rows and self-payment bills from header
 * fields, and both reuse the period and key checks of InComeUtils.
 */
package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 支出合同付款申请金额工具
 */
public class OutPayUtils {

    /**
     * 查询合同的已审核合同付款申请单
     */
    public DynamicObject[] queryPayApplies(Set<Object> contractIds) {
        QFilter[] filters = new QFilter[]{new QFilter("entryentity.entrycontract", "in", contractIds),
                new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())};
        // Only period and entry fields are loaded, which is all that totalApplyOfTaxAmountByOut
        // reads from these bills.
        return BusinessDataServiceHelper.load("pmct_paymentapply", "period,entryentity", filters);
    }

    /**
     * 查询合同的已审核申请自付款单
     */
    public DynamicObject[] queryApplymentPay(Set<Object> contractIds) {
        QFilter[] filters = new QFilter[]{new QFilter("contract", "in", contractIds),
                new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())};
        return BusinessDataServiceHelper.load("pmct_applymentpay", "period,contract,contpartb,applyoftaxamount", filters);
    }

    /**
     * 截至期间该合同（指定乙方时只取该乙方）在付款申请单与申请自付款单上的累计申请含税金额
     */
    public BigDecimal totalApplyOfTaxAmountByOut(List<DynamicObject> payApplies, List<DynamicObject> applymentPays,
            DynamicObject period, DynamicObject partyB, DynamicObject contract) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject apply : payApplies) {
            if (!InComeUtils.isUpToPeriod(apply.getDynamicObject("period"), period)) {
                continue;
            }
            for (DynamicObject entry : apply.getDynamicObjectCollection("entryentity")) {
                // Party B is read from each entry row here, but from the header for self-payment
                // bills.
                if (InComeUtils.isSame(entry.getDynamicObject("entrycontract"), contract) && isPartyB(entry, partyB)) {
                    amount = amount.add(entry.getBigDecimal("applyoftaxamount"));
                }
            }
        }
        // Self-payment bills carry the contract, party B and amount on the header, so each bill
        // adds at most once.
        for (DynamicObject pay : applymentPays) {
            if (InComeUtils.isUpToPeriod(pay.getDynamicObject("period"), period)
                    && InComeUtils.isSame(pay.getDynamicObject("contract"), contract) && isPartyB(pay, partyB)) {
                amount = amount.add(pay.getBigDecimal("applyoftaxamount"));
            }
        }
        return amount;
    }

    private boolean isPartyB(DynamicObject bill, DynamicObject partyB) {
        // A null party B accepts any row, including rows that have no party B.
        return partyB == null || InComeUtils.isSame(bill.getDynamicObject("contpartb"), partyB);
    }
}
