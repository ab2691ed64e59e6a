/*
 * Drives the outgoing invoice form through OutInvoiceEditPlugin. Each test sets values on the
 * model and asserts what the plugin derives from them. Line edits recompute the price, tax and
 * amounts of the row and then the header totals. Header totals balance amount against tax.
 * Choosing a contract sets the claimed flag and the project. The pickers filter contracts,
 * invoices to reverse and sellers. The detail links open the project and contract forms. Save and
 * submit refuse an image file name over 200 characters. Every test starts from a reset store with
 * one enabled org and the 13% and 9% tax rates.
 */
package kd.pmgt.pmct.formplugin.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmct.TestData;

class OutInvoiceEditPluginTest {
    /**
     * This is the enabled org O1. It is the org the invoices in the picker test belong to, and the
     * only seller expected there.
     */
    private DynamicObject org;
    private DynamicObject rate13;
    private DynamicObject rate9;

    @BeforeEach
    void setUp() {
        // Clearing the store before each test keeps records saved by one test out of the picker
        // results of another.
        TestData.reset();
        org = TestData.save("bos_org", "name", "O1", "enable", "1");
        rate13 = TestData.save("bd_taxrate", "taxrate", new BigDecimal("13"));
        rate9 = TestData.save("bd_taxrate", "taxrate", new BigDecimal("9"));
    }

    private static FormView open() {
        // A new bill form with no record id is opened on each call, so each test works on a fresh,
        // unsaved invoice.
        return FormView.openBill("pmct_outinvoice", null, new OutInvoiceEditPlugin());
    }

