// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The grid showing an entry: it records column settings, must-input columns and paging. */
public class EntryGrid extends AbstractGrid {
    private String entryKey;
    private int pageIndex = 1;
    private final Map<String, Object> settings = new LinkedHashMap<>();

    /** The rows the grid shows: a page starting at startIndex. */
    public class EntryData {
        public int getStartIndex() {
            return (pageIndex - 1) * 100;
        }
    }

    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public EntryData getEntryData() {
        return new EntryData();
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setColumnProperty(String column, String property, Object value) {
        settings.put(column + "." + property, value);
    }

    public void setMustInput(String column, boolean mustInput) {
        settings.put(column + ".mustInput", mustInput);
    }

    public void setStopSelectRow(Boolean stop) {
        settings.put("stopSelectRow", stop);
    }

    public void updateCellFmt(String field, int row) {
        settings.put(field + "#" + row + ".fmtUpdated", Boolean.TRUE);
    }

    public void setFmtInfo(IDataEntityProperty currencyProperty, DynamicObject currency) {
        settings.put("fmt", currency == null ? null : currency.getPkValue());
    }

    /** What plug-ins set on the grid, by column and property. */
    public Map<String, Object> getSettings() {
        return settings;
    }
}
