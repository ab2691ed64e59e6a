package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 合同类型工具
 */
public class ContractTypeUtils {

    public static DynamicObjectCollection getListConfigs(DynamicObject contractType) {
        return null;
    }
}
