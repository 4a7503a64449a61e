/*
 * Builds the department finance limit report from er_dept_reimctl, using filters that
 * DeptAmountQueryService derives from the report query. It selects the same columns in the same
 * order as DeptEmployeeQueryReport; only the filter service differs.
 */
package kd.fi.er.report.query;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.report.amount.service.AbstractAmountQueryService;
import kd.fi.er.report.amount.service.DeptAmountQueryService;

/**
 * 部门财务额度查询功能
 **/

public class DeptFinanceAmountQueryReport extends AbstractReportListDataPlugin {

    private static final Log log = LogFactory.getLog(DeptFinanceAmountQueryReport.class);

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        AbstractAmountQueryService service = new DeptAmountQueryService();
        List<QFilter> qFilters = service.getQFilters(queryParam);
        IErDao dao = ErDaoFactory.getInstance("er_dept_reimctl");
        // The columns are renamed here: controlmethod comes from the expense item, year from
        // dateyear and yeartotalamount from totalamount, and rows are sorted by expense item
        // ascending.
        return dao.queryDataSet(this.getClass().getName(),
                "id,expenseitem,expenseitem.reimburseamountctlmethod as controlmethod,dept,currency,dateyear as year,totalamount as  yeartotalamount,company,amounttype"
                , qFilters.toArray(new QFilter[qFilters.size()])
                , "expenseitem asc");
    }
}
