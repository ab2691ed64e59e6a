// Stand-in of the platform: texts are plain, so each call returns its text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String key, String project, Object[] args) {
        return text;
    }
}
