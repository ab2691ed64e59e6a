/*
 * Tests how PaymentApplyEditPlugin handles invoice rows (subentryentity) under the contract rows
 * (entryentity) of a pmct_paymentapply bill. setUp builds the reference data, two contracts that
 * already hold invoice totals (K1 1000 with tax and 900 without, K2 500 and 400), and an unsaved
 * draft bill. The draft's first row holds K1 with 600 realised and its second row holds K2. Tests
 * add invoices and rows, open the bill through open, which saves it, and then drive grid
 * selections, operations and field edits. The assertions read both the view's model and records
 * reloaded with load, so they cover what the plugin stores as well as what it shows.
 */
package kd.pmgt.pmct.formplugin.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.TestData;

/**
 * Invoice rows of a contract row on the payment application: pick, edit, delete, release.
 */
class PaymentApplyEditPluginInvoiceTest {
    private DynamicObject org;
    private DynamicObject contract;
    private DynamicObject otherContract;
    /**
     * bill is only created in setUp, so each test can add rows to it before open saves it.
     */
    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.save("bos_org", "number", "O1", "name", "Org");
        DynamicObject currency = TestData.save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject supplier = TestData.save("bd_supplier", "number", "S1", "name", "Supplier");
        DynamicObject project = TestData.save("pmas_project", "number", "P1", "name", "Project");
        // Rate 13 goes on the first contract row. The apply tests turn 113 with tax into 100
        // without tax with it.
        DynamicObject rate = TestData.save("bd_taxrate", "number", "V13", "taxrate", 13);
        contract = TestData.save("pmct_outcontract", "billname", "K1", "partb", supplier, "currency", currency,
                "project", project, "totalinvoiceoftaxamount", 1000, "totalinvoiceamount", 900);
        otherContract = TestData.save("pmct_outcontract", "billname", "K2", "partb", supplier, "currency", currency,
                "totalinvoiceoftaxamount", 500, "totalinvoiceamount", 400);
        // Created but not saved here; open saves it together with whatever rows the test has
        // added.
        bill = TestData.create("pmct_paymentapply", "billstatus", "A", "org", org, "accountorg", org);
        TestData.row(bill, "entryentity", "entrycontract", contract, "contpro", project, "contcurrency", currency,
                "taxrate", rate, "totalrealoftaxamount", 600);
        TestData.row(bill, "entryentity", "entrycontract", otherContract, "contcurrency", currency);
    }

    /**
     * The defaults make an audited (status C) invoice with invoicestatus 0 for the shared org. The
     * name/value pairs are set afterwards, so passing billstatus or invoicestatus overrides a
     * default.
     */
    private DynamicObject invoice(Object... fieldValues) {
        DynamicObject invoice = TestData.create("pmct_ininvoice", "accountorg", org, "billstatus", "C",
                "invoicestatus", "0");
        // The index steps by two: even positions are field names and odd positions are values. An
        // odd-length array would throw ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < fieldValues.length; i += 2) {
            invoice.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return TestData.save(invoice);
    }

    private static DynamicObject load(DynamicObject obj) {
        // The record is reloaded by its pk and entity name, so the result shows stored state. For
        // a record that has been deleted it is null, as the delete test checks.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    private FormView open() {
        // The bill is saved on every call, so rows a test attached to it beforehand reach storage
        // before the plugin reads them.
        return FormView.openBill("pmct_paymentapply", TestData.save(bill).getPkValue(), new PaymentApplyEditPlugin());
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo is used instead of equals so that a scale difference such as 313 against
        // 313.00 does not fail. actual must be a BigDecimal, or the cast throws.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void newSubEntryPicksInvoicesClaimsThemAndSavesTheBill() {
        FormView unsaved = FormView.openBill("pmct_paymentapply", null, new PaymentApplyEditPlugin());
        // The operation fails on a bill that has no pk yet.
        assertFalse(unsaved.invokeOperation("newsubentry").isSuccess());
        assertEquals("单据不是暂存状态，请先保存单据。", unsaved.getTips().get(0));

        // The invoice mix is: free is unclaimed; ours is claimed by K1 with 26 used; then one
        // invoice claimed by K2, one with invoicestatus 2 and one draft. Only free and ours may be
        // offered, in that order.
        DynamicObject free = invoice("isclaimed", false, "totalamount", 100, "totaltax", 13, "totaloftaxamount", 113);
        DynamicObject ours = invoice("isclaimed", true, "contract", contract, "totalamount", 200, "totaltax", 26,
                "totaloftaxamount", 226, "totaluseamt", 26);
        invoice("isclaimed", true, "contract", otherContract, "totaloftaxamount", 50);
        invoice("isclaimed", false, "invoicestatus", "2", "totaloftaxamount", 60);
        invoice("isclaimed", false, "billstatus", "A", "totaloftaxamount", 70);
        FormView view = open();
        EntryGrid grid = view.getControl("entryentity");
        // With two contract rows selected, the operation is refused with the one-contract-row tip.
        grid.selectRows(0, 1);
        assertFalse(view.invokeOperation("newsubentry").isSuccess());
        assertEquals("请选择一条合同付款信息记录。", view.getTips().get(0));

        grid.selectRows(0);
        assertTrue(view.invokeOperation("newsubentry").isSuccess());
        ListShowParameter picker = (ListShowParameter) view.getLastShownForm();
        List<Object> offered = FormView.listRecords(picker).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(free.getPkValue(), ours.getPkValue()), offered);
        // Closing the list picker with both pks returns them as the selected rows.
        view.closeForm(picker, ListSelectedRowCollection.of(free.getPkValue(), ours.getPkValue()));

        // apply amount = 113 + (226 - 26 used) = 313; the contract gains only the newly claimed invoice
        DynamicObject row = load(bill).getDynamicObjectCollection("entryentity").get(0);
        assertAmount("313", row.get("applyoftaxamount"));
        // 1000 existing + 113 from free = 1113. ours adds nothing because it was already claimed.
        assertAmount("1113", row.get("totalinvoiceoftaxamount"));
        // 1113 invoiced with tax - 600 realised = 513.
        assertAmount("513", row.get("totaluninvoicetaxamount"));
        List<DynamicObject> subRows = row.getDynamicObjectCollection("subentryentity");
        assertEquals(2, subRows.size());
        // The first new row applies free's full 113 with tax.
        assertAmount("113", subRows.get(0).get("applyoftaxamtvo"));
        // The flag is set only on the row whose invoice this bill claimed itself. ours was claimed
        // before, so its row stays false.
        assertTrue(subRows.get(0).getBoolean("isupdateinvoice"));
        assertFalse(subRows.get(1).getBoolean("isupdateinvoice"));
        DynamicObject claimed = load(free);
        assertTrue(claimed.getBoolean("isclaimed"));
        assertEquals(contract.getPkValue(), claimed.getDynamicObject("contract").getPkValue());
        assertEquals("contract", claimed.getString("connecttype"));
        // The stored contract gains 113 with tax and 100 without tax: 1000 → 1113 and 900 → 1000.
        assertAmount("1113", load(contract).get("totalinvoiceoftaxamount"));
        assertAmount("1000", load(contract).get("totalinvoiceamount"));
        // The second tip warns that the cumulative amounts of contract K1 changed and that the
        // apply amount may need adjusting.
        assertEquals("“合同付款信息”中合同“K1”的累计金额有变动，请注意调整“本次支付请款含税金额”。", view.getTips().get(1));

        grid.selectRows(0);
        view.invokeOperation("newsubentry");
        // After the claim, picking again for the same row offers nothing, so neither invoice is
        // offered a second time.
        assertEquals(List.of(), FormView.listRecords((ListShowParameter) view.getLastShownForm()));
    }

    @Test
    void editingAnInvoiceRowCopiesItsAmountsAndSumsTheApplyAmount() {
        DynamicObject ours = invoice("isclaimed", true, "contract", contract, "totalamount", 200, "totaltax", 26,
                "totaloftaxamount", 226);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        // Two invoice rows with apply amounts of 40 and 60 and no invoice, under the first
        // contract row.
        TestData.row(row, "subentryentity", "applyoftaxamtvo", 40);
        TestData.row(row, "subentryentity", "applyoftaxamtvo", 60);
        FormView view = open();

        // Index 1 is the second invoice row. Choosing an invoice copies its amount, tax and amount
        // with tax into that row.
        view.getModel().setValue("invoice", ours.getPkValue(), 1);
        assertAmount("200", view.getModel().getValue("invoiceamount", 1));
        assertAmount("26", view.getModel().getValue("invoicetax", 1));
        assertAmount("226", view.getModel().getValue("oftaxinvoiceamount", 1));
        // Clearing the invoice resets the copied amount with tax to 0.
        view.getModel().setValue("invoice", null, 1);
        assertAmount("0", view.getModel().getValue("oftaxinvoiceamount", 1));

        // This replaces 60 with 73, so the contract row's apply amount becomes 40 + 73 = 113.
        view.getModel().setValue("applyoftaxamtvo", 73, 1);
        assertAmount("113", view.getModel().getValue("applyoftaxamount", 0));
        // 113 / 1.13 at the row's 13 rate = 100 without tax.
        assertAmount("100", view.getModel().getValue("applyamount", 0));
    }

    @Test
    void deleteSubEntryLowersTheApplyAmountAndReleasesTheClaims() {
        DynamicObject ours = invoice("isclaimed", true, "contract", contract, "totalamount", 200, "totaloftaxamount", 226);
        // A set invoicesourceid marks an imported invoice. Deleting its row removes the invoice
        // record itself instead of only releasing it.
        DynamicObject imported = invoice("isclaimed", true, "contract", contract, "invoicesourceid", "cloud-1",
                "totalamount", 300, "totaloftaxamount", 339);
        DynamicObject shared = invoice("isclaimed", true, "contract", contract, "invoicesourceid", "cloud-2",
                "totalamount", 40, "totaloftaxamount", 45);
        DynamicObject other = TestData.create("pmct_paymentapply", "billstatus", "A");
        // The other bill's row refers to shared, so shared is still in use elsewhere when this
        // bill drops it.
        TestData.row(TestData.row(other, "entryentity", "entrycontract", contract), "subentryentity", "invoice", shared);
        TestData.save(other);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        // Set before open so the floor at zero can be seen: the three deleted rows apply 550
        // against 400.
        row.set("applyoftaxamount", 400);
        TestData.row(row, "subentryentity", "invoice", ours, "applyoftaxamtvo", 200, "isupdateinvoice", true);
        TestData.row(row, "subentryentity", "invoice", imported, "applyoftaxamtvo", 300);
        TestData.row(row, "subentryentity", "invoice", shared, "applyoftaxamtvo", 50);
        FormView view = open();
        // With no invoice row selected, the delete is refused with a select-a-row tip.
        assertFalse(view.invokeOperation("deletesubentry").isSuccess());
        assertEquals("请选中一行进行操作。", view.getTips().get(0));

        ((EntryGrid) view.getControl("subentryentity")).selectRows(0, 1, 2);
        view.invokeOperation("deletesubentry");

        // 400 - 200 - 300 - 50 is floored at 0; the contract loses 226 and the imported 339
        assertAmount("0", load(bill).getDynamicObjectCollection("entryentity").get(0).get("applyoftaxamount"));
        assertAmount("0", view.getModel().getValue("applyoftaxamount", 0));
        assertTrue(view.getModel().getEntryEntity("subentryentity").isEmpty());
        // ours is released: it is no longer claimed and no longer tied to the contract.
        assertFalse(load(ours).getBoolean("isclaimed"));
        assertNull(load(ours).getDynamicObject("contract"));
        assertNull(load(imported));
        // shared stays claimed because the other bill still refers to it.
        assertTrue(load(shared).getBoolean("isclaimed"));
        // 1000 - 226 (ours) - 339 (imported) = 435 with tax, and 900 - 200 - 300 = 400 without
        // tax. shared takes nothing off.
        assertAmount("435", load(contract).get("totalinvoiceoftaxamount"));
        assertAmount("400", load(contract).get("totalinvoiceamount"));
    }

    @Test
    void deleteSubEntryUnderTheSecondContractRowDeletesItsOwnInvoiceRow() {
        DynamicObject first = invoice("isclaimed", true, "contract", contract, "totalamount", 100, "totaloftaxamount", 113);
        DynamicObject second = invoice("isclaimed", true, "contract", otherContract, "totalamount", 100, "totaloftaxamount", 113);
        List<DynamicObject> rows = bill.getDynamicObjectCollection("entryentity");
        TestData.row(rows.get(0), "subentryentity", "invoice", first, "applyoftaxamtvo", 113, "isupdateinvoice", true);
        rows.get(1).set("applyoftaxamount", 113);
        TestData.row(rows.get(1), "subentryentity", "invoice", second, "applyoftaxamtvo", 113, "isupdateinvoice", true);
        FormView view = open();
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        ((EntryGrid) view.getControl("subentryentity")).selectRows(0);
        view.invokeOperation("deletesubentry");

        // close returns true before the explicit save, whose result is what gets reloaded below.
        assertTrue(view.close());
        view.invokeOperation("save");
        List<DynamicObject> stored = load(bill).getDynamicObjectCollection("entryentity");
        // The first contract row keeps its invoice row, and the second loses its only one, so its
        // apply amount falls from 113 to 0.
        assertEquals(1, stored.get(0).getDynamicObjectCollection("subentryentity").size());
        assertTrue(stored.get(1).getDynamicObjectCollection("subentryentity").isEmpty());
        assertAmount("0", stored.get(1).get("applyoftaxamount"));
    }

    @Test
    void deleteEntryReleasesTheClaimsBeforeTheRowsGo() {
        DynamicObject ours = invoice("isclaimed", true, "contract", contract, "totalamount", 100, "totaloftaxamount", 113);
        DynamicObject claimedElsewhere = invoice("isclaimed", true, "contract", contract, "totalamount", 40,
                "totaloftaxamount", 50);
        List<DynamicObject> rows = bill.getDynamicObjectCollection("entryentity");
        // Only this row carries isupdateinvoice. Deleting the contract row releases this invoice
        // and leaves claimedElsewhere claimed.
        TestData.row(rows.get(0), "subentryentity", "invoice", ours, "isupdateinvoice", true);
        TestData.row(rows.get(0), "subentryentity", "invoice", claimedElsewhere);
        // The second contract row keeps 250, so the header sums fall to that value once the first
        // row goes.
        rows.get(1).set("applyoftaxamount", 250);
        rows.get(1).set("thispayableamount", 250);
        FormView view = open();
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        view.invokeOperation("deleteentry");

        assertFalse(load(ours).getBoolean("isclaimed"));
        assertTrue(load(claimedElsewhere).getBoolean("isclaimed"));
        // 1000 - 113 = 887: the contract loses only the released invoice.
        assertAmount("887", load(contract).get("totalinvoiceoftaxamount"));
        assertTrue(load(bill).getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").isEmpty());
        // One contract row remains in the view after the delete.
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        assertAmount("250", view.getModel().getValue("sumamount"));
        assertAmount("250", view.getModel().getValue("payableamount"));
    }
}
