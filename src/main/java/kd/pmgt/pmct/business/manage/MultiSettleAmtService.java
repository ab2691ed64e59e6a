/*
 * Sums tax-included amounts from approved bills for one contract, for contracts that are settled
 * in parts. Settlements are summed from header fields. Payment registers, payment applications,
 * income registers and income applications are summed from entry rows through sumEntry. Both paths
 * share getFilters, which applies approval, contract, optional organisation and an inclusive
 * up-to-period condition on the period end date. Project and party B narrow the result when given.
 * The total variants pass a null period and party B, so they cover all periods and parties.
 */
package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.common.utils.InComeUtils;

/**
 * 多方分期结算金额服务：按组织、合同项目、期间（截至该期间）及乙方汇总已审核单据的含税金额
 */
public class MultiSettleAmtService {

    /**
     * 累计结算含税金额：已审核结算单
     */
    public BigDecimal getMultiSettleAmount(DynamicObject org, DynamicObject contPro, DynamicObject contract,
            DynamicObject period, DynamicObject partyB) {
        // Only a direction equal to IN reads income settlements; any other value, including null,
        // reads outgoing settlements.
        String entity = PayDirectionEnum.IN.getValue().equals(contract.getString("paydirection"))
                ? "pmct_incontract_settle" : "pmct_outcontract_settle";
        // Settlement bills hold the contract in a header field, unlike the entry-based bills
        // summed in sumEntry.
        List<QFilter> filters = getFilters(org, period, "contract", contract);
        if (contPro != null) {
            filters.add(new QFilter("project", "=", contPro.getPkValue()));
        }
        if (partyB != null) {
            filters.add(new QFilter("contpartb", "=", partyB.getPkValue()));
        }
        // The sum is zero when no bill matches.
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject settle : BusinessDataServiceHelper.load(entity, "totalsettleoftaxamount",
                filters.toArray(new QFilter[0]))) {
            amount = amount.add(settle.getBigDecimal("totalsettleoftaxamount"));
        }
        return amount;
    }

    /**
     * 累计实付含税金额：已审核付款登记单
     */
    public BigDecimal getMultiPayAmount(DynamicObject org, DynamicObject contPro, DynamicObject contract,
            DynamicObject period, DynamicObject partyB) {
        return sumEntry("pmct_paymentregister", "thispaymentoftaxamount", org, contPro, contract, period, partyB);
    }

    /**
     * 累计付款申请含税金额：已审核合同付款申请单
     */
    public BigDecimal getMultiPayApplyAmount(DynamicObject org, DynamicObject contPro, DynamicObject contract,
            DynamicObject period, DynamicObject partyB) {
        return sumEntry("pmct_paymentapply", "applyoftaxamount", org, contPro, contract, period, partyB);
    }

    /**
     * 累计实收含税金额：已审核收款登记单
     */
    public BigDecimal getMultiIncomeAmount(DynamicObject org, DynamicObject contPro, DynamicObject contract,
            DynamicObject period) {
        // Income sums take no party B, so every entry row for the contract and project counts.
        return sumEntry("pmct_incomeregister", "receiptoftaxamount", org, contPro, contract, period, null);
    }

    /**
     * 累计收款申请含税金额：已审核收款申请单
     */
    public BigDecimal getMultiIncomeApplyAmount(DynamicObject org, DynamicObject contPro, DynamicObject contract,
            DynamicObject period) {
        return sumEntry("pmct_incomeapply", "applyoftaxamount", org, contPro, contract, period, null);
    }

    /**
     * 合同累计结算含税金额，不限期间和乙方
     */
    public BigDecimal getMultiTotalSettleOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {
        // The project is passed as the contract-project filter; the organisation still applies
        // when it is non-null.
        return getMultiSettleAmount(org, project, contract, null, null);
    }

    /**
     * 合同累计实付含税金额，不限期间和乙方
     */
    public BigDecimal getMultiTotalPayOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {
        return getMultiPayAmount(org, project, contract, null, null);
    }

    /**
     * Returns a mutable list so that callers can append project or party filters.
     */
    private List<QFilter> getFilters(DynamicObject org, DynamicObject period, String contractKey, DynamicObject contract) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        filters.add(new QFilter(contractKey, "=", contract.getPkValue()));
        if (org != null) {
            filters.add(new QFilter("org", "=", org.getPkValue()));
        }
        if (period != null) {
            // The condition is inclusive: a bill whose period ends on the same day as the given
            // period counts.
            filters.add(new QFilter("period.enddate", "<=", period.getDate("enddate")));
        }
        return filters;
    }

    private BigDecimal sumEntry(String entity, String amountKey, DynamicObject org, DynamicObject contPro,
            DynamicObject contract, DynamicObject period, DynamicObject partyB) {
        // The query matches a bill when any of its entries holds the contract, so the loop below
        // checks each entry again.
        List<QFilter> filters = getFilters(org, period, "entryentity.entrycontract", contract);
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "entryentity", filters.toArray(new QFilter[0]))) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // A bill may carry entries for other contracts, projects or parties. Only entries
                // that match every given key are added, and a null project or party B counts as
                // any. For example, a bill with a 300 row for this contract and a 200 row for
                // another contract adds 300.
                if (InComeUtils.isSame(entry.getDynamicObject("entrycontract"), contract)
                        && (contPro == null || InComeUtils.isSame(entry.getDynamicObject("contpro"), contPro))
                        && (partyB == null || InComeUtils.isSame(entry.getDynamicObject("contpartb"), partyB))) {
                    amount = amount.add(entry.getBigDecimal(amountKey));
                }
            }
        }
        return amount;
    }
}
