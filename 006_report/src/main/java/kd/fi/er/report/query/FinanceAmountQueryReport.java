/*
 * Supplies report rows from reimbursement amount records. FinanceAmountQueryService turns the
 * report parameters into filters, which are logged and then applied to a query on
 * er_reimburseamount through the DAO.
 */
package kd.fi.er.report.query;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.report.amount.service.AbstractAmountQueryService;
import kd.fi.er.report.amount.service.FinanceAmountQueryService;

public class FinanceAmountQueryReport extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(FinanceAmountQueryReport.class);

    @Override
    public DataSet query(ReportQueryParam qParam, Object obj) throws Throwable {


        AbstractAmountQueryService service = new FinanceAmountQueryService();
        List<QFilter> qFilters = service.getQFilters(qParam);
        // The raw filter and each derived QFilter are logged at info level, one line per filter.
        logger.info("FinanceAmountQueryReport-1--"+qParam.getFilter().toString());
        qFilters.forEach(new Consumer<QFilter>() {
            @Override
            public void accept(QFilter qFilter) {
                logger.info("FinanceAmountQueryReport---"+qFilter.toString());
            }
        });
        IErDao dao = ErDaoFactory.getInstance("er_reimburseamount");
        // totalamount is selected twice, once aliased as yeartotalamount. The monthly and
        // quarterly amounts arrive as separate columns, and controlmethod is read from the linked
        // expense item.
        return dao.queryDataSet(this.getClass().getName(), "id,expenseitem,expenseitem.reimburseamountctlmethod as controlmethod,employee,currency,dateyear as year,totalamount as  yeartotalamount,company,amounttype,month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12,quarter1,quarter2,quarter3,quarter4,totalamount", qFilters.toArray(new QFilter[qFilters.size()]));
    }
}
