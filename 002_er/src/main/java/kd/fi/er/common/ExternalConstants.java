/*
 * Holds string constants for several external travel, ride, meal, news and weather services:
 * parameter names, names of stored setting slots, dotted service method names, type codes, and
 * endpoint paths or addresses. Most endpoints come as a pair of a lookup key and an address. Three
 * of those groups are also gathered into read-only maps that are built once during class
 * initialization, so callers can resolve an address from a key string without naming its constant.
 * Nothing here does I/O or keeps mutable state: every public member is either a constant or an
 * unmodifiable map, and the private constructor blocks instantiation.
 */
package kd.fi.er.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 外部系统基本参数配置
 *
 */
public class ExternalConstants {
	/**
	 * Each static final String initialized with a literal is a compile-time constant that Java
	 * inlines into every class reading it, so a changed value reaches other classes only after
	 * they are recompiled too.
	 */
	public static final String EXTERNAL_INVOKE_CLASS = "externalInvokeClass";
	/**
	 * A fully qualified class name held as a plain string, like the three invoker class constants
	 * below, so moving or renaming that class is not caught by the compiler and would only show if
	 * the string is resolved at run time.
	 */
	public static final String DEFAULT_INVOKE_CLASS = "kd.fi.er.business.externalsystem.DefaultExternalInvoke";
	/**
	 * A parameter name, not an address: the value is the key "url", whereas most fields ending in
	 * _URL further down hold paths or full addresses.
	 */
	public static final String EXTERNAL_URL = "url";

    // H5URL单点登录类
    public static final String BEE_INVOKE_CLASS = "kd.fi.er.business.externalsystem.BeeToCInvoke";
    // Corp单点登录类
    public static final String CORP_INVOKE_CLASS = "kd.fi.er.business.externalsystem.CorpToCInvoke";
    // 优途单点登录类
    public static final String UBTRIP_INVOKE_CLASS = "kd.fi.er.business.externalsystem.UbtripToCInvoke";

    /**
     * A dotted service method name rather than an address, the same form as the sync service names
     * below.
     */
    public static final String BEE_LOGIN_METHOD = "login.sso";
    // 业务类型
    public static final String BUSINESS_TYPE = "businessType";
    // 酒店预订
    public static final String HOTEL = "hotel";
    /**
     * The business type values HOTEL through TRAIN each have a matching _BACK_URL constant, but
     * CAR, ORDERLIST, MEAL and GUIDE have none, so code that picks a back address by business type
     * finds no constant for those four.
     */
    public static final String HOTEL_BACK_URL = "https://ct.ctrip.com/hotel-online/home/?reslang=zh-cn";
    // 国际酒店预订
    public static final String INTHOTEL = "inthotel";
    public static final String INTHOTEL_BACK_URL = "https://ct.ctrip.com/hotel-online/home/?area=intl&reslang=zh-cn";
    // 国内机票预订
    public static final String DOM_AIR = "domair";
    public static final String DOM_AIR_BACK_URL = "https://ct.ctrip.com/flight/home/?reslang=zh-cn";
    // 国际机票预订
    public static final String INTAIR = "intair";
    public static final String INTAIR_BACK_URL = "https://ct.ctrip.com/intl/home?reslang=zh-cn";
    // 商旅首页
    public static final String HOME = "home";
    /**
     * HOME_BACK_URL is the bare host with no path or query, while its siblings carry a language
     * query parameter.
     */
    public static final String HOME_BACK_URL= "https://ct.ctrip.com";
    // 火车票预订
    public static final String TRAIN = "train";
    public static final String TRAIN_BACK_URL= "https://ct.ctrip.com/trainsite/index?language=zh-cn";
    // 国内用车接送
    public static final String CAR = "car";
    // 订单列表
    public static final String ORDERLIST = "orderlist";
    // 用餐接送
    public static final String MEAL = "meal";
    // 出行计划
    public static final String GUIDE = "guide";


    // 同步国内机票订单服务名
    public static final String BEE_SYNCORDER_DOMAIR = "domair.syncorder";
    // 同步国际机票订单服务名
    public static final String BEE_SYNCORDER_INTAIR = "intair.syncorder";
    // 同步火车票订单服务名
    public static final String BEE_SYNCORDER_TRAIN = "train.syncorder";
    // 同步用车接送订单服务名
    public static final String BEE_SYNCORDER_CAR = "car.syncorder";
    // 同步酒店订单服务名
    public static final String BEE_SYNCORDER_HOTEL = "hotel.syncorder";
    // 同步票号服务名
    public static final String BEE_SYNCTICKETINFO = "domair.syncticketinfo";
    // 同步发票服务名
    public static final String BEE_SYNCINVOICEORDER= "invoice.syncinvoice";
    // 国内机票订单
    public static final String BEE_DOMAIR_ORDER= "domairorder";
    // 火车订单
    public static final String BEE_TRAIN_ORDER= "trainorder";
    // 酒店订单
    public static final String BEE_HOTEL_ORDER= "hotelorder";
    // 优途差旅单创建服务名
    public static final String TRIPBILL_CREATEBILL = "errand.createbill";
    // 创建问卷反馈差旅单并匹配差标服务名
    public static final String TRIPBILL_CREATEBILLPOLICY = "errand.createbillwitherrandpolicy";
    // 关闭优途差旅单服务名
    public static final String TRIPBILL_CLOSEBILL = "errand.closebill";
    // 聚合数据appkey
    public static final String JUHE_APPKEY = "YOUR_JUHE_APPKEY";
    /**
     * 聚合天气查询url
     */
    public static final String JUHE_WEATHER_URL = "http://op.juhe.cn/onebox/weather/query";
    /**
     * 新闻API签名
     */
    public static final String SHOWAPI_SIGN = "YOUR_SHOWAPI_SIGN";
    public static final String SHOWAPI_NEWS_URL = "http://route.showapi.com/109-35";
    /**
     * SHOWAPI_APPID and SHOWAPI_SIGN are values in their own right, not names of stored setting
     * slots like the reservedfield constants further down.
     */
    public static final String SHOWAPI_APPID = "YOUR_SHOWAPI_APPID";

