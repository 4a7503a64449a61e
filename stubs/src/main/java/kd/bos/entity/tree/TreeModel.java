// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.tree;

/** A tree model kept in memory. */
public class TreeModel implements ITreeModel {
    private TreeNode root;
    private Object currentNodeId;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }
}
