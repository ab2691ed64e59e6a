// Stand-in of the platform: no extensions are registered, so calls run on the default implementation.
package kd.bos.extplugin;

import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    public <R> R callReplace(Function<T, R> call) {
        return call.apply(defaultImpl);
    }
}
