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
    public void activeTab(String activeTab) {
    }
    public void addTabSelectListener(TabSelectListener tabSelectListener) {
    }
}
