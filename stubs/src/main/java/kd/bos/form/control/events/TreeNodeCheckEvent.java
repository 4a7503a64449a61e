// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent {
    private Object source;

    public TreeNodeCheckEvent(Object source) {
        this.source = source;
    }
    public Object getSource() {
        return source;
    }
}
