// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;

    public Tab() {
    }

    public Tab(String currentTab) {
        this.currentTab = currentTab;
    }
    public String getCurrentTab() {
        return currentTab;
    }
    private final java.util.List<TabSelectListener> tabSelectListeners = new java.util.ArrayList<>();

    public void activeTab(String activeTab) {
        this.currentTab = activeTab;
        shown("activeTab=" + activeTab);
    }
    public void addTabSelectListener(TabSelectListener tabSelectListener) {
        tabSelectListeners.add(tabSelectListener);
    }
    public java.util.List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }
    /** The user selects a tab page (for the runner). */
    public void select(String pageKey) {
        this.currentTab = pageKey;
    }
}
