/*
 * Builds the parameter for opening any bill read-only on a new main tab.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 单据详情查看工具
 */
public class DetailBillUtils {

    /**
     * The form id and key are passed through unchecked, and VIEW status keeps the opened bill from
     * being edited in that tab.
     */
    public static FormShowParameter viewDetail(String formId, Object pk) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pk);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
}
