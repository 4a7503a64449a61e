// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

public class TabSelectEvent {
    private String tabKey;

    public TabSelectEvent(String tabKey) {
        this.tabKey = tabKey;
    }
    public String getTabKey() {
        return tabKey;
    }
}
