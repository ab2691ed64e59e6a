package kd.pmgt.pmct.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 预付款抵扣服务
 */
public class PrePayService {

    public Map<Object, Map<String, Object>> getThisPrePaySplitBudgetData(DynamicObject contract, Object projectId,
            DynamicObjectCollection contractEntries) {
        // 本单同一合同、同一项目的合同付款信息行上，预付款抵扣分摊行按预算项汇总的本次分摊金额
        Map<Object, Map<String, Object>> budgetData = new HashMap<>();
        for (DynamicObject entry : contractEntries) {
            DynamicObject entryContract = entry.getDynamicObject("entrycontract");
            DynamicObject contPro = entry.getDynamicObject("contpro");
            if (entryContract == null || !String.valueOf(entryContract.getPkValue()).equals(String.valueOf(contract.getPkValue()))
                    || !String.valueOf(contPro == null ? null : contPro.getPkValue()).equals(String.valueOf(projectId))) {
                continue;
            }
            for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
                DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
                if (budgetItem == null || !split.getBoolean("prepaysplit")) {
                    continue;
                }
                Map<String, Object> data = budgetData.computeIfAbsent(budgetItem.getPkValue(), k -> new HashMap<>(1));
                BigDecimal deduction = (BigDecimal) data.getOrDefault("prepaydeduction", BigDecimal.ZERO);
                data.put("prepaydeduction", deduction.add(split.getBigDecimal("cursplitamt")));
            }
        }
        return budgetData;
    }

    public BigDecimal getDeductibleAmountByContract(DynamicObject contract, Object projectId, Object orgId) {
        return BigDecimal.ZERO;
    }

    public BigDecimal getThisDeductionAmountByContract(DynamicObject contract, Object projectId,
            DynamicObjectCollection contractEntries) {
        return BigDecimal.ZERO;
    }
}
