/*
 * Runs the loan-repayment query for finance users. It splits the bill-type filter into
 * always-false conditions, lets ReportUtil fill four filter lists and returns ReportUtil's data
 * set. Unlike EmployeeLoanRepayReport, it calls setReportFilter with true and logs any exception
 * before rethrowing it.
 */
package kd.fi.er.report.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.report.ReportUtil;

/**
 * 员工借款待还款报表功能
 * <p>
 * 只给财务看
 */
public class EmployeeLoanRepayReportForFI extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(EmployeeLoanRepayReportForFI.class);

    @Override
    public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
        try {
            List<QFilter> tripReqFilterList = new ArrayList<>();
            List<QFilter> dailyLoanFilterList = new ArrayList<>();
            List<QFilter> orderBillFilterList = new ArrayList<>();
            List<QFilter> dataSetFilterList = new ArrayList<>(); // 过滤条件 表扩展行的币别和原币还款金额
            String billtype = queryParam.getFilter().getString("billtype");
            // A null billtype becomes empty so the switch never sees null, since a String switch
            // on null throws NullPointerException.
            billtype = billtype == null ? "" : billtype;
            // 先进行单据类型过滤
            switch (billtype) {
                // Choosing one bill type adds the always-false 1 != 1 filter to the other two
                // sources; an empty or any other value excludes nothing.
                case "er_tripreqbill":
                    dailyLoanFilterList.add(new QFilter("1","!=","1"));
                    orderBillFilterList.add(new QFilter("1","!=","1"));
                    break;
                case "er_dailyloanbill":
                    tripReqFilterList.add(new QFilter("1","!=","1"));
                    orderBillFilterList.add(new QFilter("1","!=","1"));
                    break;
                default:
                    break;
            }
            // The true flag is the only difference from the ordinary-user report's call.
            ReportUtil.setReportFilter(queryParam, tripReqFilterList, dailyLoanFilterList, orderBillFilterList, dataSetFilterList, true);
            return ReportUtil.queryReportDataSet(tripReqFilterList,dailyLoanFilterList,orderBillFilterList,dataSetFilterList);
        } catch (Exception e) {
            // Logs the exception with its stack trace, then rethrows it unchanged.
            logger.error("报了一个异常被框架吃了：", e);
            throw e;
        }
    }

}