    /**
     * 滴滴出行的H5地址（请求后会跳转到不同的dom制定页面）
     */
    public static final String DIDI_CHUXING_URL = "https://common.diditaxi.com.cn/general/webEntry?wx=true&bizid=257&channel=70365";

    /**
     * The keys from here to IS_BUSINESS are parameter names, and both sides of an exchange must
     * use the exact spellings; for example, a destination and its id travel under "to" and "toId".
     */
    public static final String TRIP_START_DATE = "startDate";//标准开始时间
    public static final String TRIP_END_DATE = "endDate";//标准结束时间
    public static final String TRIP_TO = "to";//目的地名字
    public static final String TRIP_FROM = "from";//出差地点名字
    public static final String TRIP_TO_ID = "toId";//目的地id
    public static final String TRIP_FROM_ID = "fromId";//出差地点id
    /**
     * Only the key is defined; nothing here parses or checks the true or false value the comment
     * describes.
     */
    public static final String IS_BUSINESS="isBusiness";// 是否商旅卡trueorfalse


    public static final String APPLY_BILL_NUMBER="applyBillNumber"; //申请单单号

    /**
     * The parameter name for a nested map of URL data; the content stored under it is not defined
     * in this class.
     */
    public static final String URL_DATA_MAP="urlDataMap";

    // 员工编号
    public static final String EMPLOYEE_NUMBER = "employeeNumber";
    // 员工姓名
    public static final String EMPLOYEE_NAME = "employeeName";

    /**
     * 优途出行
     */
    public static final String BEE = "bee";
    /**
     * BEE, UBTRIP and CORP are short lowercase provider identifiers; unlike the invoker class
     * constants near the top they name no class, so nothing in this class ties an identifier to
     * its invoker.
     */
    public static final String UBTRIP = "ubtrip";
    /**
     * A complete service address with host and port, in contrast to the relative paths used by the
     * key/path group further down.
     */
    public static final String UBTRIP_URL = "http://ubtrip.eatuo.com:9096/WebServices/Approval.asmx";
    public static final String UBTRIP_KEY= "YOUR_UBTRIP_KEY";
    public static final String UBTRIP_COMPANYID= "YOUR_UBTRIP_COMPANYID";

    /**
     * The CORP addresses below are absolute and come with no key constants and no map, so callers
     * reach each of them only through its own _URL constant.
     */
    public static final String CORP = "corp";

    // 获取h5地址根据ticket方法
    public static final String CORP_H5_TICKET_URL = "https://ct.ctrip.com/corpservice/authorize/getticket";
    // 获取h5登陆方法
    public static final String CORP_H5_URL = "https://ct.ctrip.com/m/SingleSignOn/H5SignInfo";
    // 获取订阅ticket方法
    public static final String CORP_TICKET_URL = "https://ct.ctrip.com/SwitchAPI/Order/Ticket";
    // 保存推送用户信息
    public static final String CORP_SAVECUST_URL = "https://ct.ctrip.com/corpservice/CorpCustService/SaveCorpCustInfoList";
    // 审批单相关操作
    public static final String CORP_SETAPPROVAL_URL = "https://ct.ctrip.com/switchapi/approval.svc/rest/setapproval";
    // 根据申请单查询出票结果
    public static final String CORP_SEARCHORDER_URL = "https://ct.ctrip.com/switchapi/Order/SearchOrder";
    // 获取酒店已结算订单
    public static final String CORP_SETTLEMENTHLTORDER_URL = "https://ct.ctrip.com/switchapi/SettlementHltOrder/SearchSettlementHltOrderDetail";
    // 机票已结算订单
    public static final String CORP_FLIGHTORDERSETTLEMENT_URL = "https://ct.ctrip.com/switchapi/FlightOrderSettlement/GetCorpAccountFlightOrderSettlements?type=jso";
    // 用车已确认订单
    public static final String CORP_CARORDERSETTLEMENT_URL = "https://ct.ctrip.com/switchapi/CarOrderSettlement/SearchSettlementCarOrderDetail";
    // 火车已结算订单
    public static final String CORP_TRAINORDERSETTLEMENT_URL = "https://ct.ctrip.com/switchapi/SettlementTrainOrder/SearchSettlementTrainOrderDetail";
    // 获取可开票数
    public static final String CORP_GETINVOICEDETAILMONEY_URL = "https://ct.ctrip.com/SwitchApi/CorpSettlement/GetInvoiceDetailMoney";
    // 获取发票头列表
    public static final String CORP_GETINVOICEHEADDETAIL_URL = "https://ct.ctrip.com/SwitchApi/CorpSettlement/GetInvoiceHeadDetail";
    // 提交发票申请
    public static final String CORP_SUBMITINVOICE_URL = "https://ct.ctrip.com/SwitchApi/CorpSettlement/SubmitInvoice";
    // 查询已开发票记录
    public static final String CORP_GETINVOICEDETAIL_URL = "https://ct.ctrip.com/SwitchApi/CorpSettlement/GetInvoiceDetail";
    // 查询国内机票城市基础数据
    public static final String CORP_QUERYCITY_URL = "https://corpsz.ctrip.com/flightBaseData/queryCity";

