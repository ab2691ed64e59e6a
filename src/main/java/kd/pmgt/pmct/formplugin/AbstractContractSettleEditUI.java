package kd.pmgt.pmct.formplugin;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * 合同结算表单插件基类
 */
public abstract class AbstractContractSettleEditUI extends AbstractPmctBillPlugin implements RowClickEventListener {

    public void onChangeContract() {
    }

    public void onPeriodChange() {
    }

    protected void sumListModelAmount() {
    }

    protected void sumHeadAmount() {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }
}
