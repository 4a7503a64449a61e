// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A decimal field. */
public class DecimalProp extends FieldProp {
    public DecimalProp() {
    }

    public DecimalProp(String name, Class<?> type) {
        super(name, type);
    }
    public int getScale() {
        return 0;
    }
    public void setScale(int value) {
    }
    public void setAlias(String text) {
    }
    public void setDbIgnore(boolean flag) {
    }
}