    // 查询国内酒店国际国内城市基础数据
    public static final String CORP_QUERYHOTELCITY_URL = "https://ct.ctrip.com/corpopenapi/HotelCity/GetCountryCityExtend";
    // 获取国家地区接口
    public static final String CORP_QUERYCOUNTRY_URL = "https://ct.ctrip.com/switchAPI/basedata/v2/getcountry";
    // 增量查城市和机场基础数据接口
    public static final String CORP_QUERYALLCITY_URL = "https://ct.ctrip.com/switchapi/basedata/v2/queryAllPOIInfo";




    /**
     * APPKEY and APPSECURITY are names of stored settings, not the credentials themselves;
     * HT_CORP_CODE and HT_CORP_PD below hold the same two strings and so name the same stored
     * settings.
     */
    public static final String APPKEY = "appkey";//appkey
    public static final String APPSECURITY = "appsecurity";//调用密钥
    public static final String ORATIONID = "orationid";

    /**
     * H5—登陆/供应商、企业信息查询等
     */
    public static final String TRAVELNO1_H5_TICKET_URL = "/api/token/getToken";

    /**
     * 差旅易1
     */
    @Deprecated
    public static final String CHAILVYIHAO = "CHAILVYIHAO";// 差旅易。
    /**
     * The reservedfield names are generic slots whose meaning depends on the provider:
     * "reservedfield1" is the company name here, the PC base address in HT_BASE_URL_PC and the
     * signing key in DIDI_SIGN_KEY, so a slot can only be read correctly once the provider is
     * known.
     */
    public static final String COMPANYNAMEFIELD = "reservedfield1"; //企业名称
    public static final String URLFIELD = "reservedfield2";//地址
    public static final String H5LOGINURLFIELD = "reservedfield3";// reservedfield3 - h5登录地址url
    public static final String SKINIDFIELD = "reservedfield4"; //皮肤ID

    /**
     * reservedfield5 appears only in this group; the later provider groups use reservedfield1 to
     * reservedfield3 at most.
     */
    public static final String SYSTEMIDFIELD = "reservedfield5";//企业分配的系统编码

    /**
     * 添加部门
     */
    public static final String ADDDEPTURLKEY = "adddepturlkey";
    /**
     * Each operation from here to INVOICE_IMAGEINFO_URL is a pair of a lookup key and a relative
     * path, and every such pair is registered in TRAVELNOONEURLMAP, so adding an operation means
     * adding both constants and a put in TRAVELNOONEURLMAPINIT.
     */
    public static final String ADDDEPTURL = "/api/organizationmagmt/adddept";
    public static final String MODIFYDEPTURLKEY = "modifydepturlkey";
    public static final String MODIFYDEPTURL = "/api/organizationmagmt/modifydept";//修改部门
    public static final String DISABLEDEPTURLKEY = "disabledepturlkey";
    public static final String DISABLEDEPTURL = "/api/organizationmagmt/disabledept";//停用部门
    public static final String ENABLEDEPTURLKEY = "enabledepturlkey";
    public static final String ENABLEDEPTURL = "/api/organizationmagmt/enabledept";//启用部门
    public static final String TOKENURLKEY = "tokenurlkey";
    /**
     * TOKENURL has the same value as TRAVELNO1_H5_TICKET_URL above; only TOKENURL is registered in
     * the map, under TOKENURLKEY.
     */
    public static final String TOKENURL = "/api/token/getToken";//获取token

    /**
     * h5登陆
     */
    public static final String H5LOGINKEY = "h5LoginKey";
    /**
     * H5LOGINKEY holds "h5LoginKey", the same string as DIDI_H5LOGINKEY; the two live in different
     * maps, so the same key gives this relative path or an absolute address depending on which map
     * is asked.
     */
    public static final String H5LOGINURL = "/common/Index";//H5跳转地址
    public static final String TICKETLOGINKEY = "ticketLoginKey";
    public static final String TICKETLOGINURL = "/api/sso/ticket";//通过ticket获取session接口
    public static final String SSOLOGINKEY = "ssoLoginKey";
    /**
     * SSOLOGINURL is a different path from H5LOGINURL despite the shared comment, and each is
     * registered under its own key.
     */
    public static final String SSOLOGINURL = "/common/ssoLogin";//H5跳转地址

    /**
     * 添加用户
     */
    public static final String ADDUSERURLKEY = "adduserurlkey";
    public static final String ADDUSERURL = "/api/organizationmagmt/createuser";
    public static final String MODIFYUSERURLKEY = "modifyuserurlkey";
    public static final String MODIFYUSERUR = "/api/organizationmagmt/modifyuser";
    public static final String MODIFYSTAFFURLKEY = "modifystaffurlkey";
    public static final String MODIFYSTAFFURL = "/api/organizationmagmt/modifystaff";

