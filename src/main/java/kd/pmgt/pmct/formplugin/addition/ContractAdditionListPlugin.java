/*
 * Restricts a contract-addition list to one pay direction and guards its unaudit operation.
 * setFilter picks a paydirection filter from the list's bill form id. For the "unaudit" key,
 * beforeDoOperation loads the selected addition and then its contract. It cancels with a tip when
 * the contract's status number equals the CLOSED value.
 */
package kd.pmgt.pmct.formplugin.addition;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * 补充协议的单据列表插件
 */
public class ContractAdditionListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String formId = ((ListView) this.getView()).getBillFormId();
        // Only the "pmct_outaddagreement" form gets the OUT direction; every other form id that
        // uses this plugin, including a null one, gets the IN filter.
        if ("pmct_outaddagreement".equals(formId)) {
            e.getQFilters().add(new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue()));
        } else {
            e.getQFilters().add(new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if (StringUtils.equals("unaudit", key)) {//反审核
            ListView listView = (ListView) this.getView();
            ListSelectedRowCollection rows = listView.getSelectedRows().getBillListSelectedRowCollection();
            // 只选择一条数据
            if (rows.size() != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条记录。", "ContractAdditionListPlugin_0", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                return;
            }
            // The addition is reloaded by primary key from "pmct_addagreementtpl", and its
            // contract is reloaded from "pmct_contracttpl", so the check reads the contract's
            // stored status record.
            DynamicObject conAdd = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(),
                    "pmct_addagreementtpl");
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(
                    conAdd.getDynamicObject("contract").getPkValue(), "pmct_contracttpl");
            DynamicObject contStatus = contract.getDynamicObject("contractstatus");
            //已关闭状态的合同不允许反审核
            List<String> statusNums = Stream.of(ContractStatusEnum.CLOSED.getValue()).collect(Collectors.toList());
            if (statusNums.contains(contStatus.getString("number"))) {
                // The %s in the tip is filled with the status name, not its number.
                String tip = String.format(
                        ResManager.loadKDString("合同状态为“%s”，无法反审核。", "ContractAdditionListPlugin_2", "pmgt-pmct-formplugin"),
                        contStatus.getString("name"));
                this.getView().showTipNotification(tip);
                args.setCancel(true);
            }
        }
    }
}
