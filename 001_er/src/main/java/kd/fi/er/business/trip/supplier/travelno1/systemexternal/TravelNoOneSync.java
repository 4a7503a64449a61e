/*
 * Obtains an access token for the travel supplier configured as Supplier.CHAILVYIHAO, either from
 * the application cache or by posting the configured app key and secret to the token URL. Both
 * cache accessors read a cache key first, call getLoginToken only when the cached value is blank,
 * and then store the result under the same key. getLoginToken returns null when the configuration
 * is incomplete, when the URL is blank, when the reply does not report success, or when the HTTP
 * helper throws a KDBizException.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class TravelNoOneSync {

	private static final Log logger = LogFactory.getLog(TravelNoOneSync.class);	

	// 优先读取应用缓存中的token，没有时重新登录获取并写入缓存
	public static String getCacheToken(String key) {
		String cacheToken = ErCommonUtils.getKeyValueFromAppCache(key, String.class);
		// A blank cached value, including one left by a failed login, makes every call go to
		// getLoginToken again.
		if (StringUtils.isBlank(cacheToken)) {
			cacheToken = getLoginToken();
			ErCommonUtils.putKeyValueToAppCache(key, cacheToken);
		}
		return cacheToken;
	}

	public static String getFieldMappingCacheToken(Map<String, Object> configMap, TripSyncLogParam tripSyncLogParam) {
		String cacheToken = ErCommonUtils.getKeyValueFromAppCache("TTripFieldMappingCacheToken", String.class);
		if (StringUtils.isBlank(cacheToken)) {
			cacheToken = getLoginToken();
			ErCommonUtils.putKeyValueToAppCache("TTripFieldMappingCacheToken", cacheToken);
		}
		return cacheToken;
	}

	public static String getLoginToken() {
		String token = null;
		// 读取差旅壹号的供应商配置
		Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());

		// The app key and the secret must both be present before any request is built.
		if(supplierMap == null || supplierMap.size()<1 || supplierMap.get("appkey")==null || supplierMap.get("appsecurity")==null){return token;}

		String tokenUrl = TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey");
		if (StringUtils.isBlank(tokenUrl)) {
			return token;
		}
		JSONObject postJson = new JSONObject();
		postJson.put("appid", supplierMap.get("appkey"));
		postJson.put("appsecret", supplierMap.get("appsecurity"));

		JSONObject postDataJson = new JSONObject();
		postDataJson.put("data",postJson);
		// The request id is a 17-digit timestamp string running from the year down to the
		// millisecond.
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String datestr = dataFormat.format(new Date());
		postDataJson.put("requestid", datestr);
		postDataJson.put("version","0.0.1");

		try {
			logger.info("商旅集成,差旅壹号获取登录tokenUrl:" + tokenUrl);
			String result = HttpServiceHelper.PostData(tokenUrl, postDataJson.toJSONString());
			logger.info("商旅集成,差旅壹号获取登录token结束");
			JSONObject jsonObject = JSONObject.parseObject(result);
			// Success is decided by comparing errmsg with the server's fixed success text.
			if (jsonObject != null && jsonObject.getString("errmsg").equals("成功")) {
				JSONObject data = (JSONObject) jsonObject.get("data");
				token = data.getString("access_token");
			}
		} catch (KDBizException e) {
			logger.info("差旅壹号获取token 请求异常：{}", e.getMessage());
		}

		return token;
	}
}
