// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Plug-ins registered on the module's extension points, by extension point code. */
public final class Extensions {
    private static final Map<String, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    private Extensions() {
    }

    public static void register(String extPointCode, Object plugin) {
        PLUGINS.computeIfAbsent(extPointCode, k -> new ArrayList<>()).add(plugin);
    }

    public static List<Object> get(String extPointCode) {
        return PLUGINS.getOrDefault(extPointCode, List.of());
    }
}
