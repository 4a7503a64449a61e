// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** A column of a list's or report's filter panel: its field, caption and default values. */
public class FilterColumn extends Control {
    private String fieldName;
    private LocaleString caption;
    private java.util.List<Object> defaultValues = new java.util.ArrayList<>();
    private String defaultValue;
    private boolean mustInput;
    private boolean multi;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
        setKey(fieldName);
    }

    public String getFieldName() {
        return fieldName == null ? getKey() : fieldName;
    }

    public LocaleString getCaption() {
        return caption == null ? new LocaleString(getFieldName()) : caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public java.util.List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        this.defaultValues = new java.util.ArrayList<>(java.util.Arrays.asList(values));
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
