// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field of a form or bill: must it be filled in, and its default value. */
public class FieldProp extends DynamicProperty {
    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type) {
        super(name, type);
    }

    private boolean mustInput;
    private Object defValue;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