    public static final String ENABLEUSERURLKEY = "enableuserurlkey";
    public static final String ENABLEUSERURL = "/api/organizationmagmt/enableuser";
    public static final String ENABLESTAFFURLKEY = "enablestaffurlkey";
    public static final String ENABLESTAFFURL = "/api/organizationmagmt/enablestaff";
    public static final String DISABLEUSERURLKEY = "disableuserurlkey";
    public static final String DISABLEUSERURL = "/api/organizationmagmt/disableuser";
    public static final String DISABLESTAFFURLKEY = "disablestaffurlkey";
    public static final String DISABLESTAFFURL = "/api/organizationmagmt/disablestaff";
    public static final String STAFFUNIVERSALHANDLEKEY = "staffUniversalHandle";
    /**
     * The value "staffUniversalHandle" keeps camel case while the older keys in this group are all
     * lowercase; map lookups are case-sensitive, so the exact spelling matters.
     */
    public static final String STAFFUNIVERSALHANDLEURL = "/api/organizationmagmt/staffUniversalHandle";//用户启用停用删除通用接口


    /**
     * "addapproval" is lowercase while the update and cancel keys are camel case; because keys
     * must match exactly, callers should pass the constant rather than retype the string.
     */
    public static final String ADDAPPROVALURLKEY = "addapproval";
    public static final String ADDAPPROVALURL = "/api/approval/addApproval";//申请单同步到企业
    public static final String UPDATEAPPROVALSTATUSURLKEY = "updateApprovalStatus";
    public static final String UPDATEAPPROVALSTATUSURL = "/api/approval/updateApprovalStatus";//同步申请单状态
    public static final String CANCELAPPROVALURLKEY = "cancelApproval";
    public static final String CANCELAPPROVALURL = "/api/approval/cancelApproval";//取消申请单同步到企业
    /**
     * ADDCARAPPROVALKEY lacks the URL in its name but is paired and registered like the others.
     */
    public static final String ADDCARAPPROVALKEY = "addCarApproval";
    public static final String ADDCARAPPROVALURL = "/api/approval/addCarApproval";//添加用车申请单同步到企业


    public static final String QUERYORDERBILLURLKEY = "queryorderbillurlkey";
    public static final String QUERYORDERBILLURL = "/api/consumptiondetail/syncPersonConsumptionDetailByModifyTime";// 个人账单获取同步到企业

    public static final String QUERYIMAGEURLKEY = "queryimageurlkey";
    public static final String QUERYIMAGEURL = "/api/consumptiondetail/fetchImageInfoByImageDate";// 按影像日期获取影像接口

    public static final String QUERYIMAGEDETAILURLKEY = "queryimagedetailurlkey";
    public static final String QUERYIMAGEDETAILURL = "/api/consumptiondetail/fetchImageInfoForConsumpDetail";// 通过消费记录获取影像

    public static final String QUERYCHECKINGBILLURLKEY = "querycheckingbillurlkey";
    public static final String QUERYCHECKINGBILLURL = "/api/consumptiondetail/queryBillInfoForOpenPT";//供应商账单查询

    public static final String CONFIRMCHECKINGBILLURLKEY = "confirmcheckingbillurlkey";
    public static final String CONFIRMCHECKINGBILLURL = "/api/consumptiondetail/synchronizedBillStatus";//供应商账单核对结果推送

    public static final String FETCHIMAGEINFOURLKEY = "fetchImageInfo";
    /**
     * Unlike the neighbouring image queries under /api/consumptiondetail, this path sits directly
     * under /api.
     */
    public static final String FETCHIMAGEINFOURL = "/api/fetchImageInfo";// 根据消费记录获取影像

    /*
     *  查询消费明细的单据接口
     */
    public static final String QUERY_CHECKINGDETAIL_BILL_URL_KEY = "querycheckingdetailbillurlkey";
    public static final String QUERY_CHECKINGDETIAL_BILL_URL = "/api/consumptiondetail/syncPersonConsumptionDetailsByBillNo";

    /**
     * 用餐—单据同步 同步申请单给企业
     */
    public static final String ADD_MEAL_APPROVAL = "addMealApproval";
    /**
     * ADD_MEAL_APPROVAL has no KEY suffix, yet it serves as the map key for ADD_MEAL_APPROVAL_URL.
     */
    public static final String ADD_MEAL_APPROVAL_URL = "/api/approval/addMealApproval";

    /**
     * 查询行程单
     */
    public static final String ITINERARY_IMAGEINFO_KEY = "queryItineraryImageInfoByBillNo";
    /**
     * The itinerary, train and invoice image queries share one pattern: the key equals the last
     * path segment, so "queryItineraryImageInfoByBillNo" maps to a path ending in that same word.
     */
    public static final String ITINERARY_IMAGEINFO_URL = "/api/consumptiondetail/queryItineraryImageInfoByBillNo";

    /**
     * 查询车票信息
     */
    public static final String TRAIN_IMAGEINFO_KEY = "queryTrainImageInfoByBillNo";
    public static final String TRAIN_IMAGEINFO_URL = "/api/consumptiondetail/queryTrainImageInfoByBillNo";

    /**
     * 查询发票信息
     */
    public static final String INVOICE_IMAGEINFO_KEY = "queryInvoiceImageInfoByBillNo";
    public static final String INVOICE_IMAGEINFO_URL = "/api/consumptiondetail/queryInvoiceImageInfoByBillNo";

    // 差旅易接口key与地址对照
    public static final Map<String, String> TRAVELNOONEURLMAP = Collections.unmodifiableMap(TRAVELNOONEURLMAPINIT());

