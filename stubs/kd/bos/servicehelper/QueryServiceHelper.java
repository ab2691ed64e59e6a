// Stand-in of the platform: existence checks on the record store.
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

public class QueryServiceHelper {
    public static boolean exists(String entityName, Object pk) {
        return DataStore.exists(entityName, pk);
    }
}
