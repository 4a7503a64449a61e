// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list.plugin;

import java.util.EventObject;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public void search(kd.bos.form.control.events.SearchEnterEvent e) {
    }

    public kd.bos.entity.tree.ITreeModel getTreeModel() {
        return ((kd.bos.list.ITreeListView) getView()).getTreeModel();
    }

}
