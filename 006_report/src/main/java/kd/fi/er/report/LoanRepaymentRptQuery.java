/*
 * Supplies the rows of the loan and repayment report by passing the report filter through the
 * helper's initFilterMap and returning the DataSet that getAmountSet builds from the result.
 */
package kd.fi.er.report;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.er.business.servicehelper.LoanRepaymentServiceHelper;

/**
 * 借款还款情况统计报表
 */
public class LoanRepaymentRptQuery extends AbstractReportListDataPlugin {

	@Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        FilterInfo filterMap = reportQueryParam.getFilter();
        LoanRepaymentServiceHelper queryExecutor = LoanRepaymentServiceHelper.getInstance();
        filterMap = queryExecutor.initFilterMap(filterMap);
        return queryExecutor.getAmountSet(filterMap);
    }

}
