// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.report.events;

public class TreeReportListEvent {
    public void setTreeExpandColId(String text) {
    }
    public void setTreeReportList(boolean flag) {
    }
}
