/*
 * Works out per-budget-item amounts for the contract rows of payment applications.
 * setCurSpiltPayAmount spreads a row's paid amount over its split rows.
 * getSpiltEntryAmountByBudgetItem builds detached split rows that hold contract, settled and paid
 * amounts from pmbs_contractbudget, and takes the bill's own share out of the paid amount. The
 * other three methods sum amounts per budget item key: audited settlement items, the split rows of
 * other audited payment applications, and the contract's listing lines. Because all three use the
 * same keys, callers can compare the maps entry by entry.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 合同付款申请帮助类
 */
public class PaymentApplyHelper {

    /**
     * 按合同分录的已实付含税金额重置其分摊行的本次分摊实付金额：非预付款抵扣分摊行依次分配，
     * 每行不超过本次分摊金额，余额计入最后一行
     */
    public static void setCurSpiltPayAmount(DynamicObject contractEntry) {
        // Every split row is cleared first, so prepayment deduction splits always end at zero and
        // no row keeps an amount from an earlier run.
        List<DynamicObject> paySplits = new ArrayList<>();
        for (DynamicObject split : contractEntry.getDynamicObjectCollection("payapplysplitentry")) {
            split.set("cursplitpaidamt", BigDecimal.ZERO);
            if (!split.getBoolean("prepaysplit")) {
                paySplits.add(split);
            }
        }
        BigDecimal remain = contractEntry.getBigDecimal("entrypaidamount");
        for (int i = 0; i < paySplits.size(); i++) {
            DynamicObject split = paySplits.get(i);
            // Each split except the last takes the smaller of what remains and its own split
            // amount, and the last takes whatever is left, which can exceed its split amount.
            // Example: paid 100 over splits 60, 30, 20 gives 60, 30, 10; paid 150 gives 60, 30,
            // 60. With no non-prepayment splits, nothing is assigned.
            BigDecimal amount = i == paySplits.size() - 1 ? remain : remain.min(split.getBigDecimal("cursplitamt"));
            split.set("cursplitpaidamt", amount);
            remain = remain.subtract(amount);
        }
    }

    /**
     * 合同付款信息行的合同预算项（有合同项目时只取该项目的预算项）及其合同金额、已结算金额和已付款金额（不含本单），
     * 按合同预算顺序
     */
    public static Map<Object, DynamicObject> getSpiltEntryAmount(DynamicObject contractEntry, Object billPk) {
        return getSpiltEntryAmountByBudgetItem(contractEntry, null, billPk);
    }

