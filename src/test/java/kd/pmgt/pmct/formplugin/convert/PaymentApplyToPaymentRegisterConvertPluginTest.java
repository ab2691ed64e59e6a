/*
 * Checks that PaymentRegisterWriteBackPlugin's sibling,
 * PaymentApplyToPaymentRegisterConvertPlugin, fills each row of a payment register during a push
 * from a payment apply in status C. It sets the applied total, the start and end payment rates and
 * the untaxed payment. The register has three rows: one on the single-party contract and two on
 * the multi-party contract for parties B1 and B2. After the push, the register is reloaded so the
 * assertions read stored values.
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

class PaymentApplyToPaymentRegisterConvertPluginTest {

    @Test
    void convertedRowsGetAppliedTotalRatesAndUntaxedAmount() {
        AmountData.build();
        DynamicObject apply = TestData.save(AmountData.bill("pmct_paymentapply", "PA", AmountData.p2, "C",
                AmountData.outSingle, AmountData.b1));
        // The register as the conversion rule builds it, in period P2.
        DynamicObject register = AmountData.bill("pmct_paymentregister", "PR", AmountData.p2, "A", AmountData.outSingle,
                AmountData.b1, "thispaymentoftaxamount", 300, "thispaymenttaxamount", 30);
        // This row's untaxed payment should come to 200 - 20 = 180.
        AmountData.row(register, AmountData.outMulti, AmountData.b1, "thispaymentoftaxamount", 200, "thispaymenttaxamount", 20);
        // No tax is given on the B2 row, so its untaxed payment equals the full 100.
        AmountData.row(register, AmountData.outMulti, AmountData.b2, "thispaymentoftaxamount", 100);

        // The apply and the register are matched by position in the two arrays, one source to one
        // target.
        ConvertServiceHelper.push(new PaymentApplyToPaymentRegisterConvertPlugin(), "pmct_paymentapply",
                new DynamicObject[]{apply}, "pmct_paymentregister", new DynamicObject[]{register});

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(register.getPkValue(), "pmct_paymentregister")
                .getDynamicObjectCollection("entryentity");
        // Single party, from the contract: applied 500, settled 1000, paid 200: 200/1000 = 20%,
        // (200 + 300)/1000 = 50%, untaxed 300 - 30 = 270.
        check(rows.get(0), 500, "20", "50", 270);
        // B1 up to P2: settled 300 + 500 = 800, paid 100 + 50 = 150, applied 250 + 120 = 370:
        // 150/800 = 18.75%, (150 + 200)/800 = 43.75%.
        check(rows.get(1), 370, "18.75", "43.75", 180);
        // B2 up to P2: settled 400, paid 150, applied 0: 37.5% and (150 + 100)/400 = 62.5%.
        check(rows.get(2), 0, "37.5", "62.5", 100);
    }

    /**
     * The end rate adds this row's payment to the paid amount before dividing by the settled
     * amount. The start rate uses the paid amount alone.
     */
    private static void check(DynamicObject row, int applied, String startRate, String endRate, int untaxed) {
        assertAmount(applied, row.getBigDecimal("preapplyoftaxamtsum"));
        assertAmount(startRate, row.getBigDecimal("startpaymentrate"));
        assertAmount(endRate, row.getBigDecimal("endpaymentrate"));
        assertAmount(untaxed, row.getBigDecimal("thispaymentamount"));
    }
}
