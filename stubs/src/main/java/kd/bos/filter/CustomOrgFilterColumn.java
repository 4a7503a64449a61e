// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.filter;

import java.util.List;
import kd.bos.form.field.ComboItem;

public class CustomOrgFilterColumn {
    public void setComboItems(List<ComboItem> deptComboItems) {
    }
    public void setDefaultValue(String defaultCompanyId) {
    }
    public void setMulti(boolean flag) {
    }
}
