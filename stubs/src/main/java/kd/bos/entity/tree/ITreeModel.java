// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.tree;

/** The model of a tree: its root node and the node in focus. */
public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);
}
