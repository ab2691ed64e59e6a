package kd.pmgt.pmct.formplugin.base;

/**
 * 发票单据表单插件基类
 */
public abstract class AbstractPmctInvoicePlugin extends AbstractPmctBillPlugin {

    protected void computeEntry(String changedField, int row) {
    }

    protected void computeTotal() {
    }
}