    /**
     * Builds the mutable map that TRAVELNOONEURLMAP wraps; it runs once during class
     * initialization, and callers only ever get the read-only wrapper. It registers 31 distinct
     * key/path pairs. HashMap rounds the capacity of 20 up to 32 buckets with a resize threshold
     * of 24, so the table grows once while filling, which affects only allocation. The values
     * begin with a slash and have no host, so a request needs a base address in front of them.
     */
    private static Map<String, String> TRAVELNOONEURLMAPINIT() {
        // The constants read here are compile-time constants and are inlined, so they are ready
        // even though this runs while static fields are still being initialized; a key or path
        // computed at run time and declared below the map field would still be null at this point.
        Map<String, String> temp = new HashMap<>(20);
        temp.put(ADDDEPTURLKEY, ADDDEPTURL);
        temp.put(MODIFYDEPTURLKEY, MODIFYDEPTURL);
        temp.put(DISABLEDEPTURLKEY, DISABLEDEPTURL);
        temp.put(ENABLEDEPTURLKEY, ENABLEDEPTURL);
        temp.put(TOKENURLKEY, TOKENURL);
        temp.put(H5LOGINKEY, H5LOGINURL);
        temp.put(SSOLOGINKEY, SSOLOGINURL);
        temp.put(ADDUSERURLKEY, ADDUSERURL);
        temp.put(MODIFYUSERURLKEY, MODIFYUSERUR);
        temp.put(MODIFYSTAFFURLKEY, MODIFYSTAFFURL);
        temp.put(ENABLEUSERURLKEY, ENABLEUSERURL);
        temp.put(ENABLESTAFFURLKEY, ENABLESTAFFURL);
        temp.put(DISABLEUSERURLKEY, DISABLEUSERURL);
        temp.put(DISABLESTAFFURLKEY, DISABLESTAFFURL);
        temp.put(ADDAPPROVALURLKEY, ADDAPPROVALURL);
        temp.put(TICKETLOGINKEY, TICKETLOGINURL);
        temp.put(UPDATEAPPROVALSTATUSURLKEY, UPDATEAPPROVALSTATUSURL);
        temp.put(QUERYORDERBILLURLKEY, QUERYORDERBILLURL);
        temp.put(CANCELAPPROVALURLKEY, CANCELAPPROVALURL);
        temp.put(QUERYCHECKINGBILLURLKEY, QUERYCHECKINGBILLURL);
        temp.put(CONFIRMCHECKINGBILLURLKEY, CONFIRMCHECKINGBILLURL);
        temp.put(QUERYIMAGEURLKEY, QUERYIMAGEURL);
        temp.put(QUERYIMAGEDETAILURLKEY, QUERYIMAGEDETAILURL);
        temp.put(ADDCARAPPROVALKEY, ADDCARAPPROVALURL);
        temp.put(STAFFUNIVERSALHANDLEKEY, STAFFUNIVERSALHANDLEURL);
        temp.put(FETCHIMAGEINFOURLKEY, FETCHIMAGEINFOURL);
        temp.put(QUERY_CHECKINGDETAIL_BILL_URL_KEY, QUERY_CHECKINGDETIAL_BILL_URL);
        temp.put(ADD_MEAL_APPROVAL, ADD_MEAL_APPROVAL_URL);

        temp.put(ITINERARY_IMAGEINFO_KEY, ITINERARY_IMAGEINFO_URL);
        temp.put(TRAIN_IMAGEINFO_KEY, TRAIN_IMAGEINFO_URL);
        // Keys must stay distinct: a second put with an existing key replaces the earlier path
        // silently, and the map keeps only the last one.
        temp.put(INVOICE_IMAGEINFO_KEY, INVOICE_IMAGEINFO_URL);

        // Returned unwrapped; the Collections.unmodifiableMap call at the field makes later put or
        // remove calls throw UnsupportedOperationException, while get on an unregistered key
        // returns null.
        return temp;
    }

    /**
     * 优途-企业类型
     */
    public static final String TTRIP_INT_HOTEL = "4";// 国际酒店
    /**
     * The type codes are strings, so they must be compared with equals and not as numbers; the two
     * meal codes "11" and "15" are two characters long, unlike the single-digit ones.
     */
    public static final String TTRIP_DOM_HOTEL = "3";// 国内酒店
    public static final String TTRIP_DOM_AIR   = "1";// 国内机票
    public static final String TTRIP_INT_AIR   = "2";// 国际机票
    public static final String TTRIP_TRAIN    = "5";// 火车票
    public static final String TTRIP_CAR = "6";// 用车接送
    public static final String TTRIP_MEAL_WAIMAI    = "11";// 用餐接送 - 外卖
    public static final String TTRIP_MEAL_DAODDIAN    = "15";// 用餐接送 - 到店就餐

    // 携程BUSINESSTYPE（业务类型）
    public static final String CTRIP_BUSINESSTYPE_PLANE    = "PLANE";// 机票
    /**
     * These values are uppercase, while the business type values near the top are lowercase
     * ("HOTEL" here, "hotel" there); String.equals is case-sensitive, so the two sets never match
     * each other.
     */
    public static final String CTRIP_BUSINESSTYPE_HOTEL    = "HOTEL";// 酒店
    public static final String CTRIP_BUSINESSTYPE_CAR	   = "CAR";// 用车
    public static final String CTRIP_BUSINESSTYPE_TRAIN    = "TRAIN";// 火车票

    /**
     * 环天-常量参数
     */
    public static final String HT_CORP_CODE = "appkey";    // 企业主键
    /**
     * HT_CORP_CODE and HT_CORP_PD repeat the strings of APPKEY and APPSECURITY, so they name the
     * same stored settings under provider-specific constant names.
     */
    public static final String HT_CORP_PD = "appsecurity"; // 企业密钥
    public static final String HT_BASE_URL_PC = "reservedfield1";// pc端基地址 ，m端登陆等接口统一用m端地址
    public static final String HT_BASE_URL_MOBILE = "reservedfield2";// mobile端基地址
    /**
     * HT_VERSION is a literal value, not the name of a stored slot like the other HT_ constants,
     * so it is used as it stands.
     */
    public static final String HT_VERSION = "3.0";// 版本
    public static final String HT_LANG = "reservedfield3";// 语言

