// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    public void setId(String text) {
    }
    public ComboItem(LocaleString localeString, String backimage) {
    }
    public void setItemVisible(boolean flag) {
    }
    public void setValue(String value) {
    }
    public void setCaption(LocaleString cn) {
    }
    public String getValue() {
        return null;
    }
    public Object getCaption() {
        return null;
    }
    public void setItemVisible(Object value) {
    }
    public void setCaption(Object value) {
    }
    public ComboItem() {
    }
}
