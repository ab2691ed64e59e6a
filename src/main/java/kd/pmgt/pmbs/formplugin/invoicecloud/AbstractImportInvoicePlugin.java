package kd.pmgt.pmbs.formplugin.invoicecloud;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * 导入发票表单插件基类
 */
public abstract class AbstractImportInvoicePlugin extends AbstractPmctBillPlugin {

    protected void showSelectedInvoicePage() {
    }

    protected String getCloseCallBackKey() {
        return null;
    }

    protected DynamicObject getCostCompanyDO() {
        return null;
    }
}
