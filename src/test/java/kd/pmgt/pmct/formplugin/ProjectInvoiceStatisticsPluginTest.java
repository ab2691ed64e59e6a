/*
 * Runs the project invoice statistics form against one project that has input and output invoices
 * in status C and in other statuses, dated January to March 2020, plus one input invoice dated
 * today. A second project sits under another organisation. The tests check four things: the
 * placeholder shown before a project is chosen; the summed fields, bars and balance colours for a
 * period range or quick box; how the period fields and quick boxes clear each other; and what
 * bars, hyperlinks and the project picker open.
 */
package kd.pmgt.pmct.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.pmgt.pmct.TestData;

class ProjectInvoiceStatisticsPluginTest {
    private DynamicObject project;
    private DynamicObject jan;
    private DynamicObject feb;
    private DynamicObject mar;
    /**
     * The output invoice dated 20 February, kept so the hyperlink test can put it in an entry row
     * and expect its id on the opened bill.
     */
    private DynamicObject feb20;

    @BeforeEach
    void setUp() {
        TestData.reset();
        DynamicObject org = TestData.save("bos_org", "name", "O1");
        project = TestData.save("pmas_project", "name", "P1", "org", org);
        // P2 lives under O2, so its 500/65 February input invoice must stay out of every P1 sum,
        // and the project picker must not offer it.
        DynamicObject other = TestData.save("pmas_project", "name", "P2", "org", TestData.save("bos_org", "name", "O2"));
        jan = period(1);
        feb = period(2);
        mar = period(3);
        // Of P1's input invoices, those in status C carry tax 13 (January), 26 (February), 6.5
        // (March) and 1 (today), while the 1000/130 invoice in status A is never counted.
        invoice("pmct_ininvoice", project, "C", date(1, 15), "100", "13");
        invoice("pmct_ininvoice", project, "C", date(2, 10), "200", "26");
        invoice("pmct_ininvoice", project, "A", date(2, 11), "1000", "130");
        invoice("pmct_ininvoice", other, "C", date(2, 12), "500", "65");
        invoice("pmct_ininvoice", project, "C", date(3, 5), "50", "6.5");
        // Dated at run time, so it is the only invoice in the current month and falls after every
        // 2020 period.
        invoice("pmct_ininvoice", project, "C", new Date(), "10", "1");
        // Output invoices in status C are 300/18 on 20 February and 500/30 on 1 March, while the
        // 900/90 invoice in status B stays out of the sums.
        feb20 = invoice("pmct_outinvoice", project, "C", date(2, 20), "300", "18");
        invoice("pmct_outinvoice", project, "C", date(3, 1), "500", "30");
        invoice("pmct_outinvoice", project, "B", date(2, 2), "900", "90");
    }

    private static Date date(int month, int day) {
        // The Date constructor takes years since 1900 and a zero-based month, so 120 gives 2020
        // and date(2, 10) is 10 February 2020 in local time.
        return new Date(120, month - 1, day);
    }

    /**
     * The period's enddate is one second before the next month starts, so February runs from 1
     * February 00:00:00 to 29 February 23:59:59.
     */
    private static DynamicObject period(int month) {
        return TestData.save("bd_period", "number", "2020-" + month, "begindate", date(month, 1),
                "enddate", new Date(date(month + 1, 1).getTime() - 1000));
    }

    /**
     * totaloftaxamount is amount plus tax, so ("200", "26") stores 226.
     */
    private static DynamicObject invoice(String entity, DynamicObject project, String status, Date date, String amount, String tax) {
        return TestData.save(entity, "project", project, "billstatus", status, "invoicedate", date,
                "totalamount", new BigDecimal(amount), "totaltax", new BigDecimal(tax),
                "totaloftaxamount", new BigDecimal(amount).add(new BigDecimal(tax)));
    }

    private static FormView open(Object projectParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmct_projinvoicestat");
        if (projectParam != null) {
            parameter.setCustomParam("project", projectParam);
        }
        return FormView.open(parameter, new ProjectInvoiceStatisticsPlugin());
    }

