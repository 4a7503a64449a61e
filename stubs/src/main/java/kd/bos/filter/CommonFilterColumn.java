// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.filter;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn {
    public CharSequence getDefValue() {
        return null;
    }
    public void setDefaultValue(String defaultValue) {
    }
    public void setComboItems(List<ComboItem> comboItems) {
    }
    public void setMustInput(boolean flag) {
    }
    public void setMulti(boolean flag) {
    }
    public void setCaption(LocaleString localeString) {
    }
    public CommonFilterColumn(String text) {
    }
    public String getFieldName() {
        return null;
    }
}
