/*
 * Sends message-center notifications for expense and travel bills through every enabled message
 * channel that has a "message" template for the given scene and entity. getChannelNos finds those
 * channels. The other senders build one MessageInfo per bill or recipient and send it once per
 * channel. A failed send is logged and does not stop the remaining sends. The order-confirmation
 * and expense-list senders also count successful sends on the bills and save them. The
 * order-confirmation sender can first check a per-company auto-send parameter chosen by
 * getSysParamKey.
 */
package kd.fi.er.business.message;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.CarTypeEnum;

import org.apache.commons.lang.StringUtils;

public class ErMessageServiceHelper {
    private static final Log logger = LogFactory.getLog(ErMessageServiceHelper.class);

    // 消息场景
    public static final String ER_CAS_PAY_SCENE = "er_cas_pay";
    public static final String TRIP_ORDER_CHANGE_SCENE = "trip_order_change";
    public static final String TRIP_REQBILLSYNCMSG_SCENE= "trip_reqbillsyncmsg";

    public static final String TRIP_ORDER_NOTICE_CONFRIM_SCENE= "trip_order_notice_confrim";
    /**
     * sendMsgOfcheckingExpList uses this scene both to look up channels and as the template scene
     * of every message it sends.
     */
    public static final String ER_CHECKING_EXP_LIST_MSG="er_checking_exp_list_msg";
    /**
     * sendMsgById uses this scene both to look up channels and as the template scene of its
     * message.
     */
    public static final String ER_TRIPSYNC_LOG_YZJ="er_tripsync_log_yzj";

    // 订单实体编码 -> 订单确认通知消息场景
    private static final Map<String,String> map = new HashMap<>(6);
    static {
        // The keys are the entityNumber values that sendTripOrderConfrimMessage expects. For an
        // entity not listed here, map.get returns null and that null becomes the scene.
        map.put("er_vehiclebill","trip_order_notice_confrim_vehicle");
        map.put("er_hotelbill","trip_order_notice_confrim_hotel");
        map.put("er_planebill","trip_order_notice_confrim_plane");
        map.put("er_trainbill","trip_order_notice_confrim_train");
        map.put("er_mealbill","trip_order_notice_confrim_meal");
    }

    /**
     * Only static helpers are exposed, so no instance is ever created.
     */
    private ErMessageServiceHelper() {
    }

    /**
     * 发送消息
     */
    public static void sendMessageByBillDO(String scene, String entityNumber, DynamicObject[] billArray,
                                           String userPropertyName) {
        // An empty or null array returns before any channel lookup is made.
        if (billArray == null || billArray.length < 1) {
            return;
        }

        // Every bill shares the same scene and entity, so the channel set is looked up once and
        // reused for all of them.
        Set<String> channelNos = getChannelNos(scene, entityNumber);

        if (channelNos == null || channelNos.size() < 1) {
            return;
        }

        // 通知单据负责人
        for (DynamicObject billObj : billArray) {
            Object user = billObj.get(userPropertyName);
            // userPropertyName names a user field on the bill. A bill whose field gives no primary
            // key is skipped without sending.
            Long userId = ErCommonUtils.getPk(user);
            if (userId == null) {
                continue;
            }
            // The cast assumes bills with Long primary keys.
            Long billId = (Long) billObj.getPkValue();

            // A single-recipient list, so each bill's message reaches only that bill's own user.
            List<Long> userIds = new ArrayList<>();
            userIds.add(userId);
            logger.info(String.format("费控发送消息,消息场景为:%s,单据实体标识为:%s,单据ID为:%s,消息接收用户为:%s", scene, entityNumber, billId,
                                      userIds));

            sendMsg(channelNos, scene, entityNumber, billId, userIds);
        }
    }

