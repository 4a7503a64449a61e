// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

public class TreeNodeEvent {
    private Object parentNodeId;
    private Object nodeId;

    public TreeNodeEvent(Object parentNodeId, Object nodeId) {
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }
    public Object getParentNodeId() {
        return parentNodeId;
    }
    public Object getNodeId() {
        return nodeId;
    }
}
