// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class EntryFieldAp {
    public void setField(Object expenseItem) {
    }
    public void setFireUpdEvt(boolean flag) {
    }
    public void setName(LocaleString localeString) {
    }
    public void setKey(String text) {
    }
    public void setId(String text) {
    }
}
