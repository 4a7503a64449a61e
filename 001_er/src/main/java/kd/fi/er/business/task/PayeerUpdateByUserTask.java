/*
 * Copies user names onto payee records after users change, using a stored run time to read only
 * new change records. The last run time comes from an er_stdconfig row with key updateTime and a
 * localized desc. It bounds a bos_userchange query to changes after that time and up to now. The
 * changed user ids select er_payeer rows, whose outpayer is set from the linked payer's name.
 * Finally the current time is written back to the same row, which is created on the first run.
 */
package kd.fi.er.business.task;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 用户信息变更时，将用户姓名同步到收款信息的外部支付人员字段
 */
public class PayeerUpdateByUserTask extends AbstractTask {
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// 查询定时任务上次执行时间记录
		QFilter qfil = new QFilter("key", QCP.equals, "updateTime");
		qfil.and(new QFilter("desc", QCP.equals,
				ResManager.loadKDString("记录定时任务最新执行时间", "PayeerUpdateByUserTask_0", "fi-er-business", new Object[0])));
		DynamicObject task = BusinessDataServiceHelper.loadSingle("er_stdconfig", "key,value,desc", new QFilter[] {qfil});
		// If no config row exists, qFilters stays a one-slot array with nothing assigned to it.
		QFilter[] qFilters = new QFilter[1];
		if (task != null) {
			Date newUpdateTime = task.getDate("value");
			// The window is after the last run and up to now, so a change stamped exactly at the
			// last run time is not read again.
			qFilters = new QFilter[] {new QFilter("changetime", QCP.large_than, newUpdateTime)};
			qFilters[0].and(new QFilter("changetime",QCP.less_equals,new Date()));
		}
		DynamicObject[] userchanges = QueryServiceHelper.query("bos_userchange", "user,name", qFilters)
				.toArray(new DynamicObject[0]);
		// 获取用户变更记录的标识
		List<Long> ids = Lists.newArrayListWithExpectedSize(userchanges.length);
		for (DynamicObject userchange : userchanges) {
			// A user changed several times is added once per change record. The in filter still
			// matches each payee only once.
			ids.add(userchange.getLong("user"));
		}

		// 外部支付人员名字同步
		QFilter qf = new QFilter("payer.id", QCP.in, ids);
		DynamicObject[] payeers = BusinessDataServiceHelper.load("er_payeer", "payer", new QFilter[] {qf});
		if (payeers != null && payeers.length > 0) {
			for (DynamicObject payeer : payeers) {
				// 用户变更将支付人员姓名同步过来
				if (payeer.get("payer") != null) {
					// The name is taken from the referenced user, not from the change record's
					// name column.
					payeer.set("outpayer", payeer.get("payer.name"));
				}
			}
			// Payees are saved only when at least one was loaded.
			SaveServiceHelper.save(payeers);
		}

		// 更新定时任务执行时间记录
		if (task == null) {
			// The first run creates the config row that later runs will read.
			task = BusinessDataServiceHelper.newDynamicObject("er_stdconfig");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The value is stored as yyyy-MM-dd HH:mm:ss text, and the next run reads it back with
		// getDate.
		task.set("value", sdf.format(new Date(System.currentTimeMillis())));
		task.set("key", "updateTime");
		task.set("desc", ResManager.loadKDString("记录定时任务最新执行时间", "PayeerUpdateByUserTask_0", "fi-er-business", new Object[0]));
		SaveServiceHelper.save(new DynamicObject[] {task});
	}
}
