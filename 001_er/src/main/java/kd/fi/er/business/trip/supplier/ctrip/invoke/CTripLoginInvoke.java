/*
 * Builds the single-sign-on URL that takes an employee from this system into the supplier's
 * corporate travel booking site, and opens that URL in the current form view. login fetches the
 * supplier account settings and a ticket, then uses the caller's isPC flag to choose the PC or the
 * H5 URL builder. Both builders read their inputs from the shared param map passed to the
 * constructor. Both sign the request with an MD5 over the account key, the employee number and the
 * hashed app secret. The H5 builder either Base64-packs the login fields into a direct sign-on
 * link or routes through this system's own H5 page with the trip dates and cities filled in. The
 * PC builder either goes to a fixed landing page or adds search fields for the chosen business
 * type, and process opens the finished URL through the view stored under "view".
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

/*
 * 携程登录
 */
public class CTripLoginInvoke extends AbstractLoginInvoke {

    private static final Log logger = LogFactory.getLog(CTripLoginInvoke.class);

    public CTripLoginInvoke() {
    }

    /**
     * The map supplies every per-request input read below, such as isPC, employeeNumber,
     * businessType, the dates, the city ids and the form view.
     */
    public CTripLoginInvoke(Map<String, Object> param) {
        super(param);
    }

    @Override
    public String login() {
        // The supplier settings map supplies appkey, appsecurity and orationid, which both URL
        // builders read.
        final Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        // The ticket from the authorize service is placed in both URL variants: as Ticket on PC
        // and as token on H5.
        String token = CorpSync.getTicket("https://ct.ctrip.com/corpservice/authorize/getticket", corpMap);
        // 取发起方式
        final Boolean isPC = (Boolean) param.get("isPC");
        String url = "";
        // The caller must put a Boolean under isPC, because the value is unboxed here to choose
        // the builder.
        if (isPC) {
            // PC端登录
            url = getPCLoginUrl(corpMap, token);
        } else {
            // H5端登录
            url = getH5SignUrl(corpMap, token);
        }
        logger.info("商旅集成,携程登录,loginUrl:" + url);
        return url;
    }

