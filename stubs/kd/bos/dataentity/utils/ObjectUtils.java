// Stand-in of the platform: object helpers.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static String nullSafeToString(Object obj) {
        return String.valueOf(obj);
    }
}
