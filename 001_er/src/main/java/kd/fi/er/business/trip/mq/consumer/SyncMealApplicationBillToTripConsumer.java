/*
 * Syncs a meal application bill to each enabled trip supplier after an audit operation. The
 * consumer loads the bill by the message's billId and gathers the enabled suppliers. It maps each
 * supplier to its trip service name, gets an ITripService from TripServiceFactory and calls
 * synMealApplicationBillToTrip with the syncStatus. The whole body runs inside one try block. The
 * message is acked only when every step up to the end of the supplier loop succeeds.
 */
package kd.fi.er.business.trip.mq.consumer;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class SyncMealApplicationBillToTripConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(SyncMealApplicationBillToTripConsumer.class);

    /**
     * Only "audit" passes the operation check. syncStatusList is filled but not consulted in
     * onMessage.
     */
    final static List<String> operationTypeList;
    final static List<String> syncStatusList;

    static {
        operationTypeList = new ArrayList<>(2);
        operationTypeList.add("audit");// 审核

        syncStatusList = new ArrayList<>(2);
        syncStatusList.add("1");// 审核中
        syncStatusList.add("2");// 审核不通过
    }

    @Override
    public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker messageAcker) {
        try {
            if (Objects.isNull(msgBody)) {
                messageAcker.discard(msgId);
                return;
            }
            logger.info("用餐申请单同步,MQ执行开始:" + JSON.toJSONString(msgBody));
            Map<String, Object> msgMap = (Map<String, Object>)msgBody;
            String billType = (String)msgMap.get("billType");
            Long billId = (Long)msgMap.get("billId");
            String operationType = (String)msgMap.get("operationType");
            String syncStatus = (String)msgMap.get("syncStatus");

            // The bill is loaded in full. A missing bill is discarded so that it is not
            // redelivered.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billId, "er_mealapplication_bill");
            if (dynamicObject == null) {
                logger.info("单据ID,用餐申请单不存在" + billId);
                messageAcker.discard(msgId);
                return;
            }
            Set<String> serverSet = new HashSet<>();
            for (Supplier key : Supplier.values()) {
                String server = key.name();
                // Any operationType other than "audit" leaves serverSet empty. The loop then does
                // nothing, yet the message is still acked.
                if (operationTypeList.contains(operationType) && TripCommonUtil.isEnbleServer(server)) {
                    serverSet.add(server);
                }
            }
            logger.info(String.format("商旅集成,用餐申请单同步开始,用餐ID:%s", billId));
            serverSet.forEach((v) ->{
                String server = v;
                // The supplier enum name is translated through TripCommonUtil.getStandtripname to
                // the key that TripServiceFactory expects.
                String tripServiceName = TripCommonUtil.getStandtripname().get(server);
                try {
                    ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                    iTripService.synMealApplicationBillToTrip(billId, syncStatus);
                } catch (Exception e) {
                    logger.error("商旅集成,用餐申请单同步,MQ执行失败,当前服务商:" + server, e);
                }
            });
            logger.info(String.format("商旅集成,用餐申请单同步结束,用餐ID:%s", billId));
            // Per-supplier failures are caught inside the loop, so they do not stop this ack.
            messageAcker.ack(msgId);
        } catch (Exception exception){
            logger.error("用餐申请单MQ执行失败:", exception);
        }
    }
}
