// Stand-in of the platform: hands out ids from the record store.
package kd.bos.orm;

import kd.bos.entity.MainEntityType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(MainEntityType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
