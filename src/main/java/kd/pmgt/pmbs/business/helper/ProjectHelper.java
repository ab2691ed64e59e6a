/*
 * Builds the parameter for showing a project record read-only.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 项目帮助类
 */
public class ProjectHelper {

    /**
     * Targets pmas_project with the given key in VIEW status on a new main tab; the caller passes
     * the result to the view to show it.
     */
    public static FormShowParameter getProjectDetailShowParameter(Object projectPk) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmas_project");
        showParameter.setPkId(projectPk);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
}
