// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A check box field. */
public class BooleanProp extends FieldProp {
    public BooleanProp(String name, Class<?> type) {
        super(name, type);
    }

    public Object getDefaultValue() {
        return getDefValue() == null ? Boolean.FALSE : getDefValue();
    }
}
