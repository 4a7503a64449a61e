// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    public void setQFilters(ArrayList<QFilter> arrayList) {
    }
    public void click() {
    }
    public String getEntryKey() {
        return null;
    }
    public List<QFilter> getQFilters() {
        return null;
    }
    public void addBeforeF7SelectListener(BeforeF7SelectListener beforeCostCenterF7SelectListener) {
    }
}
