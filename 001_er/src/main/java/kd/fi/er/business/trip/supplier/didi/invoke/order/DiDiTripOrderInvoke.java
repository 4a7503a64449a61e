/*
 * Fetches DiDi car orders for a time window through paged HTTP GET calls, converts each record
 * into a VehicleOrderModel, and for scheduled runs stores the window end as the start of the next
 * run. process picks one of three modes. With a "jsondata" entry it returns that payload's records
 * without any request. With both beginDate and endDate it uses them as the window. Otherwise it
 * reads the start from a config setting or the er_biz_info record. The window bounds,
 * isScheduledTask, syncSuccessFlag and bizInfoObject are set by process and read later by execute,
 * so process must have run on the same instance before execute saves anything.
 */
package kd.fi.er.business.trip.supplier.didi.invoke.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 滴滴获取单据
 */
public class DiDiTripOrderInvoke extends AbstractOrderInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(DiDiTripOrderInvoke.class);
    /**
     * Lower bound of the query window, sent as start_time on every page. In scheduled mode it
     * comes from the configured start date, or else from the stored timestamp.
     */
    private Date lastSyncOrderBillTamp;
    /**
     * Upper bound of the query window, sent as end_time. After a successful scheduled run it is
     * written back as the next start.
     */
    private Date currSyncOrderBillTamp;
    /**
     * er_biz_info row holding the saved timestamp. It is loaded while reading the start only when
     * no configured start date exists, otherwise at save time.
     */
    private DynamicObject bizInfoObject = null;
    /**
     * Holds the latest page outcome. The jsondata branch sets it false, so no timestamp is saved
     * for pushed data.
     */
    private AtomicReference<Boolean> syncSuccessFlag;
    /**
     * Defaults to true and becomes false only when both beginDate and endDate are supplied.
     */
    private Boolean isScheduledTask = Boolean.TRUE;

    /**
     * Property on er_biz_info that stores the last successful window end.
     */
    private static final String LASTSYNCORDERBILLTAMP_PROP = "lastsyncorderbilltamp";

    public DiDiTripOrderInvoke(){}

    public DiDiTripOrderInvoke(Map<String, ? extends Object> params) {
        super(params);
    }

    @Override
    protected String supplier() {
        // The supplier name is used as the er_biz_info number, as the key for integration info,
        // and as the server filter for org mappings.
        return Supplier.DIDI.name();
    }

    @Override
    protected Object process(Map map) throws TripException {
        // Pushed-payload mode parses the jsondata string and returns its data.records array
        // without querying DiDi.
        if (map!=null && map.get("jsondata")!=null){
            syncSuccessFlag = new AtomicReference<>(Boolean.FALSE);
            JSONObject orderObjectTmp = JSONObject.parseObject((String)map.get("jsondata"));
            JSONObject currOrderObject = (JSONObject)orderObjectTmp.get("data");
            return (JSONArray)currOrderObject.get("records");
        }
        logger.info("商旅集成,滴滴订单,查询滴滴订单数据开始");
        //对接口传入参数转换为日期
        if(map == null || map.size() <= 0 || map.get("beginDate") == null || map.get("endDate") == null){
            // If either date is missing, the run falls back to scheduled mode, where the bounds
            // come from config or the stored timestamp.
            isScheduledTask = Boolean.TRUE;
        }else{
            // The pattern matches the text produced by Date.toString, read with the US locale so
            // that day and month names parse.
            Date beginNewDate =  TripCommonUtil.strToDate(String.valueOf(map.get("beginDate")),"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            Date endNewDate =  TripCommonUtil.strToDate(String.valueOf(map.get("endDate")),"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            lastSyncOrderBillTamp = beginNewDate;
            currSyncOrderBillTamp = endNewDate;
            isScheduledTask = Boolean.FALSE;
        }

        // Records from all pages are appended here in page order.
        JSONArray dataArray = new JSONArray();
        queryOrderData(dataArray);
        logger.info("商旅集成,滴滴订单,查询滴滴订单数据结束");
        return dataArray;
    }

    private void queryOrderData(JSONArray dataArray) {
        // Manual windows already have lastSyncOrderBillTamp set, so only scheduled runs compute
        // it.
        if(isScheduledTask) {
            getTripLastSyncOrderBillTamp();
        }

        // Starts true, and each page response overwrites it.
        syncSuccessFlag = new AtomicReference<>(Boolean.TRUE);
        int index = 0;
        // Paging begins at offset 0 and requests 100 records per page.
        int pageSize = 100;
        startQueryOrderData(index,pageSize,dataArray);
    }
    /**
     *获取上次更新时间戳
     */
    private void getTripLastSyncOrderBillTamp() {

        // 获取起始时间
        String orderbillStartdate = TripSyncConfigUtil.getTripsyncSettingByKey("dtrip_orderbill_startdate");
        // A non-blank configured start date takes priority over the stored timestamp.
        if(null != orderbillStartdate && !orderbillStartdate.trim().isEmpty()){
            lastSyncOrderBillTamp = TripCommonUtil.strToDate(orderbillStartdate,"yyyy-MM-dd HH:mm:ss");
            return;
        }

        // Loads only the timestamp property of the er_biz_info row whose number equals the
        // supplier name.
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
                LASTSYNCORDERBILLTAMP_PROP, new QFilter[] { new QFilter("number", "=", supplier()) });
        lastSyncOrderBillTamp = bizInfoObject.getDate(LASTSYNCORDERBILLTAMP_PROP);
        //早于2000-01-01时取一个月前
        if (lastSyncOrderBillTamp.before(ErCommonUtils.getDateFromLocalDate(LocalDate.of(2000, 1, 1)))) {
            lastSyncOrderBillTamp = TripCommonUtil.delayByMonth(new Date(),-1);
        }
    }

    /*
     *开始查询滴滴订单
     */
    private void startQueryOrderData(int index, int length, JSONArray dataArray) {
        String url = ExternalConstants.DIDIURLMAP.get("orderGetKey");
        Map<String, Object> getOrderparamMap = buildPostParams(index, length);
        // The shared log parameter is cloned for each page, so every request gets its own log
        // entry with URL, parameters and response.
        TripSyncLogParam currentLog = this.tripSyncLogParam.clone();
        currentLog.setRequesturl(url);
        currentLog.setRequestdata(getOrderparamMap);
        JSONObject result = HttpServiceHelper.doGet(url, getOrderparamMap, JSONObject.class);

        currentLog.setResponsedata(result);

        if(result == null){
            syncSuccessFlag.set(Boolean.FALSE);
            logger.info("商旅集成,滴滴订单,获取滴滴订单数据失败,报错信息errmsg:" + result);
            return;
        }
        // A non-"0" errno ends paging because no further page is requested. It sets the flag
        // false, discards every record collected so far, and logs the entry with status B.
        if(result != null && !result.getString("errno").equals("0")){
            currentLog.setStatus("B");
            currentLog.setMessage(result.getString("errmsg"));
            // 需要全部获取成功才可以
            syncSuccessFlag.set(Boolean.FALSE);
            dataArray.clear();
            logger.info("商旅集成,滴滴订单,获取滴滴订单数据失败, 报错信息errmsg:" + result);
            tripSyncLogParamList.add(currentLog);
        }else {
            // Status A marks a successful page in the sync log.
            currentLog.setStatus("A");
            syncSuccessFlag.set(Boolean.TRUE);
            tripSyncLogParamList.add(currentLog);

            HashMap currOrderMap = (HashMap) result.get("data");

            ArrayList records = (ArrayList)currOrderMap.get("records");
            //获取总得订单数量
            int total = (Integer)currOrderMap.get("total");

            if(records == null){
                return;
            }
            dataArray.addAll(records);
            // Only a full page triggers the next request, at offset index plus length. For
            // example, 250 matching orders give requests at offsets 0, 100 and 200. The third
            // returns 50 records, so recursion stops there. Each further page adds one level of
            // recursion.
            if(length == records.size()){
                index = length + index;
                startQueryOrderData(index,length,dataArray);
            }
        }
    }

    private Map<String, Object> buildPostParams(int index, int length) {
        // 获取结束时间
        if(isScheduledTask) {
            String orderbillEnddate = TripSyncConfigUtil.getTripsyncSettingByKey("dtrip_orderbill_enddate");
            if (null != orderbillEnddate && !orderbillEnddate.trim().isEmpty()) {
                currSyncOrderBillTamp = TripCommonUtil.strToDate(orderbillEnddate, "yyyy-MM-dd HH:mm:ss");
            } else {
                currSyncOrderBillTamp = new Date();
            }
        }
        //获取集成信息
        Map<String,String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        // 客户端ID
        String client_id = supplierMap.get("appkey");
        // 企业ID
        String company_id = supplierMap.get("orationid");

        // 获取token
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if(access_token == null){
            tripSyncLogParam.setMessage("商旅集成,获取滴滴token为空,请检查配置");
            return null;
        }

        // The signature covers every sent parameter except sign itself. The same timestamp string
        // is reused below so the signed values equal the sent ones.
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        signMap.put("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastSyncOrderBillTamp));
        signMap.put("end_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currSyncOrderBillTamp));
        //需要OA单
        signMap.put("need_approval_id", 1);
        signMap.put("offset", index);
        signMap.put("length", length);
        // Seconds since the epoch, as a string.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        signMap.put("timestamp", timestamp);
        String signKey = supplierMap.get("reservedfield1");
        String getOrderSign = DiDiServiceUtil.genSign(signMap, signKey);
        Map<String, Object> getOrderparamMap = new HashMap<>();
        getOrderparamMap.put("client_id", client_id);
        getOrderparamMap.put("company_id", company_id);
        getOrderparamMap.put("access_token", access_token);
        getOrderparamMap.put("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastSyncOrderBillTamp));
        getOrderparamMap.put("end_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currSyncOrderBillTamp));
        //需要OA单
        getOrderparamMap.put("need_approval_id", 1);
        getOrderparamMap.put("offset", index);
        getOrderparamMap.put("length", length);
        getOrderparamMap.put("timestamp", timestamp);
        getOrderparamMap.put("sign", getOrderSign);
        // 日志中隐藏token
        Map<String, Object> logParamMap = new HashMap<>(getOrderparamMap);
        logParamMap.put("access_token", "******");
        logger.info("商旅集成,滴滴订单,获取订单数据,上送数据postdata: "+JSON.toJSONString(logParamMap));
        return  getOrderparamMap;
    }

    @Override
    protected Object convert(Object object) throws TripException{
        // The JSON round trip turns whatever process returned into a JSONArray. Null or empty
        // input yields an empty list.
        JSONArray orderArray = JSON.parseArray(JSON.toJSONString(object));
        if(orderArray == null || orderArray.size() < 1)
            return new ArrayList<>();
        //车订单
        List<VehicleOrderModel> carList = new ArrayList(orderArray.size());
        VehicleOrderModel carOrderModel;
        logger.info("商旅集成,滴滴订单,convert滴滴订单数据开始，订单数据：" + orderArray.size());

        for(int i = 0; i < orderArray.size(); i++){
            //单个滴滴订单信息
            JSONObject didiOrderInfo = JSON.parseObject(JSON.toJSONString(orderArray.get(i)));
            // 根据不同的订单类型设计不同的集合
            carOrderModel = new VehicleOrderModel();
            // 订单信息
            carOrderModel.setOrderNum(didiOrderInfo.getString("order_id"));		//订单号
            // Order number and parent order number both take order_id.
            carOrderModel.setParentOrderNum(didiOrderInfo.getString("order_id"));	//订单id
            carOrderModel.setOaBillNum(didiOrderInfo.getString("out_approval_id"));	//OA单号
            carOrderModel.setDepartAddress(didiOrderInfo.getString("actual_start_name"));	//出发地
            carOrderModel.setArriveAddress(didiOrderInfo.getString("actual_end_name"));	//终点
            carOrderModel.setPassegername(didiOrderInfo.getString("passenger_name")); //员工 用车人
            carOrderModel.setUseTime(TripCommonUtil.convertToDate(didiOrderInfo.getString("departure_time")));	//用车时间
            carOrderModel.setOrderDate(TripCommonUtil.convertToDate(didiOrderInfo.getString("create_time")));	//预定时间
            carOrderModel.setHappendDate(TripCommonUtil.convertToDate(didiOrderInfo.getString("pay_time")));	//支付时间
            carOrderModel.setCityName(didiOrderInfo.getString("city_name"));	//城市名称
            carOrderModel.setServer(supplier());

            carOrderModel.setDistance(didiOrderInfo.getString("normal_distance"));	//行驶里程
            carOrderModel.setVendorName(ResManager.loadKDString("滴滴", "DiDiTripOrderInvoke_0", "fi-er-business", new Object[0]));	//供应商名称
            //	支付类型
            carOrderModel.setProductType(DiDiTripPropMapping.getPayTypeEnumByKey(didiOrderInfo.getString("pay_type")));

            String pay_type = carOrderModel.getProductType().getKey();
            if (StringUtils.equals(pay_type, "1"))
                carOrderModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);//	订单性质
            else
                carOrderModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.B);
            carOrderModel.setVehicleType(DiDiTripPropMapping.setVehicleType(didiOrderInfo.getString("require_level")));	//用车类型
            carOrderModel.setOperationType(AbstractOrderModel.OperationType.C);	//操作类型
            // Personal fee is personal_real_pay minus personal_real_refund, for example 30.00 −
            // 5.00 = 25.00. A missing amount makes new BigDecimal throw, which ends convert.
            carOrderModel.setPersonalFee(new BigDecimal(didiOrderInfo.getString("personal_real_pay")).subtract(new BigDecimal(didiOrderInfo.getString("personal_real_refund"))));	//个人费用
            carOrderModel.setDealAmount(new BigDecimal(didiOrderInfo.getString("actual_price")));	//成交价
            // Company total is company_real_pay minus company_real_refund, for example 80.00 −
            // 0.00 = 80.00.
            BigDecimal totalAmount = new BigDecimal(didiOrderInfo.getString("company_real_pay")).subtract(new BigDecimal(didiOrderInfo.getString("company_real_refund")));
            carOrderModel.setTotalAmount(totalAmount);	//总消费
            //2 订单状态映射
            String order_status = didiOrderInfo.getString("status");
            // The status must be numeric, because Integer.parseInt throws on any other text.
            carOrderModel.setOrderStatus(DiDiTripPropMapping.setOrderStatus(Integer.parseInt(order_status)));
            //3 服务费映射
            if("3".equals(order_status)){
                carOrderModel.setServiceFee(BigDecimal.ZERO);
            }else if(null == didiOrderInfo.getString("service_fee")){
                carOrderModel.setServiceFee(BigDecimal.ZERO);
            }else{
                carOrderModel.setServiceFee(new BigDecimal(didiOrderInfo.getString("service_fee")));
            }
            carOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
            //4 订单类型映射
            // T 订单状态为已退款（全额退款）
            AbstractOrderModel.OrderType orderType = AbstractOrderModel.OrderType.O;
            // Status "3" or "7" makes the order type T (refund). Every other status stays O.
            if("3".equals(order_status) || "7".equals(order_status)){
                orderType = AbstractOrderModel.OrderType.T;
            }
            carOrderModel.setOrderType(orderType);
            // 1 预订人整理
            DynamicObject bookUser = CommonServiceHelper.getObjByProp("bos_user","phone",didiOrderInfo.getString("call_phone"));
            if (bookUser != null) {
                carOrderModel.setSourceBookedId(String.valueOf(bookUser.getString("number")));
                carOrderModel.setBookedname(bookUser.getString("name"));
            }
            // 2 乘车人整理
            DynamicObject passegarUser = CommonServiceHelper.getObjByProp("bos_user","phone",didiOrderInfo.getString("passenger_phone"));
            if (passegarUser != null) {
                carOrderModel.setPasseger(String.valueOf(passegarUser.getString("number")));
            }
            carOrderModel.setPassegername(didiOrderInfo.getString("passenger_name"));
            // 3 预算中心映射为内部组织
            // 取预算中心ID(budget_center_id)
            String expDetOuterOrgId=String.valueOf(didiOrderInfo.get("budget_center_id"));
            // The mapping from outdataid to innerdataid for this supplier's bos_org rows is
            // queried again for every order.
            QFilter uFilter = new QFilter("server","=",supplier());
            uFilter.and(new QFilter("datatype","=","bos_org"));
            Map<Object, Object> dataMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter,"outdataid","innerdataid");
            Object settleDept = dataMappingMap.get(expDetOuterOrgId);
            // Department and company numbers are set only when the budget center maps to an
            // internal org.
            if(dataMappingMap !=null && dataMappingMap.size() >0 && settleDept != null){
                // 4 提交人部门ID
                carOrderModel.setExpcommitdepnum(String.valueOf(settleDept));
                //5 提交人公司ID
                Map<String,Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(settleDept);
                carOrderModel.setExpcommitcomnum(((String)companyfromOrg.get("id")));
            }
            handleCarOrderExtCovert(carOrderModel,didiOrderInfo);

            carList.add(carOrderModel);
        }

        return carList;
    }


    @Override
    public void execute() {
        // The parent flow runs first. The timestamp save afterwards happens only for scheduled
        // runs.
        super.execute();

        logger.info("商旅集成,滴滴订单,save滴滴订单数据开始");
        // 保存上次同步结束时间戳
        if(isScheduledTask) {
            saveLastSyncOrderbilltTamp();
        }
        logger.info("商旅集成,滴滴订单,save滴滴订单数据结束");
    }

    /*
     *保存同步结束时间戳
     */
    private void saveLastSyncOrderbilltTamp() {
        // The window end is stored only when the flag is still true, so after a failed run the
        // next scheduled run repeats the same start.
        if (syncSuccessFlag.get()) {
            // bizInfoObject is loaded earlier only when no configured start date exists. With a
            // configured start date it is loaded here.
            if (bizInfoObject == null) {
                bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
                        LASTSYNCORDERBILLTAMP_PROP, new QFilter[] { new QFilter("number", "=", supplier()) });
            }
            logger.info("商旅集成,滴滴订单,更新同步订单时间戳为：" + currSyncOrderBillTamp);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(currSyncOrderBillTamp);
            // The end time is written as "yyyy-MM-dd HH:mm:ss" text into the property, then the
            // row is saved.
            bizInfoObject.set(LASTSYNCORDERBILLTAMP_PROP, currentTime);
            SaveServiceHelper.save(new DynamicObject[] { bizInfoObject });
        }
    }
}
