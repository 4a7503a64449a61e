// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A decimal field, with its scale. */
public class DecimalProp extends FieldProp {
    public DecimalProp() {
    }

    public DecimalProp(String name, Class<?> type) {
        super(name, type);
    }

    private int scale = 2;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
