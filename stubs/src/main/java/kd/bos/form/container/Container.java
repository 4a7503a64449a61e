// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    public List<Control> getItems() {
        return null;
    }
    public void setCollapse(boolean flag) {
    }
    public void addControls(List<Map<String, Object>> items) {
    }
    public void deleteControls(Object objects) {
    }
}
