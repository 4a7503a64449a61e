// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public class ContextMenuClickEvent {
    private String itemKey;

    public ContextMenuClickEvent(String itemKey) {
        this.itemKey = itemKey;
    }
    public String getItemKey() {
        return itemKey;
    }
}
