// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.tree.ITreeModel;
import kd.bos.entity.tree.TreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;

/** The view of a list, with its tree (for tree lists). */
public class ListView extends AbstractListView implements ITreeListView {
    private final TreeModel treeModel = new TreeModel();
    private final ControlFilters controlFilters = new ControlFilters();

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public ITreeListView getTreeListView() {
        return this;
    }

    public TreeView getTreeView() {
        return getControl("treeview");
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /** A tree list opens: a grouped list (its bills have a group) has the root "全部", in focus; initializeTree (the root the plug-ins give is recorded). */
    public void initializeTree() {
        if (standin.Metadata.type(getBillFormId()).getProperty("group") instanceof kd.bos.entity.property.BasedataProp) {
            treeModel.setRoot(new kd.bos.entity.tree.TreeNode(null, "root", "全部"));
            treeModel.setCurrentNodeId("root");
        }
        fire(p -> p.initializeTree(new java.util.EventObject(this)));
        if (treeModel.getRoot() != null) {
            record("tree root " + treeModel.getRoot());
        }
    }

    /** The user clicks tree node `nodeId`: it becomes current, treeNodeClick fires and the rows load again (buildTreeListFilter). */
    public void clickNode(Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        fire(p -> p.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(null, nodeId)));
        loadRows();
    }
}
