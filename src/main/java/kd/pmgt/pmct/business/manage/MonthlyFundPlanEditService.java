package kd.pmgt.pmct.business.manage;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 月度资金计划服务
 */
public class MonthlyFundPlanEditService {

    public DynamicObject getPeriodFundPlanAmount(DynamicObject period, DynamicObject contract, DynamicObject org,
            DynamicObject contPro) {
        return null;
    }
}
