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

    /** The user selects the bills with these primary keys (the rows show their number and status). */
    public void select(Object... pkIds) {
        selectedRows.clear();
        int i = 0;
        for (Object pk : pkIds) {
            selectedRows.add(kd.bos.list.BillList.row(getBillFormId(), pk, i++));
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

    /** The list's columns (as the layout gives them) and the common filter columns of its filter panel. */
    private final java.util.List<String> columns = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.filter.FilterColumn> filterColumns = new java.util.ArrayList<>();

    public void declareColumns(java.util.List<String> columnKeys, java.util.List<String> filterColumnKeys) {
        columns.addAll(columnKeys);
        for (String f : filterColumnKeys) {
            filterColumns.add(new kd.bos.filter.CommonFilterColumn(f));
        }
    }

    /** The filter panel is built: filterContainerInit with the common filter columns; what they got is recorded. */
    public void initFilterContainer() {
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(filterColumns,
            new kd.bos.form.control.events.FilterContainerInitEvent(new java.util.ArrayList<>(), filterColumns));
        fire(p -> p.filterContainerInit(args));
        for (kd.bos.filter.FilterColumn c : args.getCommonFilterColumns()) {
            StringBuilder items = new StringBuilder();
            if (c instanceof kd.bos.filter.CommonFilterColumn) {
                for (kd.bos.form.field.ComboItem i : ((kd.bos.filter.CommonFilterColumn) c).getComboItems()) {
                    items.append(items.length() == 0 ? "" : ", ").append(i.getValue()).append(' ').append(i.getCaption());
                }
            }
            record("filter " + c.getFieldName() + " items [" + items + "]" + (c.getDefaultValue() == null ? "" : " default " + c.getDefaultValue())
                + (c.getDefaultValues().isEmpty() ? "" : " defaults " + c.getDefaultValues()));
        }
    }

    /**
     * The user opens the selection list of filter column `field`: filterContainerBeforeF7Select, then
     * filterColumnSetFilter and the column's set-filter listeners; their filters are recorded.
     */
    public void filterF7(String field) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, field);
        fire(p -> p.filterContainerBeforeF7Select(e));
        kd.bos.filter.FilterColumn column = null;
        for (kd.bos.filter.FilterColumn c : filterColumns) {
            if (c.getFieldName().equals(field)) {
                column = c;
            }
        }
        kd.bos.form.events.SetFilterEvent s = new kd.bos.form.events.SetFilterEvent(column == null ? this : column, field);
        fire(p -> p.filterColumnSetFilter(s));
        if (column instanceof kd.bos.filter.CommonFilterColumn) {
            for (kd.bos.form.events.SetFilterListener l : new java.util.ArrayList<>(((kd.bos.filter.CommonFilterColumn) column).getSetFilterListeners())) {
                l.setFilter(s);
            }
        }
        java.util.List<kd.bos.orm.query.QFilter> set = new java.util.ArrayList<>(s.getQFilters());
        set.addAll(s.getCustomQFilters());
        record("filterF7 " + field + " filters " + e.getQfilters() + (set.isEmpty() ? "" : " set " + set));
    }

    /**
     * The list loads its rows: setFilter (plug-ins and the list control's set-filter listeners),
     * beforeCreateListDataProvider, then the stored bills that meet the filters, each column of each
     * row packed (packageData); the filters and rows are recorded; the list control binds the rows.
     */
    public void loadRows() {
        kd.bos.form.events.SetFilterEvent e = new kd.bos.form.events.SetFilterEvent(this, null);
        fire(p -> p.setFilter(e));
        kd.bos.list.BillList list = getControl("billlistap");
        for (kd.bos.form.events.SetFilterListener l : new java.util.ArrayList<>(list.getSetFilterListeners())) {
            l.setFilter(e);
        }
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs(list);
        fire(p -> p.beforeCreateListDataProvider(providerArgs));
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (e.getSpecialDataPermQFilter() != null) {
            filters.add(e.getSpecialDataPermQFilter());
        }
        filters.addAll(list.getQueryFilterParameter().getQFilters());
        if (this instanceof ListView && ((ListView) this).getTreeModel().getCurrentNodeId() != null) {
            kd.bos.list.events.BuildTreeListFilterEvent t = new kd.bos.list.events.BuildTreeListFilterEvent();
            fire(p -> p.buildTreeListFilter(t));
            // cancel only skips the platform's own node filter, which the stand-in does not add
            filters.addAll(t.getQFilters());
        }
        if (list.getQueryFilterParameter().getFilter() != null) {
            filters.add(list.getQueryFilterParameter().getFilter());
        }
        record("list filters " + filters);
        java.util.List<Object> ids = new java.util.ArrayList<>();
        kd.bos.mvc.list.ListDataProvider provider = providerArgs.getListDataProvider();
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows;
        if (provider != null) {
            // the plug-in's own provider gives the rows (a page of them)
            provider.setEntityName(getBillFormId());
            provider.getFilters().addAll(filters);
            rows = provider.getData(0, 10000);
        } else {
            rows = java.util.Arrays.asList(standin.Store.load(getBillFormId(), filters.toArray(new kd.bos.orm.query.QFilter[0])));
        }
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            ids.add(row.getPkValue());
            if (columns.isEmpty()) {
                if (provider != null) {
                    java.util.Map<String, Object> fields = new java.util.LinkedHashMap<>();
                    row.values().forEach((k, v) -> fields.put(k, v instanceof kd.bos.dataentity.entity.DynamicObject
                        ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v));
                    record("row " + row.getPkValue() + " " + fields);
                }
                continue;
            }
            java.util.Map<String, Object> shown = new java.util.LinkedHashMap<>();
            for (String col : columns) {
                kd.bos.entity.datamodel.events.PackageDataEvent p = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.ColumnDesc(col), row, row.get(col));
                fire(pl -> pl.packageData(p));
                shown.put(col, p.getFormatValue() instanceof kd.bos.dataentity.entity.DynamicObject
                    ? ((kd.bos.dataentity.entity.DynamicObject) p.getFormatValue()).getPkValue() : p.getFormatValue());
            }
            record("row " + row.getPkValue() + " " + shown);
        }
        record("rows " + ids);
        list.bindRows(ids.stream().map(id -> new Object[] {id, null}).collect(java.util.stream.Collectors.toList()));
    }

    public void refresh() {
        record("refresh");
        loadRows();
    }

    /** The user opens the bill `pk` from the list: beforeShowBill (may cancel), then the bill form is shown. */
    public void openBill(Object pk) {
        if (getCurrentSelectedRowInfo() == null || !pk.equals(getCurrentSelectedRowInfo().getPrimaryKeyValue())) {
            select(pk);
        }
        kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(kd.bos.bill.OperationStatus.EDIT);
        bill.setBillStatus(kd.bos.bill.BillOperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(bill);
        fire(p -> p.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(bill);
        }
    }

    /** The user clicks the hyperlink of field `field` on selected row `row`: billListHyperLinkClick, then (unless cancelled) that bill opens. */
    public void hyperLinkClick(String field, int row) {
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(row, getControl("billlistap"), field);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(e, field);
        fire(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel() && row >= 0 && row < selectedRows.size()) {
            openBill(selectedRows.get(row).getPrimaryKeyValue());
        }
    }
}
