// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;

/** The search of a filter panel: the click with its values, and the conditions it makes. */
public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;
    private final FilterParameter filterParameter = new FilterParameter();

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
