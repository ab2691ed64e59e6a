// Stand-in of the platform: raised after the write-back saved its source bills.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterSaveSourceBillEventArgs {
    private final DynamicObject[] srcDataEntities;

    public AfterSaveSourceBillEventArgs(DynamicObject[] srcDataEntities) {
        this.srcDataEntities = srcDataEntities;
    }

    public DynamicObject[] getSrcDataEntities() {
        return srcDataEntities;
    }
}
