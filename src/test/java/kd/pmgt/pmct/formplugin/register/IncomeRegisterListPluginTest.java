/*
 * Checks the operations run from the income register list through IncomeRegisterListPlugin. Audit
 * and submit recompute the register's contract rows from the AmountData fixtures and save them.
 * They add one tip naming the contracts whose totals changed. A register with the pushed flag set
 * cancels the operation with a tip carrying its bill number. Each test opens the list on freshly
 * built fixture data and selects the saved register before invoking the operation.
 */
package kd.pmgt.pmct.formplugin.register;

import static kd.pmgt.pmct.formplugin.AmountData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.TestData;
import kd.pmgt.pmct.formplugin.AmountData;

class IncomeRegisterListPluginTest {
    /**
     * A new list is opened before each test, so its selection and tips start empty.
     */
    private ListView list;

    @BeforeEach
    void setUp() {
        AmountData.build();
        list = ListView.open("pmct_incomeregister", new IncomeRegisterListPlugin());
    }

    @Test
    void auditRecomputesTheContractRowsAndTipsOncePerChangedRegister() {
        // The register is saved in status B with empty totals, so both of its rows change during
        // the audit.
        DynamicObject register = AmountData.bill("pmct_incomeregister", "IR1", AmountData.p2, "B", AmountData.inSingle, null);
        AmountData.row(register, AmountData.inMulti, null);
        TestData.save(register);
        list.select(register.getPkValue());
        list.invokeOperation("audit");

        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(register.getPkValue(), "pmct_incomeregister")
                .getDynamicObjectCollection("entryentity");
        // Single party up to P2: settled 800 + 400, received 300 (contract), applied 500 + 100.
        check(rows.get(0), 3000, 1200, 300, 600, 900);
        // Multi-party, both parties up to P2: settled 500 + 200 + 600, received 250 + 100, applied 400 + 150.
        check(rows.get(1), 6000, 1300, 350, 550, 950);
        // One tip covers the whole register, and it names both changed contracts joined by a
        // comma.
        assertEquals(List.of("“收款信息”中合同“单方收入,多方收入”的累计金额有变动，请注意调整“本次实收含税总金额”。"), list.getTips());

        // Up to P1 only: settled 800, applied 500, so a register already holding these gets no tip.
        DynamicObject early = TestData.save(AmountData.bill("pmct_incomeregister", "IR2", AmountData.p1, "B",
                AmountData.inSingle, null, "totaloftaxamount", 3000, "totalsettleoftaxamount", 800,
                "totalrealoftaxamount", 300, "preapplyoftaxamtsum", 500));
        list.select(early.getPkValue());
        list.invokeOperation("audit");
        // The count stays at one, so the second audit, on a register whose stored totals already
        // match, adds no tip.
        assertEquals(1, list.getTips().size());
    }

    @Test
    void aRowWithoutAContractIsLeftOutOfTheChangedContracts() {
        DynamicObject register = AmountData.bill("pmct_incomeregister", "IR3", AmountData.p2, "A", AmountData.inSingle, null);
        AmountData.row(register, null, null);
        TestData.save(register);
        list.select(register.getPkValue());
        assertTrue(list.invokeOperation("submit").isSuccess());
        // Only the single-party contract is named in the tip. The row with no contract is neither
        // recomputed nor listed.
        assertEquals(List.of("“收款信息”中合同“单方收入”的累计金额有变动，请注意调整“本次实收含税总金额”。"), list.getTips());
    }

    @Test
    void aPushedRegisterCancelsTheOperation() {
        DynamicObject pushed = AmountData.bill("pmct_incomeregister", "IR9", AmountData.p2, "A", AmountData.inSingle, null);
        pushed.set("pushed", true);
        TestData.save(pushed);
        list.select(pushed.getPkValue());
        assertFalse(list.invokeOperation("submit").isSuccess());
        assertEquals(List.of("由合同应收单下推的收款登记单（编号：IR9），不能进行该操作。"), list.getTips());
    }

    /**
     * Unreceived is settled less received, for example 1200 - 300 = 900 and 1300 - 350 = 950.
     */
    private static void check(DynamicObject row, int total, int settled, int received, int applied, int unreceived) {
        assertAmount(total, row.getBigDecimal("totaloftaxamount"));
        assertAmount(settled, row.getBigDecimal("totalsettleoftaxamount"));
        assertAmount(received, row.getBigDecimal("totalrealoftaxamount"));
        assertAmount(applied, row.getBigDecimal("preapplyoftaxamtsum"));
        assertAmount(unreceived, row.getBigDecimal("totalunreceiptamount"));
    }
}
