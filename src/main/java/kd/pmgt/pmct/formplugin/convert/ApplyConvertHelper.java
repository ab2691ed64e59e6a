package kd.pmgt.pmct.formplugin.convert;

/**
 * 付款申请下推校验帮助类
 */
public class ApplyConvertHelper {

    public static boolean validateCanNotBankChangePush(Object paymentApplyPk) {
        return false;
    }

    public static boolean validateCanNotBankChangeList(Object paymentApplyPk) {
        return false;
    }

    public static boolean validateIsBankBOTP(Object paymentApplyPk) {
        return false;
    }
}
