package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 支出合同付款申请金额工具
 */
public class OutPayUtils {

    public DynamicObject[] queryPayApplies(Set<Object> contractIds) {
        return new DynamicObject[0];
    }

    public DynamicObject[] queryApplymentPay(Set<Object> contractIds) {
        return new DynamicObject[0];
    }

    public BigDecimal totalApplyOfTaxAmountByOut(List<DynamicObject> payApplies, List<DynamicObject> applymentPays,
            DynamicObject period, DynamicObject partyB, DynamicObject contract) {
        return BigDecimal.ZERO;
    }
}
