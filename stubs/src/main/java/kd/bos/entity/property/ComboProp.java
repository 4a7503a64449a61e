// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

import java.util.List;
import kd.bos.entity.ValueMapItem;

/** A drop-down field. */
public class ComboProp extends FieldProp {
    public ComboProp() {
    }

    public ComboProp(String name, Class<?> type) {
        super(name, type);
    }
    public Object getItemByNameAndShowStyle(String text, Object value) {
        return null;
    }
    public String getItemByName(String specialBill) {
        return null;
    }
    public List<ValueMapItem> getComboItems() {
        return null;
    }
}
