/*
 * Does the host's part for the contract-addition list: stores two outgoing contracts (one closed, one
 * running) and additions of both pay directions, opens the pmct_outaddagreement list with
 * ContractAdditionListPlugin, prints the listed additions, then tries unaudit on the addition of each
 * contract and prints what the user would see.
 */
package kd.pmgt.pmct.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.formplugin.addition.ContractAdditionListPlugin;

public class ContractAdditionExample {

    public static void main(String[] args) {
        // Two contract status records are saved first so the contracts below can point to them;
        // the closed one carries number CLOSED, the value ContractStatusEnum.CLOSED also holds.
        DynamicObject closedStatus = save("pmbs_contractstatus", "number", "CLOSED", "name", "已关闭");
        DynamicObject runningStatus = save("pmbs_contractstatus", "number", "RUNNING", "name", "履行中");
        // The two outgoing contracts differ only in status, and a third contract pays in the IN
        // direction, so the list sees both pay directions.
        DynamicObject closed = save("pmct_contracttpl", "billname", "Closed contract", "paydirection", "OUT", "contractstatus", closedStatus);
        DynamicObject running = save("pmct_contracttpl", "billname", "Running contract", "paydirection", "OUT", "contractstatus", runningStatus);
        DynamicObject income = save("pmct_contracttpl", "billname", "Income contract", "paydirection", "IN", "contractstatus", runningStatus);
        // Every addition is saved with billstatus C, the CHECKED value in StatusEnum, so each one
        // is already audited before unaudit is tried.
        DynamicObject closedAddition = save("pmct_addagreementtpl", "billno", "ADD-001", "paydirection", "OUT", "contract", closed, "billstatus", "C");
        DynamicObject runningAddition = save("pmct_addagreementtpl", "billno", "ADD-002", "paydirection", "OUT", "contract", running, "billstatus", "C");
        save("pmct_addagreementtpl", "billno", "ADD-003", "paydirection", "IN", "contract", income, "billstatus", "C");

        // The list is opened with the plugin attached, so what it lists and whether unaudit goes
        // ahead depend on that plugin.
        ListView list = ListView.open("pmct_outaddagreement", new ContractAdditionListPlugin());
        System.out.println("Listed additions:");
        for (DynamicObject row : list.getListedRows()) {
            System.out.println("  " + row.getString("billno") + " of " + row.getDynamicObject("contract").getString("billname"));
        }

        // Selecting a row by its key makes the next operation run on that addition only.
        list.select(closedAddition.getPkValue());
        boolean done = list.invokeOperation("unaudit").isSuccess();
        // The last tip is read as the message the user sees, and Cancelled prints the negation of
        // done, which is false when the operation did not succeed.
        System.out.println("Unaudit ADD-001: " + list.getTips().get(list.getTips().size() - 1) + " Cancelled: " + !done);

        list.select(runningAddition.getPkValue());
        done = list.invokeOperation("unaudit").isSuccess();
        // The addition is loaded again by key, so the printed status is the stored one after the
        // operation and not the value in the local object.
        String status = BusinessDataServiceHelper.loadSingle(runningAddition.getPkValue(), "pmct_addagreementtpl").getString("billstatus");
        System.out.println("Unaudit ADD-002: done " + done + ", bill status now " + status);
    }

    /**
     * Field names and values come in pairs, name first, so fieldValues needs an even length and a
     * String at each even index; the object is built from the entity's metadata, saved, and
     * returned as the same instance, whose key later calls read.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
