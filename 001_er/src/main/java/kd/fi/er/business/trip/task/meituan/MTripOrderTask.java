/*
 * Scheduled job that runs the Meituan order sync only when that supplier is enabled. It looks up
 * the trip service by name and leaves the sync work to that service.
 */
package kd.fi.er.business.trip.task.meituan;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * @description: 美团订单同步定时任务：从上次同步时间起增量获取美团用餐订单
 **/
public class MTripOrderTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(MTripOrderTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.MEITUAN.name());
        // When the supplier is disabled, the job only logs and returns.
        if (!isEnble) {
            logger.info("商旅集成,美团服务商未启用,调度任务未执行");
            return;
        }
        logger.info("商旅集成,美团订单同步,调度任务执行开始---MTripOrderTask");
        try {
            ITripService tripService = TripServiceFactory.getTripService("MeiTuanTripService");
            tripService.synOrderFromTrip(null);
            logger.info("商旅集成,美团订单同步,调度任务执行完成请查看集成日志---MTripOrderTask");
        } catch (Exception e) {
            logger.error("商旅集成,美团订单同步,调度任务执行失败", e);
        }
    }
}
