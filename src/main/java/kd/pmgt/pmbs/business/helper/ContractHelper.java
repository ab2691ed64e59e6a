/*
 * Builds contract-related list filters and picks the project for a contract row.
 * getContractByStatus narrows a contract selection list, and the two project methods decide
 * whether the contract project is editable and what it defaults to. getSharePermPros gathers the
 * projects of a contract's budget items, and getEntryProFilter adds the contract's own project to
 * them to form the selectable range. getContractByMultiPartSettle goes the other way, from a
 * project or org to multi-settlement outgoing contracts, through the same pmbs_contractbudget
 * records.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 合同相关帮助类
 */
public class ContractHelper {

    /**
     * 合同选择列表只显示该收支方向、已审核且未关闭的合同
     */
    public static void getContractByStatus(String billEntityId, ListShowParameter listShowParameter, String payDirection) {
        // The conditions are appended to the parameter's own filter list, so they combine with any
        // filters the list already holds, and calling this twice adds them twice.
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("paydirection", "=", payDirection));
        filters.add(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        filters.add(new QFilter("contractstatus.number", "!=", ContractStatusEnum.CLOSED.getValue()));
    }

    /**
     * 合同项目可录入：单头无项目，且合同为分次结算或合同无项目
     */
    public static boolean getContractProjectEnable(DynamicObject project, DynamicObject contract) {
        // contract must not be null. Example: no header project, and a contract that is not
        // multi-settled and has project P, gives false, so the field stays locked and
        // getContractProject fills in P.
        return project == null && (contract.getBoolean("multipartsettlement") || contract.getDynamicObject("project") == null);
    }

    /**
     * 合同项目：单头项目优先；否则非分次结算合同取合同项目，分次结算合同由用户选择
     */
    public static DynamicObject getContractProject(String appId, String entityId, DynamicObject project,
            DynamicObject contract) {
        if (project != null) {
            return project;
        }
        // A multi-settlement contract returns null so the user chooses the project, within the
        // range getEntryProFilter builds.
        return contract.getBoolean("multipartsettlement") ? null : contract.getDynamicObject("project");
    }

    /**
     * 分次结算合同共享的项目：合同预算项所属的项目
     */
    public static Set<Object> getSharePermPros(IFormView view, DynamicObject contract) {
        Set<Object> projectIds = new HashSet<>();
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        // Only the budgetitem field is loaded; a budget row with no item, or with an item that has
        // no project, adds nothing, and the set keeps each project once.
        for (DynamicObject contractBudget : BusinessDataServiceHelper.load("pmbs_contractbudget", "budgetitem", new QFilter[]{filter})) {
            DynamicObject budgetItem = contractBudget.getDynamicObject("budgetitem");
            if (budgetItem != null && budgetItem.getDynamicObject("project") != null) {
                projectIds.add(budgetItem.getDynamicObject("project").getPkValue());
            }
        }
        return projectIds;
    }

    /**
     * 合同项目选择范围：合同项目及合同预算项所属项目
     */
    public static QFilter getEntryProFilter(String appId, String entityId, DynamicObject contract) {
        Set<Object> projectIds = getSharePermPros(null, contract);
        // The contract is reloaded from pmct_outcontract by key to read its project, so the passed
        // object only needs its key.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract").getDynamicObject("project");
        if (project != null) {
            projectIds.add(project.getPkValue());
        }
        // With no budget-item projects and no contract project, this is an in condition over an
        // empty set.
        return new QFilter("id", "in", projectIds);
    }

    /**
     * 分次结算的支出合同中，合同预算项属于该项目、该组织项目的合同；主键为空时不按其过滤
     */
    public static DynamicObject[] getContractByMultiPartSettle(Long projectId, Long orgId) {
        List<QFilter> budgetFilters = new ArrayList<>();
        // A null key leaves that condition out; with both keys null, every contract budget is
        // read.
        if (projectId != null) {
            budgetFilters.add(new QFilter("budgetitem.project", "=", projectId));
        }
        if (orgId != null) {
            budgetFilters.add(new QFilter("budgetitem.project.org", "=", orgId));
        }
        Set<Object> contractIds = new HashSet<>();
        for (DynamicObject budget : BusinessDataServiceHelper.load("pmbs_contractbudget", "contract",
                budgetFilters.toArray(new QFilter[0]))) {
            contractIds.add(budget.getDynamicObject("contract").getPkValue());
        }
        // Contracts found through the budgets are kept only if they are outgoing and
        // multi-settled, and only their id is loaded.
        QFilter filter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue())
                .and("multipartsettlement", "=", Boolean.TRUE).and("id", "in", contractIds);
        return BusinessDataServiceHelper.load("pmct_outcontract", "id", new QFilter[]{filter});
    }
}
