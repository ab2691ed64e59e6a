/*
 * Tests the prepayment-deduction operations and budget-item splits of PaymentApplyEditPlugin on a
 * pmct_paymentapply bill. setUp saves budget items, a contract and earlier bills; earlierBill and
 * split put those bills into storage. The bill under test gets a progress row whose 1130 payable
 * is split entirely onto item A, plus a prepayment-type row. openDeducted adds a 1100 deduction to
 * the first row before opening. Each test then drives grid selections, row clicks, operations,
 * field edits or picker closes, and reads model values, enabled states, custom parameters and
 * tips.
 */
package kd.pmgt.pmct.formplugin.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.pmgt.pmct.TestData;

/**
 * Prepayment deduction by budget item on the payment application. Budget item A has 1000 prepaid
 * on an audited prepayment bill and 300 deducted on another audited bill; B has 400 prepaid. The
 * contract rows carry the matching totals: 1400 applied as prepayment, 300 deducted.
 */
class PaymentApplyEditPluginPrePayTest {
    private DynamicObject org;
    private DynamicObject currency;
    private DynamicObject project;
    private DynamicObject contract;
    private DynamicObject budgetA;
    private DynamicObject budgetB;
    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.save("bos_org", "number", "O1");
        currency = TestData.save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject rate = TestData.save("bd_taxrate", "number", "V13", "taxrate", 13);
        project = TestData.save("pmas_project", "number", "P1", "name", "Project");
        // Both items are leaf items of type OUT under project P1. The picker test adds a non-leaf
        // item and an IN item, and neither of those is offered.
        budgetA = budget("A", project, "OUT", true);
        budgetB = budget("B", project, "OUT", true);
        contract = TestData.save("pmct_outcontract", "billname", "K1", "project", project, "isonlist", true,
                "totaloftaxamount", 5000);
        // earlierBill returns the new row, not the bill, and each split call saves that row's
        // parent bill. The bill is therefore stored with all splits added so far.
        DynamicObject prePayment = earlierBill("C", "prepayment", "applyoftaxamount", 1400);
        split(prePayment, budgetA, false, 1000);
        split(prePayment, budgetB, false, 400);
        DynamicObject deduction = earlierBill("C", "progress", "thisprepaydeduction", 300);
        split(deduction, budgetA, false, 200);
        // Only the split with prepaysplit true is a deduction: 300 on A, while the other 200 on A
        // is an ordinary split.
        split(deduction, budgetA, true, 300);
        // The same deduction on a draft (status A) bill. The remaining-amount figures show it is
        // not counted.
        split(earlierBill("A", "progress", "thisprepaydeduction", 50), budgetA, true, 50);

