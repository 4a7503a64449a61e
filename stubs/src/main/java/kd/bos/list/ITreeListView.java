// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list;

import kd.bos.entity.tree.ITreeModel;
import kd.bos.form.control.TreeView;

/** The tree beside a list. */
public interface ITreeListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();
}
