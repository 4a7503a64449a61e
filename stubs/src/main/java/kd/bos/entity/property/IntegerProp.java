// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** An integer field. */
public class IntegerProp extends FieldProp {
    public IntegerProp() {
    }

    public IntegerProp(String name, Class<?> type) {
        super(name, type);
    }
}
