/*
 * Pulls MeiTuan orders in two stages and turns the meal ones into order models: process either
 * rebuilds one order from JSON passed in params, or pages through the order-list endpoint and then
 * fetches each order's detail, pairing list entry and detail in MeiTuanOrderBillInfo. convert
 * keeps only orders that needReceiveOrderType marks as meal and hands them to
 * MTripOrderMealConvert. The instance keeps state across these calls: the query window, the
 * isScheduledTask switch and syncSuccessFlag. After the base save, execute writes the window end
 * to er_biz_info only for scheduled runs whose flag stayed true.
 */
package kd.fi.er.business.trip.supplier.meituan.invoke.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.RateLimiter;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.meituan.enums.MeiTuanPayStatus;
import kd.fi.er.business.trip.supplier.meituan.enums.MeiTuanSqtType;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class MTripOrderInvoke extends AbstractOrderInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(MTripOrderInvoke.class);

    /**
     * Start of the update window, sent as orderUpdateStart; it comes from the
     * mtrip_orderbill_startdate setting, from er_biz_info, or from a beginDate param.
     */
    private Date lastSyncOrderBillTamp;

    /**
     * End of the update window, sent as orderUpdateEnd; after a successful scheduled run this
     * value is stored and becomes the next run's start.
     */
    private Date currSyncOrderBillTamp;

    /**
     * er_biz_info row for this supplier, selected by number equal to supplier(); its
     * lastsyncorderbilltamp field both supplies and stores the sync position.
     */
    private DynamicObject bizInfoObject = null;
    /**
     * 是否为定时同步任务调用；按申请单号或日期范围查询时置为false，不更新同步时间戳
     */
    private Boolean isScheduledTask = Boolean.TRUE;

    /**
     * Shared by the whole run: a failed list request or a missing detail sets it false, it is also
     * handed to each doHttpPost call, and the timestamp is saved only while it is still true.
     */
    private AtomicReference<Boolean> syncSuccessFlag;
    private String queryListUrl;
    private String queryDetailUrl;
    private static final String LASTSYNCORDERBILLTAMP_PROP = "lastsyncorderbilltamp";



    @Override
    protected Object process(Map params) {
        logger.info("商旅集成,美团订单,获取美团订单数据开始-------------");
        if (params != null) {
            // Starting at false means the params-only path below, which makes no remote call,
            // never advances the stored timestamp in execute; the remote path sets it back to
            // true.
            syncSuccessFlag = new AtomicReference(false);
            // Both JSON strings must be present to rebuild the order locally; if no list entry
            // matches the detail's sqtBizOrderId, control falls through to the remote fetch with
            // the same params.
            if(params.get("structrue_param")!=null && params.get("detail_param")!=null){
                JSONObject structrue_param = JSONObject.parseObject((String) params.get("structrue_param"));
                JSONObject detail_param = JSONObject.parseObject((String) params.get("detail_param"));
                JSONObject billDetailInfo = detail_param.getJSONObject("data");
                Long sqtBizOrderId = billDetailInfo.getJSONObject("orderBaseInfo").getLong("sqtBizOrderId");
                JSONArray result = structrue_param.getJSONArray("result");
                for(int i=0;i<result.size();i++){
                    JSONObject billStructrueInfo = result.getJSONObject(i);
                    // Pairs the detail with its own list entry by sqtBizOrderId; the first
                    // matching entry is returned as a one-element list.
                    if(billStructrueInfo.getLong("sqtBizOrderId").equals(sqtBizOrderId)){
                        MeiTuanOrderBillInfo orderBillInfo = new MeiTuanOrderBillInfo(billStructrueInfo, billDetailInfo);
                        List<MeiTuanOrderBillInfo> resultList = new ArrayList<>();
                        resultList.add(orderBillInfo);
                        return resultList;
                    }
                }
            }
        }
        List<MeiTuanOrderBillInfo> resultList = getMeiTuanOrderBillInfo(params);
        logger.info("商旅集成,美团订单,获取美团订单数据结束，获取到" + resultList.size() + "条");
        return resultList;
    }

    /**
     * 业务逻辑转换
     *
     * @param object
     * @return
     */
    @Override
    protected Object convert(Object object) {
        // Null or empty input gives null rather than an empty list; when orders exist but none is
        // a meal, an empty list is returned.
        List<MeiTuanOrderBillInfo> orderBillInfoList = (List<MeiTuanOrderBillInfo>) object;

        if (orderBillInfoList != null && orderBillInfoList.size() >= 1) {

            List<AbstractOrderModel> orderModels = new ArrayList<>(orderBillInfoList.size());

            for (int i = 0; i < orderBillInfoList.size(); i++) {

                MeiTuanOrderBillInfo meiTuanOrderBillInfo = orderBillInfoList.get(i);

                JSONObject billStructrueInfo = meiTuanOrderBillInfo.getBillStructrueInfo();
                //订单详情信息
                JSONObject billDetailInfo = meiTuanOrderBillInfo.getBillDetailInfo();

                Integer payStatus = billStructrueInfo.getInteger("payStatus");
                Integer sqtType = billStructrueInfo.getInteger("orderType");

                // needReceiveOrderType returns an empty string for unpaid or non-meal orders,
                // which lands in default and is only logged.
                switch (needReceiveOrderType(payStatus, sqtType)) {
                    case "meal":
                        orderModels.add(MTripOrderMealConvert.convert(billStructrueInfo, billDetailInfo));
                        break;
                    default:

                        logger.info(String.format("商旅集成,美团订单,covert美团订单数据跳过的订单，支付状态为%s,商企通订单业务类型为%s", payStatus, sqtType));
                }
            }
            return orderModels;
        }
        return null;
    }

    /**
     * 获取美团订单信息
     * @param params
     * @return
     */
    private List<MeiTuanOrderBillInfo> getMeiTuanOrderBillInfo(Map params) {

        JSONArray dataArray = new JSONArray();

        // Order matters: the list stage fills dataArray and clears it on failure, then the detail
        // stage builds one pair per surviving entry, so an empty dataArray gives an empty result.
        getStructrueOrderList(dataArray, params);

        List<MeiTuanOrderBillInfo> resultList = new ArrayList<>(dataArray.size());

        generateOrderDetail(resultList, dataArray);

        return resultList;
    }


    /**
     * 获取结构化的订单信息
     */
    private void getStructrueOrderList(JSONArray dataArray, Map params) {

        //获取上次同步时间
        if (isScheduledTask) {
            // Runs only while isScheduledTask is still true; it becomes false inside
            // startQueryOrderListData, so on an instance's first call this lookup also happens for
            // a mealNum or date-range query, and a date range then replaces the start.
            getTripLastSyncOrderBillTamp();
        }

        //同步异常标识 默认为同步成功
        syncSuccessFlag = new AtomicReference(true);

        String url = "/queryOrderList";
        queryListUrl = MeiTuanTripUtil.getMeiTuanUrl() + url;

        //第一页开始获取
        int index = 0;
        //每页条数默认为500条
        int pageSize = TripSyncConfigUtil.getIntValue("ttrip_sync_orderbill_size", 500);

        startQueryOrderListData(index, pageSize, dataArray, params);
    }

    private void generateOrderDetail(List<MeiTuanOrderBillInfo> resultList, JSONArray dataArray) {

        String url = "/queryOrderDetail";
        queryDetailUrl = MeiTuanTripUtil.getMeiTuanUrl() + url;

        // One limiter shared by the whole loop allows 1.6 detail requests per second, about one
        // every 625 ms, so 100 orders take roughly a minute.
        RateLimiter limiter = RateLimiter.create(1.6);
        //循环遍历明细
        for (int i = 0; i < dataArray.size(); i++) {

            // Wraps the list entry as a JSONObject so it can be read by key and kept as the list
            // half of the pair.
            JSONObject billStructrueInfo = new JSONObject((Map) dataArray.get(i));

            limiter.acquire();
            JSONObject jsonObject = startQueryOrderDetailData(billStructrueInfo);

            if (null != jsonObject) {
                MeiTuanOrderBillInfo orderBillInfo = new MeiTuanOrderBillInfo(billStructrueInfo, jsonObject.getJSONObject("data"));
                //添加到循环实体中
                resultList.add(orderBillInfo);
            } else {
                // An order without detail is left out of the result and clears the flag, so the
                // timestamp is not saved and the next scheduled run starts from the same window
                // start.
                syncSuccessFlag.set(false);
                logger.warn(String.format("商旅集成,美团订单,组装订单数据时未获取到订单号为%s的订单详情，请注意。", billStructrueInfo.getLong("sqtBizOrderId")));
            }
        }
    }

    /**
     * 调用美团接口获取订单详情数据
     *
     * @param billStructrueInfo
     * @return
     */
    private JSONObject startQueryOrderDetailData(JSONObject billStructrueInfo) {

        JSONObject dataJson = new JSONObject();
        // Each request gets its own clone of the log parameter, passed with tripSyncLogParamList
        // to doHttpPost.
        TripSyncLogParam currentLog = tripSyncLogParam.clone();
        Long sqtBizOrderId = billStructrueInfo.getLong("sqtBizOrderId");
        dataJson.put("sqtBizOrderId", sqtBizOrderId);

        //获取详情接口
        return MeiTuanTripUtil.doHttpPost(dataJson, queryDetailUrl, "order_detail_query", syncSuccessFlag, currentLog, tripSyncLogParamList);
    }

    /**
     * 从MTrip获取订单列表信息(递归方式)
     *
     * @param index     起始页数
     * @param pageSize  页长
     * @param dataArray
     */
    private void startQueryOrderListData(int index, int pageSize, JSONArray dataArray, Map params) {

        // For scheduled runs the window end is set to the current time on each page call.
        if (isScheduledTask) {
            //记录本次同步时间
            currSyncOrderBillTamp = new Date();
        }

        JSONObject dataJson = new JSONObject();
        TripSyncLogParam currentLog = tripSyncLogParam.clone();

        if(null!=params){
            // A mealNum narrows the query to that application number and marks the run as not
            // scheduled, so execute stores no timestamp; the flag stays false for the rest of this
            // instance's life.
            if((null!=params.get("mealNum")) ){
                dataJson.put("outerApplyNo", params.get("mealNum"));
                isScheduledTask = Boolean.FALSE;
            }
            // Both dates must be present; they are parsed in the form Date.toString() produces,
            // with the US locale, and replace both window bounds.
            if((null!=params.get("beginDate")) && (null!=params.get("endDate")) ){
                lastSyncOrderBillTamp = TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")),"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                currSyncOrderBillTamp = TripCommonUtil.strToDate(String.valueOf(params.get("endDate")),"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                isScheduledTask = Boolean.FALSE;
            }
        }

        dataJson.put("pageSize", pageSize);
        dataJson.put("pageNum", index);
        dataJson.put("orderUpdateStart", lastSyncOrderBillTamp);
        dataJson.put("orderUpdateEnd", currSyncOrderBillTamp);

        //发送请求并获取返回值
        JSONObject response = MeiTuanTripUtil.doHttpPost(dataJson, queryListUrl, "order_list_query", syncSuccessFlag, currentLog, tripSyncLogParamList);
        if (response == null) {
            //接口异常或者超时，不用返回数据，防止后面的数据继续同步
            dataArray.clear();
            // The log list is cut down to the entry of this failing request alone.
            tripSyncLogParamList.clear();
            tripSyncLogParamList.add(currentLog);
            syncSuccessFlag.set(false);
            return;
        }

        JSONObject data = response.getJSONObject("data");

        JSONArray result = data.getJSONArray("result");

        Long totalCount = data.getLong("totalCount");

        // A response without a result array ends paging without touching the flag.
        if (result == null) {
            return;
        }

        dataArray.addAll(result);

        RateLimiter limiter = RateLimiter.create(1.6);

        // Pages are zero-based: with totalCount 1200 and pageSize 500, pages 0, 1 and 2 are
        // fetched, and after the third the check 3*500 < 1200 fails and recursion stops.
        index++;

        if (index * pageSize < totalCount) {
            limiter.acquire();
            startQueryOrderListData(index, pageSize, dataArray, params);
        }
    }


    /**
     * 保存业务数据
     */
    @Override
    public void execute() throws TripException {
        logger.info("商旅集成,差旅壹号订单,save差旅壹号订单数据开始-------------");
        // The timestamp is saved only after the base save returns without throwing, and only for
        // scheduled runs.
        super.execute();
        if (isScheduledTask) {
            //保存最后一次同步时间戳
            saveLastSyncOrderbilltTamp();
        }
        logger.info("商旅集成,差旅壹号订单,save差旅壹号订单数据结束-------------");

    }

    @Override
    protected String supplier() {
        return Supplier.MEITUAN.name();
    }

    /**
     * 保存最后一次同步时间戳
     */
    private void saveLastSyncOrderbilltTamp() {
        // bizInfoObject is only loaded earlier when no start date is configured; with a configured
        // start date it is loaded here.
        if (syncSuccessFlag.get()) {
            if (bizInfoObject == null) {
                bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
                        LASTSYNCORDERBILLTAMP_PROP, new QFilter[]{new QFilter("number", "=", supplier())});
            }
            logger.info("商旅集成,美团订单,更新同步订单时间戳为：" + currSyncOrderBillTamp);
            // Stored as a yyyy-MM-dd HH:mm:ss string, the same pattern a configured
            // mtrip_orderbill_startdate is parsed with.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(currSyncOrderBillTamp);
            bizInfoObject.set(LASTSYNCORDERBILLTAMP_PROP, currentTime);
            SaveServiceHelper.save(new DynamicObject[]{bizInfoObject});
        }
    }

    /**
     * 美团订单详情信息
     */
    private static class MeiTuanOrderBillInfo {
        /**
         * Entry from the order list; process and convert read sqtBizOrderId, payStatus and
         * orderType from it.
         */
        private JSONObject billStructrueInfo;
        /**
         * The data object of the order-detail response, holding orderBaseInfo, staffInfo,
         * controlInfo and payInfo.
         */
        private JSONObject billDetailInfo;

        public MeiTuanOrderBillInfo(JSONObject billStructrueInfo, JSONObject billDetailInfo) {
            this.billStructrueInfo = billStructrueInfo;
            this.billDetailInfo = billDetailInfo;
        }

        public JSONObject getBillStructrueInfo() {
            return billStructrueInfo;
        }

        public void setBillStructrueInfo(JSONObject billStructrueInfo) {
            this.billStructrueInfo = billStructrueInfo;
        }

        public JSONObject getBillDetailInfo() {
            return billDetailInfo;
        }

        public void setBillDetailInfo(JSONObject billDetailInfo) {
            this.billDetailInfo = billDetailInfo;
        }

    }

    /**
     * 拉取上次同步时间
     */

    private void getTripLastSyncOrderBillTamp() {

        // A non-blank mtrip_orderbill_startdate setting overrides the stored position on every
        // scheduled run, so the window start stays fixed while it is set.
        String orderbillStartdate = TripSyncConfigUtil.getTripsyncSettingByKey("mtrip_orderbill_startdate");
        if(null != orderbillStartdate && !orderbillStartdate.trim().isEmpty()) {
            lastSyncOrderBillTamp = TripCommonUtil.strToDate(orderbillStartdate, "yyyy-MM-dd HH:mm:ss");
        }else{

            bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
                    LASTSYNCORDERBILLTAMP_PROP, new QFilter[]{new QFilter("number", "=", supplier())});
            lastSyncOrderBillTamp = bizInfoObject.getDate(LASTSYNCORDERBILLTAMP_PROP);
            //如果上次同步时间早于2000年，默认取1个月之前
            if (lastSyncOrderBillTamp.before(ErCommonUtils.getDateFromLocalDate(LocalDate.of(2000,1,1)))) {
                // For example a stored value in 1970 becomes the current time minus one month.
                lastSyncOrderBillTamp = TripCommonUtil.delayByMonth(new Date(), -1);
            }
        }
    }


    //商企通同步美团订单业务类型判断
    private String needReceiveOrderType(Integer payStatus, Integer sqtType) {

        // An empty string means the order is skipped, since convert acts only on "meal".
        String result = "";

        //未支付 不需要接收
        if (MeiTuanPayStatus.NOT_PAY.getValue().equals(payStatus)) {
            return result;
        }

        /*
         * 以下业务类型均按用餐订单处理
         */
        switch (MeiTuanSqtType.getEnum(sqtType)) {
            // Each of these nine types is treated as meal; any other type returns the empty
            // string.
            case A:
            case S:
            case Q:
            case L:
            case B:
            case P:
            case D:
            case C:
            case T:
                result = "meal";
                break;
            default:
        }

        return result;
    }
}
