/*
 * Exercises PaymentApplyEditPlugin through a simulated bill form backed by TestData records that
 * setUp rebuilds before each test: one org, a 13% tax rate, a period covering the current month,
 * two projects, two suppliers and five outgoing-payment contracts that differ in status,
 * direction, org and project. Each test opens a payment-application form with the plugin, drives
 * it through field edits, operations, pickers and confirm answers, and asserts the computed entry
 * amounts, enablement, tips and shown forms. The audited earlier application, the contract budget
 * lines and the monthly fund plan saved in setUp feed the prepayment deduction, budget split and
 * plan amounts that several tests check by hand-traced numbers.
 */
package kd.pmgt.pmct.formplugin.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.pmgt.pmct.TestData;

class PaymentApplyEditPluginTest {
    /**
     * First day of the current month; the period, the pay-plan dates and the fund-plan lines are
     * all placed relative to it, so results don't depend on the day the tests run.
     */
    private static final LocalDate MONTH = LocalDate.now().withDayOfMonth(1);
    /**
     * Reassigned in setUp before every test, so no test sees records or edits left by another.
     */
    private DynamicObject org, cny, rate, period, pro1, pro2, s1, s2, running, k1, k2, b1, b2, b3;

    @BeforeEach
    void setUp() {
        // Clears the in-memory store first; every record saved below gets a fresh primary key for
        // this test.
        TestData.reset();
        org = TestData.save("bos_org", "name", "O1");
        cny = TestData.save("bd_currency", "name", "CNY", "sign", "¥", "amtprecision", 2);
        rate = TestData.save("bd_taxrate", "name", "13%", "taxrate", 13);
        period = TestData.save("bd_period", "name", "this", "begindate", date(MONTH), "enddate", date(MONTH.plusMonths(1).minusDays(1)));
        pro1 = TestData.save("pmas_project", "name", "P1", "org", org);
        pro2 = TestData.save("pmas_project", "name", "P2", "org", org);
        // S1's bank rows are added before the save; only the second row is flagged default, so a
        // bank account of A-2 proves the default flag wins over row order.
        s1 = TestData.create("bd_supplier", "name", "S1");
        TestData.row(s1, "entry_bank", "bankaccount", "A-1");
        TestData.row(s1, "entry_bank", "bankaccount", "A-2", "isdefault_bank", true);
        TestData.save(s1);
        s2 = TestData.save("bd_supplier", "name", "S2");
        running = TestData.save("pmbs_contractstatus", "number", "RUNNING");
        // Closed contracts should be left out of the contract picker, which is why this status is
        // kept only locally.
        DynamicObject closed = TestData.save("pmbs_contractstatus", "number", "CLOSED");
        k1 = contract("K1", org, "OUT", running, pro1);
        // The first plan line falls on day 15 of the month, inside the period; the second falls a
        // month later, outside it, which is what the auto-fetch test relies on.
        TestData.row(k1, "outcontpayplanentry", "planpaytime", date(MONTH.plusDays(14)), "paytype", "progress", "payamount", 1130, "paypercent", 30);
        TestData.row(k1, "outcontpayplanentry", "planpaytime", date(MONTH.plusMonths(1)), "paytype", "progress", "payamount", 500);
        TestData.save(k1);
        // K2 has no project and is flagged multi-party, separate-pay and multi-contract, so its
        // row gets its project and party B chosen per row rather than from the contract.
        k2 = contract("K2", org, "OUT", running, null);
        k2.set("multipartsettlement", true);
        k2.set("multipaytype", "separatepay");
        k2.set("ismulticontract", true);
        TestData.save(k2);
        // K3 (closed), K4 (incoming direction) and K5 (another org) are saved only so the picker
        // tests can show they are filtered out.
        contract("K3", org, "OUT", closed, pro1);
        contract("K4", org, "IN", running, pro1);
        contract("K5", TestData.save("bos_org", "name", "O2"), "OUT", running, pro1);
        b1 = TestData.save("pmas_projectbudget", "name", "B1", "project", pro1);
        b2 = TestData.save("pmas_projectbudget", "name", "B2", "project", pro1);
        b3 = TestData.save("pmas_projectbudget", "name", "B3", "project", pro2);
        // Budget lines split K1's amounts 6000/4000 between B1 and B2; their payapplyauditamtex
        // values 1200 and 800 are the already-applied amounts the split rows add this bill's share
        // to.
        TestData.save("pmbs_contractbudget", "contract", k1, "budgetitem", b1, "contractauditamtex", 6000, "settleauditamtex", 3600, "payapplyauditamtex", 1200);
        TestData.save("pmbs_contractbudget", "contract", k1, "budgetitem", b2, "contractauditamtex", 4000, "settleauditamtex", 2400, "payapplyauditamtex", 800);
        TestData.save("pmbs_contractbudget", "contract", k2, "budgetitem", b3, "contractauditamtex", 9000);
        // 本合同已审核的预付款 1000，其他单据已抵扣 300：剩余可抵扣 700
        DynamicObject prepaid = TestData.create("pmct_paymentapply", "billstatus", "C", "org", org, "period", period);
        TestData.row(prepaid, "entryentity", "entrycontract", k1, "contpro", pro1, "paymenttype", "prepayment", "applyoftaxamount", 1000);
        TestData.row(prepaid, "entryentity", "entrycontract", k1, "contpro", pro1, "thisprepaydeduction", 300);
        TestData.save(prepaid);
        // Audited monthly fund plan for P1 in this period, with 100 planned for K2 and 3000 for
        // K1.
        DynamicObject plan = TestData.create("pmct_monthlyfundplan", "billstatus", "C", "org", org, "period", period, "project", pro1);
        TestData.row(plan, "outcontractplanentity", "outcontract", k2, "outperiodplanamt", 100);
        TestData.row(plan, "outcontractplanentity", "outcontract", k1, "outperiodplanamt", 3000);
        TestData.save(plan);
    }

