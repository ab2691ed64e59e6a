/*
 * Collects the ids of a project's pmas_projectbudget records of one source type, optionally only
 * the leaf records.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目预算控制帮助类
 */
public class ProBudgetControlHelper {

    /**
     * 项目下该来源类型的预算项主键；isLeaf 为 true 时只取明细预算项
     */
    public static Set<Long> getProBudgetByPro(long projectId, String budgetSourceType, boolean isLeaf) {
        QFilter filter = new QFilter("project", "=", projectId).and("sourcetype", "=", budgetSourceType);
        if (isLeaf) {
            filter.and("isleaf", "=", Boolean.TRUE);
        }
        Set<Long> budgetIds = new HashSet<>();
        for (DynamicObject budget : BusinessDataServiceHelper.load("pmas_projectbudget", "id", new QFilter[]{filter})) {
            // Only the id field is loaded; the set keeps each id once, and a project with no
            // matching budgets gives an empty set.
            budgetIds.add(budget.getLong("id"));
        }
        return budgetIds;
    }
}