    /**
     * 发送消息
     */
    public static void sendMessageByBillId(String scene, String entityNumber, Set<Long> billIds, List<Long> userIds) {
        // The log comes before the checks, so calls that send nothing are still recorded.
        logger.info(String.format("费控发送消息,消息场景为:%s,单据实体标识为:%s,单据IDs为:%s,消息接收用户为:%s", scene, entityNumber, billIds,
                                  userIds));

        if (billIds == null || billIds.size() < 1) {
            return;
        }

        Set<String> channelNos = getChannelNos(scene, entityNumber);

        if (channelNos == null || channelNos.size() < 1) {
            return;
        }

        // Every bill is sent to the same userIds list, giving one message per bill per channel.
        for (Long billId : billIds) {
            sendMsg(channelNos, scene, entityNumber, billId, userIds);
        }
    }

    /**
     * 发送消息
     */
    private static void sendMsg(Set<String> channelNos, String scene, String entityNumber, Long billId,
                                List<Long> userIds) {
        if (userIds == null || userIds.size() < 1) {
            return;
        }

        // If a caller passes an empty channel set, the channels are looked up again here instead
        // of dropping the send.
        if (channelNos == null || channelNos.size() < 1) {
            channelNos = getChannelNos(scene, entityNumber);
        }

        if (channelNos == null || channelNos.size() < 1) {
            return;
        }

        // One MessageInfo is built per channel, and its notify type is set to that channel's
        // number.
        for (String channelNo : channelNos) {
            MessageInfo msg = new MessageInfo();
            msg.setBizDataId(billId);
            msg.setEntityNumber(entityNumber);
            // 消息模板场景
            msg.setTplScene(scene);
            // 消息标题
            msg.setTitle(ResManager.loadKDString("费用单据状态提醒", "ErMessageServiceHelper_0", "fi-er-business"));
            // 消息接收人
            msg.setUserIds(userIds);
            // 消息类别,默认：message
            msg.setType("message");
            msg.setPubaccNumber("flowassist");
            msg.setSource(ResManager.loadKDString("人人费用", "ErMessageServiceHelper_1", "fi-er-business"));
            // 消息渠道标识
            msg.setNotifyType(channelNo);
            logger.info("Send meassage info:" + msg);
            // Only a KDException is caught, so a failure on one channel still lets the remaining
            // channels send. Any other exception ends the loop.
            try {
                MessageCenterServiceHelper.sendMessage(msg);
            } catch (KDException e) {
                logger.info("发送消息为：" + msg + ",excepMessage:" + e.getMessage());
            }
        }
    }

    /**
     * 获取消息渠道
     */
    private static Set<String> getChannelNos(String scene, String entityNumber) {
        // Only enabled msg_channel records are loaded, and only their number field, from the data
        // cache.
        Map<Object, DynamicObject> channelMap = BusinessDataServiceHelper.loadFromCache("msg_channel", "number",
                                                                                        new QFilter[]{new QFilter(
                                                                                                "enable", "=", true)});

        Set<String> channelNos = new HashSet<>();
        channelMap.forEach((k, v) -> {
            String chNumber = v.getString("number");
            // A channel is kept only when at least one "message" template exists for it with this
            // scene and entity. For example, with channels A and B enabled but a template only
            // under A, the result is {A}. The result is a new set and is never null; it is empty
            // when no channel matches.
            List<String> templateList = MessageCenterServiceHelper.getMessageTemplateByFilters("message", chNumber,
                                                                                               scene, entityNumber);
            if (!templateList.isEmpty()) {
                channelNos.add(chNumber);
            }
        });

        return channelNos;
    }

    /**
     * 发送消息
     */

