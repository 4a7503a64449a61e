/*
 * Queries loans still awaiting repayment, for ordinary users. It builds four filter lists (trip
 * request, daily loan, order bill and a final data-set filter) and lets ReportUtil fill them from
 * the query with its last flag false. It then passes all four lists to
 * ReportUtil.queryReportDataSet.
 */
package kd.fi.er.report.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.er.report.ReportUtil;

/**
 * 员工借款待还款报表功能 非财务视图的 普通用户使用的
 */
public class EmployeeLoanRepayReport extends AbstractReportListDataPlugin {
	@Override
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		List<QFilter> tripReqFilterList = new ArrayList<>();
		List<QFilter> dailyLoanFilterList = new ArrayList<>();
		List<QFilter> orderBillFilterList = new ArrayList<>();
		List<QFilter> dataSetFilterList = new ArrayList<>(); // 过滤条件 表扩展行的币别和原币还款金额
		FilterInfo filter = queryParam.getFilter();
		String billtype = filter.getString("billtype");
		// A missing billtype is treated as empty, which adds no exclusion, so all three sources
		// are queried.
		billtype = billtype == null ? "" : billtype;
		// 进行单据类型过滤
		if ("er_tripreqbill".equals(billtype)) {
			// The always-false 1 != 1 condition empties the daily loan and order bill sources, so
			// only trip requests remain.
			dailyLoanFilterList.add(new QFilter("1","!=","1"));
			orderBillFilterList.add(new QFilter("1","!=","1"));
		}
		if ("er_dailyloanbill".equals(billtype)) {
			tripReqFilterList.add(new QFilter("1","!=","1"));
			orderBillFilterList.add(new QFilter("1","!=","1"));
		}
		ReportUtil.setReportFilter(queryParam, tripReqFilterList, dailyLoanFilterList, orderBillFilterList, dataSetFilterList, false);
		return ReportUtil.queryReportDataSet(tripReqFilterList,dailyLoanFilterList,orderBillFilterList,dataSetFilterList);
	}
}
