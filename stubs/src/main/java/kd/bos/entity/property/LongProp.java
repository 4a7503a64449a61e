// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A long integer field. */
public class LongProp extends FieldProp {
    public LongProp() {
    }

    public LongProp(String name, Class<?> type) {
        super(name, type);
    }
    public void setAlias(String text) {
    }
    public void setPrimaryKey(boolean flag) {
    }
    public void setDbIgnore(boolean flag) {
    }
}
