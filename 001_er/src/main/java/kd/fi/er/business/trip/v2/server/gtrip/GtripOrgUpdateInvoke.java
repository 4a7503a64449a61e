/*
 * Advances the stored org sync timestamp after a scheduled org update run. execute only delegates
 * to the parent. The timestamp hook writes a new lastsyncorgtamp only under four conditions: the
 * run is scheduled, a field mapping is present, the caller reports createOrgAllSuccess, and none
 * of this run's sync logs has status "B".
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

/**
 * 高德-客户组织同步
 */
public class GtripOrgUpdateInvoke extends GtripCommonInvoke {

	private static final Log logger = LogFactory.getLog(GtripOrgUpdateInvoke.class);

	@Override
	public Object execute(Map<String, Object> params) {
		List execute = (List) super.execute(params);
		return execute;
	}

	/**
	 * 更新最新的时间戳--针对定时任务
	 */
	@Override
	protected void updateLastsyncTamp() {
		// params and tripSyncLogParamList are inherited state filled by the time this hook is
		// called.
		DynamicObject filemapping = (DynamicObject) params.get("fieldmap");
		logger.info("字段映射,updateLastsyncTamp----开始");
		// 是否是定时
		boolean isScheduledTask = (Boolean) params.getOrDefault("isScheduledTask", false);
		// Runs that are not scheduled never move the timestamp.
		if (!isScheduledTask) {
			logger.info("字段映射,updateLastsyncTamp---非调度不进行更新");
			return;
		}
		if (null == filemapping) {return;}

		// The default is false, so the timestamp advances only when the caller explicitly passes
		// true, as GtripOrgCreateInvoke does when every create succeeded.
		boolean syncOrgSuccess = (Boolean) params.getOrDefault("createOrgAllSuccess", false);

		// Any failed log from this run vetoes the update even when the create phase succeeded.
		for (TripSyncLogParam syncLogParam : tripSyncLogParamList) {
			if ("B".equals(syncLogParam.getStatus())) {
				syncOrgSuccess = false;
				logger.info("字段映射,updateLastsyncTamp----存在失败不更新时间戳");
				break;
			}
		}

		// This read happens before the success check, so a fieldmap without a server entry fails
		// here even on runs that save nothing.
		Long serverId = filemapping.getDynamicObject("server").getLong("id");
		Date syncTime = (Date) params.get("syncTime");
		// A null syncTime skips saving, which happens when the create phase had no non-null sync
		// time.
		if(null != syncTime && syncOrgSuccess) {
			// 更新引入时间戳
			DynamicObject server = BusinessDataServiceHelper.loadSingle("er_biz_info",
					new QFilter[]{new QFilter("id", "=", serverId)});
			//2.保存最近一次同步的时间日期
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The timestamp is stored as text in yyyy-MM-dd HH:mm:ss form, which drops
			// milliseconds.
			String currentTime = sdf.format(syncTime);
			// 最终成功放进去
			logger.info((String.format("最后差量同步%1$s时间戳lastsynctamp = %2$s", filemapping.getDynamicObject("function").getString("name"), currentTime)));
			// The value goes into lastsyncorgtamp on the er_biz_info record whose id comes from
			// the mapping's server.
			server.set("lastsyncorgtamp",currentTime);
			SaveServiceHelper.save(new DynamicObject[]{server});
		}

	}


}
