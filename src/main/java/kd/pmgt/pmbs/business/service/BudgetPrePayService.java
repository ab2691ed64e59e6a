package kd.pmgt.pmbs.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算预付款服务
 */
public class BudgetPrePayService {

    public Map<Object, Map<String, Object>> getPrePaySplitBudgetData(DynamicObject contract, Object projectId,
            Object orgId) {
        return new HashMap<>();
    }
}
