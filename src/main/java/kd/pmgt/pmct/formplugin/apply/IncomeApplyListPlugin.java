/*
 * Handles list operations on income-apply bills. Before submit, unsubmit, audit or unaudit, it
 * passes the selected keys to IncomePlanChangeHelper and stores any returned names in the page
 * cache under "names". After a successful submit or audit, that cache entry is read, removed and
 * turned into one tip per name pair. Before the two push operations it allows at most one selected
 * bill and warns when an entry's locked amount has reached its applied amount. After "trackup" it
 * opens the linked contract collection items in a new tab, and after "confirmbillrec" it refreshes
 * the list.
 */
package kd.pmgt.pmct.formplugin.apply;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.pmgt.pmct.business.helper.IncomePlanChangeHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 收款申请单列表插件
 */
public class IncomeApplyListPlugin extends AbstractPmctListPlugin {


    /**
     * Keys of the two push operations that get the single-bill and locked-amount checks in
     * beforeDoOperation.
     */
    public static final String CAS_REC_PUSH_OP = "casrecpush";
    public static final String INCOME_REGISTER_PUSH_OP = "incomeregisterpush";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if ("submit".equals(operateKey) || "unsubmit".equals(operateKey)
                || "audit".equals(operateKey) || "unaudit".equals(operateKey)) {
            // This runs before the operation executes, so the helper sees the bills as they were
            // before submit, unsubmit, audit or unaudit; the names it leaves in the cache are
            // shown only after submit or audit.
            updateEntryData(selectedRows);
        }  else if (CAS_REC_PUSH_OP.equals(operateKey) || INCOME_REGISTER_PUSH_OP.equals(operateKey)) {
            // The count is taken from the bill-level row collection rather than from selectedRows
            // directly.
            int rows = billList.getSelectedRows().getBillListSelectedRowCollection().size();
            if (rows != 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择一条数据。", "IncomeApplyListPlugin_5", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                return;
            }
            // Only the first selected bill is checked, and the whole bill is loaded so that every
            // entry line can be compared.
            ListSelectedRow row = billList.getSelectedRows().getBillListSelectedRowCollection().get(0);
            Object incomeApplyPk = row.getPrimaryKeyValue();
            DynamicObject incomeApply = BusinessDataServiceHelper.loadSingle(incomeApplyPk, "pmct_incomeapply");
            DynamicObjectCollection entries = incomeApply.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                // Example: entrylockamount 100 against applyoftaxamount 100 gives compareTo 0, so
                // the tip names that entry's contract by billname; the method returns at the first
                // such entry, so at most one tip is shown.
                if(entry.getBigDecimal("entrylockamount").
                        compareTo(entry.getBigDecimal("applyoftaxamount")) >= 0 ){
                    DynamicObject contract = entry.getDynamicObject("entrycontract");
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("%s的“已锁定含税金额”将超出限额。","IncomeApplyListPlugin_8", "pmgt-pmct-formplugin"),contract.getString("billname")));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 更新回款计划表及回款计划变更表数据
     *
     * @param selectedRows
     */
    private void updateEntryData(ListSelectedRowCollection selectedRows) {
        // With an empty selection, a tip is shown and the helper is not called.
        if (selectedRows.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "IncomeApplyListPlugin_0", "pmgt-pmct-formplugin"));
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // afterDoOperation splits the returned string on ";" into entries and splits each entry on
        // ":" into the two values of its tip; a blank result leaves the cache untouched.
        String names = new IncomePlanChangeHelper().updateEntryData(primaryKeyValues);
        if (StringUtils.isNotBlank(names)) {
            getView().getPageCache().put("names", names);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormOperate source = (FormOperate) args.getSource();
        if ("trackup".equals(operateKey)) {
            // Here the selection comes from the operation source, not from the list control.
            ListSelectedRowCollection listSelectedData = source.getListSelectedData();
            if (listSelectedData.size() == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "IncomeApplyListPlugin_0", "pmgt-pmct-formplugin"));
                return;
            }
            // The cast requires the list's primary keys to be Long values.
            List<Long> incomeApplyIds =
                    listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // The result maps a form id to the ids of linked source bills; only the
            // "pmbs_contractcolitembook" entry is used, as the id filter of the opened list.
            Map<String, HashSet<Long>> sourceBills =
                    BFTrackerServiceHelper.findSourceBills("pmct_incomeapply", incomeApplyIds.toArray(new Long[] {}));
            if (sourceBills.size() == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("没有关联数据。", "IncomeApplyListPlugin_1", "pmgt-pmct-formplugin"));
                return;
            }
            // Only the org field is loaded, and duplicate org ids are dropped, so three bills in
            // two orgs give two ids in the "org" custom parameter.
            DynamicObject[] incomeApplys = BusinessDataServiceHelper.load("pmct_incomeapply", "org",
                    new QFilter[] {new QFilter("id", "in", incomeApplyIds)});
            List<String> orgIds = Arrays.stream(incomeApplys)
                    .map(incomeApply -> incomeApply.getDynamicObject("org").getString("id")).distinct()
                    .collect(Collectors.toList());
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setCustomParam("org" ,orgIds);
            listShowParameter
                    .setCaption(ResManager.loadKDString("合同收款条目-查看", "IncomeApplyListPlugin_2", "pmgt-pmct-formplugin"));
            listShowParameter.setBillFormId("pmbs_contractcolitembook");
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", sourceBills.get("pmbs_contractcolitembook")));
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(listShowParameter);
        }else if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            // The entry is removed whether or not the operation succeeded, so names from a failed
            // submit are not shown after a later operation.
            String flagNames = this.getView().getPageCache().get("names");
            this.getView().getPageCache().remove("names");
            if (args.getOperationResult().isSuccess() && StringUtils.isNotEmpty(flagNames)) {
                // Example: "B1:C1;B2:C2" produces two tips, the first filled with B1 and C1 and
                // the second with B2 and C2.
                String[] billNames = flagNames.split(";");
                if(billNames.length > 0) {
                    for (String contractName : billNames) {
                        String[] names = contractName.split(":");
                        if(names.length > 0) {
                            this.getView().showTipNotification(String.format(
                                    ResManager.loadKDString("%1$s：“合同应收信息”中合同“%2$s”的累计金额有变动，请注意调整“本次合同应收含税总金额”。",
                                            "IncomeApplyListPlugin_7", "pmgt-pmct-formplugin"), names[0], names[1]));
                        }
                    }
                }
            }
        } else  if ("confirmbillrec".equals(operateKey)) {
            // Reloads the list so its rows show their state after confirmbillrec.
            getView().invokeOperation("refresh");
        }
    }


}
