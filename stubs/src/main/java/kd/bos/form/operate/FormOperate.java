// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

/** An operation invoked on a form (or on the rows selected in a list). */
public class FormOperate extends AbstractOperate {
    private IFormView view;
    private final java.util.Map<String, Object> parameter = new java.util.LinkedHashMap<>();

    public FormOperate() {
    }

    /** The parameters the operation was invoked with. */
    public java.util.Map<String, Object> getParameter() {
        return parameter;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }
}
