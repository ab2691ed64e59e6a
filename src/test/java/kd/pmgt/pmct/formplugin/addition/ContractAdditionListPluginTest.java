/*
 * Opens the contract addition list as the output form and as the input form, over three additions
 * in status C. One belongs to a closed output contract, one to a running output contract and one
 * to a running income contract. Each form must list only the additions of its own pay direction.
 * Unaudit needs exactly one selected row and is refused for a closed contract's addition, while a
 * running contract's addition returns to status A.
 */
package kd.pmgt.pmct.formplugin.addition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.TestData;

class ContractAdditionListPluginTest {
    private DynamicObject closedAddition;
    private DynamicObject runningAddition;

    @BeforeEach
    void setUp() {
        TestData.reset();
        // The refusal tip for unaudit quotes the name saved with this status.
        DynamicObject closedStatus = TestData.save("pmbs_contractstatus", "number", "CLOSED", "name", "已关闭");
        DynamicObject runningStatus = TestData.save("pmbs_contractstatus", "number", "RUNNING", "name", "履行中");
        DynamicObject closed = TestData.save("pmct_contracttpl", "billname", "C1", "paydirection", "OUT", "contractstatus", closedStatus);
        DynamicObject running = TestData.save("pmct_contracttpl", "billname", "C2", "paydirection", "OUT", "contractstatus", runningStatus);
        DynamicObject income = TestData.save("pmct_contracttpl", "billname", "C3", "paydirection", "IN", "contractstatus", runningStatus);
        // Each addition carries its contract's pay direction, which decides which list form shows
        // it.
        closedAddition = TestData.save("pmct_addagreementtpl", "billno", "A1", "paydirection", "OUT", "contract", closed, "billstatus", "C");
        runningAddition = TestData.save("pmct_addagreementtpl", "billno", "A2", "paydirection", "OUT", "contract", running, "billstatus", "C");
        TestData.save("pmct_addagreementtpl", "billno", "A3", "paydirection", "IN", "contract", income, "billstatus", "C");
    }

    private static List<String> billNos(ListView list) {
        // Keeps the listed order, so the assertions also require A1 to come before A2.
        return list.getListedRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void listsTheAdditionsOfTheFormsPayDirection() {
        assertEquals(List.of("A1", "A2"), billNos(ListView.open("pmct_outaddagreement", new ContractAdditionListPlugin())));
        assertEquals(List.of("A3"), billNos(ListView.open("pmct_inaddagreement", new ContractAdditionListPlugin())));
    }

    @Test
    void unauditTakesOneRowAndIsBlockedForAClosedContract() {
        ListView list = ListView.open("pmct_outaddagreement", new ContractAdditionListPlugin());
        // Two selected rows, and then none, both fail with the same one-record tip.
        list.select(closedAddition.getPkValue(), runningAddition.getPkValue());
        assertFalse(list.invokeOperation("unaudit").isSuccess());
        list.select();
        assertFalse(list.invokeOperation("unaudit").isSuccess());
        assertEquals(List.of("请选择一条记录。", "请选择一条记录。"), list.getTips());

        list.select(closedAddition.getPkValue());
        assertFalse(list.invokeOperation("unaudit").isSuccess());
        assertEquals("合同状态为“已关闭”，无法反审核。", list.getTips().get(2));
        // Reloading from storage shows that the refused unaudit left the status at C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(closedAddition.getPkValue(), "pmct_addagreementtpl").getString("billstatus"));

        list.select(runningAddition.getPkValue());
        assertTrue(list.invokeOperation("unaudit").isSuccess());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(runningAddition.getPkValue(), "pmct_addagreementtpl").getString("billstatus"));
    }
}
