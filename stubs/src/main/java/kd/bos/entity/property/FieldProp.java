// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field of a form or bill. */
public class FieldProp extends DynamicProperty {
    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type) {
        super(name, type);
    }
    public Object getDefValue() {
        return null;
    }
    public boolean isMustInput() {
        return false;
    }
}
