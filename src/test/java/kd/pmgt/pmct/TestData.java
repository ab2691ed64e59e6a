package kd.pmgt.pmct;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds and stores the records that the tests run the plug-ins on.
 */
public final class TestData {
    private TestData() {
    }

    public static void reset() {
        DataStore.reset();
        RequestContext.get().setOrgId(0);
        RequestContext.get().setCurrUserId(1L);
    }

    /** A new record of the entity with the given field values, given as name, value, name, value... */
    public static DynamicObject create(String entity, Object... fieldValues) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), fieldValues);
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        return save(create(entity, fieldValues));
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Adds a row to an entry of the record. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... fieldValues) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    private static DynamicObject fill(DynamicObject obj, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }
}
