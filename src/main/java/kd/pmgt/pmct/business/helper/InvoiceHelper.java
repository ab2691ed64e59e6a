/*
 * Releases an invoice imported by one payment application. If no other payment application
 * references the invoice, its amounts are taken back off the cumulative invoice totals of the
 * claimed outgoing contract, and the invoice record is deleted.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票帮助类
 */
public class InvoiceHelper {

    /**
     * 发票分摊释放：本单导入的发票不再被其他付款申请引用时，回退合同累计发票金额并删除发票
     * @param invoice 导入的发票
     * @param applyBillId 付款申请单主键
     */
    public static void deleteInvoice(DynamicObject invoice, String applyBillId) {
        Object invoiceId = invoice.getPkValue();
        // applyBillId must parse as a long. The current bill is excluded, so only other bills that
        // hold the invoice in a sub-entry count.
        QFilter otherBillFilter = new QFilter("entryentity.subentryentity.invoice", "=", invoiceId)
                .and(new QFilter("id", "!=", Long.parseLong(applyBillId)));
        // Any other referencing bill stops the release and leaves both the totals and the invoice
        // untouched.
        if (BusinessDataServiceHelper.load("pmct_paymentapply", "id", new QFilter[]{otherBillFilter}).length > 0) {
            return;
        }
        DynamicObject contract = invoice.getDynamicObject("contract");
        // Totals are rolled back only for a claimed invoice tied to a contract; an unclaimed
        // invoice is deleted without touching any contract.
        if (invoice.getBoolean("isclaimed") && contract != null) {
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            BigDecimal invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
            BigDecimal invoiceAmount = contract.getBigDecimal("totalinvoiceamount");
            // For example, a contract total of 10,000 minus an invoice of 2,500 leaves 7,500; the
            // amount without tax is reduced the same way.
            contract.set("totalinvoiceoftaxamount", invoiceOfTaxAmount.subtract(invoice.getBigDecimal("totaloftaxamount")));
            contract.set("totalinvoiceamount", invoiceAmount.subtract(invoice.getBigDecimal("totalamount")));
            SaveServiceHelper.update(contract);
        }
        DeleteServiceHelper.delete(invoice.getDataEntityType(), new Object[]{invoiceId});
    }
}
