/*
 * Scheduled task that alerts configured users when trip sync errors were logged during the last
 * day. It reads a comma-separated list of user numbers from the trip sync settings and resolves
 * them to bos_user ids. It then checks er_tripsync_log for rows with status B in that window, and
 * only if some exist does it send one message to all those users. When any of these steps finds
 * nothing, the run ends quietly.
 */
package kd.fi.er.business.trip.task.common;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 商旅集成日志提醒task
 */
public class TripsyncLogTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(TripsyncLogTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("商旅集成,集成日志商旅集成日志,调度任务执行开始.");
        try {
            //接收集成日志提醒的用户工号
            String numbers = TripSyncConfigUtil.getTripsyncSettingByKey("trip_log_error_msg");
            if (null == numbers || numbers.isEmpty()) {
                return;
            }
            // Entries are not trimmed, so a setting such as "a, b" looks up " b" with its leading
            // space.
            String[] numberArr = numbers.split(",");

            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                    "bos_user",
                    "id,number,name",
                    new QFilter[]{new QFilter("number", "in", Arrays.stream(numberArr).collect(Collectors.toList()))});
            if (null == dynamicObjectMap || dynamicObjectMap.isEmpty()) {
                return;
            }
            // Numbers with no matching user are absent from the map, so only the users that were
            // found get notified.
            List<Long> userIds = dynamicObjectMap.values().stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            //获取当前日期
            Date date = new Date();
            QFilter qA = new QFilter("status", "=", "B");
            // 今天之前的一天
            QFilter qB = new QFilter("synctime", ">=", TripCommonUtil.addDayByDate(date,-1));
            //截至当前时间
            QFilter qC = new QFilter("synctime", "<=", date);
            // Only the presence of a row is checked, so a single field is enough.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("er_tripsync_log", "server", new QFilter[]{qA, qB, qC});
            if (null == dynamicObjectCollection || dynamicObjectCollection.isEmpty()) {
                return;
            }
            // Send failures are caught here, apart from the lookup steps, and the end line is
            // logged either way.
            try {
                ErMessageServiceHelper.sendMsgById(userIds, "er_tripsync_log");
            } catch (Exception e) {
                logger.error("商旅集成,集成日志商旅集成日志,调度任务执行失败:{}", ThrowableHelper.toString(e));
            }
        } catch (Exception e) {
            logger.error("商旅集成,集成日志商旅集成日志,调度任务执行失败:{}", ThrowableHelper.toString(e));
        }
        logger.info("商旅集成,集成日志中的商旅集成日志,调度任务执行结束。");
    }
}
