// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

public class RowClickEvent {
    private Object source;
    private int row;

    public RowClickEvent(Object source, int row) {
        this.source = source;
        this.row = row;
    }
    public Object getSource() {
        return source;
    }
    public int getRow() {
        return row;
    }
}
