/*
 * Lists approved er_allorderbill records, newest happen date first, each with the org of the
 * er_reqbill whose billno matches its oabillnum. Every report filter item becomes a QFilter as is,
 * and isapprove = "1" is added. The filtered order-bill query is left-joined to the request bills
 * and then sorted.
 */
package kd.fi.er.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 未报账情况报表
 */
public class NotReimbursedBillRpt extends AbstractReportListDataPlugin {
    public DataSet query(ReportQueryParam queryParam, Object object) throws Throwable {
        ORM orm = ORM.create();
        List<QFilter> queryFilterList = new ArrayList<>();
        FilterInfo commonFilterInfo = queryParam.getFilter();
        commonFilterInfo.getFilterItems().forEach(filterItem ->{
            String propName = filterItem.getPropName();
            Object value = filterItem.getValue();
            String compareType = filterItem.getCompareType();
            // Property name, compare type and value are copied unchecked, so each filter item must
            // already use er_allorderbill property names and QFilter compare types.
            QFilter qFilter = new QFilter(propName, compareType, value);
            queryFilterList.add(qFilter);
        });
        queryFilterList.add(new QFilter("isapprove", "=", "1"));

        QFilter[] qFilterArray = queryFilterList.toArray(new QFilter[queryFilterList.size()]);

        DataSet notReimburseBillsDataSet = orm.queryDataSet("er.not_reimbursed_bill","er_allorderbill",
            "id,sourcebookedid.number sourcebookedcode,sourcebookedid.name sourcebookedname," +
                "company.id companycol,server servercol,operationtype operationtypecol," +
                "ordernum,happenddate happenddatecol,totalamount,currency.id currencycol,oabillnum",
            qFilterArray);
        // This query has no filter. Because the join is a left join, an order bill with no
        // matching billno keeps its row with orgcol null. One that matches several request bills
        // appears once per match.
        DataSet reqBillDataSet = orm.queryDataSet("er.not_reimbursed_reqbill","er_reqbill",
            "billno,org orgcol", null);
        notReimburseBillsDataSet = notReimburseBillsDataSet.join(reqBillDataSet, JoinType.LEFT).on("oabillnum","billno")
            .select(new String[] {"id","sourcebookedcode","sourcebookedname","companycol","servercol","operationtypecol"
            ,"ordernum","happenddatecol","totalamount","currencycol","oabillnum"}, new String[] {"orgcol"})
            .finish().orderBy(new String[] {"happenddatecol desc"});
        return notReimburseBillsDataSet;
    }
}
