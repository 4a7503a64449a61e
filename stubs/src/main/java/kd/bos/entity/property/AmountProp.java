// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** An amount field, with the currency field that controls its precision. */
public class AmountProp extends DecimalProp {
    public AmountProp(String name, Class<?> type) {
        super(name, type);
    }

    private String controlPropName = "currency";

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
