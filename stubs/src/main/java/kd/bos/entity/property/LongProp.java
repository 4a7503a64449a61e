// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A long integer field (the primary key is one). */
public class LongProp extends FieldProp {
    public LongProp() {
    }

    public LongProp(String name, Class<?> type) {
        super(name, type);
    }

    private boolean primaryKey;

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