    /**
     * Converts a LocalDate to a Date at midnight in the JVM's default zone, matching how the
     * period bounds are stored.
     */
    private static Date date(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Saves an audited contract with fixed totals: 10000 total, 6000 settled, 2000 paid and 5000
     * invoiced, payrate 80, S1 as party B and S2 as the other party, so most expected amounts
     * below are derived from these numbers.
     */
    private DynamicObject contract(String name, DynamicObject contractOrg, String direction, DynamicObject status, DynamicObject project) {
        DynamicObject c = TestData.create("pmct_outcontract", "billname", name, "billstatus", "C", "paydirection", direction,
                "org", contractOrg, "contractstatus", status, "project", project, "currency", cny, "taxrate", rate, "lsttaxrate", rate,
                "payrate", 80, "partb", s1, "otherpart", List.of(s2), "totaloftaxamount", 10000, "totalsettleoftaxamount", 6000,
                "totalrealoftaxamount", 2000, "totalinvoiceoftaxamount", 5000);
        return TestData.save(c);
    }

    /**
     * Opens a new, unsaved bill with the plugin and sets org then project, the header fields the
     * contract picker and auto-fetch filter on.
     */
    private FormView newBill(DynamicObject project) {
        FormView view = FormView.openBill("pmct_paymentapply", null, new PaymentApplyEditPlugin());
        view.getModel().setValue("org", org);
        view.getModel().setValue("project", project);
        return view;
    }

    /**
     * Runs the selectcontract operation and answers the picker it shows with the given contracts,
     * so rows are filled exactly as a user selection would fill them; passing the same contract
     * twice yields two rows.
     */
    private FormView withContracts(DynamicObject project, DynamicObject... contracts) {
        FormView view = newBill(project);
        assertTrue(view.invokeOperation("selectcontract").isSuccess());
        Object[] pks = java.util.Arrays.stream(contracts).map(DynamicObject::getPkValue).toArray();
        view.closeForm(view.getLastShownForm(), ListSelectedRowCollection.of(pks));
        return view;
    }

    /**
     * Returns the value unconverted, so it only works for fields the model holds as BigDecimal.
     */
    private static BigDecimal dec(IDataModel model, String field, int row) {
        return (BigDecimal) model.getValue(field, row);
    }

    /**
     * Compares by compareTo so scale differences such as 4000 versus 4000.00 don't fail, and
     * reports both values on mismatch.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    @Test
    void selectContractFillsOneRowPerContract() {
        FormView view = newBill(pro1);
        assertTrue(view.invokeOperation("selectcontract").isSuccess());
        FormShowParameter picker = view.getLastShownForm();
        // Reads the records the picker list would show; under P1 only K1 survives the filters on
        // status, direction, org and project, K2 being excluded because it has no project.
        List<String> offered = FormView.listRecords((ListShowParameter) picker).stream()
                .map(c -> c.getString("billname")).sorted().collect(Collectors.toList());
        assertEquals(List.of("K1"), offered);
        view.closeForm(picker, ListSelectedRowCollection.of(k1.getPkValue()));

        IDataModel m = view.getModel();
        // 手算：结算 6000 − 已付 2000 = 本次申请 4000；剩余可抵扣 1000 − 300 = 700；应付 4000 − 700 = 3300
        assertEquals(pro1.getPkValue(), ((DynamicObject) m.getValue("contpro", 0)).getPkValue());
        assertAmount("4000", m.getValue("applyoftaxamount", 0));
        // 4000 / 1.13 gives the untaxed 3539.8230088496, and the tax is the remainder 4000 −
        // 3539.8230088496.
        assertAmount("3539.8230088496", m.getValue("applyamount", 0));
        assertAmount("460.1769911504", m.getValue("applytaxamount", 0));
        assertAmount("700", m.getValue("thisprepaydeduction", 0));
        assertAmount("3300", m.getValue("thispayableamount", 0));
        // The untaxed payable is the taxed payable divided by the rate factor: 3300 / 1.13 =
        // 2920.3539823009.
        assertAmount("2920.3539823009", m.getValue("thispayableexcltaxamount", 0));
        // Unpaid is settled minus paid, 6000 − 2000; uninvoiced on the next line is invoiced minus
        // paid, 5000 − 2000.
        assertAmount("4000", m.getValue("totalunpaidoftaxamount", 0));
        assertAmount("3000", m.getValue("totaluninvoicetaxamount", 0));
        assertAmount("33.3333", m.getValue("endpaymentrate", 0));
        // The expected 3000 equals the K1 line of the audited monthly fund plan saved in setUp.
        assertAmount("3000", m.getValue("amount", 0));
        assertAmount("3300", m.getValue("payableamount"));
        assertAmount("4000", m.getValue("sumamount"));
        // The account comes from the supplier row flagged default, not the first bank row.
        assertEquals("A-2", m.getValue("bankaccount", 0));
        assertEquals(Boolean.FALSE, view.getEnable("contpartb", 0));
        assertEquals(Boolean.FALSE, view.getEnable("contpro", 0));
        // The split rows follow K1's two budget lines; B1 takes the whole payable of 3300, and
        // each row's cumulative applied amount is its prior audited amount plus this share: 1200 +
        // 3300 = 4500 for B1 and 800 + 0 for B2.
        DynamicObjectCollection split = m.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("payapplysplitentry");
        assertEquals(2, split.size());
        assertEquals("B1", split.get(0).getDynamicObject("bugdetitem").getString("name"));
        assertAmount("3300", split.get(0).getBigDecimal("cursplitamt"));
        assertAmount("4500", split.get(0).getBigDecimal("totalpayapplyamt"));
        assertAmount("800", split.get(1).getBigDecimal("totalpayapplyamt"));
    }

    @Test
    void newBillDefaultsAndClosingPastDraft() {
        // The current user's id is 1 in the simulated context, so this user becomes the default
        // applicant.
        DynamicObject user = TestData.save("bos_user", "id", 1L, "name", "U1");
        FormView view = FormView.openBill("pmct_paymentapply", null, new PaymentApplyEditPlugin());
        IDataModel m = view.getModel();
        assertTrue(m.getValue("bizdate") instanceof Date);
        assertEquals(user.getPkValue(), ((DynamicObject) m.getValue("person")).getPkValue());
        assertEquals(period.getPkValue(), ((DynamicObject) m.getValue("period")).getPkValue());
        // The approval pane starts folded on a new bill that has no approval records.
        assertTrue(((SplitContainer) view.getControl("splitcontainerap")).isFolded(SplitDirection.right));
        m.setValue("org", org);
        // A new bill with only the org changed closes without a prompt; after submit and a later
        // edit, close is refused.
        assertTrue(view.close());
        view.invokeOperation("submit");
        m.setValue("sumamount", 5);
        assertFalse(view.close());
    }

    @Test
    void bindingSetsEnablementGreyCellsTaskStatusAndFooter() {
        DynamicObject task = TestData.save("pmbs_task", "name", "T1", "completionstatus", "done");
        DynamicObject payItem = TestData.save("pmbs_contractpayitem", "contract", k1, "nodesettingsource", "pmbs_task", "nodesetting", task);
        DynamicObject bill = TestData.create("pmct_paymentapply", "billstatus", "A", "org", org, "period", period);
        DynamicObject row = TestData.row(bill, "entryentity", "entrycontract", k1, "contpro", pro1, "payitem", payItem, "contcurrency", cny);
        // Two prepayment split rows (300 and 200) and one ordinary row (999); the footer below
        // totals only the prepayment rows.
        TestData.row(row, "payapplysplitentry", "bugdetitem", b1, "prepaysplit", true, "deductibleamount", 300);
        TestData.row(row, "payapplysplitentry", "bugdetitem", b2, "prepaysplit", true, "deductibleamount", 200);
        TestData.row(row, "payapplysplitentry", "bugdetitem", b1, "deductibleamount", 999);
        TestData.row(bill, "entryentity", "entrycontract", k2, "paymenttype", "prepayment");
        FormView view = FormView.openBill("pmct_paymentapply", TestData.save(bill).getPkValue(), new PaymentApplyEditPlugin());

        // Row 0 is a single-project contract, so its project is locked; row 1 is the
        // multi-contract K2, where the project stays editable.
        assertEquals(Boolean.FALSE, view.getEnable("contpro", 0));
        assertEquals(Boolean.TRUE, view.getEnable("contpro", 1));
        assertEquals(Boolean.FALSE, view.getEnable("contpartb", 0));
        // Null means the plugin set no enablement at all for that cell, unlike the explicit FALSE
        // on row 0.
        assertNull(view.getEnable("contpartb", 1));
        assertEquals(Boolean.FALSE, view.getEnable("paymenttype", 0));
        assertEquals(Boolean.TRUE, view.getEnable("paymenttype", 1));
        assertEquals(Boolean.FALSE, view.getEnable("thisprepaydeduction", 0));
        assertEquals(Boolean.FALSE, view.getEnable("thisprepaydeduction", 1));
        // Only row 1, the K2 prepayment row, gets styled cells, and only for these three
        // cumulative fields, in this order.
        assertEquals(List.of("1:totaloftaxamount", "1:totalinvoiceoftaxamount", "1:totaluninvoicetaxamount"),
                ((EntryGrid) view.getControl("entryentity")).getCellStyles().stream()
                        .map(c -> c.getRow() + ":" + c.getFieldKey()).collect(Collectors.toList()));
        // The task status is read through the row's pay item, whose node setting points at the
        // task record.
        assertEquals("done", view.getModel().getValue("taskcompletestatus", 0));
        // 300 + 200 from the prepayment split rows, formatted with the currency sign and its
        // two-decimal precision.
        assertEquals("¥500.00", ((EntryGrid) view.getControl("payapplysplitentry")).getFloatButtomData().get("deductibleamount"));
    }

    @Test
    void autoFetchTakesThePlanLinesInsideThePeriod() {
        FormView view = newBill(null);
        // Without a project the operation fails with a single tip and adds no rows.
        assertFalse(view.invokeOperation("autofetch").isSuccess());
        assertEquals(List.of("请选择项目。"), view.getTips());
        view.getModel().setValue("project", pro1);
        assertTrue(view.invokeOperation("autofetch").isSuccess());
        IDataModel m = view.getModel();
        // Only the plan line dated inside the bill's period is fetched; its payamount and
        // paypercent become the taxed amount and end payment rate.
        assertEquals(1, m.getEntryRowCount("entryentity"));
        assertEquals("progress", m.getValue("paymenttype", 0));
        assertAmount("1130", m.getValue("applyoftaxamount", 0));
        assertAmount("1130", m.getValue("amount", 0));
        assertAmount("30", m.getValue("endpaymentrate", 0));
        assertAmount("13", m.getValue("conttaxrate", 0));
        assertAmount("4000", m.getValue("totalunpaidoftaxamount", 0));
        assertAmount("1130", m.getValue("sumamount"));
    }

    @Test
    void rowAmountsFollowEachEdit() {
        FormView view = withContracts(pro1, k1);
        IDataModel m = view.getModel();
        // 2260 / 1.13 = 2000 untaxed with 260 tax; payable is 2260 − 700 deduction = 1560, and its
        // untaxed part is 1560 / 1.13.
        m.setValue("applyoftaxamount", 2260, 0);
        assertAmount("2000", m.getValue("applyamount", 0));
        assertAmount("260", m.getValue("applytaxamount", 0));
        assertAmount("1560", m.getValue("thispayableamount", 0));
        assertAmount("1380.5309734513", m.getValue("thispayableexcltaxamount", 0));
        assertAmount("71", m.getValue("endpaymentrate", 0));
        assertAmount("2260", m.getValue("sumamount"));
        assertAmount("1560", m.getValue("payableamount"));
        DynamicObjectCollection split = m.getEntryEntity("payapplysplitentry");
        assertAmount("1560", split.get(0).getBigDecimal("cursplitamt"));

        // Editing the untaxed amount leaves the taxed amount fixed: tax = 2260 − 1900 = 360 and
        // untaxed payable = 1900 − 700 = 1200.
        m.setValue("applyamount", 1900, 0);
        assertAmount("360", m.getValue("applytaxamount", 0));
        assertAmount("1200", m.getValue("thispayableexcltaxamount", 0));
        assertAmount("1560", m.getValue("entryunpayamount", 0));
        // Editing the tax works the other way: untaxed = 2260 − 300 = 1960 and untaxed payable =
        // 1960 − 700 = 1260.
        m.setValue("applytaxamount", 300, 0);
        assertAmount("1960", m.getValue("applyamount", 0));
        assertAmount("1260", m.getValue("thispayableexcltaxamount", 0));
        // A new rate recomputes from the taxed amount: 2260 / 1.06 = 2132.075472, tax 127.924528.
        m.setValue("taxrate", TestData.save("bd_taxrate", "taxrate", 6), 0);
        assertAmount("2132.075472", m.getValue("applyamount", 0));
        assertAmount("127.924528", m.getValue("applytaxamount", 0));

        // An extra prepayment split row is added first so the check on split size shows switching
        // to prepayment keeps existing split rows.
        TestData.row(m.getEntryRowEntity("entryentity", 0), "payapplysplitentry", "bugdetitem", b2, "prepaysplit", true);
        // On a prepayment row the untaxed amount equals the taxed 2260, the deduction drops to 0
        // and the full amount becomes payable.
        m.setValue("paymenttype", "prepayment", 0);
        assertAmount("2260", m.getValue("applyamount", 0));
        assertAmount("2260", m.getValue("thispayableamount", 0));
        assertAmount("0", m.getValue("thisprepaydeduction", 0));
        assertAmount("2260", m.getValue("payableamount"));
        assertEquals(2, split.size());
        assertEquals(Boolean.FALSE, view.getEnable("thisprepaydeduction", 0));
    }

    @Test
    void deductionIsCappedAtTheContractsRemainingAmount() {
        FormView view = withContracts(pro1, k1, k1);
        IDataModel m = view.getModel();
        // K1's remaining 700 goes entirely to the first row, leaving nothing for the duplicate
        // row.
        assertAmount("700", m.getValue("thisprepaydeduction", 0));
        assertAmount("0", m.getValue("thisprepaydeduction", 1));
        ((EntryGrid) view.getControl("entryentity")).entryRowClick(1);
        m.setValue("thisprepaydeduction", 500, 1);
        // The summed deduction across K1's rows may not exceed the remaining 700; row 0 already
        // uses it all, so 500 on row 1 is rejected and reset to 0.
        assertEquals(List.of("【合同：K1，项目：P1】的“剩余可抵扣金额”为“¥0.00”，“本次预付款抵扣”汇总值不可大于“剩余可抵扣金额”。"), view.getTips());
        assertAmount("0", m.getValue("thisprepaydeduction", 1));
        assertAmount("4000", m.getValue("thispayableamount", 1));
        // Header payable is the sum of row payables: 3300 + 4000 = 7300.
        assertAmount("7300", m.getValue("payableamount"));
        // Row 1 keeps the focus: row 0's payable comes from its own taxed amount.
        m.setValue("applyoftaxamount", 3000, 1);
        m.setValue("thisprepaydeduction", 200, 0);
        assertAmount("200", m.getValue("thisprepaydeduction", 0));
        // Row 0's payable is its taxed 4000 minus the new 200 deduction.
        assertAmount("3800", m.getValue("thispayableamount", 0));
    }

    @Test
    void headerChangesClearRowsOrRestoreTheOldValue() {
        FormView view = withContracts(pro1, k1);
        IDataModel m = view.getModel();
        m.setValue("project", pro2);
        // Changing the project with rows present asks for confirmation; answering No restores the
        // old project and keeps the rows.
        assertEquals("切换或清除项目会清空现有项目的“合同付款信息”，是否继续？", view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(pro1.getPkValue(), ((DynamicObject) m.getValue("project")).getPkValue());
        assertEquals(1, m.getEntryRowCount("entryentity"));

        DynamicObject next = TestData.save("bd_period", "name", "next");
        m.setValue("period", next);
        // For the period the Yes answer clears the rows and keeps the new value.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, m.getEntryRowCount("entryentity"));
        assertEquals(next.getPkValue(), ((DynamicObject) m.getValue("period")).getPkValue());

        view = withContracts(pro1, k1);
        // Changing the org clears the rows with no confirm answer given.
        view.getModel().setValue("org", TestData.save("bos_org", "name", "O3"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void multiPartRowTakesItsAmountsFromTheChosenProject() {
        // Settlement, payment register and claimed invoice for K2 under P2 and S1 supply the
        // per-project, per-party totals the row takes once P2 is chosen.
        TestData.save("pmct_outcontract_settle", "billstatus", "C", "org", org, "period", period, "contract", k2, "project", pro2,
                "contpartb", s1, "totalsettleoftaxamount", 5000);
        DynamicObject register = TestData.create("pmct_paymentregister", "billstatus", "C", "org", org, "period", period);
        TestData.row(register, "entryentity", "entrycontract", k2, "contpro", pro2, "contpartb", s1, "thispaymentoftaxamount", 1500);
        TestData.save(register);
        TestData.save("pmct_ininvoice", "billstatus", "C", "isclaimed", true, "contract", k2, "contpartb", s1, "totaloftaxamount", 2000);
        FormView view = newBill(null);
        view.invokeOperation("selectcontract");
        // With no header project, K2 is offered as well as K1.
        assertEquals(List.of("K1", "K2"), FormView.listRecords((ListShowParameter) view.getLastShownForm()).stream()
                .map(c -> c.getString("billname")).sorted().collect(Collectors.toList()));
        view.closeForm(view.getLastShownForm(), ListSelectedRowCollection.of(k2.getPkValue()));
        IDataModel m = view.getModel();
        assertNull(m.getValue("contpro", 0));
        assertEquals(Boolean.TRUE, view.getEnable("contpro", 0));
        assertEquals(Boolean.TRUE, view.getEnable("contpartb", 0));
        // The project picker for the K2 row offers only P2.
        assertEquals(List.of("P2"), view.openF7("contpro", 0).stream().map(p -> p.getString("name")).collect(Collectors.toList()));

        m.setValue("contpro", pro2, 0);
        // Choosing a project asks for confirmation; No leaves the project empty.
        view.answerConfirm(MessageBoxResult.No);
        assertNull(m.getValue("contpro", 0));
        m.setValue("contpro", pro2, 0);
        view.answerConfirm(MessageBoxResult.Yes);
        assertAmount("5000", m.getValue("totalsettleoftaxamount", 0));
        assertAmount("1500", m.getValue("totalrealoftaxamount", 0));
        // Taxed amount is settled minus paid, 5000 − 1500; uninvoiced is invoiced minus paid, 2000
        // − 1500 = 500.
        assertAmount("3500", m.getValue("applyoftaxamount", 0));
        assertAmount("500", m.getValue("totaluninvoicetaxamount", 0));
        DynamicObjectCollection split = m.getEntryEntity("payapplysplitentry");
        assertEquals(1, split.size());
        assertEquals("B3", split.get(0).getDynamicObject("bugdetitem").getString("name"));
        // The split has one row, the budget line linked to K2, taking the whole 3500.
        assertAmount("3500", split.get(0).getBigDecimal("cursplitamt"));

        m.setValue("contpartb", null, 0);
        // Clearing party B is refused with a tip and the old supplier is put back.
        assertEquals(List.of("该字段为必填字段，不能清空。"), view.getTips());
        assertEquals(s1.getPkValue(), ((DynamicObject) m.getValue("contpartb", 0)).getPkValue());
        m.setValue("contpartb", s2, 0);
        assertAmount("0", m.getValue("totalsettleoftaxamount", 0));
        assertAmount("0", m.getValue("applyoftaxamount", 0));
        // S2 has no settlements under P2 and no bank rows, so the amounts drop to 0 and the
        // account is emptied.
        assertEquals("", m.getValue("bankaccount", 0));
    }

    @Test
    void operationsRefreshRowTotalsAndWarn() {
        FormView view = withContracts(pro1, k1);
        assertTrue(view.invokeOperation("save").isSuccess());
        // Saving unchanged totals gives no tip.
        assertTrue(view.getTips().isEmpty());
        k1.set("totalsettleoftaxamount", 7000);
        TestData.save(k1);
        view.invokeOperation("submit");
        // After K1's settled amount changes in storage, submit reloads the contract totals and
        // warns once naming the contract.
        assertEquals(List.of("“合同付款信息”中合同“K1”的累计金额有变动，请注意调整“本次支付请款含税金额”。"), view.getTips());
        assertAmount("7000", view.getModel().getValue("totalsettleoftaxamount", 0));
        // Unpaid becomes 7000 − 2000 = 5000.
        assertAmount("5000", view.getModel().getValue("totalunpaidoftaxamount", 0));
        view.invokeOperation("audit");
        // Audit adds no further tip.
        assertEquals(1, view.getTips().size());
        // 已审核的本单分摊 3300 已计入预算项 B1 的已付款 4500，反审核时按不含本单重算
        DynamicObject budget = BusinessDataServiceHelper.loadSingle("pmbs_contractbudget", "payapplyauditamtex",
                new QFilter[]{new QFilter("budgetitem", "=", b1.getPkValue())});
        budget.set("payapplyauditamtex", 4500);
        TestData.save(budget);
        view.invokeOperation("unaudit");
        // Unaudit recomputes the paid amount without this bill's share: 4500 − 3300 = 1200, and
        // returns the bill to status A.
        assertAmount("1200", view.getModel().getEntryEntity("payapplysplitentry").get(0).getBigDecimal("payedamount"));
        assertEquals("A", view.getModel().getValue("billstatus"));
    }

    @Test
    void auditedBillPushesListsBankChangesTracksUpAndRefreshes() {
        FormView view = withContracts(pro1, k1);
        view.getModel().setValue("entrylockamount", 3300, 0);
        view.invokeOperation("submit");
        // The three operations fail on a submitted but unaudited bill, one tip each.
        assertFalse(view.invokeOperation("payregister").isSuccess());
        assertFalse(view.invokeOperation("caspaypush").isSuccess());
        assertFalse(view.invokeOperation("bankinfolist").isSuccess());
        assertEquals(3, view.getTips().size());
        view.getTips().clear();
        view.invokeOperation("audit");
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertTrue(view.invokeOperation("payregister").isSuccess());
        // Locked 3300 equals the payable 3300, so payregister succeeds but warns about the limit.
        assertEquals(List.of("K1的“已锁定含税金额”将超出限额。"), view.getTips());
        assertTrue(view.invokeOperation("caspaypush").isSuccess());
        assertTrue(view.invokeOperation("bankinfopush").isSuccess());
        assertTrue(view.invokeOperation("bankinfolist").isSuccess());
        ListShowParameter bankChanges = (ListShowParameter) view.getLastShownForm();
        assertEquals("pmct_bankchange", bankChanges.getBillFormId());
        // The bank-change list is filtered on this bill's primary key.
        assertEquals(pk, bankChanges.getListFilterParameter().getQFilters().get(0).getValue());

        view.invokeOperation("trackup");
        // Index 1 because the payregister warning is still the first tip.
        assertEquals("没有关联数据。", view.getTips().get(1));
        DynamicObject payItem = TestData.save("pmbs_contractpayitem", "contract", k1);
        ConvertServiceHelper.push(null, "pmbs_contractpayitembook", new DynamicObject[]{payItem}, "pmct_paymentapply",
                new DynamicObject[]{view.getModel().getDataEntity()});
        view.invokeOperation("trackup");
        ListShowParameter book = (ListShowParameter) view.getLastShownForm();
        assertEquals("pmbs_contractpayitembook", book.getBillFormId());
        // Once a pay-item book is linked by push, trackup opens that list and passes the org id as
        // a string list in the custom parameter.
        assertEquals(List.of(org.getPkValue().toString()), book.getCustomParam("org"));

        SplitContainer pane = view.getControl("splitcontainerap");
        view.invokeOperation("refresh");
        // Refresh keeps the approval pane folded while there are no approval records, unfolds it
        // once one exists, and a reopened bill starts unfolded.
        assertTrue(pane.isFolded(SplitDirection.right));
        WorkflowServiceHelper.addApprovalRecord(pk.toString(), new IApprovalRecordGroup() { });
        view.invokeOperation("refresh");
        assertFalse(pane.isFolded(SplitDirection.right));
        FormView reopened = FormView.openBill("pmct_paymentapply", pk, new PaymentApplyEditPlugin());
        assertFalse(((SplitContainer) reopened.getControl("splitcontainerap")).isFolded(SplitDirection.right));
    }

    @Test
    void pickersDetailViewsAndRowClick() {
        TestData.save("bos_user", "id", 1L, "name", "U1", "org", org);
        TestData.save("bos_user", "name", "U2", "org", TestData.save("bos_org", "name", "O9"));
        DynamicObject invoice = TestData.save("pmct_ininvoice", "billno", "I1", "org", org);
        TestData.save("pmct_ininvoice", "billno", "I2");
        FormView view = withContracts(pro1, k1, k2);
        // The row's contract picker offers K5 from another org but not the closed K3 or the
        // incoming K4.
        assertEquals(List.of("K1", "K2", "K5"), names(view.openF7("entrycontract", 0), "billname"));
        assertEquals(List.of("S1", "S2"), names(view.openF7("contpartb", 0), "name"));
        assertEquals(List.of("P1"), names(view.openF7("contpro", 0), "name"));
        // The invoice and person pickers offer only records in the bill's org.
        assertEquals(List.of("I1"), names(view.openF7("invoice", 0), "billno"));
        assertEquals(List.of("U1"), names(view.openF7("person", -1), "name"));

        view.viewDetail("entrycontract", 0);
        view.viewDetail("project", -1);
        IDataModel m = view.getModel();
        m.setValue("invoice", invoice, m.createNewEntryRow("subentryentity"));
        view.viewDetail("invoice", 0);
        // Each viewDetail opens the bill form of the referenced record, in call order.
        assertEquals(List.of("pmct_outcontract:" + k1.getPkValue(), "pmas_project:" + pro1.getPkValue(), "pmct_ininvoice:" + invoice.getPkValue()),
                view.getShownForms().stream().map(f -> f.getFormId() + ":" + ((BillShowParameter) f).getPkId()).collect(Collectors.toList()));

        m.setValue("paymenttype", "prepayment", 1);
        EntryGrid grid = view.getControl("entryentity");
        grid.selectRows(1);
        grid.entryRowClick(1);
        // Selecting the prepayment row disables both the row's deduction and the header deduction;
        // selecting row 0 enables them again.
        assertEquals(Boolean.FALSE, view.getEnable("thisprepaydeduction", 1));
        assertEquals(Boolean.FALSE, view.getEnable("prepaydeduction"));
        grid.selectRows(0);
        grid.entryRowClick(0);
        assertEquals(Boolean.TRUE, view.getEnable("thisprepaydeduction", 0));
        assertEquals(Boolean.TRUE, view.getEnable("prepaydeduction"));
    }

    /**
     * Returns the values sorted so assertions don't depend on picker or storage order.
     */
    private static List<String> names(List<DynamicObject> records, String field) {
        return records.stream().map(r -> r.getString(field)).sorted().collect(Collectors.toList());
    }
}
