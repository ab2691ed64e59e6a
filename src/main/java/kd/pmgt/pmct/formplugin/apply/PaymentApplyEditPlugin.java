/*
 * Drives the edit form of a payment application bill that requests payment against outbound
 * contracts. The bill has a header (org, project, period, totals), a contract payment entry, and,
 * under each contract row, an invoice sub-entry and a budget split entry. Form lifecycle hooks set
 * defaults and field enablement, and propertyChanged passes each edited amount on to the amounts
 * and header totals that depend on it. Header changes that would wipe entries go through a
 * confirmation dialog, with the old value parked in the page cache so that choosing No can restore
 * it. Most amount methods work on the contract row that has focus in the grid, and invoice
 * claiming or releasing writes straight to contract and invoice records.
 */
package kd.pmgt.pmct.formplugin.apply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.PaymentApplyHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.service.BudgetPrePayService;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.InvoiceHelper;
import kd.pmgt.pmct.business.manage.ContractSelectSupport;
import kd.pmgt.pmct.business.manage.MonthlyFundPlanEditService;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.business.sdk.Interface.IPaymentApplySetDefaultAmtPlugin;
import kd.pmgt.pmct.business.sdk.impl.PaymentApplySetDefaultAmtPlugin;
import kd.pmgt.pmct.business.service.PrePayService;
import kd.pmgt.pmct.common.utils.WorkflowUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;
import kd.pmgt.pmct.formplugin.convert.ApplyConvertHelper;

/**
 * Implements the F7 pre-select listener so this class can narrow the invoice, contract, party B,
 * budget item, row project and applicant pickers. Implements the row click listener so prepayment
 * controls follow the focused contract row. Both listeners are attached in registerListener, and
 * every handler below assumes the model's focused contract row is the row the user is working on.
 */
public class PaymentApplyEditPlugin extends  AbstractPmctBillPlugin implements BeforeF7SelectListener, RowClickEventListener  {

