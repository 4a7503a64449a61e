// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    public void setItemVisible(boolean flag) {
    }
    public void setName(LocaleString cn) {
    }
    public void setValue(String text) {
    }
    public Object isItemVisible() {
        return null;
    }
    public LocaleString getName() {
        return null;
    }
    public String getValue() {
        return null;
    }
}
