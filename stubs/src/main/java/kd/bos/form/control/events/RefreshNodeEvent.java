// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

public class RefreshNodeEvent {
    private Object nodeId;
    private Object childNodes;

    public RefreshNodeEvent() {
    }

    public void setChildNodes(Object value) {
        this.childNodes = value;
    }
    /**
     * Always null here, as nothing sets it; the platform's event names the node to refresh.
     */
    public Object getNodeId() {
        return nodeId;
    }
}
