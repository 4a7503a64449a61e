// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    public SearchClickEvent getSearchClickEvent() {
        return null;
    }
    public FilterParameter getFilterParameter() {
        return null;
    }
}
