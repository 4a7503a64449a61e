/*
 * Obtains the supplier's API authentication. getTicket exchanges the appkey and appsecurity from
 * the supplier settings for a ticket. getAuthentification wraps that ticket and the appkey into
 * the Auth object and throws when no ticket comes back. getCacheAuthentification keeps that object
 * in the app cache, as a JSON string, under a key the caller chooses; callers clear their own key
 * before a run so that one ticket serves the whole run. The class also builds the order number
 * string that leaves out the order type.
 */
package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程接口认证：用服务商设置的 appkey、appsecurity 换取 Ticket，接口请求体中的 Auth 为 {AppKey, Ticket}
 */
public class CorpSync {

    private static final Log logger = LogFactory.getLog(CorpSync.class);

    /**
     * 接口认证 Ticket 地址
     */
    private static final String TICKET_URL = "https://ct.ctrip.com/SwitchAPI/Order/Ticket";

    private CorpSync() {
    }

    /**
     * 获取 Ticket，失败返回 null
     *
     * @param url     Ticket 地址
     * @param corpMap 携程服务商设置
     */
    public static String getTicket(String url, Map<String, String> corpMap) {
        // Missing settings return null before any HTTP call is made, so callers must handle a null
        // ticket.
        if (corpMap == null || StringUtils.isBlank(corpMap.get("appkey")) || StringUtils.isBlank(corpMap.get("appsecurity"))) {
            logger.info("商旅集成,携程获取Ticket,服务商设置的appkey或appsecurity为空.");
            return null;
        }
        JSONObject postJson = new JSONObject();
        postJson.put("appKey", corpMap.get("appkey"));
        postJson.put("appSecurity", corpMap.get("appsecurity"));
        logger.info("商旅集成,携程获取Ticket,url:" + url);
        String result = HttpServiceHelper.PostData(url, postJson.toJSONString());
        JSONObject resultJson = JSONObject.parseObject(result);
        if (resultJson == null) {
            return null;
        }
        JSONObject status = resultJson.getJSONObject("Status");
        // Only an explicit Success false is treated as failure; a missing Status still returns
        // whatever the Ticket field holds, which may be null.
        if (status != null && Boolean.FALSE.equals(status.getBoolean("Success"))) {
            logger.info("商旅集成,携程获取Ticket失败:" + status.getString("Message"));
            return null;
        }
        return resultJson.getString("Ticket");
    }

    /**
     * 接口认证信息，取不到 Ticket 时抛出异常
     */
    public static JSONObject getAuthentification() {
        Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        String ticket = getTicket(TICKET_URL, corpMap);
        // Every null or blank result from getTicket becomes a business exception, so this method
        // never returns an Auth without a ticket.
        if (StringUtils.isBlank(ticket)) {
            throw new KDBizException(ResManager.loadKDString("商旅集成,获取携程接口认证信息失败,请检查服务商设置。",
                    "CorpSync_0", "fi-er-business", new Object[0]));
        }
        JSONObject auth = new JSONObject();
        auth.put("AppKey", corpMap.get("appkey"));
        auth.put("Ticket", ticket);
        return auth;
    }

    /**
     * 按调用方缓存接口认证信息，调用方开始一次同步前清除自己的缓存
     *
     * @param key 缓存标识
     */
    public static JSONObject getCacheAuthentification(String key) {
        // A blank or absent cache value triggers a fresh fetch. The result is stored as a JSON
        // string and parsed back on later hits, so each hit returns a new JSONObject.
        String cacheAuth = ErCommonUtils.getKeyValueFromAppCache(key, String.class);
        if (StringUtils.isBlank(cacheAuth)) {
            JSONObject auth = getAuthentification();
            ErCommonUtils.putKeyValueToAppCache(key, auth.toJSONString());
            return auth;
        }
        return JSONObject.parseObject(cacheAuth);
    }

    /**
     * 携程订单号(不含订单类型)：订单号-出行人-到达城市
     */
    public static String splicOrderNumNotype(String orderId, String passengerName, String toCityName) {
        // Null parts become the text "null"; for example, order 123, passenger A and city B give
        // "123-A-B".
        return orderId + "-" + passengerName + "-" + toCityName;
    }
}
