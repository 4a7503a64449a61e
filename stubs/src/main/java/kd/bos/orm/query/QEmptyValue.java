// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.query;

/** The value of a filter that matches empty fields (null, blank or zero). */
public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "<empty>";
    }
}
