// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.query;

/** The comparison operators of a QFilter. */
public class QCP {
    /**
     * This stub declares only five operators; the platform's QCP also has others, such as
     * not_equals and large_equals.
     */
    public static final String equals = "=";
    public static final String in = "in";
    public static final String like = "like";
    public static final String large_than = ">";
    public static final String less_equals = "<=";
}
