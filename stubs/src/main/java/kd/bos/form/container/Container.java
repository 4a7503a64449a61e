// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private List<Control> items;
    private boolean collapse;

    public Container() {
    }

    public Container(List<Control> items) {
        this.items = items;
    }
    /** The controls inside (as the form layout gives them; none when not given). */
    public List<Control> getItems() {
        if (items == null) {
            items = new java.util.ArrayList<>();
        }
        return items;
    }
    public void setCollapse(boolean flag) {
        this.collapse = flag;
        shown("collapse=" + flag);
    }
    public void addControls(List<Map<String, Object>> items) {
    }
    public void deleteControls(Object objects) {
    }
}
