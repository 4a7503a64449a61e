// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public class HyperLinkClickEvent {
    public int getRowIndex() {
        return 0;
    }
    public Object getSource() {
        return null;
    }
    public String getFieldName() {
        return null;
    }
}
