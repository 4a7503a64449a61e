// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.report;

public class ReportQueryParam {
    public void setFilter(FilterInfo filterinfo) {
    }
    public FilterInfo getFilter() {
        return null;
    }
}
