package kd.pmgt.pmct.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 预付款抵扣服务
 */
public class PrePayService {

    public Map<Object, Map<String, Object>> getThisPrePaySplitBudgetData(DynamicObject contract, Object projectId,
            DynamicObjectCollection contractEntries) {
        return new HashMap<>();
    }

    public BigDecimal getDeductibleAmountByContract(DynamicObject contract, Object projectId, Object orgId) {
        return BigDecimal.ZERO;
    }

    public BigDecimal getThisDeductionAmountByContract(DynamicObject contract, Object projectId,
            DynamicObjectCollection contractEntries) {
        return BigDecimal.ZERO;
    }
}
