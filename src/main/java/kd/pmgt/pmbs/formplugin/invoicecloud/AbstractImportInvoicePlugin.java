/*
 * Imports invoices chosen in a selection form into a payment bill. showSelectedInvoicePage opens
 * the modal with the accounting org and a callback key supplied by the subclass. closedCallBack
 * takes the returned list and passes it to saveInvoices, which writes pmct_ininvoice records and
 * raises the contract's invoice totals. It then places the invoices either in the header invoice
 * field or in the invoice sub-entries of the selected contract row, and finally runs the save
 * operation on the bill.
 */
package kd.pmgt.pmbs.formplugin.invoicecloud;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.common.utils.InComeUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * 导入发票表单插件基类：打开发票选择页面，关闭时把选中的发票存为进项发票并放入单据。
 * 选择页面返回发票列表，每张发票为字段 Map：id（来源发票id）、invoiceno、invoicedate、
 * totalamount、totaltax、totaloftaxamount。
 */
public abstract class AbstractImportInvoicePlugin extends AbstractPmctBillPlugin {
    // 发票选择页面
    private static final String SELECT_INVOICE_FORM = "pmbs_selectinvoice";
    /**
     * INVOICE is both the header field looked for on the bill and the field set on each invoice
     * sub-entry row.
     */
    private static final String INVOICE = "invoice";
    /**
     * These are the fields loaded for an already stored invoice, covering each field that
     * saveInvoices reads or overwrites.
     */
    private static final String INVOICE_FIELDS = "invoicesourceid,billno,invoicedate,totalamount,totaltax,totaloftaxamount,"
            + "billstatus,org,accountorg,isclaimed,contract,contpartb,project,connecttype";

