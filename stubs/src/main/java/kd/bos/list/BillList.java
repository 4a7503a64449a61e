// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * The list control of a list form, or of a form (bound to an entity and maybe one of its entries, as
 * the layout gives it): its filter, listeners, the rows it loaded (row key: the place on the page)
 * and the rows checked.
 */
public class BillList extends Control {
    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection checked = new ListSelectedRowCollection();
    private String entity;
    private String entry;
    private int refreshed;

    /** A form's list control is bound to the entity `entityId` (to the rows of its entry `entryKey` when given). */
    public void bind(String entityId, String entryKey) {
        entity = entityId;
        entry = entryKey;
    }

    public boolean isBound() {
        return entity != null;
    }

    /** A list row: the bill `pk` with its number and status, and its row key. */
    public static ListSelectedRow row(String entityId, Object pk, int rowKey) {
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setRowKey(rowKey);
        row.setFormID(entityId);
        DynamicObject bill = Store.loadSingle(entityId, pk);
        if (bill != null) {
            row.setBillNo(bill.containsProperty("billno") ? bill.getString("billno") : null);
            row.setNumber(bill.containsProperty("number") ? bill.getString("number") : null);
            row.setBillStatus(bill.containsProperty("billstatus") ? bill.getString("billstatus") : null);
        }
        return row;
    }

    /** A form's bound list loads the rows that meet its filters (one per entry row on an entry list), then binds them. */
    public void loadRows() {
        List<QFilter> filters = new ArrayList<>(queryFilterParameter.getQFilters());
        if (queryFilterParameter.getFilter() != null) {
            filters.add(queryFilterParameter.getFilter());
        }
        List<Object[]> loaded = new ArrayList<>();
        for (DynamicObject r : Store.query(entity, entry == null ? "id" : "id," + entry + ".id as entryid", filters.toArray(new QFilter[0]), null, 0)) {
            loaded.add(new Object[] {r.get("id"), entry == null ? null : r.get("entryid")});
        }
        bindRows(loaded);
    }

    /** The rows loaded ({bill pk, entry row pk}) get their row keys; afterBindData comes from this list; the rows checked are recorded. */
    public void bindRows(List<Object[]> loaded) {
        rows.clear();
        for (Object[] r : loaded) {
            ListSelectedRow row = row(getBillFormId(), r[0], rows.size());
            row.setEntryPrimaryKeyValue(r[1]);
            row.setEntryEntityKey(r[1] == null ? null : entry);
            rows.add(row);
        }
        if (listView() == null) {
            shown("rows " + loaded.stream().map(r -> r[r[1] == null ? 0 : 1]).collect(Collectors.toList()));
        }
        ((FormView) view).fire(p -> p.afterBindData(new EventObject(this)));
        if (!getSelectedRows().isEmpty()) {
            shown("checked " + getSelectedRows().stream().map(r -> r.getRowKey() + ": " + r.getPrimaryKeyValue()
                + (r.getEntryPrimaryKeyValue() == null ? "" : "/" + r.getEntryPrimaryKeyValue()) + " " + r.getBillNo()).collect(Collectors.toList()));
        }
    }

    /** The user checks the rows of these bills (entry rows on an entry list). */
    public void check(List<Object> pks) {
        checked.clear();
        for (ListSelectedRow r : rows) {
            if (pks.stream().anyMatch(pk -> String.valueOf(pk).equals(String.valueOf(entry == null ? r.getPrimaryKeyValue() : r.getEntryPrimaryKeyValue())))) {
                checked.add(r);
            }
        }
    }

    private AbstractListView listView() {
        return view instanceof AbstractListView ? (AbstractListView) view : null;
    }

    public String getBillFormId() {
        return entity != null || listView() == null ? entity : listView().getBillFormId();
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
        return listView() == null ? checked : listView().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView() == null ? null : listView().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return listView() == null ? null : listView().getFocusRowPkId();
    }

    /** The rows of the page shown. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return rows;
    }

    /** Checks the rows with these row keys. */
    public void selectRows(int[] rowKeys) {
        ListSelectedRowCollection all = getSelectedRows();
        all.clear();
        for (ListSelectedRow r : rows) {
            if (java.util.Arrays.stream(rowKeys).anyMatch(k -> k == r.getRowKey())) {
                all.add(r);
            }
        }
    }

    /** The list loads its rows again (a list view's: setFilter fired again; a form's bound list: with its filters). */
    public void refresh() {
        refreshed++;
        shown("refresh");
        if (listView() != null) {
            listView().loadRows();
        } else if (isBound()) {
            loadRows();
        }
    }

    public void refreshData() {
        refresh();
    }

    public int getRefreshed() {
        return refreshed;
    }
}