    /**
     * 滴滴
     */
    // 获取access_token时需要赋默认值"client_credentials"
    public static final String DIDI_GRANT_TYPE = "client_credentials";
    // 用于签名sign加密的密钥
    public static final String DIDI_SIGN_KEY = "reservedfield1";
    // 个人中心，需要记录一个通用的合法手机号码关联到其账号，用于企业版APP单点登录
    public static final String DIDI_PHONE = "reservedfield2";

    // OAuth2授权
    public static final String DIDI_AUTHORIZEKEY = "authorizeKey";
    /**
     * From here on, each operation is a key paired with a full https address rather than a
     * relative path, and every such pair is registered in DIDIURLMAP below.
     */
    public static final String DIDI_AUTHORIZEURL = "https://api.es.xiaojukeji.com/river/Auth/authorize";
    // 添加预算中心
    public static final String DIDI_BUDGETCENTERADDKEY = "BudgetCenterAddKey";
    public static final String DIDI_BUDGETCENTERADDURL = "https://api.es.xiaojukeji.com/river/BudgetCenter/add";
    // 编辑预算中心
    public static final String DIDI_BUDGETCENTEREDITKEY = "BudgetCenterEditKey";
    public static final String DIDI_BUDGETCENTEREDITURL = "https://api.es.xiaojukeji.com/river/BudgetCenter/edit";
    // 添加成员信息
    public static final String DIDI_MEMBERSINGLKEY = "memberSingleKey";
    public static final String DIDI_MEMBERSINGLURL = "https://api.es.xiaojukeji.com/river/Member/single";
    // 编辑成员信息
    public static final String DIDI_MEMBEREDITKEY = "memberEditKey";
    public static final String DIDI_MEMBEREDITURL = "https://api.es.xiaojukeji.com/river/Member/edit";
    // 删除成员
    public static final String DIDI_MEMBERDELKEY = "memberDelKey";
    public static final String DIDI_MEMBERDELURL = "https://api.es.xiaojukeji.com/river/Member/del";
    // 获取成员列表
    public static final String DIDI_MEMBERGETKEY = "memberGetKey";
    public static final String DIDI_MEMBERGETURL = "https://api.es.xiaojukeji.com/river/Member/get";

    // 信息服务-获取用车规则列表
    public static final String DIDI_REGULATIONKEY = "regulationGetKey";
    public static final String DIDI_REGULATIONURL = "https://api.es.xiaojukeji.com/river/Regulation/get";

    // 获取规定详细信息
    public static final String DIDI_DETAIL_REGULATIONKEY = "detailRegulationGetKey";
    /**
     * DIDI_REGULATION_DETAIL_URL breaks the KEY/URL naming of its neighbours, but it is still
     * registered under DIDI_DETAIL_REGULATIONKEY.
     */
    public static final String DIDI_REGULATION_DETAIL_URL = "https://api.es.xiaojukeji.com/river/Regulation/detail";

    // 单点登陆-生成单点登录信息
    public static final String DIDI_GETLOGINENCRYPTSTRKEY = "getLoginEncryptKey";
    public static final String DIDI_GETLOGINENCRYPTSTRURL = "https://api.es.xiaojukeji.com/river/Login/getLoginEncryptStr";
    // 单点登陆-生成免登录链接
    public static final String DIDI_GRANTLOGINENCRYPTSTRKEY = "grantLoginEncryptKey";
    /**
     * This points at a different operation from DIDI_GETLOGINENCRYPTSTRURL despite the similar
     * constant name; both are registered, under separate keys.
     */
    public static final String DIDI_GRANTLOGINENCRYPTSTRURL = "https://api.es.xiaojukeji.com/river/Login/getUserSSO";

    // 单点免登
    public static final String DIDI_H5LOGINKEY = "h5LoginKey";
    /**
     * This page is on a different host from the API calls around it, so a change to the API host
     * does not carry over to it.
     */
    public static final String DIDI_H5LOGINURL = "https://open.es.xiaojukeji.com/webapp/feESWebappLogin/index";

    // 获取城市
    public static final String DIDI_CITYKEY = "cityKey";
    public static final String DIDI_CITYURL = "https://api.es.xiaojukeji.com/river/City/get";

    // 添加审批单
    public static final String DIDI_APPROVALADDKEY = "approvalAddKey";
    public static final String DIDI_APPROVALADDURL = "https://api.es.xiaojukeji.com/river/Approval/create";
    // 更新审批单
    public static final String DIDI_APPROVALUPDATE_KEY = "approvalUpdateKey";
    public static final String DIDI_APPROVALUPDATE_URL = "https://api.es.xiaojukeji.com/river/Approval/update";

    // 取消审批单
    public static final String DIDI_APPROVALCANCELKEY = "approvalCancelKey";
    public static final String DIDI_APPROVALCANCELURL = "https://api.es.xiaojukeji.com/river/Approval/cancel";

    // 获取订单列表
    public static final String DIDI_ORDERGETKEY = "orderGetKey";
    public static final String DIDI_ORDERGETURL = "https://api.es.xiaojukeji.com/river/Order/get";

