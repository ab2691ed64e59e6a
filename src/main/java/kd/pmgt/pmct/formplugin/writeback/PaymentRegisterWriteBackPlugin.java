/*
 * Recalculates paid totals after the source bills of a write-back have been saved. For each source
 * bill, it finds every pay item referenced by the bill's entries. It sets each item's paidamount
 * to the sum paid against that item across all checked payment applies, and saves those items. It
 * then passes each entry to PaymentApplyHelper.setCurSpiltPayAmount and saves the bill last.
 */
package kd.pmgt.pmct.formplugin.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.PaymentApplyHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.formplugin.base.AbstractPmctWriteBackPlugin;

public class PaymentRegisterWriteBackPlugin extends AbstractPmctWriteBackPlugin {
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        for (DynamicObject entity : e.getSrcDataEntities()) {
            List<DynamicObject> itemList = new ArrayList<>();
            Object pkValue = entity.getPkValue();
            // The source entity is reloaded by its primary key as a full pmct_paymentapply so its
            // entry rows and their pay items can be read.
            DynamicObject paymentApply = BusinessDataServiceHelper.loadSingle(pkValue,"pmct_paymentapply");
            DynamicObjectCollection entryEntity = paymentApply.getDynamicObjectCollection("entryentity");
            for (DynamicObject contractInfo : entryEntity) {
                DynamicObject payItem = contractInfo.getDynamicObject("payitem");
                // Entries without a pay item contribute nothing to the item save.
                if (payItem == null) {
                    continue;
                }
                BigDecimal paidAmount = getPaymentApplyPaidAmountByItemId(payItem.getLong("id"));
                payItem.set("paidamount", paidAmount);
                itemList.add(payItem);
            }
            SaveServiceHelper.save(itemList.toArray(new DynamicObject[0]));
            for (DynamicObject contractInfo : entryEntity) {
                PaymentApplyHelper.setCurSpiltPayAmount(contractInfo);
            }
            SaveServiceHelper.save(new DynamicObject[]{paymentApply});
        }
    }

    /**
     * Sums entrypaidamount over every entry for this item in checked applies. For example, two
     * checked applies with matching entries of 100 and 50 give 150. With no checked applies it
     * returns ZERO.
     */
    private BigDecimal getPaymentApplyPaidAmountByItemId(Long itemId){
        QFilter itemIdFilter = new QFilter("entryentity.payitem","=",itemId);
        QFilter statusFilter = new QFilter("billstatus","=", StatusEnum.CHECKED.getValue());
        DynamicObject[] list = BusinessDataServiceHelper.load("pmct_paymentapply", "id",
                new QFilter[]{itemIdFilter,statusFilter});
        Object[] pkArray = Arrays.stream(list).map(dyn -> dyn.get("id")).toArray();
        // The first load fetches only ids, so the matching bills are loaded again with their full
        // type to read their entries.
        DynamicObject[] paymentApplyList = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("pmct_paymentapply"));
        BigDecimal paidAmount = BigDecimal.ZERO;
        for (DynamicObject apply : paymentApplyList) {
            DynamicObjectCollection entryEntity = apply.getDynamicObjectCollection("entryentity");
            for (DynamicObject info : entryEntity) {
                DynamicObject payItem = info.getDynamicObject("payitem");
                // A bill can hold entries for other items, so only rows whose pay item id equals
                // itemId are added.
                if (payItem != null && payItem.getLong("id") == itemId) {
                    paidAmount = paidAmount.add(info.getBigDecimal("entrypaidamount"));
                }
            }
        }
        return paidAmount;
    }

}
