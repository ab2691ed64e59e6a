/*
 * Works out advance-payment deduction figures for one contract, optionally narrowed to one
 * project. Two methods read the entry rows of the bill being edited, while
 * getDeductibleAmountByContract loads approved payment applications. All three use isContractRow
 * to pick the rows whose contract, and project when given, match.
 */
package kd.pmgt.pmct.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预付款抵扣服务
 */
public class PrePayService {

    /**
     * 本单中该合同（及项目）各合同付款信息行的预付款分摊金额，按预算项汇总
     */
    public Map<Object, Map<String, Object>> getThisPrePaySplitBudgetData(DynamicObject contract, Object projectId,
            DynamicObjectCollection contractEntries) {
        Map<Object, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject entry : contractEntries) {
            if (!isContractRow(entry, contract, projectId)) {
                continue;
            }
            for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
                DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
                // Only split rows flagged as advance-payment splits and carrying a budget item
                // count; all other rows are ignored.
                if (split.getBoolean("prepaysplit") && budgetItem != null) {
                    // The result maps a budget item key to a map whose single key,
                    // prepaydeduction, holds a running sum; for example, splits of 100 and 50 on
                    // the same budget item give 150.
                    Map<String, Object> data = result.computeIfAbsent(budgetItem.getPkValue(), k -> new HashMap<>());
                    BigDecimal sum = data.get("prepaydeduction") == null ? BigDecimal.ZERO : (BigDecimal) data.get("prepaydeduction");
                    data.put("prepaydeduction", sum.add(split.getBigDecimal("cursplitamt")));
                }
            }
        }
        return result;
    }

    /**
     * 合同剩余可抵扣金额：已审核付款申请中预付款行的申请含税金额 - 已审核付款申请的本次预付款抵扣
     */
    public BigDecimal getDeductibleAmountByContract(DynamicObject contract, Object projectId, Object orgId) {
        // Unapproved bills, including drafts, are not counted.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        filters.add(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()));
        // A null organisation keeps bills of every organisation.
        if (orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject bill : BusinessDataServiceHelper.load("pmct_paymentapply", "entryentity", filters.toArray(new QFilter[0]))) {
            // Bills are matched when any entry is on the contract, so each entry is checked again.
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (!isContractRow(entry, contract, projectId)) {
                    continue;
                }
                // Only advance-payment rows add their applied amount to the pool.
                if (StringUtils.equals(entry.getString("paymenttype"), ContractPayTypeEnum.PREPAYMENT.getValue())) {
                    amount = amount.add(entry.getBigDecimal("applyoftaxamount"));
                }
                // Every matching row, advance or not, subtracts its deduction; for example, an
                // advance row of 1,000 and a later row deducting 400 leave 600.
                amount = amount.subtract(entry.getBigDecimal("thisprepaydeduction"));
            }
        }
        return amount;
    }

    /**
     * 本单中该合同（及项目）各行的本次预付款抵扣合计
     */
    public BigDecimal getThisDeductionAmountByContract(DynamicObject contract, Object projectId,
            DynamicObjectCollection contractEntries) {
        // Sums only the rows of the bill being edited, so it can be set against the approved
        // balance from getDeductibleAmountByContract.
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject entry : contractEntries) {
            if (isContractRow(entry, contract, projectId)) {
                amount = amount.add(entry.getBigDecimal("thisprepaydeduction"));
            }
        }
        return amount;
    }

    /**
     * Compares keys as strings, so a Long key and a String key with the same digits match. When a
     * project id is given, rows without a project are excluded.
     */
    private boolean isContractRow(DynamicObject entry, DynamicObject contract, Object projectId) {
        DynamicObject entryContract = entry.getDynamicObject("entrycontract");
        DynamicObject contPro = entry.getDynamicObject("contpro");
        return entryContract != null && String.valueOf(entryContract.getPkValue()).equals(String.valueOf(contract.getPkValue()))
                && (projectId == null || contPro != null && String.valueOf(contPro.getPkValue()).equals(String.valueOf(projectId)));
    }
}
