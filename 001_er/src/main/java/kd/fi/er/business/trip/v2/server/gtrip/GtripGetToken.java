/*
 * Prepares token requests before the inherited signing push runs. The nested userInfo object is
 * flattened to a JSON string, and a copy of the payload without its key is logged.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 定时任务--供应商token
 */
public class GtripGetToken extends GtripCommonInvoke {
	private static final Log logger = LogFactory.getLog(GtripGetToken.class);

	@Override
	public Object execute(Map<String, Object> params) {
		return super.execute(params);
	}

	/**
	 * 批量推送方法
	 *
	 * @param t 推送数据
	 * @return Result
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object batpush(Object t) {
		Map<String, Object> signMap = JSON.parseObject(t.toString(), Map.class);
		Object userInfo = signMap.get("userInfo");
		// userInfo is carried as a JSON string field rather than a nested object.
		signMap.put("userInfo",JSON.toJSONString(userInfo));
		// sign 此时仍是签名密钥，不写入日志
		Map<String, Object> logMap = new HashMap<>(signMap);
		logMap.remove("sign");
		logger.info("返回list："+ SerializationUtils.toJsonString(logMap));
		// signMap still holds the key under "sign", which GtripCommonInvoke.batpush needs to
		// compute the signature.
		return super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
	}

}
