// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The values chosen in a list's filter controls, by field. */
public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public List<Object> getFilter(String field) {
        return filters.computeIfAbsent(field, k -> new ArrayList<>());
    }
}
