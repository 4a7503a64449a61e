// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** The page cache: a map. */
public class PageCache implements IPageCache {
    /**
     * Held in this object only, so a new PageCache starts empty.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    /** What the page cache holds now. */
    public Map<String, String> values() {
        return values;
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
