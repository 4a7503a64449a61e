/*
 * Static entry points that start a GAODE supplier sync through TripCommonUtil.invoke for a given
 * number and parameter map. syncOrg targets bos_org_structure, while syncUser and getToken pass
 * identical arguments against bos_user.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 高德-客户组织同步
 */
public class GtripFieldMappingInvoke {

	private static final Log logger = LogFactory.getLog(GtripFieldMappingInvoke.class);

	/**
	 * 引入用户方法
	 */
	public static Object syncUser(String number, Map<String, Object> params) {
		return TripCommonUtil.invoke(Supplier.GAODE.getValue(),"bos_user",null,number,params);
	}

	/**
	 * 引入组织方法
	 */
	public static Object syncOrg(String number, Map<String, Object> params) {
		// GtripOrgCreateInvoke calls this from a background task, passing its failed department
		// ids and sync summary as params.
		return TripCommonUtil.invoke(Supplier.GAODE.getValue(),"bos_org_structure",null,number,params);
	}

	/**
	 * 获取token同步方法
	 */
	public static Object getToken(String number, Map<String, Object> params) {
		return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_user", null,number,params);
	}


}
