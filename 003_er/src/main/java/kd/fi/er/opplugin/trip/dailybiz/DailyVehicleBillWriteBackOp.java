/*
 * Writes the audit outcome of daily vehicle bills back to their linked order records once the
 * audit or unaudit operation's transaction has run. afterExecuteOperationTransaction reads the
 * entity name and operation key and acts only for er_dailyvehiclebill. For that entity,
 * handleBillAuditStatus collects the bill numbers and lets judgeIsTripReqBill drop any number that
 * also belongs to a trip request bill. It then loads er_allorderbill rows whose oabillnum matches
 * a remaining number and saves a localized status text on them. onPreparePropertys makes billno
 * available to this chain.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 日常用车单关联业务单（订单中心的订单），审核、反审核后回写订单的单据审核状态
 *
 */
public class DailyVehicleBillWriteBackOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(DailyVehicleBillWriteBackOp.class);

    /**
     * 增加单据编号字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adding billno makes it part of the loaded data entities; handleBillAuditStatus reads it
        // to match orders by oabillnum.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Both values stay empty when the entity type is not a BillEntityType or the operation has
        // no key, so the switch below falls to default and nothing is written back.
        String entityNumber = "";
        String operateKey = "";
        IDataEntityType billEntityType = this.billEntityType;
        BillEntityType mainType = null;
        if (billEntityType instanceof BillEntityType) {
            mainType = (BillEntityType) billEntityType;
        }
        if (mainType != null) {
            entityNumber = mainType.getName();
        }
        Map<String, Object> opParameter = this.operateMeta;
        if (opParameter != null && opParameter.get("key") != null) {
            operateKey = (String) opParameter.get("key");
        }

        switch (entityNumber) {
            case "er_dailyvehiclebill":

                this.handleBillAuditStatus(e, operateKey);
                break;
            default:

                break;
        }
    }

    private void handleBillAuditStatus(AfterOperationArgs e, String operateKey) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Bill numbers keep data-entity order, and the list is handed by reference to
        // judgeIsTripReqBill, which shrinks this same list in place.
        List<Object> billNos = Lists.newArrayListWithCapacity(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            billNos.add(dataEntity.get("billno"));
        }
        logger.info("Line 69 当前操作单据编码" + billNos);

        // 判断此编码是否与商旅申请单重复，重复的不在更新，否则申请单的状态会被变更
        judgeIsTripReqBill(billNos);

        // Only billauditstatus and oabillnum are loaded, which is enough to set and save the
        // status; orders whose oabillnum equals a removed trip request number are not selected.
        DynamicObject[] bills = BusinessDataServiceHelper.load("er_allorderbill", "billauditstatus,oabillnum", new QFilter[]{
                new QFilter("oabillnum", "in", billNos)
        });

        // Any operation key other than audit or unaudit leaves the loaded orders unchanged, but
        // they still reach the update call below.
        switch (operateKey) {
            case "audit":
                for (DynamicObject bill : bills) {
                    bill.set("billauditstatus", ResManager.loadKDString("审核通过", "AbstractOrderDao_1", "fi-er-business"));
                }
                break;
            case "unaudit":
                for (DynamicObject bill : bills) {
                    bill.set("billauditstatus", ResManager.loadKDString("审核未通过", "AbstractOrderDao_2", "fi-er-business"));
                }
                break;
            default:
                break;
        }
        SaveServiceHelper.update(bills);

    }

    /**
     * 判断此编码是否与商旅申请单重复，重复的不在更新，否则申请单的状态会被变更
     * @param billNos
     */
    private void judgeIsTripReqBill(List<Object> billNos) {
        // For example, with current numbers [A, B] where only B is also a trip request billno, the
        // method leaves billNos as [A].
        DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill", "id,billno", new QFilter[]{
                new QFilter("billno", "in", billNos)
        });
        if( CollectionUtils.isEmpty(reqBills)){
            return;
        }
        // Matches are gathered first and removed in one step; removeAll drops every occurrence of
        // each matched number, so duplicate numbers in billNos go as well.
        List<Object> needRemoveBillNo = Lists.newArrayListWithCapacity(billNos.size());

        for(int i=0;i<reqBills.size();i++){
            DynamicObject dynamicObject = reqBills.get(i);
            if( billNos.contains(dynamicObject.get("billno"))){
                needRemoveBillNo.add(dynamicObject.get("billno"));
            }
        }
        if( CollectionUtils.isNotEmpty(needRemoveBillNo)){
            billNos.removeAll(needRemoveBillNo);
        }
    }

}
