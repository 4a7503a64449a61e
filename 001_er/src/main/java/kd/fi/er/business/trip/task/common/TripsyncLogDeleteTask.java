/*
 * Scheduled task that deletes trip sync logs according to the configured keep days by calling
 * TripSyncLogUtils.delErrByKeepDays, and logs a start line and an end line around that call.
 */
package kd.fi.er.business.trip.task.common;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 商旅集成日志删除task
 */
public class TripsyncLogDeleteTask extends AbstractTask {

	private static Log logger = LogFactory.getLog(TripsyncLogDeleteTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info("商旅集成,集成日志商旅集成日志删除,调度任务执行开始.");
		// Any exception is logged rather than rethrown, so the task still logs its end line and
		// finishes normally.
		try {
			TripSyncLogUtils.delErrByKeepDays();
		} catch (Exception e) {
			logger.error("商旅集成,集成日志商旅集成日志删除,调度任务执行失败:{}", ThrowableHelper.toString(e));
		}
		logger.info("商旅集成,集成日志中的商旅集成日志删除,调度任务执行结束。");
	}
}
