/*
 * Returns per-employee reimbursement limit rows from er_reimburseamount, filtered by the QFilters
 * that EmployeeAmountQueryService derives from the report query.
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
import kd.fi.er.report.amount.service.EmployeeAmountQueryService;

public class EmployeeAmountQueryReport extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        AbstractAmountQueryService service = new EmployeeAmountQueryService();
        List<QFilter> qFilters = service.getQFilters(queryParam);
        IErDao dao = ErDaoFactory.getInstance("er_reimburseamount");
        // Besides the yearly total, which is selected both as yeartotalamount and as totalamount,
        // each row carries twelve monthly and four quarterly columns. No order-by argument is
        // given here.
        return dao.queryDataSet(this.getClass().getName(),
                "id,expenseitem,expenseitem.reimburseamountctlmethod as controlmethod,employee,currency,dateyear as year,totalamount as  yeartotalamount,company,amounttype,month1,month2,month3,month4,month5,month6,month7," +
                        "month8,month9,month10,month11,month12,quarter1,quarter2,quarter3,quarter4,totalamount"
                , qFilters.toArray(new QFilter[qFilters.size()])
        );
    }
}
