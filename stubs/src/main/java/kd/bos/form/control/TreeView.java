// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;

/** A tree control: its nodes, the focused, expanded and checked ones, and listeners. */
public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private boolean multi;

    /** What the tree shows as chosen: focus, expanded and checked nodes. */
    public static class TreeState {
        private String focusNodeId;
        private final List<String> expandedNodeIds = new ArrayList<>();
        private final List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getExpandedNodeIds() {
            return expandedNodeIds;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void updateNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    public Map<String, TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
    }

    public void expand(String nodeId) {
        treeState.expandedNodeIds.add(nodeId);
    }

    public void checkNodes(List<TreeNode> checked) {
        for (TreeNode n : checked) {
            treeState.checkedNodeIds.add(n.getId());
        }
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** Asks for the children of a node (they come through queryTreeNodeChildren of the plug-ins). */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        treeState.expandedNodeIds.add(nodeId);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return clickListeners;
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return checkListeners;
    }

    /** The nodes as the tree shows them: "id text" with their children in brackets. */
    public String describe() {
        List<String> out = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (TreeNode n : nodes.values()) {
            describe(n, out, seen);
        }
        return out.toString();
    }

    private static void describe(TreeNode n, List<String> out, java.util.Set<String> seen) {
        if (n == null || !seen.add(n.getId())) {
            return;
        }
        List<String> children = new ArrayList<>();
        if (n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                describe(c, children, seen);
            }
        }
        out.add(n.getId() + " " + n.getText() + (children.isEmpty() ? "" : " " + children));
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }
}
