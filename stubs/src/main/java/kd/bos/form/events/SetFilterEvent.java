// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    public void addCustomQFilter(QFilter selectedEntryQfilter) {
    }
    public void setOrderBy(String text) {
    }
    public void setSpecialDataPermQFilter(Object value) {
    }
    public QFilter getSpecialDataPermQFilter() {
        return null;
    }
    public QFilter getMainOrgQFilter() {
        return null;
    }
    public void setCustomQFilters(List<QFilter> customQFilters) {
    }
    public String getFieldName() {
        return null;
    }
    public List<QFilter> getQFilters() {
        return null;
    }
    public Object getSource() {
        return null;
    }
}
