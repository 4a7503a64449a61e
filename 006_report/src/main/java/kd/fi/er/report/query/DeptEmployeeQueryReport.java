/*
 * Supplies the rows of a department reimbursement-limit report: DeptEmployeeQueryService turns the
 * report's filter into QFilters, which are run against er_dept_reimctl.
 */
package kd.fi.er.report.query;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.report.amount.service.AbstractAmountQueryService;
import kd.fi.er.report.amount.service.DeptEmployeeQueryService;

public class DeptEmployeeQueryReport extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        AbstractAmountQueryService service = new DeptEmployeeQueryService();
        List<QFilter> qFilters = service.getQFilters(queryParam);
        IErDao dao = ErDaoFactory.getInstance("er_dept_reimctl");
        // Each row carries the expense item's control method as controlmethod, dateyear as year
        // and totalamount as yeartotalamount, sorted by expense item ascending.
        return dao.queryDataSet(this.getClass().getName(),
                "id,expenseitem,expenseitem.reimburseamountctlmethod as controlmethod,dept,currency,dateyear as year,totalamount as  yeartotalamount,company,amounttype"
                , qFilters.toArray(new QFilter[qFilters.size()])
                , "expenseitem asc");
    }
}
