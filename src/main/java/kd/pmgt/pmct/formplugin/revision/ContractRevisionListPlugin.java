/*
 * Lists the revisions of one contract, newest version first. setFilter reads contractId and
 * paydirection from the show parameter, caches both and filters the list to that contract;
 * beforeShowBill then passes the cached values to any bill opened from the list. Before an
 * operation, it refuses more than one selected row except for modify, and blocks unaudit when the
 * revision's contract is closed.
 */
package kd.pmgt.pmct.formplugin.revision;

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
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;

public class ContractRevisionListPlugin extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // These values exist only after setFilter has cached them, so opening a bill relies on
        // setFilter having run first.
        e.getParameter().setCustomParam("contractId", this.getPageCache().get("contractId"));
        e.getParameter().setCustomParam("paydirection", this.getPageCache().get("paydirection"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterList = e.getQFilters();
        Object contractId = this.getView().getFormShowParameter().getCustomParam("contractId");
        Object payDirection = this.getView().getFormShowParameter().getCustomParam("paydirection");
        // Both custom parameters must be present, because calling toString on a missing one throws
        // a NullPointerException.
        this.getPageCache().put("contractId", contractId.toString());
        this.getPageCache().put("paydirection",payDirection.toString());
        filterList.add(new QFilter("contract", "=", contractId));
        // Sorting by versionnumber descending puts the latest revision at the top.
        e.setOrderBy("versionnumber desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
        // More than one row is refused, and unaudit needs one row; otherwise an empty selection
        // passes this check.
        if((selectedRows.size() > 1 || selectedRows.isEmpty() && StringUtils.equals("unaudit",operateKey))
                && ! StringUtils.equals("modify",operateKey)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。",
                    "ContractRevisionListPlugin_2", "pmgt-pmct-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        //合同是否已关闭
        if(StringUtils.equals("unaudit",operateKey)){
            // The revision is loaded to reach its contract, which is then reloaded as
            // pmct_contracttpl to read its contractstatus.
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
                    "pmct_contractrevision").getDynamicObject("contract");
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),"pmct_contracttpl");
            DynamicObject contStatus = contract.getDynamicObject("contractstatus");
            // The list holds only the CLOSED value, which is compared against the status number,
            // not its display name.
            List<String> statusNums = Stream.of(ContractStatusEnum.CLOSED.getValue()).collect(Collectors.toList());
            if (statusNums.contains(contStatus.getString("number"))) {
                String tip = String.format(ResManager.loadKDString("合同状态为“%s”，无法反审核。",
                        "ContractRevisionListPlugin_3", "pmgt-pmct-formplugin", new Object[0]), contStatus.getString("name"));
                this.getView().showTipNotification(tip);
                args.setCancel(true);
            }
        }
    }
}
