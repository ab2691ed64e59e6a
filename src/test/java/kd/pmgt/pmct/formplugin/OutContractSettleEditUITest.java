/*
 * Runs OutContractSettleEditUI on an in-memory form against records stored before each test, and
 * checks what the form shows and computes. setUp stores an org, a project, parties, two tax rates,
 * and a contract type with three listing tabs. It also stores the current and next month's
 * periods, budgets, pay items, and two contracts that differ only in isonlist. The tests open a
 * new or stored bill, change fields through the model, and read back values, visibility,
 * enablement, messages and picker contents. openListingBill builds the listing bill that most
 * amount tests start from.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.TestData.create;
import static kd.pmgt.pmct.TestData.row;
import static kd.pmgt.pmct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmct.TestData;

class OutContractSettleEditUITest {
    /**
     * Expected refusal texts, compared word for word with the form's messages.
     */
    private static final String QTY_TOO_LARGE = "本期计量数量不能超过（总数量-期初累计计量数量）。";
    private static final String AMOUNT_TOO_LARGE = "本期计量含税金额不能超过剩余可结算含税金额。";
    /**
     * Listing row fields, in the order used by the expected arrays of the row tests.
     */
    private static final String[] ROW = {"thisqty", "lstqty", "thisamount", "thistax", "thisoftaxmount", "lstamount"};
    /**
     * Header sums: included (+), not included (0) and settlement, each given as amount, tax and
     * amount with tax.
     */
    private static final String[] HEAD = {"sumcalofamt", "sumcaltaxamt", "sumamountfield_org_pro", "sumnotcalofamt",
            "sumnotcaltaxamt", "sumnotcaloftaxamt_org_pro", "sumsettleofamt", "sumsettletaxamt", "sumsettleoftaxamt_org_pro"};
    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject partB;
    private DynamicObject otherPart;
    private DynamicObject rate9;
    private DynamicObject rate13;
    private DynamicObject current;
    private DynamicObject next;
    private DynamicObject budget;
    private DynamicObject running;
    private DynamicObject type;
    private DynamicObject listing;
    private DynamicObject onList;
    private DynamicObject noList;
    /**
     * Pay items 001 to 004, the ones a contract of type CT is expected to bring onto a bill; items
     * 005 to 007 are saved but not kept.
     */
    private final DynamicObject[] items = new DynamicObject[4];

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = save("bos_org", "number", "O1");
        project = save("pmas_project", "number", "P1", "org", org);
        partB = save("bd_supplier", "number", "S1");
        otherPart = save("bd_supplier", "number", "S2");
        // S3 belongs to no contract, and the party B picker test expects it not to be offered.
        save("bd_supplier", "number", "S3");
        rate9 = save("bd_taxrate", "taxrate", 9);
        rate13 = save("bd_taxrate", "taxrate", 13);
        running = save("pmbs_contractstatus", "number", "RUNNING");
        type = create("pmbs_contracttype", "number", "CT");
        // A new bill of this contract type is expected to get three cards, with cmptype (+), (-)
        // and (0) in this order.
        row(type, "listconfigentry", "tabname", "主体", "computerule", "00");
        row(type, "listconfigentry", "tabname", "扣款", "computerule", "01");
        row(type, "listconfigentry", "tabname", "暂列", "computerule", "02");
        save(type);
        // Periods are built from today's month, so the form's default period is current whichever
        // day the tests run.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        current = period(first);
        next = period(first.plusMonths(1));
        // Only B1 is a leaf OUT budget of this project. B2 is not a leaf, B3 has another project
        // and B4 is IN, so the budget pickers should offer B1 alone.
        budget = save("pmas_projectbudget", "number", "B1", "project", project, "sourcetype", "OUT", "isleaf", true);
        save("pmas_projectbudget", "number", "B2", "project", project, "sourcetype", "OUT", "isleaf", false);
        save("pmas_projectbudget", "number", "B3", "project", save("pmas_project"), "sourcetype", "OUT", "isleaf", true);
        save("pmas_projectbudget", "number", "B4", "project", project, "sourcetype", "IN", "isleaf", true);
        // The settlement roll-up test expects row 0, which holds this item, to take the settlement
        // totals, so its fixed id is the preset settlement item's.
        items[0] = save(create("pmct_payitem", "id", 850444247600913408L, "number", "001", "ispreitem", true,
                "enable", "1", "paymentitemtype", "fixed", "isupdateamount", true));
        // The claim source is why the period test expects row 1 to be refilled from audited claim
        // bills.
        items[1] = payItem("002", "1", "fixed", List.of(type), "computesource", "claim", "isupdateamount", true);
        // Has no contract type; the contract test expects its description in row 2's remark.
        items[2] = payItem("003", "1", "fixed", List.of(), "description", "质保金");
        items[3] = payItem("004", "1", "fixed", List.of(type), "isupdateamount", true);
        // 005 has another contract type, 006 is disabled and 007 is not fixed, so none of them
        // should reach a bill.
        payItem("005", "1", "fixed", List.of(save("pmbs_contracttype", "number", "CT2")));
        payItem("006", "0", "fixed", List.of());
        payItem("007", "1", "other", List.of());
        // The contract listing has 10000 with tax and 9000 already settled, which leaves 1000
        // open.
        listing = save("pmct_contractlist", "lstoftaxamount", 10000, "lstsettleoftaxamount", 9000);
        // HT-1 settles on the listing and HT-2 does not; both have 10000 in total and 2000
        // settled.
        onList = contract("HT-1", true);
        noList = contract("HT-2", false);
    }

    private DynamicObject period(LocalDate begin) {
        // A period runs from the first to the last day of its month; a 30-day month beginning on
        // the 1st ends on the 30th.
        return save("bd_period", "begindate", date(begin), "enddate", date(begin.plusMonths(1).minusDays(1)));
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private DynamicObject payItem(String number, String enable, String itemType, List<DynamicObject> types, Object... more) {
        // The extra field values are set first, so number, enable, type and contract types
        // override any of them given there.
        DynamicObject item = create("pmct_payitem", more);
        item.set("number", number);
        item.set("enable", enable);
        item.set("paymentitemtype", itemType);
        item.set("contracttype", types);
        return save(item);
    }

    private DynamicObject contract(String billNo, boolean isOnList) {
        return save("pmct_outcontract", "billno", billNo, "paydirection", "OUT", "billstatus", "C", "contractstatus", running,
                "org", org, "project", project, "contracttype", type, "lsttaxrate", rate9, "taxrate", rate13,
                "isonlist", isOnList, "partb", partB, "otherpart", List.of(otherPart), "budgetitem", budget,
                "totaloftaxamount", 10000, "totalsettleoftaxamount", 2000);
    }

    /** A stored listing bill of HT-1: a "(+)" card with one open listing row, a "(-)" card and a "(0)" card. */
    private FormView openListingBill(boolean enterQty, boolean adjustQty) {
        // The two flags choose the entry mode: quantity entered (true, false), quantity adjusted
        // (false, true), or amount entered with the quantity derived (false, false).
        DynamicObject bill = create("pmct_outcontract_settle", "billno", "JS-1", "billstatus", "A", "org", org,
                "contract", onList, "project", project, "currency", save("bd_currency", "amtprecision", 2),
                "isonlist", true, "isenterqty", enterQty, "isadjustqty", adjustQty);
        // One item row per kept pay item, so row 0 is the preset settlement item 001 and row 3 is
        // item 004.
        for (DynamicObject item : items) {
            row(bill, "itementry", "payitem", item);
        }
        DynamicObject main = row(bill, "listmodelentry", "modelname", "主体", "cmptype", "(+)");
        // The open quantity is 100 - 70 = 30 at a unit price with tax of 11.3, and the amount
        // settled earlier is 5000.
        row(main, "listentry", "listing", listing, "listrate", rate13, "totalqty", 100, "preqty", 70, "preamout", 5000,
                "curtaxprice", new BigDecimal("11.3"));
        DynamicObject cut = row(bill, "listmodelentry", "modelname", "扣款", "cmptype", "(-)");
        // The (-) and (0) cards get fixed amounts, so they feed the header without being
        // recomputed.
        row(cut, "listentry", "thisamount", 50, "thistax", new BigDecimal("6.5"), "thisoftaxmount", new BigDecimal("56.5"));
        DynamicObject provisional = row(bill, "listmodelentry", "modelname", "暂列", "cmptype", "(0)");
        row(provisional, "listentry", "thisamount", 100, "thistax", 13, "thisoftaxmount", 113);
        return open(save(bill).getPkValue());
    }

    private static FormView open(Object pk, AbstractFormPlugin... before) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmct_outcontract_settle");
        parameter.setPkId(pk);
        // Extra plugins go first and the form plugin last, so their listeners register before the
        // form's.
        AbstractFormPlugin[] plugins = Arrays.copyOf(before, before.length + 1);
        plugins[before.length] = new OutContractSettleEditUI();
        return FormView.open(parameter, plugins);
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 226 matches 226.0.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    private static void assertAmounts(IDataModel model, String[] fields, String... expected) {
        for (int i = 0; i < fields.length; i++) {
            assertAmount(expected[i], model.getValue(fields[i]));
        }
    }

    private static List<String> numbers(List<DynamicObject> records) {
        // Base data is listed by number and bills by billno, chosen by whether the entity has a
        // number property.
        return records.stream().map(r -> r.getString(r.getDataEntityType().getProperty("number") == null ? "billno" : "number"))
                .collect(Collectors.toList());
    }

    @Test
    void newBillTakesTheCurrentPeriodAndHidesTheSums() {
        // A null key opens a new bill.
        FormView view = open(null);
        IDataModel model = view.getModel();
        assertEquals(current.getPkValue(), ((DynamicObject) model.getValue("period")).getPkValue());
        assertEquals(current.getDate("begindate"), model.getValue("begindate"));
        assertEquals(current.getDate("enddate"), model.getValue("enddate"));
        // Every header sum is hidden on a new bill.
        for (String sum : HEAD) {
            assertFalse(view.getVisible(sum), sum);
        }
    }

    @Test
    void detailViewsOpenTheProjectAndTheOutgoingContract() {
        FormView view = open(null);
        view.getModel().setValue("org", org.getPkValue());
        view.getModel().setValue("contract", noList.getPkValue());
        // A row of -1 addresses a header field rather than an entry row.
        view.viewDetail("project", -1);
        view.viewDetail("contract", -1);
        // Each detail view records one shown form, in order, as formId:pk.
        List<String> shown = view.getShownForms().stream()
                .map(f -> f.getFormId() + ":" + ((BillShowParameter) f).getPkId()).collect(Collectors.toList());
        assertEquals(List.of("pmas_project:" + project.getPkValue(), "pmct_outcontract:" + noList.getPkValue()), shown);
    }

    @Test
    void quantityFlagsLockEachOther() {
        FormView view = open(null);
        // Each flag disables the other only while it is set.
        view.getModel().setValue("isenterqty", true);
        assertFalse(view.getEnable("isadjustqty"));
        view.getModel().setValue("isenterqty", false);
        assertTrue(view.getEnable("isadjustqty"));
        view.getModel().setValue("isadjustqty", true);
        assertFalse(view.getEnable("isenterqty"));
        view.getModel().setValue("isadjustqty", false);
        assertTrue(view.getEnable("isenterqty"));
    }

    /**
     * By hand: 20 of the 30 open units at 11.3 give 226.0 with tax; 226.0 / 1.13 at the currency's 2 places gives
     * 200.00 and tax 26.00; cumulative 70 + 20 = 90 units and 5000 + 200 = 5200. The "(+)" card holds 200/26/226,
     * the "(-)" card 50/6.5/56.5 and the "(0)" card 100/13/113, so the settlement is 150.00/19.50/169.50, which
     * the preset settlement pay item takes.
     */
    @Test
    void enteredQuantityPricesTheRowAndRollsUpToCardsHeaderAndSettlementItem() {
        FormView view = openListingBill(true, false);
        IDataModel model = view.getModel();
        // The two indices address row 0 of the listing under card 0.
        model.setValue("thisqty", new BigDecimal("20"), 0, 0);
        DynamicObject row = model.getEntryEntity("listentry").get(0);
        String[] expected = {"20", "90", "200.00", "26.00", "226.0", "5200.00"};
        for (int i = 0; i < ROW.length; i++) {
            assertAmount(expected[i], row.getBigDecimal(ROW[i]));
        }
        String[][] cards = {{"200", "26", "226"}, {"50", "6.5", "56.5"}, {"100", "13", "113"}};
        for (int i = 0; i < cards.length; i++) {
            assertAmount(cards[i][0], model.getValue("modelamount", i));
            assertAmount(cards[i][1], model.getValue("modeltax", i));
            assertAmount(cards[i][2], model.getValue("modeloftaxamount", i));
        }
        assertAmounts(model, HEAD, "200", "26", "226", "100", "13", "113", "150", "19.5", "169.5");
        // Row 0 holds item 001, the preset settlement item, so it takes the settlement amounts.
        assertAmount("150", model.getValue("amount", 0));
        assertAmount("19.5", model.getValue("taxamt", 0));
        assertAmount("169.5", model.getValue("oftaxamount", 0));
    }

    @Test
    void tooLargeQuantityOrAmountIsRefusedAndRestoredInEachMode() {
        FormView view = openListingBill(true, false);
        // 35 exceeds the 30 open units (100 - 70), so the value is refused and reset to 0.
        view.getModel().setValue("thisqty", new BigDecimal("35"), 0, 0);
        assertEquals(List.of(QTY_TOO_LARGE), view.getMessages());
        assertAmount("0", view.getModel().getValue("thisqty", 0));
        // Raising the settled amount to 9900 leaves 100 with tax on the listing, less than the 226
        // that 20 units would cost.
        listing.set("lstsettleoftaxamount", 9900);
        save(listing);
        view.getModel().setValue("thisqty", new BigDecimal("20"), 0, 0);
        // Index 1, because the quantity message from the first attempt is still in the list.
        assertEquals(AMOUNT_TOO_LARGE, view.getMessages().get(1));
        assertAmount("0", view.getModel().getValue("thisqty", 0));

        // The quantity check also applies in adjust mode.
        view = openListingBill(false, true);
        view.getModel().setValue("thisqty", new BigDecimal("35"), 0, 0);
        assertEquals(List.of(QTY_TOO_LARGE), view.getMessages());
        assertAmount("0", view.getModel().getValue("thisqty", 0));

        view = openListingBill(false, false); // 10000 - 9900 = 100 left on the contract listing
        // 200 with tax exceeds the 100 that is left.
        view.getModel().setValue("thisoftaxmount", new BigDecimal("200"), 0, 0);
        assertEquals(List.of(AMOUNT_TOO_LARGE), view.getMessages());
        assertAmount("0", view.getModel().getValue("thisoftaxmount", 0));

        // Once the contract is marked openedcontract, neither check applies: 35 is kept and the
        // cumulative quantity becomes 70 + 35 = 105.
        onList.set("openedcontract", true);
        save(onList);
        view = openListingBill(true, false);
        view.getModel().setValue("thisqty", new BigDecimal("35"), 0, 0);
        assertTrue(view.getMessages().isEmpty());
        assertAmount("105", view.getModel().getValue("lstqty", 0));
    }

    @Test
    void amountDrivenModesDeriveTheQuantityOrKeepIt() {
        FormView view = openListingBill(false, false);
        IDataModel model = view.getModel();
        // Amount mode: 113 with tax at 13% is 100 plus 13 tax, and 113 / 11.3 = 10 units, so the
        // cumulative values become 80 units and 5100.
        model.setValue("thisoftaxmount", new BigDecimal("113"), 0, 0);
        DynamicObject row = model.getEntryEntity("listentry").get(0);
        String[] expected = {"10", "80", "100", "13", "113", "5100"};
        for (int i = 0; i < ROW.length; i++) {
            assertAmount(expected[i], row.getBigDecimal(ROW[i]));
        }
        // Settlement with tax is the (+) card's 113 minus the (-) card's 56.5, which is 56.5.
        assertAmount("56.5", model.getValue("sumsettleoftaxamt_org_pro"));

        // Adjust mode: the entered quantity only moves the cumulative quantity, and the amounts
        // stay 0 until they are entered.
        model = openListingBill(false, true).getModel();
        model.setValue("thisqty", new BigDecimal("10"), 0, 0);
        assertAmount("80", model.getValue("lstqty", 0));
        assertAmount("0", model.getValue("thisoftaxmount", 0));
        // The amount without tax drives the tax and the amount with tax at the row rate: 100 at
        // 13% gives 13 and 113.
        model.setValue("thisamount", new BigDecimal("100"), 0, 0);
        assertAmount("113", model.getValue("thisoftaxmount", 0));
        assertAmount("13", model.getValue("thistax", 0));
        // Switching the row rate to 9% recomputes from the same 100, giving tax 9 and 109 with
        // tax.
        model.setValue("listrate", rate9.getPkValue(), 0, 0);
        assertAmount("109", model.getValue("thisoftaxmount", 0));
        assertAmount("9", model.getValue("thistax", 0));
        // 5000 + 100 cumulative, and the (+) header sum with tax follows the row to 109.
        assertAmount("5100", model.getValue("lstamount", 0));
        assertAmount("109", model.getValue("sumamountfield_org_pro"));
    }

    @Test
    void choosingAContractFillsTheBillAndRemovingItClearsIt() {
        FormView view = open(null);
        IDataModel model = view.getModel();
        model.setValue("org", org.getPkValue());
        // The bill's taxrate is expected to be 9%, the contract's lsttaxrate, not its taxrate of
        // 13%.
        model.setValue("contract", noList.getPkValue());
        assertEquals(project.getPkValue(), ((DynamicObject) model.getValue("project")).getPkValue());
        assertEquals(rate9.getPkValue(), ((DynamicObject) model.getValue("taxrate")).getPkValue());
        assertEquals(List.of("001", "002", "003", "004"), numbers(model.getEntryEntity("itementry").stream()
                .map(r -> r.getDynamicObject("payitem")).collect(Collectors.toList())));
        // Row 0 gets the contract's budget item while the contract is not settled on the listing.
        assertEquals(budget.getPkValue(), ((DynamicObject) model.getValue("paybudgetitem", 0)).getPkValue());
        assertEquals("质保金", model.getValue("remark", 2));
        assertFalse(view.getVisible("listingpanelap"));
        assertAmount("10000", model.getValue("conttotaloftaxamount"));
        assertAmount("2000", model.getValue("totalsettleoftaxamount"));
        assertEquals(partB.getPkValue(), ((DynamicObject) model.getValue("contpartb")).getPkValue());
        // Party B is filled from the contract and then locked.
        assertFalse(view.getEnable("contpartb"));
        assertEquals(List.of("(+)", "(-)", "(0)"), model.getEntryEntity("listmodelentry").stream()
                .map(r -> r.getString("cmptype")).collect(Collectors.toList()));

        // Switching to HT-1 turns listing mode on, shows the listing panel and leaves row 0's
        // budget item empty.
        model.setValue("contract", onList.getPkValue());
        assertTrue((Boolean) model.getValue("isonlist"));
        assertTrue(view.getVisible("listingpanelap"));
        assertNull(model.getValue("paybudgetitem", 0));

        // Clearing the contract empties both entries and resets the fields the contract had
        // filled.
        model.setValue("contract", null);
        assertEquals(0, model.getEntryRowCount("itementry"));
        assertEquals(0, model.getEntryRowCount("listmodelentry"));
        assertNull(model.getValue("taxrate"));
        assertFalse((Boolean) model.getValue("isonlist"));
        assertNull(model.getValue("contpartb"));
        assertTrue(view.getEnable("contpartb"));

        // An unaudited settlement (status B) of HT-2 blocks choosing HT-2 again, with an exception
        // that names its bill number.
        save("pmct_outcontract_settle", "billno", "JS-9", "billstatus", "B", "contract", noList);
        KDBizException refused = assertThrows(KDBizException.class, () -> model.setValue("contract", noList.getPkValue()));
        assertEquals("请先审核支出合同结算单“JS-9”，再处理后续单据。", refused.getMessage());
    }

    @Test
    void changingThePeriodMovesTheDatesAndRefillsClaimItems() {
        // Only the audited claim in next counts; the status A claim in current is ignored.
        save("pmct_outclaimbill", "billstatus", "C", "contract", onList, "period", next,
                "claimoftaxamount", 1130, "claimamount", 1000, "taxamount", 130);
        save("pmct_outclaimbill", "billstatus", "A", "contract", onList, "period", current, "claimoftaxamount", 500);
        IDataModel model = open(null).getModel();
        model.setValue("org", org.getPkValue());
        model.setValue("contract", onList.getPkValue());
        // Row 3 is item 004, which is not claim-sourced, and its hand-entered 300 must survive
        // period changes.
        model.setValue("oftaxamount", new BigDecimal("300"), 3);
        model.setValue("period", next.getPkValue());
        assertEquals(next.getDate("begindate"), model.getValue("begindate"));
        assertEquals(next.getDate("enddate"), model.getValue("enddate"));
        // Row 1, the claim-sourced item 002, takes the claim's 1130/1000/130.
        assertAmount("1130", model.getValue("oftaxamount", 1));
        assertAmount("1000", model.getValue("amount", 1));
        assertAmount("130", model.getValue("taxamt", 1));
        assertAmount("300", model.getValue("oftaxamount", 3));
        // Back in current there is no audited claim, so row 1 drops to 0.
        model.setValue("period", current.getPkValue());
        assertAmount("0", model.getValue("oftaxamount", 1));
        assertAmount("300", model.getValue("oftaxamount", 3));
    }

    @Test
    void bindingShowsTheListingAndLocksItemsThatAreNotEditable() {
        FormView view = openListingBill(true, false);
        // Null means the panel's visibility was never set while this listing bill was bound,
        // unlike the false shown for a plain contract.
        assertNull(view.getVisible("listingpanelap"));
        assertEquals(0, view.getModel().getEntryCurrentRowIndex("listmodelentry"));
        assertAmount("100", view.getModel().getEntryEntity("listentry").get(0).getBigDecimal("totalqty"));
        // Only row 3, item 004, keeps its amount with tax editable; rows 0 to 2 are locked.
        List<Boolean> enabled = List.of(0, 1, 2, 3).stream().map(r -> view.getEnable("oftaxamount", r)).collect(Collectors.toList());
        assertEquals(List.of(false, false, false, true), enabled);

        // Without listing mode, even item 001's amount stays editable.
        DynamicObject bill = create("pmct_outcontract_settle", "contract", noList, "billstatus", "C");
        row(bill, "itementry", "payitem", items[0]);
        FormView plain = open(save(bill).getPkValue());
        assertFalse(plain.getVisible("listingpanelap"));
        assertTrue(plain.getEnable("amount", 0));
    }

    @Test
    void contractPickerOffersSingleOrSharedMultiPartContracts() {
        DynamicObject org2 = save("bos_org", "number", "O2");
        // HT-3 is closed and HT-4 is unaudited, so neither should be offered.
        save("pmct_outcontract", "billno", "HT-3", "paydirection", "OUT", "billstatus", "C", "org", org, "project", project,
                "contractstatus", save("pmbs_contractstatus", "number", "CLOSED"));
        save("pmct_outcontract", "billno", "HT-4", "paydirection", "OUT", "billstatus", "A", "org", org, "project", project,
                "contractstatus", running);
        // HT-5 is multi-party in another org and is linked through a budget of this project. HT-6
        // is multi-party, but its budget belongs to another project.
        DynamicObject shared = create("pmct_outcontract", "billno", "HT-5", "paydirection", "OUT", "billstatus", "C",
                "org", org2, "contractstatus", running, "multipartsettlement", true);
        save(shared);
        save("pmbs_contractbudget", "contract", shared, "budgetitem", budget);
        DynamicObject elsewhere = create("pmct_outcontract", "billno", "HT-6", "paydirection", "OUT", "billstatus", "C",
                "org", org, "contractstatus", running, "multipartsettlement", true);
        save(elsewhere);
        save("pmbs_contractbudget", "contract", elsewhere, "budgetitem", save("pmas_projectbudget", "project", save("pmas_project", "org", org)));
        // The form's own filters on the contract field (its org and project), which the host applies first.
        AbstractFormPlugin formFilters = new AbstractFormPlugin() {
            @Override
            public void registerListener(EventObject e) {
                ((BasedataEdit) getControl("contract")).addBeforeF7SelectListener(evt -> {
                    List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
                    filters.add(new QFilter("org", "=", getModel().getValue("org")));
                    filters.add(new QFilter("project", "=", getModel().getValue("project")));
                });
            }
        };
        FormView view = open(null, formFilters);
        view.getModel().setValue("org", org.getPkValue());
        view.getModel().setValue("project", project.getPkValue());
        // Without ismulticontract, only this org's and project's running, audited contracts
        // appear.
        assertEquals(List.of("HT-1", "HT-2"), numbers(view.openF7("contract", -1)));
        view.getModel().setValue("ismulticontract", true);
        // With it, the list switches to multi-party contracts that share one of the project's
        // budgets. HT-5 has another org and no project, so the org and project filters added above
        // no longer apply.
        assertEquals(List.of("HT-5"), numbers(view.openF7("contract", -1)));
    }

    @Test
    void budgetPickersNeedTheHeaderProjectAndOfferItsOutgoingBudgets() {
        FormView view = open(null);
        // With no header project, the picker does not open and a tip is shown instead.
        assertNull(view.openF7("outbudget", -1));
        assertEquals(List.of("单据头项目字段为空。"), view.getTips());
        view.getModel().setValue("org", org.getPkValue());
        view.getModel().setValue("contract", noList.getPkValue());
        // Both the header and the row budget pickers offer B1 alone.
        assertEquals(List.of("B1"), numbers(view.openF7("outbudget", -1)));
        assertEquals(List.of("B1"), numbers(view.openF7("paybudgetitem", 0)));
    }

    @Test
    void partyBPickerOffersTheContractsParties() {
        FormView view = open(null);
        view.getModel().setValue("org", org.getPkValue());
        view.getModel().setValue("contract", noList.getPkValue());
        // Party B and the other party of HT-2 are offered, but not S3.
        assertEquals(List.of("S1", "S2"), numbers(view.openF7("contpartb", -1)));
    }

    @Test
    void clickingACardShowsAndEditsItsRows() {
        FormView view = openListingBill(false, false);
        ((CardEntry) view.getControl("listmodelentry")).entryRowClick(2);
        // After clicking card 2, the (0) card, the listing grid shows that card's row of 113.
        assertAmount("113", view.getModel().getEntryEntity("listentry").get(0).getBigDecimal("thisoftaxmount"));
        // Without a parent index, the edit lands on the row under the current card; its 200
        // replaces 100 in the card and in the not-included sum.
        view.getModel().setValue("thisamount", new BigDecimal("200"), 0);
        assertAmount("200", view.getModel().getValue("modelamount", 2));
        assertAmount("200", view.getModel().getValue("sumnotcalofamt"));
    }
}
