// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import java.util.List;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    public void focusNode(TreeNode node) {
    }
    public void queryTreeNodeChildren(Object value, Object value2) {
    }
    public void addNodes(List<TreeNode> childList) {
    }
    public void expand(String treeRootId) {
    }
    public void updateNode(TreeNode rootNode) {
    }
    public void checkNodes(List<TreeNode> selectedNodes) {
    }
    public void setMulti(boolean flag) {
    }
    public void addNode(TreeNode rootNode) {
    }
    public Object getTreeState() {
        return null;
    }
    public void addTreeNodeCheckListener(TreeNodeCheckListener treeNodeCheckListener) {
    }
    public void addTreeNodeClickListener(TreeNodeClickListener treeNodeClickListener) {
    }
}
