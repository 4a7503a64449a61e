/*
 * Stores TripSyncLogParam entries as er_tripsync_log rows, deletes old rows, and notifies
 * receivers when a trip request bill sync fails. Most text columns are written twice: a copy cut
 * to 255 characters goes in the plain field, and the full text goes in its _tag twin. The gen*
 * helpers produce both forms. Settings read through TripSyncConfigUtil decide whether successful
 * entries are stored and how many days rows are kept.
 */
package kd.fi.er.business.trip.exception;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 商旅集成同步日志(er_tripsync_log)的保存、清理及失败通知
 */
public class TripSyncLogUtils {

    private static final Log logger = LogFactory.getLog(TripSyncLogUtils.class);

    private static final String ER_TRIPSYNC_LOG = "er_tripsync_log";

    /**
     * 普通文本字段的最大长度，完整内容存入对应的 _tag 大文本字段
     */
    private static final int TEXT_MAX_LENGTH = 255;

    private static final String FAIL_STATUS = "B";

    private TripSyncLogUtils() {
    }

    /**
     * 保存同步日志：默认只保存失败(B)的日志，参数 keep_all_log 开启时保存全部
     */
    public static void saveErrorLog(List<TripSyncLogParam> logParams) {
        // Null or empty input saves nothing and skips the config read.
        if (logParams == null || logParams.isEmpty()) {
            return;
        }
        // Read once per call and applied to every entry in the list.
        boolean keepAll = TripSyncConfigUtil.getBoolean(TripSyncConfigUtil.KEEP_ALL_LOG_SIGN);
        List<DynamicObject> logs = new ArrayList<>(logParams.size());
        for (TripSyncLogParam logParam : logParams) {
            // Null entries are skipped. With keepAll off, an entry whose status is A or null is
            // dropped, because only B passes.
            if (logParam == null || (!keepAll && !FAIL_STATUS.equals(logParam.getStatus()))) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ER_TRIPSYNC_LOG);
            log.set("traceid", logParam.getTraceid());
            log.set("server", logParam.getServer());
            log.set("function", logParam.getFunction());
            log.set("status", logParam.getStatus());
            log.set("synctime", logParam.getSynctime());
            log.set("message", genErrorStr(logParam.getMessage()));
            log.set("message_tag", logParam.getMessage());
            log.set("requesturl", genErrorStr(logParam.getRequesturl()));
            // requestdata gets compact JSON cut to 255 characters; requestdata_tag gets the full
            // pretty-printed JSON.
            log.set("requestdata", genJsonStr(logParam.getRequestdata()));
            log.set("requestdata_tag", genClobJsonStr(logParam.getRequestdata()));
            log.set("responsedata", genJsonStr(logParam.getResponsedata()));
            log.set("responsedata_tag", genClobJsonStr(logParam.getResponsedata()));
            log.set("billno", genErrorStr(logParam.getBillno()));
            log.set("billno_tag", logParam.getBillno());
            // billid has no _tag twin and is stored without truncation.
            log.set("billid", logParam.getBillid());
            logs.add(log);
        }
        // Skips the save call when every entry was filtered out.
        if (logs.isEmpty()) {
            return;
        }
        try {
            // All rows go to the save call as one array.
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            // 日志保存失败不影响同步本身
            logger.error("商旅集成,同步日志保存失败", e);
        }
    }

    /**
     * 按参数 keep_log_days 删除早于保留天数的同步日志，未设置时不删除
     */
    public static void delErrByKeepDays() {
        // Defaults to 0 when unset; zero or negative days disable deletion.
        int keepDays = TripSyncConfigUtil.getIntValue(TripSyncConfigUtil.KEEP_LOG_DAYS_SIGN, 0);
        if (keepDays <= 0) {
            logger.info("商旅集成,未设置日志保留天数,不删除同步日志");
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Example: keepDays 30 sets the deadline to now minus 30 days at the same time of day.
        // Rows with a synctime strictly before it are deleted.
        calendar.add(Calendar.DAY_OF_MONTH, -keepDays);
        Date deadline = calendar.getTime();
        DeleteServiceHelper.delete(ER_TRIPSYNC_LOG, new QFilter[]{new QFilter("synctime", "<", deadline)});
        logger.info("商旅集成,已删除{}天前的同步日志", keepDays);
    }

    /**
     * 出差申请单同步失败时，通知申请单消息接收人(参数 reqbillsyncmsg_receiver)
     */
    public static void sendReqSyncMsgNew(List<TripSyncLogParam> logParams, Map<String, Object> params) {
        // A null list, null params or a missing billno sends nothing.
        if (logParams == null || params == null || params.get("billno") == null) {
            return;
        }
        // One failed entry is enough to notify; an empty list gives false and returns.
        boolean fail = logParams.stream().anyMatch(logParam -> FAIL_STATUS.equals(logParam.getStatus()));
        if (!fail) {
            return;
        }
        // Every bill id found for the number goes into the set passed to the message service.
        DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill", "id",
                new QFilter[]{new QFilter("billno", "=", params.get("billno").toString())});
        Set<Long> billIds = new HashSet<>(bills.size());
        bills.forEach(bill -> billIds.add(bill.getLong("id")));
        ErMessageServiceHelper.sendMessageByBillId(ErMessageServiceHelper.TRIP_REQBILLSYNCMSG_SCENE, "er_tripreqbill",
                billIds, TripSyncConfigUtil.getReqSyncMsgReceiverIds());
    }

    /**
     * 截断为普通文本字段长度
     */
    public static String genErrorStr(String str) {
        // Example: a 300-character string returns its first 255 characters; null and strings of up
        // to 255 come back unchanged.
        if (str == null || str.length() <= TEXT_MAX_LENGTH) {
            return str;
        }
        return str.substring(0, TEXT_MAX_LENGTH);
    }

    /**
     * 转为JSON文本并截断为普通文本字段长度
     */
    public static String genJsonStr(Object data) {
        if (data == null) {
            return null;
        }
        // Strings are used as they are, so they are not wrapped in JSON quotes.
        String str = data instanceof String ? (String) data
                : JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect);
        return genErrorStr(str);
    }

    /**
     * 转为完整的格式化JSON文本(大文本字段)，非JSON文本原样返回
     */
    public static String genClobJsonStr(Object data) {
        if (data == null) {
            return null;
        }
        Object json = data;
        if (data instanceof String) {
            try {
                // Parsing lets JSON text be re-emitted pretty-printed. Text that fails to parse,
                // or parses to null, is returned unchanged.
                json = JSON.parse((String) data);
            } catch (Exception e) {
                return (String) data;
            }
            if (json == null) {
                return (String) data;
            }
        }
        return JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }
}
