// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity;

/** A named, typed parameter of a statement (bound in order). */
public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