    @Deprecated
    public static void sendMessage(DynamicObject[] billArray, String entityNumber, String userPropertyName,
                                   String scene) {

        // Unlike getChannelNos, this older path queries the channels directly rather than through
        // the cache.
        DynamicObject[] channels = QueryServiceHelper.query("msg_channel", "number",
                                                                              new QFilter[]{new QFilter("enable", "=",
                                                                                                        true)}).toArray(
                new DynamicObject[0]);
        Map<String, List<String>> msgTplGroupByChannel = getMessageTemplateGroupByChannel(entityNumber, scene,
                                                                                          channels);
        // No channel with a matching template means nothing is sent.
        if (msgTplGroupByChannel.size() <= 0) {
            return;
        }

        logger.info("Meassage tpl info:" + msgTplGroupByChannel);

        // The outer loop runs over channels and the inner loop over bills, so each bill gets one
        // message per matching channel.
        for (Map.Entry<String, List<String>> entry : msgTplGroupByChannel.entrySet()) {
            for (DynamicObject billObj : billArray) {
                MessageInfo msg = new MessageInfo();
                List<Long> userIds = new ArrayList<>();
                Object user = billObj.get(userPropertyName);
                // When the entity type has a creator property, the creator is added before the
                // user. If creator and user are the same person, that id appears twice.
                IDataEntityProperty creatorDPT = (billObj.getDataEntityType().getProperties()).get(
                        "creator");
                if (creatorDPT != null) {
                    Object creator = billObj.get("creator");
                    if (creator instanceof Long) {
                        userIds.add((Long) creator);
                    } else {
                        // A creator of any other type skips the whole bill for this channel,
                        // including its user recipient.
                        if (!(creator instanceof DynamicObject)) {
                            logger.info("ErMessageServiceHelper>>>creator类型匹配失败" + creator);
                            continue;
                        }

                        userIds.add((Long) ((DynamicObject) creator).getPkValue());
                    }
                }

                if (user instanceof Long) {
                    userIds.add((Long) user);
                } else {
                    // A user value that is neither a Long id nor a DynamicObject also skips the
                    // bill for this channel.
                    if (!(user instanceof DynamicObject)) {
                        logger.info("ErMessageServiceHelper>>>user类型匹配失败" + user);
                        continue;
                    }

                    userIds.add((Long) ((DynamicObject) user).getPkValue());
                }

                msg.setBizDataId((Long) billObj.getPkValue());
                msg.setEntityNumber(entityNumber);
                msg.setTplScene(scene);
                msg.setTitle(ResManager.loadKDString("费用单据状态提醒", "ErMessageServiceHelper_0", "fi-er-business"));
                msg.setUserIds(userIds);
                msg.setType("message");
                msg.setPubaccNumber("flowassist");
                msg.setSource(ResManager.loadKDString("人人费用", "ErMessageServiceHelper_1", "fi-er-business"));
                msg.setNotifyType(String.valueOf(entry.getKey()));
                logger.info("Send meassage info:" + msg);

                try {
                    // Here every Exception is caught, not just KDException, so one failed send
                    // never stops the loops.
                    MessageCenterServiceHelper.sendMessage(msg);
                } catch (Exception e) {
                    logger.info("发送消息为：" + msg + ",excepMessage:" + e.getMessage());
                }
            }
        }
    }

    @Deprecated
    private static Map<String, List<String>> getMessageTemplateGroupByChannel(String entityNumber, String scene,
                                                                              DynamicObject[] channels) {
        // The map holds only channels that have templates. An empty map makes the caller return
        // without sending.
        Map<String, List<String>> messageTemplGroupByChannel = new HashMap<>();

        for (DynamicObject channel : channels) {
            String chNumber = channel.getString("number");
            List<String> templateList = MessageCenterServiceHelper.getMessageTemplateByFilters("message", chNumber,
                                                                                               scene, entityNumber);
            if (!templateList.isEmpty()) {
                messageTemplGroupByChannel.put(chNumber, templateList);
            }
        }

        return messageTemplGroupByChannel;
    }

