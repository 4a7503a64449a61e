/*
 * Carries a department quota report's query conditions and a data filter value to
 * DeptAmtReportDataHandler. The handler passes the conditions straight to its query and compares
 * the data filter with "lm".
 */
package kd.fi.er.business.reportmb.context;

import kd.bos.orm.query.QFilter;

public class DeptAmtContext extends AbstractReportContext {
    
    private QFilter[] qFilters;

    private Object dataFilter;

    public QFilter[] getQFilters() {
        return qFilters;
    }

    public Object getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(Object dataFilter) {
        this.dataFilter = dataFilter;
    }

    public void setQFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

}
