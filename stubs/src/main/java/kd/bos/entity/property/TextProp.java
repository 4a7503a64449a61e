// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A text field. */
public class TextProp extends FieldProp {
    public TextProp() {
    }

    public TextProp(String name, Class<?> type) {
        super(name, type);
    }
    public int getMaxLenth() {
        return 0;
    }
    public void setDefValue(Object value) {
    }
    public void setAlias(String text) {
    }
    public void setDbIgnore(boolean flag) {
    }
}
