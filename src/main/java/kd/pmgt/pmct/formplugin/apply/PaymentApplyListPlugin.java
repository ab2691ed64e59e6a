/*
 * Drives the list of contract payment application bills (pmct_paymentapply) by reacting to toolbar
 * operations before and after they run. For submit, unsubmit, audit and unaudit, updateEntryData
 * first refreshes each selected bill's contract entries from the current contracts and saves the
 * changed bills. It leaves a summary in the page cache under "contractName", and afterDoOperation
 * reads and removes it to warn about each changed contract once the operation succeeds. The two
 * irreversible operations run in two steps: a "warn" operation shows a confirm box, and
 * confirmCallBack starts the real operation only on Yes. Bank-change operations first check that
 * exactly one row is selected and that the bill may be changed.
 */
package kd.pmgt.pmct.formplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;
import kd.pmgt.pmct.formplugin.convert.ApplyConvertHelper;

/**
 * @desc :合同付款申请单列表插件
 */
public class PaymentApplyListPlugin extends AbstractPmctListPlugin {
    /**
     * 操作-整单付款确认-警告校验
     */
    private static final String OPERATE_BILL_PAY_CONFIRM_WARN = "billpayconfirmwarn";
    /**
     * 操作-整单付款确认
     */
    private static final String OPERATE_BILL_PAY_CONFIRM = "billpayconfirm";
    /**
     * 操作-付款初始化警告
     */
    private static final String OPERATE_PAY_INIT_WARN = "payinitwarn";
    /**
     * 操作-付款初始化
     */
    private static final String OPERATE_PAY_INIT = "payinit";
    /**
     * 操作-付款信息-已审核变更申请
     */
    private static final String OPERATE_BANK_INFO_PUSH =  "bankinfopush";

    /**
     * 流水导入-推送变更单
     */
    public static final String CAS_PAY_PUSH_OP = "caspaypush";

