/*
 * Reads the orgs in which a user holds one permission item for an app and form, from
 * perm_userpermorg.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目权限工具
 */
public class ProjectPermissionHelper {

    /**
     * 用户在该组织视图下对应用、表单的权限项有权限的组织
     */
    public static List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId,
            String entityId, String permItemId) {
        // userId must hold a number, since Long.valueOf throws NumberFormatException otherwise.
        QFilter filter = new QFilter("user", "=", Long.valueOf(userId));
        filter.and(new QFilter("orgviewtype", "=", orgViewType));
        filter.and(new QFilter("appid", "=", appId));
        filter.and(new QFilter("entitytypeid", "=", entityId));
        filter.and(new QFilter("permitemid", "=", permItemId));
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject perm : BusinessDataServiceHelper.load("perm_userpermorg", "org", new QFilter[]{filter})) {
            long orgId = perm.getLong("org");
            // A zero org is skipped, and each org is kept once in first-seen order; the contains
            // check scans the whole list each time.
            if (orgId != 0 && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
