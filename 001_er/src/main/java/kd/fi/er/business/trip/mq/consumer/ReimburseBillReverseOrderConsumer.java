/*
 * Consumes reimbursement reversal messages and passes the bill to an order write-back utility.
 * Messages that are null, resent or have no billId are discarded. Public reimbursement bills go to
 * the daily utility together with their entity name. All other bills go to the trip utility.
 */
package kd.fi.er.business.trip.mq.consumer;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.er.business.trip.dailybiz.DailyReimWriteBackOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;

public class ReimburseBillReverseOrderConsumer implements MessageConsumer{

    private static final Log logger = LogFactory.getLog(ReimburseBillReverseOrderConsumer.class);

    @Override
    public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker ack) {
        // Resends are dropped outright, so a failed first delivery is never retried through this
        // consumer.
        if (msgBody == null || resend) {
            ack.discard(msgId);
            return;
        }
        // resend重试或者msgBody为null的消息不接收
        // 来自反写消息
        Map<String, Object> msg = (Map<String, Object>) msgBody;
        Long billId = (Long) msg.get("billId");
        // These values are unboxed into primitive booleans, so the message must carry both keys.
        boolean isReimburse = (boolean) msg.get("isReimburse");
        boolean isAudit = (boolean) msg.get("isAudit");
        String operateKey = (String) msg.get("operateKey");
        String entityName = (String) msg.get("entityName");
        if (billId == null) {
            ack.discard(msgId);
            return;
        }
        try {
            // Only the exact entity name "er_publicreimbursebill" takes the daily path. A null or
            // any other name falls to the trip path.
            if ("er_publicreimbursebill".equals(entityName)) {
                DailyReimWriteBackOrderUtil.reverseOrderBill(billId, isReimburse, isAudit, operateKey, entityName);
            } else {
                TripReimWriteBackOrderUtil.reverseOrderBill(billId, isReimburse, isAudit, operateKey);
            }
        } catch (Exception e) {
            logger.error("商旅集成,差旅报销单反写订单和结算单,执行出错:", e);
            ack.discard(msgId);
        }
    }
}
