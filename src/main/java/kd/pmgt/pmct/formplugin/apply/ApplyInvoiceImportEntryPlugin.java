/*
 * Checks the import-invoice operation on a payment-apply bill before opening the invoice-selection
 * page inherited from AbstractImportInvoicePlugin. For the "importinvoice" key, the bill must
 * already be saved as "pmct_paymentapply", and exactly one "entryentity" row must be selected,
 * because the imported invoices go into that row. Any other case shows a tip and cancels.
 * getCloseCallBackKey returns the same key, which ties the popup's close callback back to this
 * operation.
 */
package kd.pmgt.pmct.formplugin.apply;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.formplugin.invoicecloud.AbstractImportInvoicePlugin;

public class ApplyInvoiceImportEntryPlugin extends AbstractImportInvoicePlugin {
    //导入发票按钮
    private static final String IMPORT_INVOICE_BUTTON = "importinvoice";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // The primary key is read for every operation, before the key is checked.
        String billId = this.getModel().getDataEntity().getPkValue().toString();

        if (IMPORT_INVOICE_BUTTON.equals(key)) {
            //判断单据是否非暂存状态
            boolean isExists = QueryServiceHelper.exists("pmct_paymentapply", billId);
            if (!isExists) {
                getView().showTipNotification(ResManager.loadKDString("单据不是暂存状态，请先保存单据。",
                        "ApplyInvoiceImportEntryPlugin_0", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                return;
            }
            //判断是否选择了分录行，并且只能选择一条，导入的发票才会放入选择的分录行
            EntryGrid grid = this.getView().getControl("entryentity");
            // Zero selected rows and two or more rows are rejected separately, each with its own
            // tip.
            int[] rows = grid.getEntryState().getSelectedRows();
            if(rows.length < 1){
                getView().showTipNotification(ResManager.loadKDString("请选择合同付款信息。",
                        "ApplyInvoiceImportEntryPlugin_3", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                return;
            }
            if(rows.length > 1){
                getView().showTipNotification(ResManager.loadKDString("请选择一条合同付款信息记录。",
                        "ApplyInvoiceImportEntryPlugin_5", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                return;
            }
            //导入发票弹窗
            showSelectedInvoicePage();
        }
    }

    protected String getCloseCallBackKey() {
        return IMPORT_INVOICE_BUTTON;
    }
}
