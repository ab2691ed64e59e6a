/*
 * Guards the import-invoice operation on a "pmct_applymentpay" bill and opens invoices chosen in
 * the "invoice" field as read-only bills. beforeDoOperation opens the selection page only when the
 * bill is saved, its billstatus is "A" and a contract is chosen. registerListener replaces the
 * field's detail view with a "pmct_ininvoice" bill in view mode in a new main tab.
 * getCostCompanyDO supplies the costorg value and throws when it is empty.
 */
package kd.pmgt.pmct.formplugin.apply;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.formplugin.invoicecloud.AbstractImportInvoicePlugin;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class InvoiceImportEntryPlugin extends AbstractImportInvoicePlugin implements BeforeF7SelectListener {
	// 导入发票按钮
	private static final String IMPORT_INVOICE_BUTTON = "importinvoice";
	//导入发票操作
    private static final String IMPORT_INVOICE_OPERATE = "importinvoice";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit invoice = this.getControl("invoice");
		// Cancelling the event stops the field's default detail view, so only the form built by
		// viewInvoiceInfo opens.
		invoice.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			getView().showForm(viewInvoiceInfo(beforeF7ViewDetailEvent.getPkId()));
		});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		String billId = this.getModel().getDataEntity().getPkValue().toString();

		if (key.equals(IMPORT_INVOICE_OPERATE)) {
			//判断单据是否非暂存状态
			boolean isExists = QueryServiceHelper.exists("pmct_applymentpay", billId);
			// Both conditions must hold: a saved record with this id must exist, and the current
			// model's billstatus must be "A". If either fails, the operation is cancelled with the
			// same tip.
			if (!isExists || !"A".equals(this.getModel().getValue("billstatus"))) {
				getView().showTipNotification(ResManager.loadKDString("单据不是暂存状态，请先保存单据。",
						"InvoiceImportEntryPlugin_1", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			}
			// The contract check comes after the status check, so an unsaved bill is reported as
			// unsaved even when it also has no contract.
			DynamicObject contract = (DynamicObject) getModel().getValue("contract");
			if (contract == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择合同。",
						"InvoiceImportEntryPlugin_2", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			}
			showSelectedInvoicePage();
		}
	}

	/**
	 * Returns the same string as the operation key, so the selection page's close callback can be
	 * matched to this import.
	 */
	protected String getCloseCallBackKey() {
		return IMPORT_INVOICE_BUTTON;
	}

	/**
	 * Throws KDBizException when costorg is empty, so this method never returns null.
	 */
	protected DynamicObject getCostCompanyDO() {
		DynamicObject costCompanyDO = (DynamicObject) this.getModel().getValue("costorg");
		if (costCompanyDO == null) {
			throw new KDBizException(ResManager.loadKDString("财务核算组织不能为空。", "InvoiceImportEntryPlugin_0", "pmgt-pmct-formplugin"));
		}

		return costCompanyDO;
	}

	/**
	 * The invoice bill is opened in view mode with the given primary key, so it cannot be edited
	 * from here.
	 */
	private BillShowParameter viewInvoiceInfo(Object pkId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setPkId(pkId);
		showParameter.setFormId("pmct_ininvoice");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		return showParameter;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	
	}

}
