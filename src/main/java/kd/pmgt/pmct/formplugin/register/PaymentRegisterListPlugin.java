/*
 * Keeps the stored cumulative amounts on payment registers current before their state changes, and
 * clears the main-organization filter when the list has no organization filter. On submit,
 * unsubmit, audit or unaudit, beforeDoOperation loads the selected registers and their out
 * contracts in bulk, recomputes each contract entry's settled, paid, applied and unpaid totals,
 * and saves every register whose stored totals differed. It puts a "billno:contract names" summary
 * of those changes into the page cache under "names". afterDoOperation reads and removes that
 * entry after submit or audit, and shows one notice per changed register if the operation
 * succeeded.
 */
package kd.pmgt.pmct.formplugin.register;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.common.utils.InComeUtils;
import kd.pmgt.pmct.common.utils.OutPayUtils;

/**
 * 付款登记单列表插件
 */
public class PaymentRegisterListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // An org.id control filter with no values means no organization was picked, so the
        // main-organization filter is set to null and the list is not narrowed by main
        // organization.
        if(getControlFilters().getFilter("org.id").size() == 0){
            e.setMainOrgQFilter(null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The selected rows serve only as a non-empty check; the keys actually processed come from
        // args.getListSelectedData() below.
        ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
        switch (operateKey){
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                getView().getPageCache().remove("names");
                if(selectedRows.size() > 0){
                    InComeUtils inComeUtils = new InComeUtils();
                    OutPayUtils outPayUtils = new OutPayUtils();
                    //重新获取合同累计金额
                    Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
                    // Collecting the keys into a set drops duplicates, so each register is loaded
                    // and recomputed once.
                    Set<Object> keySet = new HashSet<>(16);
                    keySet.addAll(Arrays.asList(primaryKeyValues));
                    ArrayList<DynamicObject> paymentList = new ArrayList<>(10);
                    String names = "";
                    Map<Object,DynamicObject> billMap = new HashMap<>();
                    //用于记录合同id
                    Set<Object> conIdSet = new HashSet<>();
                    // Registers are loaded in one batch into billMap; any key this call does not
                    // return falls back to loadSingle inside the main loop.
                    DynamicObject[] bills = BusinessDataServiceHelper.load(keySet.toArray(),
                            EntityMetadataCache.getDataEntityType("pmct_paymentregister"));
                    if(bills.length > 0) {
                        for (DynamicObject bill : bills) {
                            billMap.put(bill.getPkValue(), bill);
                            DynamicObjectCollection contractCollection = bill.getDynamicObjectCollection("entryentity");
                            if(!contractCollection.isEmpty()){
                                // Entries with no contract reference are skipped here, so their
                                // ids are not sent to the contract load or the queries below.
                                Set<Object> conIds = contractCollection.stream().filter(o -> o.getDynamicObject("entrycontract") != null)
                                        .map(o -> o.getDynamicObject("entrycontract").getPkValue()).collect(Collectors.toSet());
                                if(conIds.size() > 0){
                                    conIdSet.addAll(conIds);
                                }
                            }

                        }
                    }
                    Map<Object,DynamicObject> conMap = new HashMap<>();
                    Map<Object,List<DynamicObject>> conSettlementMap = new HashMap<>(16);
                    List<DynamicObject> payApplies = new ArrayList<>(16);
                    List<DynamicObject> applymentPaies = new ArrayList<>(16);
                    // With no contract ids, the contract load and the three queries are skipped,
                    // and conMap, conSettlementMap and both lists stay empty.
                    if(!conIdSet.isEmpty()){
                        DynamicObject[] contracts = BusinessDataServiceHelper.load(conIdSet.toArray(),EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                        for (DynamicObject pmctOutcontract : contracts) {
                            conMap.put(pmctOutcontract.getPkValue(),pmctOutcontract);
                        }
                        //支付结算单
                        conSettlementMap = inComeUtils
                                .queryConSettlements(conIdSet,  PayDirectionEnum.OUT.getValue());

                        // payBill is reused for both queries; a null or empty result leaves the
                        // matching list empty.
                        DynamicObject[] payBill;
                        //合同付款申请单
                        payBill = outPayUtils.queryPayApplies(conIdSet);
                        if(payBill != null && payBill.length > 0){
                            payApplies = Arrays.stream(payBill).collect(Collectors.toList());
                        }
                        //申请自付款单
                        payBill = outPayUtils.queryApplymentPay(conIdSet);
                        if(payBill != null && payBill.length > 0){
                            applymentPaies = Arrays.stream(payBill).collect(Collectors.toList());
                        }
                    }

                    // Registers are visited in HashSet order, so the order of entries in the
                    // cached summary, and of the notices built from it, follows no fixed sort.
                    for (Object primaryKeyValue : keySet) {
                        DynamicObject paymentRegister;
                        if(billMap.get(primaryKeyValue) != null){
                            paymentRegister = billMap.get(primaryKeyValue);
                        }else {
                            paymentRegister = BusinessDataServiceHelper.loadSingle(primaryKeyValue, EntityMetadataCache.getDataEntityType("pmct_paymentregister"));
                        }
                        if (paymentRegister != null) {
                            // The first pushed register cancels the whole operation and returns
                            // before the save at the end, so amounts already changed on earlier
                            // registers are not saved.
                            if(paymentRegister.getBoolean("pushed")){
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("由合同支付请款单下推的付款登记单（编号：%s），不能进行该操作。",
                                        "PaymentRegisterListPlugin_6", "pmgt-pmct-formplugin", new Object[0]),paymentRegister.getString("billno")));
                                args.setCancel(true);
                                return;
                            }
                            DynamicObject org = paymentRegister.getDynamicObject("org");
                            DynamicObject period = paymentRegister.getDynamicObject("period");
                            //重算各合同分录的累计金额
                            DynamicObjectCollection contractCollection = paymentRegister.getDynamicObjectCollection("entryentity");
                            // Comma-separated names of this register's contracts whose stored
                            // totals were corrected; it stays empty when nothing changed.
                            String contractName = "";
                            if(contractCollection.size() > 0) {
                                for (DynamicObject contractPay : contractCollection) {
                                    // flag turns true when any of the four compared amounts
                                    // differs; the unpaid amount is never compared, so it alone
                                    // never triggers a save or a notice.
                                    boolean flag = false;
                                    DynamicObject contract = contractPay.getDynamicObject("entrycontract");
                                    if (contract == null) {
                                        continue;
                                    }
                                    if (conMap.get(contract.getPkValue()) != null) {
                                        contract = conMap.get(contract.getPkValue());
                                    } else {
                                        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                    }
                                    //获取分录中的项目和供应商
                                    DynamicObject entryPro = contractPay.getDynamicObject("contpro");
                                    DynamicObject supplier = contractPay.getDynamicObject("contpartb");
                                    //合同总金额（含税金额）
                                    if(contractPay.getBigDecimal("totaloftaxamount").compareTo(contract.getBigDecimal("totaloftaxamount")) != 0){
                                        flag = true;
                                        contractPay.set("totaloftaxamount",contract.getBigDecimal("totaloftaxamount"));
                                    }
                                    //合同累计结算金额（含税）
                                    BigDecimal totalSettleOfTaxAmount = BigDecimal.ZERO;
                                    //合同累计实付（含税）/已付款合同累计申请（含税）
                                    BigDecimal totalRealOfTaxAmount;
                                    BigDecimal totalPayApplyOfTaxAmount;
                                    boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                                    String multiPayType = contract.getString("multipaytype");
                                    //如果是多次结算且分次付款
                                    if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                                        MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                                        //累计结算金额
                                        totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org,entryPro,contract,period, supplier);
                                        //合同累计实付
                                        totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org,entryPro,contract,period, supplier);
                                        //合同累计申请
                                        totalPayApplyOfTaxAmount = multiSettleAmtService.getMultiPayApplyAmount(org,entryPro,contract,period, supplier);
                                    }else{
                                        //累计结算金额
                                        List<DynamicObject> conSettlements = conSettlementMap.get(contract.getPkValue());
                                        // A contract with no settlements keeps a settled total of
                                        // zero.
                                        if(conSettlements != null && conSettlements.size() > 0) {
                                            totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(conSettlements, period, supplier);
                                        }
                                        //合同累计实付
                                        totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
                                        //合同累计申请
                                        totalPayApplyOfTaxAmount = outPayUtils.totalApplyOfTaxAmountByOut(payApplies,
                                                applymentPaies,period, supplier,contract);

                                    }
                                    if(contractPay.getBigDecimal("totalsettleoftaxamount").compareTo(totalSettleOfTaxAmount) != 0){
                                        flag = true;
                                        contractPay.set("totalsettleoftaxamount",totalSettleOfTaxAmount);
                                    }
                                    if(contractPay.getBigDecimal("totalrealoftaxamount").compareTo(totalRealOfTaxAmount) != 0){
                                        flag = true;
                                        contractPay.set("totalrealoftaxamount",totalRealOfTaxAmount);
                                    }
                                    if(contractPay.getBigDecimal("preapplyoftaxamtsum").compareTo(totalPayApplyOfTaxAmount) != 0){
                                        flag = true;
                                        contractPay.set("preapplyoftaxamtsum",totalPayApplyOfTaxAmount);
                                    }
                                    //累计未付款（含税金额）
                                    contractPay.set("totalunpaidoftaxamount",totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));
                                    if(flag){
                                        // The first name goes in without a separator and later
                                        // ones get a comma, giving "ContractA,ContractB".
                                        if(StringUtils.isNotEmpty(contractName)){
                                            contractName = contractName + "," + contract.getString("billname");
                                        }else {
                                            contractName = contractName + contract.getString("billname");
                                        }
                                    }
                                }
                            }
                            // Only registers with at least one corrected contract are saved and
                            // reported.
                            if(StringUtils.isNotEmpty(contractName)){
                                paymentList.add(paymentRegister);
                                // The summary takes the form
                                // "BILL001:ContractA,ContractB;BILL002:ContractC", which
                                // afterDoOperation splits on ";" and then ":".
                                if(names.isEmpty()){
                                    names =  paymentRegister.getString("billno") + ":" + contractName;
                                }else {
                                    names = names + ";" + paymentRegister.getString("billno") + ":" + contractName;
                                }
                            }
                        }
                    }
                    if(paymentList.size() > 0) {
                        // The save runs before the operation itself, so the corrected amounts
                        // persist even if the operation later fails.
                        SaveServiceHelper.update(paymentList.toArray(new DynamicObject[0]));
                        // The summary is written only when something was saved; the next of these
                        // four operations removes it before recomputing.
                        getView().getPageCache().put("names",names);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Unsubmit and unaudit also recompute and save amounts, but they never show the change
        // notice.
        if("submit".equals(operateKey) || "audit".equals(operateKey)) {
            String flagNames = getView().getPageCache().get("names");
            // The entry is removed before the success check, so a failed submit or audit does not
            // leave its summary behind for a later operation.
            getView().getPageCache().remove("names");
            if (args.getOperationResult().isSuccess() && StringUtils.isNotEmpty(flagNames)) {
                String[] billNames = flagNames.split(";");
                if (billNames.length > 0) {
                    for (String contractName : billNames){
                        // names[0] is the register number and names[1] the comma-joined contract
                        // names, filling %1$s and %2$s in the notice.
                        String[] names = contractName.split(":");
                        if(names.length > 0){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“收款信息”中合同“%2$s”的累计金额有变动，请注意调整“本次实付含税总金额”。",
                                    "PaymentRegisterListPlugin_2", "pmgt-pmct-formplugin", new Object[0]),names[0],names[1]));
                        }
                    }
                }
            }
        }
    }
}
