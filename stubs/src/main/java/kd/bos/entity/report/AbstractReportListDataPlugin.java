// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** A report's query plug-in: it returns the report's rows for the filter values of the query. */
public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
