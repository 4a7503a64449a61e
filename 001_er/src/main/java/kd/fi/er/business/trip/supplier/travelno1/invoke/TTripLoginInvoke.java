/*
 * Builds the single sign-on URL that opens the travel supplier's booking site for the current
 * employee, then opens it in the form view. login reads the supplier's integration settings and an
 * access token cached under a key built from the date and hour. getSSOSignUrl asks the supplier
 * for a login ticket through getTicket and appends the ticket, page type, app id and optional
 * apply details as query parameters. Every request input comes from the inherited param map:
 * employeeNumber, view, businessType, isPC, applyBillNumber and dotneedreqbill. process shows the
 * resulting string to the user.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.common.ExternalConstants;

/**
 * 差旅壹号单点登录
 */
public class TTripLoginInvoke extends AbstractLoginInvoke {

    private static final Log logger = LogFactory.getLog(TTripLoginInvoke.class);

    // 成功返回的errmsg
    private String SUCCESSMSG = "成功";
    /**
     * Compared with the errcode of the ticket response to decide whether the cached token is
     * fetched again.
     */
    private String TOKEN_EXPIRES_CODE = "40002"; // token 过期返回的code

    public TTripLoginInvoke() {

    }

    /**
     * Keeps the caller's parameter map in the inherited param field, which the URL builders,
     * getTicket and process read.
     */
    public TTripLoginInvoke(Map<String, Object> param) {
        super(param);
    }

    /**
     * 登录
     */
    @Override
    public String login() {
        // 获取商旅集成参数
        Map<String, String> bizInfoMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        // 获取token
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateNowStr = sdf.format(new Date());
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The cache key joins the prefix, the yyyyMMdd date and the unpadded hour of day, so hour
        // 9 adds "9" and hour 15 adds "15". The key therefore changes every hour, and getTicket
        // rebuilds the same key when it retries.
        String currentTime = "TTRIPLOGINTOKEN" + dateNowStr + hour;
        String token = TravelNoOneSync.getCacheToken(currentTime);
        // An empty string comes back from here when no ticket could be obtained.
        String url = getSSOSignUrl(bizInfoMap, token);
        logger.info("商旅集成,差旅壹号登录,loginUrl:" + url);
        return url;
    }

    private String getSSOSignUrl(Map<String, String> bizInfoMap, String token) {
        // The base address is reservedfield3 of the integration settings, and the SSO path is
        // joined to it as plain text with no separator added.
        String ssologinurlhead = bizInfoMap.get("reservedfield3");
        ssologinurlhead += ExternalConstants.TRAVELNOONEURLMAP.get("ssoLoginKey");

        StringBuilder ssoUrlBuilder = new StringBuilder(ssologinurlhead);
        // ticket
        Map<String, Object> returnDataMap = this.getTicket(token, bizInfoMap);
        // Without a ticket the employee is treated as not synchronised to the supplier. The view
        // gets the custom param error=true and an error notification, and an empty URL is
        // returned, so param must hold the view for this path.
        if (!returnDataMap.containsKey("ticket") || Objects.isNull(returnDataMap.get("ticket"))) {
            logger.info("current employee{}", param.get("employeeNumber"));
            IFormView view = (IFormView) param.get("view");
            view.getFormShowParameter().setCustomParam("error", "true");
            view.showErrorNotification(ResManager.loadKDString("人员未同步给商旅平台，请联系相关人员进行处理。", "TTripLoginInvoke_2", "fi-er-business", new Object[0]));
            return "";
        }
        String ssoUrl = "";
        if (returnDataMap.size() > 0) {
            String businessType = String.valueOf(param.get("businessType"));
            logger.info("商旅集成,差旅壹号登录,ssologinurlhead:" + ssologinurlhead);
            String ticket = (String) returnDataMap.get("ticket");
            // Example: ticket T, businessType "hotel" on mobile and appkey A give
            // "?ticket=T&type=4&appid=A"; on PC the type is always 32.
            ssoUrlBuilder.append("?ticket=").append(ticket).append("&type=").append(this.getBusinessType(businessType, (Boolean) param.get("isPC"))).append("&appid=").append(bizInfoMap.get("appkey"));
            // Guide pages, and callers that set dotneedreqbill, get the URL without any apply data
            // and without the final log line; an absent dotneedreqbill counts as false.
            if ((Boolean) param.getOrDefault("dotneedreqbill", false) || "guide".equalsIgnoreCase(businessType)) {
                return ssoUrlBuilder.toString();
            } else if (null != param.get("applyBillNumber") && !param.get("applyBillNumber").toString().isEmpty()) {
                ssoUrlBuilder.append("&applyId=").append(param.get("applyBillNumber"));
            } else if (!"meal".equalsIgnoreCase(businessType)) {
                QFilter qA = new QFilter("enable", "=", "1");
                QFilter qC = new QFilter("vehicletype", "=", CarTypeEnum.OVERTIME.getCode());
                QFilter qD = new QFilter("server", "=", Supplier.CHAILVYIHAO.name());
                DynamicObject dynamice = BusinessDataServiceHelper.loadSingleFromCache("er_trip_vehicle_setting", "number,name,vehicletype", new QFilter[]{qA, qC, qD});
                if (null != dynamice) {
                    ssoUrlBuilder.append("&applyLevelOneNo=").append(dynamice.getString("number")).append("&applyLevelOne=").append(dynamice.getString("name"));
                }
            }

            ssoUrl = ssoUrlBuilder.toString();
            logger.info("商旅集成,差旅壹号登录,SSOLoginUrl:" + ssoUrl);
        }
        return ssoUrl;
    }

