// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;

/** The list control of a list form: its filter, listeners and the rows selected in the view. */
public class BillList extends Control {
    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private int refreshed;

    private AbstractListView listView() {
        return view instanceof AbstractListView ? (AbstractListView) view : null;
    }

    public String getBillFormId() {
        return listView() == null ? null : listView().getBillFormId();
    }

    public String getEntityId() {
        return getBillFormId();
    }

    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setFilter(QFilter filter) {
        queryFilterParameter.setFilter(filter);
        shown("filter=" + filter);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView() == null ? new ListSelectedRowCollection() : listView().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView() == null ? null : listView().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return listView() == null ? null : listView().getFocusRowPkId();
    }

    /** The rows of the page shown (the selected ones here). */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return getSelectedRows();
    }

    public void selectRows(int[] indexes) {
        ListSelectedRowCollection all = getSelectedRows();
        ListSelectedRowCollection keep = new ListSelectedRowCollection();
        for (int i : indexes) {
            if (i >= 0 && i < all.size()) {
                keep.add(all.get(i));
            }
        }
        all.clear();
        all.addAll(keep);
    }

    /** The list loads its rows again (setFilter fired again) when it is a list view's. */
    public void refresh() {
        refreshed++;
        shown("refresh");
        if (listView() != null) {
            listView().loadRows();
        }
    }

    public void refreshData() {
        refresh();
    }

    public int getRefreshed() {
        return refreshed;
    }
}
