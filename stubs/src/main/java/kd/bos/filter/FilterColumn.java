// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.filter;

public class FilterColumn {
    public void setDefaultValues(Object value) {
    }
    public Object getDefaultValues() {
        return null;
    }
    public void setDefaultValue(String text) {
    }
    public String getFieldName() {
        return null;
    }
}
