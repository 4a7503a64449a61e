/*
 * Calls the DiDi open API for the trip integration. genSign builds the MD5 signature that every
 * request carries. getAccessToken obtains a token with the supplier settings from TripCommonUtil,
 * and getCacheToken reuses it through the app cache under a key that changes each half hour.
 * buildRequestParams adds the client id, company id, token, timestamp and signature to a request
 * map. getDiDiUserInfo and getExternalDataByRecure use those parameters for GET calls.
 * getExternalDataByRecure also pages through multi-record responses, fills a shared result array
 * and adds one sync-log entry per request.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ExternalConstants;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

public class DiDiServiceUtil {

	private static Log logger = LogFactory.getLog(DiDiServiceUtil.class);
	/**
	 * Suffixes for the token cache key that split each hour into two halves, each with its own
	 * cached token.
	 */
	private static final String CURENTTIME_BEFORE = "_before";
	private static final String CURENTTIME_AFTER = "_after";

	/**
	 * Adds signKey under "sign_key" and drops any old "sign". It then joins every entry as
	 * key=value with "&" in ascending key order and returns MD5.md5crypt of that string. The
	 * caller's map is changed: "sign" stays removed, and "sign_key" is taken out again once the
	 * string is built, so the key is hashed but not left in the parameters.
	 */
	public static String genSign(Map<String, Object> params, String signKey) {
		params.put("sign_key", signKey);
		params.remove("sign");
		String result = "";
		try {
			// Sorting a copied entry list leaves the map itself unordered; the key order is what
			// makes the signature stable. For example, {timestamp=9, client_id=a} becomes
			// "client_id=a&sign_key=k&timestamp=9".
			List<Map.Entry<String, Object>> infoIds = new ArrayList<Map.Entry<String, Object>>(params.entrySet());
			// 排序
			Collections.sort(infoIds, new Comparator<Map.Entry<String, Object>>() {
				@Override
				public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
					return (o1.getKey()).compareTo(o2.getKey());
				}
			});
			// 拼接字符串
			StringBuilder buf = new StringBuilder();
			for (Map.Entry<String, Object> item : infoIds) {
				if (item.getKey() != null || !"".equals(item.getKey())) {
					String key = item.getKey();
					// A null value still adds its key, written as "key=" with an empty value.
					String val = item.getValue() == null ? "" : item.getValue().toString();
					if ("".equals(buf.toString())) {
						buf = buf.append(key).append("=").append(val);
					} else {
						buf = buf.append("&").append(key).append("=").append(val);
					}
				}
			}
			result = buf.toString();
			// Taking sign_key back out matters because callers send this same map as the request
			// parameters.
			params.remove("sign_key");
		} catch (TripException e) {
			logger.error("商旅集成,滴滴获取签名,失败:", e);
			throw new KDBizException(
					String.format("%1$s%2$s", ResManager.loadKDString("商旅集成,滴滴获取签名,失败:", "DiDiServiceUtil_1", "fi-er-business", new Object[0]), e));
		}
		return MD5.md5crypt(result);
	}
	/**
	 * Returns null when the DiDi supplier settings are missing, lack appkey or appsecurity, or the
	 * reply has no non-empty access_token.
	 */
	public static String getAccessToken() {
		String token = null;
		Map<String,String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
		if (supplierMap == null || supplierMap.size() < 1||
				supplierMap.get("appkey") == null || supplierMap.get("appsecurity") == null) {
			logger.info("商旅集成,滴滴获取token,服务商设置为空,没有配置服务商设置!");
			return token;
		}
		// 生成签名sign
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("client_id", supplierMap.get("appkey"));
		map.put("client_secret", supplierMap.get("appsecurity"));
		map.put("grant_type", "client_credentials");
		map.put("phone", supplierMap.get("reservedfield2"));
		// The timestamp is in seconds and is computed once, so the signed map and the posted JSON
		// carry the same value.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		map.put("timestamp", timestamp);
		String signKey = supplierMap.get("reservedfield1");
		// The signed map holds the same five fields that postJson sends. reservedfield1 serves as
		// the signing key and reservedfield2 as the phone.
		String accessTokenSign = DiDiServiceUtil.genSign(map, signKey);
		// 滴滴授权
		// 入参json格式
		JSONObject postJson = new JSONObject();
		postJson.put("client_id", supplierMap.get("appkey"));
		postJson.put("client_secret", supplierMap.get("appsecurity"));
		postJson.put("grant_type", "client_credentials");
		postJson.put("phone", supplierMap.get("reservedfield2"));
		postJson.put("timestamp", timestamp);
		postJson.put("sign", accessTokenSign);
		String tokenUrl = ExternalConstants.DIDIURLMAP.get("authorizeKey");
		// 接口名称：获取授权认证access_token 请求
		String result = HttpServiceHelper.PostData(tokenUrl, postJson.toJSONString());
		logger.info("商旅集成,滴滴获取token,结束");
		// A reply that parses to null or has a blank access_token leaves the result null.
		JSONObject jsonObject = JSONObject.parseObject(result);
		if (jsonObject != null && !StringUtils.isEmpty(jsonObject.getString("access_token"))) {
			token = jsonObject.getString("access_token");
		}
		return token;
	}

	/**
	 * Requests with the same key share one token. A new token is fetched and stored only when the
	 * cache holds nothing non-blank for the current key.
	 */
	public static String getCacheToken(Date nowDate){
		//根据当前时间获取缓存key,每天按小时的前后半段区分
		String tokenKey = getTokenKey(nowDate);
		//缓存key获取对应value
		String cacheToken = ErCommonUtils.getKeyValueFromAppCache(tokenKey,String.class);
		if(StringUtils.isBlank(cacheToken)){
			cacheToken = getAccessToken();
			//将token写入缓存
			ErCommonUtils.putKeyValueToAppCache(tokenKey,cacheToken);
		}
		return cacheToken;
	}

	/**
	 * The key is nowDate formatted as yyyyMMdd, then the hour of day, then a half-hour suffix: at
	 * 14:45 the key ends in "14_after". Hour and minute come from a new Calendar, which means the
	 * current clock, not nowDate.
	 */
	private static String getTokenKey(Date nowDate){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String dateNowStr = sdf.format(nowDate);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		String currentTimeKey = null;
		// Minutes 1 to 29 give "_before" and 30 to 59 give "_after".
		if(0 < minute && minute <= 29){
			currentTimeKey = DiDiServiceUtil.CURENTTIME_BEFORE;
		}else if(30 <= minute && minute < 60 ){
			currentTimeKey = DiDiServiceUtil.CURENTTIME_AFTER;
		}
		return dateNowStr + hour + currentTimeKey;
	}


	/**
	 * Queries DiDi members by phone. It returns null when errno is not 0. Otherwise it returns a
	 * map with name, outUserId and regulation_id when exactly one member matches, and an empty map
	 * in every other case.
	 */
	public static HashMap<String,Object> getDiDiUserInfo(String userPhone){
		Map<String,String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
		String client_id = supplierMap.get("appkey");
		String company_id = supplierMap.get("orationid");
		String access_token = DiDiServiceUtil.getCacheToken(new Date());
		// The null token is only logged; the request below still goes out.
		if(access_token == null){
			logger.info("商旅集成,滴滴获取token,失败,返回token为空,无法查看人员的用车制度,请检查配置!");
		}
		HashMap<String, Object> signMap = new HashMap<>();
		signMap.put("client_id", client_id);
		signMap.put("company_id", company_id);
		signMap.put("access_token",access_token);
		signMap.put("timestamp",String.valueOf(System.currentTimeMillis() / 1000));
		signMap.put("phone", userPhone);
		// Asks for the first page of at most 100 members.
		signMap.put("offset", 0);
		signMap.put("length", 100);
		String signKey = supplierMap.get("reservedfield1");
		// userListparamMap repeats signMap's fields plus the sign. Its timestamp is computed again
		// rather than reused from signMap.
		String userListSign = DiDiServiceUtil.genSign(signMap, signKey);

		Map<String, Object> userListparamMap = new HashMap<String, Object>();
		userListparamMap.put("client_id", client_id);
		userListparamMap.put("company_id", company_id);
		userListparamMap.put("access_token",access_token);
		userListparamMap.put("timestamp",String.valueOf(System.currentTimeMillis() / 1000));
		userListparamMap.put("phone", userPhone);
		userListparamMap.put("offset", 0);
		userListparamMap.put("length", 100);
		userListparamMap.put("sign", userListSign);
		JSONObject result = HttpServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("memberGetKey"),
				userListparamMap, JSONObject.class);
		if (Integer.parseInt(String.valueOf(result.get("errno"))) == 0) {
			HashMap userInfoMap = (HashMap) result.get("data");
			HashMap<String,Object> userParamInfo = new HashMap();
			ArrayList records = (ArrayList)userInfoMap.get("records");
			int total = (int)userInfoMap.get("total");
			// When no member or several members share the phone, userParamInfo stays empty.
			if(total == 1){
				HashMap<String,Object> didiUser = (HashMap<String,Object>)records.get(0);
				userParamInfo.put("name",didiUser.get("realname"));
				userParamInfo.put("outUserId",didiUser.get("id"));
				userParamInfo.put("regulation_id",(ArrayList)didiUser.get("regulation_id"));
			}
			return userParamInfo;
		}
		return null;
	}

	/**
	 * Each call sends one GET, logs it, and either appends records or the single data object to
	 * resultArr. A full page triggers a recursive call for the next offset. A failed reply empties
	 * resultArr and marks that request's log entry as failed.
	 */
	public static void getExternalDataByRecure(String url, Map<String, Object> requestParam, JSONArray resultArr,
			TripJSONAnalysisConstruct construct, TripSyncLogParam tripSyncLogParam,List<TripSyncLogParam> tripSyncLogParamList) {
		// 每次循环确认下offset参数,第一次，初始化offset和length参数，之后赋值见最下面
		if (StringUtils.isNotEmpty(construct.getRecordsProName())) {
			requestParam.put(construct.getOffsetProName(), construct.getInitOffset());
			requestParam.put("length", construct.getMaxLength());
		}
		// 构造必要的参数，包括生成token，sign等
		requestParam = buildRequestParams(requestParam,tripSyncLogParam);

		tripSyncLogParam.setRequesturl(url);
		tripSyncLogParam.setRequestdata(requestParam);
		JSONObject result = HttpServiceHelper.doGet(url, requestParam, JSONObject.class);
		tripSyncLogParam.setResponsedata(result);
		// Each request adds its log entry whether it succeeds or fails. A recursive call gets a
		// clone, so each page is logged separately.
		tripSyncLogParamList.add(tripSyncLogParam);
		if (result != null && result.getString("errno").equals("0")) {
			JSONObject data = result.getJSONObject(construct.getDataProName());
			String recordProName = construct.getRecordsProName();
			// 如果是多条记录，那么就是循环接收参数
			if (StringUtils.isNotEmpty(recordProName)) {
				List records = data.getJSONArray(recordProName);
				// An empty page stops paging and keeps what was already collected.
				if (records == null || records.size() == 0) {
					return;
				}
				// A page exactly maxLength long means more may follow. With maxLength 100, a page
				// of 100 records fetches again from the offset given by caculateOffset; a page of
				// 37 ends the loop.
				resultArr.addAll(records);
				// 一直循环拉取数据
				if (construct.getMaxLength() == records.size()) {
					// 记录偏移量
					construct.setInitOffset(construct.getOffsetCaculate().caculateOffset(construct.getInitOffset(), construct.getMaxLength(), data));
					// 重新拉取数据
					getExternalDataByRecure(url, requestParam, resultArr, construct, tripSyncLogParam.clone(),tripSyncLogParamList);
				}
			} else {
				// 写入结果到结果集
				resultArr.add(data);
			}
		} else {
			// 异常就把之前的拉取的数据推翻掉，既然部分拉取失败，之前的数据不就不完整了
			resultArr.clear();
			// Status "B" marks this request's log entry as failed.
			tripSyncLogParam.setStatus("B");
			if (result == null) {
				tripSyncLogParam.setMessage(result);
				logger.info("商旅集成，调用接口" + url + "失败，结果为：" + result);
			} else {
				String err = result.getString("errmsg");
				tripSyncLogParam.setMessage(err);
				logger.info("商旅集成，调用接口" + url + "失败，errmsg：" + err);
			}
		}

	}

	/**
	 * Throws KDBizException, after writing the message to tripSyncLogParam, when no token is
	 * available. Otherwise it puts client_id, company_id, access_token and a seconds timestamp
	 * into bizParam, or into a new map if bizParam is null. It then signs all entries, business
	 * parameters included, and returns that same map with "sign" added.
	 */
	public static Map<String, Object> buildRequestParams(Map<String, Object> bizParam,TripSyncLogParam tripSyncLogParam) {
		String access_token = DiDiServiceUtil.getCacheToken(new Date());
		if (access_token == null) {
			String errInfo = ResManager.loadKDString("商旅集成,获取滴滴token为空,请检查配置", "DiDiServiceUtil_2", "fi-er-business", new Object[0]);
			tripSyncLogParam.setMessage(errInfo);
			throw new KDBizException(errInfo);
		}
		if(bizParam == null){
			bizParam = new HashMap<String,Object>();
		}
		Map<String,String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.getValue());
		String client_id = supplierMap.get("appkey");
		String company_id = supplierMap.get("orationid");
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String signKey = supplierMap.get("reservedfield1");
		bizParam.put("client_id",client_id);
		bizParam.put("company_id",company_id);
		bizParam.put("access_token",access_token);
		bizParam.put("timestamp",timestamp);
		String sign = DiDiServiceUtil.genSign(bizParam,signKey);
		bizParam.put("sign",sign);
		return bizParam;
	}
}
