/*
 * Groups the completion status of payment nodes by node source, reading each pay item's
 * nodesetting reference directly.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;

/**
 * 合同付款条目帮助类
 */
public class ContractPayItemHelper {

    /**
     * 按节点来源分组的节点完成状态：来源 -> (节点主键 -> 完成状态)，项目任务节点取任务的完成状态
     */
    public static Map<String, Map<Object, String>> getSrcObjCompleteMap(DynamicObject[] payItems) {
        Map<String, Map<Object, String>> result = new HashMap<>();
        for (DynamicObject payItem : payItems) {
            String source = payItem.getString("nodesettingsource");
            DynamicObject node = payItem.getDynamicObject("nodesetting");
            // Only items with a node and a source equal to the pmbs_task value are kept, so the
            // result has at most that one source key; a node shared by several items is stored
            // once.
            if (node != null && NodeSettingSourceEnum.PMBS_TASK.getValue().equals(source)) {
                result.computeIfAbsent(source, k -> new HashMap<>()).put(node.getPkValue(), node.getString("completionstatus"));
            }
        }
        return result;
    }
}