    // 获取单个订单详情
    public static final String DIDI_ORDERDETAILKEY = "orderDetailKey";
    public static final String DIDI_ORDERDETAILURL = "https://api.es.xiaojukeji.com/river/Order/detail";

    // 开放授权-获取Token
    public static final String DIDI_OPENAUTHTOKENKEY = "openAuthTokenKey";
    /**
     * The two openauth addresses use a different path prefix from the river calls, so they cannot
     * be built from the same base.
     */
    public static final String DIDI_OPENAUTHTOKENURL = "https://api.es.xiaojukeji.com/openauth/Service/getToken" ;

    // 开放授权-单点登录跳转页
    public static final String DIDI_OPENAUTHLOGINKEY = "openAuthLoginKey";
    public static final String DIDI_OPENAUTHLOGINURL = "https://api.es.xiaojukeji.com/openauth/Platform/index";

    // 获取是否授权信息
    public static final String DIDI_GETAUTHSTATUSKEY = "getAuthStatusKey";
    public static final String DIDI_GETAUTHSTATUSURL = "https://api.es.xiaojukeji.com/river/Company/getAuthStatus";

    // 信息推送-获取发票账单
    public static final String DIDI_BILLLISTGETKEY = "billListGetKey";
    public static final String DIDI_BILLLISTGETURL = "https://api.es.xiaojukeji.com/river/Bill/get";

    // 获取发票账单结构
    public static final String DIDI_BILLSTRUCTRUEKEY = "getBillStructure";
    /**
     * The key value "getBillStructure" has no Key suffix, unlike the other keys in this group, but
     * it is registered the same way.
     */
    public static final String DIDI_BILLSTRUCTRUEURL = "https://api.es.xiaojukeji.com/river/Bill/getBillStructure";

    // 获取发票本月账单汇总
    public static final String DIDI_BILLSUMMARYGETKEY = "billSummaryGetKey";
    public static final String DIDI_BILLSUMMARYGETURL = "https://api.es.xiaojukeji.com/river/Bill/summary";

    // 获取发票本月账单详情
    public static final String DIDI_BILLDETAILGETKEY = "billDetailGetKey";
    public static final String DIDI_BILLDETAILGETURL = "https://api.es.xiaojukeji.com/river/Bill/detail";

    // 获取账单交易记录
    public static final String DIDI_TRANSACTIONDETAILKEY = "transactionDetailKey";
    public static final String DIDI_TRANSACTIONDETAILURL = "https://api.es.xiaojukeji.com/river/Bill/transactionDetail";

    // 账单核对通过接口
    public static final String DIDI_BILLCONFIRMKEY = "billConfirmKey";
    public static final String DIDI_BILLCONFIRMURL = "https://api.es.xiaojukeji.com/river/Bill/confirm";

    // 生成新发票
    public static final String DIDI_INVOICECHARGEKEY = "invoiceChargeKey";
    public static final String DIDI_INVOICECHARGEURL = "https://api.es.xiaojukeji.com/river/Invoice/charge";

    // 获取已开发票列表
    public static final String DIDI_INVOICECNOGETKEY = "invoiceNoGetKey";
    public static final String DIDI_INVOICECNOGETURL = "https://api.es.xiaojukeji.com/river/Invoice/get";

    // 下载已开具发票PDF文件
    public static final String DIDI_INVOICEDOWNLOADKEY = "invoiceDownLoadKey";
    public static final String DIDI_INVOICEDOWNLOADURL = "https://api.es.xiaojukeji.com/river/Invoice/download";

    /*
     * 滴滴地址
     */
    public static final Map<String,String> DIDIURLMAP = Collections.unmodifiableMap(DIDIURLMAPINIT());

    /**
     * Builds the map wrapped by DIDIURLMAP in the same way as TRAVELNOONEURLMAPINIT, once during
     * class initialization. It registers 30 distinct keys, each mapped to an absolute address, so
     * a looked-up value can be used without joining a base. The capacity of 20 becomes 32 buckets
     * with a threshold of 24, so the table grows once while filling.
     */
    private static Map<String, String> DIDIURLMAPINIT() {
        Map<String, String> temp = new HashMap<>(20);
        temp.put(DIDI_AUTHORIZEKEY, DIDI_AUTHORIZEURL);
        temp.put(DIDI_BUDGETCENTERADDKEY, DIDI_BUDGETCENTERADDURL);
        temp.put(DIDI_BUDGETCENTEREDITKEY, DIDI_BUDGETCENTEREDITURL);
        temp.put(DIDI_MEMBERSINGLKEY, DIDI_MEMBERSINGLURL);
        temp.put(DIDI_MEMBEREDITKEY, DIDI_MEMBEREDITURL);
        temp.put(DIDI_MEMBERDELKEY, DIDI_MEMBERDELURL);
        temp.put(DIDI_MEMBERGETKEY, DIDI_MEMBERGETURL);
        temp.put(DIDI_REGULATIONKEY, DIDI_REGULATIONURL);
        temp.put(DIDI_GETLOGINENCRYPTSTRKEY, DIDI_GETLOGINENCRYPTSTRURL);
        temp.put(DIDI_H5LOGINKEY, DIDI_H5LOGINURL);
        temp.put(DIDI_CITYKEY, DIDI_CITYURL);
        temp.put(DIDI_APPROVALADDKEY, DIDI_APPROVALADDURL);
        temp.put(DIDI_APPROVALCANCELKEY, DIDI_APPROVALCANCELURL);
        temp.put(DIDI_ORDERGETKEY, DIDI_ORDERGETURL);
        temp.put(DIDI_ORDERDETAILKEY, DIDI_ORDERDETAILURL);
        temp.put(DIDI_OPENAUTHTOKENKEY, DIDI_OPENAUTHTOKENURL);
        temp.put(DIDI_OPENAUTHLOGINKEY, DIDI_OPENAUTHLOGINURL);
        temp.put(DIDI_GETAUTHSTATUSKEY, DIDI_GETAUTHSTATUSURL);
        temp.put(DIDI_BILLLISTGETKEY, DIDI_BILLLISTGETURL);
        temp.put(DIDI_BILLSUMMARYGETKEY, DIDI_BILLSUMMARYGETURL);
        temp.put(DIDI_BILLDETAILGETKEY, DIDI_BILLDETAILGETURL);
        temp.put(DIDI_TRANSACTIONDETAILKEY, DIDI_TRANSACTIONDETAILURL);
        temp.put(DIDI_BILLCONFIRMKEY, DIDI_BILLCONFIRMURL);
        temp.put(DIDI_INVOICECHARGEKEY, DIDI_INVOICECHARGEURL);
        temp.put(DIDI_INVOICECNOGETKEY, DIDI_INVOICECNOGETURL);
        temp.put(DIDI_INVOICEDOWNLOADKEY, DIDI_INVOICEDOWNLOADURL);
        temp.put(DIDI_BILLSTRUCTRUEKEY,DIDI_BILLSTRUCTRUEURL);
        temp.put(DIDI_DETAIL_REGULATIONKEY,DIDI_REGULATION_DETAIL_URL);
        temp.put(DIDI_APPROVALUPDATE_KEY,DIDI_APPROVALUPDATE_URL);
        temp.put(DIDI_GRANTLOGINENCRYPTSTRKEY,DIDI_GRANTLOGINENCRYPTSTRURL);

        // As with the other map builder, this map is only reachable through its unmodifiable
        // wrapper, and an unknown key yields null.
        return temp;
    }

