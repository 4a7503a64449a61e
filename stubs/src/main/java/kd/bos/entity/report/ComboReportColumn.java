// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.report;

public class ComboReportColumn {
    private Object fieldKey;

    public ComboReportColumn() {
    }

    public ComboReportColumn(Object fieldKey) {
        this.fieldKey = fieldKey;
    }
    public Object getFieldKey() {
        return fieldKey;
    }
}
