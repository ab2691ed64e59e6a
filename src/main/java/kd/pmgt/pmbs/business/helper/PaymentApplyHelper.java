package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同付款申请帮助类
 */
public class PaymentApplyHelper {

    public static void setCurSpiltPayAmount(DynamicObject contractEntry) {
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
