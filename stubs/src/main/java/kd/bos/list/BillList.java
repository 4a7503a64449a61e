// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;

import kd.bos.form.control.Control;

public class BillList extends Control {
    public String getEntityId() {
        return null;
    }
    public void addSetFilterListener(SetFilterListener setFilterListener) {
    }
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return null;
    }
    public Object getFocusRowPkId() {
        return null;
    }
    public void refresh() {
    }
    public Object getQueryFilterParameter() {
        return null;
    }
    public void refreshData() {
    }
    public void selectRows(int[] indexes) {
    }
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return null;
    }
    public void setFilter(QFilter selectedEntryQfilter) {
    }
    public String getBillFormId() {
        return null;
    }
    public ListSelectedRowCollection getSelectedRows() {
        return null;
    }
}
