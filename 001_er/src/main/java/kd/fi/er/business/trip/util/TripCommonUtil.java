/*
 * Static helpers for the travel-supplier integration. They read supplier records (er_biz_info,
 * er_biz_info_plugin, er_trip_fieldmapping), mostly through cached loads. They route sync and
 * login requests either to an ITripService fetched from TripServiceFactory by service name, or to
 * field-mapping plugins run by TripClassUtil. Supplier enum names map to service names through
 * standTripName, which a static block fills once and reqPush reads. Form helpers combine each
 * supplier's enable flag with the current user's function permissions to hide supplier panels and
 * pick the active tab. The rest covers MQ pushes, date conversion, property-path lookup and a
 * filter that clears flattened JSON array elements failing bracketed and/or conditions.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.formula.VarValueParser;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.messagepublish.ErMessagePublisher;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.mq.TripSyncMqConstants;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang.StringUtils;

/**
 * 商旅集成公共类
 */
public class TripCommonUtil {
    private static final Log logger = LogFactory.getLog(TripCommonUtil.class);

    /**
     * Cache region for getDValueByfield. Each entry in it is keyed by entity name plus "_" plus
     * billno, so every lookup for one bill through ActionLocalCache reuses one expression context.
     */
    public static final String BILL_DYNAMIC_OBJECT_BILLNO = "kd.fi.er.business.trip.util.TripCommonUtil.getDValueByfield.REQ_BILL_DYNAMIC_OBJECT_BILLNO";

    /**
     * 禁用接口交互
     */
    public static final String disableInvoke = "disableInvoke";
    /**
     * 接口交互类型
     */
    public static final String orgInvoke = "orgInvoke";
    /**
     * Invoke-type keys used as invokeClassMap keys. userInvoke is also appended to a supplier name
     * to form the er_tripsync_setting number read by checkUserSync, for example
     * XIECHENG_userInvoke.
     */
    public static final String userInvoke = "userInvoke";
    public static final String tripReqBillInvoke = "tripReqBillInvoke";
    public static final String dailyVehicleBillInvoke = "dailyVehicleBillInvoke";
    public static final String loginInvoke = "loginInvoke";
    public static final String orderInvoke = "orderInvoke";
    public static final String imageInvoke = "imageInvoke";
    public static final String checkingInvoke = "checkingInvoke";
    public static final String invoiceSendInvoke = "invoiceSendInvoke";
    public static final String invoiceReceiveInvoke = "invoiceReceiveInvoke";
    public static final String mealApplicationBillInvoke = "mealApplicationBillInvoke";
    /**
     * Maps an invoke-type key to its display label and is filled once by the static block below.
     * It is a public mutable HashMap, and two of its keys are literal strings with no matching
     * constant.
     */
    public static final Map<String,String> invokeClassMap = new HashMap<>();
    static {
        invokeClassMap.put(orgInvoke,"组织");
        invokeClassMap.put(userInvoke,"人员");
        invokeClassMap.put(tripReqBillInvoke,"出差申请单");
        invokeClassMap.put(dailyVehicleBillInvoke,"用车申请单");
        invokeClassMap.put(loginInvoke,"登录");
        invokeClassMap.put(orderInvoke,"订单");
        invokeClassMap.put(imageInvoke,"影像信息");
        invokeClassMap.put(checkingInvoke,"结算单");
        invokeClassMap.put(invoiceSendInvoke,"开票申请");
        invokeClassMap.put(invoiceReceiveInvoke,"发票接收");
        invokeClassMap.put(mealApplicationBillInvoke,"用餐申请单");
        invokeClassMap.put("tripCityInvoke","城市更新");
        invokeClassMap.put("tripCarRegulationInvoke","出差用车制度");
    }
    //差旅申请单不需要复制字段
    public static final List<String> NotCopyField = Collections.unmodifiableList(Lists.newArrayList("id","createtime","creator","auditor"));

    /**
     * Each *Name constant is a service name passed to TripServiceFactory.getTripService and is
     * also a key of standTripSrevice. Each *Class constant is the fully qualified class registered
     * for that name.
     */
    public static final String CTripName = "CTripService";
    public static final String CTripClass = "kd.fi.er.business.trip.supplier.ctrip.CTripService";
    public static final String ETripName = "ETripService";
    public static final String ETripClass ="kd.fi.er.business.trip.supplier.zte.ETripService";
    //差旅壹号
    public static final String TTripName = "TTripService";
    public static final String TTripClass ="kd.fi.er.business.trip.supplier.travelno1.TTripService";

    public static final String DiDiTripName = "DiDiTripService";
    public static final String DiDiTripClass ="kd.fi.er.business.trip.supplier.didi.DiDiTripService";

    public static final String MeiTuanTripName = "MeiTuanTripService";
    public static final String MeiTuanTripClass ="kd.fi.er.business.trip.supplier.meituan.MeiTuanTripService";

    /** 标准商旅服务映射 */
    private static final Map<String,String> standTripSrevice = new HashMap<String,String>();
    /**
     * Maps a supplier enum name to a service name. reqPush looks a supplier up here and hands the
     * result to TripServiceFactory, so a supplier missing from this map reaches the factory as a
     * null name.
     */
    private static final Map<String,String> standTripName = new HashMap<String,String>();

    static {
        // Runs once at class load and registers five services. getStandtripsrevice and
        // getStandtripname return these same map instances, so a change made through either getter
        // is seen by every later caller.
        standTripSrevice.put(CTripName, CTripClass);
        standTripSrevice.put(ETripName, ETripClass);
        standTripSrevice.put(TTripName, TTripClass);
        standTripSrevice.put(DiDiTripName, DiDiTripClass);
        standTripSrevice.put(MeiTuanTripName, MeiTuanTripClass);
        standTripName.put(Supplier.XIECHENG.name(), CTripName);
        standTripName.put(Supplier.ZHONGXING.name(), ETripName);
        standTripName.put(Supplier.CHAILVYIHAO.name(), TTripName);
        standTripName.put(Supplier.DIDI.name(), DiDiTripName);
        standTripName.put(Supplier.MEITUAN.name(), MeiTuanTripName);
    }

    /**
     * TABAP is the tab control that controlBusinessTrealPanleHiding activates. MOBILEFORM is
     * compared with the form's model type to select the combined mobile visibility rules in
     * setTirpFlexVisible.
     */
    public static final String TABAP = "tabap";
    public static final String MOBILEFORM = "mobileform";