    /**
     * Operation keys for prepayment deduction and split rows. beforeDoOperation checks the grid
     * selection for them before they run, and afterDoOperation opens the matching dialog or
     * refreshes enablement after they complete.
     */
    private static final String OPERATE_PRE_PAY_DEDUCTION_DETAIL = "prepaydeductiondetail";
    private static final String OPERATE_PRE_PAY_DEDUCTION = "prepaydeduction";
    private static final String OPERATE_NEW_SPLIT_ENTRY = "newsplitentry";
    private static final String OPERATE_DELETE_SPLIT_ENTRY = "deletesplitentry";
    /**
     * Callback ids for the three confirmation dialogs. Each id is also the page cache key under
     * which propertyChanged stores the previous primary key as a string. confirmCallBack reads
     * that key back and parses it as a long when the user answers No.
     */
    public static final String CONFIRMCALLBACK_CONT_PRO_CHANGE = "contprochange";
    /**
     * Push operation keys. beforeDoOperation cancels them when the ApplyConvertHelper checks
     * report that the bill cannot be pushed yet.
     */
    public static final String CAS_PAY_PUSH_OP = "caspaypush";
    public static final String PAY_REGISTER_PUSH_OP = "payregister";
    public static final String CONFIRMCALLBACK_PRO_CHANGE = "prochange";
    public static final String CONFIRMCALLBACK_PERIOD_CHANGE = "periodchange";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill defaults the business date to now and the applicant to the logged-in user's
        // id. The applicant is written with row index 0.
        getModel().setValue("bizdate",new Date());
        getModel().setValue("person", RequestContext.get().getUserId(),0);
        // The right pane of the split container is folded on a new bill. afterBindData and the
        // refresh operation unfold it only once approval records or a running workflow exist, and
        // a new bill has neither.
        SplitContainer sContainer= this.getControl("splitcontainerap");
        sContainer.changeFlexStatus(SplitDirection.right, true);
        //默认期间
        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        if (period != null){
            getModel().setValue("period",period.getPkValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 项目字段设为非必录
        onChangeSourceType();

        //工作流右侧分栏显示问题
        SplitContainer sContainer= this.getControl("splitcontainerap");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Inside the approval page the right pane is always folded. Elsewhere the fold state
        // depends on whether the bill already has approval records or a running workflow.
        if ("wf_approvalpage_bac".equals(formShowParameter.getParentFormId())) {
            sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
        }else {
            DynamicObject bill= this.getModel().getDataEntity();
            String billPk = ObjectUtils.nullSafeToString(bill.getPkValue());
            boolean inProcess=false;
            // A bill that has never been saved has primary key 0, which nullSafeToString renders
            // as "0". The workflow lookup is skipped for it, so inProcess stays false.
            if(!"0".equals(billPk)) {
                inProcess=WorkflowServiceHelper.inProcess(billPk);
            }
            ApprovalRecord record=this.getControl("approvalrecordap");
            List<IApprovalRecordGroup> arData = record.getArData();
            // Example: a fresh draft with no approval records and no running process folds the
            // pane (TRUE). A submitted bill whose process is running unfolds it (FALSE) so the
            // approval record is visible.
            if((arData==null || arData.size()<=0 ) && !inProcess){
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
            }else{
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.FALSE);
            }
        }

        // Cell enablement is view state and is not stored with the bill, so it is recomputed for
        // every contract row each time the data is bound.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject contract = entry.getDynamicObject("entrycontract");
            if (contract != null) {
                // 加载合同信息
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                // 设置合同项目字段 enable
                this.getView().setEnable(ContractHelper.getContractProjectEnable(project, contract), i, "contpro");
                // 非多对一合同，`合同乙方`字段不可录入
                boolean isMultiContract = contract.getBoolean("ismulticontract");
                if (!isMultiContract) {
                    this.getView().setEnable(false, i,"contpartb");
                }
                // 是否分次结算，支付方式为分次支付
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                String multiPayType = contract.getString("multipaytype");
                // Contracts that are settled in parts and paid separately get their three
                // cumulative amount cells greyed through setCellColor. setAllAmount and
                // doAutoFetch apply the same marking when such a row is first filled.
                if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                    setCellColor("totaloftaxamount", i);
                    setCellColor("totalinvoiceoftaxamount", i);
                    setCellColor("totaluninvoicetaxamount", i);
                }
            }
            // 合同付款信息页签中，当该行存在关联的发票信息，则“本次申请金额（含税）”字段应该禁止手工填写
            DynamicObjectCollection invoices = entry.getDynamicObjectCollection("subentryentity");
            // Once invoice rows are attached, the taxed apply amount is driven by the sum of those
            // rows (see doUpdateEntryApplyOfTaxAmt and selectInvoiceBack), so both apply amount
            // cells are locked. With no invoice rows they are editable again.
            if(invoices.size() > 0) {
                this.getView().setEnable(false, i,"applyoftaxamount");
                this.getView().setEnable(false, i,"applyamount");
            } else {
                this.getView().setEnable(true, i,"applyoftaxamount");
                this.getView().setEnable(true, i,"applyamount");
            }
            // 同一合同付款条目的款项类型是固定的，不允许改变
            if (entry.getDynamicObject("payitem") != null) {
                getView().setEnable(Boolean.FALSE, i, "paymenttype");
            } else {
                getView().setEnable(Boolean.TRUE, i, "paymenttype");
            }
            // 本次预付款抵扣：当合同付款信息页签中款项类型为“预付款”时，该字段禁止录入；
            setEntryPrePayEnable(entry);
        }

        // Task completion status and the floating deductible sum are derived values that are not
        // kept on screen, so both are refreshed after the per-row enablement.
        setEntryTaskCompleteStatus();
        // 分摊分录底部显示可抵扣金额合计值
        setDeductibleAmountSum();
    }

    protected void setEntryTaskCompleteStatus(){
        DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Collects the pay item ids of rows that reference a pay item. Rows without one are
        // ignored, and when no ids remain nothing is loaded and no row changes.
        List<Object> payItemIds = entryColl.stream().filter(entry -> null != entry.get("payitem")).map(entry -> entry.getDynamicObject("payitem").getPkValue()).collect(Collectors.toList());
        if (payItemIds.size() > 0) {
            DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
                    "paytype,payfeq,payway,paypercent,payamount,planpaytime,remarks,reimbursedamt,paidamt,currency,"
                            + "reimbursedcomamt,reimbursableamt,paidcomamt,unpaidamt,source,remarks,nodesettingsource,"
                            + "nodesetting,ctrlstrategy,appliedamt,appliedcomamt,appliableamt",
                    new QFilter[]{new QFilter("id", "in", payItemIds)});
            // The helper returns completion maps keyed by node setting source. Only the project
            // task source is used here, and that map is keyed by task id, which is the primary key
            // of the pay item's node setting.
            Map<Object, String> payItemCompleteStateMap = ContractPayItemHelper.getSrcObjCompleteMap(payItems).get(NodeSettingSourceEnum.PMBS_TASK.getValue());
            for (int i = 0; i < entryColl.size(); i++) {
                DynamicObject entry = entryColl.get(i);
                // A row is updated only when the task map exists and the row's pay item carries a
                // node setting. A task missing from the map yields null, which clears the row's
                // status. Each row is refreshed individually because the value is written to the
                // data entity, not through setValue.
                if (null != payItemCompleteStateMap && null != entry.get("payitem") && null != entry.getDynamicObject("payitem").get("nodesetting")) {
                    Object taskId = entry.getDynamicObject("payitem").getDynamicObject("nodesetting").getPkValue();
                    entry.set("taskcompletestatus", payItemCompleteStateMap.get(taskId));
                    getView().updateView("taskcompletestatus", i);
                }
            }
        }
    }

    private void  onChangeSourceType(){
        // 项目字段设为非必录
        FieldEdit project =  this.getControl("project");
        // Clears the mandatory flag on the header project and refreshes the field. Called on bind
        // and on org change, so the flag cannot come back from metadata while the form is open.
        project.setMustInput(false);
        this.getView().updateView("project");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read. The row index it gives is the row within
        // whichever entry owns the changed field: the contract row for contract fields, the split
        // row for split fields, and the invoice row for invoice fields.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Changing the org removes every contract row. The contracts, invoices and budgets below
        // are all scoped to the org, and an empty entry is left untouched.
        if("org".equals(propertyName)){
            // 项目字段设为非必录
            onChangeSourceType();
            //组织发生变化,清空相关合同付款信息
            DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
            if (!entryCol.isEmpty()){
                getModel().deleteEntryData("entryentity");
            }
        }else if(propertyName.equals("project")) {
            // 头部项目发生变化，清空合同分录行的合同项目
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // With contract rows present, nothing is cleared yet. The old project id (or null)
            // goes into the page cache, and confirmCallBack either clears the rows on Yes or
            // writes the old project back on No.
            if (!entryEntity.isEmpty()) {
                getPageCache().put(CONFIRMCALLBACK_PRO_CHANGE, oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));
                // 头部项目切换，会删除现有项目支付申请分摊中的数据
                this.getView().showConfirm(ResManager.loadKDString("切换或清除项目会清空现有项目的“合同付款信息”，是否继续？",
                        "PaymentApplyEditPlugin_36", "pmgt-pmct-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_PRO_CHANGE, this));
            }else {
                // 头部项目发生变化，会清空`支付申请单分摊`分录数据
                DynamicObject project =(DynamicObject)getModel().getValue("project");
                // 头部的总金额、付款金额设置为null
                getModel().setValue("sumamount", null);
                getModel().setValue("payableamount", null);
                // 支持项目变化删除支付申请单分摊记录
                DynamicObjectCollection splitEntry = getModel().getEntryEntity("payapplysplitentry");
                // Split rows are cleared directly on the collection, which bypasses the model, so
                // the grid is refreshed explicitly afterwards.
                if(splitEntry != null && !splitEntry.isEmpty()){
                    splitEntry.clear();
                    this.getView().updateView("payapplysplitentry");
                }
                Set<Object> projectSet =new HashSet<>();
                //头部项目为空,合同的付款信息的项目均不能为空,没有头部项目,合同分录项目必填，如果为空则清空合同分录
                DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
                // In this branch the contract entry holds no rows, so only leftover invoice
                // sub-entry rows are dropped before the handler returns.
                if(entryCol.isEmpty()){
                    // 当表头项目和合同付款信息中的合同有一个为空，则需清空发票中进行的认领
                     DynamicObjectCollection subEntry = getModel().getEntryEntity("subentryentity");
                    if(subEntry != null && !subEntry.isEmpty()){
                        subEntry.clear();
                    }
                    return;
                }
                for(DynamicObject entryObject : entryCol){
                    DynamicObject contract = entryObject.getDynamicObject("entrycontract");
                    if(contract != null){
                        // 当表头项目和合同付款信息中的合同有一个为空，则需清空发票中进行的认领
                        // 合同付款信息之前有认领的需要做释放处理
                        DynamicObjectCollection subEntryCol = entryObject.getDynamicObjectCollection("subentryentity");
                        if (!subEntryCol.isEmpty()) {
                            unclaimSubEntry(subEntryCol, contract);
                             getModel().deleteEntryData("subentryentity");
                        }
                        DynamicObject contractProject = contract.getDynamicObject("project");
                        if(contractProject != null){
                            projectSet.add(contractProject.getPkValue());
                        }else{
                            getModel().deleteEntryData("entryentity");
                            return;
                        }
                    }
                }
                if(project != null ){
                    projectSet.add(project.getPkValue());
                }
                //要求头部项目和合同分录中的项目相同，单据头的项目或合同必录
                if(!projectSet.isEmpty()){
                    getModel().deleteEntryData("entryentity");
                }
            }

        }else if(propertyName .equals("period")){
            // 存在合同付款信息
            DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
            // Switching the period only asks for confirmation when contract rows exist. The old
            // period id is cached, and confirmCallBack releases invoice claims and clears the rows
            // on Yes or restores the period on No.
            if(!entryCol.isEmpty()) {
                getPageCache().put(CONFIRMCALLBACK_PERIOD_CHANGE, oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));
                // 切换期间提示信息
                this.getView().showConfirm(ResManager.loadKDString("切换会计期间会清空合同付款信息中的分录，需要重新选择合同，是否切换？",
                        "PaymentApplyEditPlugin_50", "pmgt-pmct-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_PERIOD_CHANGE, this));
            }
        } else if (StringUtils.equals(propertyName, "invoice")) {
            // Handles the invoice field on an invoice sub-entry row. The row index therefore
            // addresses that sub-entry, and the four mirrored invoice amounts are written to the
            // same row.
            DynamicObject invoice = (DynamicObject) e.getChangeSet()[0].getNewValue();

            // Clearing the invoice blanks its currency, untaxed amount, tax and taxed amount on
            // the row, so no figures from a previous invoice remain.
            if(invoice == null){
                getModel().setValue("invoicecurrency", null, rowIndex);
                getModel().setValue("invoiceamount", null, rowIndex);
                getModel().setValue("invoicetax", null, rowIndex);
                getModel().setValue("oftaxinvoiceamount", null, rowIndex);
                return;
            }

            // Only the fields copied below are loaded. The currency is written only when the
            // invoice has one, so an invoice without a currency leaves the row's previous currency
            // in place.
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_ininvoice", "isClaimed,contract,project,connecttype,currency,totalamount,totaltax,totaloftaxamount");
            DynamicObject currency = invoice.getDynamicObject("currency");
            if (currency != null) {
                getModel().setValue("invoicecurrency", currency.getPkValue(), rowIndex);
            }
            getModel().setValue("invoiceamount", invoice.getBigDecimal("totalamount"), rowIndex);
            getModel().setValue("invoicetax", invoice.getBigDecimal("totaltax"), rowIndex);
            getModel().setValue("oftaxinvoiceamount", invoice.getBigDecimal("totaloftaxamount"), rowIndex);

        } else if (StringUtils.equals(propertyName, "applyoftaxamtvo")) {
            // 发票中的本次申请金额(含税)变化同步给合同付款信息中的本次申请金额(含税)
            doUpdateEntryApplyOfTaxAmt();
        } else if (StringUtils.equals(propertyName, "applyoftaxamount")) {
            // 当款项类型为预付款时，本次应付款=付款申请含税金额。
            BigDecimal applyOfTaxAmount = (BigDecimal) e.getChangeSet()[0].getNewValue();
            // Recomputes untaxed amount, tax, payable amounts, header payable total, payment rate
            // and header sum from the new taxed amount. See applyoftaxamoutChanged.
            applyoftaxamoutChanged(applyOfTaxAmount, rowIndex);
        } else if (StringUtils.equals(propertyName, "applyamount")) {
            // 本次申请金额（不含税）手工录入或反算时，重新计算“申请税额”
            // 申请税额=本次申请金额（含税）-本次申请金额（不含税）
            // 本次应付款（不含税）=本次应付款-税额
            // 当款项类型为预付款时，本次应付款=本次申请金额。
            BigDecimal applyAmount = (BigDecimal) e.getChangeSet()[0].getNewValue();
            // A missing payment type becomes an empty string, so the prepayment comparison below
            // simply fails and the row is treated as an ordinary payment.
            String paymentType = getModel().getValue("paymenttype",rowIndex)==null?"":(String)getModel().getValue("paymenttype",rowIndex);
            BigDecimal applyOfTaxAmount = (BigDecimal) getModel().getValue("applyoftaxamount",rowIndex);
            BigDecimal applyTaxAmount;
            // Prepayment rows carry no tax split. Tax is zero and both payable amounts equal the
            // entered untaxed amount. They are written in init mode and refreshed by hand so that
            // the thispayableamount branch does not run from here.
            if (StringUtils.equals(paymentType, ContractPayTypeEnum.PREPAYMENT.getValue())) {
                applyTaxAmount = BigDecimal.ZERO;
                getModel().beginInit();
                getModel().setValue("thispayableamount",applyAmount,rowIndex);
                getModel().setValue("thispayableexcltaxamount",applyAmount,rowIndex);
                getModel().endInit();
                this.getView().updateView("thispayableamount",rowIndex);
                this.getView().updateView("thispayableexcltaxamount",rowIndex);
                // 未锁定金额=本次应付款-已锁定金额
                BigDecimal thispayableamount =
                        getModel().getValue("thispayableamount", rowIndex) != null ?(BigDecimal) getModel().getValue("thispayableamount", rowIndex):BigDecimal.ZERO;
                BigDecimal entrylockamount =
                        getModel().getValue("entrylockamount", rowIndex) != null ?(BigDecimal) getModel().getValue("entrylockamount", rowIndex):BigDecimal.ZERO;
                // Unlocked amount is payable minus locked, with missing values counted as zero.
                // Example: payable 500 and locked 120 give 380.
                getModel().setValue("entryunlockamount", thispayableamount.subtract(entrylockamount ), rowIndex);
            } else {
                // For other rows, tax = taxed − untaxed and payable = taxed − prepayment
                // deduction, and payable excluding tax is payable minus tax. Example: taxed 113,
                // untaxed 100 and deduction 13 give tax 13, payable 100 and payable excluding tax
                // 87.
                applyTaxAmount = applyOfTaxAmount.subtract(applyAmount);

                BigDecimal thisPrePayDeduction = (BigDecimal) getModel().getValue("thisprepaydeduction", rowIndex);
                BigDecimal thisPayAbleAmount = applyOfTaxAmount.subtract(thisPrePayDeduction);
                getModel().setValue("thispayableamount", thisPayAbleAmount, rowIndex);

                getModel().setValue("thispayableexcltaxamount", thisPayAbleAmount.subtract(applyTaxAmount), rowIndex);
            }

            // The tax is written in init mode so that the applytaxamount branch does not fire and
            // recompute the untaxed amount the user just typed.
            getModel().beginInit();
            getModel().setValue("applytaxamount", applyTaxAmount, rowIndex);
            getModel().endInit();
            this.getView().updateView("applytaxamount",rowIndex);
            //更新付款申请单的本次应付总金额
            this.setPayAbleAmount();
            // 未付金额=本次申请金额（含税）-本次预付款抵扣
            BigDecimal thisprepaydeduction =
                    getModel().getValue("thisprepaydeduction", rowIndex) != null ?(BigDecimal) getModel().getValue("thisprepaydeduction", rowIndex):BigDecimal.ZERO;
            // Unpaid amount is taxed apply minus this row's deduction, with a missing deduction
            // counted as zero. Example: 113 − 13 = 100.
            getModel().setValue("entryunpayamount",applyOfTaxAmount.subtract(thisprepaydeduction), rowIndex);
        } else if (StringUtils.equals(propertyName, "applytaxamount")) {
            // 申请税额变化，同步给申请金额（不含税），本次应付款（不含税）
            // 本次应付款（不含税）=本次应付款-本次预付款抵扣-申请税额
            BigDecimal applyOfTaxAmount = (BigDecimal) getModel().getValue("applyoftaxamount", rowIndex);
            BigDecimal taxAmount = (BigDecimal) getModel().getValue("applytaxamount", rowIndex);
            BigDecimal thisPrePayDeduction = (BigDecimal) getModel().getValue("thisprepaydeduction", rowIndex);

            // Both derived values are written in init mode so the applyamount branch does not run
            // and overwrite the tax the user just entered.
            getModel().beginInit();
            getModel().setValue("applyamount", applyOfTaxAmount.subtract(taxAmount), rowIndex);
            getModel().setValue("thispayableexcltaxamount",
                    applyOfTaxAmount.subtract(thisPrePayDeduction).subtract(taxAmount), rowIndex);
            getModel().endInit();

            this.getView().updateView("applyamount", rowIndex);
            this.getView().updateView("thispayableexcltaxamount", rowIndex);
        } else if (StringUtils.equals(propertyName, "taxrate")) {

            // The rate object stores a percentage such as 13. A row without a rate is treated as
            // 0%, so taxed and untaxed become equal.
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject) getModel().getValue("taxrate", rowIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            BigDecimal applyOfTaxAmount = (BigDecimal) getModel().getValue("applyoftaxamount", rowIndex);
            BigDecimal applyAmount = (BigDecimal) getModel().getValue("applyamount", rowIndex);
            // The taxed amount wins. When it is non-zero, untaxed = taxed / (1 + rate/100) at 6
            // decimals, HALF_DOWN, so 113 at 13% gives 100.000000. Only when taxed is zero or
            // empty is it rebuilt from a non-zero untaxed amount, so 100 at 13% gives 113.00.
            // These writes are not in init mode, so the corresponding amount branch runs its own
            // follow-up calculation afterwards.
            if (applyOfTaxAmount != null && applyOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                getModel().setValue("applyamount",
                        applyOfTaxAmount.divide(BigDecimal.ONE.add((taxRate.divide(BigDecimal.valueOf(100))))
                                , 6, RoundingMode.HALF_DOWN));
            } else if (applyAmount != null && applyAmount.compareTo(BigDecimal.ZERO) != 0) {
                getModel().setValue("applyoftaxamount",
                        applyAmount.multiply(BigDecimal.ONE.add((taxRate.divide(BigDecimal.valueOf(100))))));
            }
        } else if (StringUtils.equals(propertyName, "contpartb")) {
            // 切换时重新计算相关金额
            DynamicObject contPartb = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // Party B is mandatory on a contract row. Clearing it shows a tip and silently writes
            // the old value back in init mode, so this branch does not run again for the restore.
            if(contPartb == null){
                this.getView().showTipNotification(ResManager.loadKDString("该字段为必填字段，不能清空。",
                        "PaymentApplyEditPlugin_14", "pmgt-pmct-formplugin"));
                getModel().beginInit();
                getModel().setValue("contpartb", oldValue, rowIndex);
                getModel().endInit();
                this.getView().updateView("contpartb", rowIndex);
                return;
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject contract = (DynamicObject) this.getModel().getValue("entrycontract", rowIndex);
            DynamicObject entryContPro = (DynamicObject) this.getModel().getValue("contpro", rowIndex);
            DynamicObject supplier = (DynamicObject) this.getModel().getValue("contpartb", rowIndex);
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            // The partial-settlement totals are read per party B, so a new party B triggers a full
            // recomputation of the row amounts. The bank account then follows the new supplier's
            // default account.
            setAllAmount(org, period, contract, entryContPro, rowIndex, supplier);
            changeBankInfo(contPartb, rowIndex);
        } else if (StringUtils.equals(propertyName, "thisprepaydeduction")) {
            // 本次预付款抵扣：数字
            BigDecimal thisPrePayDeduction = (BigDecimal) newValue;

            // validate=true caps the row's deduction at the contract's remaining deductible amount
            // before payable amounts and the header total are recomputed.
            thisPrePayDeductionChange(thisPrePayDeduction, rowIndex, true);
        } else if (StringUtils.equals(propertyName, "cursplitamt")) {
            // 当“预付款分摊”的分录行本次合同支付请款分摊金额变化，且“是否预付款抵扣”为“是”，则合同付款信息的“本次预付款抵扣”字段值为“是”的分录行的本次合同支付请款分摊金额的合计值。
            // 需要修改合同的本次预付款抵扣
            // 需要校验本次合同支付请款分摊金额，要求可抵扣金额不为负数

            curSplitAmtChange(rowIndex, (BigDecimal) newValue);
            getView().updateView("payapplysplitentry");
            // 更新预付款抵扣相关字段的可编辑状态
            DynamicObject contractEntry = (DynamicObject) getModel().getEntryEntity("payapplysplitentry").getParent();
            setEntryPrePayEnable(contractEntry);
        } else if (StringUtils.equals(propertyName, "bugdetitem")) {
            // bugdetitem lives on the split entry nested in a contract row, so rowIndex is the
            // split row and entryCurrentRowIndex is the parent contract row. Both indexes are
            // passed to every setValue below.
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
            DynamicObject budgetItem = (DynamicObject) newValue;
            if (budgetItem != null) {
                // For a chosen budget item the contract, settled and paid amounts come from
                // getSpiltEntryAmountByBudgetItem. The remaining deductible amount for that item
                // is then proposed as the split amount, which runs curSplitAmtChange. Clearing the
                // item blanks all four values.
                DynamicObject amountEntry = getSpiltEntryAmountByBudgetItem(entryRowEntity, budgetItem);
                if (amountEntry != null) {
                    getModel().setValue("contractamount", amountEntry.getBigDecimal("contractamount"),rowIndex, entryCurrentRowIndex);
                    getModel().setValue("settledamount", amountEntry.getBigDecimal("settledamount"),rowIndex, entryCurrentRowIndex);
                    getModel().setValue("payedamount", amountEntry.getBigDecimal("payedamount"),rowIndex, entryCurrentRowIndex);

                    BigDecimal deductibleAmount = getDeductibleAmount(budgetItem.getPkValue());
                    getModel().setValue("cursplitamt", deductibleAmount, rowIndex,entryCurrentRowIndex);
                } else {
                    getModel().setValue("contractamount", null, rowIndex,entryCurrentRowIndex);
                    getModel().setValue("settledamount", null, rowIndex,entryCurrentRowIndex);
                    getModel().setValue("payedamount", null, rowIndex,entryCurrentRowIndex);
                    getModel().setValue("cursplitamt", null, rowIndex,entryCurrentRowIndex);
                }
            } else {
                getModel().setValue("contractamount", null, rowIndex, entryCurrentRowIndex);
                getModel().setValue("settledamount", null, rowIndex,entryCurrentRowIndex);
                getModel().setValue("payedamount", null, rowIndex,entryCurrentRowIndex);
                getModel().setValue("cursplitamt", null, rowIndex,entryCurrentRowIndex);
            }

        } else if (StringUtils.equals(propertyName, "contpro")) {
            // 合同项目发生变化清空相关信息
            getPageCache().put(CONFIRMCALLBACK_CONT_PRO_CHANGE, oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));
            //提示切换项目会默认清空，并重新加载合同付款信息
            this.getView().showConfirm(ResManager.loadKDString("切换或清除项目将删除现有项目的“合同支付请款分摊”信息，是否继续？",
                    "PaymentApplyEditPlugin_37", "pmgt-pmct-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_CONT_PRO_CHANGE, this));
        } else if (StringUtils.equals(propertyName, "paymenttype")){
            // The payment type decides whether the row has a tax split and whether prepayment
            // deduction is allowed, so the amounts and the deduction controls are redone.
            paymentTypeChange(rowIndex);
        } else if (StringUtils.equals(propertyName, "entrycontract")) {
            // 合同带出合同项目、币别、含税总金额、税率、控制比例和合同乙方
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            // The chosen contract is loaded in full. The row project is derived from the header
            // project and the contract through ContractHelper, which also decides whether the
            // project cell stays editable.
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(((DynamicObject) newValue).getPkValue(), "pmct_outcontract");
            DynamicObject entryContPro = ContractHelper.getContractProject(getView().getFormShowParameter().getAppId(), getView().getEntityId(), project, contract);
            // The derived project is written in init mode so that this programmatic change does
            // not raise the row project confirmation dialog.
            getModel().beginInit();
            getModel().setValue("contpro", entryContPro, rowIndex);
            getModel().endInit();
            this.getView().updateView("contpro", rowIndex);
            this.getView().setEnable(ContractHelper.getContractProjectEnable(project, contract), rowIndex, "contpro");
            getModel().setValue("contcurrency",contract.getDynamicObject("currency").getPkValue(),rowIndex);
            getModel().setValue("totaloftaxamount",contract.get("totaloftaxamount"),rowIndex);
            // Single-rate contracts with a latest tax rate copy it into the row. Multi-rate
            // contracts leave the row's rate for the user to choose.
            if(!contract.getBoolean("ismultirate") && contract.getDynamicObject("lsttaxrate") != null){
                getModel().setValue("taxrate", contract.getDynamicObject("lsttaxrate"),rowIndex);
            }
            getModel().setValue("controlrate",contract.getBigDecimal("payrate"),rowIndex);
            DynamicObject contPartB= contract.getDynamicObject("partb") ;
            // Writing party B outside init mode runs the contpartb branch. That branch recomputes
            // all row amounts from settlement, payment, fund plan and invoice data and fills the
            // bank account.
            getModel().setValue("contpartb",contPartB ,rowIndex);
            //如果是多对一，乙方可录入
            if(contract.getBoolean("ismulticontract")){
                this.getView().setEnable(Boolean.TRUE,rowIndex,"contpartb");
            }else{
                this.getView().setEnable(Boolean.FALSE,rowIndex,"contpartb");
            }
            // After the amounts are set, one split row per budget item of the contract is
            // appended, with the first row carrying this row's payable amount.
            this.fillSplitEntry(rowIndex);
        } else if (StringUtils.equals(propertyName, "thispayableamount")) {
            // 合同付款信息的本次应付款变化需同步变更支付申请单分摊记录中的本次合同支付请款分摊金额
            DynamicObject parentContractRow = getModel().getEntryEntity("entryentity").get(rowIndex);
            DynamicObjectCollection paySplitEntry = parentContractRow.getDynamicObjectCollection("payapplysplitentry");
            if(paySplitEntry.size()>0){
                getModel().setValue("cursplitamt", newValue,0,rowIndex);
            }
        }
    }
    protected void paymentTypeChange(int rowIndex){
        BigDecimal applyOfTaxAmount = (BigDecimal) getModel().getValue("applyoftaxamount", rowIndex);
        // The taxed amount is recalculated because prepayment rows and ordinary rows derive tax
        // and payable amounts differently.
        applyoftaxamoutChanged(applyOfTaxAmount, rowIndex);
        String paymentType = (String) getModel().getValue("paymenttype", rowIndex);

        // When a row becomes a prepayment, split rows that came from prepayment deduction are
        // removed, because a prepayment row takes no deduction. Indexes are collected first and
        // deleted in one call, so deleting does not shift the positions still being scanned.
        if (StringUtils.equals(paymentType, ContractPayTypeEnum.PREPAYMENT.getValue())) {
            DynamicObjectCollection payApplySplitEntry = getModel().getEntryEntity("payapplysplitentry");
            List<Integer> deleteRows=new ArrayList<>(payApplySplitEntry.size());
            for (int splitIndex = 0; splitIndex < payApplySplitEntry.size(); splitIndex++) {
                if (payApplySplitEntry.get(splitIndex).getBoolean("prepaysplit")) {
                    deleteRows.add(splitIndex);
                }
            }
            if (deleteRows.size() > 0) {
                getModel().deleteEntryRows("payapplysplitentry", deleteRows.stream().mapToInt(i -> i).toArray());
            }
        }

        // Enablement of the deduction cell and of the prepayment deduction button are then brought
        // in line with the new type.
        setEntryPrePayEnable(getModel().getEntryRowEntity("entryentity", rowIndex));
        setPrePayDeductionButtonEnable();
    }

    /**
     * 本次合同支付请款分摊金额变化，需校验不能超过可抵扣金额，同时同步给本次预付款抵扣金额
     * @param splitRowIndex 分摊行号
     * @param curSplitAmt 本次合同支付请款分摊金额
     */
    protected void curSplitAmtChange(int splitRowIndex, BigDecimal curSplitAmt){

        // Only rows flagged as prepayment splits are checked and summed. For ordinary split rows
        // the new amount is accepted as entered.
        Boolean prePaySplit = (Boolean) getModel().getValue("prepaysplit", splitRowIndex);

        // 获取合同币别
        int contractRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject contCurrency = (DynamicObject) getModel().getValue("contcurrency", contractRowIndex);

        if (prePaySplit) {
            // 校验预算项的抵扣金额
            DynamicObject budgetItem = (DynamicObject) getModel().getValue("bugdetitem", splitRowIndex);
            if (budgetItem == null) {
                return;
            }
            // The row's new amount is added back to the remaining amount that getDeductibleAmount
            // returns. The comparison with curSplitAmt therefore trips only when that remaining
            // amount is below zero, and the row is then reset to the summed figure. Example:
            // remaining −50 and entry 200 give 150, which is shown and written back.
            BigDecimal deductibleAmount = getDeductibleAmount(budgetItem.getPkValue()).add(curSplitAmt);
            if (deductibleAmount.compareTo(curSplitAmt) < 0) {
                String budgetItemName = budgetItem.getString("name");
                getView().showTipNotification(String.format(ResManager.loadKDString("预算项：%1$s的“本次合同支付请款分摊金额”汇总值不可大于该预算项的“剩余可抵扣金额”%2$s，请重新输入。",
                        "PaymentApplyEditPlugin_38", "pmgt-pmct-formplugin"),budgetItemName, CurrencyFormatUtil.getAfterFormatString(contCurrency, deductibleAmount)));
                getModel().setValue("cursplitamt",deductibleAmount,splitRowIndex);
            }
            // 更新合同分录的本次预付款抵扣
            getModel().setValue("thisprepaydeduction", getSumCurSplitAmountByPrePaySplit(), contractRowIndex);
        }

    }

    protected BigDecimal getDeductibleAmount(Object budgetItemId) {
        // Remaining deductible amount for one budget item = prepaid amount − deductions made
        // earlier (from the budget prepay service, by contract, project and org) − deductions
        // entered on this bill across its contract rows (from the prepay service). A budget item
        // missing from either map counts as zero. Example: prepaid 1000, earlier 300 and this bill
        // 200 give 500.
        Object orgId = ((DynamicObject) getModel().getValue("org")).getPkValue();
        DynamicObjectCollection contractEntries = getModel().getEntryEntity("entryentity");
        // The contract and project come from the focused contract row, so this must be called
        // while the intended contract row has focus.
        int contractRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject contractEntry = getModel().getEntryRowEntity("entryentity", contractRowIndex);
        DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
        DynamicObject contPro = contractEntry.getDynamicObject("contpro");
        Object projectId = contPro == null ? null : contPro.getPkValue();

        PrePayService prePayService = new PrePayService();
        BudgetPrePayService budgetPrePayService = new BudgetPrePayService();
        Map<Object, Map<String, Object>> prePaySplitBudgetData = budgetPrePayService.getPrePaySplitBudgetData(contract, projectId, orgId);
        Map<Object, Map<String, Object>> thisPrePaySplitBudgetData = prePayService.getThisPrePaySplitBudgetData(contract, projectId, contractEntries);
        Map<String, Object> splitData = prePaySplitBudgetData.get(budgetItemId);
        Map<String, Object> thisSplitData = thisPrePaySplitBudgetData.get(budgetItemId);

        BigDecimal prePayAmount = BigDecimal.ZERO;
        BigDecimal prePayDeduction = BigDecimal.ZERO;
        if (splitData != null) {
            prePayAmount = (BigDecimal) splitData.get("prepayamount");
            prePayDeduction = splitData.get("prepaydeduction") == null ? BigDecimal.ZERO : (BigDecimal) splitData.get("prepaydeduction");
        }
        BigDecimal thisPrePayDeduction;
        if (thisSplitData == null || thisSplitData.get("prepaydeduction") == null) {
            thisPrePayDeduction = BigDecimal.ZERO;
        } else {
            thisPrePayDeduction = (BigDecimal) thisSplitData.get("prepaydeduction");
        }

        return prePayAmount.subtract(prePayDeduction).subtract(thisPrePayDeduction);
    }

    /**
     * Sums the split amounts of prepayment-flagged rows in the split entry of the focused contract
     * row. The sum is 0 when there are none, and ordinary split rows never count.
     */
    protected BigDecimal getSumCurSplitAmountByPrePaySplit() {
        DynamicObjectCollection splitEntry = getModel().getEntryEntity("payapplysplitentry");
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject split : splitEntry) {
            if (split.getBoolean("prepaysplit")) {
                sum = sum.add(split.getBigDecimal("cursplitamt"));
            }
        }
        return sum;
    }

    protected void thisPrePayDeductionChange(BigDecimal thisPrePayDeduction, int rowIndex, boolean validate) {
        DynamicObjectCollection contractEntries = getModel().getEntryEntity("entryentity");
        DynamicObject contractEntry = getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject contract = (DynamicObject) getModel().getValue("entrycontract", rowIndex);
        DynamicObject entryContPro = (DynamicObject) getModel().getValue("contpro", rowIndex);
        Object projectId = entryContPro == null ? null : entryContPro.getPkValue();
        Object orgId = ((DynamicObject)getModel().getValue("org")).getPkValue();
        // When validating, the contract-wide deduction total on this bill is compared with the
        // contract's remaining deductible amount. On excess, this row is cut back by exactly the
        // overshoot. Example: remaining 500, bill total 650 and this row 400 give 500 − 650 + 400
        // = 250.
        if (validate) {
            PrePayService prePayService = new PrePayService();
            BigDecimal deductibleAmountByContract = prePayService.getDeductibleAmountByContract(contract, projectId, orgId);
            BigDecimal thisDeductionAmountByContract = prePayService.getThisDeductionAmountByContract(contract, projectId, contractEntries);

            if (deductibleAmountByContract.compareTo(thisDeductionAmountByContract) < 0) {
                String contractName = contract.getString("billname");
                thisPrePayDeduction = deductibleAmountByContract.subtract(thisDeductionAmountByContract).add(thisPrePayDeduction);
                DynamicObject currency = contractEntry.getDynamicObject("contcurrency");
                String showDeductibleAmountString = CurrencyFormatUtil.getAfterFormatString(currency, thisPrePayDeduction);
                // The message includes the project name only when the row has a project. Otherwise
                // a contract-only message is used.
                if (entryContPro != null) {
                    String projectName = entryContPro.getLocaleString("name").getLocaleValue();
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("【合同：%1$s，项目：%2$s】的“剩余可抵扣金额”为“%3$s”，“本次预付款抵扣”汇总值不可大于“剩余可抵扣金额”。",
                            "PaymentApplyEditPlugin_26", "pmgt-pmct-formplugin"),contractName, projectName, showDeductibleAmountString));
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("【合同：%1$s】的“本次预付款抵扣”金额汇总值不可大于“剩余可抵扣金额”%2$s，请重新输入。",
                            "PaymentApplyEditPlugin_22", "pmgt-pmct-formplugin"),contractName, showDeductibleAmountString));
                }
                // The capped value is written in init mode so this handler is not re-entered with
                // the corrected figure.
                getModel().beginInit();
                getModel().setValue("thisprepaydeduction", thisPrePayDeduction, rowIndex);
                getModel().endInit();
                this.getView().updateView("thisprepaydeduction", rowIndex);
            }
        }

        BigDecimal applyOfTaxAmount = (BigDecimal) getModel().getValue("applyoftaxamount", rowIndex);
        // Payable = taxed apply − deduction. Payable excluding tax = payable / (1 + rate/100) at
        // 10 decimals, HALF_DOWN, so 226 at 13% gives 200.0000000000. A missing rate means 0%.
        BigDecimal thisPayableAmount = applyOfTaxAmount.subtract(thisPrePayDeduction);
        getModel().setValue("thispayableamount", thisPayableAmount, rowIndex);

        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject rateObj = (DynamicObject) getModel().getValue("taxrate", rowIndex);
        if (rateObj != null) {
            taxRate = rateObj.getBigDecimal("taxrate");
        }

        BigDecimal thisPayAbleExclTaxAmount = thisPayableAmount.divide(BigDecimal.ONE.add(taxRate.multiply(new BigDecimal("0.01"))),
                10, RoundingMode.HALF_DOWN);
        getModel().setValue("thispayableexcltaxamount", thisPayAbleExclTaxAmount, rowIndex);

        // The header payable total is recomputed because this row's payable amount has just
        // changed.
        setPayAbleAmount();
    }

    private void changeBankInfo(DynamicObject supplier, int rowIndex) {
        if (supplier != null) {
            // The supplier is reloaded from cache under its own entity type name, so the bank
            // entry is read from whichever base data type party B uses.
            String entity = supplier.getDataEntityType().getName();
            supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), entity);
            DynamicObjectCollection bankColls = supplier.getDynamicObjectCollection("entry_bank");// 银行账号
            DynamicObject defaultBankAccountInfo = null;
            // The first bank row is the fallback, and any later row flagged as default replaces
            // it, so the last default wins. Rows A, B (default) and C (default) pick C. Rows A and
            // B with no default pick A.
            for (int i = 0; i < bankColls.size(); i++) {
                if (i == 0 || bankColls.get(i).getBoolean("isdefault_bank")) {
                    defaultBankAccountInfo = bankColls.get(i);
                }
            }
            if (defaultBankAccountInfo != null) {
                getModel().setValue("bankaccount", defaultBankAccountInfo.getString("bankaccount"), rowIndex);
            }else{
                // A supplier with no bank rows clears the account. A null supplier leaves the
                // account unchanged.
                getModel().setValue("bankaccount", null, rowIndex);
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals(CONFIRMCALLBACK_CONT_PRO_CHANGE)) {
            // The focused contract row is taken to be the row whose project was edited, since the
            // dialog was raised from that cell.
            int row = getModel().getEntryCurrentRowIndex("entryentity");
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 清空本次预付款抵扣并重新计算金额
                getModel().setValue("thisprepaydeduction", null, row);

                DynamicObject period = (DynamicObject) getModel().getValue("period");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                DynamicObject contract = getModel().getEntryRowEntity("entryentity", row).getDynamicObject("entrycontract");
                // 加载合同信息
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                DynamicObject entryConPro = getModel().getEntryRowEntity("entryentity", row).getDynamicObject("contpro");
                DynamicObject supplier = getModel().getEntryRowEntity("entryentity", row).getDynamicObject("contpartb");
                setAllAmount(org, period, contract, entryConPro, row, supplier);
                // 清空预付款分摊，重新分摊
                getModel().deleteEntryData("payapplysplitentry");
                fillSplitEntry(row);
            }else {
                // On No the cached old project is written back in init mode, so the confirmation
                // is not raised again. A null cache value restores an empty project.
                String contPro = getPageCache().get(CONFIRMCALLBACK_CONT_PRO_CHANGE);
                getModel().beginInit();
                getModel().setValue("contpro", contPro == null ? null : Long.parseLong(contPro), row);
                getModel().endInit();
                this.getView().updateView("contpro", row);
            }
        } else if (callBackId.equals(CONFIRMCALLBACK_PRO_CHANGE)) {
            // 合同付款信息已经存在数据进行清理提示
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                // On Yes the header totals and all split rows are cleared first, because they were
                // built for the old project.
                DynamicObject project =(DynamicObject)getModel().getValue("project");
                // 头部的总金额、付款金额设置为null
                getModel().setValue("sumamount", null);
                getModel().setValue("payableamount", null);
                // 支持项目变化删除支付申请单分摊记录
                DynamicObjectCollection splitEntry = getModel().getEntryEntity("payapplysplitentry");
                if(splitEntry != null && !splitEntry.isEmpty()){
                    splitEntry.clear();
                    this.getView().updateView("payapplysplitentry");
                }
                Set<Object> projectSet =new HashSet<>();
                //头部项目为空,合同的付款信息的项目均不能为空,没有头部项目,合同分录项目必填，如果为空则清空合同分录
                DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
                if(entryCol.isEmpty()){
                    // 当表头项目和合同付款信息中的合同有一个为空，则需清空发票中进行的认领
                    DynamicObjectCollection subEntry = getModel().getEntryEntity("subentryentity");
                    if(subEntry != null && !subEntry.isEmpty()){
                        subEntry.clear();
                    }
                    return;
                }
                // For each row with a contract, its invoice claims are released and its invoice
                // sub-entry is dropped. The contract entry is then cleared entirely when any
                // contract has no project. Otherwise it is cleared whenever a contract project or
                // the header project was found, so rows survive only when none exist.
                for(DynamicObject entryObject : entryCol){
                    DynamicObject contract = entryObject.getDynamicObject("entrycontract");
                    if(contract != null){
                        // 当表头项目和合同付款信息中的合同有一个为空，则需清空发票中进行的认领
                        // 合同付款信息之前有认领的需要做释放处理
                        DynamicObjectCollection subEntryCol = entryObject.getDynamicObjectCollection("subentryentity");
                        if (!subEntryCol.isEmpty()) {
                            unclaimSubEntry(subEntryCol, contract);
                            getModel().deleteEntryData("subentryentity");
                        }
                        DynamicObject contractProject = contract.getDynamicObject("project");
                        if(contractProject != null){
                            projectSet.add(contractProject.getPkValue());
                        }else{
                            getModel().deleteEntryData("entryentity");
                            return;
                        }
                    }
                }
                if(project != null ){
                    projectSet.add(project.getPkValue());
                }
                //要求头部项目和合同分录中的项目相同，单据头的项目或合同必录
                if(!projectSet.isEmpty()){
                    getModel().deleteEntryData("entryentity");
                }
            }else{
                // On No the old project id is restored in init mode and the field refreshed. An
                // empty cache value means the header had no project.
                String project = getPageCache().get(CONFIRMCALLBACK_PRO_CHANGE);
                // 恢复原项目
                getModel().beginInit();
                getModel().setValue("project",project == null ? null : Long.parseLong(project));
                getModel().endInit();
                this.getView().updateView("project");
            }

        } else if (callBackId.equals(CONFIRMCALLBACK_PERIOD_CHANGE)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
                if(!entryCol.isEmpty()){
                    // Before the rows go, every row that has both invoice rows and a contract
                    // releases its claims, so invoices and contract invoice totals are rolled back
                    // in storage.
                    for(DynamicObject entry : entryCol) {
                        DynamicObjectCollection subEntryCol = entry.getDynamicObjectCollection("subentryentity");
                        DynamicObject contract = entry.getDynamicObject("entrycontract");
                        if (!subEntryCol.isEmpty() && contract != null) {
                            unclaimSubEntry(subEntryCol, contract);
                             getModel().deleteEntryData("subentryentity");
                        }
                    }
                    getModel().deleteEntryData("entryentity");
                }
            } else {
                // 恢复原期间
                String periodId = getPageCache().get(CONFIRMCALLBACK_PERIOD_CHANGE);
                getModel().beginInit();
                getModel().setValue("period", periodId == null ? null : Long.parseLong(periodId));
                getModel().endInit();
                this.getView().updateView("period");
            }
        }
    }

    public void doUpdateEntryApplyOfTaxAmt() {
        // Works on the focused contract row. The sum of its invoice rows' apply amounts becomes
        // its taxed apply amount, which runs the applyoftaxamount branch. Example: 60 + 40 gives
        // 100. With no invoice rows nothing changes.
        int upCurIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", upCurIndex);
        DynamicObjectCollection subEntry = rowEntity.getDynamicObjectCollection("subentryentity");
        if(subEntry.size() > 0){
            BigDecimal sumSubApplyAmt = subEntry.stream().map(entry ->entry.getBigDecimal("applyoftaxamtvo")).reduce(BigDecimal.ZERO,BigDecimal::add);
            getModel().setValue("applyoftaxamount", sumSubApplyAmt,upCurIndex);
            this.getView().updateView("applyoftaxamount",upCurIndex);
        }
    }

    public void applyoftaxamoutChanged(BigDecimal applyOfTaxAmount, int rowIndex) {
        // 申请金额（不含税）默认值=申请金额（含税）/(1+税率)，若合同支付条目所选款项类型为“预付款”，则本次应付款=本次申请金额（含税）
        // 申请税额=本次申请金额（含税）-本次申请金额（不含税），本次应付款（不含税）=本次应付款-税额。
        // 当款项类型为预付款时，本次应付款=付款申请含税总金额。
        BigDecimal applyAmount;
        String paymentType = getModel().getValue("paymenttype", rowIndex) == null ? "" : (String) getModel().getValue("paymenttype", rowIndex);
        // For a prepayment row the untaxed amount equals the taxed amount and both payable fields
        // take it too. Tax and deduction are cleared because prepayment rows have neither. The
        // writes happen in init mode with manual refresh, so the dependent branches stay quiet.
        if (StringUtils.equals(paymentType, ContractPayTypeEnum.PREPAYMENT.getValue())) {
            applyAmount = applyOfTaxAmount;
            getModel().beginInit();
            getModel().setValue("thispayableamount",applyOfTaxAmount,rowIndex);
            getModel().setValue("thispayableexcltaxamount",applyOfTaxAmount,rowIndex);
            getModel().setValue("applytaxamount",null,rowIndex);
            getModel().setValue("thisprepaydeduction",null,rowIndex);
            getModel().endInit();
            this.getView().updateView("thispayableamount",rowIndex);
            this.getView().updateView("thispayableexcltaxamount",rowIndex);
            this.getView().updateView("applytaxamount",rowIndex);
            this.getView().updateView("thisprepaydeduction",rowIndex);
            // 未锁定金额=本次应付款-已锁定金额
            BigDecimal thispayableamount =
                    getModel().getValue("thispayableamount", rowIndex) != null ?(BigDecimal) getModel().getValue("thispayableamount", rowIndex):BigDecimal.ZERO;
            // Unlocked amount is payable minus locked, with missing values counted as zero.
            // Example: payable 300 and locked 300 give 0.
            BigDecimal entrylockamount =
                    getModel().getValue("entrylockamount", rowIndex) != null ?(BigDecimal) getModel().getValue("entrylockamount", rowIndex):BigDecimal.ZERO;
            getModel().setValue("entryunlockamount", thispayableamount.subtract(entrylockamount ), rowIndex);
        } else {
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject) getModel().getValue("taxrate", rowIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            BigDecimal oneAddTaxRate = BigDecimal.ONE.add(taxRate.multiply(new BigDecimal("0.01")));
            // For other rows, untaxed = taxed / (1 + rate/100) at 10 decimals, HALF_DOWN. Example
            // at 13%: 113 gives 100.0000000000, and tax 113 − 100 = 13.
            applyAmount = applyOfTaxAmount.divide(oneAddTaxRate, 10, RoundingMode.HALF_DOWN);
            // 申请税额
            BigDecimal applyTaxAmount = applyOfTaxAmount.subtract(applyAmount);
            getModel().setValue("applytaxamount", applyTaxAmount, rowIndex);

            // 本次应付款=本次申请金额（含税）-本次预付款抵扣
            BigDecimal thisPrePayDeduction = (BigDecimal) getModel().getValue("thisprepaydeduction", rowIndex);
            // Payable = taxed − deduction, and payable excluding tax uses the same divisor.
            // Example: taxed 113 and deduction 13 give payable 100, and payable excluding tax
            // 88.4955752212.
            BigDecimal thisPayAbleAmount = applyOfTaxAmount.subtract(thisPrePayDeduction);
            getModel().setValue("thispayableamount", thisPayAbleAmount, rowIndex);

            BigDecimal thisPayableExclTaxAmount = thisPayAbleAmount.divide(oneAddTaxRate, 10,
                    RoundingMode.HALF_DOWN);
            getModel().setValue("thispayableexcltaxamount", thisPayableExclTaxAmount, rowIndex);
        }

        // The untaxed amount is written in init mode so the applyamount branch does not run and
        // recompute tax from it.
        getModel().beginInit();
        getModel().setValue("applyamount", applyAmount, rowIndex);
        getModel().endInit();
        this.getView().updateView("applyamount", rowIndex);

        // 更新付款申请单的本次应付总金额
        this.setPayAbleAmount();

        // 合同付款信息的申请总金额:所有合同分录行的本次申请金额（含税）的合计值
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // The header sum is read from the grid's column total of taxed apply amounts across all
        // contract rows.
        BigDecimal sumAmount = entryGrid.getSum("applyoftaxamount");
        // 本次付款比例=（本次申请金额（含税）+累计已付款含税金额）/累计已结算含税金额*100
        BigDecimal totalSettleOfTaxAmount = (BigDecimal) getModel().getValue("totalsettleoftaxamount", rowIndex);
        BigDecimal totalRealOfTaxAmount = (BigDecimal) getModel().getValue("totalrealoftaxamount", rowIndex);
        // Payment rate = (this taxed apply + paid to date) / settled to date × 100, at 6 decimals.
        // Example: 20 + 30 over 100 gives 50.000000. It is skipped when nothing is settled, which
        // avoids dividing by zero.
        if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal rate = applyOfTaxAmount.add(totalRealOfTaxAmount)
                    .divide(totalSettleOfTaxAmount, 6, RoundingMode.HALF_DOWN)
                    .multiply(BigDecimal.valueOf(100));
            getModel().setValue("endpaymentrate", rate, rowIndex);
        }

        getModel().setValue("sumamount", sumAmount);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Invoice, party B, contract, budget item, row project and applicant pickers all route to
        // beforeF7Select, which narrows their lists.
        BasedataEdit invoice = this.getView().getControl("invoice");
        invoice.addBeforeF7SelectListener(this);
        BasedataEdit contPartb= this.getView().getControl("contpartb");
        contPartb.addBeforeF7SelectListener(this);
        BasedataEdit contract= this.getView().getControl("entrycontract");
        if(contract!=null){

            contract.addBeforeF7SelectListener(this);
            // Opening the contract detail from the field is cancelled, and the outbound contract
            // is shown through DetailBillUtils instead. The project and invoice links below follow
            // the same pattern.
            contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                beforeF7ViewDetailEvent.setCancel(true);
                getView().showForm(DetailBillUtils.viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));
            });
        }
        BasedataEdit project = this.getView().getControl("project");
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit invoiceNo=this.getControl("invoice");
        if(invoiceNo!=null){
            invoiceNo.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                beforeF7ViewDetailEvent.setCancel(true);
                getView().showForm(DetailBillUtils.viewDetail("pmct_ininvoice", beforeF7ViewDetailEvent.getPkId()));
            });
        }

        // Row clicks on the contract grid refresh the prepayment deduction button and cell,
        // because both depend on the focused row's payment type.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if(entryGrid !=null) {
            entryGrid.addRowClickListener(this);
        }
        // 本次合同支付请款分摊金额中的【预算项】字段需要过滤出该合同对应项目的预算项
        BasedataEdit budgetItem = this.getView().getControl("bugdetitem");
        budgetItem.addBeforeF7SelectListener(this);
        // 合同项目
        BasedataEdit entryPro = this.getView().getControl("contpro");
        entryPro.addBeforeF7SelectListener(this);
        // 申请人
        BasedataEdit person= this.getView().getControl("person");
        person.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // 获取预付款抵扣总和，更新字段合计值
        setDeductibleAmountSum();

        if (StringUtils.equals(key, "newsubentry")) {
            addInvoiceEntryRow(args);
        }else if("deletesubentry".equals(key)){
            deleteInvoiceEntryRow(args);

        }else if ("autofetch".equals(key)) {
            doAutoFetch(args);
        } else if ("selectcontract".equals(key)) {
            selectContract(args, key);
        } else if ("deleteentry".equals(key)) {
            deletePayEntry();
        }else if("refresh".equals(key)){
            ApprovalRecord record= this.getControl("approvalrecordap");
            DynamicObject bill= this.getModel().getDataEntity();
            WorkflowUtils workflowUtils =new WorkflowUtils();
            //工作流
            workflowUtils.setWorkflow(bill,record);
            //工作流右侧分栏显示问题
            SplitContainer sContainer= this.getControl("splitcontainerap");
            //判断是否流程走一半
           boolean inProcess= WorkflowServiceHelper.inProcess(ObjectUtils.nullSafeToString(bill.getPkValue()));
            // Refresh re-reads approval records and workflow state, then applies the same fold
            // rule as afterBindData: unfold when records exist or a process is running.
            List<IApprovalRecordGroup> arData = record.getArData();
            if((arData!=null && arData.size()>0) || inProcess){
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.FALSE);
            }else{
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
            }
        } else if (StringUtils.equals(OPERATE_NEW_SPLIT_ENTRY, key)) {
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] rows = grid.getEntryState().getSelectedRows();
            // Adding a split row needs exactly one selected contract row, because new split rows
            // belong to a single parent row.
            if(rows.length != 1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条合同付款信息记录。", "PaymentApplyEditPlugin_27", "pmgt-pmct-formplugin"));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(OPERATE_PRE_PAY_DEDUCTION, key)) {
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] rows = grid.getEntryState().getSelectedRows();
            // Prepayment deduction needs exactly one selected contract row. No selection and
            // multiple selection each show their own tip and cancel.
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要进行预付款抵扣的合同付款信息行（支出类型不为“预付款”）。",
                        "PaymentApplyEditPlugin_18", "pmgt-pmct-formplugin"));
                args.setCancel(true);
            }
            if (rows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单个需要进行预付款抵扣的合同付款信息行（支出类型不为“预付款”）。",
                        "PaymentApplyEditPlugin_19", "pmgt-pmct-formplugin"));
                args.setCancel(true);
            }
        } else if (StringUtils.equals("save", key) || StringUtils.equals("submit", key) || StringUtils.equals("unsubmit", key)
                || StringUtils.equals("audit", key) || StringUtils.equals("unaudit", key)) {
            // Before save, submit, audit and their reversals, row totals are refreshed from the
            // current contracts. Names of contracts whose figures changed go to the page cache, so
            // afterDoOperation can warn once the operation completes.
            updateEntryData();
        } else if (StringUtils.equals("deletesplitentry", key)) {
            beforeDeleteSplitEntry();
        } else if (StringUtils.equals(PAY_REGISTER_PUSH_OP, key)) {
            // 只有单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。
            if (ApplyConvertHelper.validateIsBankBOTP(this.getModel().getDataEntity().getPkValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。",
                        "PaymentApplyEditPlugin_33", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                return;
            }
            // 已锁定金额超出本次应付款时只提示
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            // This is only a warning. The first row whose locked amount reaches its payable amount
            // shows a tip and the method returns without cancelling. Example: locked 500 and
            // payable 500 warn, locked 499 does not.
            for (DynamicObject entry : entries) {
                if (entry.getBigDecimal("entrylockamount").compareTo(entry.getBigDecimal("thispayableamount")) >= 0) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("%s的“已锁定含税金额”将超出限额。",
                                    "PaymentApplyEditPlugin_34", "pmgt-pmct-formplugin"),
                            entry.getDynamicObject("entrycontract").getString("billname")));
                    return;
                }
            }
        } else if (StringUtils.equals(CAS_PAY_PUSH_OP, key)) {
            // 推单前校验是否可以根据付款申请单下推
            if (ApplyConvertHelper.validateCanNotBankChangePush(this.getModel().getDataEntity().getPkValue())) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。",
                        "PaymentApplyEditPlugin_33", "pmgt-pmct-formplugin"));
                args.setCancel(true);
            }

        } else if (StringUtils.equals("bankinfopush", key)) {
            // 付款申请单点击推单按钮时，生成银行信息变更单，需要校验是否可以根据付款申请单推银行信息变更单
            if (ApplyConvertHelper.validateCanNotBankChangePush(this.getModel().getDataEntity().getPkValue())) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。",
                        "PaymentApplyEditPlugin_33", "pmgt-pmct-formplugin"));
                args.setCancel(true);
            }
        } else if ("bankinfolist".equals(key)) {
            // 打开银行信息变更单列表界面，带出当前付款申请单的银行信息变更单
            // 点击【查看变更记录】，如果是未审核的只提示【单据状态必须为已审核才能操作】，已审核的则跳转到银行信息变更单列表页面
            Long paymentApplyPk = (Long) this.getModel().getDataEntity().getPkValue();
            ListShowParameter parameter = new ListShowParameter();
            if (ApplyConvertHelper.validateCanNotBankChangeList(paymentApplyPk)) {
                this.getView().showTipNotification(ResManager.loadKDString("单据状态必须为已审核才能操作。",
                        "PaymentApplyEditPlugin_35", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                return;
            }
            parameter.getListFilterParameter().getQFilters().add(new QFilter("paymentapply", "=", paymentApplyPk));
            parameter.setBillFormId("pmct_bankchange");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    protected void beforeDeleteSplitEntry() {
        // Runs before selected split rows are deleted. If any of them is a prepayment split, the
        // row deduction becomes the prepayment split sum minus the selected ones. Example: flagged
        // rows 300 and 200, deleting 200, give 300.
        EntryGrid splitEntryGrid = this.getControl("payapplysplitentry");
        int[] selectRows = splitEntryGrid.getSelectRows();
        boolean calculateThisPrePayDeduction = false;
        BigDecimal sumSplitAmount = BigDecimal.ZERO;
        for (int index = 0; index < selectRows.length; index++) {
            DynamicObject split = getModel().getEntryRowEntity("payapplysplitentry", selectRows[index]);
            if (split.getBoolean("prepaysplit")) {
                calculateThisPrePayDeduction = true;
                sumSplitAmount = sumSplitAmount.add(split.getBigDecimal("cursplitamt"));
            }
        }
        // 需要更新合同分录的本次预付款抵扣
        if (calculateThisPrePayDeduction) {
            int contractCurRow = getModel().getEntryCurrentRowIndex("entryentity");
            BigDecimal thisPrePayDeduction = getSumCurSplitAmountByPrePaySplit().subtract(sumSplitAmount);
            getModel().beginInit();
            getModel().setValue("thisprepaydeduction", thisPrePayDeduction, contractCurRow);
            getModel().endInit();
            this.getView().updateView("thisprepaydeduction", contractCurRow);
            // Payable amounts follow the reduced deduction without the cap check, since a smaller
            // deduction cannot exceed the remaining deductible amount.
            thisPrePayDeductionChange(thisPrePayDeduction, contractCurRow, false);
        }

        setEntryPrePayEnable((DynamicObject) getModel().getEntryEntity("payapplysplitentry").getParent());
    }

    private void updateEntryData() {
        // For each contract row the stored totals are compared with freshly loaded contract
        // values. Differing values are overwritten on the row object, and the contract is flagged
        // as changed.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObjectCollection contractPayCollection = this.getModel().getEntryEntity("entryentity");
        if (contractPayCollection != null && contractPayCollection.size() > 0) {
            String contractName = "";
            for (DynamicObject contractPay : contractPayCollection) {
                boolean flag = false;
                DynamicObject contract = contractPay.getDynamicObject("entrycontract");
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    DynamicObject entryPro = contractPay.getDynamicObject("contpro");
                    DynamicObject supplier = contractPay.getDynamicObject("contpartb");
                    if (contractPay.getBigDecimal("totaloftaxamount").compareTo(contract.getBigDecimal("totaloftaxamount")) != 0) {
                        contractPay.set("totaloftaxamount", contract.getBigDecimal("totaloftaxamount"));
                        flag = true;
                    }
                    boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                    String multiPayType = contract.getString("multipaytype");
                    BigDecimal totalSettleOfTaxAmount;
                    BigDecimal totalRealOfTaxAmount;
                    // Contracts settled in parts and paid separately take settled and paid totals
                    // from MultiSettleAmtService for this org, project, period and party B. Others
                    // use the totals stored on the contract.
                    if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                        /* 分次结算，分次支付 */
                        MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();

                        /* 已审核结算单含税金额 */
                        totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryPro, contract, period, supplier);

                        totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org, entryPro, contract, period, supplier);
                    } else {
                        totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                        totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
                    }
                    if(contractPay.getBigDecimal("totalsettleoftaxamount").compareTo(totalSettleOfTaxAmount) != 0) {
                        contractPay.set("totalsettleoftaxamount", totalSettleOfTaxAmount);
                        flag = true;
                    }
                    if(contractPay.getBigDecimal("totalrealoftaxamount").compareTo(totalRealOfTaxAmount) != 0) {
                        contractPay.set("totalrealoftaxamount", totalRealOfTaxAmount);
                        flag = true;
                    }
                    // Unpaid = settled − paid. It is always rewritten and never counts as a change
                    // on its own. Example: 1000 − 600 gives 400.
                    contractPay.set("totalunpaidoftaxamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));

                    /* 发票含税总金额 */
                    QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
                    BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO, totalUnInvoiceAmount;
                    // Single-party contracts use the contract's invoice total. Multi-party
                    // contracts sum the taxed amounts of audited, claimed invoices of the
                    // contract's party B. Uninvoiced = invoiced − paid, so invoiced 800 and paid
                    // 500 give 300.
                    if(!contract.getBoolean("ismulticontract")) {
                        invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
                        totalUnInvoiceAmount = contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalRealOfTaxAmount);
                    } else {
                        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                        QFilter claimFilter = new QFilter("isclaimed", "=", true);
                        QFilter contpartbFilter = new QFilter("contpartb", "=", contract.getDynamicObject("partb").getPkValue());
                        DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_ininvoice", "contract,contpartb,totaloftaxamount", new QFilter[]{contractFilter, statusFilter,
                                claimFilter, contpartbFilter});
                        if(invoices.length>0){
                            for(DynamicObject invoice : invoices){
                                invoiceOfTaxAmount = invoiceOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                            }
                        }
                        totalUnInvoiceAmount = invoiceOfTaxAmount.subtract(totalRealOfTaxAmount);
                    }

                    // The row's invoice totals are rewritten, and the contract counted as changed,
                    // when the row differs from the invoice total stored on the contract.
                    if(contractPay.getBigDecimal("totalinvoiceoftaxamount").compareTo(contract.getBigDecimal("totalinvoiceoftaxamount")) != 0) {
                        contractPay.set("totalinvoiceoftaxamount", invoiceOfTaxAmount);
                        contractPay.set("totaluninvoicetaxamount", totalUnInvoiceAmount);
                        flag = true;
                    }

                    // Split row amounts are refreshed per budget item from PaymentApplyHelper.
                    // These refreshes never flag the contract as changed.
                    DynamicObjectCollection payApplySplitEntry = contractPay.getDynamicObjectCollection("payapplysplitentry");
                    if(payApplySplitEntry != null && payApplySplitEntry.size() > 0) {
                        Map<Object, DynamicObject> contBudgetAmountMap = PaymentApplyHelper.getSpiltEntryAmount(contractPay, this.getModel().getDataEntity().getPkValue());
                        for (DynamicObject payApplySplit : payApplySplitEntry) {
                            DynamicObject proBudget = payApplySplit.getDynamicObject("bugdetitem");
                            if(proBudget != null) {
                                DynamicObject amountEntry = contBudgetAmountMap.get(proBudget.getPkValue());
                                if (amountEntry != null) {
                                    payApplySplit.set("contractamount", amountEntry.getBigDecimal("contractamount"));
                                    payApplySplit.set("settledamount", amountEntry.getBigDecimal("settledamount"));
                                    payApplySplit.set("payedamount", amountEntry.getBigDecimal("payedamount"));
                                }
                            }
                        }
                    }
                    // Changed contract names are joined with commas, for example "A,B". That text
                    // is shown in the warning after the operation.
                    if (flag) {
                        if (StringUtils.isNotEmpty(contractName)) {
                            contractName = contractName + "," + contract.getString("billname");
                        } else {
                            contractName = contractName + contract.getString("billname");
                        }
                    }
                }
            }
            // The row objects were changed directly, so updateEntryCache pushes them back into the
            // model. The names are cached only when at least one contract changed.
            if (StringUtils.isNotEmpty(contractName)) {
                this.getModel().updateEntryCache(contractPayCollection);
                this.getView().getPageCache().put("contractName", contractName);
            }
        }
    }

    private void newSplitEntry(BeforeF7SelectEvent event) {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        DynamicObject entryContPro = entryRowEntity.getDynamicObject("contpro");
        Set<Object> proIdSet;

        // The projects whose budget items may be picked are the row's own project. Without one, a
        // partial-settlement contract uses the shared projects from ContractHelper, and any other
        // contract uses its own project. When none are found the picker is cancelled with a tip.
        if (entryContPro != null) {
            proIdSet = new HashSet<>(1);
            proIdSet.add(entryContPro.getPkValue());
        } else {

            DynamicObject entryContract = entryRowEntity.getDynamicObject("entrycontract");
            // 加载合同信息
            entryContract = BusinessDataServiceHelper.loadSingle(entryContract.getPkValue(), "pmct_outcontract");

            boolean multipartSettlement = entryContract.getBoolean("multipartsettlement");
            // 分次结算
            if (multipartSettlement) {
                proIdSet = ContractHelper.getSharePermPros(this.getView(), entryContract);
                if (proIdSet == null || proIdSet.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有项目预算项，无法新增。", "PaymentApplyEditPlugin_10", "pmgt-pmct-formplugin"));
                    event.setCancel(Boolean.TRUE);
                    return;
                }

            } else {
                DynamicObject contProject = entryContract.getDynamicObject("project");

                if (contProject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有项目预算项，无法新增。", "PaymentApplyEditPlugin_10", "pmgt-pmct-formplugin"));
                    event.setCancel(Boolean.TRUE);
                    return;
                }
                proIdSet = new HashSet<>(1);
                proIdSet.add(contProject.getPkValue());
            }
        }

        Set<Long> proBudgetIds = new HashSet<>();

        if(proIdSet.size() > 0) {
            for(Object proId : proIdSet) {
                // Budget items of each project are collected with the outbound source type and
                // merged into one id set, which becomes an "id in" filter on the picker.
                Set<Long> budgetIds = ProBudgetControlHelper.getProBudgetByPro( Long.parseLong(proId.toString()),BudgetSourceTypeEnum.OUT.getValue(),true);
                if (!budgetIds.isEmpty()) {
                    proBudgetIds.addAll(budgetIds);
                }
            }
        }

        // 只显示项目对应的预算项
        QFilter filter = new QFilter("id", "in", proBudgetIds);
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        parameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     *  删除合同付款信息分录后的需要做的逻辑处理，
     *  删除后需要重置合同关联的所有发票的相关值
     */
    private void deletePayEntry() {
       // Before the contract rows are deleted, each selected row that has both a contract and
       // invoice rows releases its claimed invoices in storage. The invoice sub-entry is then
       // emptied.
       EntryGrid entryGrid = this.getControl("entryentity");
       int[] selRows = entryGrid.getEntryState().getSelectedRows();
        for (int i = 0; i < selRows.length; i++) {
            DynamicObject entryObj = getModel().getEntryEntity("entryentity").get(selRows[i]);
            DynamicObject contract = entryObj.getDynamicObject("entrycontract");
            DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");
            if(subEntryCol.size() > 0 && contract != null) {
                unclaimSubEntry(subEntryCol, contract);
            }
        }
        getModel().deleteEntryData("subentryentity");
    }

    private void selectContract(BeforeDoOperationEventArgs args, String key) {
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // A period is required before contracts can be chosen. Without one the operation is
        // cancelled.
        if (period == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择期间。", "PaymentApplyEditPlugin_28", "pmgt-pmct-formplugin"));
            args.setCancel(true);
            return;
        }

        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // The outbound contract list opens multi-selected and filtered by ContractSelectSupport
        // for this org, the header project and this operation key. The choice returns to
        // closedCallBack under the id "pmct_outcontract".
        ListShowParameter parameter = ShowFormHelper.createShowListForm("pmct_outcontractf7", true, 2);
        parameter.setShowUsed(true);
        parameter.setShowApproved(true);
        long pkValue = Long.parseLong(org.getPkValue().toString());
        List<Long> orgs = new ArrayList<>();
        orgs.add(pkValue);

        ContractSelectSupport contractSelectSupport = new ContractSelectSupport();
        QFilter contractFilter = contractSelectSupport.getContractFilter(this.getView().getEntityId(), key,
                PayDirectionEnum.OUT, orgs, project);
        parameter.getListFilterParameter().getQFilters().add(contractFilter);

        //自定义回调
        CloseCallBack callBack = new CloseCallBack(this, "pmct_outcontract");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    private void doAutoFetch(BeforeDoOperationEventArgs args) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // 获取 查询条件
        List<Long> ids = new ArrayList<>();
        // Auto fetch needs both a header project and a period. A missing one shows a tip and
        // cancels the operation.
        if (project == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "PaymentApplyEditPlugin_29", "pmgt-pmct-formplugin"));
            args.setCancel(true);
        } else if (period == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择期间。", "PaymentApplyEditPlugin_28", "pmgt-pmct-formplugin"));
            args.setCancel(true);
        } else {

            Date beginDate = period.getDate("begindate");
            Date endDate = period.getDate("enddate");

            // 获取存在 付款计划的合同
            QFilter statusQf = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());

            ContractSelectSupport contractSelectSupport = new ContractSelectSupport();
            QFilter contractFilter = contractSelectSupport.getContractFilter(this.getView().getEntityId(), null,
                    PayDirectionEnum.OUT,Collections.singletonList(org.getLong("id")), project);

            // Only contract ids are loaded at first. When no contract passes the filter, a tip is
            // shown and the entry is left untouched.
            DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontract", "id", new QFilter[]{contractFilter});
            if (contracts.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请添加该期间支出合同的付款计划。", "PaymentApplyEditPlugin_30", "pmgt-pmct-formplugin"));
                return;
            } else {
                for (DynamicObject contract : contracts) {
                    Long contractId = Long.parseLong(contract.get("id").toString());
                    ids.add(contractId);
                }
                // 清空合同付款信息后重新填充
                getModel().deleteEntryData("entryentity");
                getModel().setValue("sumamount", BigDecimal.ZERO);
                // 批量加载合同
                DynamicObject[] outContracts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                List<DynamicObjectCollection> totalEntriesList = new ArrayList<>();
                for(DynamicObject outContract : outContracts){
                    // 获取包含计划付款日期的子分录
                    DynamicObjectCollection entries = outContract.getDynamicObjectCollection("outcontpayplanentry");
                    if(!entries.isEmpty()) {
                        totalEntriesList.add(entries);
                    }
                    for (DynamicObject entry : entries) {
                        Date planPayTime = entry.getDate("planpaytime");
                        // A payment plan line becomes a contract row only when its plan date falls
                        // inside the period, both ends included. With a period of the 1st to the
                        // 30th, a plan on the 30th is taken and one on the following 1st is not.
                        // Each qualifying line yields its own row, so one contract can produce
                        // several rows.
                        if (planPayTime != null && !planPayTime.before(beginDate) && !planPayTime.after(endDate)) {
                            int rowIndex = this.getModel().createNewEntryRow("entryentity");// 新建行
                            this.getModel().setValue("entrycontract", outContract.getPkValue(), rowIndex);
                            this.getModel().setValue("paymenttype", entry.get("paytype"), rowIndex);
                            this.getModel().setValue("contcurrency", outContract.getDynamicObject("currency").getPkValue(), rowIndex);

                            // Single-rate contracts copy the rate of their tax rate object.
                            // Multi-rate contracts use their average rate.
                            if (!outContract.getBoolean("ismultirate")) {
                                getModel().setValue("conttaxrate", outContract.getDynamicObject("taxrate").getBigDecimal("taxrate"), rowIndex);
                            } else {
                                getModel().setValue("conttaxrate", outContract.getBigDecimal("avgtaxrate"), rowIndex);
                            }
                            this.getModel().setValue("totaloftaxamount", outContract.get("totaloftaxamount"), rowIndex);

                            boolean multiPartSettlement = outContract.getBoolean("multipartsettlement");
                            String multiPayType = outContract.getString("multipaytype");
                            BigDecimal totalSettleOfTaxAmount;
                            BigDecimal totalRealOfTaxAmount;

                            if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                                /* 分次结算，分次支付 */
                                MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();

                                /* 已审核结算单含税金额 */
                                totalSettleOfTaxAmount = multiSettleAmtService.getMultiTotalSettleOfTaxAmt(org, project, outContract);

                                totalRealOfTaxAmount = multiSettleAmtService.getMultiTotalPayOfTaxAmt(org, project, outContract);
                                setCellColor("totaloftaxamount", rowIndex);
                                setCellColor("totalinvoiceoftaxamount", rowIndex);
                                setCellColor("totaluninvoicetaxamount", rowIndex);
                            } else {
                                totalSettleOfTaxAmount = outContract.getBigDecimal("totalsettleoftaxamount");
                                totalRealOfTaxAmount = outContract.getBigDecimal("totalrealoftaxamount");
                            }
                            this.getModel().setValue("totalsettleoftaxamount", totalSettleOfTaxAmount, rowIndex);
                            this.getModel().setValue("totalrealoftaxamount", totalRealOfTaxAmount, rowIndex);
                            this.getModel().setValue("controlrate", outContract.getBigDecimal("payrate"), rowIndex);
                            if (!outContract.getBoolean("ismulticontract")) {
                                this.getModel().setValue("totalinvoiceoftaxamount", outContract.getBigDecimal("totalinvoiceoftaxamount"), rowIndex);
                                this.getModel().setValue("totaluninvoicetaxamount", outContract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalRealOfTaxAmount),
                                        rowIndex);
                            } else {
                                QFilter filter = new QFilter("contract", "=", outContract.getPkValue());
                                filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
                                filter.and(new QFilter("isclaimed", "=", true));
                                filter.and(new QFilter("contpartb", "=", outContract.getDynamicObject("partb").getPkValue()));
                                DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_ininvoice", "contract,contpartb,totaloftaxamount", new QFilter[]{filter});
                                BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO;
                                if (invoices.length > 0) {
                                    for (DynamicObject invoice : invoices) {
                                        invoiceOfTaxAmount = invoiceOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                                    }
                                }

                                this.getModel().setValue("totaluninvoicetaxamount", invoiceOfTaxAmount.subtract(totalRealOfTaxAmount), rowIndex);

                                this.getModel().setValue("totalinvoiceoftaxamount", invoiceOfTaxAmount, rowIndex);
                            }
                            this.getModel().setValue("totalunpaidoftaxamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount), rowIndex);
                            // The plan line's pay amount fills both the amount and the taxed apply
                            // amount. The taxed amount write runs the amount follow-up for the new
                            // row, and the plan percentage becomes the payment rate.
                            this.getModel().setValue("amount", entry.get("payamount"), rowIndex);
                            this.getModel().setValue("applyoftaxamount", entry.get("payamount"), rowIndex);
                            this.getModel().setValue("endpaymentrate", entry.get("paypercent"), rowIndex);

                        }
                    }
                }
                // The tip appears only when no loaded contract has any plan lines. Contracts with
                // plans that all fall outside the period produce no rows and no tip.
                if(totalEntriesList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请添加该期间支出合同的付款计划。", "PaymentApplyEditPlugin_30", "pmgt-pmct-formplugin"));
                    return;
                }
            }
        }
        // The cache is updated and the header sum re-read from the grid total, so it covers all
        // rows written above.
        getModel().updateCache();
        // 自动获取 后 更新 汇总显示字段
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        BigDecimal sumAmount = entryGrid.getSum("applyoftaxamount");
        this.getModel().setValue("sumamount", sumAmount);
    }
    private void deleteInvoiceEntryRow(BeforeDoOperationEventArgs args){
        EntryGrid subGrid = this.getControl("subentryentity");
        int[] selRows = subGrid.getEntryState().getSelectedRows();
        // At least one invoice row must be selected, otherwise the delete is cancelled.
        if(selRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行进行操作。",
                    "PaymentApplyEditPlugin_31", "pmgt-pmct-formplugin"));
            args.setCancel(true);
            return;
        }
        // 获取选中合同付款信息
        int upCurIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", upCurIndex);
        DynamicObjectCollection subEntryCol = rowEntity.getDynamicObjectCollection("subentryentity");
        DynamicObjectCollection invoiceEntry = new DynamicObjectCollection();

        // The focused contract row's taxed apply amount is reduced by each deleted invoice row's
        // apply amount and floored at zero. Example: 100 − 60 − 70 gives 0, not −30.
        BigDecimal entryAppOfTaxAmt = rowEntity.getBigDecimal("applyoftaxamount");
        for(int i = 0 ; i < selRows.length ; i++ ){
            DynamicObject subEntry = subEntryCol.get(selRows[i]) ;
            entryAppOfTaxAmt = entryAppOfTaxAmt.subtract(subEntry.getBigDecimal("applyoftaxamtvo"));
            invoiceEntry.add(subEntry);
        }
        entryAppOfTaxAmt = entryAppOfTaxAmt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : entryAppOfTaxAmt;
        getModel().setValue("applyoftaxamount", entryAppOfTaxAmt , upCurIndex);
        this.getView().updateView("applyoftaxamount",upCurIndex);

        // 释放发票数据中本次认领的数据
        DynamicObject upContract = rowEntity.getDynamicObject("entrycontract");
        // Claims of the deleted invoices are released in storage. The bill is then saved and
        // refreshed, so the form shows the new contract totals.
        if(invoiceEntry.size() > 0 && upContract !=null ){
            // 【发票分摊释放】
            unclaimSubEntry(invoiceEntry, upContract);
            this.getView().invokeOperation(OperationEnum.SAVE.getValue());
            this.getView().invokeOperation("refresh");
        }
    }
    private void addInvoiceEntryRow(BeforeDoOperationEventArgs args) {
        // The bill must already exist in storage, because choosing invoices saves the bill and
        // updates contract and invoice records straight away.
        String billId = this.getModel().getDataEntity().getPkValue().toString();
        boolean exists = QueryServiceHelper.exists("pmct_paymentapply", billId);
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("单据不是暂存状态，请先保存单据。",
                    "PaymentApplyEditPlugin_0", "pmgt-pmct-formplugin"));
            args.setCancel(true);
            return;
        }
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] rows = grid.getEntryState().getSelectedRows();
        // Exactly one contract row must be selected, because showInvoice filters and attaches
        // invoices for that single row.
        if(rows.length != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条合同付款信息记录。",
                    "PaymentApplyEditPlugin_27", "pmgt-pmct-formplugin"));
            args.setCancel(true);
            return;
        }
        showInvoice("subentryentity");
    }

    /**
     *  释放发票分录认领的发票，回退合同的累计发票金额，并删除发票分录
     * @param invoiceEntry 发票分录
     * @param contract 合同
     */
    private void unclaimSubEntry(DynamicObjectCollection invoiceEntry, DynamicObject contract){
        // Without a contract there is nothing to roll back, so no invoice, contract or row is
        // touched.
        if(contract == null ){
            return;
        }
        // 存放待更新的发票信息
        List<DynamicObject> invoiceList = new ArrayList<>();
        Object[] delSubPks = new Object[invoiceEntry.size()];// 存放待删除的发票分录主键
        BigDecimal invoiceTotalOfTaxAmount = BigDecimal.ZERO;
        BigDecimal invoiceTotalAmount = BigDecimal.ZERO;

        for(int i = 0 ; i < invoiceEntry.size() ; i ++){
            DynamicObject subEntry = invoiceEntry.get(i);
            DynamicObject invoice = subEntry.getDynamicObject("invoice");
            if(invoice != null){
                // 发票有来源时删除发票，否则解除合同关系
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_ininvoice");
                // Invoices that carry a source id are deleted through InvoiceHelper. Others are
                // released only when this bill claimed them (isupdateinvoice). Their amounts are
                // then subtracted from the contract. Invoices claimed elsewhere are re-saved as
                // loaded.
                String invoiceSourceId = invoice.getString("invoicesourceid");
                if(StringUtils.isNotBlank(invoiceSourceId)) {
                    // 【发票分摊释放】
                    InvoiceHelper.deleteInvoice(invoice ,this.getModel().getDataEntity().getPkValue().toString());
                }else{
                    boolean isUpdateInvoice = subEntry.getBoolean("isupdateinvoice");
                    // 本单认领的发票才解除认领并回退金额
                    if(isUpdateInvoice){
                        invoice.set("isclaimed", Boolean.FALSE);
                        invoice.set("project", null);
                        invoice.set("contract", null);
                        invoice.set("contpartb", null);
                        invoice.set("connecttype", "null");
                        invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                        invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("totalamount"));
                    }
                    invoiceList.add(invoice);
                }
            }
            // Every invoice row's primary key is collected for deletion, including rows without an
            // invoice.
            delSubPks[i] = subEntry.getPkValue();
        }
        // 只能取合同表的字段重新赋值，不能取合同付款信息的合同数据，其中的金额数据会脱离计算导致无法更新了。
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        // 释放合同付款信息中得发票金额。
        BigDecimal invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
        BigDecimal invoiceAmount = contract.getBigDecimal("totalinvoiceamount");
        // The released totals are subtracted from the freshly loaded contract. Example: invoiced
        // 1000 and released 300 leave 700. The contract is updated before the invoice rows are
        // deleted and the invoices saved.
        contract.set("totalinvoiceoftaxamount", invoiceOfTaxAmount.subtract(invoiceTotalOfTaxAmount));
        contract.set("totalinvoiceamount", invoiceAmount.subtract(invoiceTotalAmount));
        SaveServiceHelper.update(contract);

        // Rows are deleted by primary key using the entry type of the first row, so the collection
        // must not be empty. Every caller checks this first.
        DeleteServiceHelper.delete(invoiceEntry.get(0).getDataEntityType(),delSubPks);
        if(invoiceList.size()>0){
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
        }
    }


    private void showInvoice(String entryType) {
        // 可选发票：未认领或已关联当前合同，且为当前核算组织、已审核、非作废
        QFilter filter = new QFilter("isclaimed", "=", Boolean.FALSE);
        EntryGrid grid = this.getView().getControl("entryentity");
        // Uses the first selected contract row. addInvoiceEntryRow guarantees exactly one is
        // selected.
        int[] rows = grid.getEntryState().getSelectedRows();
        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", rows[0]);
        DynamicObject contract = rowEntity.getDynamicObject("entrycontract");
        if(contract != null) {
            // Choosable invoices are those that are unclaimed or already tied to this row's
            // contract, and that also belong to the header accounting org, are audited and are not
            // cancelled.
            filter.or(new QFilter("contract", "=", Long.parseLong(contract.getPkValue().toString())));
        }
        Object accountOrgId = ((DynamicObject) getModel().getValue("accountorg")).getPkValue();
        filter.and(new QFilter("accountorg", "=", accountOrgId));
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        filter.and(new QFilter("invoicestatus", "!=", InvoiceStatusEnum.CANCEL_2.getValue()));
        DynamicObjectCollection subEntry = rowEntity.getDynamicObjectCollection("subentryentity");
        if(subEntry != null && subEntry.size()>0){
            // 过滤掉已分录上的发票信息
            Set<Long> selectInvoiceIds = subEntry.stream().map(entry -> Long.parseLong(entry.getDynamicObject("invoice").getPkValue().toString())).collect(Collectors.toSet());
            // Invoices already attached to this row are excluded, so the same invoice cannot be
            // added twice to one contract row.
            filter.and(new QFilter("id", "not in", selectInvoiceIds));
        }
        ListShowParameter param = ShowFormHelper.createShowListForm("pmct_ininvoicef7", true);
        param.getListFilterParameter().setFilter(filter);
        param.setMultiSelect(true);
        // The choice returns to closedCallBack under the entry key passed in, which dispatches to
        // selectInvoiceBack.
        CloseCallBack callBack = new CloseCallBack(this, entryType);
        param.setCloseCallBack(callBack);
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "deleteentry": {
                // After contract rows are deleted, the header sum is rebuilt from the remaining
                // taxed apply amounts, skipping empty ones. Example: rows 100, empty and 50 give
                // 150. The header payable total follows.
                BigDecimal sumamount = BigDecimal.ZERO;
                DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
                for(DynamicObject entry : entryCol){
                    BigDecimal applyOfTaxAmount = (BigDecimal) entry.get("applyoftaxamount");
                    if(null != applyOfTaxAmount){
                       sumamount = sumamount.add(applyOfTaxAmount);
                    }
                }
                getModel().setValue("sumamount", sumamount);
                //更新付款申请单的本次应付总金额
                this.setPayAbleAmount();
                break;
            }
            case "autofetch": {
                DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
                // 自动获取 后 更新 汇总显示字段
                BigDecimal sumamount = entryCol.stream().map(entry -> entry.getBigDecimal("applyoftaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                getModel().setValue("sumamount", sumamount);
                break;
            }
            case "trackup": {// 查看单据的源单
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                // Looks up source bills of this bill. With none, a tip is shown. Otherwise the pay
                // item book list opens, filtered to the tracked ids and scoped to the bill's org.
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pmct_paymentapply", new Long[]{(Long) pkValue});
                if (sourceBills.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "PaymentApplyEditPlugin_7", "pmgt-pmct-formplugin"));
                    return;
                } else {
                    List<String> orgIds = new ArrayList<>(1);
                    orgIds.add(this.getModel().getDataEntity().getDynamicObject("org").getString("id"));
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setCustomParam("org", orgIds);
                    listShowParameter.setCaption(ResManager.loadKDString("合同付款条目-查看", "PaymentApplyEditPlugin_8", "pmgt-pmct-formplugin"));
                    listShowParameter.setBillFormId("pmbs_contractpayitembook");
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", sourceBills.get("pmbs_contractpayitembook")));
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(listShowParameter);
                }
                break;
            }
            case "save": {
                // 保存成功后，若合同累计金额有变动则给出提示
                String flag = this.getView().getPageCache().get("newEntry");
                this.getView().getPageCache().remove("newEntry");

                String contractName = this.getView().getPageCache().get("contractName");
                this.getView().getPageCache().remove("contractName");
                if(flag == null && StringUtils.isNotEmpty(contractName )
                        && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // Only after a successful save whose contract totals changed is the grid
                    // refreshed. Enablement is then recomputed, because the refresh reapplies
                    // default cell states.
                    this.getView().updateView("entryentity");

                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    for (int i = 0; i < entryEntity.size(); i++) {
                        DynamicObject entry = entryEntity.get(i);
                        // 同一合同付款条目的款项类型是固定的，不允许改变
                        if (entry.getDynamicObject("payitem") != null) {
                            getView().setEnable(Boolean.FALSE, i, "paymenttype");
                        } else {
                            getView().setEnable(Boolean.TRUE, i, "paymenttype");
                        }
                        setEntryPrePayEnable(entry);
                    }
                    this.getView().updateView("payapplysplitentry");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u201c合同付款信息\u201d中合同“%s”的累计金额有变动，请注意调整“本次支付请款含税金额”。",
                            "PaymentApplyEditPlugin_32", "pmgt-pmct-formplugin"), contractName));
                }
                break;
            }
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit": {
                // Submit, audit and their reversals warn about changed contract totals
                // unconditionally. They then grey the cumulative cells of partial-settlement rows
                // again.
                String contractName = this.getView().getPageCache().get("contractName");
                this.getView().getPageCache().remove("contractName");
                if(StringUtils.isNotEmpty(contractName)) {
                    this.getView().updateView("entryentity");
                    this.getView().updateView("payapplysplitentry");
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("\u201c合同付款信息\u201d中合同“%s”的累计金额有变动，请注意调整“本次支付请款含税金额”。",
                                    "PaymentApplyEditPlugin_32", "pmgt-pmct-formplugin"),
                            contractName));
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entry = entryEntity.get(i);
                    DynamicObject contract = entry.getDynamicObject("entrycontract");
                    if (contract != null) {
                        // 加载合同信息
                        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                        // 是否分次结算，支付方式为分次支付
                        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                        String multiPayType = contract.getString("multipaytype");
                        if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                            setCellColor("totaloftaxamount", i);
                            setCellColor("totalinvoiceoftaxamount", i);
                            setCellColor("totaluninvoicetaxamount", i);
                        }
                    }
                }
                break;
            }
            case OPERATE_PRE_PAY_DEDUCTION_DETAIL:
                afterDoPrePayDeductionDetail();
                break;
            case OPERATE_PRE_PAY_DEDUCTION:
                afterDoPrePayDeduction();
                break;
            case OPERATE_NEW_SPLIT_ENTRY:
                // After a split row is added, deduction and budget item enablement are redone for
                // the focused contract row.
                setEntryPrePayEnable((DynamicObject) getModel().getEntryEntity("payapplysplitentry").getParent());
                break;
            default:
                break;
        }
    }

    protected void setEntryPrePayEnable(DynamicObject contractEntry) {
        if (contractEntry == null) {
            return;
        }
        // The grid row index is derived from seq, which must be 1-based and follow grid order.
        // Example: seq 3 maps to row 2.
        int rowIndex = contractEntry.getInt("seq") - 1;
        // Prepayment rows never take a deduction. For other rows the deduction cell is editable
        // only while no prepayment split exists. Once one exists, the deduction is the split sum
        // and is locked.
        if (StringUtils.equals(contractEntry.getString("paymenttype"),ContractPayTypeEnum.PREPAYMENT.getValue())) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "thisprepaydeduction");
        } else {
            DynamicObjectCollection splitEntry = contractEntry.getDynamicObjectCollection("payapplysplitentry");
            long count = splitEntry.stream().filter(entry->(entry).getBoolean("prepaysplit")).count();
            if (count == 0) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "thisprepaydeduction");
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "thisprepaydeduction");
                for (int splitRowIndex = 0; splitRowIndex < splitEntry.size(); splitRowIndex++) {
                    // 预付款抵扣的预算项不能编辑
                    if (splitEntry.get(splitRowIndex).getBoolean("prepaysplit")) {
                        // Split row indexes address the split grid of the focused contract row, so
                        // this is meaningful only when contractEntry is that row. Budget items of
                        // prepayment splits are locked and the others stay editable.
                        this.getView().setEnable(Boolean.FALSE, splitRowIndex, "bugdetitem");
                    } else {
                        this.getView().setEnable(Boolean.TRUE, splitRowIndex, "bugdetitem");
                    }
                }
            }
        }
    }

    private void setPayAbleAmount() {
        // Header payable total = sum of every contract row's payable amount. Example: 100 + 250
        // gives 350.
        BigDecimal payAbleAmount = BigDecimal.ZERO;
        DynamicObjectCollection contractEntry = getModel().getEntryEntity("entryentity");
        if(contractEntry != null){
            for(DynamicObject entry : contractEntry){
                payAbleAmount = payAbleAmount.add(entry.getBigDecimal("thispayableamount"));
            }
        }
        getModel().setValue("payableamount",payAbleAmount );
    }

    private void afterDoPrePayDeduction() {
        // Opens the prepayment split budget list as a modal lookup over project budgets. It passes
        // org, the row project when present, contract and currency of the focused contract row.
        // The picker returns a map of budget id to deductible amount, handled in
        // selectPrePayBudgetItemBack.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("pmas_projectbudget");
        // 只显示预付款分摊预算项
        showParameter.setFormId("pmbs_prepaysplitbudget");
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setCaption(ResManager.loadKDString("预付款分摊预算项", "PaymentApplyEditPlugin_20", "pmgt-pmct-formplugin"));
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(openStyle);
        DynamicObject contEntry = (DynamicObject) getModel().getEntryEntity("payapplysplitentry").getParent();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        showParameter.setCustomParam("org", org.getPkValue());
        DynamicObject contPro = contEntry.getDynamicObject("contpro");
        if (contPro != null) {
            showParameter.setCustomParam("contpro", contPro.getPkValue());
        }
        DynamicObject cont = contEntry.getDynamicObject("entrycontract");
        showParameter.setCustomParam("entrycontract", cont.getPkValue());
        DynamicObject contCurrency = contEntry.getDynamicObject("contcurrency");
        showParameter.setCustomParam("contcurrency", contCurrency.getPkValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmbs_prepaysplitbudget"));
        this.getView().showForm(showParameter);
    }

    private void afterDoPrePayDeductionDetail() {
        EntryGrid entryGrid = getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Detail can be viewed for exactly one selected contract row. No selection and multiple
        // selection get different tips, and nothing opens.
        if (selectRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要查看预付款抵扣详情的合同付款信息行。",
                    "PaymentApplyEditPlugin_17", "pmgt-pmct-formplugin"));
            return;
        }
        if (selectRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条合同付款信息记录。",
                    "PaymentApplyEditPlugin_27", "pmgt-pmct-formplugin"));
            return;
        }

        // The modal detail form receives the row's contract, contract amount, currency, project if
        // present, payment type, deduction, header org and bill status as custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmct_prepaydetail");
        showParameter.setAppId(getView().getFormShowParameter().getAppId());
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(openStyle);
        DynamicObject entryContract = (DynamicObject) getModel().getValue("entrycontract", selectRows[0]);
        showParameter.setCustomParam("contract", entryContract.getPkValue());

        BigDecimal contractAmount = (BigDecimal) getModel().getValue("totaloftaxamount", selectRows[0]);
        showParameter.setCustomParam("contractamount", contractAmount);

        DynamicObject contCurrency = (DynamicObject) getModel().getValue("contcurrency", selectRows[0]);
        showParameter.setCustomParam("contractcurrency", contCurrency.getPkValue());
        DynamicObject project = (DynamicObject) getModel().getValue("contpro", selectRows[0]);
        if (project != null) {
            showParameter.setCustomParam("project", project.getPkValue());
        }
        String paymentType = (String) getModel().getValue("paymenttype", selectRows[0]);
        showParameter.setCustomParam("paymenttype", paymentType);

        BigDecimal thisPrePayDeductionAmount = (BigDecimal) getModel().getValue("thisprepaydeduction", selectRows[0]);
        showParameter.setCustomParam("thisprepaydeduction", thisPrePayDeductionAmount);

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        showParameter.setCustomParam("org", org.getPkValue());

        String billStatus = (String) getModel().getValue("billstatus", selectRows[0]);
        showParameter.setCustomParam("billstatus", billStatus);

        showParameter.setCloseCallBack(new CloseCallBack(this, "pmct_prepaydetail"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Return data is null when the picker is closed without a choice, so each dispatch
        // requires data before calling its handler.
        if (actionId.equals("pmct_outcontract") && event.getReturnData() != null) {
            selectContractCloseBack(event);
        } else if ("subentryentity".equals(actionId) && event.getReturnData() != null) {
            selectInvoiceBack(event);
        } else if ("pmbs_prepaysplitbudget".equals(actionId) && event.getReturnData() != null) {
            selectPrePayBudgetItemBack(event);
        }
   }

    /**
     * 预付款抵扣预算项选择后回调
     */
    protected void selectPrePayBudgetItemBack(ClosedCallBackEvent event) {
        // The picker returns budget item id mapped to that item's deductible amount.
        Map<Object, BigDecimal> returnData = (Map<Object, BigDecimal>) event.getReturnData();
        DynamicObject contractEntry = getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity").get(getModel().getEntryCurrentRowIndex("entryentity"));
        DynamicObjectCollection splitEntry = contractEntry.getDynamicObjectCollection("payapplysplitentry");
        // New split rows continue the seq after existing rows. With 2 rows present, the added rows
        // get 3 and 4.
        int index = splitEntry.size() + 1;
        List<Object> budgetItemIds = new ArrayList<>(returnData.keySet());
        // Contract, settled and paid amounts per budget item come from PaymentApplyHelper. Budget
        // objects are loaded once and keyed by id to fill the reference field.
        Map<Object, DynamicObject> spiltEntryAmountMap = PaymentApplyHelper.getSpiltEntryAmountByBudgetItem(contractEntry,budgetItemIds, this.getModel().getDataEntity().getPkValue());
        DynamicObject[] budgetIds = BusinessDataServiceHelper.load(budgetItemIds.toArray(new Object[]{}), EntityMetadataCache.getDataEntityType("pmas_projectbudget"));
        Map<Object, DynamicObject> budgetObjMap = Arrays.stream(budgetIds).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
        for (Map.Entry<Object, BigDecimal> entry : returnData.entrySet()) {
            DynamicObject split = new DynamicObject(splitEntry.getDynamicObjectType());
            split.set("seq", index++);
            split.set("bugdetitem", budgetObjMap.get(entry.getKey()));
            // 抵扣金额=剩余可抵扣金额
            split.set("prepaysplit", Boolean.TRUE);
            split.set("deductibleamount", entry.getValue());
            // 本次合同支付请款分摊金额
            BigDecimal curSplitAmount = getDeductibleAmount(entry.getKey());
            split.set("cursplitamt", curSplitAmount);
            // 合同金额、已结算金额、已实付金额从合同支付条目中获取
            DynamicObject amountEntry = spiltEntryAmountMap.get(entry.getKey());
            if (amountEntry != null) {
                split.set("contractamount", amountEntry.getBigDecimal("contractamount"));
                split.set("settledamount", amountEntry.getBigDecimal("settledamount"));
                split.set("payedamount", amountEntry.getBigDecimal("payedamount"));
            }
            // Rows are added straight to the collection, bypassing propertyChanged, so the view is
            // refreshed explicitly afterwards.
            splitEntry.add(split);
        }

        this.getView().updateView("payapplysplitentry");
        int contractCurRow = getModel().getEntryCurrentRowIndex("entryentity");
        // The row deduction is set to the prepayment split sum. That runs the thisprepaydeduction
        // branch with the cap check, and the floating deductible total is refreshed.
        getModel().setValue("thisprepaydeduction", getSumCurSplitAmountByPrePaySplit(), contractCurRow);
        setEntryPrePayEnable((DynamicObject)splitEntry.getParent());
        setDeductibleAmountSum();
    }

    /**
     * 发票选择后回调
     */
    protected void selectInvoiceBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        DynamicObject[] invArr = new DynamicObject[rows.size()];
        int index = 0;
        int upCurIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject upCurEntryEntity = getModel().getEntryRowEntity("entryentity", upCurIndex);

        DynamicObject upContract = (DynamicObject) getModel().getValue("entrycontract",upCurIndex);
        // The contract is reloaded so claimed invoices are added to its current invoice totals
        // rather than to the copy on the row.
        upContract = BusinessDataServiceHelper.loadSingle(upContract.getPkValue(), "pmct_outcontract");
        BigDecimal invoiceTotalOfTaxAmount = upContract.getBigDecimal("totalinvoiceoftaxamount");
        BigDecimal invoiceTotalAmount = upContract.getBigDecimal("totalinvoiceamount");
        // 已有发票分录时，在原本次申请金额(含税)的基础上累加
        BigDecimal applyOfTaxAmount =  BigDecimal.ZERO;
        DynamicObjectCollection subEntryEntity = upCurEntryEntity.getDynamicObjectCollection("subentryentity");
        // Apply amounts accumulate onto the row's taxed amount only when it already has invoice
        // rows. On the first batch the invoice sum replaces any amount typed earlier. Example:
        // existing rows and 100, plus a new invoice worth 50, give 150.
        if(rows.size() > 0 && subEntryEntity.size()> 0){
            applyOfTaxAmount =  upCurEntryEntity.getBigDecimal("applyoftaxamount");
        }
        for (ListSelectedRow row : rows) {
            Object invoicePk = row.getPrimaryKeyValue().toString();
            int rowIndex = this.getModel().createNewEntryRow("subentryentity");// 新建行
            this.getModel().setValue("invoice", invoicePk.toString(), rowIndex);    // 发票号码
            // 获取发票信息
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoicePk, "pmct_ininvoice",
                    "isClaimed,contract,project,connecttype,currency,totalamount,totaltax,totaloftaxamount,contpartb,"+
                            "totaluseamt");

            DynamicObject currency = invoice.getDynamicObject("currency");
            if (currency != null) {
                this.getModel().setValue("invoicecurrency", currency.getPkValue(), rowIndex);  //发票币别
            }
            this.getModel().setValue("invoiceamount", invoice.getBigDecimal("totalamount"), rowIndex);  //发票金额
            this.getModel().setValue("invoicetax", invoice.getBigDecimal("totaltax"), rowIndex);    //发票税额
            this.getModel().setValue("oftaxinvoiceamount", invoice.getBigDecimal("totaloftaxamount"), rowIndex);    //发票含税金额

            // 发票分摊后含税申请金额为：发票含税金额减去已使用金额
            BigDecimal subEntryApplyAmt = NumberHelper.subtract(invoice.getBigDecimal("totaloftaxamount") , invoice.getBigDecimal("totaluseamt"));
            getModel().setValue("applyoftaxamtvo", subEntryApplyAmt, rowIndex);
            applyOfTaxAmount = applyOfTaxAmount.add(subEntryApplyAmt);
            // Invoices already claimed, which the filter allows only for this contract, are marked
            // as not updated here, so a later release leaves them claimed. Unclaimed ones are
            // claimed to this contract now, and their amounts are added to the contract totals.
            if(invoice.getBoolean("isclaimed")){
                getModel().setValue("isupdateinvoice",false,rowIndex);
            }else{
                getModel().setValue("isupdateinvoice",true,rowIndex);
                // 未认领的发票在此认领到当前合同
                invoice.set("isclaimed", Boolean.TRUE);
                invoice.set("contract", upContract);
                invoice.set("contpartb", upContract.getDynamicObject("partb").getPkValue());
                invoice.set("project", upCurEntryEntity.getDynamicObject("contpro"));
                invoice.set("connecttype", "contract");
                invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("totalamount"));
            }
            invArr[index++] = invoice;
        }

        // 更新合同中得发票金额。
        upContract.set("totalinvoiceoftaxamount", invoiceTotalOfTaxAmount);
        upContract.set("totalinvoiceamount", invoiceTotalAmount);
        // The contract and the claimed invoices are written to storage immediately, before the
        // bill itself is saved.
        SaveServiceHelper.update(upContract);
        SaveServiceHelper.save(invArr);

        // 同步修改合同付款信息的申请金额及累计发票金额
        if(rows.size()>0){
            getModel().setValue("applyoftaxamount",applyOfTaxAmount, upCurIndex);
        }

        getModel().setValue("totalinvoiceoftaxamount",invoiceTotalOfTaxAmount, upCurIndex);
        // 累计未开票金额=累计发票金额-累计已付款金额
        BigDecimal totalRealOfTaxAmount =
                (BigDecimal) getModel().getValue("totalrealoftaxamount", upCurIndex);
        // Uninvoiced = invoiced − paid. Example: 900 − 600 gives 300.
        getModel().setValue("totaluninvoicetaxamount",invoiceTotalOfTaxAmount.subtract(totalRealOfTaxAmount), upCurIndex);
        this.getView().updateView("applyoftaxamount",upCurIndex);
        this.getView().updateView("totalinvoiceoftaxamount",upCurIndex);
        this.getView().updateView("totaluninvoicetaxamount",upCurIndex);

        // 保存本次操作
        //将参数设置到缓存，在保存后的操作中进行判断
        this.getView().getPageCache().put("newEntry","true");
        this.getView().invokeOperation(OperationEnum.SAVE.getValue());
        this.getView().showTipNotification(String.format(ResManager.loadKDString("“合同付款信息”中合同“%s”的累计金额有变动，请注意调整“本次支付请款含税金额”。", "PaymentApplyEditPlugin_32", "pmgt-pmct-formplugin"), upContract.getString("billname")));
        this.getView().invokeOperation("refresh");
    }

    protected void budgetCloseBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    protected void selectContractCloseBack(ClosedCallBackEvent event) {
        // One contract row is created per chosen contract. Each contract write runs the
        // entrycontract branch, which fills amounts, party B and split rows for that row.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        List<Object> selectedIds = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            selectedIds.add(row.getPrimaryKeyValue());
        }
        for (Object pk : selectedIds) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("entrycontract", pk, row);
        }
    }
    /**
    * 新增行关联的合同,修改关联合同，同步到合同付款信息子分录金额数据
     */
    private void fillSplitEntry(int addRow) {
        // Appends one split row per budget item returned by PaymentApplyHelper, numbering seq from
        // 1 on every call. Callers are the contract change on a fresh row and the project
        // confirmation after the split rows are cleared.
        DynamicObject parentContractRow = getModel().getEntryEntity("entryentity").get(addRow);
        BigDecimal thispayableamount = parentContractRow.getBigDecimal("thispayableamount");
        Map<Object, DynamicObject> contBudgetAmountMap = PaymentApplyHelper.getSpiltEntryAmount(parentContractRow,
                this.getModel().getDataEntity().getPkValue());
        DynamicObjectCollection paySplitEntry = parentContractRow.getDynamicObjectCollection("payapplysplitentry");
        DynamicObject[] budgetIds = BusinessDataServiceHelper.load(contBudgetAmountMap.keySet().toArray(new Object[]{}), EntityMetadataCache.getDataEntityType("pmas_projectbudget"));
        Map<Object, DynamicObject> budgetObjMap = Arrays.stream(budgetIds).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
        int i=0;
        for (Map.Entry<Object, DynamicObject> mapEntry : contBudgetAmountMap.entrySet()) {
            DynamicObject paySplitEntryRowObj = paySplitEntry.addNew();
            // 预算项对应的金额数据
            DynamicObject amountEntry = mapEntry.getValue();
            paySplitEntryRowObj.set("seq", i+1);
            paySplitEntryRowObj.set("bugdetitem", budgetObjMap.get(mapEntry.getKey()));
            paySplitEntryRowObj.set("contractamount", amountEntry.getBigDecimal("contractamount"));
            paySplitEntryRowObj.set("settledamount", amountEntry.getBigDecimal("settledamount"));
            paySplitEntryRowObj.set("payedamount", amountEntry.getBigDecimal("payedamount"));
            // The first row in the map's iteration order carries the contract row's payable amount
            // as its split amount, and its total = paid + payable. The other rows' total = paid.
            // Example: payable 100 and paid 400 give 500 on the first row.
            if (i == 0) {
                paySplitEntryRowObj.set("cursplitamt", thispayableamount);
                paySplitEntryRowObj.set("totalpayapplyamt", amountEntry.getBigDecimal("payedamount").add(thispayableamount));
            } else {
                paySplitEntryRowObj.set("totalpayapplyamt", amountEntry.getBigDecimal("payedamount"));
            }
            i++;
        }
        this.getView().updateView("payapplysplitentry");
    }

    /**
     * 计算所有元素
     *
     * @param org         　　组织
     * @param period      　　期间
     * @param contract    　　合同
     * @param entryConPro 　　合同项目
     * @param row         　　行号
     * @param supplier    　　合同乙方
     */
    public void setAllAmount(DynamicObject org, DynamicObject period, DynamicObject contract, DynamicObject entryConPro, int row, DynamicObject supplier) {
        // 使用原本的合同单去计算金额
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_contracttpl");
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
        String multiPayType = contract.getString("multipaytype");

        BigDecimal totalSettleOfTaxAmount;
        BigDecimal totalRealOfTaxAmount;
        // Contracts settled in parts and paid separately take settled and paid totals from
        // MultiSettleAmtService per org, row project, period and party B, and their cumulative
        // cells are greyed.
        if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
            // 分次结算、分次支付的合同按合同乙方取结算金额和付款金额
            MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();

            /* 已审核结算单含税金额 */
            totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryConPro, contract, period, supplier);
            // 已付款含税金额
            totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org, entryConPro, contract, period, supplier);

            setCellColor("totaloftaxamount", row);
            setCellColor("totalinvoiceoftaxamount", row);
            setCellColor("totaluninvoicetaxamount", row);
        } else {
            totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
            /*已付款*/
            totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
        }
        // 累计已结算含税金额
        getModel().setValue("totalsettleoftaxamount", totalSettleOfTaxAmount, row);
        // 累计已付款含税金额
        getModel().setValue("totalrealoftaxamount", totalRealOfTaxAmount, row);
        // 累计未付含税金额=累计已结算含税金额-累计已付款含税金额
        BigDecimal totalSettleAndUnRealPayAmount = totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount);
        getModel().setValue("totalunpaidoftaxamount", totalSettleAndUnRealPayAmount, row);
        // 本次付款含税金额
        getModel().setValue("applyoftaxamount", totalSettleAndUnRealPayAmount, row);



        PaymentApplySetDefaultAmtPlugin paymentApplySetDefaultAmtPlugin = new PaymentApplySetDefaultAmtPlugin();
        PluginProxy<IPaymentApplySetDefaultAmtPlugin> pluginProxy = PluginProxy.create(paymentApplySetDefaultAmtPlugin,
                IPaymentApplySetDefaultAmtPlugin.class,
                IPaymentApplySetDefaultAmtPlugin.class.getName(), null);
        DynamicObject finalContract = contract;
            // Through PluginProxy the value from the selected implementation of
            // IPaymentApplySetDefaultAmtPlugin replaces the default written just above. The same
            // org, period, contract, project, row and party B are passed in.
            pluginProxy.callReplace(plugin -> {
                // 本次付款含税金额默认赋值逻辑替换
                BigDecimal extTotalSettleAndUnRealPayAmount = plugin.setDefaultTotalSettleAndUnRealPayAmount(org,
                        period, finalContract, entryConPro, row, supplier);
                getModel().setValue("applyoftaxamount", extTotalSettleAndUnRealPayAmount, row);
                return extTotalSettleAndUnRealPayAmount;
            });


        // 月付款金额=对应合同的计划付款金额
        MonthlyFundPlanEditService monthlyFundPlanEditService = new MonthlyFundPlanEditService();
        // 获取 月度资金计划
        BigDecimal amount = BigDecimal.ZERO;
        // The monthly fund plan of this period supplies the amount. Its first line for this
        // contract sets the row amount and the header fund plan. Without one, the amount is 0.
        DynamicObject fundPlanBill = monthlyFundPlanEditService.getPeriodFundPlanAmount(period, contract, org, entryConPro);
        if (fundPlanBill != null) {
            DynamicObjectCollection entryEntity = fundPlanBill.getDynamicObjectCollection("outcontractplanentity");
            DynamicObject targetEntry = entryEntity.stream().filter(entry -> StringUtils.equals(finalContract.getPkValue().toString(), entry.getDynamicObject("outcontract").getPkValue().toString())).findFirst().orElse(null);
            if(targetEntry != null){
                amount = targetEntry.getBigDecimal("outperiodplanamt");
                getModel().setValue("fundplan", targetEntry.getPkValue());
            }
        }
        getModel().setValue("amount", amount, row);

        // 如果不是多对一，则累计发票金额 = 合同关联的金额
        if (!contract.getBoolean("ismulticontract")) {
            this.getModel().setValue("totaluninvoicetaxamount", contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalRealOfTaxAmount), row);
            this.getModel().setValue("totalinvoiceoftaxamount", contract.getBigDecimal("totalinvoiceoftaxamount"), row);
        } else {
            /*多对一，累计发票金额需要通过合同乙方、合同、发票状态、是否认领进行获取*/
            QFilter filter = new QFilter("contract", "=", contract.getPkValue());
            filter.and(new QFilter("billstatus", "=", "C"));
            filter.and(new QFilter("isclaimed", "=", Boolean.TRUE));
            if (supplier != null) {
                filter.and(new QFilter("contpartb", "=", supplier.getPkValue()));
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_ininvoice", "contract,contpartb,totaloftaxamount", new QFilter[]{filter});
            BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO;
            if (invoices.length > 0) {
                for (DynamicObject invoice : invoices) {
                    invoiceOfTaxAmount = invoiceOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                }
            }
            this.getModel().setValue("totaluninvoicetaxamount", invoiceOfTaxAmount.subtract(totalRealOfTaxAmount), row);
            this.getModel().setValue("totalinvoiceoftaxamount", invoiceOfTaxAmount, row);
        }
        // Payment rate = paid / settled × 100 at 6 decimals. Example: 600 / 1000 gives 60.000000.
        // It is skipped when nothing is settled.
        if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
            getModel().setValue("endpaymentrate",
                    totalRealOfTaxAmount.divide(totalSettleOfTaxAmount, 6,
                            RoundingMode.HALF_DOWN).multiply(BigDecimal.valueOf(100)), row);
        }

        PrePayService prePayService = new PrePayService();
        Object projectId = entryConPro == null ? null : entryConPro.getPkValue();
        DynamicObjectCollection contractEntries = getModel().getEntryEntity("entryentity");
        BigDecimal deductibleAmountByContract = prePayService.getDeductibleAmountByContract(contract, projectId, org.getPkValue());
        BigDecimal thisDeductionAmountByContract = prePayService.getThisDeductionAmountByContract(contract, projectId, contractEntries);
        // The default deduction is the contract's remaining deductible amount minus what this bill
        // already deducts. Example: 500 − 200 gives 300. The write runs the deduction branch with
        // its cap check.
        getModel().setValue("thisprepaydeduction", deductibleAmountByContract.subtract(thisDeductionAmountByContract), row);
    }

    /***
     * 字体颜色不好确定，先设置成灰色，防止修改
     *
     * @param fieldKey   字段名
     * @param row        分录行号
     */
    private void setCellColor(String fieldKey, int row) {
        // Applies a grey background and black text to one cell of the contract grid. The style is
        // view state, so callers reapply it after binding and after operations.
        AbstractGrid grid = this.getView().getControl("entryentity");
        List<CellStyle> csList = new ArrayList<>();
        CellStyle cs = new CellStyle();
        //背景色
        cs.setBackColor("gray");
        //字体颜色
        cs.setForeColor("black");
        cs.setFieldKey(fieldKey);
        cs.setRow(row);
        csList.add(cs);
        grid.setCellStyle(csList);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String propertyName = event.getProperty().getName();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // The invoice picker is limited to the header org.
        if (propertyName.equals("invoice")) {
            QFilter filter = new QFilter("org", "=", org.getPkValue());
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(filter);
        }else if(StringUtils.equalsIgnoreCase("entrycontract", propertyName)){
            // 按合同状态过滤支出合同
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // The contract picker is narrowed by contract status for outbound contracts through
            // ContractHelper.
            ContractHelper.getContractByStatus("pmct_paymentapply",showParameter, PayDirectionEnum.OUT.getValue());
        } else if ("contpartb".equals(propertyName)) {
            // Party B choices are the focused row's contract party B plus every other party listed
            // on the contract.
            DynamicObject contract = (DynamicObject) getModel().getValue("entrycontract", getModel().getEntryCurrentRowIndex("entryentity"));
            List<Object> contPartbs = new ArrayList<>();
            if (contract != null) {
                DynamicObject partb = contract.getDynamicObject("partb");
                DynamicObjectCollection otherPart = contract.getDynamicObjectCollection("otherpart");
                contPartbs.add(partb.getPkValue());
                if (otherPart.size() > 0) {
                    for (DynamicObject other : otherPart) {
                        contPartbs.add(other.getDynamicObject("fbasedataid").getPkValue());
                    }
                }
            }
            QFilter contPartbFilter = new QFilter("id", "in", contPartbs);
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(contPartbFilter);
        } else if (StringUtils.equals(propertyName, "bugdetitem")) {
            newSplitEntry(event);
        } else if (StringUtils.equals(propertyName, "contpro")) {
            // The row project picker uses ContractHelper's filter for this row's contract and
            // allows a single choice. Without a contract the picker is left unfiltered.
            DynamicObject contract = (DynamicObject) getModel().getValue("entrycontract", event.getRow());
            if (contract != null) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(
                        ContractHelper.getEntryProFilter(getView().getFormShowParameter().getAppId(),
                                getView().getEntityId(), contract));
                showParameter.setMultiSelect(false);
            }
        } else if (StringUtils.equals(propertyName, "person")) {
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            param.setF7Style(3);
            List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
            // The applicant picker is limited by the current user's org range for the header
            // project. The project id is 0 when the header has no project.
            long currUserId = RequestContext.get().getCurrUserId();
            long projectId = 0;
            Object projectObj = getModel().getValue("project");
            if (projectObj != null) {
                DynamicObject project = (DynamicObject) projectObj;
                projectId = Long.parseLong(project.getPkValue().toString());

            }
            QFilter qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId, projectId);
            if (qFilter != null) {
                qFilterList.add(qFilter);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Control source = (Control) evt.getSource();
        if (source.getKey().equals("entryentity")) {
            setPrePayDeductionButtonEnable();
            // 根据合同付款信息中的款项类型进行设置，当前选中行的预付款抵扣
            int row = evt.getRow();
            // A click that reports row −1 is treated as row 0, so the first contract row's
            // settings apply.
            if (row == -1) {
                row = 0;
            }
            setEntryPrePayEnable(getModel().getEntryRowEntity("entryentity", row));
        }

    }

    private void setPrePayDeductionButtonEnable() {
        EntryGrid contractEntryGrid = this.getControl("entryentity");
        DynamicObjectCollection payApplySplitEntry = getModel().getEntryEntity("payapplysplitentry");
        // The deduction button is disabled only when the focused contract row is a prepayment and
        // exactly one row is selected. Otherwise it stays enabled, and the operation's own checks
        // apply.
        if (payApplySplitEntry != null
                && payApplySplitEntry.getParent() != null
                && StringUtils.equals(((DynamicObject) payApplySplitEntry.getParent()).getString("paymenttype"), ContractPayTypeEnum.PREPAYMENT.getValue())
                && contractEntryGrid.getSelectRows().length == 1) {
            this.getView().setEnable(false, "prepaydeduction");
        } else {
            this.getView().setEnable(true, "prepaydeduction");
        }
    }

    protected void showOrHidePayApplySplitEntry() {
    }


    /**
     * 更新预算项分录上的可抵扣金额合计值
     */
    private void setDeductibleAmountSum() {
        EntryGrid grid = this.getControl("payapplysplitentry");
        Map<String, String> floatBottomData = new HashMap<>(16);
        DynamicObject contCurrency = (DynamicObject) getModel().getValue("contcurrency");
        DynamicObjectCollection collection = getModel().getEntryEntity("payapplysplitentry");
        if(collection == null){
            return;
        }
        // Sums deductible amounts of prepayment split rows, keyed by budget item, so a repeated
        // item counts once with the last row's value. Example: A 300, B 200 and A 250 give 450.
        Map<Long, BigDecimal> sumMap = new HashMap<>(16);
        for(DynamicObject split:collection){
            if(split.getBoolean("prepaysplit")){
                DynamicObject budgetItem = (DynamicObject)split.get("bugdetitem");
                if(budgetItem !=null){
                    Long id = Long.parseLong(budgetItem.getPkValue().toString());
                    sumMap.put(id,split.getBigDecimal("deductibleamount") );
                }
            }
        }
        BigDecimal sum = Arrays.stream(sumMap.values().toArray(new BigDecimal[]{})).
                reduce(BigDecimal.ZERO, BigDecimal::add);
        // The total is formatted in the contract currency and shown in the split grid's floating
        // footer.
        floatBottomData.put("deductibleamount", CurrencyFormatUtil.getAfterFormatString(contCurrency, sum));
        grid.setFloatButtomData(floatBottomData);
    }


    /**
     *  按预算项获取合同支付请款分摊行的合同金额、已结算金额和已付款金额
     * @param parentContractRow 合同付款信息行
     * @param budgetItem 预算项
     * @return 带金额的分摊行
     */
    protected DynamicObject getSpiltEntryAmountByBudgetItem(DynamicObject parentContractRow, DynamicObject budgetItem) {

        Object  budgetId = budgetItem.getPkValue();
        DynamicObject entryContract = parentContractRow.getDynamicObject("entrycontract");
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(entryContract.getPkValue(), "pmct_outcontract");

        DynamicObjectCollection paySplitEntry = parentContractRow.getDynamicObjectCollection("payapplysplitentry");
        // Builds a detached split row that is never added to the entry, only read by callers. It
        // is never null, and unset fields stay empty when the contract cannot be loaded.
        DynamicObject paySplitEntryRowObj = new DynamicObject(paySplitEntry.getDynamicObjectType());
        if(contract != null ) {
            boolean isOnList = contract.getBoolean("isonlist");
            Map<Object, BigDecimal> contSettleBudgetAmountMap = PaymentApplyHelper.getSettlePayEntryAmount(contract);
            Map<Object, BigDecimal> paymentBillBudgetAmountMap = PaymentApplyHelper.getPaymentBillEntryAmount(contract,
                    this.getModel().getDataEntity().getPkValue());
            // List-priced contracts take the contract amount for this budget item from their list
            // entries, defaulting to 0. Others use the contract total only when the contract's
            // header budget item is this item.
            if (isOnList) {
                Map<Object, BigDecimal> contBudgetAmountMap = PaymentApplyHelper.getContractListEntryAmount(contract);
                paySplitEntryRowObj.set("contractamount", contBudgetAmountMap.getOrDefault(budgetId,BigDecimal.ZERO));
            } else {
                //这里的实现根据合同单头预算项来
                DynamicObject contractBudgetItem = contract.getDynamicObject("budgetitem");
                if (contractBudgetItem != null && contractBudgetItem.getPkValue().equals(budgetItem.getPkValue())) {
                    paySplitEntryRowObj.set("contractamount", contract.getBigDecimal("totaloftaxamount"));
                }
            }
           // Settled and paid amounts come from PaymentApplyHelper maps for this budget item. The
           // paid map excludes this bill, and both default to 0.
           paySplitEntryRowObj.set("settledamount", contSettleBudgetAmountMap.getOrDefault(budgetId,BigDecimal.ZERO));
           paySplitEntryRowObj.set("payedamount", paymentBillBudgetAmountMap.getOrDefault(budgetId,BigDecimal.ZERO));
        }
        return paySplitEntryRowObj;
    }

    /**
     * 关闭事件
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // Bills past the draft stage are marked unchanged, so closing the form never prompts to
        // save them. Drafts keep change tracking and still get the prompt.
        if(!StatusEnum.TEMPSAVE.getValue().equals(billStatus)){
            this.getModel().setDataChanged(false);
        }
    }
}
