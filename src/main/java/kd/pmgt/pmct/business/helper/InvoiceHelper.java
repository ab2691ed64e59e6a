package kd.pmgt.pmct.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票帮助类
 */
public class InvoiceHelper {

    public static void deleteInvoice(DynamicObject invoice, String applyBillId) {
    }
}
