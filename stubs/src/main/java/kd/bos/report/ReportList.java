// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickListener;

import kd.bos.form.control.Control;

public class ReportList extends Control {
    public void setPageRows(int value) {
    }
    public Object getEntryState() {
        return null;
    }
    public void selectRows(int value) {
    }
    public IReportListModel getReportModel() {
        return null;
    }
    public void addHyperClickListener(HyperLinkClickListener hyperLinkClickListener) {
    }
}
