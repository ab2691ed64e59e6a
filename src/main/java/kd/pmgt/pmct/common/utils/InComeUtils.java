/*
 * Loads approved settlement and income-application bills for a set of contracts and sums them in
 * memory up to a period. The loaded lists can then be totalled for many contracts and periods.
 * queryConSettlements groups settlements by contract key for totalsettleoftaxamount, and
 * queryIncomeApplies returns bills whose entries totalApplyOfTaxAmountByIn scans. isUpToPeriod and
 * isSame are shared with other helpers.
 */
package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 合同结算及收款申请金额工具
 */
public class InComeUtils {

    /**
     * 查询合同的已审核结算单，按合同主键分组；收入合同取收入合同结算单，支出合同取支出合同结算单
     */
    public Map<Object, List<DynamicObject>> queryConSettlements(Set<Object> contractIds, String payDirection) {
        // Only a direction equal to IN reads income settlements; any other value, including null,
        // reads outgoing settlements.
        String entity = PayDirectionEnum.IN.getValue().equals(payDirection)
                ? "pmct_incontract_settle" : "pmct_outcontract_settle";
        QFilter[] filters = new QFilter[]{new QFilter("contract", "in", contractIds),
                new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())};
        Map<Object, List<DynamicObject>> settlementMap = new HashMap<>(16);
        for (DynamicObject settle : BusinessDataServiceHelper.load(entity,
                "contract,period,contpartb,totalsettleoftaxamount", filters)) {
            // Contracts without approved settlements get no key in the map, so a lookup for them
            // returns null.
            settlementMap.computeIfAbsent(settle.getDynamicObject("contract").getPkValue(), k -> new ArrayList<>())
                    .add(settle);
        }
        return settlementMap;
    }

    /**
     * 查询合同的已审核收款申请单
     */
    public DynamicObject[] queryIncomeApplies(Set<Object> contractIds) {
        QFilter[] filters = new QFilter[]{new QFilter("entryentity.entrycontract", "in", contractIds),
                new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())};
        return BusinessDataServiceHelper.load("pmct_incomeapply", "period,entryentity", filters);
    }

    /**
     * 截至期间（指定乙方时只取该乙方）的累计结算含税金额
     */
    public BigDecimal totalsettleoftaxamount(List<DynamicObject> settlements, DynamicObject period,
            DynamicObject partyB) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject settle : settlements) {
            // For example, settlements of 100 and 200 in periods up to the given one and 50 in a
            // later period give 300.
            if (isUpToPeriod(settle.getDynamicObject("period"), period)
                    && (partyB == null || isSame(settle.getDynamicObject("contpartb"), partyB))) {
                amount = amount.add(settle.getBigDecimal("totalsettleoftaxamount"));
            }
        }
        return amount;
    }

    /**
     * 截至期间该合同的累计收款申请含税金额
     */
    public BigDecimal totalApplyOfTaxAmountByIn(List<DynamicObject> incomeApplies, DynamicObject period,
            DynamicObject contract) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject apply : incomeApplies) {
            // When a period is given, a bill without a period is skipped, because isUpToPeriod
            // then returns false.
            if (!isUpToPeriod(apply.getDynamicObject("period"), period)) {
                continue;
            }
            for (DynamicObject entry : apply.getDynamicObjectCollection("entryentity")) {
                if (isSame(entry.getDynamicObject("entrycontract"), contract)) {
                    amount = amount.add(entry.getBigDecimal("applyoftaxamount"));
                }
            }
        }
        return amount;
    }

    /**
     * 单据期间的结束日期不晚于指定期间的结束日期；未指定期间时不限
     */
    static boolean isUpToPeriod(DynamicObject billPeriod, DynamicObject period) {
        // A null period accepts every bill, even one without a period.
        if (period == null) {
            return true;
        }
        Date endDate = billPeriod == null ? null : billPeriod.getDate("enddate");
        // The check includes the same end date. A missing bill period or end date excludes the
        // bill, and the given period must have an end date.
        return endDate != null && !endDate.after(period.getDate("enddate"));
    }

    /**
     * Matches by the string form of primary keys, so differently typed keys with the same digits
     * are equal; null on either side is never a match.
     */
    public static boolean isSame(DynamicObject a, DynamicObject b) {
        return a != null && b != null && String.valueOf(a.getPkValue()).equals(String.valueOf(b.getPkValue()));
    }
}
