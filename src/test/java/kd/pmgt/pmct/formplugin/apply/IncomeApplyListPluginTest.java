/*
 * Runs the income apply list over the amounts that AmountData.build saves. Submitting a bill
 * rewrites the cumulative amounts of its contract rows and adds one tip per changed bill. The push
 * operations need a single selected bill whose locked amount is below its applied amount. Trackup
 * opens the upstream records linked to a bill, or tips that there are none, and confirming a
 * receipt is followed by a refresh.
 */
package kd.pmgt.pmct.formplugin.apply;

import static kd.pmgt.pmct.formplugin.AmountData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.pmgt.pmct.TestData;
import kd.pmgt.pmct.formplugin.AmountData;

class IncomeApplyListPluginTest {
    private ListView list;

    @BeforeEach
    void setUp() {
        AmountData.build();
        list = ListView.open("pmct_incomeapply", new IncomeApplyListPlugin());
    }

    /**
     * Saves an income apply in status A on AmountData.inSingle with entrylockamount set to the
     * given amount and applyoftaxamount set to 100.
     */
    private DynamicObject apply(String billNo, int locked) {
        return TestData.save(AmountData.bill("pmct_incomeapply", billNo, AmountData.p2, "A", AmountData.inSingle, null,
                "entrylockamount", locked, "applyoftaxamount", 100));
    }

    @Test
    void submitRefreshesTheContractRowsAndTipsPerChangedBill() {
        // The bill gets two contract rows, inSingle then inMulti, and is saved so that the list
        // can select it.
        DynamicObject bill = AmountData.bill("pmct_incomeapply", "IA1", AmountData.p2, "A", AmountData.inSingle, null);
        AmountData.row(bill, AmountData.inMulti, null);
        TestData.save(bill);
        list.select(bill.getPkValue());
        // Submit rewrites the rows, so they are reloaded from storage rather than read from the
        // bill object.
        list.invokeOperation("submit");

        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmct_incomeapply")
                .getDynamicObjectCollection("entryentity");
        // The arguments are total, settled, received and applied tax-inclusive amounts.
        check(rows.get(0), 3000, 1200, 300, 700);
        // Both parties up to P2: settled 500 + 200 + 600, received 250 + 100, audited applies 400 + 150.
        check(rows.get(1), 6000, 1300, 350, 550);
        // One tip for the one changed bill, naming both contracts whose cumulative amounts moved.
        assertEquals(List.of("IA1：“合同应收信息”中合同“单方收入,多方收入”的累计金额有变动，请注意调整“本次合同应收含税总金额”。"), list.getTips());
        list.invokeOperation("audit");
        // Auditing adds no tip of its own.
        assertEquals(1, list.getTips().size());
    }

    @Test
    void pushTakesOneBillAndIsRefusedWhenTheLockedAmountReachesTheApplied() {
        DynamicObject free = apply("F", 50);
        DynamicObject locked = apply("L", 100);
        list.select(free.getPkValue(), locked.getPkValue());
        // With two bills selected, the push is refused with the one-record tip.
        assertFalse(list.invokeOperation("incomeregisterpush").isSuccess());
        list.select();
        assertFalse(list.invokeOperation("casrecpush").isSuccess());
        list.select(free.getPkValue());
        // Locked 50 of applied 100 leaves room, so the single-bill push succeeds.
        assertTrue(list.invokeOperation("casrecpush").isSuccess());
        list.select(locked.getPkValue());
        // Locked 100 reaches applied 100, so the push is refused with the limit tip.
        assertFalse(list.invokeOperation("incomeregisterpush").isSuccess());
        assertEquals(List.of("请选择一条数据。", "请选择一条数据。", "单方收入的“已锁定含税金额”将超出限额。"), list.getTips());
    }

    @Test
    void trackupOpensTheLinkedCollectionItemBookAndConfirmRefreshes() {
        DynamicObject book = TestData.save("pmbs_contractcolitembook");
        DynamicObject pushed = TestData.create("pmct_incomeapply", "org", AmountData.org);
        // The push records a link from the book to the new apply, and trackup follows that link.
        ConvertServiceHelper.push(null, "pmbs_contractcolitembook", new DynamicObject[]{book}, "pmct_incomeapply",
                new DynamicObject[]{pushed});
        // This apply has no upstream link, so trackup only adds the no-linked-data tip.
        list.select(apply("X", 0).getPkValue());
        list.invokeOperation("trackup");
        list.select(pushed.getPkValue());
        list.invokeOperation("trackup");
        assertEquals(List.of(book.getPkValue()), FormView.listRecords((ListShowParameter) list.getLastShownForm())
                .stream().map(DynamicObject::getPkValue).toList());
        assertEquals(List.of("没有关联数据。"), list.getTips());
        list.invokeOperation("confirmbillrec");
        // The operation log shows a refresh run right after confirmbillrec.
        assertEquals(List.of("trackup", "trackup", "confirmbillrec", "refresh"), list.getOperations());
    }

    /**
     * Checks a contract row's four cumulative amounts with AmountData.assertAmount.
     */
    private static void check(DynamicObject row, int total, int settled, int received, int applied) {
        assertAmount(total, row.getBigDecimal("totaloftaxamount"));
        assertAmount(settled, row.getBigDecimal("totalsettleoftaxamount"));
        assertAmount(received, row.getBigDecimal("totalrealoftaxamount"));
        assertAmount(applied, row.getBigDecimal("preapplyoftaxamtsum"));
    }
}
