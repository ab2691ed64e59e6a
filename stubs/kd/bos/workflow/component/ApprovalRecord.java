// Stand-in of the platform: the approval record control; no workflow engine runs, so it holds what is set on it.
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class ApprovalRecord extends Control {
    private List<IApprovalRecordGroup> arData = new ArrayList<>();

    public ApprovalRecord(String key, IFormView view) {
        super(key, view);
    }

    public List<IApprovalRecordGroup> getArData() {
        return arData;
    }

    public void setArData(List<IApprovalRecordGroup> arData) {
        this.arData = arData;
    }
}
