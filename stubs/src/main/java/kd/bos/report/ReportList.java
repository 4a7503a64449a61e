// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.AbstractGrid;

/** The grid of a report: its rows (given by the report's query) and paging. */
public class ReportList extends AbstractGrid implements IReportListModel {
    private final List<DynamicObject> rows = new ArrayList<>();
    private ReportQueryParam queryParam = new ReportQueryParam();
    private int pageRows = 100;

    /** The rows the report shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public IReportListModel getReportModel() {
        return this;
    }

    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }

    public DynamicObject getRowData(int rowIndex) {
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }
}
