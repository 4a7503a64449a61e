// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

/** An entry grid: its columns are its items. */
public class EntryAp extends ContainerAp<Container> {
    private boolean collapsible;
    private boolean showSelChexkbox = true;

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("collapsible", collapsible);
        m.put("showSelCheckbox", showSelChexkbox);
        return m;
    }

    @Override
    protected Control newControl() {
        return new EntryGrid();
    }
}
