/*
 * Checks that pushing an income apply in status C into an income register through
 * IncomeApplyToIncomeRegisterConvertPlugin fills each register row with contract totals, an
 * unreceived amount, a start receipt rate and a receipt tax. The apply is saved first. The
 * register is built in memory with one single-party row and one multi-party row. The push then
 * runs the plugin on both, and the register is reloaded so that only the values the push stored
 * are checked.
 */
package kd.pmgt.pmct.formplugin.convert;

import static kd.pmgt.pmct.formplugin.AmountData.assertAmount;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.pmgt.pmct.TestData;
import kd.pmgt.pmct.formplugin.AmountData;

class IncomeApplyToIncomeRegisterConvertPluginTest {

    @Test
    void convertedRowsGetTotalsUnreceivedRateAndTax() {
        // The period P2, the contracts and the amounts named in the comments below all come from
        // AmountData, so it is built before any bill.
        AmountData.build();
        DynamicObject apply = TestData.save(AmountData.bill("pmct_incomeapply", "IA", AmountData.p2, "C",
                AmountData.inSingle, null));
        // The register is not saved before the push. Its first row holds 500 with tax and 450
        // without, so the expected receipt tax is 500 - 450 = 50.
        DynamicObject register = AmountData.bill("pmct_incomeregister", "IR", AmountData.p2, "A", AmountData.inSingle,
                null, "receiptoftaxamount", 500, "receiptamount", 450);
        // The second row is on the multi-party contract with no party given. Its receipt tax works
        // out to 100 - 90 = 10.
        AmountData.row(register, AmountData.inMulti, null, "receiptoftaxamount", 100, "receiptamount", 90);

        ConvertServiceHelper.push(new IncomeApplyToIncomeRegisterConvertPlugin(), "pmct_incomeapply",
                new DynamicObject[]{apply}, "pmct_incomeregister", new DynamicObject[]{register});

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(register.getPkValue(), "pmct_incomeregister")
                .getDynamicObjectCollection("entryentity");
        // Single party, from the contract: 1200 settled, 300 received, 700 applied; 300/1200 = 25%.
        check(rows.get(0), 1200, 300, 700, 900, "25", 50);
        // Both parties up to P2: settled 500 + 200 + 600, received 250 + 100, applied 400 + 150;
        // 350/1300 = 0.269231 (6 places), so 26.9231%.
        check(rows.get(1), 1300, 350, 550, 950, "26.9231", 10);
    }

    /**
     * In both rows unreceived is settled less received: 1200 - 300 = 900 and 1300 - 350 = 950. The
     * rate is passed as text because it is not a whole number.
     */
    private static void check(DynamicObject row, int settled, int received, int applied, int unreceived,
            String rate, int tax) {
        assertAmount(settled, row.getBigDecimal("totalsettleoftaxamount"));
        assertAmount(received, row.getBigDecimal("totalrealoftaxamount"));
        assertAmount(applied, row.getBigDecimal("preapplyoftaxamtsum"));
        assertAmount(unreceived, row.getBigDecimal("totalunreceiptamount"));
        assertAmount(rate, row.getBigDecimal("startreceiptrate"));
        assertAmount(tax, row.getBigDecimal("receipttaxamount"));
    }
}
