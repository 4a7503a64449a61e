/*
 * Builds the enterprise authorization page address and opens it in the calling form. login signs
 * the client id, secret and a timestamp in seconds with the reservedfield1 setting, posts them to
 * the token service, and appends the returned token to the login address. Any failure gives an
 * empty string. process opens the string it is given in the IFormView stored under "view" in
 * param.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * 滴滴企业授权单点登录：用服务商设置的 appkey、appsecurity 换取开放授权 token，生成企业管理员授权页面地址；
 * 授权完成后由 DiDiTripGetCompanyIdInvoke 获取企业ID
 */
public class DiDiTripAuthLoginInvoke extends AbstractLoginInvoke {

	private static final Log logger = LogFactory.getLog(DiDiTripAuthLoginInvoke.class);

	/**
	 * 生成授权页面地址，失败时返回空串
	 */
	@Override
	public String login() {
		Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
		if (supplierMap == null || StringUtils.isBlank(supplierMap.get("appkey")) || StringUtils.isBlank(supplierMap.get("appsecurity"))) {
			logger.info("商旅集成,滴滴企业授权,服务商设置的appkey或appsecurity为空.");
			return "";
		}
		String clientId = supplierMap.get("appkey");
		Map<String, Object> signMap = new HashMap<>();
		signMap.put("client_id", clientId);
		signMap.put("client_secret", supplierMap.get("appsecurity"));
		// The timestamp is in whole seconds; for example, 12345678 ms gives "12345".
		signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		String sign = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));
		// The sign is computed over the map before it is added, so the sign itself is not part of
		// what is signed.
		JSONObject postJson = new JSONObject(signMap);
		postJson.put("sign", sign);

		String result = HttpServiceHelper.PostData(ExternalConstants.DIDIURLMAP.get("openAuthTokenKey"), postJson.toJSONString());
		JSONObject resultJson = JSONObject.parseObject(result);
		// An errno other than "0", a missing data object or a body that doesn't parse logs the raw
		// response and yields the empty string.
		if (resultJson == null || !"0".equals(resultJson.getString("errno")) || resultJson.getJSONObject("data") == null) {
			logger.info("商旅集成,滴滴企业授权,获取授权token失败:" + result);
			return "";
		}
		String token = resultJson.getJSONObject("data").getString("token");
		if (StringUtils.isBlank(token)) {
			return "";
		}
		// The client id and token are appended without URL encoding.
		return ExternalConstants.DIDIURLMAP.get("openAuthLoginKey") + "?client_id=" + clientId + "&token=" + token;
	}

	@Override
	protected void process(String loginString) {
		IFormView formView = (IFormView) param.get("view");
		formView.openUrl(loginString);
	}
}
