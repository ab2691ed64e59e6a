/*
 * Turns a list of permitted org ids into the ids of the projects those orgs own.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目F7过滤帮助类
 */
public class ProjectF7FilterHelper {

    /**
     * 有权限的项目：所属组织在有权限的组织中
     */
    public static Set<Long> loadHasPermProjectList(IFormView view, List<Long> permOrgIds) {
        Set<Long> projectIds = new HashSet<>();
        // Only project ids are loaded; an empty org list gives an in condition over nothing, so no
        // project matches and the set is empty.
        DynamicObject[] projects = BusinessDataServiceHelper.load("pmas_project", "id",
                new QFilter[]{new QFilter("org", "in", permOrgIds)});
        for (DynamicObject project : projects) {
            projectIds.add(project.getLong("id"));
        }
        return projectIds;
    }
}
