/*
 * Static checks on a payment application, made before pushing it to a bank-information change or a
 * payment register, or before listing its bank changes. Each returns true when the action must be
 * refused. Each reloads the application by its primary key.
 */
package kd.pmgt.pmct.formplugin.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 付款申请下推校验帮助类
 */
public class ApplyConvertHelper {

    /**
     * 不能下推银行信息变更：单据未审核、已整单付清，或有关联的未审核银行信息变更单
     */
    public static boolean validateCanNotBankChangePush(Object paymentApplyPk) {
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(paymentApplyPk, "pmct_paymentapply", "billstatus,fullypaid");
        // An application that cannot be loaded is refused as well.
        if (apply == null || !StatusEnum.CHECKED.getValue().equals(apply.getString("billstatus"))
                || apply.getBoolean("fullypaid")) {
            return true;
        }
        // Even an audited, unpaid application is refused while any bank change linked to it is not
        // yet audited.
        QFilter[] filters = new QFilter[]{new QFilter("paymentapply", "=", paymentApplyPk),
                new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue())};
        return BusinessDataServiceHelper.load("pmct_bankchange", "id", filters).length > 0;
    }

    /**
     * 不能查询银行信息变更单：单据未审核
     */
    public static boolean validateCanNotBankChangeList(Object paymentApplyPk) {
        // Only the audit status matters here; being fully paid does not block the listing.
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(paymentApplyPk, "pmct_paymentapply", "billstatus");
        return apply == null || !StatusEnum.CHECKED.getValue().equals(apply.getString("billstatus"));
    }

    /**
     * 不能下推付款登记：条件同银行信息变更下推
     */
    public static boolean validateIsBankBOTP(Object paymentApplyPk) {
        return validateCanNotBankChangePush(paymentApplyPk);
    }
}
