/*
 * Checks PaymentRegisterWriteBackPlugin's write-back from a payment apply. The contract pay item
 * gets the sum of the paid amounts on every apply in status C that points to it. The apply's split
 * rows share out that apply's paid amount in row order. The pay item and three applies on it are
 * saved first. The write-back runs on the first apply only, and then the item and the splits are
 * reloaded.
 */
package kd.pmgt.pmct.formplugin.writeback;

import static kd.pmgt.pmct.formplugin.AmountData.assertAmount;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.pmgt.pmct.TestData;
import kd.pmgt.pmct.formplugin.AmountData;

class PaymentRegisterWriteBackPluginTest {

    @Test
    void payItemGetsThePaidSumOfAuditedAppliesAndTheSplitRowsShareThePaidAmount() {
        AmountData.build();
        // Starting the item at 999 shows that the write-back replaces the paid amount instead of
        // adding to it.
        DynamicObject item = TestData.save("pmbs_contractpayitem", "contract", AmountData.outSingle, "paidamount", 999);
        // Paid 80 on this apply: the first split row takes its 60, the prepayment deduction row takes
        // nothing, the last row takes the remaining 20.
        DynamicObject apply = AmountData.bill("pmct_paymentapply", "W1", AmountData.p1, "C", AmountData.outSingle,
                AmountData.b1, "payitem", item, "entrypaidamount", 80);
        DynamicObject row = apply.getDynamicObjectCollection("entryentity").get(0);
        // The preset paid split amounts of 7 are there to show they get overwritten.
        TestData.row(row, "payapplysplitentry", "cursplitamt", 60, "cursplitpaidamt", 7);
        TestData.row(row, "payapplysplitentry", "cursplitamt", 10, "prepaysplit", true, "cursplitpaidamt", 7);
        // The last row asks for 30 but only 80 - 60 = 20 is left, so it gets 20.
        TestData.row(row, "payapplysplitentry", "cursplitamt", 30);
        TestData.save(apply);
        TestData.save(AmountData.bill("pmct_paymentapply", "W2", AmountData.p2, "C", AmountData.outSingle,
                AmountData.b1, "payitem", item, "entrypaidamount", 50));
        // This apply is in status B, so its 70 is not counted.
        TestData.save(AmountData.bill("pmct_paymentapply", "W3", AmountData.p2, "B", AmountData.outSingle,
                AmountData.b1, "payitem", item, "entrypaidamount", 70));

        // Only W1 is passed in, yet the item's total also counts W2, because the sum covers every
        // apply in status C on the item.
        ConvertServiceHelper.writeBack(new PaymentRegisterWriteBackPlugin(), new DynamicObject[]{apply});

        // 80 + 50 from the audited applies; the submitted one is left out.
        assertAmount(130, BusinessDataServiceHelper.loadSingle(item.getPkValue(), "pmbs_contractpayitem").getBigDecimal("paidamount"));
        DynamicObjectCollection splits = BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "pmct_paymentapply")
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("payapplysplitentry");
        assertAmount(60, splits.get(0).getBigDecimal("cursplitpaidamt"));
        // The prepayment deduction row ends at 0, even though it was saved with 7.
        assertAmount(0, splits.get(1).getBigDecimal("cursplitpaidamt"));
        assertAmount(20, splits.get(2).getBigDecimal("cursplitpaidamt"));
    }
}
