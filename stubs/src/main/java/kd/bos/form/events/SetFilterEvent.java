// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A list (or a field's selection list) sets its filter: plug-ins add conditions and an order. */
public class SetFilterEvent extends EventObject {
    private final String fieldName;
    private final List<QFilter> qFilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();
    private QFilter specialDataPermQFilter;
    private QFilter mainOrgQFilter;
    private String orderBy;

    public SetFilterEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public QFilter getSpecialDataPermQFilter() {
        return specialDataPermQFilter;
    }

    public void setSpecialDataPermQFilter(QFilter filter) {
        this.specialDataPermQFilter = filter;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
