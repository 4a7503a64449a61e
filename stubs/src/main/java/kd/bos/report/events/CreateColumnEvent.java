// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.report.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/** A report creates its columns for a query: plug-ins may change them. */
public class CreateColumnEvent extends EventObject {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final ReportQueryParam queryParam;

    public CreateColumnEvent(Object source, ReportQueryParam queryParam) {
        super(source);
        this.queryParam = queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
