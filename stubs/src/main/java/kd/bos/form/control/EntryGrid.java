// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.AbstractGrid.GridState;

public class EntryGrid extends AbstractGrid {
    public void setPageIndex(int value) {
    }
    public void updateCellFmt(String text, int entryIndex) {
    }
    public void setFmtInfo(IDataEntityProperty entrycurrencyPro, DynamicObject entryCurrencyDefault) {
    }
    public void setStopSelectRow(Boolean values) {
    }
    public Object getEntryData() {
        return null;
    }
    public void setColumnProperty(String text, String text2, Object value) {
    }
    public void setEntryKey(String key) {
    }
    public void selectRows(int[] invoiceRows, int entryRow) {
    }
    public String getEntryKey() {
        return null;
    }
    public void selectRows(int startIndex) {
    }
    public void setMustInput(String text, boolean flag) {
    }
    public <T> T getSelectRows() {
        return null;
    }
    public void addHyperClickListener(Object value) {
    }
    public void addRowClickListener(Object value) {
    }
}