    /**
     * A negative row reads header fields and any other row reads that entry row. The names are
     * comma-separated and pair up with values by position. compareTo is used so that scale is
     * ignored, for example "30" matches 30.00.
     */
    private static void assertDecimals(IDataModel model, int row, String fields, String... values) {
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++) {
            BigDecimal actual = (BigDecimal) (row < 0 ? model.getValue(names[i]) : model.getValue(names[i], row));
            assertEquals(0, new BigDecimal(values[i]).compareTo(actual), names[i] + " was " + actual);
        }
    }

    /**
     * The picker results are compared by primary key in list order.
     */
    private static List<Object> ids(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void lineAndHeaderAmountsFollowEachEdit() {
        IDataModel m = open().getModel();
        m.createNewEntryRow("entryentity");
        m.setValue("taxrate", rate13.getPkValue(), 0);
        m.setValue("qty", 3, 0);
        m.setValue("oftaxprice", new BigDecimal("10"), 0);
        // By hand at 13%: 3 x 10 = 30.00 with tax; 30 / 1.13 = 26.548... gives 26.55 untaxed and
        // 30.00 - 26.55 = 3.45 tax; the untaxed price is 10 / 1.13 = 8.8495575221.
        assertDecimals(m, 0, "price,oftaxprice,amount,tax,oftaxamount", "8.8495575221", "10", "26.55", "3.45", "30");
        assertDecimals(m, -1, "totalamount,totaltax,totaloftaxamount", "26.55", "3.45", "30");

        m.createNewEntryRow("entryentity");
        m.setValue("taxrate", rate9.getPkValue(), 1);
        m.setValue("qty", 2, 1);
        m.setValue("price", new BigDecimal("50"), 1);
        // At 9%, an untaxed price of 50 on 2 units gives 50 x 1.09 = 54.5 with tax, 100 untaxed, 9
        // tax and 109 in total.
        assertDecimals(m, 1, "oftaxprice,amount,tax,oftaxamount", "54.5", "100", "9", "109");
        // Typing the taxed amount works backwards: 218 / 1.09 = 200 untaxed, 200 / 2 = 100 price,
        // 109 taxed price and 218 - 200 = 18 tax. The header becomes 26.55 + 200 = 226.55, 3.45 +
        // 18 = 21.45 and 30 + 218 = 248.
        m.setValue("oftaxamount", new BigDecimal("218"), 1);
        assertDecimals(m, 1, "price,oftaxprice,amount,tax", "100", "109", "200", "18");
        assertDecimals(m, -1, "totalamount,totaltax,totaloftaxamount", "226.55", "21.45", "248");

        // A new rate keeps the untaxed price: 8.8495575221 x 1.09, 26.55 x 9% = 2.39.
        m.setValue("taxrate", rate9.getPkValue(), 0);
        // The taxed amount is 26.55 + 2.39 = 28.94.
        assertDecimals(m, 0, "taxvalue,oftaxprice,amount,tax,oftaxamount", "9", "9.6460176991", "26.55", "2.39", "28.94");
        // Typed tax is kept; only the header follows.
        m.setValue("tax", new BigDecimal("20"), 1);
        // The row's amounts are not re-derived from the typed tax, so 200 + 20 does not match the
        // kept 218.
        assertDecimals(m, 1, "amount,tax,oftaxamount", "200", "20", "218");
        // The header sums each line field on its own. 3.45 becomes 2.39 and 18 becomes 20 for
        // 22.39 tax, and 28.94 + 218 = 246.94 in total, which is not 226.55 + 22.39.
        assertDecimals(m, -1, "totalamount,totaltax,totaloftaxamount", "226.55", "22.39", "246.94");
    }

    @Test
    void headerTotalsBalanceAmountAndTax() {
        IDataModel m = open().getModel();
        m.setValue("totalamount", new BigDecimal("100"));
        m.setValue("totaltax", new BigDecimal("13"));
        assertDecimals(m, -1, "totaloftaxamount", "113");
        // Both set: the typed total stays unmatched, and the form goes on reacting afterwards.
        m.setValue("totaloftaxamount", new BigDecimal("120"));
        assertDecimals(m, -1, "totalamount,totaltax,totaloftaxamount", "100", "13", "120");
        // With tax set to zero, the total follows the amount: 100 + 0 = 100.
        m.setValue("totaltax", BigDecimal.ZERO);
        assertDecimals(m, -1, "totaloftaxamount", "100");
        // A typed total fills whichever of amount or tax is zero. Here tax is zero, so 113 - 100 =
        // 13 tax. Next, amount is zero, so 113 - 13 = 100 amount.
        m.setValue("totaloftaxamount", new BigDecimal("113"));
        assertDecimals(m, -1, "totaltax", "13");
        m.setValue("totalamount", BigDecimal.ZERO);
        m.setValue("totaloftaxamount", new BigDecimal("113"));
        assertDecimals(m, -1, "totalamount", "100");
    }

    @Test
    void choosingAContractClaimsTheInvoiceAndCopiesItsProject() {
        DynamicObject project = TestData.save("pmas_project", "name", "P1");
        DynamicObject withProject = TestData.save("pmct_incontract", "billname", "C1", "project", project);
        DynamicObject without = TestData.save("pmct_incontract", "billname", "C2");
        IDataModel m = open().getModel();
        m.setValue("contract", withProject.getPkValue());
        assertTrue((Boolean) m.getValue("isclaimed"));
        // The project is copied from the chosen contract.
        assertEquals(project.getPkValue(), ((DynamicObject) m.getValue("project")).getPkValue());
        m.setValue("contract", without.getPkValue());
        // A contract without a project clears the project copied from the earlier choice instead
        // of keeping it.
        assertNull(m.getValue("project"));
        m.setValue("contract", null);
        assertFalse((Boolean) m.getValue("isclaimed"));
        // After the contract is cleared, the header still reacts. With no tax, a total amount of 5
        // gives 5 with tax.
        m.setValue("totalamount", new BigDecimal("5"));
        assertDecimals(m, -1, "totaloftaxamount", "5");
    }

    @Test
    void pickersOfferAllowedContractsInvoicesAndSellers() {
        DynamicObject running = TestData.save("pmbs_contractstatus", "number", "RUNNING");
        DynamicObject closed = TestData.save("pmbs_contractstatus", "number", "CLOSED");
        // Only this contract passes every filter: direction IN, status C and not closed. Each of
        // the three saved after it differs in exactly one of these.
        DynamicObject offered = TestData.save("pmct_incontract", "paydirection", "IN", "billstatus", "C", "contractstatus", running);
        TestData.save("pmct_incontract", "paydirection", "IN", "billstatus", "C", "contractstatus", closed);
        TestData.save("pmct_incontract", "paydirection", "IN", "billstatus", "A", "contractstatus", running);
        TestData.save("pmct_incontract", "paydirection", "OUT", "billstatus", "C", "contractstatus", running);

        DynamicObject other = TestData.save("bos_org", "name", "O2", "enable", "1");
        DynamicObject disabled = TestData.save("bos_org", "name", "O3", "enable", "0");
        // This is the only invoice a reversal can pick. The next invoice already reverses the one
        // after this, and the rest differ in status, source or org.
        DynamicObject original = TestData.save("pmct_outinvoice", "org", org, "billstatus", "C", "source", "00");
        DynamicObject reversed = TestData.save("pmct_outinvoice", "org", org, "billstatus", "C", "source", "00");
        TestData.save("pmct_outinvoice", "org", org, "billstatus", "C", "reverseinvoice", List.of(reversed));
        TestData.save("pmct_outinvoice", "org", org, "billstatus", "A", "source", "00");
        TestData.save("pmct_outinvoice", "org", org, "billstatus", "C", "source", "01");
        TestData.save("pmct_outinvoice", "org", other, "billstatus", "C", "source", "00");

        TestData.save("bos_user", "id", 1L, "name", "U1");
        // User 1 is granted the outgoing invoice entity on O1 and on the disabled O3, and only the
        // incoming invoice entity on O2. O1 is therefore the only seller offered.
        for (Object[] perm : new Object[][]{{org, "pmct_outinvoice"}, {disabled, "pmct_outinvoice"}, {other, "pmct_ininvoice"}}) {
            TestData.save("perm_userpermorg", "user", 1L, "org", perm[0], "orgviewtype", "15", "appid", "pmct",
                    "entitytypeid", perm[1], "permitemid", "47150e89000000ac");
        }
        FormView view = open();
        view.getModel().setValue("org", org.getPkValue());
        assertEquals(List.of(offered.getPkValue()), ids(view.openF7("contract", -1)));
        assertEquals(List.of(original.getPkValue()), ids(view.openF7("reverseinvoice", -1)));
        assertEquals(List.of(org.getPkValue()), ids(view.openF7("seller", -1)));
        // With no permission records left after the reset, the seller picker offers nothing.
        TestData.reset();
        assertTrue(open().openF7("seller", -1).isEmpty());
    }

    @Test
    void detailsOpenTheProjectFormAndTheIncomeContract() {
        DynamicObject project = TestData.save("pmas_project", "name", "P1");
        DynamicObject contract = TestData.save("pmct_incontract", "billname", "C1", "project", project);
        FormView view = open();
        view.getModel().setValue("contract", contract.getPkValue());
        // The project field was filled by the contract choice, so both links have a record to
        // open. The shown forms come back in the order they were opened.
        view.viewDetail("project", -1);
        view.viewDetail("contract", -1);
        BillShowParameter projectForm = (BillShowParameter) view.getShownForms().get(0);
        BillShowParameter contractForm = (BillShowParameter) view.getShownForms().get(1);
        assertEquals(List.of("pmas_project", project.getPkValue()), List.of(projectForm.getFormId(), projectForm.getPkId()));
        assertEquals(List.of("pmct_incontract", contract.getPkValue()), List.of(contractForm.getFormId(), contractForm.getPkId()));
        assertEquals(OperationStatus.VIEW, contractForm.getStatus());
    }

    @Test
    void saveAndSubmitAreRefusedForAPictureNameOver200Characters() {
        FormView view = open();
        view.getModel().createNewEntryRow("pictureentry");
        view.getModel().setValue("filename", "a".repeat(201), 0);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertFalse(view.invokeOperation("submit").isSuccess());
        // Each refused operation adds one tip. The first tip is the file name length message.
        assertEquals(2, view.getTips().size());
        assertEquals("发票影像文件名称长度不允许超过200个字符，请修改图片名称。", view.getTips().get(0));
        assertFalse(QueryServiceHelper.exists("pmct_outinvoice", view.getModel().getDataEntity().getPkValue()));
        // Exactly 200 characters is allowed, so the limit is inclusive.
        view.getModel().setValue("filename", "a".repeat(200), 0);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(QueryServiceHelper.exists("pmct_outinvoice", view.getModel().getDataEntity().getPkValue()));
    }
}
