/*
 * Keeps the cumulative contract amounts on income register bills (pmct_incomeregister) in step
 * with current data when bills are submitted, unsubmitted, audited or unaudited from the list.
 * beforeDoOperation batch-loads the selected bills, their contracts, contract settlements and
 * income applications, recalculates each contract entry's cumulative settled, received and applied
 * amounts, and saves every bill whose values changed. The changed bills are recorded in the page
 * cache key "names" as "billno:contract names" joined with semicolons. afterDoOperation reads and
 * removes that key after submit or audit and shows one tip per changed bill. A bill marked pushed
 * cancels the whole operation.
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
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.common.utils.InComeUtils;

/**************
 * 收款登记单列表插件
 *******************/
public class IncomeRegisterListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        //提交、撤销提交、审核、反审核操作时，判断收款登记单分录上的合同金额是否与最新数据一致，不一致时进行更新，并进行提示
        if (("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unaudit".equals(operateKey))
                && listSelectedData.size() > 0) {
            // The recalculation runs only when one of the four operations is applied to a
            // non-empty selection; a summary left by an earlier one is dropped first.
            getView().getPageCache().remove("names");
            InComeUtils inComeUtils = new InComeUtils();
            Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
            // The set removes duplicate primary keys, so a bill selected through several list rows
            // is processed once.
            Set<Object> keySet = new HashSet<>(16);
            keySet.addAll(Arrays.asList(primaryKeyValues));
            List<DynamicObject> inComeRegisterList = new ArrayList<>(10);
            String names = "";
            // 查询对应收款登记单合同主键ID
            Map<Object, DynamicObject> billMap = new HashMap<>();
            Set<Object> conIdSet = new HashSet<>();
            // A single batch load of all selected bills; billMap lets the main loop reuse them
            // without reloading each one.
            DynamicObject[] bills = BusinessDataServiceHelper.load(keySet.toArray(),
                    EntityMetadataCache.getDataEntityType("pmct_incomeregister"));
            if (bills.length > 0) {
                for (DynamicObject bill : bills) {
                    billMap.put(bill.getPkValue(), bill);
                    DynamicObjectCollection contractCollection = bill.getDynamicObjectCollection("entryentity");
                    if (!contractCollection.isEmpty()) {
                        // Collects the distinct contract ids across all entries and skips entries
                        // without a contract, so contracts can be queried in one batch.
                        Set<Object> conIds = contractCollection.stream()
                                .filter(o -> o.getDynamicObject("entrycontract") != null)
                                .map(o -> o.getDynamicObject("entrycontract").getPkValue())
                                .collect(Collectors.toSet());
                        if (conIds.size() > 0) {
                            conIdSet.addAll(conIds);
                        }
                    }
                }
            }
            // 查询对应合同
            Map<Object, DynamicObject> conMap = new HashMap<>();
            // 查询对应合同结算
            List<DynamicObject> conSettlements;
            // 查询对应本期申请
            List<DynamicObject> incomeApplies = new ArrayList<>(16);
            Map<Object, List<DynamicObject>> conSettlementMap = new HashMap<>(16);
            // Contracts, settlements and income applications are queried once for all collected
            // contracts; when there are none, these maps and lists stay empty.
            if (!conIdSet.isEmpty()) {
                DynamicObject[] contracts = BusinessDataServiceHelper.load(conIdSet.toArray(),
                        EntityMetadataCache.getDataEntityType("pmct_incontract"));
                for (DynamicObject contract : contracts) {
                    conMap.put(contract.getPkValue(), contract);
                }

                // Settlements for the IN pay direction, grouped by contract primary key for lookup
                // per entry.
                conSettlementMap = inComeUtils.queryConSettlements(conIdSet, PayDirectionEnum.IN.getValue());
                // 查询合同对应的收款申请单
                DynamicObject[] incomeApplyBills = inComeUtils.queryIncomeApplies(conIdSet);
                if (incomeApplyBills.length > 0) {
                    incomeApplies.addAll(Arrays.stream(incomeApplyBills).collect(Collectors.toList()));
                }
            }
            DynamicObject inComeRegister;
            for (Object primaryKeyValue : keySet) {
                // Falls back to a single load for a key that the batch load did not return.
                if (billMap.get(primaryKeyValue) != null) {
                    inComeRegister = billMap.get(primaryKeyValue);
                } else {
                    inComeRegister = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                            "pmct_incomeregister");
                }
                // 由合同应收单下推的收款登记单，不允许操作
                if(inComeRegister.getBoolean("pushed")) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("由合同应收单下推的收款登记单（编号：%s），不能进行该操作。",
                                    "IncomeRegisterListPlugin_5", "pmgt-pmct-formplugin", new Object[]{}),inComeRegister.getString("billno")));
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection contractInComeCollection = inComeRegister.getDynamicObjectCollection("entryentity");
                DynamicObject org = inComeRegister.getDynamicObject("org");
                DynamicObject period = inComeRegister.getDynamicObject("period");
                // 用来存储 更改过相关金额的合同名称
                String contractName = "";
                if (contractInComeCollection.size() > 0) {
                    for (DynamicObject contractPay : contractInComeCollection) {
                        // flag records that at least one stored amount of this entry differed from
                        // the recalculated value.
                        boolean flag = false;
                        DynamicObject contract = contractPay.getDynamicObject("entrycontract");
                        DynamicObject entryContPro = contractPay.getDynamicObject("contpro");
                        if (contract != null) {
                            // Uses the batch-loaded contract when present, otherwise loads it
                            // individually.
                            if (conMap.get(contract.getPkValue()) != null) {
                                contract = conMap.get(contract.getPkValue());
                            } else {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                        EntityMetadataCache.getDataEntityType("pmct_incontract"));
                            }
                            // 本次申请含税总金额 --> 累计应收-含税金额
                            if (contractPay.getBigDecimal("totaloftaxamount")
                                    .compareTo(contract.getBigDecimal("totaloftaxamount")) != 0) {
                                // The entry's tax-inclusive total is overwritten with the
                                // contract's current value.
                                flag = true;
                                contractPay.set("totaloftaxamount",
                                        contract.getBigDecimal("totaloftaxamount"));
                            }
                            // 获取累计结算-含税金额、累计实收-含税金额、累计收款申请-含税金额
                            BigDecimal totalSettleOfTaxAmount = BigDecimal.ZERO,
                                    totalRealOfTaxAmount = BigDecimal.ZERO,
                                    totalApplyOfTaxAmount = BigDecimal.ZERO;
                            // 判断合同是否为多段结算、分别收款模式
                            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                            String multiPayType = contract.getString("multipaytype");
                            // Multi-part contracts received separately get their three totals per
                            // contract phase (contpro), organisation and period from
                            // MultiSettleAmtService; all other contracts use the grouped
                            // settlements, the contract's own received total and the preloaded
                            // income applications.
                            if(multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                                MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                                // 1. 累计结算-含税金额
                                totalSettleOfTaxAmount = multiSettleAmtService
                                        .getMultiSettleAmount(org, entryContPro, contract, period, null);
                                // 2. 累计实收-含税金额
                                totalRealOfTaxAmount = multiSettleAmtService
                                        .getMultiIncomeAmount(org, entryContPro, contract, period);

                                // 3. 累计收款申请-含税金额
                                totalApplyOfTaxAmount = multiSettleAmtService
                                        .getMultiIncomeApplyAmount(org, entryContPro, contract, period);
                            } else {
                                // 累计结算-含税金额
                                conSettlements = conSettlementMap.get(contract.getPkValue());
                                // With no settlements for the contract, the settled total stays
                                // zero.
                                if (conSettlements != null && conSettlements.size() > 0) {
                                    totalSettleOfTaxAmount = inComeUtils
                                            .totalsettleoftaxamount(conSettlements, period, null);
                                }
                                totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
                                // 累计收款申请-含税金额
                                totalApplyOfTaxAmount = inComeUtils
                                        .totalApplyOfTaxAmountByIn(incomeApplies, period, contract);
                            }

                            // 累计合同结算-含税金额
                            if (contractPay.getBigDecimal("totalsettleoftaxamount")
                                    .compareTo(totalSettleOfTaxAmount) != 0) {
                                flag = true;
                                contractPay.set("totalsettleoftaxamount", totalSettleOfTaxAmount);
                            }
                            // 累计本期实收-含税金额
                            if (contractPay.getBigDecimal("totalrealoftaxamount")
                                    .compareTo(totalRealOfTaxAmount) != 0) {
                                flag = true;
                                contractPay.set("totalrealoftaxamount", totalRealOfTaxAmount);
                            }
                            // 累计收款申请-含税金额
                            if (contractPay.getBigDecimal("preapplyoftaxamtsum")
                                    .compareTo(totalApplyOfTaxAmount) != 0) {
                                flag = true;
                                contractPay.set("preapplyoftaxamtsum", totalApplyOfTaxAmount);
                            }
                            // The unreceived amount is always rewritten as settled minus received,
                            // for example 1000 − 600 = 400; it does not set flag, so a difference
                            // here alone does not queue the bill for saving.
                            contractPay.set("totalunreceiptamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));
                        }
                        // 金额有变动时，记录合同名称
                        if (flag==true) {
                            // Changed contract names are joined with commas, for example "A" then
                            // "A,B".
                            if(StringUtils.isNotEmpty(contractName)) {
                                contractName = contractName + "," + contract.getString("billname");
                                continue;
                            }
                            contractName = contractName + contract.getString("billname");
                        }
                    }
                    // 将变动的合同名称放入页面缓存中
                    getView().getPageCache().put("contractName",contractName);
                }
                // 记录需要更新的收款登记单及变动的合同名称
                if(StringUtils.isNotEmpty(contractName)) {
                    // A bill is queued for saving only when at least one contract name was
                    // recorded for it.
                    inComeRegisterList.add(inComeRegister);
                    if (names.isEmpty()) {
                        // The first bill starts names as "billno:names", and later bills are
                        // appended after a semicolon, for example "B001:A,B;B002:C".
                        names = inComeRegister.getString("billno") + ":" + contractName;
                        continue;
                    }
                    names = names + ";" + inComeRegister.getString("billno") + ":" + contractName;
                }
            }
            // 若不为空，则批量更新，并在页面缓存中，记录需要更新的合同名称
            if (inComeRegisterList.size() > 0) {
                // All changed bills are saved in one batch before the operation itself proceeds,
                // and the summary is cached for afterDoOperation.
                SaveServiceHelper.update(inComeRegisterList.toArray(new DynamicObject[] {}));
                getView().getPageCache().put("names", names);
            }
        }
    }

    /**
     * 操作执行后
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            // The key is read and then removed, so a later operation does not show stale tips; for
            // unsubmit and unaudit it is neither read nor removed here, but beforeDoOperation
            // removes it.
            String flagNames = getView().getPageCache().get("names");
            // 提交时 操作完 清除页面缓存
            getView().getPageCache().remove("names");
            // Tips appear only when the operation succeeded and something was recorded.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess() && StringUtils.isNotEmpty(flagNames)) {
                // Each semicolon part is one bill; splitting "B001:A,B" on ':' leaves the contract
                // list "A,B" in names[1], which fills the tip text.
                String[] billNames = flagNames.split(";");
                if (billNames.length > 0) {
                    for (String contractName : billNames) {
                        String[] names = contractName.split(":");
                        if (names.length > 0) {
                            getView().showTipNotification(
                                    String.format(ResManager.loadKDString("“收款信息”中合同“%1$s”的累计金额有变动，请注意调整“本次实收含税总金额”。", "IncomeRegisterListPlugin_2", "pmgt-pmct-formplugin", new Object[] {}),names[1]));
                        }
                    }
                }
            }
        }
    }
}
