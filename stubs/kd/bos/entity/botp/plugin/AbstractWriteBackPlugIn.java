// Stand-in of the platform: the base of write-back plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;

public class AbstractWriteBackPlugIn {
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
