/*
 * Test fixture that saves one shared set of records in a fresh data store and keeps them in static
 * fields for the tests to read. build resets the store and must run before any field is used. It
 * creates the base data first, then four contracts, then settlements, registers and applications
 * that point at them. The totals the tests expect follow from the amounts given here.
 */
package kd.pmgt.pmct.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.TestData;

/**
 * Stored contracts and audited bills that the register, conversion and application tests total:
 * one org and project, periods P1 (January) and P2 (February), parties B1 and B2, a single-party and
 * a multi-party "separatepay" contract of each pay direction.
 */
public final class AmountData {
    /**
     * Set only by build; each call replaces them with newly saved records.
     */
    public static DynamicObject org, p1, p2, b1, b2, project, outSingle, outMulti, inSingle, inMulti;

    private AmountData() {
    }

    public static void build() {
        // Resetting first means records from an earlier test never add to these totals.
        TestData.reset();
        org = TestData.save("bos_org", "number", "O1");
        p1 = TestData.save("bd_period", "number", "P1", "enddate", Date.valueOf("2024-01-31"));
        p2 = TestData.save("bd_period", "number", "P2", "enddate", Date.valueOf("2024-02-29"));
        b1 = TestData.save("bd_supplier", "name", "B1");
        b2 = TestData.save("bd_supplier", "name", "B2");
        project = TestData.save("pmas_project", "name", "J");
        // The arguments after the flag are total, settled, real, applied and invoiced amounts with
        // tax; the incoming contracts have no invoiced amount.
        outSingle = contract("OUT", "单方支出", false, 2000, 1000, 200, 500, 600);
        outMulti = contract("OUT", "多方支出", true, 5000, 9999, 9999, 9999, 9999);
        inSingle = contract("IN", "单方收入", false, 3000, 1200, 300, 700, 0);
        inMulti = contract("IN", "多方收入", true, 6000, 9999, 9999, 9999, 0);
        // Audited settlements (an unaudited one is left out of every total).
        settle("pmct_outcontract_settle", outSingle, p1, b1, 600, "C");
        // For audited bills, outSingle settles 600 in P1 and 400 in P2, 1000 in all.
        settle("pmct_outcontract_settle", outSingle, p2, b1, 400, "C");
        settle("pmct_outcontract_settle", outSingle, p1, b1, 50, "A");
        // outMulti settles 300 with B1 and 400 with B2 in P1, 700 in all, and 500 with B1 in P2.
        settle("pmct_outcontract_settle", outMulti, p1, b1, 300, "C");
        settle("pmct_outcontract_settle", outMulti, p1, b2, 400, "C");
        settle("pmct_outcontract_settle", outMulti, p2, b1, 500, "C");
        // Incoming single-party settlements pass no party B, so contpartb is saved as null.
        settle("pmct_incontract_settle", inSingle, p1, null, 800, "C");
        settle("pmct_incontract_settle", inSingle, p2, null, 400, "C");
        // inMulti settles 500 + 200 = 700 in P1 and 600 in P2; inSingle settles 800 in P1 and 400
        // in P2.
        settle("pmct_incontract_settle", inMulti, p1, b1, 500, "C");
        settle("pmct_incontract_settle", inMulti, p1, b2, 200, "C");
        settle("pmct_incontract_settle", inMulti, p2, b1, 600, "C");
        // Audited payment registers and applications.
        TestData.save(bill("pmct_paymentregister", "R01", p1, "C", outMulti, b1, "thispaymentoftaxamount", 100));
        TestData.save(bill("pmct_paymentregister", "R02", p1, "C", outMulti, b2, "thispaymentoftaxamount", 150));
        TestData.save(bill("pmct_paymentregister", "R03", p2, "C", outMulti, b1, "thispaymentoftaxamount", 50));
        // Applications: outMulti has 250 in P1 and 120 in P2; outSingle has 300 in P1 and 200 in
        // P2.
        TestData.save(bill("pmct_paymentapply", "A01", p1, "C", outMulti, b1, "applyoftaxamount", 250));
        TestData.save(bill("pmct_paymentapply", "A02", p2, "C", outMulti, b1, "applyoftaxamount", 120));
        TestData.save(bill("pmct_paymentapply", "A03", p1, "C", outSingle, b1, "applyoftaxamount", 300));
        TestData.save(bill("pmct_paymentapply", "A04", p2, "C", outSingle, b1, "applyoftaxamount", 200));
        // This bill keeps its contract and party on the header rather than in an entry row, so it
        // is saved directly instead of through bill.
        TestData.save("pmct_applymentpay", "org", org, "period", p1, "billstatus", "C", "contract", outSingle,
                "contpartb", b1, "applyoftaxamount", 80);
        // Audited income registers and income applications.
        TestData.save(bill("pmct_incomeregister", "I01", p1, "C", inMulti, null, "receiptoftaxamount", 250));
        TestData.save(bill("pmct_incomeregister", "I02", p2, "C", inMulti, null, "receiptoftaxamount", 100));
        // IA01 and IA02 belong to inMulti (400 and 150); IA03 and IA04 belong to inSingle (500 and
        // 100).
        TestData.save(bill("pmct_incomeapply", "IA01", p1, "C", inMulti, null, "applyoftaxamount", 400));
        TestData.save(bill("pmct_incomeapply", "IA02", p2, "C", inMulti, null, "applyoftaxamount", 150));
        TestData.save(bill("pmct_incomeapply", "IA03", p1, "C", inSingle, null, "applyoftaxamount", 500));
        TestData.save(bill("pmct_incomeapply", "IA04", p2, "C", inSingle, null, "applyoftaxamount", 100));
    }

