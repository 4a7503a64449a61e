// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.filter;

/** A field a filter can use: its dotted name. */
public class FilterField {
    private final String fieldName;

    public FilterField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
