// Stand-in of the platform: the conversion and write-back runs. The caller builds the target records as
// the conversion rule would; push fires afterConvert, saves the targets and keeps the link records.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.orm.DataStore;

/**
 * A null plugin skips the target type and afterConvert; each source-target pair gets one link, so
 * 2 sources and 3 targets add 6 links.
 */
public class ConvertServiceHelper {
    public static DynamicObject[] push(AbstractConvertPlugIn plugin, String srcEntity, DynamicObject[] srcBills,
                                       String tgtEntity, DynamicObject[] targets) {
        if (plugin != null) {
            plugin.setTgtMainType(EntityMetadataCache.getDataEntityType(tgtEntity));
            ExtendedDataEntitySet set = new ExtendedDataEntitySet();
            for (DynamicObject target : targets) {
                set.add(tgtEntity, new ExtendedDataEntity(target));
            }
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        for (DynamicObject target : targets) {
            DataStore.save(target);
            for (DynamicObject src : srcBills) {
                DataStore.links().add(new Object[]{srcEntity, DataStore.toLong(src.getPkValue()),
                        tgtEntity, DataStore.toLong(target.getPkValue())});
            }
        }
        return targets;
    }

    public static void writeBack(AbstractWriteBackPlugIn plugin, DynamicObject[] srcBills) {
        plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(srcBills));
    }
}
