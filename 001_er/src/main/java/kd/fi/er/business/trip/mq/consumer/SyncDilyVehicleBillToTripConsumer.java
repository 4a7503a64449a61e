/*
 * Pushes a daily vehicle application bill to every enabled trip supplier after a workflow
 * operation. The consumer reads billId, operationType and syncStatus from the message and loads
 * the bill's number and applier. It collects the enabled supplier names, then calls
 * CommonServiceHelper.dailyVehicleBillPush once per bill and supplier. Pushing to one supplier is
 * isolated from the others by its own try/catch.
 */
package kd.fi.er.business.trip.mq.consumer;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class SyncDilyVehicleBillToTripConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(SyncDilyVehicleBillToTripConsumer.class);

    /**
     * Gate values: a message is pushed only when its operationType is in the first list and its
     * syncStatus is in the second.
     */
    final static List<String> operationTypeList;
    final static List<String> syncStatusList;
    static {
        operationTypeList = new ArrayList<>(2);
        operationTypeList.add("audit");// 审核
        operationTypeList.add("unsubmit");// 撤销提交
        operationTypeList.add("submit");// 提交

        syncStatusList = new ArrayList<>(2);
        syncStatusList.add("1");// 审核中
        syncStatusList.add("2");// 审核不通过
    }

    @Override
    public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker ack) {
        if (msgBody == null) {
            ack.discard(msgId);
            return;
        }

        logger.info("商旅集成,用车申请单同步,MQ执行开始:" + JSON.toJSONString(msgBody));
        Map<String, Object> msgMap = (Map<String, Object>) msgBody;

        if (msgMap.get("billId") == null) {
            ack.discard(msgId);
            return;
        }
        Long paramBillId = (Long) msgMap.get("billId");
        String operationType = (String) msgMap.get("operationType");
        String syncStatus = (String) msgMap.get("syncStatus");

        Set<Long> vehicleBillIds = new HashSet<>();
        vehicleBillIds.add(paramBillId);

        // The id set holds only the message's bill, so this query returns at most that one row.
        QFilter qFilter = new QFilter("id", "in", vehicleBillIds);
        DynamicObjectCollection vehicleBills =
                QueryServiceHelper.query("er_dailyvehiclebill", "id,billno,applier", new QFilter[] {qFilter});

        // An unknown bill ends processing with a log entry, without ack or discard.
        if (vehicleBills == null || vehicleBills.size() == 0) {
            logger.info("商旅集成,用车申请单同步,用车申请单不存在:" + JSON.toJSONString(msgBody));
            return;
        }

        Set<String> serverSet = new HashSet<>();
        for (Supplier key : Supplier.values()) {
            String server = key.name();
            // The operation and status test does not depend on the supplier. When it fails, the
            // set stays empty and the method returns below. For example, operationType "audit"
            // with syncStatus "3" pushes nothing.
            if (operationTypeList.contains(operationType) && syncStatusList.contains(syncStatus)) {
                // 暂停同步的服务商不再处理
                if (TripCommonUtil.isEnbleServer(server)) {
                    serverSet.add(server);
                }
            }
        }
        if (serverSet.isEmpty()) {
            logger.info("商旅集成,用车申请单同步,没有启用的服务商");
            return;
        }

        for (DynamicObject vehicle : vehicleBills) {
            String billNo = vehicle.getString("billno");
            String billId = vehicle.getString("id");
            Long userId = vehicle.getLong("applier");

            // A failing supplier is logged and the loop continues, so the other enabled suppliers
            // still receive the push.
            serverSet.forEach(v -> {
                String server = v;
                try {
                    CommonServiceHelper.dailyVehicleBillPush(userId, billNo, billId, server, syncStatus);
                } catch (Exception e) {
                    logger.error("商旅集成,用车申请单同步,MQ执行失败,当前服务商:" + server, e);
                }
            });
        }
        logger.info("商旅集成,用车申请单同步,MQ执行结束");
    }
}
