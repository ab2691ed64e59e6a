/*
 * Tests the invoice import on the payment apply bill. The import opens a picker page only for a
 * saved bill with exactly one contract row selected. The invoices returned when that page closes
 * become input invoice records attached to that row. The tests then reload the bill and the
 * contract to check the sub-entry rows, the fields copied onto each invoice and the contract's
 * invoiced totals. They also check that an invoice id imported twice yields one record, counted
 * once.
 */
package kd.pmgt.pmct.formplugin.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.TestData;

class ApplyInvoiceImportEntryPluginTest {
    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject contract;
    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.save("bos_org", "name", "O1");
        project = TestData.save("pmas_project", "name", "P1");
        DynamicObject partB = TestData.save("bd_supplier", "name", "S1");
        DynamicObject first = TestData.save("pmct_outcontract", "billname", "C1");
        // C2 starts at 1000 invoiced with tax and 900 without, the bases the import adds to.
        contract = TestData.save("pmct_outcontract", "billname", "C2", "partb", partB,
                "totalinvoiceoftaxamount", new BigDecimal("1000"), "totalinvoiceamount", new BigDecimal("900"));
        // The bill is built unsaved, given two contract rows and then saved: row 0 holds C1 with
        // no project, and row 1 holds C2 with project P1.
        bill = TestData.create("pmct_paymentapply", "billstatus", "A", "org", org, "accountorg", org);
        TestData.row(bill, "entryentity", "entrycontract", first);
        TestData.row(bill, "entryentity", "entrycontract", contract, "contpro", project);
        TestData.save(bill);
    }

    /**
     * Builds one invoice as the map the picker returns on close, with invoiceno set to "No." plus
     * the id and the tax-inclusive total computed, so ("200", "26") gives 226.
     */
    static Map<String, Object> cloudInvoice(String id, String amount, String tax) {
        Map<String, Object> invoice = new HashMap<>();
        invoice.put("id", id);
        invoice.put("invoiceno", "No." + id);
        invoice.put("totalamount", new BigDecimal(amount));
        invoice.put("totaltax", new BigDecimal(tax));
        invoice.put("totaloftaxamount", new BigDecimal(amount).add(new BigDecimal(tax)));
        return invoice;
    }

    @Test
    void importIsRefusedUnlessSavedWithExactlyOneContractRowSelected() {
        // Opened with no primary key, the bill is unsaved, so the import is refused with the
        // save-first tip.
        FormView unsaved = FormView.openBill("pmct_paymentapply", null, new ApplyInvoiceImportEntryPlugin());
        assertFalse(unsaved.invokeOperation("importinvoice").isSuccess());
        FormView view = FormView.openBill("pmct_paymentapply", bill.getPkValue(), new ApplyInvoiceImportEntryPlugin());
        // Saved but with no row selected, the import is refused with the first tip, and selecting
        // both rows then gives the second.
        assertFalse(view.invokeOperation("importinvoice").isSuccess());
        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 1);
        assertFalse(view.invokeOperation("importinvoice").isSuccess());
        assertEquals(List.of("单据不是暂存状态，请先保存单据。"), unsaved.getTips());
        assertEquals(List.of("请选择合同付款信息。", "请选择一条合同付款信息记录。"), view.getTips());
        // No refusal may open the picker page.
        assertTrue(unsaved.getShownForms().isEmpty() && view.getShownForms().isEmpty());
    }

    @Test
    void chosenInvoicesGoIntoTheSelectedContractRow() {
        FormView view = FormView.openBill("pmct_paymentapply", bill.getPkValue(), new ApplyInvoiceImportEntryPlugin());
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        assertTrue(view.invokeOperation("importinvoice").isSuccess());
        FormShowParameter page = view.getLastShownForm();
        // The picker page receives the bill's organisation as orgId.
        assertEquals(org.getPkValue(), page.getCustomParam("orgId"));
        // Closing the page with two invoices runs the import, and the results are read back from
        // storage below.
        view.closeForm(page, List.of(cloudInvoice("A1", "100", "13"), cloudInvoice("A2", "200", "26")));

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmct_paymentapply");
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
        // The unselected first row gets no invoice rows.
        assertTrue(rows.get(0).getDynamicObjectCollection("subentryentity").isEmpty());
        DynamicObjectCollection invoiceRows = rows.get(1).getDynamicObjectCollection("subentryentity");
        assertEquals(2, invoiceRows.size());
        // A2's tax-inclusive total, 200 + 26 = 226, becomes the applied amount of its sub-entry
        // row.
        assertEquals(0, new BigDecimal("226").compareTo(invoiceRows.get(1).getBigDecimal("applyoftaxamtvo")));
        DynamicObject invoice = invoiceRows.get(1).getDynamicObject("invoice");
        assertEquals(List.of("A2", "No.A2", "C", true, "contract"), List.of(invoice.getString("invoicesourceid"),
                invoice.getString("billno"), invoice.getString("billstatus"), invoice.getBoolean("isclaimed"),
                invoice.getString("connecttype")));
        // The organisation comes from the bill, and the contract and project come from the
        // selected row's contract and contpro.
        assertEquals(List.of(org.getPkValue(), contract.getPkValue(), project.getPkValue()), List.of(
                invoice.getDynamicObject("accountorg").getPkValue(), invoice.getDynamicObject("contract").getPkValue(),
                invoice.getDynamicObject("project").getPkValue()));
        // The contract's invoiced totals rise by 113 + 226 and 100 + 200.
        DynamicObject reloaded = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        assertEquals(0, new BigDecimal("1339").compareTo(reloaded.getBigDecimal("totalinvoiceoftaxamount")));
        assertEquals(0, new BigDecimal("1200").compareTo(reloaded.getBigDecimal("totalinvoiceamount")));
    }

    @Test
    void anInvoiceImportedAgainIsReusedAndCountedOnce() {
        FormView view = FormView.openBill("pmct_paymentapply", bill.getPkValue(), new ApplyInvoiceImportEntryPlugin());
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        // Imports the same invoice id A1 (100 + 13) twice into the same row.
        for (int i = 0; i < 2; i++) {
            view.invokeOperation("importinvoice");
            view.closeForm(view.getLastShownForm(), List.of(cloudInvoice("A1", "100", "13")));
        }

        // Only one input invoice carries source id A1, so the second import reused it.
        assertEquals(1, BusinessDataServiceHelper.load("pmct_ininvoice", "id", new QFilter[]{
                new QFilter("invoicesourceid", "=", "A1")}).length);
        DynamicObject reloaded = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        // 1000 + 113 = 1113, so the reused invoice was not added again, which would have given
        // 1226.
        assertEquals(0, new BigDecimal("1113").compareTo(reloaded.getBigDecimal("totalinvoiceoftaxamount")));
    }
}
