// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    /**
     * Items are dropped in this stub; the platform's drop-down shows them.
     */
    public void setComboItems(List<ComboItem> comboItems) {
    }
}
