package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同付款条目帮助类
 */
public class ContractPayItemHelper {

    public static Map<String, Map<Object, String>> getSrcObjCompleteMap(DynamicObject[] payItems) {
        return new HashMap<>();
    }
}
