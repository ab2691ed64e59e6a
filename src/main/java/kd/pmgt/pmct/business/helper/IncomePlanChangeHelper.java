/*
 * Refreshes the cumulative contract amounts copied onto income-apply bills. Each entry of each
 * loaded bill is compared with totals from its contract. For contracts that settle in parts and
 * pay separately, those totals are summed from approved bills by MultiSettleAmtService; otherwise
 * they come from the contract header. Differing fields are overwritten. Bills with at least one
 * changed entry are saved together in one update call at the end, and their numbers and changed
 * contract names form the returned summary string.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;

/**
 * 回款计划变更帮助类
 */
public class IncomePlanChangeHelper {

    /**
     * 将收入合同的最新累计金额同步到收款申请单的合同分录，保存有变动的单据，
     * 返回“单据编号:合同名称,合同名称;单据编号:合同名称”，无变动时为空
     */
    public String updateEntryData(Object[] incomeApplyPks) {
        List<DynamicObject> changedBills = new ArrayList<>(10);
        List<String> names = new ArrayList<>(10);
        for (DynamicObject incomeApply : BusinessDataServiceHelper.load(incomeApplyPks,
                EntityMetadataCache.getDataEntityType("pmct_incomeapply"))) {
            DynamicObject org = incomeApply.getDynamicObject("org");
            DynamicObject period = incomeApply.getDynamicObject("period");
            List<String> contractNames = new ArrayList<>(10);
            for (DynamicObject entry : incomeApply.getDynamicObjectCollection("entryentity")) {
                DynamicObject contract = entry.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                // The contract is loaded by key once per entry, so a contract that appears on
                // several entries is loaded several times.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                BigDecimal totalSettleOfTaxAmount;
                BigDecimal totalRealOfTaxAmount;
                BigDecimal totalApplyOfTaxAmount;
                // For these contracts the settled, received and applied totals are summed per
                // contract project up to the bill's period, instead of being read from the
                // contract header.
                if (contract.getBoolean("multipartsettlement")
                        && StringUtils.equals(contract.getString("multipaytype"), "separatepay")) {
                    MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                    DynamicObject contPro = entry.getDynamicObject("contpro");
                    // Passing null as party B sums the settlements of every party B.
                    totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, contPro, contract, period, null);
                    totalRealOfTaxAmount = multiSettleAmtService.getMultiIncomeAmount(org, contPro, contract, period);
                    totalApplyOfTaxAmount = multiSettleAmtService.getMultiIncomeApplyAmount(org, contPro, contract, period);
                } else {
                    totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                    totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
                    totalApplyOfTaxAmount = contract.getBigDecimal("totalapplyoftaxamount");
                }
                // The contract's overall tax-included total is always taken from the header, even
                // for split-settlement contracts.
                boolean changed = setIfChanged(entry, "totaloftaxamount", contract.getBigDecimal("totaloftaxamount"));
                // The non-short-circuit |= makes every field get compared and written even after
                // an earlier one changed; with || the later fields would be skipped.
                changed |= setIfChanged(entry, "totalsettleoftaxamount", totalSettleOfTaxAmount);
                changed |= setIfChanged(entry, "totalrealoftaxamount", totalRealOfTaxAmount);
                changed |= setIfChanged(entry, "preapplyoftaxamtsum", totalApplyOfTaxAmount);
                if (changed) {
                    contractNames.add(contract.getString("billname"));
                }
            }
            // A bill enters the save list only when at least one of its entries changed.
            if (!contractNames.isEmpty()) {
                changedBills.add(incomeApply);
                names.add(incomeApply.getString("billno") + ":" + String.join(",", contractNames));
            }
        }
        if (!changedBills.isEmpty()) {
            SaveServiceHelper.update(changedBills.toArray(new DynamicObject[0]));
        }
        // An empty string when nothing changed; for example, two changed bills give
        // "B001:C1,C2;B002:C3".
        return String.join(";", names);
    }

    /**
     * Uses compareTo, so 10.0 and 10.00 count as equal and are not rewritten. Both the stored and
     * the new value must be non-null, or compareTo throws.
     */
    private boolean setIfChanged(DynamicObject entry, String key, BigDecimal value) {
        if (entry.getBigDecimal(key).compareTo(value) == 0) {
            return false;
        }
        entry.set(key, value);
        return true;
    }
}
