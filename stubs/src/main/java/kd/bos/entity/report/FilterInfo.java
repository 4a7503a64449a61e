// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.report;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    public List<QFilter> getQFilters() {
        return null;
    }
    public FilterItemInfo getFilterItem(String filterPropName) {
        return null;
    }
    public void addFilterItem(String text, Object value, String text2) {
    }
    public void addFilterItem(String text, Long userid) {
    }
    public List<FilterItemInfo> getFilterItems() {
        return null;
    }
    public long getLong(String text) {
        return 0;
    }
    public Object getValue(String text) {
        return null;
    }
    public List<FilterItemInfo> getFilterItems(String propName) {
        return null;
    }
    public String getString(String text) {
        return null;
    }
}
