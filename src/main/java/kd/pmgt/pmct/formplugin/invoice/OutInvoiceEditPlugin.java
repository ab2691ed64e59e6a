/*
 * Drives the edit form of an outgoing invoice bill (pmct_outinvoice): it narrows F7 pickers, keeps
 * line and header amounts consistent as fields change, and checks invoice picture file names
 * before save or submit. registerListener attaches this plugin as the before-F7-select listener
 * for contract, reverse invoice and seller, so beforeF7Select receives those events and adds
 * QFilters to each picker's list. propertyChanged dispatches on the changed field, either to the
 * inherited computeEntry and computeTotal or to header rebalancing between amount, tax and
 * tax-inclusive total. Choosing a contract fills the project from the loaded contract record.
 */
package kd.pmgt.pmct.formplugin.invoice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctInvoicePlugin;

public class OutInvoiceEditPlugin extends AbstractPmctInvoicePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 主合同
        BasedataEdit contract = this.getControl("contract");
        contract.addBeforeF7SelectListener(this);
        // 红冲原发票
        BasedataEdit reverseInvoice = this.getControl("reverseinvoice");
        reverseInvoice.addBeforeF7SelectListener(this);
        // 工程项目F7查看
        BasedataEdit project = this.getView().getControl("project");
        // Cancelling the event stops the standard base-data detail view, and the project detail
        // form built by ProjectHelper for the clicked primary key opens instead.
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(ProjectHelper
                    .getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
        // 主合同F7查看
        contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            // The contract detail opens as a pmct_incontract bill rather than the default
            // base-data view, so the contract picker is expected to list income contracts.
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(DetailBillUtils.viewDetail("pmct_incontract",
                    beforeF7ViewDetailEvent.getPkId()));
        });
        // 销售方
        BasedataEdit seller = this.getControl("seller");
        // Seller is registered only for selection filtering; it has no custom detail view.
        seller.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        // The row index comes only from the first entry of the change set; it is used by the
        // entry-level branches and ignored by the header-total branches.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        // propertyChanged runs after the new value is written, so these header totals already
        // include the edited value when the totaloftaxamount branch compares them.
        BigDecimal totalamount = this.getModel().getDataEntity().getBigDecimal("totalamount");
        BigDecimal totaltax = this.getModel().getDataEntity().getBigDecimal("totaltax");
        BigDecimal totaloftaxamount = this.getModel().getDataEntity().getBigDecimal("totaloftaxamount");
        switch (propertyName) {
            case "qty":
            case "oftaxprice":
            case "price":
            case "oftaxamount":
                // The row is recomputed before the header, because computeTotal sums the row
                // amounts that computeEntry has just updated.
                computeEntry(propertyName, rowIndex);
                computeTotal();
                break;
            case "taxrate":
                DynamicObject taxRate = (DynamicObject) this.getModel().getValue("taxrate",
                        rowIndex);
                if (taxRate != null) {
                    // Copies the numeric rate from the chosen tax-rate base data into taxvalue, so
                    // the computeEntry call that follows uses the new rate.
                    this.getModel().setValue("taxvalue", taxRate.get("taxrate"), rowIndex);
                } else {
                    this.getModel().setValue("taxvalue", null);
                }
                computeEntry(propertyName, rowIndex);
                computeTotal();
                break;
            case "tax":
            case "amount":
                // Tax or amount typed in directly is kept as entered; only the header totals are
                // recalculated.
                computeTotal();
                break;
            case "totalamount":
            case "totaltax":
                // 合计金额
                this.getModel().beginInit();
                this.getModel().setValue("totaloftaxamount", NumberHelper.add(totalamount, totaltax));
                this.getModel().endInit();
                this.getView().updateView("totaloftaxamount");
                break;
            case "totaloftaxamount":
                // 价税合计
                this.getModel().beginInit();
                // Only one side is derived, and only when the other is zero. Example with total
                // 113: tax 13 and amount 0 gives amount 100; amount 100 and tax 0 gives tax 13;
                // both non-zero leaves the entered total unmatched; both zero changes nothing.
                if(totaltax.compareTo(BigDecimal.ZERO) != 0 && totalamount.compareTo(BigDecimal.ZERO) != 0){
                this.getModel().endInit();
                return;
                }else if(totaltax.compareTo(BigDecimal.ZERO) != 0 && totalamount.compareTo(BigDecimal.ZERO) == 0){
                    //金额=价税合计-税额
                this.getModel().setValue("totalamount", totaloftaxamount.subtract(totaltax));
                }else if(totaltax.compareTo(BigDecimal.ZERO) == 0 && totalamount.compareTo(BigDecimal.ZERO) != 0){
                    //税额=价税合计-金额
                this.getModel().setValue("totaltax", totaloftaxamount.subtract(totalamount));
                }
                this.getModel().endInit();
                // Both fields are refreshed because either branch may have written one of them.
                this.getView().updateView("totalamount");
                this.getView().updateView("totaltax");
                break;
            case "contract":
                onChangeContract();
                break;
        }
    }

    /**
     * Marks the invoice as claimed exactly when a contract is present, then copies the contract's
     * project into the form, or clears the project when the contract has none.
     */
    private void onChangeContract(){
        DynamicObject contract = (DynamicObject)getModel().getValue("contract");
        // isclaimed is set before beginInit, so its change events still fire.
        getModel().setValue("isclaimed",contract!=null);
        getModel().beginInit();
        if(contract == null){
            getModel().endInit();
            return;
        }
        // Loads the contract by primary key to read its project reference.
        DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        DynamicObject project = singleContract.getDynamicObject("project");
        if(project == null){
            getModel().setValue("project",null);
            getModel().endInit();
            getView().updateView("project");
            return;
        }
        // The project is set by primary key, and updateView shows it because the write happens in
        // init mode.
        getModel().setValue("project",project.getPkValue(),0);
        getModel().endInit();
        getView().updateView("project");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        // Contract choices are limited by ContractHelper using the outgoing-invoice entity and the
        // IN pay direction, which it applies to the picker's list parameter.
        if (StringUtils.equalsIgnoreCase("contract", key)) {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            ContractHelper.getContractByStatus("pmct_outinvoice", listShowParameter, PayDirectionEnum.IN.getValue());

        } else if (StringUtils.equalsIgnoreCase("reverseinvoice", key)) {

            // Requires org to be filled; its primary key is turned into a long through its string
            // form.
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
            QFilter billStatusFilter=new QFilter("billstatus", "=","C");
            // Loads this org's invoices with bill status C, reading only the reverseinvoice field.
            DynamicObject[] bills = BusinessDataServiceHelper.load("pmct_outinvoice", "reverseinvoice",
                    new QFilter[]{orgFilter,billStatusFilter});
            Set<Long> reverseInvoiceIds = new HashSet<>();
            if (bills != null && bills.length > 0) {
                // Keeps the primary keys of the invoices that the loaded invoices' reverseinvoice
                // collections already reverse.
                reverseInvoiceIds = Arrays.stream(bills).filter(bill -> bill.getDynamicObjectCollection("reverseinvoice")!=null&&bill.getDynamicObjectCollection("reverseinvoice").size()>0).flatMap(bill ->
                        bill.getDynamicObjectCollection("reverseinvoice").stream()).map(reverse ->
                        Long.parseLong(reverse.getDynamicObject("fbasedataid").getPkValue().toString())
                ).collect(Collectors.toSet());
            }
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and(new QFilter("source", "=", "00"));
            filter.and(orgFilter);
            // The candidates must have status C, source 00 and the same org, and their own key
            // must be outside the collected key set; the not-in clause is added only when that
            // set is non-empty.
            if (reverseInvoiceIds.isEmpty() == false) {
                filter.and(new QFilter("id", "not in", reverseInvoiceIds));
            }
            // The filter is added to the picker's existing list filters rather than replacing
            // them.
            showParameter.getListFilterParameter().getQFilters().add(filter);
            // 销售方
            } else if (StringUtils.equals("seller", key)) {
                // Only enabled organisations are offered as seller; unlike the other keys, seller
                // is matched case-sensitively.
                QFilter filter = new QFilter("enable", "=", "1");
                ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
                // 过滤出有权限的组织
                List<Long> hashPermOrgUnits = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(RequestContext.get().getCurrUserId()),
                        getView().getFormShowParameter().getAppId(), getView().getEntityId(), "47150e89000000ac");
                // With no permitted organisations, the list is restricted to id 0 instead of being
                // left unrestricted.
                if (hashPermOrgUnits.size() == 0) {
                    filter.and(new QFilter("id", "=", 0L));
                } else {
                    filter.and(new QFilter("id", "in", hashPermOrgUnits));
                }
                parameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only save and submit are checked; the first picture whose file name is longer than 200
        // characters shows a tip, cancels the operation and stops. A 200-character name passes, a
        // 201-character name fails, and blank names are skipped.
        if (StringUtils.equals(operateKey, OperationEnum.SAVE.getValue())
                || StringUtils.equals(operateKey, OperationEnum.SUBMIT.getValue())) {
            // 发票影像文件名长度校验
            DynamicObjectCollection pictureEntry = getModel().getEntryEntity("pictureentry");
            if (pictureEntry != null && pictureEntry.size() > 0) {
                for (DynamicObject picture : pictureEntry) {
                    String filename = picture.getString("filename");
                    if (StringUtils.isNotBlank(filename) && filename.length() > 200) {
                        getView().showTipNotification(ResManager.loadKDString("发票影像文件名称长度不允许超过200个字符，请修改图片名称。", "OutInvoiceEditPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }
}
