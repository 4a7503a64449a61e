// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setEnable(String text, boolean enable, int rowIndex) {
    }
    public Object getProperty() {
        return null;
    }
    public void setCaption(LocaleString localeString) {
    }
    public Object setMustInput(boolean otherstand) {
        return null;
    }
}
