// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

/** The search button of a filter panel was clicked: the values of its filters. */
public class SearchClickEvent extends EventObject {
    private final Map<String, Object> filterValues = new LinkedHashMap<>();
    private final Map<String, Object> currentCommonFilter = new LinkedHashMap<>();

    public SearchClickEvent(Object source) {
        super(source);
    }

    /** All filter values: "customfilter", "commonfilter"... */
    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    /** The common filter just changed: "FieldName" and "Value" lists. */
    public Map<String, Object> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
