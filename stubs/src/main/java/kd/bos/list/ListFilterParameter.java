// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filter of a list: QFilters, and a filter text. */
public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public ListFilterParameter() {
    }

    /**
     * orderBy is ignored in this stub; the platform's class keeps it.
     */
    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** Sets the filter from its serialized form (QFilter.toSerializedString). */
    public void setQFilter(String serializedFilter) {
        qFilters = new ArrayList<>();
        qFilters.add(QFilter.fromSerializedString(serializedFilter));
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return String.valueOf(qFilters) + (filter == null ? "" : " " + filter);
    }
}