        bill = TestData.create("pmct_paymentapply", "billstatus", "A", "org", org);
        // Progress row: total 5000 with tax, apply and payable 1130 each, at rate 13.
        DynamicObject row = TestData.row(bill, "entryentity", "entrycontract", contract, "contpro", project,
                "contcurrency", currency, "taxrate", rate, "paymenttype", "progress", "totaloftaxamount", 5000,
                "applyoftaxamount", 1130, "thispayableamount", 1130);
        // A single ordinary split holds all 1130 payable on A.
        TestData.row(row, "payapplysplitentry", "bugdetitem", budgetA, "cursplitamt", 1130);
        // The second row is prepayment-type, so it cannot itself be given a deduction.
        TestData.row(bill, "entryentity", "entrycontract", contract, "contpro", project,
                "contcurrency", currency, "paymenttype", "prepayment");
    }

    private static DynamicObject budget(String name, DynamicObject project, String sourceType, boolean leaf) {
        return TestData.save("pmas_projectbudget", "name", name, "project", project, "sourcetype", sourceType, "isleaf", leaf);
    }

    /**
     * The new bill has one row on the shared contract and project, and amountField names which row
     * amount receives amount. Nothing is saved until split is called.
     */
    private DynamicObject earlierBill(String status, String paymentType, String amountField, int amount) {
        DynamicObject earlier = TestData.create("pmct_paymentapply", "billstatus", status, "org", org);
        return TestData.row(earlier, "entryentity", "entrycontract", contract, "contpro", project, "paymenttype", paymentType,
                amountField, amount);
    }

    private static void split(DynamicObject row, DynamicObject budget, boolean prePaySplit, int amount) {
        TestData.row(row, "payapplysplitentry", "bugdetitem", budget, "prepaysplit", prePaySplit, "cursplitamt", amount);
        // getParent is the bill that owns the row, so every split call saves the whole earlier
        // bill again.
        TestData.save(row.getParent());
    }

    /** This bill after deducting 700 on A and 400 on B. */
    private FormView openDeducted() {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        // 700 + 400 = 1100 deducted, so payable = 1130 - 1100 = 30. The ordinary split at index 0
        // is lowered to 30 to match.
        row.set("thisprepaydeduction", 1100);
        row.set("thispayableamount", 30);
        row.getDynamicObjectCollection("payapplysplitentry").get(0).set("cursplitamt", 30);
        TestData.row(row, "payapplysplitentry", "bugdetitem", budgetA, "prepaysplit", true, "cursplitamt", 700);
        TestData.row(row, "payapplysplitentry", "bugdetitem", budgetB, "prepaysplit", true, "cursplitamt", 400);
        return open();
    }

    private FormView open() {
        // The bill is saved on every call, so the rows and values set by setUp or openDeducted are
        // stored before the plugin loads them.
        return FormView.openBill("pmct_paymentapply", TestData.save(bill).getPkValue(), new PaymentApplyEditPlugin());
    }

    private static EntryGrid grid(FormView view, String entry) {
        return view.getControl(entry);
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 700 and 700.00 are equal. actual must be a BigDecimal or the
        // cast throws.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void prePayDeductionTurnsTheChosenBudgetItemsIntoPrePaySplits() {
        // The contract budget row for A carries 3000 as the contract's audited amount and 200 as
        // already applied. These come back as contractamount and payedamount on the new split.
        TestData.save("pmbs_contractbudget", "contract", contract, "budgetitem", budgetA, "contractauditamtex", 3000,
                "payapplyauditamtex", 200);
        FormView view = open();
        // With no contract row selected, the operation fails with a tip asking for a row whose
        // payment type is not prepayment.
        assertFalse(view.invokeOperation("prepaydeduction").isSuccess());
        assertEquals("请选择需要进行预付款抵扣的合同付款信息行（支出类型不为“预付款”）。", view.getTips().get(0));
        // Two selected rows are refused as well.
        grid(view, "entryentity").selectRows(0, 1);
        assertFalse(view.invokeOperation("prepaydeduction").isSuccess());
        grid(view, "entryentity").selectRows(1);
        // Clicking the prepayment-type row disables the button. Clicking the progress row enables
        // it again.
        grid(view, "entryentity").entryRowClick(1);
        assertFalse(view.getEnable("prepaydeduction"));

        grid(view, "entryentity").selectRows(0);
        grid(view, "entryentity").entryRowClick(0);
        assertTrue(view.getEnable("prepaydeduction"));
        assertTrue(view.invokeOperation("prepaydeduction").isSuccess());
        FormShowParameter picker = view.getLastShownForm();
        assertEquals("pmbs_prepaysplitbudget", picker.getFormId());
        // The picker gets the selected row's contract pk.
        assertEquals(contract.getPkValue(), picker.getCustomParam("entrycontract"));
        Map<Object, BigDecimal> chosen = new LinkedHashMap<>();
        chosen.put(budgetA.getPkValue(), new BigDecimal("700"));
        chosen.put(budgetB.getPkValue(), new BigDecimal("400"));
        // The map goes from budget pk to amount. Its insertion order, A then B, is the order of
        // the new splits at indexes 1 and 2.
        view.closeForm(picker, chosen);

        // A: prepaid 1000 - deducted earlier 300 (the draft's 50 does not count) - this bill 0 = 700; B: 400
        DynamicObjectCollection splits = view.getModel().getEntryEntity("payapplysplitentry");
        assertEquals(3, splits.size());
        assertTrue(splits.get(1).getBoolean("prepaysplit"));
        assertAmount("700", splits.get(1).get("cursplitamt"));
        assertAmount("700", splits.get(1).get("deductibleamount"));
        // contractamount and payedamount come from the contract budget row saved at the start of
        // this test.
        assertAmount("3000", splits.get(1).get("contractamount"));
        assertAmount("200", splits.get(1).get("payedamount"));
        assertAmount("400", splits.get(2).get("cursplitamt"));
        // contract: 1400 prepaid - 300 deducted = 1100 left, so the 1100 deduction stands;
        // payable = 1130 - 1100 = 30, excluding tax 30 / 1.13; the first split follows the payable amount
        assertAmount("1100", view.getModel().getValue("thisprepaydeduction", 0));
        assertAmount("30", view.getModel().getValue("thispayableamount", 0));
        // 30 / 1.13 rounded to ten places. compareTo needs this exact value, so a change in scale
        // or rounding fails the test.
        assertAmount("26.5486725664", view.getModel().getValue("thispayableexcltaxamount", 0));
        assertAmount("30", splits.get(0).get("cursplitamt"));
        // Once splits carry the deduction, the row's own deduction field is locked.
        assertFalse(view.getEnable("thisprepaydeduction", 0));
    }

    @Test
    void aRowWithoutAProjectDeductsThePrePaymentOfAnyProject() {
        DynamicObject shared = TestData.save("pmas_project", "number", "P2");
        DynamicObject budgetE = budget("E", shared, "OUT", true);
        // This contract has multipartsettlement set and no project. Its budget item comes from the
        // contract budget row below, under project P2.
        DynamicObject multiPart = TestData.save("pmct_outcontract", "billname", "K3", "multipartsettlement", true);
        TestData.save("pmbs_contractbudget", "contract", multiPart, "budgetitem", budgetE);
        // An audited prepayment of 500 on P2's item E, which the new row may deduct even though
        // that row has no project.
        DynamicObject prePayment = TestData.row(TestData.create("pmct_paymentapply", "billstatus", "C", "org", org),
                "entryentity", "entrycontract", multiPart, "contpro", shared, "paymenttype", "prepayment", "applyoftaxamount", 500);
        split(prePayment, budgetE, false, 500);
        DynamicObject row = TestData.row(bill, "entryentity", "entrycontract", multiPart, "contcurrency", currency,
                "paymenttype", "progress", "applyoftaxamount", 800, "thispayableamount", 800);
        TestData.row(row, "payapplysplitentry", "bugdetitem", budgetE, "cursplitamt", 800);
        FormView view = open();
        // Rows 0 and 1 come from setUp, so the new contract row is index 2.
        grid(view, "entryentity").selectRows(2);
        view.invokeOperation("prepaydeduction");
        view.closeForm(view.getLastShownForm(), Map.of(budgetE.getPkValue(), new BigDecimal("500")));

        // The split entity shown belongs to row 2. Its new split at index 1 takes the full 500.
        assertAmount("500", view.getModel().getEntryEntity("payapplysplitentry").get(1).get("cursplitamt"));
        assertAmount("500", view.getModel().getValue("thisprepaydeduction", 2));
    }

    @Test
    void aSplitAboveTheRemainingDeductibleAmountIsCutBack() {
        FormView view = openDeducted();
        // 800 is more than A's remaining 700. The value is cut back to 700 with a tip, and the
        // deduction stays 700 + 400 = 1100.
        view.getModel().setValue("cursplitamt", new BigDecimal("800"), 1);
        assertEquals("预算项：A的“本次合同支付请款分摊金额”汇总值不可大于该预算项的“剩余可抵扣金额”700.00，请重新输入。",
                view.getTips().get(0));
        assertAmount("700", view.getModel().getValue("cursplitamt", 1));
        assertAmount("1100", view.getModel().getValue("thisprepaydeduction", 0));

        view.getModel().setValue("cursplitamt", new BigDecimal("500"), 1);
        // 500 is within the limit, so no second tip is added.
        assertEquals(1, view.getTips().size());
        // 500 + 400 = 900 deducted, so payable = 1130 - 900 = 230.
        assertAmount("900", view.getModel().getValue("thisprepaydeduction", 0));
        assertAmount("230", view.getModel().getValue("thispayableamount", 0));
    }

    @Test
    void choosingABudgetItemFillsItsAmounts() {
        TestData.save("pmct_contractlist", "contract", contract, "budgetitem", budgetA, "lstoftaxamount", 600);
        TestData.save("pmct_contractlist", "contract", contract, "budgetitem", budgetA, "lstoftaxamount", 400);
        TestData.save("pmct_contractlist", "contract", contract, "budgetitem", budgetB, "lstoftaxamount", 2000);
        // This listing row has no contract, so its 999 is not counted.
        TestData.save("pmct_contractlist", "budgetitem", budgetA, "lstoftaxamount", 999);
        DynamicObject settle = TestData.create("pmct_outcontract_settle", "contract", contract, "billstatus", "C");
        TestData.row(settle, "itementry", "paybudgetitem", budgetA, "oftaxamount", 800);
        TestData.row(settle, "itementry", "paybudgetitem", budgetB, "oftaxamount", 100);
        TestData.save(settle);
        // The draft settlement's 50 on A is not counted; only the audited 800 is.
        DynamicObject draftSettle = TestData.create("pmct_outcontract_settle", "contract", contract, "billstatus", "A");
        TestData.row(draftSettle, "itementry", "paybudgetitem", budgetA, "oftaxamount", 50);
        TestData.save(draftSettle);
        FormView view = open();
        grid(view, "entryentity").selectRows(0);
        // The new split row goes under the selected contract row, and its index is used for the
        // field edits below.
        int splitRow = view.getModel().createNewEntryRow("payapplysplitentry");

        view.getModel().setValue("bugdetitem", budgetA.getPkValue(), splitRow);
        // contract 600 + 400 from its listing; settled 800 (audited only); paid 1000 + 200 on other audited bills
        assertAmount("1000", view.getModel().getValue("contractamount", splitRow));
        assertAmount("800", view.getModel().getValue("settledamount", splitRow));
        assertAmount("1200", view.getModel().getValue("payedamount", splitRow));
        // 700 is the same figure as A's remaining deductible amount in the first test (1000 -
        // 300).
        assertAmount("700", view.getModel().getValue("cursplitamt", splitRow));

        // Clearing the item resets its filled amounts to 0.
        view.getModel().setValue("bugdetitem", null, splitRow);
        assertAmount("0", view.getModel().getValue("contractamount", splitRow));
        assertAmount("0", view.getModel().getValue("cursplitamt", splitRow));
    }

    @Test
    void newSplitEntryNeedsOneContractRow() {
        FormView view = openDeducted();
        grid(view, "entryentity").selectRows(0, 1);
        // With two contract rows selected, no split row is added and the one-contract-row tip is
        // shown.
        assertFalse(view.invokeOperation("newsplitentry").isSuccess());
        assertEquals("请选择一条合同付款信息记录。", view.getTips().get(0));

        grid(view, "entryentity").selectRows(0);
        assertTrue(view.invokeOperation("newsplitentry").isSuccess());
        // 3 splits from openDeducted + 1 new = 4, and the new row at index 3 becomes the current
        // row.
        assertEquals(4, view.getModel().getEntryEntity("payapplysplitentry").size());
        assertEquals(3, view.getModel().getEntryCurrentRowIndex("payapplysplitentry"));
        assertTrue(view.close());
        assertFalse(view.getEnable("thisprepaydeduction", 0));
        // The ordinary split at 0 keeps its budget item editable. The prepayment split at 2 has it
        // locked.
        assertTrue(view.getEnable("bugdetitem", 0));
        assertFalse(view.getEnable("bugdetitem", 2));
    }

    @Test
    void deleteSplitEntryLowersTheDeduction() {
        FormView view = openDeducted();
        grid(view, "entryentity").selectRows(0);
        grid(view, "payapplysplitentry").selectRows(2);
        // Deletes B's 400 prepayment split under the selected contract row.
        view.invokeOperation("deletesplitentry");
        // 1100 - 400 = 700, payable 1130 - 700 = 430
        assertAmount("700", view.getModel().getValue("thisprepaydeduction", 0));
        assertAmount("430", view.getModel().getValue("thispayableamount", 0));
        // 3 - 1 = 2 splits remain.
        assertEquals(2, view.getModel().getEntryEntity("payapplysplitentry").size());
    }

    @Test
    void prePayDeductionDetailGetsTheRowsValues() {
        FormView view = openDeducted();
        view.invokeOperation("prepaydeductiondetail");
        // Without a selected contract row, no detail form opens and a select-a-row tip is shown.
        assertEquals("请选择需要查看预付款抵扣详情的合同付款信息行。", view.getTips().get(0));

        grid(view, "entryentity").selectRows(0);
        view.invokeOperation("prepaydeductiondetail");
        FormShowParameter detail = view.getLastShownForm();
        assertEquals("pmct_prepaydetail", detail.getFormId());
        assertEquals(contract.getPkValue(), detail.getCustomParam("contract"));
        assertEquals(project.getPkValue(), detail.getCustomParam("project"));
        assertEquals(currency.getPkValue(), detail.getCustomParam("contractcurrency"));
        assertEquals(org.getPkValue(), detail.getCustomParam("org"));
        assertEquals("progress", detail.getCustomParam("paymenttype"));
        // billstatus comes from the bill header (draft A), the other parameters from the selected
        // row, and contractamount from the row's 5000 total.
        assertEquals("A", detail.getCustomParam("billstatus"));
        assertAmount("5000", detail.getCustomParam("contractamount"));
        assertAmount("1100", detail.getCustomParam("thisprepaydeduction"));
    }

    @Test
    void budgetItemPickerShowsTheRightProjectsBudgetItems() {
        budget("C", project, "OUT", false);
        budget("D", project, "IN", true);
        DynamicObject shared = TestData.save("pmas_project", "number", "P2");
        DynamicObject budgetE = budget("E", shared, "OUT", true);
        DynamicObject multiPart = TestData.save("pmct_outcontract", "billname", "K3", "multipartsettlement", true);
        TestData.save("pmbs_contractbudget", "contract", multiPart, "budgetitem", budgetE);
        DynamicObject noProject = TestData.save("pmct_outcontract", "billname", "K4");
        TestData.row(bill, "entryentity", "entrycontract", multiPart);
        TestData.row(bill, "entryentity", "entrycontract", noProject);
        FormView view = open();

        grid(view, "entryentity").selectRows(0);
        // names keeps the picker's order, so the expected list also fixes the order A, B.
        assertEquals(List.of("A", "B"), names(view.openF7("bugdetitem", 0)));
        grid(view, "entryentity").selectRows(2);
        assertEquals(List.of("E"), names(view.openF7("bugdetitem", 0)));
        grid(view, "entryentity").selectRows(3);
        assertNull(view.openF7("bugdetitem", 0));
        assertEquals("没有项目预算项，无法新增。", view.getTips().get(0));
    }

    private static List<String> names(List<DynamicObject> budgets) {
        return budgets.stream().map(b -> b.getString("name")).collect(Collectors.toList());
    }
}
