// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form.control;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.LocaleString;

public class EntryAp {
    public BigDecimal getItems() {
        return null;
    }
    public void setCollapsible(boolean flag) {
    }
    public void setShowSelChexkbox(boolean flag) {
    }
    public void setName(LocaleString localeString) {
    }
    public void setKey(String text) {
    }
    public Object getKey() {
        return null;
    }
    public Object buildRuntimeControl() {
        return null;
    }
}
