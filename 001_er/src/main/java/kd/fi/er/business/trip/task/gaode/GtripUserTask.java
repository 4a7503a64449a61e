/*
 * Scheduled job that, when the Gaode supplier is enabled, syncs users to Gaode in one of two ways,
 * chosen by the Gaode business info record. With sync user type "2" it runs "G_SyncUser_ByOrg"
 * once per organisation entry, passing that organisation and its last sync time. Otherwise it runs
 * a single "G_SyncUser_BatchUpsert" marked as scheduled. Any exception is logged and not rethrown.
 */
package kd.fi.er.business.trip.task.gaode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.task.meituan.MTripOrderTask;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * @description: 高德企业级用户定时任务同步任务
 **/
public class GtripUserTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(MTripOrderTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.GAODE.name());
        if (!isEnble){
            logger.info("商旅集成,高德服务商未启用,调度任务未执行");
            return;
        }
        logger.info("商旅集成,高德人员同步---GtripUserTask");
        try {
            // 查询高德商旅业务信息
            DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_biz_info",
                    "syncusertype, entryentity.org, entryentity.lastsyncstamp",
                    new QFilter[]{new QFilter("number", "=", Supplier.GAODE.name())});
            String syncusertype = bizInfo.getString("syncusertype");

            Map<String, Object> params = new HashMap<>();
            if ("2".equals(syncusertype)) {
                // 按组织同步人员
                Map<Long, Date> orgMap = getOrgLastSyncDateList(bizInfo);
                // The same params map is reused, and each pass overwrites both keys before the
                // call. For example, org 100 synced at T1 and org 200 at T2 give two calls, with
                // (T1, 100) and (T2, 200), in map iteration order.
                for (Map.Entry<Long, Date> entry : orgMap.entrySet()) {
                    Long orgId = entry.getKey();
                    Date modifyTime = entry.getValue();
                    params.put("modifytime", modifyTime);
                    params.put("entryentity.dpt.id", orgId);
                    GtripFieldMappingInvoke.syncUser("G_SyncUser_ByOrg", params);
                }
            } else {
                // 同步所有数据
                params.put("isScheduledTask", true);
                GtripFieldMappingInvoke.syncUser("G_SyncUser_BatchUpsert", params);
            }
            logger.info("商旅集成,高德人员同步,调度任务执行成功---GtripUserTask");
        } catch (Exception e) {
            logger.error("商旅集成,高德人员同步,调度任务执行失败:", e);
        }

    }


    /**
     * 获取组织最近同步日期
     */
    private Map<Long, Date> getOrgLastSyncDateList(DynamicObject bizInfo) {
        // Builds a map from each entry row's organisation primary key to that row's last sync
        // date.
        DynamicObjectCollection collection = bizInfo.getDynamicObjectCollection("entryentity");
        Map<Long, Date> orgMap = new HashMap<>(collection.size());
        for(DynamicObject d : collection) {
            // Keyed by organisation primary key, so two entries for the same organisation collapse
            // into one, keeping the date of the later row.
            orgMap.put(ErCommonUtils.getPk(d.get("org")), d.getDate("lastsyncstamp"));
        }
        return orgMap;
    }
}
