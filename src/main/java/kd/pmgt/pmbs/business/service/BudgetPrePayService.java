/*
 * Totals, per budget item, what a contract's audited payment applications paid in advance and how
 * much of that was later deducted.
 */
package kd.pmgt.pmbs.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预算预付款服务
 */
public class BudgetPrePayService {

    /**
     * 按预算项汇总合同在该组织、项目（为空时不限项目）下已审核付款申请的预付款金额（prepayamount）和已抵扣金额（prepaydeduction）
     */
    public Map<Object, Map<String, Object>> getPrePaySplitBudgetData(DynamicObject contract, Object projectId,
            Object orgId) {
        Map<Object, Map<String, Object>> budgetData = new HashMap<>();
        QFilter filter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
                .and(new QFilter("org", "=", orgId))
                .and(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()));
        for (DynamicObject bill : BusinessDataServiceHelper.load("pmct_paymentapply", "entryentity", new QFilter[]{filter})) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject entryContract = entry.getDynamicObject("entrycontract");
                DynamicObject contPro = entry.getDynamicObject("contpro");
                // Rows of other contracts are skipped. When a project is given, rows whose
                // contract project differs are skipped too, including rows with no project.
                if (entryContract == null || !samePk(entryContract.getPkValue(), contract.getPkValue())
                        || projectId != null && !samePk(contPro == null ? null : contPro.getPkValue(), projectId)) {
                    continue;
                }
                boolean prePayment = StringUtils.equals(entry.getString("paymenttype"), ContractPayTypeEnum.PREPAYMENT.getValue());
                for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
                    DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
                    // Every split of a prepayment row counts as prepaid; on other rows only
                    // prepayment deduction splits count, as deductions, and ordinary splits are
                    // skipped. Example: a prepayment row with splits 100 and 50 on item X, plus a
                    // later row with a 30 deduction split on X, gives X prepayamount 150 and
                    // prepaydeduction 30.
                    String key = prePayment ? "prepayamount" : split.getBoolean("prepaysplit") ? "prepaydeduction" : null;
                    if (budgetItem == null || key == null) {
                        continue;
                    }
                    // Both keys start at zero, so a budget item with only one kind of amount still
                    // has a number under the other key.
                    Map<String, Object> data = budgetData.computeIfAbsent(budgetItem.getPkValue(), k -> {
                        Map<String, Object> amounts = new HashMap<>(2);
                        amounts.put("prepayamount", BigDecimal.ZERO);
                        amounts.put("prepaydeduction", BigDecimal.ZERO);
                        return amounts;
                    });
                    data.put(key, ((BigDecimal) data.get(key)).add(split.getBigDecimal("cursplitamt")));
                }
            }
        }
        return budgetData;
    }

    private static boolean samePk(Object pk, Object otherPk) {
        // Two nulls are equal and one null is not; otherwise keys compare as strings, so 5L and
        // "5" match.
        return pk == null || otherPk == null ? pk == otherPk : String.valueOf(pk).equals(String.valueOf(otherPk));
    }
}
