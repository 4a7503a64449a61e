// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a drop-down field: value, name and visibility. */
public class ValueMapItem implements java.io.Serializable {
    private String value;
    private LocaleString name;
    private boolean itemVisible = true;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
