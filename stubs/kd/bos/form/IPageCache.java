// Stand-in of the platform: texts kept for the page while it is open.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
