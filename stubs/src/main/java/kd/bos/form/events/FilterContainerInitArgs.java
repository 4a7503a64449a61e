// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import java.util.List;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private List<FilterColumn> commonFilterColumns;
    private FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns, FilterContainerInitEvent filterContainerInitEvent) {
        this.commonFilterColumns = commonFilterColumns;
        this.filterContainerInitEvent = filterContainerInitEvent;
    }
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }
}