    /**
     * Builds a token-based login URL that carries the token directly instead of a ticket, along
     * with the account, page type, skin id from reservedfield4 and app id.
     */
    private String getH5SignUrl(Map<String, String> bizInfoMap, String token) {
        String h5loginurlhead = bizInfoMap.get("reservedfield3");
        h5loginurlhead += ExternalConstants.TRAVELNOONEURLMAP.get("h5LoginKey");

        StringBuilder h5UrlBuilder = new StringBuilder(h5loginurlhead);

        String h5url = "";
        // A missing employeeNumber becomes an empty account rather than the text "null".
        String employeeId = (String) (param.get("employeeNumber") != null ? param.get("employeeNumber") : "");
        h5UrlBuilder.append("?token=")
                .append(token)
                .append("&account=")
                .append(employeeId)
                .append("&type=")
                .append(this.getBusinessType(String.valueOf(param.get("businessType")), (Boolean) param.get("isPC")))
                .append("&skinid=").append(bizInfoMap.get("reservedfield4"))
                .append("&appid=").append(bizInfoMap.get("appkey"));

        h5url = h5UrlBuilder.toString();
        logger.info("商旅集成,差旅壹号登录,h5Url:" + h5url);
        return h5UrlBuilder.toString();
    }

    private String getPCLoginUrl(Map<String, String> bizInfoMap, String token) {
        String pcUrl = "";

        // Here the URL head is the returnUrl handed back with the ticket, not the configured base
        // address.
        Map<String, Object> returnDataMap = this.getTicket(token, bizInfoMap);

        if (returnDataMap != null & returnDataMap.size() > 0) {
            String pcUrlHead = (String) returnDataMap.get("returnUrl");
            String ticket = (String) returnDataMap.get("ticket");
            // sso
            StringBuilder pcUrlBuilder = new StringBuilder(pcUrlHead);
            // ticket
            pcUrlBuilder.append("?ticket=").append(ticket);
            pcUrl = pcUrlBuilder.toString();
            logger.info("商旅集成,差旅壹号登录,PCLoginUrl:" + pcUrl);
        }

        return pcUrl;
    }

