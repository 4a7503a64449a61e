/*
 * Shared base for the gtrip invokers. batpush signs each payload with GaoDeServiceUtil, treating
 * the incoming "sign" value as the key. httpPost sends its body through
 * GaoDeServiceUtil.getPostParams and returns the response map as a JSON string.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

public class GtripCommonInvoke extends PushInvoke {

	private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);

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
		String signkey = signMap.getOrDefault("sign", "").toString();
		// Unlike the dtrip invokers, the "sign" entry stays in the map while the signature is
		// computed, and it is then overwritten.
		signMap.put("sign", GaoDeServiceUtil.genSign(signMap, signkey));
		// The whole signed map, including the new signature, is written to the info log.
		logger.info("GtripCommonInvoke"+"返回list："+ SerializationUtils.toJsonString(signMap));
		return super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
	}

	/**
	 * 发送http请求
	 */
	@Override
	public String httpPost(String url, Object o) {
		// The response map is serialized to JSON because the override must return a String.
		Map<String, Object> resultMap = HttpServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
		return JSON.toJSONString(resultMap);
	}


}
