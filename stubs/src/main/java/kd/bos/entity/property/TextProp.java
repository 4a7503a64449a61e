// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A text field, with its maximum length (0: none). */
public class TextProp extends FieldProp {
    public TextProp() {
    }

    public TextProp(String name, Class<?> type) {
        super(name, type);
    }

    private int maxLenth;

    public int getMaxLenth() {
        return maxLenth;
    }
}
