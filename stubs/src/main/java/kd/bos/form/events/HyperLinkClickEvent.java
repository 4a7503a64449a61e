// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public class HyperLinkClickEvent {
    private int rowIndex;
    private Object source;
    private String fieldName;

    public HyperLinkClickEvent(int rowIndex, Object source, String fieldName) {
        this.rowIndex = rowIndex;
        this.source = source;
        this.fieldName = fieldName;
    }
    public int getRowIndex() {
        return rowIndex;
    }
    public Object getSource() {
        return source;
    }
    public String getFieldName() {
        return fieldName;
    }
}
