// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filter of a list: QFilters, and a filter text. */
public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private String filter;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setQFilter(QFilter qFilter) {
        qFilters = new ArrayList<>();
        qFilters.add(qFilter);
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return String.valueOf(qFilters) + (filter == null ? "" : " " + filter);
    }
}
