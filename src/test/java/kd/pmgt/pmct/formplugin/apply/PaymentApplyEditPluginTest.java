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
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.pmgt.pmct.TestData;

class PaymentApplyEditPluginTest {
    private static final LocalDate MONTH = LocalDate.now().withDayOfMonth(1);
    private DynamicObject org, cny, rate, period, pro1, pro2, s1, s2, running, k1, k2, b1, b2, b3;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.save("bos_org", "name", "O1");
        cny = TestData.save("bd_currency", "name", "CNY", "sign", "¥", "amtprecision", 2);
        rate = TestData.save("bd_taxrate", "name", "13%", "taxrate", 13);
        period = TestData.save("bd_period", "name", "this", "begindate", date(MONTH), "enddate", date(MONTH.plusMonths(1).minusDays(1)));
        pro1 = TestData.save("pmas_project", "name", "P1", "org", org);
        pro2 = TestData.save("pmas_project", "name", "P2", "org", org);
        s1 = TestData.create("bd_supplier", "name", "S1");
        TestData.row(s1, "entry_bank", "bankaccount", "A-1");
        TestData.row(s1, "entry_bank", "bankaccount", "A-2", "isdefault_bank", true);
        TestData.save(s1);
        s2 = TestData.save("bd_supplier", "name", "S2");
        running = TestData.save("pmbs_contractstatus", "number", "RUNNING");
        DynamicObject closed = TestData.save("pmbs_contractstatus", "number", "CLOSED");
        k1 = contract("K1", org, "OUT", running, pro1);
        TestData.row(k1, "outcontpayplanentry", "planpaytime", date(MONTH.plusDays(14)), "paytype", "progress", "payamount", 1130, "paypercent", 30);
        TestData.row(k1, "outcontpayplanentry", "planpaytime", date(MONTH.plusMonths(1)), "paytype", "progress", "payamount", 500);
        TestData.save(k1);
        k2 = contract("K2", org, "OUT", running, null);
        k2.set("multipartsettlement", true);
        k2.set("multipaytype", "separatepay");
        k2.set("ismulticontract", true);
        TestData.save(k2);
        contract("K3", org, "OUT", closed, pro1);
        contract("K4", org, "IN", running, pro1);
        contract("K5", TestData.save("bos_org", "name", "O2"), "OUT", running, pro1);
        b1 = TestData.save("pmas_projectbudget", "name", "B1", "project", pro1);
        b2 = TestData.save("pmas_projectbudget", "name", "B2", "project", pro1);
        b3 = TestData.save("pmas_projectbudget", "name", "B3", "project", pro2);
        TestData.save("pmbs_contractbudget", "contract", k1, "budgetitem", b1, "contractauditamtex", 6000, "settleauditamtex", 3600, "payapplyauditamtex", 1200);
        TestData.save("pmbs_contractbudget", "contract", k1, "budgetitem", b2, "contractauditamtex", 4000, "settleauditamtex", 2400, "payapplyauditamtex", 800);
        TestData.save("pmbs_contractbudget", "contract", k2, "budgetitem", b3, "contractauditamtex", 9000);
        // 本合同已审核的预付款 1000，其他单据已抵扣 300：剩余可抵扣 700
        DynamicObject prepaid = TestData.create("pmct_paymentapply", "billstatus", "C", "org", org, "period", period);
        TestData.row(prepaid, "entryentity", "entrycontract", k1, "contpro", pro1, "paymenttype", "prepayment", "applyoftaxamount", 1000);
        TestData.row(prepaid, "entryentity", "entrycontract", k1, "contpro", pro1, "thisprepaydeduction", 300);
        TestData.save(prepaid);
        DynamicObject plan = TestData.create("pmct_monthlyfundplan", "billstatus", "C", "org", org, "period", period, "project", pro1);
        TestData.row(plan, "outcontractplanentity", "outcontract", k2, "outperiodplanamt", 100);
        TestData.row(plan, "outcontractplanentity", "outcontract", k1, "outperiodplanamt", 3000);
        TestData.save(plan);
    }

    private static Date date(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private DynamicObject contract(String name, DynamicObject contractOrg, String direction, DynamicObject status, DynamicObject project) {
        DynamicObject c = TestData.create("pmct_outcontract", "billname", name, "billstatus", "C", "paydirection", direction,
                "org", contractOrg, "contractstatus", status, "project", project, "currency", cny, "taxrate", rate, "lsttaxrate", rate,
                "payrate", 80, "partb", s1, "otherpart", List.of(s2), "totaloftaxamount", 10000, "totalsettleoftaxamount", 6000,
                "totalrealoftaxamount", 2000, "totalinvoiceoftaxamount", 5000);
        return TestData.save(c);
    }

    private FormView newBill(DynamicObject project) {
        FormView view = FormView.openBill("pmct_paymentapply", null, new PaymentApplyEditPlugin());
        view.getModel().setValue("org", org);
        view.getModel().setValue("project", project);
        return view;
    }

    private FormView withContracts(DynamicObject project, DynamicObject... contracts) {
        FormView view = newBill(project);
        assertTrue(view.invokeOperation("selectcontract").isSuccess());
        Object[] pks = java.util.Arrays.stream(contracts).map(DynamicObject::getPkValue).toArray();
        view.closeForm(view.getLastShownForm(), ListSelectedRowCollection.of(pks));
        return view;
    }

    private static BigDecimal dec(IDataModel model, String field, int row) {
        return (BigDecimal) model.getValue(field, row);
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    @Test
    void selectContractFillsOneRowPerContract() {
        FormView view = newBill(pro1);
        assertTrue(view.invokeOperation("selectcontract").isSuccess());
        FormShowParameter picker = view.getLastShownForm();
        List<String> offered = FormView.listRecords((ListShowParameter) picker).stream()
                .map(c -> c.getString("billname")).sorted().collect(Collectors.toList());
        assertEquals(List.of("K1"), offered);
        view.closeForm(picker, ListSelectedRowCollection.of(k1.getPkValue()));

        IDataModel m = view.getModel();
        // 手算：结算 6000 − 已付 2000 = 本次申请 4000；剩余可抵扣 1000 − 300 = 700；应付 4000 − 700 = 3300
        assertEquals(pro1.getPkValue(), ((DynamicObject) m.getValue("contpro", 0)).getPkValue());
        assertAmount("4000", m.getValue("applyoftaxamount", 0));
        assertAmount("3539.8230088496", m.getValue("applyamount", 0));
        assertAmount("460.1769911504", m.getValue("applytaxamount", 0));
        assertAmount("700", m.getValue("thisprepaydeduction", 0));
        assertAmount("3300", m.getValue("thispayableamount", 0));
        assertAmount("2920.3539823009", m.getValue("thispayableexcltaxamount", 0));
        assertAmount("4000", m.getValue("totalunpaidoftaxamount", 0));
        assertAmount("3000", m.getValue("totaluninvoicetaxamount", 0));
        assertAmount("33.3333", m.getValue("endpaymentrate", 0));
        assertAmount("3000", m.getValue("amount", 0));
        assertAmount("3300", m.getValue("payableamount"));
        assertAmount("4000", m.getValue("sumamount"));
        assertEquals("A-2", m.getValue("bankaccount", 0));
        assertEquals(Boolean.FALSE, view.getEnable("contpartb", 0));
        assertEquals(Boolean.FALSE, view.getEnable("contpro", 0));
        DynamicObjectCollection split = m.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("payapplysplitentry");
        assertEquals(2, split.size());
        assertEquals("B1", split.get(0).getDynamicObject("bugdetitem").getString("name"));
        assertAmount("3300", split.get(0).getBigDecimal("cursplitamt"));
        assertAmount("4500", split.get(0).getBigDecimal("totalpayapplyamt"));
        assertAmount("800", split.get(1).getBigDecimal("totalpayapplyamt"));
    }
}
