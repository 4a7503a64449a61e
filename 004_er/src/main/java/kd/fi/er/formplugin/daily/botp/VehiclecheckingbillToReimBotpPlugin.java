/*
 * Adapts the checking-bill reimbursement conversion to vehicle checking bills. It adds one amount
 * field to the source query. Before rows are built, it runs two queries over the selected bills.
 * The first finds selected bills that are not balanced, not in status C, or of the travel vehicle
 * type. The second finds orders whose number matches a selected bill number and that are already
 * reimbursed. A hit in either query restricts the whole push with an error description. It also
 * supplies a summary text of company name, month and a vehicle-expense phrase.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.CarTypeEnum;

public class VehiclecheckingbillToReimBotpPlugin extends CheckingBillToReimBotpPlugin {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // 设置上游单据字段
        e.addSrcField("totalnotactrecamt");
    }

   @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        //过滤不支持下推的数据

        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Each primary key is parsed from its string form into a Long, so a non-numeric key throws
        // here.
        List<Long> pkLists = selectedRows.stream().map(v -> Long.parseLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        List<Object> billnoLists = selectedRows.stream().map(v -> v.getBillNo()).collect(Collectors.toList());
        DynamicObjectCollection sourceBills = null;
        DynamicObjectCollection sourceOrderBills = null;


        // Only existence matters, so just the id is selected.
        String selectProperties = "id";
        QFilter filter = new QFilter("isbalance", "!=","1");
        filter.or("billstatus","!=","C");
        filter.or("vehicletype","=",CarTypeEnum.TRAVEL.getCode());
        // The three disqualifying conditions are combined with the selected ids, so any row
        // returned is a selected bill that may not be reimbursed.
        filter.and("id", "in", pkLists);
        sourceBills = QueryServiceHelper
                .query(getSrcMainType().getName(), selectProperties, new QFilter[]{filter});

        //查询订单是否已报销
         filter = new QFilter("isreimburse", "=", "1");
         filter.and("ordernum", "in", billnoLists);

        sourceOrderBills = QueryServiceHelper
                .query("er_allorderbill", selectProperties, new QFilter[]{filter});

        // Example: with three bills selected, if one matching order is already reimbursed, all
        // three are blocked, because the filter applies to the whole selection.
        if ((sourceBills !=null && sourceBills.size()>0)||(sourceOrderBills != null && sourceOrderBills.size()>0)){
            e.setCustFilterDesc(ResManager.loadKDString("单据状态不为“已审核”、“已对平”、“未报销”，用车类型为差旅用车不能进行报销。",
                    "VehiclecheckingbillToReimBotpPlugin_2", "fi-er-formplugin", new Object[0]));
            e.setCustFilterExpression(" billstatus = '-1' ");// 输出默认过滤条件
            QFilter qFilter = new QFilter("billstatus", "=", "-1");// 添加一个自定义过滤条件
            e.getCustQFilters().add(qFilter);// 自定义过滤条件
        }

    }

    @Override
    protected String generateDescription(DynamicObject costCompany, Date happenddate) {
        String description = "";

        // A null cost company yields an empty description.
        if (null != costCompany) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(happenddate);
            // The month is zero-based in Calendar, so a December date gives 11 + 1 = 12.
            int month = cal.get(Calendar.MONTH) + 1;
            description = String.format("%1$s%2$s%3$s", costCompany.getString("name"), month,
                    ResManager.loadKDString("月用车费用报销。", "VehiclecheckingbillToReimBotpPlugin_0",
                            "fi-er-formplugin", new Object[0]));
        }

        return description;
    }
}
