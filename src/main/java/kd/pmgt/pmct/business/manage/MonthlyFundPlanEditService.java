/*
 * Looks up the approved monthly fund plan for an organisation and period that contains a plan row
 * for the given contract, optionally narrowed to a project.
 */
package kd.pmgt.pmct.business.manage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 月度资金计划服务
 */
public class MonthlyFundPlanEditService {

    /**
     * 组织、期间（及合同项目）已审核的月度资金计划中含该合同计划行的单据，没有时返回 null
     */
    public DynamicObject getPeriodFundPlanAmount(DynamicObject period, DynamicObject contract, DynamicObject org,
            DynamicObject contPro) {
        // Without a period no lookup is made. Org and contract are read only after this check, and
        // they must be non-null from here on.
        if (period == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        filters.add(new QFilter("org", "=", org.getPkValue()));
        filters.add(new QFilter("period", "=", period.getPkValue()));
        filters.add(new QFilter("outcontractplanentity.outcontract", "=", contract.getPkValue()));
        // A null project leaves plans of any project eligible.
        if (contPro != null) {
            filters.add(new QFilter("project", "=", contPro.getPkValue()));
        }
        // Only org, period, project and the contract plan entry are loaded, so other fields of the
        // plan are not available on the result.
        return BusinessDataServiceHelper.loadSingle("pmct_monthlyfundplan", "org,period,project,outcontractplanentity",
                filters.toArray(new QFilter[0]));
    }
}
