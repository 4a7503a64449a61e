/*
 * Creates organisations at the supplier and then starts a follow-up org sync in the background.
 * During the push, batpush collects the departmentId of every payload answered with code "500"
 * into a set in ActionLocalCache. After the inherited execute finishes, execute gathers that set,
 * whether every sync log succeeded, and the earliest sync time. It passes these to
 * GtripFieldMappingInvoke.syncOrg on a one-off thread. The map keys match those
 * GtripOrgUpdateInvoke.updateLastsyncTamp reads.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 高德-客户组织同步
 */
public class GtripOrgCreateInvoke extends GtripCommonInvoke {

    /**
     * Cache key shared by batpush, which fills the set, and execute, which reads it.
     */
    public static final String EXIST_ORG_LIST = "GtripOrgCreateInvoke.EXIST_ORG_LIST";

    private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {

        // The flag must be a Boolean if present, or the cast fails. It is taken out of params
        // before the parent runs and forwarded separately in notExistIdMap.
        boolean isScheduledTask = (Boolean) params.getOrDefault("isScheduledTask", false);
        if (params.containsKey("isScheduledTask")) {
            params.remove("isScheduledTask");
        }
        boolean createOrgAllSuccess = true;
        List execute = (List) super.execute(params);
        // The cache is read after super.execute, because batpush adds to it during that call. It
        // is null when no payload got code "500".
        Object o = ActionLocalCache.get().get(EXIST_ORG_LIST);
        Date syncTime = null;
        // The first status "B" marks the run as not fully successful and stops the scan. Otherwise
        // syncTime keeps the earliest non-null time, so times 10:05, 10:01 and 10:03 yield 10:01.
        for (TripSyncLogParam syncLogParam : tripSyncLogParamList) {
            if ("B".equals(syncLogParam.getStatus())) {
                createOrgAllSuccess = false;
                logger.info("字段映射,updateLastsyncTamp----存在失败不更新时间戳");
                break;
            }
            if (null == syncTime) {
                syncTime = syncLogParam.getSynctime();
            }
            if (null != syncTime && null != syncLogParam.getSynctime() && syncLogParam.getSynctime().before(syncTime)) {
                syncTime = syncLogParam.getSynctime();
            }
        }

        Map<String, Object> notExistIdMap = new HashMap<>();
        // An empty set stands in when no department failed, so the receiver never gets a null id
        // collection.
        notExistIdMap.put("org.id", o == null ? new HashSet<>() : o);
        notExistIdMap.put("createOrgAllSuccess", createOrgAllSuccess);
        notExistIdMap.put("syncTime", syncTime);
        notExistIdMap.put("isScheduledTask", isScheduledTask);

        logger.info("GtripOrgCreateInvoke--notExistIdMap,createOrgAllSuccess:{},syncTime:{},isScheduledTask:{}", createOrgAllSuccess, syncTime, isScheduledTask);

        // syncOrg runs asynchronously, and execute returns its list without waiting for it.
        ThreadPools.executeOnce("G_SyncOrg_Update", new Runnable() {
            @Override
            public void run() {
                GtripFieldMappingInvoke.syncOrg("G_SyncOrg_Update", notExistIdMap);
            }
        });
        return execute;
    }

    /**
     * 批量推送方法
     *
     * @param t 推送数据
     * @return Result
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object batpush(Object t) {
        // The parent sends the request first, and its parsed result decides whether this
        // department is recorded.
        Object batpush = super.batpush(t);

        if (batpush instanceof JSONObject) {
            String code = ((JSONObject) batpush).getString("code");
            // Only a JSONObject result with code "500" counts. In that case t must be a
            // JSONObject, because its departmentId is read directly.
            if (StringUtils.equals("500", code)) {
                Object not_existId = ActionLocalCache.get().get(EXIST_ORG_LIST);
                if (not_existId == null) {
                    // The first failure creates the set, and later ones add to it; repeated
                    // department ids collapse because it is a set.
                    Set<Long> idSet = new HashSet<>();
                    idSet.add(((JSONObject) t).getLong("departmentId"));
                    ActionLocalCache.get().put(EXIST_ORG_LIST, idSet);
                } else {
                    ((Set) not_existId).add(((JSONObject) t).getLong("departmentId"));
                }
            }
        }

        return batpush;
    }

}
