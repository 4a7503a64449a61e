// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public abstract class AbstractGrid extends Control {
    public static class GridState {
            public String getSelectedRows() {
        return null;
        }
        public String getKey() {
        return null;
        }
}
    public GridState getEntryState() {
        return null;
    }
    public void selectRows(int i) {
    }
    public void addRowClickListener(RowClickEventListener rowClickEventListener) {
    }
    public void addHyperClickListener(RowClickEventListener rowClickEventListener) {
    }
}