    /**
     * Strips trailing zeros so that stored values compare as "26" or "46.5" whatever their scale.
     */
    private static List<String> values(IDataModel m, String fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields.split(",")) {
            values.add(((BigDecimal) m.getValue(field)).stripTrailingZeros().toPlainString());
        }
        return values;
    }

    /**
     * Keeps each data point's scale, so bars compare as "18.00", unlike values().
     */
    private static List<Object> bars(FormView view, int series) {
        BarSeries bar = ((HistogramChart) view.getControl("chartap")).getSeries().get(series);
        return bar.getData().stream().map(d -> ((Map<?, ?>) d).get("value").toString()).collect(Collectors.toList());
    }

    @Test
    void withoutAProjectOnlyThePlaceholderShows() {
        FormView view = open(null);
        assertTrue(view.getVisible("initflex"));
        assertFalse(view.getVisible("invoicechartap"));
        assertFalse(view.getVisible("balanceoftax"));
        // Opening the form with a project never sets the placeholder's visibility, so getVisible
        // gives null rather than false.
        assertNull(open(project.getPkValue()).getVisible("initflex"));
        view.invokeOperation("viewchart");
        assertEquals(List.of("请选择项目。"), view.getTips());
    }

    @Test
    void viewChartSumsTheAuditedInvoicesOfThePeriodAndColoursTheBalance() {
        FormView view = open(null);
        IDataModel m = view.getModel();
        m.setValue("project", project.getPkValue());
        // With February as both start and end, only P1's February invoices in status C count:
        // input 200/26 and output 300/18.
        m.setValue("startperiod", feb.getPkValue());
        m.setValue("endperiod", feb.getPkValue());
        view.invokeOperation("viewchart");
        assertEquals(List.of("26", "200", "226", "18", "300", "318"),
                values(m, "intotaltax,intotalamount,intotaltaxamount,outtotaltax,outtotalamount,outtotaltaxamount"));
        // Series 0 holds the output figures and series 1 the input ones, each in the order tax,
        // amount, tax-inclusive amount.
        assertEquals(List.of("18.00", "300.00", "318.00"), bars(view, 0));
        assertEquals(List.of("26.00", "200.00", "226.00"), bars(view, 1));
        assertEquals("P1", ((Label) view.getControl("projectlabelap")).getText());
        assertTrue(view.getVisible("invoicechartap"));
        // Balance = output tax 18 - input tax 26 = -8: negative, so red.
        assertEquals("-8", ((Label) view.getControl("balancetax")).getText());
        assertEquals("#FF0000", view.getControlMetadata("negativelabel").get("fc"));
        assertEquals("#b2b2b2", view.getControlMetadata("positivelabel").get("fc"));

        m.setValue("total", true);
        view.invokeOperation("refresh");
        // Every audited invoice of the project: input tax 13 + 26 + 6.5 + 1, output tax 18 + 30.
        assertEquals(List.of("46.5", "48"), values(m, "intotaltax,outtotaltax"));
        // 48 - 46.5 = 1.5 is positive, so the positive label turns green.
        assertEquals("1.5", ((Label) view.getControl("balancetax")).getText());
        assertEquals("#00FF66", view.getControlMetadata("positivelabel").get("fc"));

        // Only today's invoices count: input 10/1, and no output invoice is dated today, so output
        // tax is 0.
        m.setValue("thismonth", true);
        view.invokeOperation("refresh");
        assertEquals(List.of("1", "10", "0"), values(m, "intotaltax,intotalamount,outtotaltax"));
        // From March on, input tax is 6.5 (5 March) + 1 (today) = 7.5 and output tax is 30 (1
        // March), so the 20 February output invoice drops out.
        m.setValue("startperiod", mar.getPkValue());
        view.invokeOperation("refresh");
        assertEquals(List.of("7.5", "30"), values(m, "intotaltax,outtotaltax"));
    }

    @Test
    void periodsAndQuickBoxesExcludeEachOtherAndStartMustNotFollowEnd() {
        FormView view = open(null);
        IDataModel m = view.getModel();
        m.setValue("startperiod", feb.getPkValue());
        // Ticking a quick box clears the chosen start period, ticking total then unticks thisyear,
        // and choosing a period again unticks total.
        m.setValue("thisyear", true);
        assertNull(m.getValue("startperiod"));
        m.setValue("total", true);
        assertEquals(List.of(false, true), List.of(m.getValue("thisyear"), m.getValue("total")));
        m.setValue("startperiod", feb.getPkValue());
        assertFalse((Boolean) m.getValue("total"));
        // January ends before the February start, so the end period is left empty and the first
        // tip is added.
        m.setValue("endperiod", jan.getPkValue());
        assertNull(m.getValue("endperiod"));
        m.setValue("endperiod", feb.getPkValue());
        // A March start would follow the February end, so the start is cleared instead, the end is
        // kept, and the second tip is added.
        m.setValue("startperiod", mar.getPkValue());
        assertNull(m.getValue("startperiod"));
        assertEquals(feb.getPkValue(), ((DynamicObject) m.getValue("endperiod")).getPkValue());
        assertEquals(List.of("截止期间不能早于起始期间。", "起始期间不能晚于截止期间。"), view.getTips());
    }

    @Test
    void barsHyperlinksAndProjectPickerOpenWhatTheyName() {
        DynamicObject contract = TestData.save("pmct_incontract", "billname", "C1");
        TestData.save("bos_user", "id", 1L, "name", "U1");
        // Grants user 1 a permission row on P1's organisation for this form, and the picker then
        // lists only P1.
        TestData.save("perm_userpermorg", "user", 1L, "org", project.get("org"), "orgviewtype", "15", "appid", "pmct",
                "entitytypeid", "pmct_projinvoicestat", "permitemid", "47150e89000000ac");
        FormView view = open(null);
        IDataModel m = view.getModel();
        assertEquals(List.of(project.getPkValue()), view.openF7("project", -1).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        m.setValue("project", project.getPkValue());
        view.invokeOperation("viewchart");
        ((HistogramChart) view.getControl("chartap")).click("销项");
        ListShowParameter list = (ListShowParameter) view.getLastShownForm();
        assertEquals("pmct_outinvoice", list.getBillFormId());
        assertEquals(2, FormView.listRecords(list).size());

        m.createNewEntryRow("outentryentity");
        m.setValue("outinvoice", feb20.getPkValue(), 0);
        m.setValue("outcontract", contract.getPkValue(), 0);
        view.clickHyperLink("outinvoiceno", 0);
        BillShowParameter bill = (BillShowParameter) view.getLastShownForm();
        assertEquals(List.of("pmct_outinvoice", feb20.getPkValue()), List.of(bill.getFormId(), bill.getPkId()));
        view.clickHyperLink("outcontract", 0);
        FormShowParameter board = view.getLastShownForm();
        assertEquals(List.of("pmct_contractkanban", contract.getPkValue(), "IN"), List.of(board.getFormId(),
                board.getCustomParam("contractId"), board.getCustomParam("payDirection")));
    }
}