    /**
     * 付款登记-推送变更单
     */
    public static final String PAY_REGISTER_PUSH_OP = "payregister";
    /**
     * 单据后操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The base list plugin handles the event first; the branches below only add notifications,
        // navigation and refreshes on top of it.
        super.afterDoOperation(args);
        String name = "";
        String operateKey = args.getOperateKey();
        FormOperate source = (FormOperate) args.getSource();
        // 溯源单据
        if ("trackup".equals(operateKey)) {
            // Trace up to source bills uses the rows carried by the operation itself, not the
            // list's current selection.
            ListSelectedRowCollection listSelectedData = source.getListSelectedData();
            if (listSelectedData.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PaymentApplyListPlugin_0", "pmgt-pmct-formplugin", new Object[0]));
                return;
            }
            List<Long> paymentApplyIds = listSelectedData.stream().map(i -> ((Long) i.getPrimaryKeyValue())).collect(Collectors.toList());
            // The result maps a source entity number to the ids of its source bills across all
            // selected applications; an empty map means none of them were pushed from another
            // bill.
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pmct_paymentapply", paymentApplyIds.toArray(new Long[0]));
            // 判空
            if (sourceBills.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "PaymentApplyListPlugin_1", "pmgt-pmct-formplugin", new Object[0]));
                return;
            }
            // 获取付款申请单
            DynamicObject[] paymentApplys = BusinessDataServiceHelper.load("pmct_paymentapply", "org", new QFilter[]{new QFilter("id", "in", paymentApplyIds)});
            // Only the org field is loaded. Distinct org ids are passed to the opened list as the
            // custom parameter "org", so two applications in the same org give one id.
            List<String> orgIds = Arrays.stream(paymentApplys).map(payApply -> payApply.getDynamicObject("org").getString("id")).distinct().collect(Collectors.toList());
            //展示合同付款条目
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setCustomParam("org", orgIds);
            listShowParameter.setCaption(ResManager.loadKDString("合同付款条目-查看", "PaymentApplyListPlugin_2", "pmgt-pmct-formplugin", new Object[0]));
            listShowParameter.setBillFormId("pmbs_contractpayitembook");
            // Only source bills of the contract pay item book entity are shown; any other source
            // entities in the map are ignored.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", sourceBills.get("pmbs_contractpayitembook")));
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(listShowParameter);
            //查看提交、审核提示
        } else if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            // The cache entry is read and cleared only when the operation succeeded. Its format
            // comes from updateEntryData: "billno:contract,contract;billno:contract". For example
            // "PA1:C1,C2;PA2:C3" splits on ";" into two entries, and ":" gives names[0]="PA1",
            // names[1]="C1,C2", so one notification is shown per bill.
            if (args.getOperationResult().isSuccess()) {
                String contractName = getView().getPageCache().get("contractName");
                getView().getPageCache().remove("contractName");
                if (StringUtils.isNotEmpty(contractName)) {
                    String[] paymentNames = contractName.split(";");
                    for (String paymentName : paymentNames) {
                        String[] names = paymentName.split(":");
                        getView().showTipNotification(
                                String.format(ResManager.loadKDString("%1$s：“合同付款信息”中合同“%2$s”的累计金额有变动，请注意调整“本次申请含税总金额”。",
                                        "PaymentApplyListPlugin_6",
                                        "pmgt-pmct-formplugin", new Object[0]),
                                        names[0], names[1]));
                    }
                }
            }
        } else if (OPERATE_BILL_PAY_CONFIRM.equals(operateKey) || OPERATE_PAY_INIT.equals(operateKey)) {
            // Both operations change payment status fields, so the list is reloaded to show the
            // new values.
            if (args.getOperationResult().isSuccess()) {
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 单据前操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base plugin runs first; if it cancels the operation, the checks below still run.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();

        // Operation keys not listed here pass through unchanged.
        switch (key) {
            //提交,撤销提交,审核,反审核
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // The sync runs before the operation executes, so the operation works on bills
                // that already carry the refreshed contract amounts.
                updateEntryData(operate);
                break;
            // The warn operation only shows the confirm box. The actual bill pay confirm runs from
            // confirmCallBack, which matches the callback id given here.
            case OPERATE_BILL_PAY_CONFIRM_WARN:
                // 整单付款确认弹出警告信息
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("“整单付款确认”操作不可逆，且已“整单付清”的合同支付请款单不进行处理。“整单付款确认”可将所选合同支付请款单标识为“整单付清”，不可再进行付款操作，是否继续？",
                                        "PaymentApplyListPlugin_12", "pmgt-pmct-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(OPERATE_BILL_PAY_CONFIRM_WARN, this));
                break;
            // Same two-step flow as above, for payment initialization.
            case OPERATE_PAY_INIT_WARN:
                // 付款初始化弹出警告信息
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("“付款初始化”操作不可逆，且已“整单付清”的合同支付请款不进行处理；“付款初始化”可将所选合同支付请款单标识为“整单付清”，不可再进行付款登记，并且会将所选合同支付请款单的“应付含税金额”写入“已实付含税金额”，是否继续？",
                                        "PaymentApplyListPlugin_13", "pmgt-pmct-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(OPERATE_PAY_INIT_WARN, this));
                break;
            // 付款信息-已审核变更申请
            case OPERATE_BANK_INFO_PUSH:
                // Only one selected row is allowed. With none or more than one, the operation is
                // cancelled before any bill is read.
                ListView listView = (ListView)this.getView();
                int rows = listView.getSelectedRows().getBillListSelectedRowCollection().size();
                if (rows != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentApplyListPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The first selected row's primary key is cast to Long, as the bill ids in this
                // list are long keys.
                ListSelectedRow row = ((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
                Long paymentApplyPk = (Long) row.getPrimaryKeyValue();
                // A true result means the bill may not push a bank change. The operation is
                // cancelled so no bank information change bill is created.
                if (ApplyConvertHelper.validateCanNotBankChangePush(paymentApplyPk)) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。", "PaymentApplyListPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            // 查询银行变更单
            case "bankinfolist":
                // The variables declared in the previous case are reused, since all cases of a
                // switch share one scope.
                listView = (ListView)this.getView();
                rows = listView.getSelectedRows().getBillListSelectedRowCollection().size();
                if (rows != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentApplyListPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                row = ((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
                paymentApplyPk = (Long) row.getPrimaryKeyValue();
                ListShowParameter parameter = new ListShowParameter();
                // A true result blocks the query. Otherwise the bank change list opens in a new
                // main tab, filtered to changes whose paymentapply is this bill, and the operation
                // itself is not cancelled.
                if (ApplyConvertHelper.validateCanNotBankChangeList(paymentApplyPk)) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据状态必须为已审核才能操作。", "PaymentApplyListPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                parameter.getListFilterParameter().getQFilters().add(new QFilter("paymentapply", "=", paymentApplyPk));
                parameter.setBillFormId("pmct_bankchange");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            // 流水导入-推送变更单
            case CAS_PAY_PUSH_OP:
                // Cash flow import push applies the same single-row rule as the bank info push.
                ListView casListView = (ListView)this.getView();
                int casRows = casListView.getSelectedRows().getBillListSelectedRowCollection().size();
                if (casRows != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentApplyListPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListSelectedRow casRow = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
                Long casPaymentApplyPk = (Long) casRow.getPrimaryKeyValue();
                // 流水导入：已审核、未整单付清、且没有关联未审核的银行变更单时,才能推送银行变更单
                if (ApplyConvertHelper.validateCanNotBankChangePush(casPaymentApplyPk)) {
                    // On failure only the cancel flag is set; break follows anyway, so the effect
                    // matches an early return.
                    this.getView().showTipNotification(ResManager.loadKDString("单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。", "PaymentApplyListPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            // 付款登记-推送变更单
            case PAY_REGISTER_PUSH_OP:
                ListView billListView = (ListView)this.getView();
                int billRows = billListView.getSelectedRows().getBillListSelectedRowCollection().size();
                if (billRows != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentApplyListPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListSelectedRow billRow = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
                Long billPaymentApplyPk = (Long) billRow.getPrimaryKeyValue();
                // The full bill is loaded, because its contract entries are needed for the lock
                // amount check below.
                DynamicObject payment = BusinessDataServiceHelper.loadSingle(billPaymentApplyPk, "pmct_paymentapply");
                // 付款登记-当满足条件时,才能推送银行变更单
                if (ApplyConvertHelper.validateIsBankBOTP(payment.getPkValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。", "PaymentApplyListPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection entries = payment.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries){
                    // Each entry's locked amount is compared with its payable amount. For example,
                    // locked 500 and payable 500 compare as 0, which is >= 0, so a tip names the
                    // entry's contract by billname. The method stops at the first such entry.
                    if (entry.getBigDecimal("entrylockamount").compareTo(entry.getBigDecimal("thispayableamount")) >= 0){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的“已锁定含税金额”将超出限额。", "PaymentApplyListPlugin_11", "pmgt-pmct-formplugin", new Object[0]), entry.getDynamicObject("entrycontract").getString("billname")));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
        }
    }

    /**
     * 消息框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the two callback ids registered in beforeDoOperation are handled here. Any other id
        // is left to the base plugin.
        super.confirmCallBack(messageBoxClosedEvent);
        // 操作确认回调
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals(OPERATE_BILL_PAY_CONFIRM_WARN)) {
            // Only a Yes result starts the real operation; Cancel or closing the box does nothing.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 整单付款确认
                this.getView().invokeOperation(OPERATE_BILL_PAY_CONFIRM);
            }
        } else if (callBackId.equals(OPERATE_PAY_INIT_WARN)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 付款初始化
                this.getView().invokeOperation(OPERATE_PAY_INIT);
            }
        }
    }

    /**
     * 将合同的最新累计金额同步到付款申请单的合同分录
     */
    private void updateEntryData(FormOperate operate) {
        // A summary left by an earlier operation is dropped first. With an empty selection a tip
        // is shown and nothing is loaded or saved. The operation itself is not cancelled here.
        ListSelectedRowCollection listSelectedData = operate.getListSelectedData();
        getView().getPageCache().remove("contractName");
        if (listSelectedData.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PaymentApplyListPlugin_0", "pmgt-pmct-formplugin", new Object[0]));
            return;
        }
        // Only bills in which at least one contract entry changed are collected for saving.
        List<DynamicObject> paymentList = new ArrayList<>(10);
        String names = "";
        // Ids keep the list's selection order; the loop below walks the same order.
        Object[] paymentIds = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        // 批量获取付款单据
        DynamicObject[] paymentArray = BusinessDataServiceHelper.load(paymentIds, EntityMetadataCache.getDataEntityType("pmct_paymentapply"));
        // The map is keyed by primary key, and duplicate keys keep the first bill. Rows whose bill
        // could not be loaded are simply absent from the map.
        Map<Object, DynamicObject> paymentMap = Arrays.stream(paymentArray).collect(Collectors.toMap(DataEntityBase::getPkValue, dyn -> dyn, (existing, replacement) -> existing));
        // 批量获取相关合同
        Object[] contractPkArrays = Arrays.stream(paymentArray).flatMap(dyn -> dyn.getDynamicObjectCollection("entryentity").stream().filter(con -> con.getDynamicObject("entrycontract") != null).map(con -> con.getDynamicObject("entrycontract").getPkValue())).toArray();
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractPkArrays, EntityMetadataCache.getDataEntityType("pmct_outcontract"));
        Map<Object, DynamicObject> contractMap = Arrays.stream(contracts).collect(Collectors.toMap(DataEntityBase::getPkValue, dyn -> dyn, (existing, replacement) -> existing));
        // Each selected row is looked up in the preloaded map. Rows with no loaded bill, or with
        // no contract entries, are skipped.
        for (ListSelectedRow listSelectedDatum : listSelectedData) {
            String paymentName = "";
            Object primaryKeyValue = listSelectedDatum.getPrimaryKeyValue();
            DynamicObject payment = paymentMap.get(primaryKeyValue);
            if (payment == null) {
                continue;
            }
            DynamicObject period = payment.getDynamicObject("period");
            DynamicObject org = payment.getDynamicObject("org");
            DynamicObjectCollection contractCollection = payment.getDynamicObjectCollection("entryentity");
            if (contractCollection == null || contractCollection.isEmpty()) {
                continue;
            }
            // The flag records whether the total, settled, paid or invoiced amount of this entry
            // changed. The unpaid amount and the budget split amounts are rewritten as well, but
            // they never set it.
            for (DynamicObject contractPay : contractCollection) {
                // 匹配标识
                boolean flag = false;
                DynamicObject contract = contractPay.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                // The entry's contract reference is replaced by the freshly loaded contract, so
                // later reads use its current amounts.
                contract = contractMap.get(contract.getPkValue());
                DynamicObject entryPro = contractPay.getDynamicObject("contpro");
                DynamicObject supplier = contractPay.getDynamicObject("contpartb");
                // 更新合同总金额
                if (contractPay.getBigDecimal("totaloftaxamount").compareTo(contract.getBigDecimal("totaloftaxamount")) != 0) {
                    contractPay.set("totaloftaxamount", contract.getBigDecimal("totaloftaxamount"));
                    flag = true;
                }

                BigDecimal totalSettleOfTaxAmount;
                BigDecimal totalRealOfTaxAmount;
                // 判断是否有多方结算
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                // 多方付款方式
                String multiPayType = contract.getString("multipaytype");
                // 标识是多方结算并且多方付款方式=分别付款
                if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                    MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                    // 获取乙方的累计结算含稅金額
                    totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryPro, contract, period, supplier);
                    // 获取乙方的累计实付含稅金額
                    totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org, entryPro, contract, period, supplier);
                } else {
                    // 获取合同的累计结算含稅金額
                    totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                    // 获取合同的累计实付含稅金額
                    totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
                }

                // 更新累计结算含税金额
                if (contractPay.getBigDecimal("totalsettleoftaxamount").compareTo(totalSettleOfTaxAmount) != 0) {
                    contractPay.set("totalsettleoftaxamount", totalSettleOfTaxAmount);
                    flag = true;
                }
                // 更新累计实付含税金额
                if (contractPay.getBigDecimal("totalrealoftaxamount").compareTo(totalRealOfTaxAmount) != 0) {
                    contractPay.set("totalrealoftaxamount", totalRealOfTaxAmount);
                    flag = true;
                }
                // 更新合计未付含税金额
                BigDecimal totalSettleAndUnRealPayAmount = totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount);
                contractPay.set("totalunpaidoftaxamount", totalSettleAndUnRealPayAmount);

                // 合同过滤器
                QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
                // 累计应开票含税金额和和累计未开票含税金额
                BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO;
                BigDecimal totalUnInvoiceAmount;
                //非多方合同直接取合同的累计应开票含税金额
                if (!contract.getBoolean("ismulticontract")) {
                    invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
                    totalUnInvoiceAmount = contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalRealOfTaxAmount);
                } else {
                    // 状态为审核 ，已认领，来源于合同
                    QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                    QFilter claimFilter = new QFilter("isclaimed", "=", Boolean.TRUE);
                    QFilter contpartbFilter = new QFilter("contpartb", "=", contract.getDynamicObject("partb").getPkValue());
                    DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_ininvoice", "contract,contpartb,totaloftaxamount", new QFilter[]{contractFilter, statusFilter, claimFilter,contpartbFilter});
                    if (invoices.length > 0) {
                        for (DynamicObject invoice : invoices) {
                            invoiceOfTaxAmount = invoiceOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                        }
                    }
                    //累计未开票含税金额
                    totalUnInvoiceAmount = invoiceOfTaxAmount.subtract(totalRealOfTaxAmount);
                }
                // The uninvoiced amount is written only together with a changed invoiced amount.
                // If the invoiced amount is unchanged, the stored uninvoiced value is kept even if
                // the paid total moved.
                if (contractPay.getBigDecimal("totalinvoiceoftaxamount").compareTo(invoiceOfTaxAmount) != 0) {
                    contractPay.set("totalinvoiceoftaxamount", invoiceOfTaxAmount);
                    contractPay.set("totaluninvoicetaxamount", totalUnInvoiceAmount);
                    flag = true;
                }
                //更新合同单据体的项目预算试算金额
                DynamicObjectCollection payApplySplitEntry = contractPay.getDynamicObjectCollection("payapplysplitentry");
                if (payApplySplitEntry != null && payApplySplitEntry.size() > 0) {
                    for (DynamicObject payApplySplit : payApplySplitEntry) {
                        DynamicObject proBudget = payApplySplit.getDynamicObject("bugdetitem");
                        if (proBudget != null) {
                            //预算科目过滤器
                            QFilter budgetFilter = new QFilter("budgetitem", "=", proBudget.getPkValue());
                            DynamicObject contractBudget = BusinessDataServiceHelper.loadSingle("pmbs_contractbudget",
                                    String.join(",", "contractauditamtex", "settleauditamtex", "payapplyauditamtex"), new QFilter[]{contractFilter, budgetFilter});
                            if (contractBudget != null) {
                                payApplySplit.set("contractamount", contractBudget.getBigDecimal("contractauditamtex"));
                                payApplySplit.set("settledamount", contractBudget.getBigDecimal("settleauditamtex"));
                                payApplySplit.set("payedamount", contractBudget.getBigDecimal("payapplyauditamtex"));
                            }
                        }
                    }
                }
                // The names of changed contracts are joined by commas within one bill, e.g.
                // "C1,C2".
                if (flag) {
                    if (StringUtils.isNotEmpty(paymentName)) {
                        paymentName += "," + contract.getString("billname");
                    } else {
                        paymentName += contract.getString("billname");
                    }
                }
            }
            // A bill is saved only if some contract name was recorded. Its "billno:contracts"
            // piece is appended to names, with ";" between bills.
            if (StringUtils.isNotEmpty(paymentName)) {
                paymentList.add(payment);
                if (names.isEmpty()) {
                    names = payment.getString("billno") + ":" + paymentName;
                } else {
                    names += ";" + payment.getString("billno") + ":" + paymentName;
                }

            }
        }
        // All changed bills are saved in one call, and the summary is cached for afterDoOperation.
        // When nothing changed, no cache entry is written, and afterDoOperation shows no warning.
        if (paymentList.size() > 0) {
            SaveServiceHelper.update(paymentList.toArray(new DynamicObject[0]));
            getView().getPageCache().put("contractName", names);
        }
    }

    /**
     * 处理时不需要过滤所属组织
     *
     * @param e SetFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // If the list's control filters hold no condition on org.id, the main org filter is
        // removed, so the list is not limited to the current main org. Once an org filter is
        // chosen, the default main org filter is kept.
        if (this.getControlFilters().getFilter("org.id").size() == 0) {
            e.setMainOrgQFilter(null);
        }
    }

}
