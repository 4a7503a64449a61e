/*
 * Pulls monthly settlement data from the supplier's HTTP API and turns it into CheckingBillModel
 * lists, one model per product type found under each settlement head. process sets the period,
 * product and settlement filters on the instance fields, and both buildPostParams and
 * convertDetalData read those fields later. The config flag checkingdata_by_billno picks one of
 * two paths. Without it, process returns the head array with embedded details and the framework
 * passes it to convert. With it, process only fetches heads, then pages each bill's details on
 * background tasks that convert and save every page themselves, so process returns an empty array.
 * After saving, handleAfterSave copies status "3" from train orders onto the matching original
 * train settlement bills.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅壹号查询的是结算单
 */
public class TTripCheckingInvoke extends AbstractCheckingInvoke<JSONObject> {

    private static Log logger = LogFactory.getLog(TTripCheckingInvoke.class);

    /**
     * The same key is removed from the app cache at the start of each query and passed to
     * getCacheToken when every request body is built.
     */
    protected String TTRIPSYNCCHECKINGBILLSIGN = "TTripSyncCheck";

    /**
     * Month string in yyyy-MM form, sent as both beginTime and endTime. It is only assigned when
     * params carry perioddate, so otherwise it keeps null or the value from an earlier call.
     */
    private String perioddate;

    /**
     * Optional product filter. It is sent as includeProductId and checked again per group in
     * convertDetalData; blank means all types.
     */
    private String productType;

    /**
     * Optional value sent as becode, and only when it is not blank.
     */
    private String settlemain;

    public TTripCheckingInvoke() {
    }

    /**
     * Passes the caller's parameters to the base class unchanged.
     */
    public TTripCheckingInvoke(Map<String, ? extends Object> params) {
        super(params);
    }

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    /**
     * A jsondata entry short-circuits the HTTP call: its "data" member is returned as is and no
     * filter fields are set. Otherwise the filters are read, the query runs, and dataArray is
     * returned; it is filled only when the bill-number mode is off.
     */
    @Override
    protected Object process(Map params) throws TripException {
        logger.info("商旅集成,差旅壹号结算单,query差旅壹号结算单数据开始-------------");
        if (params != null && params.get("jsondata") != null) {
            return JSONObject.parseObject((String)params.get("jsondata")).get("data");
        } else {
            JSONArray dataArray = new JSONArray();
            if (params != null && params.size() > 0 && params.get("perioddate") != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                this.perioddate = format.format((Date)params.get("perioddate"));
                this.productType = (String)params.get("productType");
                this.settlemain = (String)params.get("settlemain");
            }
            this.queryCheckingData(dataArray);
            logger.info("商旅集成,差旅壹号结算单,query差旅壹号结算单数据结束-------------");
            return dataArray;
        }
    }

    /**
     * Clears the cache key first, so the token lookups made while building the requests start
     * after that removal.
     */
    private void queryCheckingData(JSONArray dataArray) {
        ErCommonUtils.removeKeyFromAppCache(TTRIPSYNCCHECKINGBILLSIGN);
        this.startQueryCheckingData(dataArray);
    }

    /**
     * Makes a single POST with no paging and records the URL, request and response on the
     * inherited log parameter. Success needs errcode "0"; a null "data" array ends the call with
     * nothing added.
     */
    private void startQueryCheckingData(JSONArray dataArray) {
        String url = TripCommonUtil.getTravelNoOneApiUrl("querycheckingbillurlkey");
        String reqData = this.buildPostParams();
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(reqData);
        String result = HttpServiceHelper.PostData(url, reqData);
        tripSyncLogParam.setResponsedata(result);
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (jsonObject != null && jsonObject.getString("errcode").equals("0")) {
            JSONArray currDataArray = jsonObject.getJSONArray("data");
            if (currDataArray == null) {
                return;
            }
            // The same flag is read again in convert, so both methods must see the same setting
            // for a run.
            boolean checkingDataByBillNo = TripSyncConfigUtil.getBoolean("checkingdata_by_billno");
            if (checkingDataByBillNo) {
                // In this mode the heads are not added to dataArray; their details are fetched,
                // converted and saved by background tasks instead.
                getDetailDatsByBillNos(currDataArray);
            } else {
                dataArray.addAll(currDataArray);
            }
        } else {
            // "B" marks the log entry as failed; nothing is added and the method returns normally.
            tripSyncLogParam.setStatus("B");
            logger.info("商旅集成,差旅壹号结算单,获取差旅壹号结算单数据失败, 报错信息errmsg:" + result);
        }
    }

