// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Extensions;

/** Calls the plug-ins registered on an extension point (the default one when none is registered). */
public class PluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> type;
    private final String extPointCode;

    private PluginProxy(T defaultPlugin, Class<T> type, String extPointCode) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.extPointCode = extPointCode;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointCode, Object filter) {
        return new PluginProxy<>(defaultPlugin, type, extPointCode);
    }

    /** Each plug-in's result, in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<T> plugins = new ArrayList<>();
        for (Object p : Extensions.get(extPointCode)) {
            plugins.add(type.cast(p));
        }
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
