package kd.pmgt.pmct.business.helper;

import kd.bos.form.IFormView;

/**
 * 合同结算帮助类
 */
public class ContractSettleHelper {

    public static void setEnableItementry(IFormView view) {
    }
}