    private static DynamicObject contract(String direction, String name, boolean multi, int total, int settled,
            int real, int applied, int invoiced) {
        // otherpart lists B2 only for multi-party contracts, and multipaytype is an empty string
        // for single-party ones.
        return TestData.save("pmct_contracttpl", "billname", name, "paydirection", direction, "billstatus", "C",
                "org", org, "partb", b1, "otherpart", multi ? List.of(b2) : List.of(), "multipartsettlement", multi,
                "multipaytype", multi ? "separatepay" : "", "ismulticontract", multi, "totaloftaxamount", total,
                "totalsettleoftaxamount", settled, "totalrealoftaxamount", real, "totalapplyoftaxamount", applied,
                "totalinvoiceoftaxamount", invoiced);
    }

    private static void settle(String entity, DynamicObject contract, DynamicObject period, DynamicObject partyB,
            int amount, String status) {
        TestData.save(entity, "org", org, "period", period, "billstatus", status, "contract", contract,
                "project", project, "contpartb", partyB, "totalsettleoftaxamount", amount);
    }

    /** A bill of the org with one contract row (contpartb only when the entity has it). */
    public static DynamicObject bill(String entity, String billNo, DynamicObject period, String status,
            DynamicObject contract, DynamicObject partyB, Object... rowValues) {
        // The bill is built but not saved, so a caller can add more rows through row before saving
        // it.
        DynamicObject bill = TestData.create(entity, "billno", billNo, "org", org, "period", period, "billstatus", status);
        row(bill, contract, partyB, rowValues);
        return bill;
    }

    public static DynamicObject row(DynamicObject bill, DynamicObject contract, DynamicObject partyB, Object... rowValues) {
        DynamicObject row = TestData.row(bill, "entryentity", rowValues);
        // Every row also points at the shared project.
        row.set("entrycontract", contract);
        row.set("contpro", project);
        // With a null party B the field is left untouched rather than set.
        if (partyB != null) {
            row.set("contpartb", partyB);
        }
        return row;
    }

    public static void assertAmount(Object expected, BigDecimal actual) {
        // compareTo ignores scale, so 100 matches 100.00; expected is parsed from its string form,
        // so ints and strings both work.
        assertEquals(0, new BigDecimal(expected.toString()).compareTo(actual), () -> expected + " != " + actual);
    }
}
