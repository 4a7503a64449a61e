/*
 * Tracks the outcome of each trip-integration sync call and saves it. initSyncLogParam checks the
 * field mapping in params and creates the current TripSyncLogParam, and setErrorMsg marks that
 * record failed. handleErrorLog later writes the collected tripSyncLogParamList as er_trip_log
 * records on a background thread. After a scheduled run in which no record failed,
 * updateLastsyncTamp moves the server's last-sync stamp to the earliest sync time in the list.
 * initSyncLogParamList must run before handleErrorLog or updateLastsyncTamp, since both read that
 * list.
 */
package kd.fi.er.business.trip.v2.function.template;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.utils.ThrowableHelper;

public class LogInvoke {

    private static Log logger = LogFactory.getLog(LogInvoke.class);
    /**
     * Records collected during one run; handleErrorLog saves them and updateLastsyncTamp scans
     * them for failures and for the earliest sync time.
     */
    protected List<TripSyncLogParam> tripSyncLogParamList = null;
    /**
     * Record for the call in progress; initSyncLogParam replaces it and setErrorMsg marks it
     * failed.
     */
    protected TripSyncLogParam tripSyncLogParam = null;
    /**
     * The keys read in this class are "fieldmap", the field-mapping DynamicObject, and
     * "isScheduledTask", a Boolean.
     */
    protected Map params;//参数

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }


    public void initSyncLogParamList() {
        // Creates a fresh list each time, so records from an earlier run on the same instance are
        // not saved or scanned again.
        tripSyncLogParamList = new LinkedList<TripSyncLogParam>();
    }


    /**
     * Checks the mapping in order: mapping, queryentry, function, server. The first missing part
     * sets status "B" with a localized message and stops. Otherwise a new record is built from the
     * trace id, the server and function names, the mapping url and the current time.
     */
    public void initSyncLogParam() {
        DynamicObject filemapping = (DynamicObject) params.get("fieldmap");
        //判断前置逻辑
        if (null == filemapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business", new Object[0]));
            return;
        }

        String number = filemapping.getString("number");

        DynamicObjectCollection queryentry = filemapping.getDynamicObjectCollection("queryentry");
        if (null == queryentry) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，查询条件未配置。", "AbstractPushInvoke_02", "fi-er-business", new Object[]{number}));
            return;
        }

        DynamicObject dfunction = filemapping.getDynamicObject("function");
        if (null == dfunction) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，星翰对接功能未配置。", "AbstractPullInvoke_09", "fi-er-business", new Object[]{number}));
            return;
        }

        DynamicObject server = filemapping.getDynamicObject("server");
        if (null == server) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s],未设置服务商。", "AbstractPullInvoke_12", "fi-er-business", new Object[]{number}));
            return;
        }

        String functionname = filemapping.getDynamicObject("function").getString("name");
        String servername = filemapping.getDynamicObject("server").getString("name");

        // The trace id comes from the current request context, so every record created within one
        // request carries the same id.
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), servername, functionname);
        //设置请求的url
        tripSyncLogParam.setRequesturl(filemapping.getString("url"));
        tripSyncLogParam.setSynctime(new Date());//同步时间.
    }

    /**
     * "B" is the failure status that updateLastsyncTamp checks for; the message is the exception's
     * full text from ThrowableHelper.
     */
    public void setErrorMsg(Exception e) {
        tripSyncLogParam.setStatus("B");
        tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
    }

    /**
     *  日志记入表
     */
    public void handleErrorLog() {
        DynamicObject filemapping = (DynamicObject) params.get("fieldmap");
        if(null== filemapping){
            return;
        }

        final DynamicObject dfunction = filemapping.getDynamicObject("function");
        // Only the function id is captured, because the background task skips saving when the
        // mapping has no function or the id is empty.
        final String function = null == dfunction ? null : dfunction.getString("id");


        // Copies the list before the task is queued, so later additions to or clearing of
        // tripSyncLogParamList on this thread do not change the batch being saved.
        List<TripSyncLogParam> loglist = new ArrayList<>();
        loglist.addAll(tripSyncLogParamList);

        // Runs asynchronously on the savetriplog pool, so the caller returns before the records
        // are written and insert errors never reach it.
        ThreadPools.executeOnce("savetriplog", new Runnable() {
            @Override
            public void run() {

                if(null== loglist || loglist.size()<1){
                    return;
                }

                logger.info("商旅集成，日志保存：loglist:{},traceid:{}",loglist.size(),loglist.get(0).getTraceid());
                if( null== function || function.isEmpty()){
                    return;
                }

                MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_trip_log");
                ArrayList<DynamicObject> list = new ArrayList<>();
                for (TripSyncLogParam logParam : loglist) {
                    // Builds one er_trip_log record for each collected param.
                    DynamicObject triplog = new DynamicObject(entityType);

                    triplog.set("traceid",logParam.getTraceid());
                    triplog.set("server", logParam.getServer());
                    triplog.set("function", logParam.getFunction());
                    triplog.set("status", logParam.getStatus());

                    // Message, bill number, request data and response data are each stored twice.
                    // The plain field gets the form produced by TripSyncLogUtils. The _tag field
                    // gets the raw message or bill number, or the genClobJsonStr form of the data.
                    triplog.set("message",  TripSyncLogUtils.genErrorStr(logParam.getMessage()));
                    triplog.set("message_tag",  logParam.getMessage());

                    triplog.set("requesturl", logParam.getRequesturl());
                    triplog.set("requestdata", TripSyncLogUtils.genJsonStr(logParam.getRequestdata()));
                    triplog.set("requestdata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getRequestdata()));

                    triplog.set("responsedata", TripSyncLogUtils.genJsonStr(logParam.getResponsedata()));
                    triplog.set("responsedata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getResponsedata()));

                    triplog.set("billno",  TripSyncLogUtils.genErrorStr(logParam.getBillno()));
                    triplog.set("billno_tag",  logParam.getBillno());

                    triplog.set("username", "");
                    triplog.set("opname", "");
                    // opdesc repeats the billno value that was just set, read back from the
                    // record.
                    triplog.set("opdesc", triplog.getString("billno"));

                    triplog.set("fieldmappingnumber",filemapping.getString("number"));
                    triplog.set("fieldmappingname",filemapping.getString("name"));


                    list.add(triplog);
                }

                LogORM logORM = LogORM.create();
                try {
                    // A failed insert is only logged; the batch is not retried.
                    logORM.insert(list);
                } catch (Exception e) {
                    logger.info("商旅集成,日志保存异常：{}", ThrowableHelper.toString(e));
                }
            }
        });
    }

    /**
     * Only scheduled runs in which no record has status "B" update the stamp, and the earliest
     * synctime among the records becomes the new value. For example, sync times 10:05, 10:01 and
     * 10:03 give 10:01, and one "B" record in the list stops the update entirely.
     */
    protected void updateLastsyncTamp() {
        DynamicObject filemapping = (DynamicObject) params.get("fieldmap");
        logger.info("字段映射,updateLastsyncTamp----开始");
        if (null == filemapping) {
            logger.info("字段映射,updateLastsyncTamp----filemapping为空");
            return;
        }
        boolean isScheduledTask = (boolean) params.getOrDefault("isScheduledTask", false);
        if (!isScheduledTask){//非调度不进行更新
            logger.info("字段映射,updateLastsyncTamp---非调度不进行更新");
            return;
        }

        Date syncTime = null;
        for (TripSyncLogParam syncLogParam : tripSyncLogParamList) {
            if ("B".equals(syncLogParam.getStatus())){
                logger.info("字段映射,updateLastsyncTamp----存在失败不更新时间戳");
                return;
            }
            // The first non-null time seeds the minimum; records with a null time are skipped.
            if (null == syncTime){
                syncTime = syncLogParam.getSynctime();
            }
            if (null != syncTime && null != syncLogParam.getSynctime() && syncLogParam.getSynctime().before(syncTime)){
                syncTime = syncLogParam.getSynctime();
            }
        }

        if (null != syncTime) {
            String functionNumber = filemapping.getDynamicObject("function").getString("number");
            Long serverId = filemapping.getDynamicObject("server").getLong("id");
            // Loads the full er_biz_info record by the mapping's server id, then sets the stamp
            // fields on it and saves it.
            DynamicObject server = BusinessDataServiceHelper.loadSingle("er_biz_info", new QFilter[]{new QFilter("id", "=", serverId)});
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Header stamps are stored as this yyyy-MM-dd HH:mm:ss string, while entry rows
            // receive the Date itself.
            String currentTime = sdf.format(syncTime);
            logger.info(String.format("最后差量同步%1$s时间戳lastsynctamp = %2$s",filemapping.getDynamicObject("function").getString("name"), currentTime));
            // Only the user and org-structure functions set a stamp; for any other function the
            // loaded server record is still saved, without changes.
            switch (functionNumber) {
                case "bos_user":
                    server.set("lastsyncpeopletamp", currentTime);
                    //同时更新子表
                    DynamicObjectCollection entryentity = server.getDynamicObjectCollection("entryentity");
                    // Every entry row of the server gets the same stamp.
                    for (DynamicObject dynamicObject : entryentity) {
                        dynamicObject.set("lastsyncstamp", syncTime);
                    }
                    break;
                case "bos_org_structure":
                    server.set("lastsyncorgtamp", currentTime);// 更新部门组织同步的时间戳
                    break;
                default:
                    break;
            }

            SaveServiceHelper.save(new DynamicObject[]{server});

        }

    }

    public static Boolean discontinue() {
        // Reads the trip_discontinue flag from the trip sync configuration.
        return TripSyncConfigUtil.getBoolean("trip_discontinue");
    }

    /**
     * 单据模块查询必要字段
     *
     * @return
     */
    public static String selectReqFields() {
        // Comma-separated select list; the tripentry.* fields pull trip entry columns together
        // with the bill header.
        return "billno, company, org,costcompany,costdept, currency, tripentry, tripentry.from, tripentry.to, tripentry.startdate, tripentry.enddate,tripentry.travelers";
    }

    public static String selectVehicleFields() {
        return "billno, company, org,costcompany,costdept,  vehicletype,billstatus";
    }

    public static String selectApplyFields() {
        return "billno, company, org,costcompany,costdept, currency, reimbursetype";
    }

    public static String selectMealFields() {
        return "billno, company, org,costcompany,costdept, currency, dinnerscene";
    }
    /**
     * 用户信息基础必须字段
     *
     * @return
     */
    public static String userSelectFields() {
        // The entryentity.* fields pull the user's entry rows together with the header fields.
        return "id,number,name,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
    }


}
