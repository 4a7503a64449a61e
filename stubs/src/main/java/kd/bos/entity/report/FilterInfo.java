// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import standin.Values;

/** The filter values of a report query, and QFilters added to it. */
public class FilterInfo implements java.io.Serializable {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<FilterItemInfo> getFilterItems(String propName) {
        return filterItems.stream().filter(i -> i.getPropName().equals(propName)).collect(Collectors.toList());
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : filterItems) {
            if (i.getPropName().equals(propName)) {
                return i;
            }
        }
        return null;
    }

    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    public Object getValue(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : Values.toStr(v);
    }

    public long getLong(String propName) {
        return Values.toLong(getValue(propName));
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    @Override
    public String toString() {
        return filterItems + (qFilters.isEmpty() ? "" : " " + qFilters);
    }
}