    /**
     * Posts access_token, a data block with employeeID and systemId (from reservedfield5), a
     * millisecond timestamp as requestid and a fixed version. It returns a map holding ticket and
     * returnUrl on success, or an empty map otherwise.
     */
    private Map<String, Object> getTicket(String token, Map<String, String> bizInfoMap) {
        Map<String, Object> returnDataMap = new HashMap<>();
        // ssoLogin Ticket
        String url = TripCommonUtil.getTravelNoOneApiUrl("ticketLoginKey");
        // 获取ticket值
        JSONObject postJson = new JSONObject();
        postJson.put("access_token", token);
        JSONObject postDataJson = new JSONObject();
        postDataJson.put("employeeID", param.get("employeeNumber"));
        postDataJson.put("systemId", bizInfoMap.get("reservedfield5"));
        postJson.put("data", postDataJson);
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String datestr = dataFormat.format(new Date());
        postJson.put("requestid", datestr);
        postJson.put("version", "0.0.1");
        logger.info("商旅集成,差旅壹号获取登录ticket url:" + url + ",postString:" + postJson.toJSONString());
        String result = HttpServiceHelper.PostData(url, postJson.toJSONString());
        logger.info("商旅集成,差旅壹号获取登录ticket结束:" + result);
        // A null parse result skips both checks and yields the empty map.
        JSONObject ticketJsonObject = JSONObject.parseObject(result);
        if (ticketJsonObject != null) {
            String errmsg = ticketJsonObject.getString("errmsg");
            String errcode = ticketJsonObject.getString("errcode");
            // Success is recognised by comparing errmsg with the fixed text held in SUCCESSMSG.
            if (errmsg.equals(SUCCESSMSG)) {
                // 获取跳转url和ticket值
                JSONObject data = ticketJsonObject.getJSONObject("data");
                String ticket = data.getString("ticket");
                String returnUrl = data.getString("returnUrl");
                returnDataMap.put("ticket", ticket);
                returnDataMap.put("returnUrl", returnUrl);
            }
            // On the token-expired code the token for the current hour is fetched again from the
            // cache and the request retried only when the cache yields a different token;
            // otherwise the empty result is returned.
            if (errcode.equals(this.TOKEN_EXPIRES_CODE)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String dateNowStr = sdf.format(new Date());
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                String currentTime = "TTRIPLOGINTOKEN" + dateNowStr + hour;
                String newToken = TravelNoOneSync.getCacheToken(currentTime);
                if (Objects.equals(newToken, token)) {
                    return returnDataMap;
                }
                return this.getTicket(newToken, bizInfoMap);
            }
        }
        return returnDataMap;
    }

    /**
     * Returns the supplier's page-type code. On PC it is always 32; otherwise typeKey is matched
     * ignoring case, with 1 when no key matches. For example, "TRAIN" gives 2 and "flight" gives
     * 1.
     */
    private String getBusinessType(String typeKey, Boolean isPc) {
        logger.info("商旅集成,差旅壹号登录,isPc:" + isPc);
        String type = "1";
        if (isPc.booleanValue()) {
            return "32";
        } else {
            Map<String, String> businessTypeMap = new HashMap<>();
            businessTypeMap.put("domair", "10");
            businessTypeMap.put("hotel", "4");
            businessTypeMap.put("car", "20");
            businessTypeMap.put("train", "2");
            businessTypeMap.put("orderlist", "13");
            businessTypeMap.put("meal", "51");
            businessTypeMap.put("home", "1");
            businessTypeMap.put("guide", "48");
            Iterator<Map.Entry<String, String>> iterator = businessTypeMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry.getKey().equalsIgnoreCase(typeKey)) {
                    type = entry.getValue();
                    break;
                }
            }

            logger.info("商旅集成,差旅壹号登录,BusinessType:" + type);
            return type;
        }
    }

    @Override
    protected void process(String loginString) {
        // On mobile a loading message is shown before the URL opens; on PC the URL opens directly.
        // isPC must be present in param because it is unboxed here.
        IFormView formView = (IFormView) param.get("view");
        Boolean isPC = (Boolean) param.get("isPC");
        if (!isPC) {
            formView.showMessage(ResManager.loadKDString("加载中", "TTripLoginInvoke_1", "fi-er-business", new Object[0]));
        }
        formView.openUrl(loginString);
    }
}
