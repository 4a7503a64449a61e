// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A date field. */
public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name, Class<?> type) {
        super(name, type);
    }
}
