// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list.events;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent {
    public void setCancel(boolean flag) {
    }
    public void addQFilter(QFilter filter) {
    }
}
