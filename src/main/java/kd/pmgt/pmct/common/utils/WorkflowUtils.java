/*
 * Fetches the workflow approval records of a bill and hands them to an approval record control for
 * display.
 */
package kd.pmgt.pmct.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

/**
 * 工作流审批记录工具
 */
public class WorkflowUtils {

    /**
     * 重新加载单据的审批记录
     */
    public void setWorkflow(DynamicObject bill, ApprovalRecord record) {
        // The records are looked up by the bill's primary key, passed as a string.
        record.setArData(WorkflowServiceHelper.getApprovalRecords(ObjectUtils.nullSafeToString(bill.getPkValue())));
    }
}
