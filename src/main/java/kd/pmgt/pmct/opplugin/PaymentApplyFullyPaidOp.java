/*
 * Marks each bill that is not yet fully paid as fully paid and returns just those bills. Under
 * payinit it also copies each payment row's payable amount into its paid amount.
 */
package kd.pmgt.pmct.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 合同付款申请单整单付款确认（billpayconfirm）、付款初始化（payinit）操作插件：
 * 未整单付清的单据标识为整单付清；付款初始化还将各合同付款信息行的应付含税金额写入已实付含税金额。
 */
public class PaymentApplyFullyPaidOp extends AbstractOperationServicePlugIn {

    @Override
    public List<DynamicObject> execute(String operateKey, DynamicObject[] bills) {
        // The returned list can be shorter than the input, and an empty array gives an empty list.
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // 已整单付清的单据不处理
            if (bill.getBoolean("fullypaid")) {
                continue;
            }
            bill.set("fullypaid", Boolean.TRUE);
            // Any other operation key only sets the fully paid flag.
            if ("payinit".equals(operateKey)) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                    entry.set("entrypaidamount", entry.getBigDecimal("thispayableamount"));
                }
            }
            changed.add(bill);
        }
        return changed;
    }
}
