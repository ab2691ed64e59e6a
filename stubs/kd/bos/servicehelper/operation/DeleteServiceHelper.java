// Stand-in of the platform: deletes records, or entry rows by their own ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        DataStore.delete(type, pks);
        return pks.length;
    }
}
