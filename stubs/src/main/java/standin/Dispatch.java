// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Services of other host applications, registered by app/service/method (none by default: they answer empty). */
public final class Dispatch {
    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    private Dispatch() {
    }

    public static void register(String app, String service, String method, Function<Object[], Object> handler) {
        SERVICES.put(app + "/" + service + "/" + method, handler);
    }

    public static void clear() {
        SERVICES.clear();
    }

    public static Object call(String app, String service, String method, Object[] args) {
        Function<Object[], Object> h = SERVICES.get(app + "/" + service + "/" + method);
        Log.line("dispatch", app + "/" + service + "/" + method + (h == null ? " (no such service here: empty answer)" : ""));
        return h == null ? null : h.apply(args);
    }
}
