// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

import java.util.List;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {
    private List<FilterColumn> schemeFilterColumns;
    private List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent() {
    }

    public FilterContainerInitEvent(List<FilterColumn> schemeFilterColumns, List<FilterColumn> commonFilterColumns) {
        this.schemeFilterColumns = schemeFilterColumns;
        this.commonFilterColumns = commonFilterColumns;
    }
    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