    /**
     * 发送订单确认通知消息，check为true时按公司的自动发送参数决定是否发送，save为true时累加通知次数并保存
     */
    public static List<MessageInfo> sendTripOrderConfrimMessage(DynamicObject[] billArray, String entityNumber, boolean check, boolean save){
        //按参数标识和公司分组
        Map<String, List<DynamicObject>> orderMap = Arrays.stream(billArray).collect(Collectors.groupingBy(
                e -> getSysParamKey(e) + ErCommonUtils.getPk(e.getDynamicObject("company"))));
        List<MessageInfo> messageInfoList = new ArrayList<>(billArray.length);
        Map<Long,DynamicObject> saveOrderMap = new HashMap<>(billArray.length);
        for (Map.Entry<String, List<DynamicObject>> entry : orderMap.entrySet()) {
            // All bills in a group share the same parameter key and company, so the first bill
            // decides autoSend for the whole group. For example, two hotel bills and one plane
            // bill of company 100 all fall under the key "phtautosend100" and are checked once.
            Long companyId = ErCommonUtils.getPk(entry.getValue().get(0).getDynamicObject("company"));
            // With check false, the auto-send parameter is skipped and every order is sent.
            if (!check || autoSend(companyId, entry.getValue().get(0))) {
                for(DynamicObject d : entry.getValue()) {
                    if(save){
                        // The copy holds only id and noticetimes, so the later batch update writes
                        // just the counter. It is keyed by the order's primary key so that send
                        // results can find it.
                        DynamicObject saved = new DynamicObject(d.getDynamicObjectType());
                        saved.set("id",d.getLong("id"));
                        saved.set("noticetimes",d.getLong("noticetimes"));
                        saveOrderMap.put(Long.valueOf(d.getPkValue().toString()),saved);
                    }
                    MessageInfo message = new MessageInfo();
                    ILocaleString title = new LocaleString();
                    String titleName = ResManager.loadKDString("订单需要进行确认，请尽快处理。", "ErMessageServiceHelper_3", "fi-er-formplugin");
                    title.setLocaleValue_en(titleName);
                    title.setLocaleValue_zh_CN(titleName);
                    title.setLocaleValue_zh_TW("");
                    message.setMessageTitle(title);
                    ILocaleString content = new LocaleString();
                    String contentName = ResManager.loadKDString("订单需要进行确认，请尽快处理。", "ErMessageServiceHelper_3", "fi-er-formplugin");
                    content.setLocaleValue_en(contentName);
                    content.setLocaleValue_zh_CN(contentName);
                    content.setLocaleValue_zh_TW("");
                    message.setMessageContent(content);
                    ILocaleString tag = new LocaleString();
                    tag.setLocaleValue(ResManager.loadKDString("订单确认通知", "ErMessageServiceHelper_2", "fi-er-business"));
                    message.setMessageTag(tag);
                    List<Long> userIds = new ArrayList<>(1);
                    // The only recipient is the user referenced by sourcebookedid.
                    userIds.add(ErCommonUtils.getPk(d.getDynamicObject("sourcebookedid")));
                    message.setUserIds(userIds);
                    message.setSendTime(new Date(System.currentTimeMillis()));
                    Map<String,Object> param = new HashMap<>(1);
                    param.put("app","tra");
                    Map<String,Object> urlMap =MessageCenterServiceHelper.builMessageUrl(entityNumber,entityNumber+ "_mob",
                    Long.valueOf(d.getPkValue().toString()),param);
                    logger.info("构建消息平台url :{}",JSON.toJSONString(urlMap));
                    String url = "";
                    // If the URL service returns nothing, or lacks code or data, a mobile form URL
                    // is assembled from the domain context, the current account, the entity's
                    // "_mob" form, the pk and app=tra.
                    if(null == urlMap || null == urlMap.get("code") || null == urlMap.get("data")){
                        String accountId = RequestContext.get().getAccountId();
                        url = String.format("%s/mobile.html?accountId=%s#/form/%s_mob?pkId=%s&app=tra", UrlService.getDomainContextUrl(),
                                accountId, entityNumber,d.getPkValue());
                    }else{
                        url = urlMap.get("data").toString();
                    }
                    message.setContentUrl(url);
                    message.setMobContentUrl(url);
                    message.setBizDataId(Long.valueOf(d.getPkValue().toString()));
                    message.setEntityNumber(entityNumber);
                    message.setOperation("view");
                    messageInfoList.add(message);
                }
            }
        }
        // The template scene comes from the entity-to-scene map, not from a parameter.
        Set<String> channelNos = getChannelNos(map.get(entityNumber), entityNumber);
        if (null != channelNos && null != messageInfoList) {
            // The same MessageInfo objects are reused for each channel, with notify type and scene
            // overwritten. The returned list therefore shows the last channel used. noticetimes
            // goes up once per successful send, so with two channels an order that sends on both
            // gains 2.
            channelNos.stream().forEach(e -> {
                messageInfoList.forEach(m -> {
                    m.setNotifyType(e);
                    m.setTplScene(map.get(entityNumber));
                    try {
                        MessageCenterServiceHelper.sendMessage(m);
                        logger.info("订单通知消息：{}", JSON.toJSONString(m));
                        DynamicObject order = saveOrderMap.get(m.getBizDataId());
                        if(null != order){
                            order.set("noticetimes",order.getInt("noticetimes")+1);
                        }
                    } catch (Exception ex) {
                        logger.info("发送消息为：" + JSON.toJSONString(m) + ",excepMessage:" + ex.getMessage());
                    }
                });
            });
            // A single batch update runs after all sends, and only when save was true and at least
            // one order was collected.
            if(saveOrderMap.size()>0) {
                SaveServiceHelper.update(saveOrderMap.values().toArray(new DynamicObject[0]));
            }
        } else {
            logger.info("订单通知消息,消息渠道为空：{} 或消息为空：{}", null == channelNos, null == messageInfoList);
        }
        // Built messages are returned even if no channel matched or a send failed.
        return messageInfoList;

    }

