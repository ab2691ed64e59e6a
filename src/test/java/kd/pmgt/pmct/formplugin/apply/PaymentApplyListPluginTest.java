/*
 * Exercises PaymentApplyListPlugin through a simulated list of payment applications built on the
 * shared AmountData records. Each test saves bills, selects them in the list, invokes an operation
 * and asserts either the refusal tip, the stored amounts, the forms shown or the logged sequence
 * of operations. The run helper drives every selection and returns the last tip only when the
 * operation fails, so a null result means the operation went on.
 */
package kd.pmgt.pmct.formplugin.apply;

import static kd.pmgt.pmct.formplugin.AmountData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.pmgt.pmct.TestData;
import kd.pmgt.pmct.formplugin.AmountData;

class PaymentApplyListPluginTest {
    /**
     * One refusal text is shared by bankinfopush, caspaypush and payregister: the bill must be
     * audited, not fully paid and free of unaudited bank changes.
     */
    private static final String REFUSED = "单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。";
    private ListView list;

    @BeforeEach
    void setUp() {
        AmountData.build();
        // Opened once per test after the data is rebuilt, so the list reflects this test's
        // records.
        list = ListView.open("pmct_paymentapply", new PaymentApplyListPlugin());
    }

    /**
     * Saves a bill on the shared records with a payable of 500 and the given status and locked
     * amount, so a locked value of 500 reaches the payable limit.
     */
    private DynamicObject apply(String billNo, String status, int locked) {
        return TestData.save(AmountData.bill("pmct_paymentapply", billNo, AmountData.p2, status, AmountData.outSingle,
                AmountData.b1, "entrylockamount", locked, "thispayableamount", 500));
    }

    /** The refusal tip, or null when the operation went on. */
    private String run(String key, DynamicObject... bills) {
        // Selection replaces the previous one; calling with no bills selects nothing.
        list.select(Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
        return list.invokeOperation(key).isSuccess() ? null : list.getTips().get(list.getTips().size() - 1);
    }

    @Test
    void submitRefreshesTheContractRowsAndWarnsOncePerChangedBill() {
        DynamicObject budget = TestData.save("pmas_projectbudget", "project", AmountData.project);
        // Contract budget for the single contract: 1500 contract, 900 settled and 400 applied,
        // which submit copies into the split row.
        TestData.save("pmbs_contractbudget", "contract", AmountData.outSingle, "budgetitem", budget,
                "contractauditamtex", 1500, "settleauditamtex", 900, "payapplyauditamtex", 400);
        TestData.save("pmct_ininvoice", "contract", AmountData.outMulti, "contpartb", AmountData.b1, "billstatus", "C",
                "isclaimed", true, "totaloftaxamount", 700);
        DynamicObject bill = AmountData.bill("pmct_paymentapply", "PA1", AmountData.p2, "A", AmountData.outSingle, AmountData.b1);
        TestData.row(bill.getDynamicObjectCollection("entryentity").get(0), "payapplysplitentry", "bugdetitem", budget);
        AmountData.row(bill, AmountData.outMulti, AmountData.b1);
        TestData.save(bill);
        // Submit refreshes each contract row from stored data before the assertions reload the
        // bill.
        run("submit", bill);

        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmct_paymentapply")
                .getDynamicObjectCollection("entryentity");
        // From the contract: settled 1000, paid 200, unpaid 800, invoiced 600, uninvoiced 600 - 200.
        check(rows.get(0), 2000, 1000, 200, 800, 600, 400);
        DynamicObject split = rows.get(0).getDynamicObjectCollection("payapplysplitentry").get(0);
        // The split row takes the budget line's contract, settled and applied amounts as they are.
        assertAmount(1500, split.getBigDecimal("contractamount"));
        assertAmount(900, split.getBigDecimal("settledamount"));
        assertAmount(400, split.getBigDecimal("payedamount"));
        // B1 up to P2: settled 300 + 500, paid 100 + 50, claimed invoices of party B 700.
        check(rows.get(1), 5000, 800, 150, 650, 700, 550);
        // Both changed contracts are joined into a single tip for the bill.
        assertEquals(List.of("PA1：“合同付款信息”中合同“单方支出,多方支出”的累计金额有变动，请注意调整“本次申请含税总金额”。"), list.getTips());
    }

    @Test
    void trackupOpensTheLinkedPayItemBook() {
        DynamicObject book = TestData.save("pmbs_contractpayitembook");
        DynamicObject pushed = TestData.create("pmct_paymentapply", "org", AmountData.org);
        ConvertServiceHelper.push(null, "pmbs_contractpayitembook", new DynamicObject[]{book}, "pmct_paymentapply",
                new DynamicObject[]{pushed});
        run("trackup", pushed);
        ListShowParameter shown = (ListShowParameter) list.getLastShownForm();
        // Only the book linked to the selected bill by push is listed, and the org id is passed as
        // a string.
        assertEquals(List.of(book.getPkValue()), FormView.listRecords(shown).stream().map(DynamicObject::getPkValue).toList());
        assertEquals(List.of(AmountData.org.getString("id")), shown.getCustomParam("org"));
        run("trackup", apply("X", "C", 0));
        // A bill with no links gives this tip.
        assertEquals("没有关联数据。", list.getTips().get(0));
    }

    @Test
    void irreversibleOperationsRunOnlyOnYesMarkTheBillsFullyPaidAndRefresh() {
        DynamicObject confirmed = apply("K", "C", 0);
        DynamicObject initialised = apply("I", "C", 0);
        DynamicObject paid = apply("F", "C", 0);
        paid.set("fullypaid", true);
        TestData.save(paid);
        // A confirm operation asks first; No runs nothing further, so bankinfopush is still
        // allowed afterwards.
        run("billpayconfirmwarn", confirmed);
        list.answerConfirm(MessageBoxResult.No);
        assertNull(run("bankinfopush", confirmed));
        run("billpayconfirmwarn", confirmed);
        // Yes runs billpayconfirm and then refresh, after which bankinfopush is refused.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(REFUSED, run("bankinfopush", confirmed));
        run("payinitwarn", initialised, paid);
        list.answerConfirm(MessageBoxResult.Yes);
        // The operation log shows each confirmed operation followed by a refresh, and nothing
        // after a No.
        assertEquals(List.of("billpayconfirmwarn", "bankinfopush", "billpayconfirmwarn", "billpayconfirm", "refresh",
                "bankinfopush", "payinitwarn", "payinit", "refresh"), list.getOperations());
        // Payable 500 becomes paid on the initialised bill; the bill already fully paid is left as it was.
        assertAmount(500, paidAmount(initialised));
        assertAmount(0, paidAmount(paid));
        assertAmount(0, paidAmount(confirmed));
        // After payinit the bill is refused for payregister.
        assertEquals(REFUSED, run("payregister", initialised));
    }

    /**
     * Reloads the bill from storage so the check sees what the operations saved, not the in-memory
     * copy.
     */
    private static BigDecimal paidAmount(DynamicObject bill) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmct_paymentapply");
        return stored.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("entrypaidamount");
    }

