/*
 * Builds the query filter used to pick contracts. Direction, the organisation list, approved
 * status and not-closed status always apply. A project narrows the set to its own contracts plus
 * split-settlement contracts that have budget rows on that project. A null operation key further
 * requires a planned payment time.
 */
package kd.pmgt.pmct.business.manage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 合同选择过滤支持
 */
public class ContractSelectSupport {

    /**
     * 该收支方向、组织下已审核且未关闭的合同；有项目时取该项目的合同及预算分摊到该项目的分次结算合同；
     * 无操作（自动获取）时只取有付款计划的合同
     */
    public QFilter getContractFilter(String billEntityId, String operateKey, PayDirectionEnum payDirection,
            List<Long> orgIds, DynamicObject project) {
        QFilter filter = new QFilter("paydirection", "=", payDirection.getValue());
        filter.and(new QFilter("org", "in", orgIds));
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        filter.and(new QFilter("contractstatus.number", "!=", ContractStatusEnum.CLOSED.getValue()));
        if (project != null) {
            Set<Object> sharedIds = new HashSet<>();
            // Collects every contract that has a contract-budget row on the project; duplicates
            // collapse in the set.
            for (DynamicObject budget : BusinessDataServiceHelper.load("pmbs_contractbudget", "contract",
                    new QFilter[]{new QFilter("budgetitem.project", "=", project.getPkValue())})) {
                sharedIds.add(budget.getDynamicObject("contract").getPkValue());
            }
            QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
            // Either branch qualifies: the contract's own project matches, or it is a
            // split-settlement contract found among those budget rows.
            projectFilter.or(new QFilter("multipartsettlement", "=", Boolean.TRUE).and(new QFilter("id", "in", sharedIds)));
            filter.and(projectFilter);
        }
        // Only a null key adds this condition; any non-null key, even an empty one, skips it.
        if (operateKey == null) {
            filter.and(new QFilter("outcontpayplanentry.planpaytime", "is not null", null));
        }
        return filter;
    }
}