    /**
     * 打开发票选择页面，只列财务核算组织的发票
     */
    protected void showSelectedInvoicePage() {
        DynamicObject costCompany = getCostCompanyDO();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SELECT_INVOICE_FORM);
        // The org key goes to the selection form as orgId, or null when the bill has no accounting
        // org.
        parameter.setCustomParam("orgId", costCompany == null ? null : costCompany.getPkValue());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, getCloseCallBackKey()));
        getView().showForm(parameter);
    }

    /**
     * Each subclass supplies its own key, so closedCallBack reacts only to the form this class
     * opened.
     */
    protected abstract String getCloseCallBackKey();

    /**
     * 财务核算组织，默认取单据的核算组织
     */
    protected DynamicObject getCostCompanyDO() {
        // Both the selection form and saveInvoices read the org from here, so an override changes
        // the org for both.
        return (DynamicObject) getModel().getValue("accountorg");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Other callbacks, a cancelled selection or an empty list end here without changing the
        // bill.
        if (!StringUtils.equals(getCloseCallBackKey(), evt.getActionId()) || !(evt.getReturnData() instanceof List)
                || ((List<?>) evt.getReturnData()).isEmpty()) {
            return;
        }
        List<Map<String, Object>> cloudInvoices = (List<Map<String, Object>>) evt.getReturnData();
        // Whether the bill type has a header invoice property decides the path: a header field
        // holds one invoice, otherwise the invoices go to the contract row.
        if (getModel().getDataEntity().getDataEntityType().getProperty(INVOICE) != null) {
            // 单据头只有一个发票字段，取第一张
            DynamicObject contract = (DynamicObject) getModel().getValue("contract");
            // Only the first returned invoice is used, and it is claimed to the header contract
            // and that contract's project.
            DynamicObject[] invoices = saveInvoices(cloudInvoices.subList(0, 1), contract,
                    contract == null ? null : contract.getDynamicObject("project"));
            getModel().setValue(INVOICE, invoices[0]);
        } else {
            importToContractRow(cloudInvoices);
        }
        // The save runs after either path, so the new invoice references are stored on the bill.
        getView().invokeOperation(OperationEnum.SAVE.getValue());
    }

    /**
     * 发票放入选中的合同付款信息行的发票分录
     */
    private void importToContractRow(List<Map<String, Object>> cloudInvoices) {
        EntryGrid grid = getView().getControl("entryentity");
        // At least one contract row must be selected; with several selected, only the first is
        // used.
        int row = grid.getEntryState().getSelectedRows()[0];
        DynamicObject contractRow = getModel().getEntryRowEntity("entryentity", row);
        DynamicObject[] invoices = saveInvoices(cloudInvoices, contractRow.getDynamicObject("entrycontract"),
                contractRow.getDynamicObject("contpro"));
        // Sub-entry rows are created under the current entryentity row, so the selected row is
        // made current before they are added.
        getModel().setEntryCurrentRowIndex("entryentity", row);
        for (DynamicObject invoice : invoices) {
            int subRow = getModel().createNewEntryRow("subentryentity");
            getModel().setValue(INVOICE, invoice, subRow);
            getModel().setValue("invoiceamount", invoice.getBigDecimal("totalamount"), subRow);
            getModel().setValue("invoicetax", invoice.getBigDecimal("totaltax"), subRow);
            getModel().setValue("oftaxinvoiceamount", invoice.getBigDecimal("totaloftaxamount"), subRow);
            // Each row gets the invoice's amounts and its tax-inclusive total as the applied
            // amount, with isupdateinvoice set to true.
            getModel().setValue("isupdateinvoice", Boolean.TRUE, subRow);
            getModel().setValue("applyoftaxamtvo", invoice.getBigDecimal("totaloftaxamount"), subRow);
        }
        getView().updateView("subentryentity");
    }

    /**
     * 保存为已审核的进项发票（已导入过的沿用原发票），认领到合同并累加合同的累计发票金额（已认领到该合同的不再累加）
     */
    private DynamicObject[] saveInvoices(List<Map<String, Object>> cloudInvoices, DynamicObject contract,
            DynamicObject project) {
        DynamicObject org = getCostCompanyDO();
        DynamicObject[] invoices = new DynamicObject[cloudInvoices.size()];
        BigDecimal sumOfTaxAmount = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (int i = 0; i < invoices.length; i++) {
            Map<String, Object> cloudInvoice = cloudInvoices.get(i);
            // The id from the selection form becomes the source id that identifies the invoice
            // across imports.
            String sourceId = String.valueOf(cloudInvoice.get("id"));
            // An invoice with the same source id in the same org is reused, so importing it again
            // updates the stored record instead of adding one; with no org, the query uses key 0.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("pmct_ininvoice", INVOICE_FIELDS, new QFilter[]{
                    new QFilter("invoicesourceid", "=", sourceId), new QFilter("org", "=", org == null ? 0L : org.getPkValue())});
            if (invoice == null) {
                invoice = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_ininvoice"));
            }
            // This is read before the fields below are overwritten, because afterwards every
            // invoice in a contract import would look claimed to that contract.
            boolean claimedToContract = invoice.getBoolean("isclaimed") && InComeUtils.isSame(invoice.getDynamicObject("contract"), contract);
            invoice.set("invoicesourceid", sourceId);
            invoice.set("billno", cloudInvoice.get("invoiceno"));
            invoice.set("invoicedate", cloudInvoice.get("invoicedate"));
            invoice.set("totalamount", cloudInvoice.get("totalamount"));
            invoice.set("totaltax", cloudInvoice.get("totaltax"));
            invoice.set("totaloftaxamount", cloudInvoice.get("totaloftaxamount"));
            invoice.set("billstatus", StatusEnum.CHECKED.getValue());
            invoice.set("org", org);
            invoice.set("accountorg", org);
            // Without a contract, the invoice is saved unclaimed, no contract fields are set and
            // the contract totals are left alone.
            if (contract != null) {
                invoice.set("isclaimed", Boolean.TRUE);
                invoice.set("contract", contract.getPkValue());
                invoice.set("contpartb", contract.getDynamicObject("partb"));
                invoice.set("project", project);
                invoice.set("connecttype", "contract");
                // Example: importing two invoices with tax-inclusive totals 113 and 226, where the
                // first is already claimed to this contract, adds only 226.
                if (!claimedToContract) {
                    sumOfTaxAmount = sumOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                    sumAmount = sumAmount.add(invoice.getBigDecimal("totalamount"));
                }
            }
            invoices[i] = invoice;
        }
        SaveServiceHelper.save(invoices);
        if (contract != null) {
            // The contract is reloaded from pmct_outcontract so the totals are added to the stored
            // values, not to the bill's copy. Example: a stored total of 1000 plus 226 is saved as
            // 1226.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            contract.set("totalinvoiceoftaxamount", contract.getBigDecimal("totalinvoiceoftaxamount").add(sumOfTaxAmount));
            contract.set("totalinvoiceamount", contract.getBigDecimal("totalinvoiceamount").add(sumAmount));
            SaveServiceHelper.update(contract);
        }
        return invoices;
    }
}
