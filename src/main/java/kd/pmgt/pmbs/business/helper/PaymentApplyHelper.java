package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同付款申请帮助类
 */
public class PaymentApplyHelper {

    /**
     * 按合同分录的已实付含税金额重置其分摊行的本次分摊实付金额：非预付款抵扣分摊行依次分配，
     * 每行不超过本次分摊金额，余额计入最后一行
     */
    public static void setCurSpiltPayAmount(DynamicObject contractEntry) {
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
            BigDecimal amount = i == paySplits.size() - 1 ? remain : remain.min(split.getBigDecimal("cursplitamt"));
            split.set("cursplitpaidamt", amount);
            remain = remain.subtract(amount);
        }
    }

    public static Map<Object, DynamicObject> getSpiltEntryAmount(DynamicObject contractEntry, Object billPk) {
        return new LinkedHashMap<>();
    }

    public static Map<Object, DynamicObject> getSpiltEntryAmountByBudgetItem(DynamicObject contractEntry,
            List<Object> budgetItemIds, Object billPk) {
        return new LinkedHashMap<>();
    }

    public static Map<Object, BigDecimal> getSettlePayEntryAmount(DynamicObject contract) {
        return new HashMap<>();
    }

    public static Map<Object, BigDecimal> getPaymentBillEntryAmount(DynamicObject contract, Object billPk) {
        return new HashMap<>();
    }

    public static Map<Object, BigDecimal> getContractListEntryAmount(DynamicObject contract) {
        return new HashMap<>();
    }
}