    /**
     * 部门费用消息推送
     */
    public static List<MessageInfo> sendMsgOfcheckingExpList(DynamicObject[] billArray,String entityNumber){
        List<MessageInfo> messageInfoList = new ArrayList<>(billArray.length);
        for(DynamicObject dynamicObject:billArray){
            logger.info("部门费用消息推送:{}",dynamicObject.getString("billno"));
            // A bill whose needsend flag is off gets no message and is left out of the returned
            // list.
            if(!dynamicObject.getBoolean("needsend")){
                logger.info("部门费用消息推送，该单据关闭了是否需要推送按钮，{}",dynamicObject.getString("billno"));
                continue;
            }
            DynamicObjectCollection users =dynamicObject.getDynamicObjectCollection("user");  //接收人
            // costdept must be filled, since its name is read without a null check.
            String costdeptName = dynamicObject.getDynamicObject("costdept").getString("name");
            Date period = dynamicObject.getDate("period");
            String formid = dynamicObject.getString("formid");
            String formname = ResManager.loadKDString("机票", "ErMessageServiceHelper_10", "fi-er-business");
            // The form name picks the order type from formid. An unmatched formid keeps the
            // default 机票.
            switch (formid) {
                case "er_vehiclecheckingbill":
                    formname = ResManager.loadKDString("用车", "ErMessageServiceHelper_11", "fi-er-business");
                    break;
                case "er_hotelcheckingbill":
                    formname = ResManager.loadKDString("酒店", "ErMessageServiceHelper_12", "fi-er-business");
                    break;
                case "er_traincheckingbill":
                    formname = ResManager.loadKDString("火车", "ErMessageServiceHelper_13", "fi-er-business");
                    break;
                case "er_planecheckingbill":
                    formname = ResManager.loadKDString("机票", "ErMessageServiceHelper_10", "fi-er-business");
                    break;
                default:
                    break;
            }
            Long id = dynamicObject.getLong("id");
            List<Long> userIds = new ArrayList<>(users.size());
            for(DynamicObject user : users){
                // Each row of the user collection is a base-data link, and its fbasedataid primary
                // key is parsed as the recipient id.
                userIds.add(Long.valueOf(Long.parseLong(user.getDynamicObject("fbasedataid").getPkValue().toString())));
            }
            MessageInfo message = new MessageInfo();
            ILocaleString title = new LocaleString();
            // Parts are joined with no separators. For example, a period in March 2024, department
            // D and a hotel form give the month as yyyy-MM, then D, 酒店 and 费用清单.
            String titleName = String.format("%1$s%2$s%3$s%4$s", TripCommonUtil.date2TimeStamp(period,"yyyy-MM"),costdeptName,formname,
                    ResManager.loadKDString("费用清单", "ErMessageServiceHelper_15", "fi-er-business"),
                    ResManager.loadKDString("请尽快查阅！", "ErMessageServiceHelper_16", "fi-er-business"));
            title.setLocaleValue_en(titleName);
            title.setLocaleValue_zh_CN(titleName);
            title.setLocaleValue_zh_TW("");
            message.setMessageTitle(title);
            ILocaleString content = new LocaleString();
            content.setLocaleValue_en(ResManager.loadKDString("请尽快查阅！", "ErMessageServiceHelper_16", "fi-er-business"));
            content.setLocaleValue_zh_CN(ResManager.loadKDString("请尽快查阅！", "ErMessageServiceHelper_16", "fi-er-business"));
            content.setLocaleValue_zh_TW("");
            message.setMessageContent(content);
            ILocaleString tag = new LocaleString();
            tag.setLocaleValue(titleName);
            message.setMessageTag(tag);
            message.setUserIds(userIds);
            message.setSendTime(new Date(System.currentTimeMillis()));
            Map<String,Object> param = new HashMap<>(1);
            param.put("app","tra");
            Map<String,Object> urlMap =MessageCenterServiceHelper.builMessageUrl(entityNumber,entityNumber+ "_mob",
                    id,param);
            logger.info("构建消息平台url :{}",JSON.toJSONString(urlMap));
            String url = "";
            // Same fallback as the order notice: the mobile URL is built by hand when the URL
            // service gives no data.
            if(null == urlMap || null == urlMap.get("code") || null == urlMap.get("data")){
                String accountId = RequestContext.get().getAccountId();
                url = String.format("%s/mobile.html?accountId=%s#/form/%s_mob?pkId=%s&app=tra", UrlService.getDomainContextUrl(),
                        accountId, entityNumber,id);
            }else{
                url = urlMap.get("data").toString();
            }
            message.setContentUrl(url);
            message.setMobContentUrl(url);
            message.setBizDataId(id);
            message.setType("message");
            message.setEntityNumber(entityNumber);
            message.setOperation("view");
            messageInfoList.add(message);
        }
        logger.info("部门费用消息推送 messageInfoList:{}",JSON.toJSONString(messageInfoList));
        Set<String> channelNos = getChannelNos(ER_CHECKING_EXP_LIST_MSG, entityNumber);
        channelNos.stream().forEach(e -> {
            messageInfoList.forEach(m -> {
                m.setNotifyType(e);
                m.setTplScene(ER_CHECKING_EXP_LIST_MSG);
                try {
                    MessageCenterServiceHelper.sendMessage(m);
                    logger.info("部门费用清单消息：{}", JSON.toJSONString(m));
                    logger.info(">>>>当前登录人ID>>>>" + RequestContext.get().getUserId());

                    // The message is matched back to its bill by id. Each successful send adds one
                    // to msgcount and saves that bill at once, so two channels mean two increments
                    // and two saves.
                    for (DynamicObject dynamicObject : billArray) {
                        if (m.getBizDataId().equals(dynamicObject.getLong("id"))) {
                            dynamicObject.set("msgcount", dynamicObject.getInt("msgcount") + 1);
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }

                } catch (Exception ex) {
                    logger.info("发送消息为：" + JSON.toJSONString(m) + ",excepMessage:" + ex.getMessage());
                }
            });
        });
        return messageInfoList;

    }


    /**
     * Returns true only when a parameter key exists for the bill, a company is given, and that
     * company's parameter value is the string "1". Any other value, including null, gives false.
     */
    public static boolean autoSend(Long companyId, DynamicObject dynamicObject){
        String paramKey = "";
        paramKey = getSysParamKey(dynamicObject);
        if(!StringUtils.isBlank(paramKey)&&companyId!=null){
            Object value = ErCommonUtils.getEMParameter(companyId,paramKey);
            if("1".equals(value)){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    public static String  getSysParamKey(DynamicObject dynamicObject){
        String type = dynamicObject.getDataEntityType().getName();
        String paramKey = "";
        // Hotel, plane and train orders share one key. Vehicle orders split by whether vehicletype
        // equals the TRAVEL code. Any other entity gets an empty key, which makes autoSend return
        // false.
        if(Arrays.asList("er_hotelbill","er_planebill","er_trainbill").contains(type)){
            paramKey = "phtautosend";
        }else if("er_vehiclebill".equals(type) && CarTypeEnum.TRAVEL.getCode().equals(dynamicObject.getString("vehicletype"))){
            paramKey = "tripvehicleautosend";
        }else if("er_vehiclebill".equals(type)){
            paramKey = "dailyvehicleautosend";
        }else if("er_mealbill".equals(type)){
            paramKey = "mealeautosend";
        }
        return paramKey;
    }

    /**
     * 商旅集成日志异常消息推送
     */
    public static List<MessageInfo> sendMsgById(List<Long> userIds, String entityNumber){
        // A single message goes to all the given users at once.
        List<MessageInfo> messageInfoList = new ArrayList<>(1);
        MessageInfo message = new MessageInfo();
        ILocaleString title = new LocaleString();
        String titleName = ResManager.loadKDString("商旅集成日志异常信息", "ErMessageServiceHelper_17", "fi-er-business");
        title.setLocaleValue_en(titleName);
        title.setLocaleValue_zh_CN(titleName);
        title.setLocaleValue_zh_TW(titleName);
        message.setMessageTitle(title);
        String contents = ResManager.loadKDString("商旅集成日志存在失败记录，请登录系统进行查阅。", "ErMessageServiceHelper_18", "fi-er-business");
        ILocaleString content = new LocaleString();
        content.setLocaleValue_en(contents);
        content.setLocaleValue_zh_CN(contents);
        content.setLocaleValue_zh_TW(contents);
        message.setMessageContent(content);
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(titleName);
        message.setContentUrl("");
        message.setMobContentUrl("");
        message.setMessageTag(tag);
        message.setUserIds(userIds);
        message.setSendTime(new Date(System.currentTimeMillis()));
        // No bill is passed in, so the current time in milliseconds is used as the business data
        // id.
        message.setBizDataId(System.currentTimeMillis());
        message.setType("message");
        message.setEntityNumber(entityNumber);
        message.setOperation("view");
        messageInfoList.add(message);
        Set<String> channelNos = getChannelNos(ER_TRIPSYNC_LOG_YZJ, entityNumber);
        // As elsewhere, each channel reuses the same message with its notify type overwritten, and
        // a failed send is only logged.
        channelNos.stream().forEach(e -> {
            messageInfoList.forEach(m -> {
                m.setNotifyType(e);
                m.setTplScene(ER_TRIPSYNC_LOG_YZJ);
                try {
                    MessageCenterServiceHelper.sendMessage(m);
                } catch (Exception ex) {
                    logger.info("发送消息为：" + JSON.toJSONString(m) + ",excepMessage:" + ex.getMessage());
                }
            });
        });
        return messageInfoList;
    }
}
