/*
 * Queries users for one organisation and then advances that organisation's user sync timestamp.
 * After the inherited execute, any status "B" in tripSyncLogParamList returns the result with no
 * update. Otherwise the earliest non-null sync time is written through
 * TripCommonUtil.updateLastsyncPeopleTampByOrg for the GAODE supplier.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 高德-客户组织同步--查询人员信息
 */
public class GtripSyncUserByOrgInvoke extends GtripCommonInvoke {

	private static final Log logger = LogFactory.getLog(GtripSyncUserByOrgInvoke.class);

	@Override
	public Object execute(Map<String, Object> params) {
		List<JSONObject> execute = (List) super.execute(params);
		logger.info("返回list："+ SerializationUtils.toJsonString(execute));
		Date syncTime = null;
		// Times 09:30, 09:10 and 09:20 leave syncTime at 09:10. The earliest time is kept so that
		// a later run starts no later than any part of this one.
		for (TripSyncLogParam syncLogParam : tripSyncLogParamList) {
			if ("B".equals(syncLogParam.getStatus())) {
				logger.info("字段映射,updateLastsyncTamp----存在失败不更新时间戳");
				// The result is still returned on failure; only the timestamp update is skipped.
				return execute;
			}
			if (null == syncTime) {
				syncTime = syncLogParam.getSynctime();
			}
			if (null != syncTime && null != syncLogParam.getSynctime() && syncLogParam.getSynctime().before(syncTime)) {
				syncTime = syncLogParam.getSynctime();
			}
		}
		if(syncTime != null) {
			// params must hold a Long under entryentity.dpt.id, or the cast fails.
			Long orgId = (Long)params.get("entryentity.dpt.id");
			TripCommonUtil.updateLastsyncPeopleTampByOrg(Supplier.GAODE.getValue(),orgId,syncTime);
		}
		return execute;
	}

}