    /**
     * 同 getSpiltEntryAmount，只取给定的预算项
     */
    public static Map<Object, DynamicObject> getSpiltEntryAmountByBudgetItem(DynamicObject contractEntry,
            List<Object> budgetItemIds, Object billPk) {
        // A LinkedHashMap keeps the order in which the budgets were loaded; a row with no contract
        // gets an empty map.
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
        if (contract == null) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("contract", "=", contract.getPkValue()));
        // A null list means no budget item condition, while an empty list matches no budget item.
        if (budgetItemIds != null) {
            filters.add(new QFilter("budgetitem", "in", budgetItemIds));
        }
        DynamicObject contPro = contractEntry.getDynamicObject("contpro");
        if (contPro != null) {
            filters.add(new QFilter("budgetitem.project", "=", contPro.getPkValue()));
        }
        DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                "budgetitem,contractauditamtex,settleauditamtex,payapplyauditamtex", filters.toArray(new QFilter[0]));
        // 本单已审核时，已付款金额中扣除本单该合同的分摊金额（预付款抵扣分摊除外）
        Map<Object, BigDecimal> thisBillAmount = new HashMap<>();
        // The bill is read only when a key is given, and a bill that is not audited leaves nothing
        // to subtract.
        DynamicObject bill = billPk == null ? null : BusinessDataServiceHelper.loadSingle(billPk, "pmct_paymentapply");
        if (bill != null && StatusEnum.CHECKED.getValue().equals(bill.getString("billstatus"))) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject entryContract = entry.getDynamicObject("entrycontract");
                // Keys are compared as strings, so a Long key and a String key with the same
                // number match.
                if (entryContract == null || !String.valueOf(entryContract.getPkValue()).equals(String.valueOf(contract.getPkValue()))) {
                    continue;
                }
                for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
                    if (!split.getBoolean("prepaysplit") && split.getDynamicObject("bugdetitem") != null) {
                        thisBillAmount.merge(split.getDynamicObject("bugdetitem").getPkValue(), split.getBigDecimal("cursplitamt"), BigDecimal::add);
                    }
                }
            }
        }
        // The result rows use the split entry's type but are not added to any collection, so they
        // carry the same field names as real split rows without changing the bill.
        DynamicObjectType splitType = contractEntry.getDynamicObjectCollection("payapplysplitentry").getDynamicObjectType();
        for (DynamicObject contractBudget : contractBudgets) {
            DynamicObject budgetItem = contractBudget.getDynamicObject("budgetitem");
            if (budgetItem == null) {
                continue;
            }
            DynamicObject amountEntry = new DynamicObject(splitType);
            amountEntry.set("bugdetitem", budgetItem);
            amountEntry.set("contractamount", contractBudget.getBigDecimal("contractauditamtex"));
            amountEntry.set("settledamount", contractBudget.getBigDecimal("settleauditamtex"));
            // Example: 500 audited on a budget item, 120 of it from this audited bill's splits,
            // gives a paid amount of 380. When a budget item appears in more than one budget, the
            // later entry replaces the earlier one under that key.
            amountEntry.set("payedamount", contractBudget.getBigDecimal("payapplyauditamtex")
                    .subtract(thisBillAmount.getOrDefault(budgetItem.getPkValue(), BigDecimal.ZERO)));
            result.put(budgetItem.getPkValue(), amountEntry);
        }
        return result;
    }

    /**
     * 按预算项汇总合同已审核结算单付款项目分录的含税金额
     */
    public static Map<Object, BigDecimal> getSettlePayEntryAmount(DynamicObject contract) {
        Map<Object, BigDecimal> amountMap = new HashMap<>();
        QFilter filter = new QFilter("contract", "=", contract.getPkValue())
                .and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        // Only the itementry collection is loaded, and rows without a payment budget item are left
        // out of the sums.
        for (DynamicObject settle : BusinessDataServiceHelper.load("pmct_outcontract_settle", "itementry", new QFilter[]{filter})) {
            for (DynamicObject item : settle.getDynamicObjectCollection("itementry")) {
                DynamicObject budgetItem = item.getDynamicObject("paybudgetitem");
                if (budgetItem != null) {
                    amountMap.merge(budgetItem.getPkValue(), item.getBigDecimal("oftaxamount"), BigDecimal::add);
                }
            }
        }
        return amountMap;
    }

    /**
     * 按预算项汇总合同在其他已审核付款申请单上的分摊金额（不含本单，不含预付款抵扣分摊）
     */
    public static Map<Object, BigDecimal> getPaymentBillEntryAmount(DynamicObject contract, Object billPk) {
        Map<Object, BigDecimal> amountMap = new HashMap<>();
        Object contractId = contract.getPkValue();
        // The query matches every bill that has any row on the contract, so the loop below checks
        // each row again and skips rows of other contracts.
        QFilter filter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
                .and(new QFilter("entryentity.entrycontract", "=", contractId));
        // Given a bill key, the current bill is left out, so the sums cover only the other audited
        // bills.
        if (billPk != null) {
            filter.and(new QFilter("id", "!=", billPk));
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load("pmct_paymentapply", "entryentity", new QFilter[]{filter})) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject entryContract = entry.getDynamicObject("entrycontract");
                if (entryContract == null || !String.valueOf(entryContract.getPkValue()).equals(String.valueOf(contractId))) {
                    continue;
                }
                for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
                    DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
                    if (budgetItem != null && !split.getBoolean("prepaysplit")) {
                        amountMap.merge(budgetItem.getPkValue(), split.getBigDecimal("cursplitamt"), BigDecimal::add);
                    }
                }
            }
        }
        return amountMap;
    }

    /**
     * 按预算项汇总清单合同的合同清单含税金额
     */
    public static Map<Object, BigDecimal> getContractListEntryAmount(DynamicObject contract) {
        Map<Object, BigDecimal> amountMap = new HashMap<>();
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        // Every listing row of the contract counts whatever its state, since no status condition
        // is set.
        for (DynamicObject listing : BusinessDataServiceHelper.load("pmct_contractlist", "budgetitem,lstoftaxamount", new QFilter[]{filter})) {
            DynamicObject budgetItem = listing.getDynamicObject("budgetitem");
            if (budgetItem != null) {
                amountMap.merge(budgetItem.getPkValue(), listing.getBigDecimal("lstoftaxamount"), BigDecimal::add);
            }
        }
        return amountMap;
    }
}
