/*
 * Tests the invoice-import operation on a pmct_applymentpay bill opened with
 * InvoiceImportEntryPlugin. The first test covers the checks that refuse the import. The second
 * follows the path from the opened picker, through the invoice handed back when that picker
 * closes, to the stored invoice reference and its read-only detail view. setUp clears TestData and
 * saves one org and one contract that both tests use. open saves a bill before opening it, so each
 * view works on a stored record.
 */
package kd.pmgt.pmct.formplugin.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.TestData;

class InvoiceImportEntryPluginTest {
    private DynamicObject org;
    private DynamicObject contract;

    @BeforeEach
    void setUp() {
        // Stored records are cleared first, so a pk lookup in one test never finds a record saved
        // by another.
        TestData.reset();
        org = TestData.save("bos_org", "name", "O1");
        contract = TestData.save("pmct_outcontract", "billname", "C1");
    }

    /**
     * Field values come as alternating name/value pairs, and the bill is saved before it is
     * opened, so the view has a real pk to work on.
     */
    private static FormView open(Object... fieldValues) {
        Object pk = TestData.save("pmct_applymentpay", fieldValues).getPkValue();
        return FormView.openBill("pmct_applymentpay", pk, new InvoiceImportEntryPlugin());
    }

    @Test
    void importIsRefusedUnlessASavedDraftWithAContractAndAnAccountingOrg() {
        // A null pk opens a bill that was never saved. Together with the status B bill, this shows
        // that an unsaved bill and a non-draft bill get the same save-first tip.
        FormView unsaved = FormView.openBill("pmct_applymentpay", null, new InvoiceImportEntryPlugin());
        FormView submitted = open("billstatus", "B", "contract", contract, "costorg", org);
        FormView noContract = open("billstatus", "A", "costorg", org);
        FormView noOrg = open("billstatus", "A", "contract", contract);
        assertFalse(unsaved.invokeOperation("importinvoice").isSuccess());
        assertFalse(submitted.invokeOperation("importinvoice").isSuccess());
        assertFalse(noContract.invokeOperation("importinvoice").isSuccess());
        // A missing accounting org is reported by throwing KDBizException rather than by a tip and
        // a failed result, so only this case uses assertThrows.
        KDBizException error = assertThrows(KDBizException.class, () -> noOrg.invokeOperation("importinvoice"));
        assertEquals("财务核算组织不能为空。", error.getMessage());
        assertEquals(List.of("单据不是暂存状态，请先保存单据。"), unsaved.getTips());
        assertEquals(List.of("单据不是暂存状态，请先保存单据。"), submitted.getTips());
        assertEquals(List.of("请选择合同。"), noContract.getTips());
        // Only the no-org and no-contract views are checked for forms that were opened anyway.
        assertTrue(noOrg.getShownForms().isEmpty() && noContract.getShownForms().isEmpty());
    }

    @Test
    void theChosenInvoiceFillsTheInvoiceFieldAndOpensReadOnly() {
        // A draft (status A) that has both a contract and a cost org passes every check.
        FormView view = open("billstatus", "A", "contract", contract, "costorg", org);
        assertTrue(view.invokeOperation("importinvoice").isSuccess());
        FormShowParameter page = view.getLastShownForm();
        // The picker gets the bill's cost org pk as its orgId custom parameter.
        assertEquals(org.getPkValue(), page.getCustomParam("orgId"));
        // Closing the picker with a one-element list from
        // ApplyInvoiceImportEntryPluginTest.cloudInvoice returns that invoice to the plugin, as if
        // the user had chosen it.
        view.closeForm(page, List.of(ApplyInvoiceImportEntryPluginTest.cloudInvoice("B1", "100", "13")));

        Object pk = view.getModel().getDataEntity().getPkValue();
        // The bill is reloaded from storage, so the assertions see what the plugin saved and not
        // only the view's model.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(pk, "pmct_applymentpay").getDynamicObject("invoice");
        assertEquals(List.of("B1", org.getPkValue(), contract.getPkValue()), List.of(invoice.getString("invoicesourceid"),
                invoice.getDynamicObject("accountorg").getPkValue(), invoice.getDynamicObject("contract").getPkValue()));
        // Opening the detail of the invoice field must show the pmct_ininvoice bill with that pk
        // in VIEW status, so it cannot be edited.
        view.viewDetail("invoice", -1);
        BillShowParameter detail = (BillShowParameter) view.getLastShownForm();
        assertEquals(List.of("pmct_ininvoice", invoice.getPkValue(), OperationStatus.VIEW),
                List.of(detail.getFormId(), detail.getPkId(), detail.getStatus()));
    }
}
