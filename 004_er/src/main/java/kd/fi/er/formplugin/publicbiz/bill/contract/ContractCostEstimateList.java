/*
 * Stops the estimate-change push from the cost estimate list when a selected bill came from a
 * framework contract. Before each operation it checks whether the source is a Push. It collects
 * the primary keys of the selected rows and, for the pushestimatechange key, runs one query
 * against er_costestimatebill. A non-empty result shows a tip and cancels the operation.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本暂估单列表插件。
 */
public class ContractCostEstimateList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if(args.getSource() instanceof Push){
            Push push = (Push) args.getSource();
            String operateKey = push.getOperateKey();
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Keys of all selected rows are gathered first, so one query with an in filter covers
            // the whole selection rather than one query per row.
            List<Object> collect = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            switch (operateKey){
                case "pushestimatechange":
                    //框架合同来源的暂估单不支持变更
                    DynamicObjectCollection query = QueryServiceHelper.query("er_costestimatebill",
                            "expenseentryentity.wbsrcbilltype",
                            new QFilter[]{
                                    new QFilter("id", "in", collect),
                                    new QFilter("expenseentryentity.wbsrcbilltype", "=", "er_contractbill")
                            });
                    // Any returned row, from any selected bill, cancels the whole push, not only
                    // the bill that matched.
                    if(query.size()>0){
                        this.getView().showTipNotification(ResManager.loadKDString("关联了框架合同的暂估单不支持变更。","ContractCostEstimateList_0","fi-er-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
