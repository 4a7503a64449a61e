// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

import java.util.List;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {
    public List<FilterColumn> getSchemeFilterColumns() {
        return null;
    }
    public List<FilterColumn> getCommonFilterColumns() {
        return null;
    }
}
