package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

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
        // 按预算项汇总合同已审核结算单付款项目分录的含税金额
        Map<Object, BigDecimal> amountMap = new HashMap<>();
        QFilter filter = new QFilter("contract", "=", contract.getPkValue())
                .and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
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

    public static Map<Object, BigDecimal> getPaymentBillEntryAmount(DynamicObject contract, Object billPk) {
        // 按预算项汇总合同在其他已审核付款申请单上的分摊金额（不含本单，不含预付款抵扣分摊）
        Map<Object, BigDecimal> amountMap = new HashMap<>();
        Object contractId = contract.getPkValue();
        QFilter filter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
                .and(new QFilter("entryentity.entrycontract", "=", contractId));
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

    public static Map<Object, BigDecimal> getContractListEntryAmount(DynamicObject contract) {
        // 按预算项汇总清单合同的合同清单含税金额
        Map<Object, BigDecimal> amountMap = new HashMap<>();
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        for (DynamicObject listing : BusinessDataServiceHelper.load("pmct_contractlist", "budgetitem,lstoftaxamount", new QFilter[]{filter})) {
            DynamicObject budgetItem = listing.getDynamicObject("budgetitem");
            if (budgetItem != null) {
                amountMap.merge(budgetItem.getPkValue(), listing.getBigDecimal("lstoftaxamount"), BigDecimal::add);
            }
        }
        return amountMap;
    }
}
