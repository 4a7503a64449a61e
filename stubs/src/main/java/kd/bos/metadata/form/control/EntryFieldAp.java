// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

/** A column of an entry grid, bound to a field. */
public class EntryFieldAp extends FieldAp {
    private Field field;
    private boolean fireUpdEvt;

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("fireUpdEvt", fireUpdEvt);
        return m;
    }
}
