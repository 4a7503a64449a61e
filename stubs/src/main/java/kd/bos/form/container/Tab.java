// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    public String getCurrentTab() {
        return null;
    }
    public void activeTab(String activeTab) {
    }
    public void addTabSelectListener(TabSelectListener tabSelectListener) {
    }
}
