// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

/** What an import runs with: its options (import type, key fields...). */
public class ImportContext {
    private final Map<String, Object> option = new LinkedHashMap<>();

    public Map<String, Object> getOption() {
        return option;
    }
}
