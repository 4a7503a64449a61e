/*
 * Returns a status from the nested "params" map of the given parameter map, or "1" when that map
 * or its "status" key is missing; one shared instance is created lazily.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

public class CtripPlugin {
	private static final Log logger = LogFactory.getLog(CtripPlugin.class);

	/**
	 * Holder class: JVM class initialization builds the single instance once, on the first
	 * getInstance call.
	 */
	private static class loadClass {
		private static CtripPlugin service = new CtripPlugin();
	}

	public static CtripPlugin getInstance() {

		return loadClass.service;
	}
	/**
	 * 请求默认状态
	 *
	 * @param paramMap
	 * @param traceParam
	 * @return
	 */
	public Object getStatusByParams(Map<String, Object> paramMap, TripSyncLogParam traceParam) {
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>) paramMap.get("params");
		if (null == params) {
			return "1";
		}
		return params.getOrDefault("status","1");

	}
}
