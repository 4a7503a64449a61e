// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import java.util.List;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    public List<FilterColumn> getCommonFilterColumns() {
        return null;
    }
    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return null;
    }
}
