/*
 * Builds an org filter for user selection from the org of a user and the org of a project.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 用户组织范围帮助类
 */
public class UserOrgRangeHelper {

    /**
     * 用户组织范围：当前用户所属组织及项目所属组织内的用户；都没有时不过滤
     */
    public static QFilter loadUserOrgRanges(long userId, long projectId) {
        Set<Object> orgIds = new HashSet<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null && user.getDynamicObject("org") != null) {
            orgIds.add(user.getDynamicObject("org").getPkValue());
        }
        // A project key of 0 means no project, and the lookup is skipped.
        DynamicObject project = projectId == 0 ? null : BusinessDataServiceHelper.loadSingle(projectId, "pmas_project");
        if (project != null && project.getDynamicObject("org") != null) {
            orgIds.add(project.getDynamicObject("org").getPkValue());
        }
        // Example: a user in org 1 and a project in org 2 give org in {1, 2}, and the same org
        // twice is kept once. A null return means no condition, so callers must check for it
        // before adding it.
        return orgIds.isEmpty() ? null : new QFilter("org", "in", orgIds);
    }
}
