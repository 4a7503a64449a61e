// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** The view of a list: the rows the user selected (given by the runner) and the row in focus. */
public abstract class AbstractListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    /** The user selects the bills with these primary keys. */
    public void select(Object... pkIds) {
        selectedRows.clear();
        int i = 0;
        for (Object pk : pkIds) {
            ListSelectedRow row = new ListSelectedRow(pk);
            row.setRowKey(i++);
            row.setFormID(getBillFormId());
            selectedRows.add(row);
        }
    }

    public String getBillFormId() {
        return getFormShowParameter() instanceof ListShowParameter ? ((ListShowParameter) getFormShowParameter()).getBillFormId()
            : getEntityId();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    public IListModel getListModel() {
        return (IListModel) getModel();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void refresh() {
        record("refresh");
    }
}
