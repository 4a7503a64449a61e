// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field.events;

import java.math.BigDecimal;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {
    public void setCancel(boolean flag) {
    }
    public Object getSource() {
        return null;
    }
    public BigDecimal getCustomQFilters() {
        return null;
    }
    public int getRow() {
        return 0;
    }
    public FormShowParameter getFormShowParameter() {
        return null;
    }
    public Object getProperty() {
        return null;
    }
}
