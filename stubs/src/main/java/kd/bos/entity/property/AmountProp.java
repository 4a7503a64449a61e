// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** An amount field. */
public class AmountProp extends DecimalProp {
    public AmountProp() {
    }

    public AmountProp(String name, Class<?> type) {
        super(name, type);
    }
    public String getControlPropName() {
        return null;
    }
}