    /**
     * Loads one er_biz_info record by number, with the listed fields, from cache. It then turns
     * the record into a plain map by serializing it to JSON and parsing it back. Returns null when
     * no record matches, so callers such as getTravelNoOneApiUrl and validateBizInfo test for null
     * first. The cast to Map<String,String> is unchecked, so the map holds whatever value types
     * the JSON round trip yields.
     */
    public static Map<String,String> getTripServiceInfo(String number){
        QFilter filter = new QFilter("number", QCP.equals,number);
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = "appkey,name,appsecurity,orationid,reservedfield1,reservedfield2,reservedfield3,reservedfield4,reservedfield5,setcostorg,syncreqbillsettleorg";
        DynamicObject cacheObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info",selectProperties, qFilters);
        if(cacheObject != null){
            Map<String,String> returnMap = new HashMap<String,String>();
            String  json = SerializationUtils.toJsonString(cacheObject);
            returnMap = (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
            return returnMap;
        }
        return null;
    }
    /**
     * Batch form of the lookup: one in-filter on number, returning the map produced by
     * loadFromCache. Numbers with no record simply have no entry.
     */
    public static Map<Object, DynamicObject> getTripServiceInfoDOMap(Set<String> numbers){
        QFilter filter = new QFilter("number", QCP.in,numbers);
        QFilter[] qFilters = new QFilter[] {filter};
        return BusinessDataServiceHelper.loadFromCache("er_biz_info",qFilters);
    }
    /**
     * Returns the er_biz_info_plugin header for the number, or null, without reading its entry
     * rows.
     */
    public static DynamicObject getTripServicePluginInfo(String number){
        QFilter filter = new QFilter("number", QCP.equals,number);
        QFilter[] qFilters = new QFilter[] {filter};
        return BusinessDataServiceHelper.loadSingleFromCache("er_biz_info_plugin",qFilters);
    }

    /**
     * Treats the service name as the plugin record number and returns the function-to-class map
     * built below.
     */
    public static Map<String,String> initExtInvokeMap(String tripName){
        return getTripServicePluginDetailInfo(tripName);
    }

    /**
     * Builds a function-to-class-path map from the plugin record's entryentity rows. A row counts
     * only when function and classpath are non-blank and enable is true. The class path is
     * trimmed, and a repeated function keeps the last row. Example: rows (A, " x.Y ", true) and
     * (B, "", true) give {A=x.Y}. A missing record or an empty entry list yields an empty map,
     * never null.
     */
    public static Map<String,String> getTripServicePluginDetailInfo(String number){
        QFilter filter = new QFilter("number", QCP.equals,number);
        QFilter[] qFilters = new QFilter[] {filter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info_plugin",qFilters);
        Map<String,String> pluginMap =  new HashMap<String,String>();
        if(dynamicObject == null ){
            return pluginMap;
        }
        DynamicObjectCollection pluginDetails = dynamicObject.getDynamicObjectCollection("entryentity");
        if(pluginDetails == null || pluginDetails.size() < 1){
            return pluginMap;
        }
        for(DynamicObject pluginDetail : pluginDetails){
            String function = pluginDetail.getString("function");
            String classpath = pluginDetail.getString("classpath");
            boolean enable = pluginDetail.getBoolean("enable");
            if(StringUtils.isNotBlank(function) && StringUtils.isNotBlank(classpath) && enable){
                pluginMap.put(function,classpath.trim());
            }
        }
        return pluginMap;
    }

    /**
     * 判断某个服务是否实现了某个插件
     * @param number
     * @param function
     * @return
     */
    public static Boolean existsTripServicePlugin(String number, String function){
        // Filters on the header number and on any entry row's function in one query, so TRUE means
        // at least one row of that record names the function. Unlike
        // getTripServicePluginDetailInfo, this filter does not include the row's enable flag.
        QFilter numberFilter = new QFilter("number", QCP.equals,number);
        QFilter functionFilter = new QFilter("entryentity.function",QCP.equals, function);
        QFilter[] qFilters = new QFilter[] {numberFilter,functionFilter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info_plugin",qFilters);
        if(dynamicObject == null){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Resolves an order number to the order bill id with queryOne on the given form. When nothing
     * matches, it shows a localized tip and stops. Otherwise it opens that bill read-only in a new
     * main tab.
     */
    public static void openOrderBill(String ordernum,String formNumber, IFormView view) {
        logger.info(String.format("商旅集成,差旅报销单的订单超链接点击。订单号: %s, 订单元数据: %s", ordernum, formNumber));
        QFilter[] filters = new QFilter[]{new QFilter("ordernum","=", ordernum)};
        DynamicObject trueOrderBill = QueryServiceHelper.queryOne(formNumber, "id", filters);
        if (trueOrderBill == null){
            String tips = ResManager.loadKDString("该订单不存在!", "TripReimBillOrderEdit_2", "fi-er-formplugin");
            view.showTipNotification(tips);
            return;
        }

        long trueOrderBillId = trueOrderBill.getLong("id");
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(formNumber);
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.setPkId(trueOrderBillId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens with rights already granted and passes checkRightAppId "tra" as a custom parameter
        // for the opened form to read.
        billShowParameter.setHasRight(true);
        billShowParameter.setCustomParam("checkRightAppId", "tra");
        view.showForm(billShowParameter);
    }

    /**
     * 商旅同步申请单状态
     * @param billno 申请单编号
     * @param billId 申请单ID
     * @param server 服务商
     * @param status 1通过，2驳回
     * @return
     */
    public static boolean reqPush(String billno,String billId,String server,String status){
        // Only Supplier.XIECHENG has two routes. When its plugin record lists tripReqBillInvoke,
        // the service syncs directly. Otherwise the field-mapping route through invoke runs first,
        // and the service sync runs only if the first returned result lacks success TRUE. Every
        // other supplier goes straight to the service named in standTripName.
        if(server.equals(Supplier.XIECHENG.name()) ){
            //使用新增的字段映射进行
            if(existsTripServicePlugin(server, TripCommonUtil.tripReqBillInvoke)){
                String tripServiceName = TripCommonUtil.getStandtripname().get(server) ;
                ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                iTripService.synReqbillToTrip(billId, String.valueOf(status));
            }else {
                //没有使用新的字段映射则，使用老的同步
                // 只有携程进行增加配置查询
                Map<String, Object> params = new HashMap<String, Object>(2);
                // The field-mapping route uses its own status codes: an approval status of "2" is
                // sent as "0", and any other value is sent as "1".
                params.put("status", "1");
                if (status.equals("2")) {
                    params.put("status", "0");
                }
                params.put("billno", billno);
                // Passes a null synctype and a null number, so every enabled mapping for this
                // server and function runs, in numeric synctype order.
                Object list = TripCommonUtil.invoke(server, "er_tripreqbill", null, null, params);
                // invoke returns a single map rather than a list when it meets a disabled mapping
                // or a malformed plugin string. That result fails this check, so neither the
                // success test nor the service sync below runs.
                if (null != list && list instanceof List) {
                    List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
                    // When invoke finds no mapping, it returns a one-element list with success
                    // FALSE, which sends control to the service sync below.
                    Map<String, Object> result = ls.get(0);
                    if (null != result && ((Boolean) result.getOrDefault("success", Boolean.FALSE)).booleanValue()) {
                    } else {
                        String tripServiceName = TripCommonUtil.getStandtripname().get(server) ;
                        ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                        iTripService.synReqbillToTrip(billId, String.valueOf(status));
                    }
                }
            }
        }else{
            String tripServiceName = TripCommonUtil.getStandtripname().get(server) ;
            ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
            iTripService.synReqbillToTrip(billId, String.valueOf(status));
        }
        return false;
    }

    /**
     *
     * @param server
     * @param function
     * @param synctype 同步类型
     * @param number
     * @param params fieldmap 匹配进来的字段映射信息
     * @return 业务方返回数据list数据 以及是否成功标记
     */
    public static Object invoke(String server,String function,String synctype, String number,Map<String, Object> params) {
        // Selects enabled er_trip_fieldmapping records, narrowed by each non-null argument, and
        // runs each record's plugin in ascending numeric synctype. Results collect in the list;
        // with no match, the list holds one map with success FALSE. Before each plugin call the
        // mapping record is placed in params under "fieldmap". So params must be a non-null
        // mutable map, and it ends up holding the last record run.
        List<Map<String, Object>> list =  new ArrayList<>();
        QFilter filter = new QFilter("enable", QCP.equals,Boolean.TRUE);
        if(null != number){
            filter.and(new QFilter("number", QCP.equals,number));
        }
        // server and function narrow the query only together: if either is null, neither filter is
        // added. Example: server set and function null selects mappings of every server.
        if(null != server && null != function){
            filter.and(new QFilter("server.number", QCP.equals,server));
            filter.and(new QFilter("function", QCP.equals,function));
        }
        if(null != synctype){
            filter.and(new QFilter("synctype", QCP.equals,synctype));
        }
        logger.info("商旅集成, server:{},function:{},synctype:{},number:{}",server,function,synctype,number);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_trip_fieldmapping", new QFilter[]{filter});
        if(null == dynamicObjectMap || dynamicObjectMap.isEmpty()){
            logger.info("商旅集成,字段映射server:{},function:{},synctype:{},number:{}不存在。",server,function,synctype,number);
            Map<String,Object> result = new HashMap<String, Object>();
            result.put("success",Boolean.FALSE);
            list.add(result);
            return list;
        }
        Collection<DynamicObject> values = dynamicObjectMap.values();
        // 按同步类型顺序执行
        Stream<DynamicObject> mappings = values.stream().sorted(Comparator.comparing(d ->Integer.parseInt(d.getString("synctype"))));
        Iterator<DynamicObject> iterator = mappings.iterator();
        while (iterator.hasNext()) {
            DynamicObject fieldmapping = iterator.next();
            Map<String, Object> result  = new HashMap<>();
            // A mapping whose enable value is not the string "1" ends the run at once. It returns
            // a single map with success FALSE and drops results already gathered in the list.
            if(!"1".equals(fieldmapping.getString("enable"))){
                logger.info("商旅集成,调度任务,number{}商旅集成接口字段映射未启用。",server,function,synctype,number);
                result.put("success",Boolean.FALSE);
                return result;
            }
            params.put("fieldmap",fieldmapping);
            String classforname = fieldmapping.getString("classforname");
            // The plugin string must contain "#" and is passed unchanged to
            // TripClassUtil.invokeClass, which fills list and result. A null or "#"-less value
            // ends the run the same way as a disabled mapping.
            if(null == classforname || !classforname.contains("#")){
                logger.info("商旅集成,调度任务,number{}商旅集成接口插件格式不正确。",server,function,synctype,number);
                result.put("success",Boolean.FALSE);
                return result;
            }
            TripClassUtil.invokeClass(params,list,result,classforname);
        }
        return list;
    }
    /**
     * 获取申请单数据根据公式
     * @param dynamicObject
     * @param field
     * @return
     */
    public static Object getDValueByfield(DynamicObject dynamicObject,String field){
        // Evaluates a formula variable against the bill by wrapping the bill in a RowDataModel
        // positioned at row 0, inside a BOSExpressionContext. The context is cached under entity
        // name and billno, e.g. er_tripreqbill_TR001. A second object with the same entity and
        // bill number is therefore evaluated against the context cached for the first.
        BOSExpressionContext expContext = ActionLocalCache.get().get(TripCommonUtil.BILL_DYNAMIC_OBJECT_BILLNO, dynamicObject.getDataEntityType().getName()+"_"+dynamicObject.getString("billno"), () -> {
            String function = dynamicObject.getDataEntityType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(function);
            RowDataModel rowModel = new RowDataModel(function, type);
            rowModel.setRowContext(dynamicObject, 0);
            return new BOSExpressionContext(rowModel);
        });
        return VarValueParser.getVarValue(field, expContext);

    }

    /**
     * true表示需要对接，启用状态
     * @return
     */
    public static Boolean getEnbleServer() {
        // True when any er_biz_info record has enable "1", whatever its supplier.
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        QFilter[] qFilters =  new QFilter[] {enableFilter};
        boolean isExistsServer = QueryServiceHelper.exists("er_biz_info",qFilters);
        return isExistsServer;
    }
    /**
     * True only when the record with this number exists and has enable "1".
     */
    public static Boolean isEnbleServer(String number) {
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        QFilter numberFilter = new QFilter("number", QCP.equals,number);
        QFilter[] qFilters =  new QFilter[] {enableFilter,numberFilter};
        boolean isExistsServer = QueryServiceHelper.exists("er_biz_info",qFilters);
        return isExistsServer;
    }

    /**
     * Pre-fills FALSE for every requested number, so absent records still get an entry. It then
     * loads every matching record regardless of enable and flips a number to TRUE when its
     * record's enable is true. Duplicate numbers collapse into one key, and a null entry stays
     * FALSE.
     */
    public static Map<String,Boolean> isEnbleServer(List<String> numbers) {
        Map<String,Boolean> booleanMap = new HashMap<>(numbers.size());
        for (String number:numbers){
            booleanMap.put(number,Boolean.FALSE);
        }
        QFilter numberFilter = new QFilter("number", QCP.in,numbers);
        QFilter[] qFilters =  new QFilter[] {numberFilter};
        Map<Object,DynamicObject> dynamicObjectMap =  BusinessDataServiceHelper.loadFromCache("er_biz_info", qFilters);
        if(null != dynamicObjectMap){
            Iterator<DynamicObject> iterator = dynamicObjectMap.values().iterator();
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                for (String number:numbers) {
                    if(null != number && number.equals(dynamicObject.getString("number")) && dynamicObject.getBoolean("enable")){
                        booleanMap.put(number,Boolean.TRUE);
                    }
                }
            }
        }
        return booleanMap;
    }

    /**
     * true对接启用，并且试用组织
     * 控制商旅业务页签隐藏
     */
    public static void controlBusinessTrealPanleHiding(IFormView view) {
        // Computes flag maps for every supplier in Supplier.getSupplierKeyMap with one enablement
        // query and one permission query. It then applies them to four supplier panel groups in a
        // fixed order.
        Map<String,String> supplierKeyMap = Supplier.getSupplierKeyMap();
        Map<String,Map<String, Boolean>>  map = TripCommonUtil.getTripBusinessServerTrialOrg(supplierKeyMap.values().stream().collect(Collectors.toList()));
        //商旅业务页签显示
        Map<String, String> activeTabMap =  new LinkedHashMap<String, String>();
        //中兴
        Map<String, String> beeMap =  new HashMap<String, String>();
        // Each map links a business kind that setTirpFlexVisible knows (domair, intair, hotel,
        // inthotel, car, train) to a control key, and links "flexpanel" to the supplier's tab
        // page. A kind left out of a map is never hidden on its own.
        beeMap.put("domair", "flex_beedomair");
        beeMap.put("intair", "flex_beeintair");
        beeMap.put("hotel", "flex_beehotel");
        beeMap.put("train", "flex_beetrain");
        beeMap.put("car", "flex_beecar");
        beeMap.put("flexpanel","beetabpageap");
        // activeTabMap is a LinkedHashMap that each call receives and returns, so its insertion
        // order follows the order of these calls. A supplier whose panel stays visible is added
        // under its enum name.
        activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.ZHONGXING.name(), beeMap, activeTabMap,map.get(Supplier.ZHONGXING.name()));
        //携程
        Map<String, String> corpMap =  new HashMap<String, String>();
        corpMap.put("domair", "flex_corpdomair");
        corpMap.put("intair", "flex_corpintair");
        corpMap.put("hotel", "flex_corphotel");
        corpMap.put("inthotel", "flex_corpinthotel");
        corpMap.put("car", "flex_corpcar");
        corpMap.put("train", "flex_corptrain");
        corpMap.put("flexpanel","corptabpageap");
        activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.XIECHENG.name(), corpMap, activeTabMap,map.get(Supplier.XIECHENG.name()));
        //差旅壹号
        Map<String, String> travelnooneMap =  new HashMap<String, String>();
        travelnooneMap.put("domair", "flex_travelnoonedomair");
        travelnooneMap.put("hotel", "flex_travelnoonehotel");
        travelnooneMap.put("car", "flex_travelnoonecar");
        travelnooneMap.put("train", "flex_travelnoonetrain");
        travelnooneMap.put("flexpanel","travelnoonetabpageap");
        activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.CHAILVYIHAO.name(), travelnooneMap, activeTabMap,map.get(Supplier.CHAILVYIHAO.name()));
        //滴滴
        Map<String, String> didiMap =  new HashMap<String, String>();
        didiMap.put("car", "flex_didicar");
        didiMap.put("flexpanel","diditabpageap");
        activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.DIDI.name(), didiMap, activeTabMap,map.get(Supplier.DIDI.name()));
        //设置商旅页签显示位置
        if (activeTabMap != null && activeTabMap.size() > 0) {
            // The first supplier added, in call order, wins. If the first two groups both stay
            // visible, the first group's tab page is activated. When no panel stays visible, the
            // active tab is left unchanged.
            Tab tab = (Tab) view.getControl(TABAP);
            tab.activeTab(activeTabMap.get(activeTabMap.keySet().toArray()[0]));
        }
    }

    /**
     * Gathers every flag value of every supplier into one set, so the result is empty, {true},
     * {false} or {true,false}. Callers can test for TRUE to learn whether any business of any
     * supplier is usable. Every supplier key is present, because the list variant of
     * getTripBusinessServerTrialOrg adds an entry per server, possibly an empty one.
     */
    public static Set<Boolean> getTrialTripBusniessOrgSet() {
        Map<String,String> supplierKeyMap = Supplier.getSupplierKeyMap();
        Set<Boolean> trialTripBusniessOrgSet = new HashSet<>();
        Map<String,Map<String, Boolean>>  map = TripCommonUtil.getTripBusinessServerTrialOrg(supplierKeyMap.values().stream().collect(Collectors.toList()));
        //汇总各服务商的业务可用状态
        for ( Map.Entry<String, String> supplierEntry : supplierKeyMap.entrySet() ) {
            Map<String, Boolean> params = map.get(supplierEntry.getValue());
            Collection<Boolean> mapvalue = params.values();
            trialTripBusniessOrgSet.addAll(mapvalue);
        }
        return trialTripBusniessOrgSet;
    }


    /**
     * Same steps as the five-argument overload below, but this one fetches the flags itself for a
     * single server. That variant returns an empty map for a disabled server, which takes the
     * branch that hides the whole panel.
     */
    public static Map<String, String> setTirpFlexVisible(IFormView view, String server, Map<String, String> tmcMap, Map<String, String> activeTabMap) {
        Map<String, Boolean>  map = TripCommonUtil.getTripBusinessServerTrialOrg(server);
        if(map != null && map.size() >0){
            String modelType = view.getFormShowParameter().getFormConfig().getModelType();
            if(MOBILEFORM.equals(modelType) && Supplier.XIECHENG.name().equals(server)){
                if (map.get("enabledomestic") != null && !map.get("enabledomestic") && tmcMap.get("domair") != null
                        && !map.get("enableinternational") && tmcMap.get("intair") != null){
                    view.setVisible(false, "flex_corpdomair");
                }
                if (map.get("enabledomestic") != null && !map.get("enablehotel") && tmcMap.get("hotel") != null
                        && !map.get("enableinternationalhotel") && tmcMap.get("inthotel") != null){
                    view.setVisible(false, "flex_corphotel");
                }
            }else{
                if (map.get("enabledomestic") != null && !map.get("enabledomestic") && tmcMap.get("domair") != null){
                    view.setVisible(false, tmcMap.get("domair"));
                }
                if (map.get("enableinternational") != null && !map.get("enableinternational") && tmcMap.get("intair") != null){
                    view.setVisible(false, tmcMap.get("intair"));
                }
                if (map.get("enablehotel") != null && !map.get("enablehotel") && tmcMap.get("hotel") != null){
                    view.setVisible(false, tmcMap.get("hotel"));
                }
                if (map.get("enableinternationalhotel") != null && !map.get("enableinternationalhotel") && tmcMap.get("inthotel") != null){
                    view.setVisible(false, tmcMap.get("inthotel"));
                }
            }

            if (map.get("enablecar") != null && !map.get("enablecar") && tmcMap.get("car") != null){
                view.setVisible(false, tmcMap.get("car"));
            }
            if (map.get("enabletrain") != null && !map.get("enabletrain") && tmcMap.get("train") != null){
                view.setVisible(false, tmcMap.get("train"));
            }

            boolean isActiveVisible = getServerMapValueSet(view, map, tmcMap.get("flexpanel"));
            if (isActiveVisible){
                activeTabMap.put(server, tmcMap.get("flexpanel"));
            }
        }else{
            view.setVisible(false, tmcMap.get("flexpanel"));
        }
        return activeTabMap;
    }

    /**
     * Hides parts of one supplier's panel. Null or empty flags hide the whole panel and leave
     * activeTabMap unchanged. Otherwise each business control is hidden when its flag is present
     * and false and tmcMap has a key for it. Then getServerMapValueSet hides the whole panel if
     * every flag is false. activeTabMap is changed in place and returned.
     */
    public static Map<String, String> setTirpFlexVisible(IFormView view, String server, Map<String, String> tmcMap, Map<String, String> activeTabMap, Map<String, Boolean> map) {
        if(map != null && map.size() >0){
            String modelType = view.getFormShowParameter().getFormConfig().getModelType();
            // On mobile forms, Supplier.XIECHENG shows air and hotel as one control each. The air
            // control is hidden only when domestic and international air are both false, and the
            // hotel control only when both hotel flags are false.
            if(MOBILEFORM.equals(modelType) && Supplier.XIECHENG.name().equals(server)){
                if (map.get("enabledomestic") != null && !map.get("enabledomestic") && tmcMap.get("domair") != null
                        && !map.get("enableinternational") && tmcMap.get("intair") != null){
                    view.setVisible(false, "flex_corpdomair");
                }
                if (map.get("enabledomestic") != null && !map.get("enablehotel") && tmcMap.get("hotel") != null
                        && !map.get("enableinternationalhotel") && tmcMap.get("inthotel") != null){
                    view.setVisible(false, "flex_corphotel");
                }
            }else{
                // Other form types and suppliers hide each air or hotel control on its own flag.
                if (map.get("enabledomestic") != null && !map.get("enabledomestic") && tmcMap.get("domair") != null){
                    view.setVisible(false, tmcMap.get("domair"));
                }
                if (map.get("enableinternational") != null && !map.get("enableinternational") && tmcMap.get("intair") != null){
                    view.setVisible(false, tmcMap.get("intair"));
                }
                if (map.get("enablehotel") != null && !map.get("enablehotel") && tmcMap.get("hotel") != null){
                    view.setVisible(false, tmcMap.get("hotel"));
                }
                if (map.get("enableinternationalhotel") != null && !map.get("enableinternationalhotel") && tmcMap.get("inthotel") != null){
                    view.setVisible(false, tmcMap.get("inthotel"));
                }
            }

            // Car and train follow the same rule on every form type.
            if (map.get("enablecar") != null && !map.get("enablecar") && tmcMap.get("car") != null){
                view.setVisible(false, tmcMap.get("car"));
            }
            if (map.get("enabletrain") != null && !map.get("enabletrain") && tmcMap.get("train") != null){
                view.setVisible(false, tmcMap.get("train"));
            }

            // Only a panel that survives the all-false check becomes a candidate for the active
            // tab.
            boolean isActiveVisible = getServerMapValueSet(view, map, tmcMap.get("flexpanel"));
            if (isActiveVisible){
                activeTabMap.put(server, tmcMap.get("flexpanel"));
            }
        }else{
            view.setVisible(false, tmcMap.get("flexpanel"));
        }
        return activeTabMap;
    }

    /**
     * Collects the distinct flag values. When FALSE is the only one, the panel is hidden and false
     * is returned. Example: {domestic=false, hotel=false} gives {false} and hides the panel;
     * {domestic=false, hotel=true} gives {false,true} and keeps it. An empty map, or one holding
     * only nulls, leaves the panel visible.
     */
    public static boolean getServerMapValueSet(IFormView view, Map<String, Boolean> serverMap,String flexpanel) {
        boolean isActiveVisible = true;
        Set serverMapValueSet = new HashSet<>(serverMap.size());
        for (Map.Entry<String, Boolean> key : serverMap.entrySet()) {
            Boolean serverMapValue = key.getValue();
            serverMapValueSet.add(serverMapValue);
        }
        if (serverMapValueSet.size() == 1 && serverMapValueSet.contains(Boolean.FALSE)){
            view.setVisible(false, flexpanel);
            isActiveVisible = false;
        }
        return isActiveVisible;
    }

    /**
     * 获取酒店国际是否 默认均为不支持，需要对接是否启用商旅服务
     * 如果不启用，则表明不支持，不再往下查询
     */
    public static Map<String, Boolean> getTripBusinessServerTrialOrg(String server) {
        // Returns an empty map when the server is not enabled. Otherwise it reads the current
        // user's function permissions from TrialOrgServiceHelper and translates supplier-specific
        // keys into generic enable* names, with each absent key defaulting to FALSE. A server that
        // matches none of the branches also yields an empty map.
        Long userId = CommonServiceHelper.getCurrentUserID();
        Map<String, Boolean> parmsMap = new HashMap<>(16);
        //启用状态的启用对应服务商试用那个
        Boolean isExistsServer = isEnbleServer(server);
        if(isExistsServer){
            //试用组织，且试用结束的情况
            Map<String, Boolean> functionMap = TrialOrgServiceHelper.functionPermissionToUseNew(userId,false);
            //中兴配置
            if(Supplier.ZHONGXING.name().equals(server)){
                // 中兴具备5种商旅服务：国际机票、国内机票、酒店、火车票、用车
                // key:bee_intair,bee_domair,bee_hotel,bee_train,bee_car
				/*
				  enableinternational true/false 国际机票
				  enabledomestic true/false 国内机票
				  enablehotel true/false 酒店
				  enabletrain true/false 火车票
				  enablecar true/false 用车
				 */
                parmsMap.put("enableinternational",functionMap.getOrDefault("bee_intair",Boolean.FALSE));
                parmsMap.put("enabledomestic",functionMap.getOrDefault("bee_domair",Boolean.FALSE));
                parmsMap.put("enablehotel",functionMap.getOrDefault("bee_hotel",Boolean.FALSE));
                parmsMap.put("enabletrain",functionMap.getOrDefault("bee_train",Boolean.FALSE));
                parmsMap.put("enablecar",functionMap.getOrDefault("bee_car",Boolean.FALSE));
            }
            //差旅壹号配置
            if(Supplier.CHAILVYIHAO.name().equals(server)){
                //国内机票 国内酒店 用车 火车票 用餐
                parmsMap.put("enabledomestic",functionMap.getOrDefault("travelnoone_domair",Boolean.FALSE));
                parmsMap.put("enablehotel",functionMap.getOrDefault("travelnoone_hotel",Boolean.FALSE));
                parmsMap.put("enablecar",functionMap.getOrDefault("travelnoone_car",Boolean.FALSE));
                parmsMap.put("enabletrain",functionMap.getOrDefault("travelnoone_train",Boolean.FALSE));
                // enablemeal has no control in the panel maps, but it still counts in
                // getServerMapValueSet, so a meal permission alone keeps that supplier's panel
                // visible.
                parmsMap.put("enablemeal",functionMap.getOrDefault("travelnoone_meal",Boolean.FALSE));
            }
            //携程配置
            if(Supplier.XIECHENG.name().equals(server)){
                // 具备6种商旅服务：国内机票、国际机票、酒店、国际酒店、用车、火车票
                // key:corp_domair,corp_intair,corp_hotel,corp_inthotel,corp_car,corp_train
                parmsMap.put("enabledomestic",functionMap.getOrDefault("corp_domair",Boolean.FALSE));
                parmsMap.put("enableinternational",functionMap.getOrDefault("corp_intair",Boolean.FALSE));
                parmsMap.put("enablehotel",functionMap.getOrDefault("corp_hotel",Boolean.FALSE));
                parmsMap.put("enableinternationalhotel",functionMap.getOrDefault("corp_inthotel",Boolean.FALSE));
                parmsMap.put("enablecar",functionMap.getOrDefault("corp_car",Boolean.FALSE));
                parmsMap.put("enabletrain",functionMap.getOrDefault("corp_train",Boolean.FALSE));
            }
            //滴滴打车
            if(Supplier.DIDI.name().equals(server)){
                parmsMap.put("enablecar",functionMap.getOrDefault("didi_car",Boolean.FALSE));
            }
            //美团团餐
            if(Supplier.MEITUAN.name().equals(server)){
                parmsMap.put("enabledinner",functionMap.getOrDefault("meituan_dinner",Boolean.FALSE));
            }
        }
        return parmsMap;
    }

    /**
     * 获取酒店国际是否 默认均为不支持，需要对接是否启用商旅服务
     * 如果不启用，则表明不支持，不再往下查询
     */
    public static Map<String, Map<String, Boolean>>  getTripBusinessServerTrialOrg(List<String> servers) {
        // One enablement lookup and one permission lookup serve all servers, and every server gets
        // an entry. A disabled but known server gets all its flags FALSE instead of an empty map,
        // so setTirpFlexVisible hides its panel through getServerMapValueSet. An unknown server
        // still gets an empty map. Unlike the single-server variant, this one also handles
        // Supplier.GAODE.
        Long userId = CommonServiceHelper.getCurrentUserID();
        Map<String, Map<String, Boolean>>  serverParmsMap = new HashMap<String,Map<String, Boolean>>(16);
        //启用状态的启用对应服务商试用那个
        Map<String,Boolean>  booleanMap = isEnbleServer(servers);
        Map<String, Boolean> functionMap = TrialOrgServiceHelper.functionPermissionToUseNew(userId,false);
        for(String server:servers){
            Map<String, Boolean> parmsMap = new HashMap<>(16);
            //是否启用
            Boolean isEnble = booleanMap.getOrDefault(server, Boolean.FALSE);
            //中兴配置
            if(Supplier.ZHONGXING.name().equals(server)){
                // 中兴具备5种商旅服务：国际机票、国内机票、酒店、火车票、用车
                // key:bee_intair,bee_domair,bee_hotel,bee_train,bee_car
				/*
				  enableinternational true/false 国际机票
				  enabledomestic true/false 国内机票
				  enablehotel true/false 酒店
				  enabletrain true/false 火车票
				  enablecar true/false 用车
				 */
                parmsMap.put("enableinternational",isEnble ? functionMap.getOrDefault("bee_intair",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enabledomestic",isEnble ? functionMap.getOrDefault("bee_domair",Boolean.FALSE): Boolean.FALSE);
                parmsMap.put("enablehotel",isEnble ? functionMap.getOrDefault("bee_hotel",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enabletrain",isEnble ? functionMap.getOrDefault("bee_train",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablecar",isEnble ? functionMap.getOrDefault("bee_car",Boolean.FALSE) : Boolean.FALSE);
            }
            //差旅壹号配置
            if(Supplier.CHAILVYIHAO.name().equals(server)){
                //国内机票 国内酒店 用车 火车票 用餐
                parmsMap.put("enabledomestic",isEnble ? functionMap.getOrDefault("travelnoone_domair",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablehotel",isEnble ? functionMap.getOrDefault("travelnoone_hotel",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablecar",isEnble ? functionMap.getOrDefault("travelnoone_car",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enabletrain",isEnble ? functionMap.getOrDefault("travelnoone_train",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablemeal",isEnble ? functionMap.getOrDefault("travelnoone_meal",Boolean.FALSE) : Boolean.FALSE);
            }
            //携程配置
            if(Supplier.XIECHENG.name().equals(server)){
                // 具备6种商旅服务：国内机票、国际机票、酒店、国际酒店、用车、火车票
                // key:corp_domair,corp_intair,corp_hotel,corp_inthotel,corp_car,corp_train
                parmsMap.put("enabledomestic",isEnble ? functionMap.getOrDefault("corp_domair",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enableinternational",isEnble ? functionMap.getOrDefault("corp_intair",Boolean.FALSE): Boolean.FALSE);
                parmsMap.put("enablehotel",isEnble ? functionMap.getOrDefault("corp_hotel",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enableinternationalhotel",isEnble ? functionMap.getOrDefault("corp_inthotel",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablecar",isEnble ? functionMap.getOrDefault("corp_car",Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enabletrain",isEnble ? functionMap.getOrDefault("corp_train",Boolean.FALSE) : Boolean.FALSE);
            }
            //滴滴打车
            if(Supplier.DIDI.name().equals(server)){
                parmsMap.put("enablecar",isEnble ? functionMap.getOrDefault("didi_car",Boolean.FALSE) : Boolean.FALSE);
            }
            //美团团餐
            if(Supplier.MEITUAN.name().equals(server)){
                parmsMap.put("enabledinner",isEnble ? functionMap.getOrDefault("meituan_dinner",Boolean.FALSE) : Boolean.FALSE);
            }
            //高德打车
            if(Supplier.GAODE.name().equals(server)){
                parmsMap.put("enablecar",isEnble ? functionMap.getOrDefault("gaode_car",Boolean.FALSE) : Boolean.FALSE);
            }
            serverParmsMap.put(server,parmsMap);
        }
        return serverParmsMap;
    }

    /**
     * 获取公司差旅管控规则
     * @param orgId 组织架构id
     * @param server er_biz_info的number编码 ZHONGXING:中兴,XIECHENG:携程,CHAILVYIHAO:差旅壹号
     */
    public static DynamicObject getTripControlSettings(Long orgId,String server) {
        // Combines the enabled settings for the server with the base-data visibility filter that
        // BaseDataServiceHelper builds for the org. It loads one record with the listed control
        // fields from cache, or null when none applies.
        QFilter qFilter1 = new QFilter("enable", QCP.equals,Boolean.TRUE).and(new QFilter("server", QCP.equals, server));
        String selectProperties = "id,server," +
                "domairdatectrl,domaircityctrl,domairroundtripctrl,domairdiscountctrl,domairbookcountctrl," +
                "intlairdatectrl,intlaircityctrl,intlairroundtripctrl,intlairdiscountctrl,intlairbookcountctrl," +
                "hoteldatectrl,hotelcityctrl,maxstarclass,mixstarclass,dayroomcount,hotelbookcountctrl," +
                "cardatectrl,carcityctrl,carbookcountctrl," +
                "domairtrippeoplectrl,hoteltrippeoplectrl,cartrippeoplectrl,endcityrule,startcityrule";
        QFilter qfilter2 = BaseDataServiceHelper.getBaseDataFilter("er_tripcontrolsettings", orgId);
        return BusinessDataServiceHelper.loadSingleFromCache("er_tripcontrolsettings", selectProperties, new QFilter[]{qFilter1, qfilter2});
    }

    /**
     * 获取用车申请单的业务标准化信息
     */
    public static Map<String, Object> getBusinessSectionInfoByDaily(Long billId){
        // Collects the fields a supplier login uses from a daily vehicle bill. Company names are
        // added only when present. Bill number, employee number and name, from, to and the two
        // dates (as yyyy-MM-dd) are always added once the check below passes.
        QFilter qFilter = new QFilter("id", QCP.equals, billId);
        DynamicObject tripReqBillInfo = QueryServiceHelper.queryOne("er_dailyvehiclebill",
                "id,costcompany.name,company.name,description,billno,startdate,enddate,createtime,from,to,vehiclecity.id,vehiclecity.name",
                new QFilter[] { qFilter });
        Map<String, Object> urlDataMap = new HashMap<>();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // The fields must be non-null for a result, or null is returned.
        String billno = tripReqBillInfo.getString("billno");
        String fromCity = tripReqBillInfo.getString("from");
        String toCity = tripReqBillInfo.getString("to");
        Date fromDate = tripReqBillInfo.getDate("startdate");
        Date toDate = tripReqBillInfo.getDate("enddate");
        if (billno != null && fromCity != null && toCity != null && fromDate != null && toDate != null) {
            //费用承担公司
            if (tripReqBillInfo.getString("costcompany.name") != null){
                String costCompanyName = tripReqBillInfo.getString("costcompany.name");
                urlDataMap.put("costcompany", costCompanyName);
            }
            //申请人公司
            if (tripReqBillInfo.getString("company.name") != null){
                String companyName = tripReqBillInfo.getString("company.name");
                urlDataMap.put("company", companyName);
            }
            // The employee fields come from the user of the current request, not from the bill's
            // applicant.
            RequestContext requestContext = RequestContext.get();
            QFilter[] qFilters1 = new QFilter[] { new QFilter("id", QCP.equals, Long.valueOf(requestContext.getUserId())) };
            DynamicObject userObject = QueryServiceHelper.queryOne("bos_user", "id,number,name", qFilters1);
            urlDataMap.put("applyBillNumber", billno);
            urlDataMap.put("employeeNumber", userObject.get("number").toString());
            urlDataMap.put("employeeName", userObject.get("name").toString());
            urlDataMap.put("from", fromCity);
            urlDataMap.put("to", toCity);
            urlDataMap.put("startDate", df.format(fromDate));
            urlDataMap.put("endDate", df.format(toDate));
            return urlDataMap;
        }
        return null;
    }

    /**
     * 获取出差申请单的业务标准化信息
     */
    public static Map<String, Object> getBusinessSectionInfo(Long billId){
        //出差申请单id
        DynamicObject tripReqBillInfo = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill", "billno,rfrom,rfirstto,rstartdate,rfirstenddate,costcompany,company,tripentry.from,tripentry.to" );
        // Loads the trip request with loadSingle, including its trip entries. It fills the same
        // keys as getBusinessSectionInfoByDaily, plus fromId and toId from the first trip entry.
        // Returns null when any required header field is empty.
        Map<String, Object> urlDataMap = new HashMap<>();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String billno = tripReqBillInfo.getString("billno");
        String fromCity = tripReqBillInfo.getString("rfrom");
        String toCity = tripReqBillInfo.getString("rfirstto");
        Date fromDate = tripReqBillInfo.getDate("rstartdate");
        Date toDate = tripReqBillInfo.getDate("rfirstenddate");
        DynamicObjectCollection tripentry = tripReqBillInfo.getDynamicObjectCollection("tripentry");
        if (billno != null && fromCity != null && toCity != null && fromDate != null && toDate != null) {
            // Only the first trip entry supplies fromId and toId, and its from and to must both be
            // set.
            if (tripentry != null && tripentry.get(0) != null){
                DynamicObject firstTripentry = tripentry.get(0);
                Long fromId = firstTripentry.getDynamicObject("from").getLong("id");
                Long toId = firstTripentry.getDynamicObject("to").getLong("id");
                logger.info("商旅集成，获取商旅登录所需行程信息：获取商旅登录所需行程信息：{}，{}", fromId, toId);
                urlDataMap.put("fromId", fromId);
                urlDataMap.put("toId", toId);
            }
            //费用承担公司
            DynamicObject costCompany= tripReqBillInfo.getDynamicObject("costcompany");
            if (costCompany != null){
                String costCompanyName = costCompany.getString("name");
                urlDataMap.put("costcompany", costCompanyName);
            }
            //申请人公司
            DynamicObject company= tripReqBillInfo.getDynamicObject("company");
            if (company != null){
                String companyName = company.getString("name");
                urlDataMap.put("company", companyName);
            }
            RequestContext requestContext = RequestContext.get();
            QFilter[] qFilters1 = new QFilter[] { new QFilter("id", QCP.equals, Long.valueOf(requestContext.getUserId())) };
            // This variant reads the user from cache, while the daily variant queries it.
            DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user","id,number,name",qFilters1);
            urlDataMap.put("applyBillNumber", billno);
            urlDataMap.put("employeeNumber", userObject.get("number").toString());
            urlDataMap.put("employeeName", userObject.get("name").toString());
            urlDataMap.put("from", fromCity);
            urlDataMap.put("to", toCity);
            urlDataMap.put("startDate", df.format(fromDate));
            urlDataMap.put("endDate", df.format(toDate));
            return urlDataMap;
        }
        return null;
    }

    /**
     * Reads "key" from the form's custom parameters, falling back to paraMap, and maps it to a
     * supplier and business kind for openURL. bee_ and corp_ keys match ignoring case, while the
     * two remaining key families are looked up exactly. An unknown key opens nothing.
     */
    public static void openTripPage(IFormView view, Map<String,Object> paraMap) {
        FormShowParameter parameter = view.getFormShowParameter();
        String key = (String) parameter.getCustomParams().get("key");
        if(key == null ){
            key = (String) paraMap.get("key");
        }
        //入口创建
        if("bee_domair".equalsIgnoreCase(key)) {
            TripCommonUtil.openURL("bee", "domair",paraMap,view);
        }else if("bee_intair".equalsIgnoreCase(key)){
            TripCommonUtil.openURL("bee", "intair", paraMap, view);
        }else if("bee_hotel".equalsIgnoreCase(key)) {
            TripCommonUtil.openURL("bee", "hotel", paraMap, view);
        }else if("bee_train".equalsIgnoreCase(key)) {
            TripCommonUtil.openURL("bee", "train", paraMap, view);
        }else if("bee_car".equalsIgnoreCase(key)) {
            TripCommonUtil.openURL("bee", "car", paraMap, view);
        }else if("corp_domair".equalsIgnoreCase(key))  {
            TripCommonUtil.openURL("corp", "domair", paraMap, view);
        }else if("corp_intair".equalsIgnoreCase(key))  {
            TripCommonUtil.openURL("corp", "intair", paraMap, view);
        }else if("corp_inthotel".equalsIgnoreCase(key)) {
            TripCommonUtil.openURL("corp", "inthotel", paraMap, view);
        }else if("corp_hotel".equalsIgnoreCase(key))    {
            TripCommonUtil.openURL("corp", "hotel", paraMap, view);
        }else if("corp_car".equalsIgnoreCase(key)){
            TripCommonUtil.openURL("corp", "car", paraMap, view);
        }else if("corp_train".equalsIgnoreCase(key)){
            TripCommonUtil.openURL("corp", "train", paraMap, view);
        }else if ("corp_home".equalsIgnoreCase(key)) {
            // 首页
            TripCommonUtil.openURL("corp", "home", paraMap, view);
        }else if(key != null && key.contains("travelnoone")){
            Map<String, String> travelnooneMap =  new HashMap<String, String>();
            travelnooneMap.put("travelnoone_domair", "domair");
            travelnooneMap.put("travelnoone_hotel", "hotel");
            travelnooneMap.put("travelnoone_car", "car");
            travelnooneMap.put("travelnoone_train", "train");
            travelnooneMap.put("travelnoone_meal", "meal");
            travelnooneMap.put("travelnoone_list", "orderlist");
            travelnooneMap.put("travelnoone_home", "home");
            String businessType = travelnooneMap.get(key);
            if(businessType != null ){
                TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(), businessType, paraMap, view);
            }
        }else if(key != null && key.contains("didi")){
            Map<String, String> huiTongMap =  new HashMap<String, String>();
            huiTongMap.put("didi_plane", "domair");
            String businessType = huiTongMap.get(key);
            if(businessType != null ){
                TripCommonUtil.openURL(Supplier.DIDI.name(), businessType, paraMap, view);
            }
        }
    }


    /**
     * Adds businessType and the view to the caller's params, picks the service name from the
     * supplier code (short code or enum name), then calls login on that service. For
     * Supplier.CHAILVYIHAO, a missing employeeNumber makes it store the current user's number
     * under "number". Supplier.MEITUAN stores it under "employeeNumber" instead. An unmatched code
     * leaves an empty service name for the factory.
     */
    public static void openURL(String businessSys, String businessType, Map<String,Object> params, IFormView view) {
        params.put("businessType",businessType);
        params.put("view",view);
        String tripflag = "";
        if(businessSys.equals("bee") || businessSys.equals(Supplier.ZHONGXING.name())) {
            tripflag = ETripName;
        } else if(businessSys.equals("corp") || businessSys.equals(Supplier.XIECHENG.name())){
            tripflag = CTripName;
        }else if(businessSys.equals(Supplier.CHAILVYIHAO.name())){
            //差旅壹号
            if(params.get("employeeNumber") == null){
                QFilter[] qFilters = new QFilter[]{new QFilter("id",QCP.equals, CommonServiceHelper.getCurrentUserID())};
                DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number", qFilters);
                params.put("number",userObject.getString("number"));
            }
            tripflag = TTripName;
        }else if(businessSys.equals(Supplier.DIDI.name())){
            tripflag = DiDiTripName;
        }else if(businessSys.equals(Supplier.MEITUAN.name())){
            if(params.get("employeeNumber") == null){
                QFilter[] qFilters = new QFilter[]{new QFilter("id",QCP.equals, CommonServiceHelper.getCurrentUserID())};
                DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number", qFilters);
                params.put("employeeNumber",userObject.getString("number"));
            }
            tripflag = MeiTuanTripName;
        }
        ITripService tripService = TripServiceFactory.getTripService(tripflag);
        tripService.login(params);
    }
    /**
     * 是否领导岗
     */
    public static boolean isCurrentUserLeader(Long userID) {
        // True when UserServiceHelper reports at least one org managed by the user.
        boolean result = false;
        List<Long> orgList = UserServiceHelper.getMangedOrgsOfUser(userID);
        if (orgList.size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Groups the supplier's invoice settings by operationtype. It reports isdeductible "true" when
     * any setting of the requested type has a value that Boolean.valueOf reads as true, and checks
     * no later rows once one is true. Example: settings of type 1 with "false" then "true" give
     * "true". A type with no settings gives "false". Every setting needs an operationtype, because
     * groupingBy rejects a null key.
     */
    public static Map<String,String> getInvoiceInfoByOperation(String server,String operationtype) {
        logger.info("商旅集成,根据订单类型获取开票设置信息,getInvoiceInfoByOperation login!");
        List<Map<String, String>> invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(server,null);
        Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
        List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(operationtype);
        Map<String,String> invoiceSetMap = new HashMap<String,String>();
        boolean isdeductible = false;
        if(invoiceSetByOperation != null){
            for(Map<String, String> invoiceSet : invoiceSetByOperation){
                if(!isdeductible){
                    //渲染抵扣勾选框
                    isdeductible = Boolean.valueOf(invoiceSet.get("isdeductible"));
                    logger.info("商旅集成,根据订单类型获取开票设置信息,getInvoiceInfoByOperation isdeductible:" + isdeductible);
                }
            }
        }
        //是否抵扣
        invoiceSetMap.put("isdeductible", String.valueOf(isdeductible));
        return invoiceSetMap;
    }

    /**
     * 获取差旅壹号url
     */
    public static String getTravelNoOneApiUrl(String urlSign) {
        // Joins the reservedfield2 value of the Supplier.CHAILVYIHAO record with the path that
        // ExternalConstants.TRAVELNOONEURLMAP holds for urlSign. Returns an empty string when the
        // record or that field is missing. A sign absent from the map appends the text "null".
        String url = "";
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        if(supplierMap == null || supplierMap.size() < 1 ||
                supplierMap.get("reservedfield2") == null){
            return url;
        }
        url = supplierMap.get("reservedfield2") + ExternalConstants.TRAVELNOONEURLMAP.get(urlSign);
        logger.info(String.format("商旅集成,差旅壹号接口url,接口[%s],对应的url: %s",  urlSign, url));
        return url;
    }

    /**
     * Checks each supplier code contained in key. For an enabled supplier with a loaded record, an
     * empty appsecurity, appkey or reservedfield1 shows an error and returns true, so the caller
     * can cancel. Example: bee_hotel matches only "bee". Here the supplier number comes from
     * getValue(), while most other helpers use name().
     */
    public static boolean validateBizInfo(String key,IFormView view) {
        boolean isCancel = false;
        Map<String ,String> serevrMap = new HashMap<>();
        serevrMap.put("bee",Supplier.ZHONGXING.getValue());
        serevrMap.put("corp",Supplier.XIECHENG.getValue());
        serevrMap.put("travelnoone",Supplier.CHAILVYIHAO.getValue());
        Iterator<Map.Entry<String, String>> iterator = serevrMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String serverKey = entry.getKey();
            if(key.contains(serverKey)){
                String number = serevrMap.get(serverKey);
                Boolean isExistsServer = TripCommonUtil.isEnbleServer(number);
                if(isExistsServer){
                    Map<String, String> paraMap = TripCommonUtil.getTripServiceInfo(number);
                    if(paraMap != null && (paraMap.get("appsecurity").isEmpty() || paraMap.get("appkey").isEmpty() || paraMap.get("reservedfield1").isEmpty())){
                        view.showErrorNotification(ResManager.loadKDString("服务商配置错误,请联系管理员。","TripCommonUtil_3", "fi-er-business", new Object[0]));
                        isCancel = true;
                    }
                }
            }
        }
        return isCancel;
    }

    @Deprecated
    public static void pushReqbillToMQ(Object reqBill,String approveType,String syncStatus,String operationType){
    }

    /**
     * Publishes the request-bill sync message with "fi" as the first argument, on topic
     * fi.er.tripsync.tripReqBill.push. The five values go in a map keyed by their parameter names.
     */
    public static void pushReqbillToMQ(String billtype, Long paramBillId, String operationType, String approveType, String syncStatus) {
        Map<String, Object> msgMap = new HashMap<>();
        msgMap.put("billType",billtype);
        msgMap.put("billId", paramBillId);
        msgMap.put("operationType", operationType);
        msgMap.put("approveType", approveType);
        msgMap.put("syncStatus", syncStatus);
        ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripsync.tripReqBill.push", msgMap);
    }

    /**
     * Same message shape without approveType, on the daily vehicle bill topic.
     */
    public static void pushDailyVehicleBillToMQ(String billtype, Long paramBillId,  String operationType, String syncStatus) {
        Map<String, Object> msgMap = new HashMap<>();
        msgMap.put("billType", billtype);
        msgMap.put("billId", paramBillId);
        msgMap.put("operationType", operationType);
        msgMap.put("syncStatus", syncStatus);
        ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripsync.dailyvehiclebill.push", msgMap);
    }

    /**
     * 同步费用申请单到差旅壹号
     * @param paramBillId 费用申请单ID，或对公报销单ID（取其源费用申请单）
     * @param syncStatus 单据同步状态 1:创建，2、3:更新预订有效状态
     */
    public static void pushDailyApplBill(String billType,Long paramBillId,String operationType, String syncStatus) {
        // Runs only when Supplier.CHAILVYIHAO is enabled. A public reimbursement id is replaced by
        // the ids of its source daily apply bills. Each apply bill whose company has the
        // meeting-to-trip parameter on is then sent through invoke. syncStatus "1" creates, "2"
        // and "3" update the booking valid status, and any other value sends nothing.
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.name());
        if(!isEnble){
            logger.info("商旅集成,服务商未启用，费用申请单同步未执行");
            return;
        }
        Set<Long> applyBillIds = new HashSet<>();
        applyBillIds.add(paramBillId);
        if ("er_publicreimbursebill".equals(billType)){
            // findSourceBills groups source ids by entity number, and only the er_dailyapplybill
            // group is used. get returns null when every source has another type, and the check
            // below then stops.
            Map<String,HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("er_publicreimbursebill", new Long[]{paramBillId});
            if (sourceBillMap == null || sourceBillMap.size() < 1){
                return;
            }
            applyBillIds = sourceBillMap.get("er_dailyapplybill");
        }
        if(applyBillIds == null || applyBillIds.size() < 1){
            return;
        }
        DynamicObject[] applyBills = QueryServiceHelper
                .query("er_dailyapplybill","id,reimbursetype,billno,company",new QFilter[]{new QFilter("id", QCP.in,applyBillIds)})
                .toArray(new DynamicObject[0]);
        if(applyBills == null || applyBills.length == 0 ){
            logger.error("费用申请单同步,费用申请单不存在" + paramBillId);
            return;
        }
        for (DynamicObject applyBill : applyBills) {
            Object companyId = applyBill.get("company");
            // The empty branch means pass. A bill goes on only when its company is set and
            // SystemParamterUtil.getMeettingToTrip is true for it; other bills are skipped with a
            // log line.
            if(companyId != null && SystemParamterUtil.getMeettingToTrip(ErCommonUtils.getPk(companyId))){
            }else {
                logger.info("费用申请单同步,会议费、招待费未开启商旅预订");
                continue;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("billno", applyBill.getString("billno"));
            //创建
            if("1".equals(syncStatus)){
                invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", syncStatus, null, params);
            }else if("2".equals(syncStatus) || "3".equals(syncStatus)){
                // 更新预订有效状态
                params.put("data.validStatus", "3".equals(syncStatus) ? Integer.valueOf(1) : Integer.valueOf(2));
                // Status "3" sets validStatus 1 and status "2" sets 2. Both run mappings of
                // synctype "2" with the fixed number T_UpdateMeetOrEntertain.
                invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", "2", "T_UpdateMeetOrEntertain", params);
            }
        }
    }

    /**
     * 时间串转时间
     *
     * @param time date
     * @return
     */
    public static Date convertToDate(String time) {
        // Picks the pattern by length only: 19, 16, 10 or 7 characters. Null, empty or any other
        // length returns null without a log line. Text of the right length that fails to parse is
        // logged and also returns null. Example: a 13-character string returns null.
        Date date = null;
        if ((time == null) || (time.isEmpty())) {
            return date;
        }
        try {
            if (time.length() == 19) {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
            } else if (time.length() == 16) {  //yyyy-MM-dd HH:mm
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
            } else if (time.length() == 10) {  //yyyy-MM-dd
                date = new SimpleDateFormat("yyyy-MM-dd").parse(time);
            } else if (time.length() == 7) {  //yyyy-MM
                date = new SimpleDateFormat("yyyy-MM").parse(time);
            }
        } catch (ParseException e) {
            logger.error("商旅集成,String转化成为Date失败:" , e);
        }
        return date;
    }

    /*
     * 将格式化日期字符串转换成时间戳（秒）
     * @date_str 字符串日期
     * @format 如：yyyy-MM-dd HH:mm:ss
     */
    public static String date2TimeStamp(String date_str, String format) {
        // Parses with the given pattern and divides the epoch milliseconds by 1000, truncating:
        // 1500000000999 ms gives "1500000000". Any exception, including an invalid pattern or null
        // input, is logged and gives an empty string.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return String.valueOf(sdf.parse(date_str).getTime() / 1000);
        } catch (Exception e) {
            logger.error("商旅集成,日期格式字符串转换成时间戳失败:", e);
        }
        return "";
    }
    /**
     * 查询后N天
     * @param date
     * @return
     */
    public static Date addDayByDate(Date date, int i) {
        // Calendar.add rolls the month and year as needed, and a negative i moves back.
        Calendar c=Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, i);
        return c.getTime();
    }
    /**
     * 日期转字符串
     * @param date
     * @param format yyyy-MM-dd HH:mm:ss
     * @return
     */
    public static String date2TimeStamp(Date date, String format) {
        // Any exception, including a null date or an invalid pattern, is logged and gives an empty
        // string.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(date);
        } catch (Exception e) {
            logger.error("商旅集成,日期转字符串失败:", e);
        }
        return "";
    }

    /**
     * @param string 需要转换为Date的字符串
     * @return 返回Date日期
     * @Title: strToDate
     * @Description: 将字符串转换为Date类型
     */
    public static Date strToDate(String string, String formatStr) {
        // Null or empty input returns null, and a parse failure is logged and returns null. The
        // formatter is built outside the try, so an invalid pattern throws to the caller.
        Date date = null;
        if (StringUtils.isNotEmpty(string)) {
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            try {
                date = sdf.parse(string);
            } catch (ParseException e) {
                logger.error("商旅集成,字符串转日期失败:", e);
            }
        }
        return date;
    }

    /**
     * Null text or pattern returns null, and a parse failure is logged and returns null.
     */
    public static Date strToDate(String str, String pattern, Locale locale) {
        if (str == null || pattern == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, locale).parse(str);
        } catch (ParseException e) {
            logger.error("商旅集成,字符串转日期失败:", e);
        }
        return null;
    }

    /**
     * 获取上个月
     * @return
     */
    public static String getLastMonth(){
        // Today minus one month, in the default time zone, formatted as yyyy-MM.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        return sdf.format(c.getTime());
    }

    /**
     * 获取 本月第一天
     *
     * @return
     */
    public static String getMonthFirstDay() {
        // 获取当前月第一天
        Calendar calendar = Calendar.getInstance();
        // getActualMinimum of DAY_OF_MONTH is the first day, so this yields the current month's
        // first day.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        SimpleDateFormat firstDay = new SimpleDateFormat("yyyy-MM-dd");
        return firstDay.format(calendar.getTime());
    }

    /**
     * 获取上月第一天
     *
     * @return
     */
    public static String getLastMonthFirstDay() {
        Calendar cal = Calendar.getInstance();
        // 减一个月
        cal.add(Calendar.MONTH, -1);
        // 设置为1号，即上月第一天
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }
    /**
     * 获取指定时间的上月第一天
     *
     * @return
     */
    public static String getLastMonthFirstDay(Date date) {
        Calendar cal = Calendar.getInstance();
        // 得到指定日期时间
        cal.setTime(date);
        // 减一个月
        cal.add(Calendar.MONTH, -1);
        // 设置为1号，即上月第一天
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }
    /**
     * 获取指定日期的上个月最后一天
     * @param date
     * @return
     */
    public static String getLastMonthLastDay(Date date) {
        // The month must move back before getActualMaximum is read. On the 31st, add(-1) clamps to
        // the previous month's last day, and then that month's real length (for example 30) is
        // set. Reading the maximum first would use the current month's length.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, -1);
        // 获取上个月最后一天
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }


    /**
     * 获取上月最后一天
     * @return
     */
    public static String getLastMonthLastDay() {
        // Same order of steps as the dated variant, starting from today.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        // 获取上个月最后一天
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }
    /**
     * 获取前一天
     * @param date
     * @return
     */
    public static Date getLastDay(Date date) {
        Calendar c=Calendar.getInstance();
        c.setTime(date);
        // 前一天
        c.add(Calendar.DATE, -1);
        return c.getTime();
    }

    /**
     * 指定日期后移多少月份
     * @param date
     * @param delayMonth
     * @return
     */
    public static Date delayByMonth(Date date, int delayMonth) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // add() rolls the year as needed and clamps a day beyond the target month's length to
        // that month's last day.
        cal.add(Calendar.MONTH, delayMonth);
        return cal.getTime();
    }


    /**
     * 将日期格式改为指定格式的字符串形式
     *
     * @return
     */
    public static String dateStr2DateStr(String str, String dataFormat, String dataFormat2) {
        // Empty input gives an empty string. Otherwise the text is parsed with dataFormat and
        // reformatted with dataFormat2. A parse failure is logged and gives an empty string. An
        // invalid pattern throws, because both formatters are built before the try.
        if(StringUtils.isEmpty(str)) return "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dataFormat);
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(dataFormat2);
        try {
            Date parse = simpleDateFormat.parse(str);
            return simpleDateFormat2.format(parse);
        } catch (ParseException e) {
            logger.error("商旅集成,日期字符串转日期字符串失败:", e);
        }
        return "";
    }

    /**
     * 时间戳转字符串时间
     * @param seconds 时间戳 1501482785
     * @param format 字符串格式 yyyy-MM-dd HH:mm:ss
     * @return
     */
    public static String timeStamp2DateStr(String seconds, String format) {
        // Null, empty or the text "null" give an empty string. A 10-digit value is taken as
        // seconds and padded to milliseconds, so 1501482785 becomes 1501482785000; any other
        // length is used as milliseconds. A null or empty format falls back to yyyy-MM-dd
        // HH:mm:ss. Non-numeric input throws NumberFormatException.
        if(seconds == null || seconds.isEmpty() || seconds.equals("null")) {
            return "";
        }
        if(seconds.length() == 10){
            seconds += "000";
        }
        if(format == null || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(Long.parseLong(seconds)));
    }
    /**
     * 时间戳转时间
     * @param seconds 时间戳 1501482785
     * @param format 字符串格式 yyyy-MM-dd HH:mm:ss
     * @return
     */
    public static Date timeStamp2Date(String seconds, String format) {
        // Formats and then re-parses through convertToDate, so the format must yield 19, 16, 10 or
        // 7 characters. The default format gives 19 and works; yyyyMMdd gives 8 and returns null.
        // Any part of the time the chosen format leaves out is lost.
        return convertToDate(timeStamp2DateStr(seconds, format));
    }

    /**
     * 获取上个月的月初
     * @param str
     * @return
     */
    public static Date getLastMonthFirstDayByStr(String str) {
        // The input must have a length that convertToDate accepts. Otherwise date is null and
        // Calendar.setTime throws NullPointerException.
        Date date = convertToDate(str);
        Calendar cal = Calendar.getInstance();
        // 设置为指定日期
        cal.setTime(date);
        // 减一个月
        cal.add(Calendar.MONTH, -1);
        // 设置为1号
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * Both getters return the static maps themselves, not copies.
     */
    public static Map<String, String> getStandtripsrevice() {
        return standTripSrevice;
    }

    public static Map<String, String> getStandtripname() {
        return standTripName;
    }

    public static String DateToStr(Date date) {
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * Returns the er_tripsync_setting record numbered supplier name plus "_userInvoke" whose value
     * is the string "true", or null. A non-null result means user sync is on for that supplier.
     * This reads through loadSingle, not the cache.
     */
    public static DynamicObject checkUserSync(String supplierName) {
        QFilter qFilter = new QFilter("number", QCP.equals, supplierName+"_"+TripCommonUtil.userInvoke);
        QFilter valueQFilter = new QFilter("value", QCP.equals, "true");
        return BusinessDataServiceHelper.loadSingle("er_tripsync_setting", "number, value", new QFilter[]{qFilter, valueQFilter});
    }

    /**
     * True for a null date, or for any date before a fixed cutoff built with LocalDate.of and
     * converted by ErCommonUtils.
     */
    public static boolean isInitTime(Date date) {
        if (date == null || date.before(ErCommonUtils.getDateFromLocalDate(LocalDate.of(2000,1,1)))){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Account-scoped key made of the account id, then "_fi_er_usersync_", then the supplier, so
     * each account and supplier pair gets its own user-sync lock.
     */
    public static String getUserSyncLockKey(String supplier) {
        return new StringBuilder(100)
                .append(CacheKeyUtil.getAcctId())
                .append("_fi_er_usersync_")
                .append(supplier)
                .toString();
    }

    /**
     * 获取字段映射同步缓存key
     * @param params
     * @param type
     * @return
     */
    public static String getSyncLockKey(Map<String, Object> params,String type) {
        // Builds a lock key from the mapping record that invoke stores under "fieldmap", so params
        // must carry it. Null params, or a function number listed in the comma-separated
        // trip_nolock_form setting, return null, meaning no lock. The parts join without
        // separators: account 1, istool TRUE, type A, server S, function F and number N give
        // 1_fi_er_sync_toolASFN.
        String tool = "";
        if (null == params ){
            return null;
        }
        // When istool is present it must hold a Boolean; the cast throws otherwise.
        if (params != null && null != params.get("istool") && (Boolean)(params.getOrDefault("istool",Boolean.FALSE))){
            tool = "tool";
        }
        DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        String function = fieldmap.getDynamicObject("function").getString("number");
        String number = fieldmap.getString("number");
        String trip_nolock_form = TripSyncConfigUtil.getTripsyncSettingByKey("trip_nolock_form");
        // Entries are split on commas without trimming, so a space after a comma stops that entry
        // from matching.
        if (null != trip_nolock_form && Arrays.stream(trip_nolock_form.split(",")).anyMatch(b -> b.equals(function))){
            return null;
        }
        String server = fieldmap.getDynamicObject("server").getString("number");
        return new StringBuilder(100)
                .append(CacheKeyUtil.getAcctId())
                .append("_fi_er_sync_")
                .append(tool)
                .append(type)
                .append(server)
                .append(function)
                .append(number)
                .toString();
    }

    /**
     * Null or zero ids return false. Otherwise it reads the bill number and checks the four order
     * entities in turn for a record whose oabillnum is that number and whose tripid is the entry
     * id as text. The first hit returns true.
     */
    public static boolean checkTripExistOrder(Long id, Long entryId) {
        if (id==null || id==0L || entryId==null || entryId==0L){
            return false;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_tripreqbill", "billno", new QFilter[]{new QFilter("id", QCP.equals, id)});
        if (dynamicObject == null){
            return false;
        }else {
            String billno = dynamicObject.getString("billno");
            QFilter oabillnum = new QFilter("oabillnum", QCP.equals, billno);
            QFilter tripid = new QFilter("tripid", QCP.equals, String.valueOf(entryId));
            QFilter[] qFilters = new QFilter[]{oabillnum,tripid};
            for(String s : Arrays.asList("er_planebill","er_hotelbill","er_vehiclebill","er_trainbill")){
                if (QueryServiceHelper.queryOne(s, "id", qFilters) != null){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 推送用餐申请单到MQ
     *
     * @param billType      单据类型
     * @param billId        单据ID
     * @param operationType 操作类型
     * @param syncStatus    同步状态
     */
    public static void pushMealApplicationBillToMQ(String billType, Long billId, String operationType, String syncStatus) {
        // Same message shape as the daily vehicle push, on the meal application topic taken from
        // TripSyncMqConstants.
        Map<String, Object> msgMap = new HashMap<>(4);
        msgMap.put("billType", billType);
        msgMap.put("billId", billId);
        msgMap.put("operationType", operationType);
        msgMap.put("syncStatus", syncStatus);
        ErMessagePublisher.publishMessageToMq("fi", TripSyncMqConstants.MEAL_APPLICATIONBILL_PUSH, msgMap);
    }

    /**
     * Resolves a dotted path to its property. A direct match is returned as is. Otherwise the
     * first segment must be a basedata, entry or multi-basedata property, and the rest of the path
     * is resolved on its referenced or row type. Example: for company.name, with no property of
     * that literal name, it recurses into company's type with "name". Any other first segment
     * returns null.
     */
    public static DynamicProperty getDataTye(DynamicObjectType type, final String queryfield) {
        DynamicProperty property = type.getProperty(queryfield);
        if (queryfield.contains(".") && null == property) {
            String[] segments = queryfield.split("\\.");
            String firstSegment = segments[0];
            StringBuilder newfields = new StringBuilder();
            // Rebuilds the remaining segments with a trailing dot, which the substring calls below
            // trim off; for a.b.c this gives b.c.
            for (int i = 1; i < segments.length; i++) {
                newfields.append(segments[i]);
                newfields.append(".");
            }
            DynamicProperty subproperty=type.getProperty(firstSegment);
            if(subproperty instanceof BasedataProp){
                DynamicObjectType dynamicObjectType = ((BasedataProp)subproperty).getDynamicComplexPropertyType();
                return getDataTye(dynamicObjectType,newfields.substring(0, newfields.toString().length() - 1));
            }else if(subproperty instanceof EntryProp){
                DynamicObjectType dynamicObjectType = ((EntryProp)subproperty).getDynamicCollectionItemPropertyType();
                return getDataTye(dynamicObjectType,newfields.substring(0, newfields.toString().length() - 1));
            }else if(subproperty instanceof MulBasedataProp){
                DynamicObjectType dynamicObjectType = ((MulBasedataProp)subproperty).getDynamicCollectionItemPropertyType();
                return getDataTye(dynamicObjectType,newfields.substring(0, newfields.toString().length() - 1));
            }

        }
        return property;
    }

    /**
     * Returns the source field of the first enabled row (mapstatus "1") flagged as primary key,
     * preferring a non-empty mapsourcefieldext over mapsourcefield. Returns null when no such row
     * exists or the collection is null.
     */
    public static String getPkeyByMapsource(DynamicObjectCollection dynamicObjects) {
        if (null == dynamicObjects){
            return null;
        }
        for (DynamicObject dynamicObject : dynamicObjects){
            //是否启用
            if (!"1".equals(dynamicObject.getString("mapstatus"))){
                continue;
            }
            String  field = dynamicObject.getString("mapsourcefield");
            //扩展
            if (null != dynamicObject.getString("mapsourcefieldext") && !dynamicObject.getString("mapsourcefieldext").isEmpty()){
                field = dynamicObject.getString("mapsourcefieldext");
            }
            Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
            if (mapprimarykey){
                return field;
            }
        }
        return null;
    }

    /**
     * Returns 1 and 2 unchanged; null and every other value map to 9999.
     */
    public static Integer dealInvoiceType(Integer invoiceType) {
        //只保留发票类型1、2，其余返回9999
        Integer[] invoice = {1,2};
        if (invoiceType != null && Arrays.asList(invoice).contains(invoiceType)){
            return invoiceType;
        }
        return 9999;
    }


    /**
     * Returns a query field, not a boolean. The trailing .id becomes .fbasedataid when the path is
     * not itself a property, its first segment is a multi-basedata property and it ends in .id;
     * for example tags.id becomes tags.fbasedataid. Any other input comes back unchanged.
     */
    public static String isMulBasedataProp(DynamicObjectType type, final String queryfield) {
        DynamicProperty property = type.getProperty(queryfield);
        if (queryfield.contains(".") && null == property) {
            String[] segments = queryfield.split("\\.");
            String firstSegment = segments[0];
            DynamicProperty subproperty=type.getProperty(firstSegment);
            if(subproperty instanceof MulBasedataProp){
                if (queryfield.endsWith(".id")){
                    StringBuilder stringBuilder = new StringBuilder(queryfield);
                    int index = stringBuilder.lastIndexOf(".id");
                    int length = stringBuilder.length();
                    stringBuilder.replace(index, length, ".fbasedataid");
                    return stringBuilder.toString();
                }
            }
        }
        return queryfield;
    }


    /**
     * 更新服务商分录中指定组织的人员同步时间戳
     */
    public static void updateLastsyncPeopleTampByOrg(String serverNumber, Long orgId, Date syncTime) {
        // Loads the supplier record with its org entries and sets lastsyncstamp on the first entry
        // whose org key equals orgId. It then saves the whole record once. With no matching entry,
        // nothing is saved.
        DynamicObject server =  BusinessDataServiceHelper.loadSingle("er_biz_info","entryentity,entryentity.org,entryentity.lastsyncstamp",new QFilter[]{new QFilter("number",QCP.equals,serverNumber)});
        DynamicObjectCollection entryentity = server.getDynamicObjectCollection("entryentity");
        for(DynamicObject dynamicObject : entryentity){
            if(orgId.equals(ErCommonUtils.getPk(dynamicObject.getDynamicObject("org")))) {
                logger.info("字段映射,updateLastsyncTamp---更新分录时间戳:{},orgid:{}",DateToStr(syncTime),orgId);
                dynamicObject.set("lastsyncstamp", syncTime);
                SaveServiceHelper.save(new DynamicObject[]{server});
                return;
            }
        }
    }

    public static String getReimburseType(String reimbursetype) {
        if ("meetting".equals(reimbursetype)){
            return "7";
        }else if ("entertainment".equals(reimbursetype)){
            return "6";
        }else {
            return "";
        }
    }

    /**
     *
     * @param jsonMap
     * @param filters   筛选的字段
     * @param json  源数据
     */
    public static void filter(Map<String, Object> jsonMap, List<Map<String, String>> filters, JSONObject json ) {
        // Marks the array elements of json whose flattened values fail the filters and clears them
        // in place. jsonMap holds flattened paths, such as data.[1].price, with their values. Each
        // filter row carries field, value, condition, logic and optional brackets. The first pass
        // splits the rows into one bracketed group and the rest, the second evaluates every entry,
        // and the third clears the marked elements.
        Set<String> deletekeys =  new HashSet<String>(jsonMap.size());
        List<Map<String, String>> nobfilters = new ArrayList<Map<String, String>>(filters.size());
        List<Map<String, String>> bfilters = new ArrayList<Map<String, String>>(filters.size());
        Boolean isbracket = Boolean.FALSE;
        Map<String, String> andMap = new HashMap<String, String>();

        for(int z=0;z<filters.size();z++){
            Map<String, String> filter = filters.get(z);
            String leftbracket = filter.get("leftbracket");
            String rightbracket = filter.get("rightbracket");
            // seq records each row's position, so getaBoolean can tell whether a row directly
            // follows the bracketed group.
            filter.put("seq",z+"");
            if("(".equals(leftbracket)){
                bfilters.add(filter);
                isbracket = Boolean.TRUE;
                // fandor keeps the logic joining the group to the row before it ("null" when the
                // group starts first). landor keeps the closing row's own logic ("null" when it
                // ends the list). andMap holds one such set, so a later group overwrites an
                // earlier group's values.
                andMap.put("fandor",z==0?"null":filters.get(z-1).get("logic"));
                andMap.put("fseq",z+"");
            }else if(isbracket) {
                bfilters.add(filter);
                if(")".equals(rightbracket)){
                    isbracket = Boolean.FALSE;
                    andMap.put("landor",z==filters.size()-1?"null":filters.get(z).get("logic"));
                    andMap.put("lseq",z+"");
                }
            }else{
                nobfilters.add(filter);
            }
        }
        Iterator<Map.Entry<String, Object>> jsoniterator = jsonMap.entrySet().iterator();
        while (jsoniterator.hasNext()) {
            Map.Entry<String, Object> jnext = jsoniterator.next();
            String jkey = jnext.getKey();
            // Matching compares JsonHelper.getZeroKey of the entry key with JsonHelper.getZeroKey
            // of each filter field.
            String zkey = JsonHelper.getZeroKey(jkey);
            Object jvalue = jnext.getValue();
            String curLastkey = jkey;
            if(jkey.contains("].")){
                // curLastkey is the path up to and including the last "].": data.[1].price gives
                // data.[1]., the element that owns the field and is cleared as a whole.
                curLastkey = jkey.substring(0,jkey.lastIndexOf("].") + 2);
            }
            if(null == jvalue){
                jvalue = "";
            }
            // An element already marked is not evaluated again.
            if(deletekeys.contains(curLastkey)){
                continue;
            }
            Boolean iscondition = Boolean.TRUE;
            Set<Boolean> isconditions = new HashSet<>();
            // A true bracketed group joined by "or" on either side keeps the element on its own.
            // Otherwise the remaining rows are evaluated, continuing from the group's result and
            // accumulated values.
            iscondition = getaBoolean(bfilters, zkey, jvalue, iscondition, isconditions, andMap);
            if(iscondition && ("or".equals(andMap.get("fandor")) || "or".equals(andMap.get("landor")))){
                isconditions.clear();
            }else{
                iscondition = getaBoolean(nobfilters, zkey, jvalue, iscondition, isconditions, andMap);
            }
            // A key that no filter row matches keeps iscondition TRUE, so fields without filters
            // never mark an element.
            if(!iscondition){
                deletekeys.add(curLastkey);
            }
        }
        Long startTime = System.currentTimeMillis();
        for (String deletekey:deletekeys) {
            Object ob = json;
            String[] keyarr = deletekey.split("\\.");
            // A marked key with no "]" does not lie inside an array, so the whole json is cleared
            // and the method returns.
            if(!deletekey.contains("]")){
                json.clear();
                return;
            }
            // lasterarrkey is the name of the array that holds the marked element. For
            // a.[0].b.[2]., the text before the last ".[" is a.[0].b, and the part after its last
            // dot is b.
            String lasterarrkey = deletekey.substring(0, deletekey.lastIndexOf(".["));
            lasterarrkey = lasterarrkey.substring(lasterarrkey.lastIndexOf(".")+1);
            Boolean islastkey= Boolean.FALSE;
            // Walks the split path. a.[0].b.[2]. splits into a, [0], b and [2]. a and [0] descend
            // into a[0]; b sets islastkey and steps into array b; [2] then clears element 2.
            for (int i = 0; i < keyarr.length; i++) {
                String s = keyarr[i];
                if(s.contains("]")){
                    String indexText = s.replaceAll("\\[","");
                    indexText = indexText.replaceAll("]","");
                    // Clearing the element's object, rather than removing it, keeps the array
                    // length and the indices named by other marked keys valid.
                    if(islastkey){
                        ((JSONObject)((JSONArray)ob).get(Integer.parseInt(indexText))).clear();
                    }else{
                        ob = ((JSONArray)ob).get(Integer.parseInt(indexText));
                    }
                }else if(ob instanceof JSONObject){
                    islastkey = s.equals(lasterarrkey);
                    ob =   ((JSONObject)ob).get(s);
                }else if(ob instanceof JSONArray){
                    islastkey = s.equals(lasterarrkey);
                }
            }
        }
        logger.info("删除key耗费：{}",System.currentTimeMillis()-startTime);
    }

    /**
     * （或，且）逻辑判断
     * @param bfilters
     * @param zkey
     * @param jvalue
     * @param iscondition
     * @param isconditions
     * @param andMap
     * @return
     */
    public static Boolean getaBoolean(List<Map<String, String>> bfilters, String zkey, Object jvalue, Boolean iscondition, Set<Boolean> isconditions, Map<String, String> andMap) {
        // Evaluates, in list order, the rows whose field matches zkey, and folds each result into
        // isconditions. The logic joining a row to the one before it is the previous row's logic
        // inside a bracket, the group's landor for the row right after the group, and the previous
        // row's logic otherwise; the first row uses its own. On "or", any true so far returns true
        // at once. On "and", the result is true only with no false, and a true result resets the
        // set.
        Boolean isBracket = Boolean.FALSE;
        for(int i=0;i<bfilters.size();i++){
            Map<String, String> filter = bfilters.get(i);
            String field = filter.get("field");
            String fvalue = filter.get("value");
            String seq = filter.get("seq");
            String filtercondition = filter.get("condition");
            String filterleftbracket = filter.get("leftbracket");
            String filterlogic = filter.get("logic");
            String zfield = JsonHelper.getZeroKey(field);
            if(zfield.equals(zkey)){
                iscondition = getIscondition(jvalue, iscondition, fvalue, filtercondition);
                String logic = filterlogic;
                if("(".equals(filterleftbracket)){
                    isBracket = Boolean.TRUE;
                }
                if(isBracket){//括号内部取前一条件的逻辑
                    if(i!=0){
                        logic = bfilters.get(i-1).get("logic");
                    }
                }else{
                    if(null != andMap.get("lseq") && !andMap.get("lseq").trim().isEmpty()
                            && (Integer.parseInt(seq) - Integer.parseInt(andMap.get("lseq"))) == 1){
                        logic = andMap.get("landor");
                    }else if(i!=0){
                        logic = bfilters.get(i-1).get("logic");
                    }
                }
                andMap.put("andor",filterlogic);
                isconditions.add(iscondition);
                // Example with rows price > 100 (logic or) then price < 10, on value 5: the first
                // row gives false and the set is {false}. The second row joins by "or", the set
                // becomes {false,true}, and true is returned.
                if("or".equals(logic)){
                    iscondition = isconditions.contains(Boolean.TRUE);
                    if(iscondition){
                        return iscondition;
                    }
                }else{
                    iscondition = !isconditions.contains(Boolean.FALSE);
                    if(iscondition){
                        isconditions.clear();
                    }
                }
            }
        }
        return iscondition;
    }

    /**
     * 判断方法
     * @param jvalue
     * @param iscondition
     * @param fvalue
     * @param filtercondition
     * @return
     */
    public static Boolean getIscondition(Object jvalue, Boolean iscondition, String fvalue, String filtercondition) {
        // Compares one flattened value with a filter value, and no condition means string
        // equality. > and < compare dates against the value parsed as yyyy-MM-dd HH:mm:ss, and
        // compare anything else as BigDecimal, so a non-numeric value throws
        // NumberFormatException. "in" checks exact membership in the comma list without trimming.
        // An unknown condition returns iscondition unchanged.
        if(null == filtercondition){
            iscondition = jvalue.toString().equals(fvalue);
        }else{
            switch (filtercondition){
                case ">":
                    if(jvalue instanceof Date){
                        iscondition =  ((Date)jvalue).after(strToDate(fvalue,"yyyy-MM-dd HH:mm:ss"));
                    }else{
                        iscondition =  new BigDecimal(jvalue.toString()).compareTo(new BigDecimal(fvalue)) > 0;
                    }
                    break;
                case "<":
                    if(jvalue instanceof Date){
                        iscondition =  ((Date)jvalue).before(strToDate(fvalue,"yyyy-MM-dd HH:mm:ss"));
                    }else{
                        iscondition =  new BigDecimal(jvalue.toString()).compareTo(new BigDecimal(fvalue)) < 0;
                    }
                    break;
                case "=":
                    iscondition = jvalue.toString().equals(fvalue);
                    break;
                case "!=":
                    iscondition = !jvalue.toString().equals(fvalue);
                    break;
                case "in": //逗号分隔的取值列表
                    // Example: with a value list of 1,2,3, a value of "2" matches, but "2 " does
                    // not, because neither side is trimmed.
                    iscondition = Arrays.asList(fvalue.split(",")).contains(jvalue.toString());
                    break;
                case "is null":
                    // Both null tests check for blank text; filter turns a null value into an
                    // empty string before calling.
                    iscondition = jvalue.toString().trim().isEmpty();
                    break;
                case "is not null":
                    iscondition = !jvalue.toString().trim().isEmpty();
                    break;
            }
        }

        return iscondition;
    }

    /**
     *
     * @param isPc
     * @return
     */
    public static Boolean reqBookIsEnableServer(boolean isPc) {
        // True when at least one of the three listed supplier records is enabled; non-PC callers
        // also count a fourth supplier number.
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        QFilter numberFilter = new QFilter("number", QCP.in,Arrays.asList("CHAILVYIHAO","ZHONGXING","XIECHENG"));
        if(!isPc){
            numberFilter = new QFilter("number", QCP.in,Arrays.asList("CHAILVYIHAO","ZHONGXING","XIECHENG","DIDI"));
        }
        QFilter[] qFilters =  new QFilter[] {enableFilter,numberFilter};
        return  QueryServiceHelper.exists("er_biz_info", qFilters);
    }
}