    private String getH5SignUrl(Map<String, String> corpMap, String token) {

        final String accessUserId = corpMap.get("appkey");
        final String appSecurity = corpMap.get("appsecurity");
        final String appid = corpMap.get("orationid");

        final String employeeId = null != this.param.get("employeeNumber") ? (String) this.param.get("employeeNumber") : "";
        String initPage = null != this.param.get("InitPage") ? (String) this.param.get("InitPage") : "";

        // Md5(accessuserid + employeeid + corppaytype + Md5(appsecurity))
        String corpPayType = "public";
        // Both MD5 digests are lowercased before use. A missing employeeNumber becomes an empty
        // string, so the signed text is then the access user id, "public" and the hashed secret
        // joined with nothing in between.
        String signature = CommonServiceHelper.getMD5(accessUserId + employeeId + corpPayType + CommonServiceHelper.getMD5(appSecurity).toLowerCase()).toLowerCase();

        final String site = this.param.get("site") != null ? (String) this.param.get("site") : "";
        // Missing optional parameters become empty strings, so the query built below still has
        // every key, with an empty value where no input was given.
        String orderNumber = this.param.get("orderNumber") != null ? (String) this.param.get("orderNumber") : "";

        String businessType = (String) this.param.get("businessType");
        // tohtml 自定义状态，如果是申请单图标的会传入，如果是不用审批的无公出图标会传这个参数到登录接口
        String loginHtml = this.param.get("tohtml") != null ? (String) this.param.get("tohtml") : "triplogin.html";

        RequestContext requestContext = RequestContext.get();
        String clientFullContextPath = requestContext.getClientFullContextPath();
        // The callback is the page the supplier returns the user to, built on the current client
        // context path.
        String callback = clientFullContextPath + "mobile.html?form=er_mainpage";

        IFormView formView = (IFormView) this.param.get("view");
        String appID = formView.getFormShowParameter().getAppId();
        // 判断如果报销单就回调报销单
        if ("exp".equals(appID)) {
            callback = clientFullContextPath + "mobile.html?form=er_mainpage_daily";
        }

        StringBuilder sBuilder = new StringBuilder(clientFullContextPath);
        //initPage，FlightSearch(机票预约),HotelSearch(酒店预约),CarOC(用车),TrainSearch(火车票),Home(首页)
        if ("domair".equals(businessType)) {
            initPage = "FlightSearch";
        } else if ("hotel".equals(businessType)) {
            initPage = "HotelSearch";
        } else if ("car".equals(businessType)) {
            initPage = "CarOC";
        } else if ("train".equals(businessType)) {
            initPage = "TrainSearch";
        } else if ("home".equals(businessType)) {
            initPage = "Home";
        }
        // 携程H5有两种跳转方式，一种直接先跳转到我们页面，再跳转到携程H5页面，一种直接快捷跳转到携程H5页面
        if (this.param.get("dotneedreqbill") != null && !"car".equals(businessType) || "home".equals(businessType)) {
            // 传入了dotneedreqbill且非用车，或进入首页：直接快捷跳转到携程H5页面
            String url = "https://ct.ctrip.com/m/" + "SingleSignOn/" + "H5SignInfo";
            // Because && binds tighter than ||, this branch runs for "home" in every case, and for
            // any other type only when dotneedreqbill is present and the type is not "car". For
            // example, "car" with dotneedreqbill goes to the else branch.
            final StringBuilder params = new StringBuilder();
            // token
            params.append("accessuserid=").append(accessUserId).append("&employeeid=").append(employeeId)
                    .append("&token=").append(token).append("&appid=").append(appid).append("&signature=")
                    .append(signature).append("&initpage=").append(initPage).append("&callback=").append(callback);
            logger.info("商旅集成，携程H5 params:{}", params.toString());
            try {
                // String转成base64
                byte[] textByte = params.toString().getBytes("UTF-8");
                String encodedText = Base64.getEncoder().encodeToString(textByte);
                url = url + "?SsoData=" + encodedText;
                logger.info("商旅集成，携程H5 url:{}", url);
                return url;
            } catch (KDBizException | UnsupportedEncodingException e) {
                logger.error("商旅集成，携程H5转码失败！" + e);
                // The localized message and the exception text are joined into one string for the
                // business exception.
                throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("商旅集成，携程H5转码失败", "CTripLoginInvoke_0", "fi-er-business", new Object[0]), e));
            }
        } else { // 先跳转到我们的页面
            // The apply bill number is sent as endorsementID, so bookings can be tied to the
            // request bill; without one it is sent empty.
            String endorsementID = this.param.get("applyBillNumber") != null ? (String) this.param.get("applyBillNumber") : "";
            String trip_start_date = (String) this.param.get("startDate");// 程序里是yyyy-MM-dd ,需要yyyy-M-d格式
            String trip_end_date = (String) this.param.get("endDate");
            String startDate = TripCommonUtil.dateStr2DateStr(trip_start_date, "yyyy-MM-dd", "yyyy-M-d");
            String endDate = TripCommonUtil.dateStr2DateStr(trip_end_date, "yyyy-MM-dd", "yyyy-M-d");
            logger.info("商旅集成，携程城市：{},{}", JSON.toJSONString(this.param.get("fromId")), this.param.get("toId"));
            // The city lookup returns two sets of codes: airline city codes for flights, and
            // nationwide city ids for hotels and rail.
            Map<String, String> cityMap = TripCityUtil.getCityInfo(this.param.get("fromId"), this.param.get("toId"));
            logger.info("商旅集成，携程城市：{}", JSON.toJSONString(cityMap));
            String fromCode = cityMap.get("fromCode") != null ? cityMap.get("fromCode") : "";
            String toCode = cityMap.get("toCode") != null ? cityMap.get("toCode") : "";
            String toID = cityMap.get("toID") != null ? cityMap.get("toID") : "";// sdk接口查询到的toCityID
            String fullFromCityId = cityMap.get("fromFullCityID") != null ? cityMap.get("fromFullCityID") : "";// 全国城市id
            String fullToCityId = cityMap.get("toFullCityID") != null ? cityMap.get("toFullCityID") : "";// 全国城市id

            // This route opens this system's own H5 page, by default triplogin.html, and that page
            // receives the login fields together with the flight and hotel prefill fields below.
            sBuilder.append("timeline/trip/corp/H5/").append(loginHtml).append("?accessuserid=").append(accessUserId)
                    .append("&employeeid=").append(employeeId).append("&signature=").append(signature).append("&initpage=")
                    .append(initPage).append("&appid=").append(appid).append("&endorsementID=")
                    .append(endorsementID).append("&token=").append(token).append("&site=").append(site)
                    .append("&orderNumber=").append(orderNumber).append("&callback=").append(callback);

            // 域内机票国内酒店的参数，域内熟机票用航空公司的cityCode，国内酒店用全国统一的cityCode
            sBuilder.append("&FlightSearchType=").append("S").append("&Ddate=").append(startDate).append("&Adate=")
                    .append(endDate).append("&DCityCode=").append(fromCode).append("&ACityCode=").append(toCode)
                    .append("&IsOversea=").append("F").append("&corpPayType=").append(corpPayType).append("&CityID=").append(toID)
                    .append("&CheckInDate=").append(startDate).append("&CheckOutDate=").append(endDate)
                    .append("&DCityId=").append(fullFromCityId).append("&ACityId=").append(fullToCityId);
            return sBuilder.toString();
        }

    }

    /**
     * PC登录url
     */
    private String getPCLoginUrl(Map<String, String> corpMap, String token) {

        // Here dotneedreqbill must be a Boolean and its value counts, while the H5 builder only
        // checks whether the key is present.
        final Boolean dotNeedReqBill = (Boolean) this.param.getOrDefault("dotneedreqbill", Boolean.FALSE);

        final String appKey = corpMap.get("appkey");
        final String appSecurity = corpMap.get("appsecurity");

        final String employeeId = null != this.param.get("employeeNumber") ? (String) this.param.get("employeeNumber") : "";
        // forCorp is fixed at "0" and is part of the signature but is not sent in the URL.
        final String forCorp = "0";
        //域内机票:1,国际机票:2,国内酒店:3,国际酒店:4,火车票:5
        String searchType = "";
        String billno = null != this.param.get("applyBillNumber") ? (String) this.param.get("applyBillNumber") : "";

        //Md5(appkey + employeeid + ta + forcorp + Md5(appsecurity))
        String signature = CommonServiceHelper.getMD5(appKey + employeeId + billno + forCorp + CommonServiceHelper.getMD5(appSecurity).toLowerCase()).toLowerCase();

        String businessType = (String) this.param.get("businessType");
        // tohtml 自定义状态，如果是申请单图标的会传入，如果是不用审批的无公出图标会传这个参数到登录接口
        String loginHtml = this.param.get("tohtml") != null ? (String) this.param.get("tohtml") : "triplogin.html";

        RequestContext requestContext = RequestContext.get();
        final String clientFullContextPath = requestContext.getClientFullContextPath();

        StringBuilder sBuilder = new StringBuilder(clientFullContextPath);

        // 区分redirect方式(loginmode:0)还是主动push方式
        Integer loginmode = dotNeedReqBill ? 0 : TripSyncConfigUtil.getIntValue("ctrip_login_mode", 1);
        //StringBuilder 包装一次
        String commonStr = loginHtml + "?AppKey=" + appKey + "&Ticket=" + token + "&EmployeeID=" + employeeId + "&Signature=" + signature + "&TA=" + billno + "&CurrentLang=zh_cn";
        // The shared login query is copied into a builder so that each branch can append loginmode
        // and its own fields.
        StringBuilder commonBuilder = new StringBuilder(commonStr);

        // "home" always uses the redirect form, whatever the configured mode.
        if (loginmode == 0 || StringUtils.equals(businessType, "home")) {
            // 直接跳转到官网首页，不进入我们的单据页面
            commonBuilder.append("&loginmode=").append(0);
            if (StringUtils.equals(businessType, "home")) {
                // Each redirect case picks the site path (plane, hotel or train) and a fixed
                // Backurl landing page. A type with no match falls through and returns only the
                // client context path.
                return sBuilder.append("timeline/trip/corp/web/plane/").append(commonBuilder).append("&Backurl=")
                        .append("https://ct.ctrip.com").toString();
            }
            if (StringUtils.equals(businessType, "domair")) {
                return sBuilder.append("timeline/trip/corp/web/plane/").append(commonBuilder).append("&Backurl=")
                        .append("https://ct.ctrip.com/flight/home/?reslang=zh-cn").toString();
            }
            if (StringUtils.equals(businessType, "intair")) {
                return sBuilder.append("timeline/trip/corp/web/plane/").append(commonBuilder).append("&Backurl=")
                        .append("https://ct.ctrip.com/intl/home?reslang=zh-cn").toString();
            }
            if (StringUtils.equalsAny(businessType, "hotel")) {
                return sBuilder.append("timeline/trip/corp/web/hotel/").append(commonBuilder).append("&Backurl=")
                        .append("https://ct.ctrip.com/hotel-online/home/?reslang=zh-cn").toString();
            }
            if (StringUtils.equalsAny(businessType, "inthotel")) {
                return sBuilder.append("timeline/trip/corp/web/hotel/").append(commonBuilder).append("&Backurl=")
                        .append("https://ct.ctrip.com/hotel-online/home/?area=intl" + "&reslang=zh-cn").toString();
            }
            if (StringUtils.equals(businessType, "train")) {
                return sBuilder.append("timeline/trip/corp/web/train/").append(commonBuilder).append("&Backurl=")
                        .append("https://ct.ctrip.com/trainsite/index?language=zh-cn").toString();

            }
        } else {

            // push方式，而且有申请单，直接跳转到主题页面，例如机票首页（域内机票预约）

            // 机票预约会在携程登录URL上追加Date、DCity、Acity等参数
            commonBuilder.append("&loginmode=").append(loginmode);

            // 预约上的行程日期作为携程订票的日期
            String startDate = (String) this.param.get("startDate");
            // In this branch the dates are passed on as received, without the format change the H5
            // path applies.
            String endDate = (String) this.param.get("endDate");

            Map<String, String> cityMap = TripCityUtil.getCityInfo(this.param.get("fromId"), this.param.get("toId"));
            String fromCode = cityMap.get("fromCode") != null ? cityMap.get("fromCode") : "";
            String toCode = cityMap.get("toCode") != null ? cityMap.get("toCode") : "";
            String fromPinyin = cityMap.get("fromPinyin") != null ? cityMap.get("fromPinyin") : "";
            String toPinyin = cityMap.get("toPinyin") != null ? cityMap.get("toPinyin") : "";
            String toID = cityMap.get("toID") != null ? cityMap.get("toID") : "";// sdk接口查询到的toCityID
            // The full city ids are parsed as integers and stay null when the lookup did not
            // return them, so their parameters are then left out.
            Integer fullFromCityId = cityMap.get("fromFullCityID") != null ? Integer.parseInt(cityMap.get("fromFullCityID")) : null;// 全国城市id
            Integer fullToCityId = cityMap.get("toFullCityID") != null ? Integer.parseInt(cityMap.get("toFullCityID")) : null;// 全国城市id


            // The nationwide city id parameters are appended only when the lookup sets
            // isUsedFullCityId to "true"; any other value or a missing key parses as false.
            boolean isUsedFullCityId = Boolean.parseBoolean(cityMap.get("isUsedFullCityId"));
            // businessType picks the search type and the parameter set. An unlisted type builds
            // nothing after the context path, so only that path is returned.
            switch (businessType) {
                // 域内机票预约
                case "domair":
                    searchType = "1";
                    // The flight search is always for one adult, economy class and a one-way
                    // search, with the start date as the departure day.
                    sBuilder.append("timeline/trip/corp/web/plane/").append(commonBuilder).append("&SearchType=")
                            .append(searchType).append("&CorpPayType=").append("C").append("&FlightSearchType=")
                            .append("S").append("&ClassType=").append("Y").append("&PassengerType=").append("ADU")
                            .append("&PassengerQuantity=").append(1).append("&DDate1=").append(startDate)
                            .append("&DCity1=").append(fromCode).append("&ACity1=").append(toCode);
                    if (isUsedFullCityId) {
                        if (fullFromCityId != null)
                            sBuilder.append("&DCityId1=").append(fullFromCityId);
                        if (fullToCityId != null)
                            sBuilder.append("&ACityId1=").append(fullToCityId);
                    }
                    break;
                // 国际机票预约
                case "intair":
                    searchType = "2";
                    sBuilder.append("timeline/trip/corp/web/plane/").append(commonBuilder).append("&SearchType=")
                            .append(searchType).append("&CorpPayType=").append("C").append("&FlightSearchType=")
                            .append("S").append("&ClassType=").append("Y").append("&PassengerType=").append("ADU")
                            .append("&PassengerQuantity=").append(1).append("&DDate1=").append(startDate)
                            .append("&DCity1=").append(fromCode).append("&ACity1=").append(toCode);
                    if (isUsedFullCityId) {
                        if (fullFromCityId != null)
                            sBuilder.append("&DCityId1=").append(fullFromCityId);
                        if (fullToCityId != null)
                            sBuilder.append("&ACityId1=").append(fullToCityId);
                    }
                    break;
                // 国内酒店预约
                case "hotel":
                    searchType = "3";
                    // Hotel search uses the lookup's toID as the city, the trip dates as check-in
                    // and check-out, and one room.
                    sBuilder.append("timeline/trip/corp/web/hotel/").append(commonBuilder).append("&SearchType=")
                            .append(searchType).append("&CorpPayType=").append("C").append("&CityID=").append(toID).append("&CheckInDate=")
                            .append(startDate).append("&CheckOutDate=").append(endDate).append("&RoomNumber=").append("1");
                    break;
                // 国际酒店预约
                case "inthotel":
                    searchType = "4";
                    sBuilder.append("timeline/trip/corp/web/hotel/").append(commonBuilder).append("&SearchType=")
                            .append(searchType).append("&CorpPayType=").append("C").append("&CityID=").append(toID).append("&CheckInDate=")
                            .append(startDate).append("&CheckOutDate=").append(endDate).append("&RoomNumber=").append("1");
                    break;
                case "train":
                    searchType = "5";
                    // Rail search identifies the stations by the cities' pinyin names from the
                    // lookup, and sends only the departure date.
                    sBuilder.append("timeline/trip/corp/web/train/").append(commonBuilder).append("&SearchType=")
                            .append(searchType).append("&CorpPayType=").append("C").append("&From=").append(fromPinyin)
                            .append("&To=").append(toPinyin).append("&DDate=").append(startDate);
                    if (isUsedFullCityId) {
                        if (fullFromCityId != null)
                            sBuilder.append("&FromCityId=").append(fullFromCityId);
                        if (fullToCityId != null)
                            sBuilder.append("&ToCityId=").append(fullToCityId);
                    }
                    break;
                default:
                    break;
            }
        }
        // In push mode this holds the path and fields appended by the matching switch case, or
        // only the client context path when no case matched.
        return sBuilder.toString();
    }

    @Override
    protected void process(String loginString) {
        // The URL is opened in the same form view that the caller stored under "view".
        final IFormView formView = (IFormView) this.param.get("view");
        formView.openUrl(loginString);
    }
}
