/*
 * Signs user batches the same way the token invoker does. The "sign" field arrives holding the key
 * and leaves holding the signature from DiDiServiceUtil.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * dtrip-人员
 */
public class DtripUserInvoke extends PushInvoke {

	@Override
	public Object execute(Map<String, Object> params) {
		return super.execute(params);
	}

	/**
	 * 批量推送方法
	 */
	@Override
	public Object batpush(Object t) {
		Map<String, Object> signMap = JSON.parseObject(t.toString(), Map.class);
		// A missing "sign" entry gives an empty key rather than a null pointer.
		String signkey = signMap.getOrDefault("sign", "").toString();
		signMap.remove("sign");
		signMap.put("sign", DiDiServiceUtil.genSign(signMap, signkey));
		// The signed map is turned back into a JSONObject before the parent pushes it.
		return super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
	}


}
