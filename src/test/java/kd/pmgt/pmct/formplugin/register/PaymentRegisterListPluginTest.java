/*
 * Checks PaymentRegisterListPlugin on the payment register list, both the org filtering of the
 * listed rows and what submit and audit do. Submit recomputes each row's contract totals from the
 * AmountData fixtures, saves them, moves the bills to status B and adds one tip per changed
 * register, prefixed by its bill number. A row without a contract is skipped. A register with the
 * pushed flag cancels the operation and keeps its status.
 */
package kd.pmgt.pmct.formplugin.register;

import static kd.pmgt.pmct.formplugin.AmountData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.TestData;
import kd.pmgt.pmct.formplugin.AmountData;

class PaymentRegisterListPluginTest {
    private ListView list;

    @BeforeEach
    void setUp() {
        AmountData.build();
        list = ListView.open("pmct_paymentregister", new PaymentRegisterListPlugin());
    }

    @Test
    void withoutAnOrgFilterTheListIsNotLimitedToTheMainOrg() {
        // The request's current org is switched to a new org O2 that owns no registers. The listed
        // rows show whether the list narrows itself to that org without being asked.
        RequestContext.get().setOrgId((Long) TestData.save("bos_org", "number", "O2").getPkValue());
        list.refresh();
        assertEquals(3, list.getListedRows().size());
        // An explicit filter on the org id is applied and narrows the list, here to no rows.
        list.getControlFilters().setFilter("org.id", List.of(AmountData.org.getPkValue()));
        list.refresh();
        assertEquals(0, list.getListedRows().size());
    }

    @Test
    void submitRecomputesTheContractRowsAndSavesAndNotifiesChangedRegisters() {
        // The register has a total of 2000 and empty running totals, so its rows are sure to
        // change.
        DynamicObject changed = AmountData.bill("pmct_paymentregister", "R1", AmountData.p2, "A", AmountData.outSingle,
                AmountData.b1, "totaloftaxamount", 2000);
        AmountData.row(changed, AmountData.outMulti, AmountData.b2);
        // The register is saved in status A so that the submit can move it to B.
        TestData.save(changed);
        // Already right for P1: settled 600, paid 200 (contract), applied 300 + 80.
        DynamicObject unchanged = TestData.save(AmountData.bill("pmct_paymentregister", "R2", AmountData.p1, "A",
                AmountData.outSingle, AmountData.b1, "totaloftaxamount", 2000, "totalsettleoftaxamount", 600,
                "totalrealoftaxamount", 200, "preapplyoftaxamtsum", 380));
        list.select(changed.getPkValue(), unchanged.getPkValue());
        list.invokeOperation("submit");

        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(changed.getPkValue(), "pmct_paymentregister")
                .getDynamicObjectCollection("entryentity");
        // Single party up to P2: settled 600 + 400 (the unaudited 50 left out), paid 200 from the
        // contract, applied 300 + 200 on applies and 80 on the apply-for-payment bill; unpaid 800.
        check(rows.get(0), 2000, 1000, 200, 580, 800);
        // B2 of the multi-party contract up to P2: settled 400, paid 150, applied 0, unpaid 250.
        check(rows.get(1), 5000, 400, 150, 0, 250);
        // The status shows the submit went through and was saved, not only that the totals were
        // written.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(changed.getPkValue(), "pmct_paymentregister").getString("billstatus"));
        // The tip names R1 only, since R2's stored totals already match.
        assertEquals(List.of("R1：“收款信息”中合同“单方支出,多方支出”的累计金额有变动，请注意调整“本次实付含税总金额”。"), list.getTips());
    }

    @Test
    void aRowWithoutAContractIsSkipped() {
        DynamicObject register = AmountData.bill("pmct_paymentregister", "R3", AmountData.p2, "A", AmountData.outSingle, AmountData.b1);
        // This row has neither a contract nor a party.
        AmountData.row(register, null, null);
        TestData.save(register);
        list.select(register.getPkValue());
        assertTrue(list.invokeOperation("submit").isSuccess());
        // The tip names only the single-party contract, so the row with no contract is left out of
        // the changed contracts.
        assertEquals(List.of("R3：“收款信息”中合同“单方支出”的累计金额有变动，请注意调整“本次实付含税总金额”。"), list.getTips());
    }

    @Test
    void aPushedRegisterCancelsTheOperation() {
        DynamicObject pushed = AmountData.bill("pmct_paymentregister", "R9", AmountData.p2, "A", AmountData.outSingle, AmountData.b1);
        pushed.set("pushed", true);
        TestData.save(pushed);
        list.select(pushed.getPkValue());
        assertFalse(list.invokeOperation("audit").isSuccess());
        assertEquals(List.of("由合同支付请款单下推的付款登记单（编号：R9），不能进行该操作。"), list.getTips());
        // The cancelled audit leaves the stored status at A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(pushed.getPkValue(), "pmct_paymentregister").getString("billstatus"));
    }

    /**
     * Unpaid is settled less paid: 1000 - 200 = 800 and 400 - 150 = 250.
     */
    private static void check(DynamicObject row, int total, int settled, int paid, int applied, int unpaid) {
        assertAmount(total, row.getBigDecimal("totaloftaxamount"));
        assertAmount(settled, row.getBigDecimal("totalsettleoftaxamount"));
        assertAmount(paid, row.getBigDecimal("totalrealoftaxamount"));
        assertAmount(applied, row.getBigDecimal("preapplyoftaxamtsum"));
        assertAmount(unpaid, row.getBigDecimal("totalunpaidoftaxamount"));
    }
}
