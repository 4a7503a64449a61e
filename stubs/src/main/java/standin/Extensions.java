// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.List;

/** Plug-ins on the module's extension points, by extension point code: no other application adds any here. */
public final class Extensions {
    private Extensions() {
    }

    public static List<Object> get(String extPointCode) {
        return List.of();
    }
}
