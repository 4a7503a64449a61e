// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.report;

/** A column of a report bound to a field; it may show as a link. */
public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private boolean hyperlink;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
