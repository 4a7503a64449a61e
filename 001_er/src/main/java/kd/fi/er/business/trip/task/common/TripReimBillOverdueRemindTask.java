/*
 * Scheduled task that reminds bookers about trip orders whose reimbursement is overdue. It takes
 * the overdue orders from TripOrderBillOvertimeHelper, counts them per booker id, and sends each
 * booker one message, built by createMessageInfo, that carries that count. If sending to one
 * booker fails, the failure is logged and the loop moves on to the next booker.
 */
package kd.fi.er.business.trip.task.common;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
* 差旅报销超期提醒定时任务类
**/
public class TripReimBillOverdueRemindTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(TripReimBillOverdueRemindTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 获取所有报销已超期的差旅订单列表
        TripOrderBillOvertimeHelper tripOrderBillOvertimeHelper = new TripOrderBillOvertimeHelper();
        List<DynamicObject> orderToRemind = tripOrderBillOvertimeHelper.getOrderToRemind();
        // The keys are always Long booker ids, which the cast made when sending relies on.
        Map<Object, Long> orderToRemindMap = new HashMap<>();
        // 将超期订单按照预订人进行分类，统计每个预订人对应的超期订单数量
        for (DynamicObject order : orderToRemind) {
            // The query row holds the booker's id, not the booker.
            Long creatorPkValue = ErCommonUtils.getPk(order.get("sourcebookedid"));
            // Orders with no booker, or with a booker id of 0, are left out of the count.
            if (creatorPkValue == null || creatorPkValue == 0L) continue;
            // For example, three orders booked by the same user leave that user's id mapped to 3.
            if (!orderToRemindMap.containsKey(creatorPkValue)) {
                orderToRemindMap.put(creatorPkValue, 1L);
            } else {
                Long count = orderToRemindMap.get(creatorPkValue);
                orderToRemindMap.put(creatorPkValue, count + 1);
            }
        }
        logger.info("差旅订单报销超期提醒,发送消息个数：" + orderToRemindMap.size());
        // 遍历发送通知消息
        for (Map.Entry<Object, Long> entry : orderToRemindMap.entrySet()) {
            MessageInfo message = createMessageInfo((Long) entry.getKey(), entry.getValue());
            try {
                MessageCenterServiceHelper.sendMessage(message);
            } catch (Exception e) {
                logger.warn("差旅订单报销超期提醒,userId:" + entry.getKey() + ";发送消息失败：" + message + ";exceptMessage:" + e.getMessage());
            }
        }
    }

    /**
    * 生成消息实体
    **/
    private MessageInfo createMessageInfo(Long userId, Long count){
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTag(ResManager.loadKDString("差旅报销","TripReimBillOverdueRemindTask_0","fi-er-business",new Object[0]));
        messageInfo.setTitle(ResManager.loadKDString("报销提醒","TripReimBillOverdueRemindTask_1","fi-er-business",new Object[0]));
        String content = ResManager.loadKDString("您有%1$s个商旅订单已超期，请登录系统进行报销","TripReimBillOverdueRemindTask_2","fi-er-business",new Object[0]);
        List<String> messageTemplate = MessageCenterServiceHelper.getMessageTemplateByFilters("message", "yunzhijia", "er_order_overdue_remind_msg", "er_tripreimbursebill");
        // The first template found for this message type and channel replaces the built-in text;
        // its content needs a format placeholder for the count, otherwise the count does not
        // appear in the message.
        if (messageTemplate != null && messageTemplate.size() > 0) {
            content = JSONObject.parseObject(messageTemplate.get(0)).getString("content");
        }
        // With a count of 3, the built-in text tells the user that 3 trip orders are overdue and
        // should be reimbursed.
        messageInfo.setContent(String.format(content, count));
        // Each message goes to exactly one user.
        messageInfo.setUserIds(new ArrayList<>(Collections.singletonList(userId)));
        messageInfo.setType("message");
        messageInfo.setMobContentUrl("");
        // The notification channels are whatever the message center has configured for the message
        // type.
        String messageChannels = MessageCenterServiceHelper.getChannelsOfMsgType("message");
        messageInfo.setNotifyType(messageChannels);
        messageInfo.setPubaccNumber("systempubacc");
        return messageInfo;
    }
}
