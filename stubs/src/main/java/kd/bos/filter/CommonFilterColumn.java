// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboItem;

/** A common filter column: a drop-down of items, and listeners that set its selection list's filter. */
public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getDefValue() {
        return getDefaultValue();
    }

    public void addSetFilterListeners(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }
}
