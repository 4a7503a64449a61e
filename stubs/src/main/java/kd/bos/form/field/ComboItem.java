// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a drop-down: value, caption, visibility. */
public class ComboItem {
    private String id;
    private String value;
    private LocaleString caption;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
