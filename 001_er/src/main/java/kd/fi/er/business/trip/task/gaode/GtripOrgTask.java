/*
 * Scheduled job that, when the Gaode supplier is enabled, runs the organisation sync mapping
 * "G_SyncOrg_New" with a flag marking the call as scheduled. Results go to the integration log
 * rather than being returned.
 */
package kd.fi.er.business.trip.task.gaode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.task.meituan.MTripOrderTask;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;

/**
 * @description: 高德组织同步定时任务
 **/
public class GtripOrgTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(MTripOrderTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.GAODE.name());
        if (!isEnble){
            logger.info("商旅集成,高德服务商未启用,调度任务未执行");
            return;
        }
        // Any exception is logged and not rethrown, so the scheduled run ends normally either way.
        try {
            Map<String, Object> params = new HashMap<>();
            // This flag is the only parameter passed to the organisation sync.
            params.put("isScheduledTask", true);
            GtripFieldMappingInvoke.syncOrg("G_SyncOrg_New", params);
            logger.info("商旅集成,高德组织同步,调度任务执行完成请查看集成日志---GtripOrgTask");
        } catch (Exception e) {
            logger.info("商旅集成,高德组织同步,调度任务执行失败",e);
        }


    }
}