    @Test
    void bankChangeAndPushOperationsTakeOneBillThatPassesTheChecks() {
        DynamicObject draft = apply("D", "A", 0);
        DynamicObject ok = apply("K", "C", 500);
        DynamicObject paid = apply("F", "C", 0);
        paid.set("fullypaid", true);
        TestData.save(paid);
        DynamicObject pending = apply("G", "C", 0);
        TestData.save("pmct_bankchange", "paymentapply", pending, "billstatus", "B");
        DynamicObject change = TestData.save("pmct_bankchange", "paymentapply", ok, "billstatus", "C");

        // Two selected bills, and also none, give the single-selection tip.
        assertEquals("请选择一条数据。", run("bankinfopush", ok, paid));
        assertEquals("请选择一条数据。", run("payregister"));
        assertEquals(REFUSED, run("bankinfopush", draft));
        assertNull(run("bankinfopush", ok));
        // bankinfolist needs only the audited status and then lists the bank changes linked to
        // that bill.
        assertEquals("单据状态必须为已审核才能操作。", run("bankinfolist", draft));
        assertNull(run("bankinfolist", ok));
        assertEquals(List.of(change.getPkValue()), FormView.listRecords((ListShowParameter) list.getLastShownForm())
                .stream().map(DynamicObject::getPkValue).toList());
        assertEquals(REFUSED, run("caspaypush", paid));
        assertNull(run("caspaypush", ok));
        // An unaudited bank change in status B blocks payregister.
        assertEquals(REFUSED, run("payregister", pending));
        // Locked 500 reaches payable 500.
        assertEquals("单方支出的“已锁定含税金额”将超出限额。", run("payregister", ok));
        assertNull(run("payregister", apply("N", "C", 0)));
    }

    @Test
    void withoutAnOrgFilterTheListIsNotLimitedToTheMainOrg() {
        // Switching the current org to a newly saved one and refreshing still lists four rows, so
        // the list isn't narrowed to the current org.
        RequestContext.get().setOrgId((Long) TestData.save("bos_org", "number", "O2").getPkValue());
        list.refresh();
        assertEquals(4, list.getListedRows().size());
    }

    /**
     * Asserts the six cumulative row fields in the order total, settled, paid, unpaid, invoiced,
     * uninvoiced.
     */
    private static void check(DynamicObject row, int total, int settled, int paid, int unpaid, int invoiced, int uninvoiced) {
        assertAmount(total, row.getBigDecimal("totaloftaxamount"));
        assertAmount(settled, row.getBigDecimal("totalsettleoftaxamount"));
        assertAmount(paid, row.getBigDecimal("totalrealoftaxamount"));
        assertAmount(unpaid, row.getBigDecimal("totalunpaidoftaxamount"));
        assertAmount(invoiced, row.getBigDecimal("totalinvoiceoftaxamount"));
        assertAmount(uninvoiced, row.getBigDecimal("totaluninvoicetaxamount"));
    }
}
