/*
 * Reads the list configuration rows of a contract type by loading the full pmbs_contracttype
 * record for the given reference.
 */
package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同类型工具
 */
public class ContractTypeUtils {

    /**
     * 合同类型的清单配置（页签名称 tabname、计算规则 computerule）
     */
    public static DynamicObjectCollection getListConfigs(DynamicObject contractType) {
        if (contractType == null) {
            return null;
        }
        DynamicObject type = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmbs_contracttype");
        // Null comes back both for a null type and for a key with no stored record.
        return type == null ? null : type.getDynamicObjectCollection("listconfigentry");
    }
}