    /**
     * Builds the head query body: a one-month window with queryType fixed at 6, plus the optional
     * product and settlement filters, all wrapped with the access token.
     */
    protected String buildPostParams() {
        JSONObject dataObject = new JSONObject();
        dataObject.put("beginTime", this.perioddate);
        dataObject.put("endTime", this.perioddate);
        dataObject.put("queryType", 6);
        if (!StringUtils.isBlank(this.productType)) {
            // Product type "8" is sent to the supplier as the two meal codes "11,15". The filter
            // in convertDetalData accepts "8" for both meal codes.
            if ("8".equals(this.productType)) {
                // 用餐参数
                dataObject.put("includeProductId", "11,15");
            } else {
                // Any other non-blank type goes through unchanged, for example "3", which the code
                // list in convert gives as domestic hotels.
                dataObject.put("includeProductId", this.productType);
            }
        }
        if (!StringUtils.isBlank(this.settlemain)) {
            dataObject.put("becode", this.settlemain);
        }
        JSONObject jsonObject = new JSONObject();
        // The token is looked up again for each request body rather than kept on the instance.
        jsonObject.put("access_token", TravelNoOneSync.getCacheToken(TTRIPSYNCCHECKINGBILLSIGN));
        jsonObject.put("data", dataObject);
        logger.info("商旅集成,差旅壹号结算单,获取差旅壹号结算单数据，上送数据postdata: "+ SerializationUtils.toJsonString(dataObject));
        return SerializationUtils.toJsonString(jsonObject);
    }

    /**
     * With the flag off this hands over to originalLogic. With it on, the input is the {head,
     * detail} object built for one detail page in getDetailDatsByBillNos. Input that is not a
     * JSONObject gives an empty list, not null.
     */
    @Override
    protected Object convert(Object object) throws TripException {
        // 未开启按单号获取明细时使用原逻辑
        boolean checkingDataByBillNo = TripSyncConfigUtil.getBoolean("checkingdata_by_billno");
        if (!checkingDataByBillNo) {
            return originalLogic(object);
        }
        /*
         * detailsDataTyepMap与detailsDataTyepMap中的productType是有特殊关联关系，类别定义如下 1 国内机票
         * 2 国际机票 3 国内酒店 4 国际酒店 5 国内火车 6 国内用车 11 国内用餐 15 国际用餐
         */
        List<CheckingBillModel> checkingBillModelList = new ArrayList<>();
        if (object instanceof JSONObject) {
            JSONObject dealData = (JSONObject)object;
            // The head is re-parsed into its own JSONObject, and each model built from this page
            // is given that head.
            JSONObject headData = JSON.parseObject(JSON.toJSONString(dealData.get("head")));
            // "detail" holds the "data" array of one detail page, at most 200 rows.
            JSONArray detailsJsonArray = dealData.getJSONArray("detail");
            Map<String, List<JSONObject>> detailsDataTyepMap = new HashMap<>();
            logger.info("商旅集成,根据编码获取明细,差旅壹号结算单,convert差旅壹号结算单数据开始-------------，结算单数据:" + detailsJsonArray.size());
            for (int j = 0; j < detailsJsonArray.size(); j++) {
                JSONObject detailsData = JSON.parseObject(JSON.toJSONString(detailsJsonArray.get(j)));
                String productType = detailsData.getString("productType");
                // Groups rows by productType; for example rows typed 1, 1, 3 give {"1": [r1, r2],
                // "3": [r3]}, which later becomes two models.
                if (detailsDataTyepMap.get(productType) == null) {
                    List<JSONObject> detailsDataList = new ArrayList<>();
                    detailsDataList.add(detailsData);
                    detailsDataTyepMap.put(productType, detailsDataList);
                } else {
                    List<JSONObject> detailsDataList = detailsDataTyepMap.get(productType);
                    detailsDataList.add(detailsData);
                }
            }
            this.convertDetalData(checkingBillModelList, headData, detailsDataTyepMap);
        }
        logger.info("商旅集成,根据编码获取明细,差旅壹号结算单,convert差旅壹号结算单数据结束-------------");
        return checkingBillModelList;
    }

