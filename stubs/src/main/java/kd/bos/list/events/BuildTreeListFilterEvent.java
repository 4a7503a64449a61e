// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A tree list filters its rows by the current node: plug-ins add the conditions (or cancel the node's filter). */
public class BuildTreeListFilterEvent {
    private boolean cancel;
    private final List<QFilter> qFilters = new ArrayList<>();

    public void setCancel(boolean flag) {
        this.cancel = flag;
    }

    public void addQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
