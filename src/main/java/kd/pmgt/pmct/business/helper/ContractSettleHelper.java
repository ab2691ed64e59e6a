/*
 * Decides, row by row, whether the amount cells of a settlement form's payment-item entry can be
 * edited. It reads the list-settlement flag and each row's payment item from the form model, then
 * switches the tax-included amount, amount and tax cells of that row on or off together.
 */
package kd.pmgt.pmct.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.pmgt.pmct.common.enums.ComputeSourceEnum;

/**
 * 合同结算帮助类
 */
public class ContractSettleHelper {

    /**
     * 预置的合同结算款项
     */
    public static final String SETTLE_PAY_ITEM_ID = "850444247600913408";

    /**
     * 款项分录金额是否可改：款项可修改金额、不取认领金额，且清单结算时预置结算款项由清单汇总带出
     */
    public static void setEnableItementry(IFormView view) {
        IDataModel model = view.getModel();
        // The cast unboxes directly, so the isonlist field must hold a non-null Boolean.
        boolean isOnList = (Boolean) model.getValue("isonlist");
        int rowCount = model.getEntryRowCount("itementry");
        for (int row = 0; row < rowCount; row++) {
            DynamicObject payItem = (DynamicObject) model.getValue("payitem", row);
            // A row with no payment item stays locked. An updatable item whose compute source is
            // claim is also locked, and so is the preset settle item when settling on a list.
            boolean enable = payItem != null && payItem.getBoolean("isupdateamount")
                    && !ComputeSourceEnum.CLAIM.getValue().equals(payItem.getString("computesource"))
                    && !(isOnList && SETTLE_PAY_ITEM_ID.equals(payItem.getString("id")));
            view.setEnable(enable, row, "oftaxamount", "amount", "taxamt");
        }
    }
}
