package kd.pmgt.pmct.business.helper;

/**
 * 回款计划变更帮助类
 */
public class IncomePlanChangeHelper {

    public String updateEntryData(Object[] incomeApplyPks) {
        return "";
    }
}
