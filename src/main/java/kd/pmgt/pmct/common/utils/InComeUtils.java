package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同结算及收款申请金额工具
 */
public class InComeUtils {

    public Map<Object, List<DynamicObject>> queryConSettlements(Set<Object> contractIds, String payDirection) {
        return new HashMap<>();
    }

    public DynamicObject[] queryIncomeApplies(Set<Object> contractIds) {
        return new DynamicObject[0];
    }

    public BigDecimal totalsettleoftaxamount(List<DynamicObject> settlements, DynamicObject period,
            DynamicObject partyB) {
        return BigDecimal.ZERO;
    }

    public BigDecimal totalApplyOfTaxAmountByIn(List<DynamicObject> incomeApplies, DynamicObject period,
            DynamicObject contract) {
        return BigDecimal.ZERO;
    }
}
