/*
 * Publishes one message to a region and queue through the platform MQ factory. If the publish
 * throws, the failure is logged and the method returns false. Callers may also ask for the message
 * to be saved to the log entity for later retry; in that case the retry schedule is enabled when
 * its status is "0".
 */
package kd.fi.er.business.messagepublish;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.log.task.ErMQLogCheckTask;

public class ErMessagePublisher {
    private static Log logger = LogFactory.getLog(ErMessagePublisher.class);

    /**
     * This overload always asks for a failed message to be saved for retry, and it drops the
     * success flag.
     */
    public static void publishMessageToMq(String regionName, String queueName, Object messageContent) {
        publishMessageToMq(regionName, queueName, messageContent, true);
    }

    /**
     * Returns true only if publish completed. Any exception, including one from creating the
     * publisher, yields false.
     */
    public static boolean publishMessageToMq(String regionName, String queueName, Object messageContent, boolean isPresist) {
        MessagePublisher msgPublisher = null;
        try {
            msgPublisher = MQFactory.get().createSimplePublisher(regionName, queueName);
            logger.info("费用组发送消息到mq服务器region:[" + regionName + "],queue:[" + queueName + "],messageContent:" + messageContent);
            msgPublisher.publish(messageContent);
            return true;
        } catch (Exception e) {
            logger.error("费用组发送消息到mq服务器中出现异常region:[" + regionName + "],queue:[" + queueName + "] , " + e);
            if (isPresist) {
                DynamicObject mqlog = BusinessDataServiceHelper.newDynamicObject(ErMqConstants.ER_MQLOG.entityID);
                // The queue name goes in MESSAGEDATA and the JSON text of the content goes in
                // MESSAGEDATA_TAG. ErMQLogCheckTask reads them back in that same pairing, so a
                // retry publishes the JSON string.
                mqlog.set(ErMqConstants.ER_MQLOG.MESSAGEDATA, queueName);
                mqlog.set(ErMqConstants.ER_MQLOG.MESSAGEDATA_TAG, JSONObject.toJSONString(messageContent));
                mqlog.set(ErMqConstants.ER_MQLOG.CREATETIME, new Date());
                SaveServiceHelper.save(new DynamicObject[]{mqlog});
                // The schedule is enabled only when its status is "0". If enabling fails, the
                // failure is logged and the message still stays saved.
                if ("0".equals(ErMQLogCheckTask.getMQLogScheduleDO().getString("status"))) {
                    OperationResult result = ErMQLogCheckTask.enableMQLogSchedule();
                    if (!result.isSuccess()) {
                        logger.error("启用MQLog调度任务失败。" + result.getMessage());
                    }
                }
            }
            return false;
        } finally {
            // The publisher is null here when createSimplePublisher threw, so close runs only on a
            // publisher that was created.
            if (msgPublisher != null) {
                msgPublisher.close();
            }
        }
    }
}
