// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** A control as the designer describes it: id, key and name; it builds its runtime control. */
public class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id == null ? key : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The description sent to a client. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", getId());
        m.put("key", key);
        if (name != null) {
            m.put("name", name.getLocaleValue());
        }
        return m;
    }

    protected Control newControl() {
        return new Control();
    }

    public Control buildRuntimeControl() {
        Control c = newControl();
        c.setKey(key);
        return c;
    }
}
