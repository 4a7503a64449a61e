// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form.container;

import java.util.Map;

public class FlexPanelAp {
    public Object getKey() {
        return null;
    }
    public Object getItems() {
        return null;
    }
    public Map<String, Object> createControl() {
        return null;
    }
    public void setKey(String formid) {
    }
    public void setRadius(String text) {
    }
    public void setShrink(int value) {
    }
    public void setGrow(int value) {
    }
}