    /**
     * 美团-接口地址-key
     */
    public static final String MEITUAN_SYNC_USER_KEY = "syncUser";
    /**
     * An operation here can have up to three constants: a map key, a path and a dotted method
     * name. Only some paths are registered in MEI_TUAN_MAP, so MEITUAN_SYNC_ORG_SAVE,
     * MEITUAN_SYNC_BILL_URL and MEITUAN_ORDER_DETAIL_QUERY_URL are reachable only through their
     * constants.
     */
    public static final String MEITUAN_SYNC_USER = "/staff/batch/save";
    public static final String MEITUAN_SYNC_USER_METHOD = "staff.batch.save";// 保存员工信息
    public static final String MEITUAN_SYNC_ORG_KEY = "syncOrg";
    public static final String MEITUAN_SYNC_ORG = "/ent/org/add";
    public static final String MEITUAN_SYNC_ORG_SAVE = "/ent/org/save";
    public static final String MEITUAN_SYNC_ORG_SAVE_METHOD = "ent.org.save";// 同步组织架构信息
    /**
     * For the staff and org pairs, the dotted method name mirrors the path with dots in place of
     * slashes; for example, "ent.org.add" goes with "/ent/org/add" and "ent.org.save" with
     * "/ent/org/save".
     */
    public static final String MEITUAN_SYNC_ORG_METHOD = "ent.org.add";// 同步企业组织信息，企业的所有部门和部门负责人
    public static final String MEITUAN_SYNC_BILL_METHOD = "repast.apply.sync";// 同步用餐申请单
    public static final String MEITUAN_SYNC_BILL_URL = "/repast/apply/sync";

    public static final String MEITUAN_ORDER_LIST_QUERY_METHOD = "order.list.query";    // 订单列表查询
    /**
     * The order query pairs do not follow that mirroring: "order.list.query" goes with
     * "/queryOrderList".
     */
    public static final String MEITUAN_ORDER_LIST_QUERY_URL = "/queryOrderList";    // 订单列表查询接口URL
    public static final String MEITUAN_ORDER_DETAIL_QUERY_METHOD = "order.detail.query";    // 订单详情查询
    public static final String MEITUAN_ORDER_DETAIL_QUERY_URL = "/queryOrderDetail";    // 订单详情查询接口URL

    /**
     * 美团-接口地址-value
     */
    public static final Map<String,String> MEI_TUAN_MAP = Collections.unmodifiableMap(MEI_TUAN_MAP_INIT());
    /**
     * Registers three entries: the first two are keyed by *_KEY constants, but the third is keyed
     * by the dotted method name MEITUAN_ORDER_LIST_QUERY_METHOD, so a lookup of the order list
     * path must pass "order.list.query". A capacity of 16 is ample for three entries, so no resize
     * happens.
     */
    private static Map<String, String> MEI_TUAN_MAP_INIT() {
        Map<String, String> temp = new HashMap<>(16);
        temp.put(MEITUAN_SYNC_USER_KEY, MEITUAN_SYNC_USER);
        temp.put(MEITUAN_SYNC_ORG_KEY, MEITUAN_SYNC_ORG);
        temp.put(MEITUAN_ORDER_LIST_QUERY_METHOD, MEITUAN_ORDER_LIST_QUERY_URL);
        return temp;
    }

    /**
     * A value rather than a key or an address; any comparison sees its exact spelling, not the
     * constant name.
     */
    public static final String MEITUAN_DINNER = "dinnner";// 用餐


    /**
     * Private and empty, so the class cannot be instantiated from outside, and all of its members
     * are reached statically.
     */
    private ExternalConstants() {
    }
}
