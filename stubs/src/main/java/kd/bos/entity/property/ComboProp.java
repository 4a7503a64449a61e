// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A drop-down field: its items (value and name). */
public class ComboProp extends FieldProp {
    public ComboProp(String name, Class<?> type) {
        super(name, type);
    }

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The name of the item with this value. */
    public String getItemByName(String value) {
        for (ValueMapItem i : comboItems) {
            if (i.getValue().equals(value)) {
                return i.getName() == null ? value : i.getName().getLocaleValue();
            }
        }
        return null;
    }

    /** The name of the item with this value, as the style shows it. */
    public String getItemByNameAndShowStyle(String value, int showStyle) {
        return getItemByName(value);
    }
}
