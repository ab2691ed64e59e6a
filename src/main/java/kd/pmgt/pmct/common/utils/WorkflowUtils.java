package kd.pmgt.pmct.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.component.ApprovalRecord;

/**
 * 工作流审批记录工具
 */
public class WorkflowUtils {

    public void setWorkflow(DynamicObject bill, ApprovalRecord record) {
    }
}
