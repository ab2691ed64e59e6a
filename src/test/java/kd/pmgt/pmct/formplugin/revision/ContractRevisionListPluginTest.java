/*
 * Checks ContractRevisionListPlugin on the revision list of one contract. The list is opened with
 * the contract id and a pay direction as custom parameters. It must list only that contract's
 * revisions, newest version first, and pass both parameters to a bill opened from it. It refuses
 * most operations unless exactly one row is selected, and it blocks unaudit while the contract's
 * status is CLOSED.
 */
package kd.pmgt.pmct.formplugin.revision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.TestData;

class ContractRevisionListPluginTest {
    /**
     * This contract has status CLOSED and three revisions.
     */
    private DynamicObject closed;
    /**
     * This contract has status RUNNING and the single revision S1.
     */
    private DynamicObject running;

    @BeforeEach
    void setUp() {
        TestData.reset();
        DynamicObject closedStatus = TestData.save("pmbs_contractstatus", "number", "CLOSED", "name", "已关闭");
        DynamicObject runningStatus = TestData.save("pmbs_contractstatus", "number", "RUNNING", "name", "履行中");
        closed = TestData.save("pmct_contracttpl", "billname", "C1", "contractstatus", closedStatus);
        running = TestData.save("pmct_contracttpl", "billname", "C2", "contractstatus", runningStatus);
        TestData.save("pmct_contractrevision", "billno", "R1", "contract", closed, "versionnumber", 1, "billstatus", "C");
        // Version 3 is saved before version 2, so the newest-first order cannot come from save
        // order.
        TestData.save("pmct_contractrevision", "billno", "R3", "contract", closed, "versionnumber", 3, "billstatus", "C");
        TestData.save("pmct_contractrevision", "billno", "R2", "contract", closed, "versionnumber", 2, "billstatus", "C");
        TestData.save("pmct_contractrevision", "billno", "S1", "contract", running, "versionnumber", 1, "billstatus", "C");
    }

    private ListView open(DynamicObject contract) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pmct_contractrevision");
        // The plugin reads both custom parameters. The contract id decides which revisions are
        // listed.
        parameter.setCustomParam("contractId", contract.getPkValue());
        parameter.setCustomParam("paydirection", "OUT");
        return ListView.open(parameter, new ContractRevisionListPlugin());
    }

    private static List<String> billNos(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void listsOnlyTheContractsRevisionsNewestFirst() {
        assertEquals(List.of("R3", "R2", "R1"), billNos(open(closed).getListedRows()));
    }

    @Test
    void billOpenedFromTheListGetsContractAndDirection() {
        ListView list = open(closed);
        // Row 0 is the newest revision, R3.
        BillShowParameter bill = list.showBill(list.getListedRows().get(0).getPkValue());
        // The contract id comes back as text, so the expected value is the key's toString.
        assertEquals(closed.getPkValue().toString(), bill.getCustomParam("contractId"));
        assertEquals("OUT", bill.getCustomParam("paydirection"));
    }

    @Test
    void moreThanOneRowIsRefusedExceptForModify() {
        ListView list = open(closed);
        // Two rows are selected: submit is refused, and modify is the exception that still runs.
        list.select(list.getListedRows().get(0).getPkValue(), list.getListedRows().get(1).getPkValue());
        assertFalse(list.invokeOperation("submit").isSuccess());
        assertTrue(list.invokeOperation("modify").isSuccess());
        // An empty selection is also refused for unaudit, while refresh needs no selection. Each
        // of the two refusals adds one tip.
        list.select();
        assertFalse(list.invokeOperation("unaudit").isSuccess());
        assertTrue(list.invokeOperation("refresh").isSuccess());
        assertEquals(List.of("请选择一条记录进行操作。", "请选择一条记录进行操作。"), list.getTips());
    }

    @Test
    void unauditIsBlockedForAClosedContract() {
        ListView list = open(closed);
        Object revision = list.getListedRows().get(0).getPkValue();
        list.select(revision);
        assertFalse(list.invokeOperation("unaudit").isSuccess());
        // The tip uses the status name saved in setUp, and the revision stays in status C.
        assertEquals(List.of("合同状态为“已关闭”，无法反审核。"), list.getTips());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(revision, "pmct_contractrevision").getString("billstatus"));

        ListView other = open(running);
        Object runningRevision = other.getListedRows().get(0).getPkValue();
        other.select(runningRevision);
        assertTrue(other.invokeOperation("unaudit").isSuccess());
        // Unauditing a revision of a running contract returns it to status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(runningRevision, "pmct_contractrevision").getString("billstatus"));
    }
}
