// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field.events;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    public Object getCustomParams() {
        return null;
    }
    public List<QFilter> getQfilters() {
        return null;
    }
    public void addCustomQFilter(Object value) {
    }
    public String getFieldName() {
        return null;
    }
}