    /**
     * 根据单号获取结算单明细
     * @param currDataArray
     */
    private void getDetailDatsByBillNos(JSONArray currDataArray) {
        // 获取单据编号
        Set<String> billNos = new HashSet<>(currDataArray.size());
        Map<String, JSONObject> billNoAndHeadMap = new HashMap<>(currDataArray.size());
        for (Object o : currDataArray) {
            // Entries that are not objects are ignored, so they yield no bill number and no head.
            if (!(o instanceof JSONObject)) {
                continue;
            }
            JSONObject json = (JSONObject)o;
            billNos.add(json.getString("billNo"));
            // A repeated billNo keeps the last head seen, and the Set makes it probed and paged
            // only once.
            billNoAndHeadMap.put(json.getString("billNo"), JSON.parseObject(JSON.toJSONString(json)));
        }
        // 默认线程数为当前机器cpu核数的2倍, 另外最大数量为总页数
        final int cpus = Runtime.getRuntime().availableProcessors();
        // 任务合计要使用的线程数
        final int fixedThreads = cpus << 1;
        // The task budget is twice the CPU count plus one, for example 4 CPUs give 9. Its smallest
        // value is 3, so halving it below never yields 0 and the later division is safe.
        final int totalFixedThread =fixedThreads + 1;
        String requestUrl = TripCommonUtil.getTravelNoOneApiUrl("querycheckingdetailbillurlkey");
        // 获取每个单据的总条数
        Map<String, Integer> billNoAndTotalMap =  new HashMap<>(billNos.size());
        // The probe asks for one row only to read "total". A bill whose probe fails is skipped
        // with no log record.
        for (String billNo : billNos) {
            String requestData = buildRequestParams(billNo, 1, 1);
            String result = HttpServiceHelper.PostData(requestUrl, requestData);
            JSONObject jsonObject = JSONObject.parseObject(result);
            if (jsonObject == null || !jsonObject.getString("errcode").equals("0")) {
                continue;
            }
            int totalSize = jsonObject.getInteger("total");
            billNoAndTotalMap.put(billNo, totalSize);
        }
        // If no bill could be probed, no tasks are started.
        if (billNoAndTotalMap.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, Integer>> entries = billNoAndTotalMap.entrySet();
        for (Map.Entry<String, Integer> entry: entries) {
            Integer total = entry.getValue();
            // The budget is reset for each bill and never reduced, so every bill plans against the
            // full value.
            int tmpTotalFixedThread = totalFixedThread;
            // Bills with no detail rows start no tasks.
            if (total <= 0) {
                continue;
            }
            logger.info("billNo:{},total:{}", entry.getKey(), total);
            // Ceiling division by the 200-row page size: 401 rows give 3 pages, 400 give 2.
            int totalPage = total / 200 + 1;
            if (total % 200 == 0) {
                totalPage = total / 200;
            }
            logger.info("当前总页数:{}", totalPage);
            // 剩余可用线程
            logger.info("当前剩余可用线程:{}", totalFixedThread);
            // 本次提交的任务数
            int cycleCount = 0;
            // 可用线程不少于总页数时按总页数分配，否则使用可用线程的一半
            if (tmpTotalFixedThread >= totalPage) {
                // When the budget covers the pages, each task takes exactly one page. For example,
                // 3 pages with a budget of 9 start 3 tasks.
                tmpTotalFixedThread = totalPage;
                cycleCount = totalPage;
            } else {
                // Otherwise half the budget is used. For example, 20 pages with a budget of 9
                // start 4 tasks.
                tmpTotalFixedThread = totalFixedThread >> 1;
                cycleCount = tmpTotalFixedThread;
            }
            logger.info("当前使用线程数:{}", tmpTotalFixedThread);
            // 计算每个线程要处理的页数
            int everyThreadNeedDealPages = 0;
            // Ceiling of pages per task: 20 pages over 4 tasks give 5.
            if (totalPage % tmpTotalFixedThread == 0) {
                everyThreadNeedDealPages = totalPage / tmpTotalFixedThread;
            } else {
                everyThreadNeedDealPages = totalPage / tmpTotalFixedThread + 1;
            }
            logger.info("每个线程需要处理的页数:{}", everyThreadNeedDealPages);
            // Task i covers pages i*n+1 through i*n+n. With n = 5 that is 1-5, 6-10, 11-15 and
            // 16-20. cycleCount*n is never below totalPage, so every page falls in some range.
            // When the division is not even, the last range can end past totalPage; for example 21
            // pages over 4 tasks give n = 6 and a last range of 19-24.
            for (int index = 0; index < cycleCount; index++) {
                int startIndex = 0;
                // 第一页直接赋值即可
                if (index == 0) {
                    startIndex = 1;
                } else {
                    // 后面数据要加1，进入下一页的数据
                    startIndex = everyThreadNeedDealPages * index + 1;
                }
                // 结束，小于等于，代表还有数据在此页
                int endIndex = everyThreadNeedDealPages * index + everyThreadNeedDealPages;
                // An effectively final copy so the anonymous Runnable can capture it; endIndex is
                // already effectively final.
                int finalStartIndex = startIndex;
                logger.info("startIndex:{},endIndex:{}", startIndex, endIndex);
                ThreadPools.executeOnce("get_checkingdetail", new Runnable() {
                    @Override
                    public void run() {
                        int threadStartIndex = finalStartIndex;
                        List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(16);
                        logger.info("线程run");
                        // Each task makes its own log parameter from the current trace id rather
                        // than using the instance field shared with the head query.
                        TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
                        while (threadStartIndex <= endIndex) {
                            logLists.add(tripSyncLogParam);
                            tripSyncLogParam.setRequesturl(requestUrl);
                            // The page index moves forward before the request, so a failed page is
                            // skipped by the continue below and never retried.
                            String requestData = buildRequestParams(entry.getKey(), threadStartIndex++, 200);
                            tripSyncLogParam.setRequestdata(requestData);
                            String result = HttpServiceHelper.PostData(requestUrl, requestData);
                            tripSyncLogParam.setResponsedata(result);
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            logger.info("商旅集成,根据编码获取明细,差旅壹号结算单,convert差旅壹号结算单数据开始-------------，结算单数据:");
                            // A failed page marks the log "B" and moves on; the other pages of the
                            // range are still fetched.
                            if (jsonObject == null || !jsonObject.getString("errcode").equals("0")) {
                                tripSyncLogParam.setStatus("B");
                                logger.info("商旅集成,根据编码获取明细,差旅壹号结算单,convert差旅壹号结算单数据开始-------------，结算单数据返回continue");
                                continue;
                            }
                            logger.info("商旅集成,根据编码获取明细,差旅壹号结算单,convert差旅壹号结算单数据开始-------------，结算单数据:" + jsonObject.size());
                            tripSyncLogParam.setStatus("A");
                            // 组装表头与明细数据后转换并保存
                            JSONObject needDealDatas = new JSONObject();
                            needDealDatas.put("head", billNoAndHeadMap.get(entry.getKey()));
                            needDealDatas.put("detail", jsonObject.get("data"));
                            saveInfos(convert(needDealDatas));
                        }
                        logger.info("日志保存,长度:{}", logLists.size());
                        // The log list is written once, after the task has looped through all its
                        // pages.
                        TripSyncLogUtils.saveErrorLog(logLists);
                    }
                });
            }
        }
    }


    /**
     * Builds the detail query for a single bill: condition billNo with a one-element dataInfo
     * array, plus paging. The probe calls it with (1, 1) and the tasks with 200 rows per page.
     */
    private String buildRequestParams(String billNo, int pageIndex, int pageSize) {
        JSONObject dataObject = new JSONObject();
        dataObject.put("condition",  "billNo");
        dataObject.put("pageIndex",  pageIndex);
        dataObject.put("pageSize",  pageSize);
        JSONArray dataInfo = new JSONArray();
        dataInfo.add(billNo);
        dataObject.put("dataInfo",  dataInfo);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token", TravelNoOneSync.getCacheToken(TTRIPSYNCCHECKINGBILLSIGN));
        jsonObject.put("data", dataObject);
        logger.info("商旅集成,差旅壹号结算单,获取差旅壹号结算单明细数据，上送数据postdata: " + dataObject.toJSONString());
        return jsonObject.toJSONString();
    }


    /**
     * Converts the array returned by process, where each element is a head carrying its rows in
     * relationConsumptionDetails. A null or empty array returns null rather than an empty list.
     */
    private Object originalLogic(Object object) {
        JSONArray resultJsonArray = JSON.parseArray(JSON.toJSONString(object));
        if (resultJsonArray == null || resultJsonArray.size() < 1) {
            return null;
        }
        logger.info("商旅集成,差旅壹号结算单,convert差旅壹号结算单数据开始-------------，结算单数据:" + resultJsonArray.size());
        /*
         * detailsDataTyepMap与detailsDataTyepMap中的productType是有特殊关联关系，类别定义如下 1 国内机票
         * 2 国际机票 3 国内酒店 4 国际酒店 5 国内火车 6 国内用车 11 国内用餐 15 国际用餐
         */
        List<CheckingBillModel> checkingBillModelList = new ArrayList<>();
        Map<String, List<JSONObject>> detailsDataTyepMap = new HashMap<>();
        for (int i = 0; i < resultJsonArray.size(); i++) {
            JSONObject headData = JSON.parseObject(JSON.toJSONString(resultJsonArray.get(i)));
            JSONArray detailsJsonArray = headData.getJSONArray("relationConsumptionDetails");
            // The shared map is cleared for each head so groups from one head never mix with the
            // next. This works because convertDetalData uses the map fully before the loop moves
            // on.
            detailsDataTyepMap.clear();
            for (int j = 0; j < detailsJsonArray.size(); j++) {
                JSONObject detailsData = JSON.parseObject(JSON.toJSONString(detailsJsonArray.get(j)));
                String productType = detailsData.getString("productType");
                if (detailsDataTyepMap.get(productType) == null) {
                    List<JSONObject> detailsDataList = new ArrayList<>();
                    detailsDataList.add(detailsData);
                    detailsDataTyepMap.put(productType, detailsDataList);
                } else {
                    List<JSONObject> detailsDataList = detailsDataTyepMap.get(productType);
                    detailsDataList.add(detailsData);
                }
            }
            this.convertDetalData(checkingBillModelList, headData, detailsDataTyepMap);
        }
        logger.info("商旅集成,差旅壹号结算单,convert差旅壹号结算单数据结束-------------");
        return checkingBillModelList;
    }

    /**
     * Makes one CheckingBillModel for each product-type group: a header converted from headData
     * for that key, then one detail model per row. Keys outside the listed cases, such as "7",
     * match no case and are dropped without a trace. A non-blank productType field keeps only the
     * matching group.
     */
    private void convertDetalData(List<CheckingBillModel> checkingBillModelList,
                                  JSONObject headData, Map<String, List<JSONObject>> detailsDataTyepMap) {
        detailsDataTyepMap.forEach((key, detailsList) -> {
            switch (key) {
                // 国内机票
                case "1":
                    // 国际机票
                case "2":
                    // With productType "2", for example, the domestic group "1" is skipped and
                    // only "2" is built.
                    if (!StringUtils.isBlank(productType) && !productType.equalsIgnoreCase(key)) {
                        break;
                    }
                    // 机票转换
                    CheckingBillModel planeCheckingBillModel = new CheckingBillModel();
                    TTripCheckingHeaderConvert planeCheckingBillHeaderConvert = new TTripCheckingHeaderConvert();
                    CheckingBillHeaderModel planePheckingBillHeaderModel =
                            planeCheckingBillHeaderConvert.convert(key, headData);
                    // The converted header and the raw head are handed to
                    // handleHeadCheckingExtCovert before the header is attached. The same step
                    // appears in every branch.
                    this.handleHeadCheckingExtCovert(planePheckingBillHeaderModel, headData);
                    planeCheckingBillModel.setCheckingBillHeaderModel(planePheckingBillHeaderModel);
                    // A group with no rows still adds a model that holds only its header.
                    if (detailsList != null && detailsList.size() > 0) {
                        List<AbstractCheckingBillDetailModel> planeCheckingBillDetailModelList =
                                new ArrayList<>(detailsList.size());
                        for (int planeIndex = 0; planeIndex < detailsList.size(); planeIndex++) {
                            PlaneCheckingBillDetailModel planeCheckingDetailModel =
                                    new PlaneCheckingBillDetailModel();
                            // The converter takes the list and returns it; the next line reads it
                            // at planeIndex. This needs each call to append exactly one model, in
                            // row order.
                            planeCheckingBillDetailModelList = TTripCheckingPlaneConvert.covert(planeCheckingDetailModel,
                                    headData, detailsList.get(planeIndex), planeCheckingBillDetailModelList);
                            this.handlePlaneCheckingExtCovert((PlaneCheckingBillDetailModel)planeCheckingBillDetailModelList.get(planeIndex), detailsList.get(planeIndex));
                        }
                        planeCheckingBillModel.setCheckingBillDetailModels(planeCheckingBillDetailModelList);
                    }
                    checkingBillModelList.add(planeCheckingBillModel);
                    break;
                    // 国内酒店
                case "3":
                    // 国际酒店
                case "4":
                    // Hotels use the same filter: "3" and "4" only pass when they equal
                    // productType or no product filter is set.
                    if (!StringUtils.isBlank(productType) && !productType.equalsIgnoreCase(key)) {
                        break;
                    }
                    // 酒店转换
                    CheckingBillModel hotelCheckingBillModel = new CheckingBillModel();
                    CheckingBillHeaderModel hotelCheckingBillHeaderModel =
                            TTripCheckingHeaderConvert.convert(key, headData);
                    this.handleHeadCheckingExtCovert(hotelCheckingBillHeaderModel, headData);
                    hotelCheckingBillModel.setCheckingBillHeaderModel(hotelCheckingBillHeaderModel);
                    if (detailsList != null && detailsList.size() > 0) {
                        List<AbstractCheckingBillDetailModel> hotelCheckingBillDetailModelList =
                                new ArrayList<>(detailsList.size());
                        for (int hotelIndex = 0; hotelIndex < detailsList.size(); hotelIndex++) {
                            HotelCheckingBillDetailModel hotelCheckingDetailModel =
                                    new HotelCheckingBillDetailModel();
                            // A new hotel converter instance is made for each row; the other
                            // branches call their converters statically.
                            TTripCheckingHotelConvert hotelCheckingBillDetailConvert = new TTripCheckingHotelConvert();
                            hotelCheckingBillDetailModelList = hotelCheckingBillDetailConvert.convert(
                                    hotelCheckingDetailModel, headData, detailsList.get(hotelIndex), hotelCheckingBillDetailModelList);
                            // As with planes, the list index must match the row index, so each
                            // convert call must append exactly one entry.
                            this.handleHotelCheckingExtCovert((HotelCheckingBillDetailModel)hotelCheckingBillDetailModelList.get(hotelIndex), detailsList.get(hotelIndex));
                        }
                        hotelCheckingBillModel.setCheckingBillDetailModels(hotelCheckingBillDetailModelList);
                    }
                    checkingBillModelList.add(hotelCheckingBillModel);
                    break;
                    // 用车
                case "6":
                    // Vehicle rows, key "6", are built only when no product filter is set or it is
                    // "6".
                    if (!StringUtils.isBlank(productType) && !productType.equalsIgnoreCase(key)) {
                        break;
                    }
                    // 用车转换
                    CheckingBillModel carCheckingBillModel = new CheckingBillModel();
                    CheckingBillHeaderModel carCheckingBillHeaderModel =
                            TTripCheckingHeaderConvert.convert(key, headData);
                    this.handleHeadCheckingExtCovert(carCheckingBillHeaderModel, headData);
                    carCheckingBillModel.setCheckingBillHeaderModel(carCheckingBillHeaderModel);
                    if (detailsList != null && detailsList.size() > 0) {
                        List<AbstractCheckingBillDetailModel> carCheckingBillDetailModelList =
                                new ArrayList<>(detailsList.size());
                        for (int carIndex = 0; carIndex < detailsList.size(); carIndex++) {
                            VehicleCheckingBillDetailModel carCheckingBillDetailModel =
                                    new VehicleCheckingBillDetailModel();
                            carCheckingBillDetailModelList =
                                    TTripCheckingCarConvert.convert(carCheckingBillDetailModel, headData,
                                            detailsList.get(carIndex), carCheckingBillDetailModelList);
                            // The vehicle detail hook reads the entry the converter just appended
                            // at the same index as the raw row.
                            this.handleCarCheckingExtCovert((VehicleCheckingBillDetailModel)carCheckingBillDetailModelList.get(carIndex), detailsList.get(carIndex));
                        }
                        carCheckingBillModel.setCheckingBillDetailModels(carCheckingBillDetailModelList);
                    }
                    checkingBillModelList.add(carCheckingBillModel);
                    break;
                    // 铁路
                case "5":
                    // Train rows, key "5", follow the same filter rule as the other single-code
                    // branches.
                    if (!StringUtils.isBlank(productType) && !productType.equalsIgnoreCase(key)) {
                        break;
                    }
                    // 火车转换
                    CheckingBillModel trainCheckingBillModel = new CheckingBillModel();
                    TTripCheckingHeaderConvert trainCheckingBillHeaderConvert = new TTripCheckingHeaderConvert();
                    CheckingBillHeaderModel trainCheckingBillHeaderModel =
                            trainCheckingBillHeaderConvert.convert(key, headData);
                    this.handleHeadCheckingExtCovert(trainCheckingBillHeaderModel, headData);
                    trainCheckingBillModel.setCheckingBillHeaderModel(trainCheckingBillHeaderModel);
                    if (detailsList != null && detailsList.size() > 0) {
                        List<AbstractCheckingBillDetailModel> trainCheckingBillDetailModelList =
                                new ArrayList<>(detailsList.size());
                        for (int trainIndex = 0; trainIndex < detailsList.size(); trainIndex++) {
                            TrainCheckingBillDetailModel trainCheckingBillDetailModel =
                                    new TrainCheckingBillDetailModel();
                            trainCheckingBillDetailModelList =
                                    TTripCheckingTrainConvert.convert(trainCheckingBillDetailModel, headData,
                                            detailsList.get(trainIndex), trainCheckingBillDetailModelList);
                            // The train detail hook is handed the model and the raw row at the
                            // same index, in the same way as the other branches.
                            this.handleTrainCheckingExtCovert((TrainCheckingBillDetailModel)trainCheckingBillDetailModelList.get(trainIndex), detailsList.get(trainIndex));
                        }
                        trainCheckingBillModel.setCheckingBillDetailModels(trainCheckingBillDetailModelList);
                    }
                    checkingBillModelList.add(trainCheckingBillModel);
                    break;
                    // 用餐
                case "11":
                    // 国际用餐
                case "15":
                    // Meals also pass when productType is "8", matching the "11,15" sent upstream.
                    // So "8" keeps both 11 and 15, while "11" keeps only 11.
                    if (!StringUtils.isBlank(productType) && !productType.equalsIgnoreCase(key) && !"8".equals(productType)) {
                        break;
                    }
                    // 用餐
                    CheckingBillModel mealCheckingBillModel = new CheckingBillModel();
                    TTripCheckingHeaderConvert mealCheckingBillHeaderConvert = new TTripCheckingHeaderConvert();
                    CheckingBillHeaderModel mealCheckingBillHeaderModel =
                            mealCheckingBillHeaderConvert.convert(key, headData);
                    this.handleHeadCheckingExtCovert(mealCheckingBillHeaderModel, headData);
                    mealCheckingBillModel.setCheckingBillHeaderModel(mealCheckingBillHeaderModel);
                    if (detailsList != null && detailsList.size() > 0) {
                        List<AbstractCheckingBillDetailModel> mealCheckingBillDetailModelList =
                                new ArrayList<>(detailsList.size());
                        for (int mealIndex = 0; mealIndex < detailsList.size(); mealIndex++) {
                            MealCheckingBillDetailModel mealCheckingBillDetailModel =
                                    new MealCheckingBillDetailModel();
                            mealCheckingBillDetailModelList =
                                    TTripCheckingMealConvert.convert(mealCheckingBillDetailModel, headData,
                                            detailsList.get(mealIndex), mealCheckingBillDetailModelList);
                            // The meal detail hook uses the same index pairing as the other
                            // branches, so the converter must append in row order.
                            this.handleMealCheckingExtCovert((MealCheckingBillDetailModel)mealCheckingBillDetailModelList.get(mealIndex), detailsList.get(mealIndex));
                        }
                        mealCheckingBillModel.setCheckingBillDetailModels(mealCheckingBillDetailModelList);
                    }
                    checkingBillModelList.add(mealCheckingBillModel);
                    break;
            }
        });
    }

    /**
     * After the base save handling, propagates status "3" to original train settlement bills. The
     * chain is: saved order numbers, then all-checking records of the train form, then original
     * train checking bills, then their all-order links, then train orders grouped by parent order
     * number. If any order in a parent group has status "3", every checking bill under that parent
     * is set to "3" and saved.
     */
    @Override
    protected void handleAfterSave(Map<String, DynamicObject> checkingbillDetailMapping) {
        try {
            // The guard only skips anything when a subclass reports a different supplier from
            // supplier().
            if (!this.supplier().equals(Supplier.CHAILVYIHAO.name())) {
                return;
            }
            super.handleAfterSave(checkingbillDetailMapping);
            // 获取火车结算单集合
            DynamicObject[] checkingBillArr = BusinessDataServiceHelper.load("er_allcheckingbill",
                "allorderbase,checkingformid,ordernum",
                new QFilter[] {new QFilter("ordernum", "in", checkingbillDetailMapping.keySet()),
                    new QFilter("checkingformid", "=", "er_traincheckingbill")});
            if (checkingBillArr == null || checkingBillArr.length == 0) {
                return;
            }
            // 获取火车结算单单号
            Set<String> checkingBillNums =
                Arrays.stream(checkingBillArr).filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("ordernum"))).map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toSet());
            // 加载对应原始的火车结算单
            DynamicObject[] checkingBills =
                BusinessDataServiceHelper.load("er_traincheckingbill", "ordernum,orderstatus,allorderbase,parentordernum",
                    new QFilter[] {new QFilter("ordernum", "in", checkingBillNums),
                        new QFilter("ordertype", "=", AbstractOrderModel.OrderType.O)});
            if (checkingBills == null || checkingBills.length == 0) {
                return;
            }
            // 获取对应allorderbase的id
            Set<Object> allOrderIds =
                Arrays.stream(checkingBills).filter(dynamicObject -> dynamicObject.get("allorderbase") != null).map(dynamicObject -> ErCommonUtils.getPk(dynamicObject.get("allorderbase"))).collect(Collectors.toSet());
            // 获取er_allorderbill
            DynamicObject[] allOrders = BusinessDataServiceHelper.load("er_allorderbill", "orderid,id",
                new QFilter[] {new QFilter("id", "in", allOrderIds)});
            if (allOrders == null || allOrders.length == 0) {
                return;
            }
            // 获取er_allorderbill的orderid
            Set<Object> orderIds =
                Arrays.stream(allOrders).filter(dynamicObject -> dynamicObject.get("orderid") != null).map(dynamicObject -> dynamicObject.getLong("orderid")).collect(Collectors.toSet());
            // 加载对应订单单据
            DynamicObject[] orderBills = BusinessDataServiceHelper.load("er_trainbill",
                "parentordernum,orderstatus,ordernum", new QFilter[] {new QFilter("id", "in", orderIds)});
            // 按父订单号对订单进行分组
            Map<String, List<DynamicObject>> sameParentDatas = Arrays.stream(orderBills).filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("parentordernum"))).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("parentordernum")));
            // Each entry is one parent order number with all its loaded train orders.
            Set<Map.Entry<String, List<DynamicObject>>> sameEntrys = sameParentDatas.entrySet();
            // 需要更新订单状态的的数据
            Set<String> fitParentOrderNums = Sets.newHashSetWithExpectedSize(16);
            for (Map.Entry<String, List<DynamicObject>> sameEntry : sameEntrys) {
                List<DynamicObject> orders = sameEntry.getValue();
                // 只要有一个订单状态为3就行
                List<String> orderStatusList =
                    orders.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("orderstatus")))
                        .map(dynamicObject -> dynamicObject.getString("orderstatus")).collect(Collectors.toList());
                // For example, a parent whose orders have statuses "2" and "3" qualifies, while
                // one with only "2" does not.
                if (!orderStatusList.contains("3")) {
                    continue;
                }
                // 记录其父订单号
                fitParentOrderNums.add(sameEntry.getKey());
            }
            if (CollectionUtils.isEmpty(fitParentOrderNums)) {
                return;
            }
            // Checking bills are grouped by their own parentordernum and matched against the
            // qualifying parents found from the orders.
            Map<String, List<DynamicObject>> sameParentCheckingBills = Arrays.stream(checkingBills).filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("parentordernum"))).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("parentordernum")));
            Set<Map.Entry<String, List<DynamicObject>>> sameCheckingEntrys = sameParentCheckingBills.entrySet();
            List<DynamicObject> needUpdateDatas = Lists.newArrayListWithCapacity(16);
            for (Map.Entry<String, List<DynamicObject>> sameCheckingEntry : sameCheckingEntrys) {
                String parentOrderNums = sameCheckingEntry.getKey();
                if (!fitParentOrderNums.contains(parentOrderNums)) {
                    continue;
                }
                List<DynamicObject> fitCheckingBills = sameCheckingEntry.getValue();
                fitCheckingBills.forEach(dynamicObject -> {
                    dynamicObject.set("orderstatus", "3");
                    needUpdateDatas.add(dynamicObject);
                });
            }
            if (CollectionUtils.isEmpty(needUpdateDatas)) {
                return;
            }
            // All changed checking bills are saved in a single batch call.
            SaveServiceHelper.save(needUpdateDatas.toArray(new DynamicObject[needUpdateDatas.size()]));
        } catch (Exception e) {
            // Any exception in the chain is logged and swallowed, so a failure here does not reach
            // the caller of handleAfterSave.
            logger.error("更新火车结算单订单状态失败:", e);
        }
    }

}
