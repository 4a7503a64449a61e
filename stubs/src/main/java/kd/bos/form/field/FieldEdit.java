// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** A field control: the property it shows, its caption, must-input and enable state per row. */
public class FieldEdit extends Control {
    private LocaleString caption;
    private boolean mustInput;
    private final Map<Integer, Boolean> enable = new LinkedHashMap<>();

    public IDataEntityProperty getProperty() {
        return view == null ? null : view.getModel().getProperty(getKey());
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
        shown("caption=" + caption);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        shown("mustinput=" + mustInput);
    }

    /** Enables or locks the field on one row (-1: the head). */
    public void setEnable(String unused, boolean enabled, int rowIndex) {
        enable.put(rowIndex, enabled);
    }

    public Map<Integer, Boolean> getEnable() {
        return enable;
    }
}
