/*
 * Pulls trip image records for flight and train tickets from the 差旅壹号 supplier API, turns them
 * into plane and train order models, and after saving checks the matching invoice checking bills
 * and copies the results back onto the saved bills. process picks one of three sources: a
 * ready-made jsondata value, a detail query by order IDs, or a paged query over a time window.
 * convert walks the collected pages, and execute runs the superclass flow and then, for scheduled
 * runs, stores the window end as the next start. The instance fields for the success flag, window
 * bounds, scheduled mode and biz info record are set while querying and read again in execute.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainImageModel;
import kd.fi.er.business.trip.service.function.AbstractImageInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripInvoiceUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * @Description: 差旅壹号行程影像信息同步
 */
public class TTripImageInvoke extends AbstractImageInvoke<JSONObject> {

    private static Log logger = LogFactory.getLog(TTripImageInvoke.class);

    public TTripImageInvoke(){
        super();
    }

    public TTripImageInvoke(Map<String,?> params) {
        super(params);
    }

    /**
     * Starts false and becomes a fresh true only when a time-window query begins; any failed page
     * sets it false. The stored timestamp is written only while it is true, so jsondata and
     * order-ID runs never move the timestamp.
     */
    public AtomicReference<Boolean> syncSuccessFlag = new AtomicReference<Boolean>(false);

    /**
     * Start of the query window, taken from the beginDate parameter or from the stored er_biz_info
     * value in scheduled runs.
     */
    private Date lastSyncImageTamp;

    /**
     * End of the query window; its construction-time value is replaced by endDate in manual runs
     * and recalculated in buildPostParams in scheduled runs.
     */
    private Date currSyncImageTamp = new Date();

    //定时同步最后同步时间戳字段
    private static final String LASTSYNCIMAGETAMP_PROP = "lastsyncimagetamp";

    /**
     * Cache key for the paged query: it is removed from the app cache and also passed to
     * getCacheToken for the request header.
     */
    private static final String TTRIPSYNCIMAGESIGN = "TTripSyncImage";

    /**
     * Cache key cleared by the order-ID detail query, which still reads its token under
     * TTRIPSYNCIMAGESIGN.
     */
    private static final String TTRIPSYNCIMAGEDETAILSIGN = "TTripSyncImageDetail";

    /**
     * Loaded only in scheduled runs; it stays null otherwise, which stops
     * saveLastSyncOrderbilltTamp from writing anything.
     */
    private DynamicObject bizInfoObject = null;

    /**
     * True by default, so a jsondata run also counts as scheduled; it still saves nothing because
     * the flag is false and bizInfoObject is null.
     */
    private Boolean isScheduledTask = true;

    /**
     * 供应商标识
     */
    @Override
    protected String supplier() {
        // The same name is used as the number filter on er_biz_info and as the server value on
        // train image models.
        return Supplier.CHAILVYIHAO.name();
    }

    /**
     * 从第三方查询或计算业务数据
     *
     * @param params 参数
     * @return 数据对象
     */
    @Override
    protected Object process(Map params) throws TripException {
        // A supplied jsondata value is returned untouched; convert casts whatever process returns
        // to JSONArray, so it has to be one.
        if(params != null && params.get("jsondata")!= null){
            return params.get("jsondata");
        }
        JSONArray dataArray = new JSONArray();
        // orderIds takes precedence: when present, beginDate and endDate are ignored and no
        // timestamp state is touched.
        if(null != params && null != params.get("orderIds")){
            //补推,根据指定订单ID进行影像信息的补推
            queryImageDetailData(dataArray,params);
        }else{
            //定时业务,非定时input传入从某个时间区间
            logger.info("商旅集成,差旅壹号行程影像信息,query差旅壹号行程影像信息数据开始-------------");
            // Both bounds must be present for a manual window; with only one of them the run falls
            // back to scheduled mode.
            if(params != null && params.size()> 0 && params.get("beginDate") != null && params.get("endDate") != null){
                // The pattern matches the text Date.toString produces, so String.valueOf on a Date
                // parameter parses back to the same instant.
                Date beginNewDate = TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")),"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                Date endNewDate = TripCommonUtil.strToDate(String.valueOf(params.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                this.lastSyncImageTamp = beginNewDate;
                this.currSyncImageTamp = endNewDate;
                // A manual window skips loading the stored timestamp, keeps endDate instead of the
                // configured end, and never persists the end.
                this.isScheduledTask = false;
            }else {
                isScheduledTask = true;
            }
            queryImageData(dataArray);
            logger.info("商旅集成,差旅壹号行程影像信息,query差旅壹号行程影像信息数据结束-------------");
        }
        return dataArray;
    }

    /**
     * Sends one request (type 2 with the given order IDs) and adds at most one data object to
     * dataArray, with no paging.
     */
    private void queryImageDetailData(JSONArray dataArray, Map params) {
        //清除本地缓存
        ErCommonUtils.removeKeyFromAppCache(TTRIPSYNCIMAGEDETAILSIGN);
        //获取影像详情url
        String url = TripCommonUtil.getTravelNoOneApiUrl("queryimagedetailurlkey");
        Map<String, Object> bodyObject = new JSONObject();
        bodyObject.put("type",2);
        // Serializing and re-parsing turns any collection or array in orderIds into a list of
        // strings for the values field.
        bodyObject.put("values",JSON.parseArray(JSON.toJSONString(params.get("orderIds")),String.class));
        //发送业务请求
        Map<String, String> headMap = new HashMap<>();
        headMap.put("tokenId", TravelNoOneSync.getCacheToken(TTRIPSYNCIMAGESIGN));
        // Each request gets its own copy of the shared log template, so url, body and response are
        // recorded per call.
        TripSyncLogParam currentLog = tripSyncLogParam.clone();
        currentLog.setRequesturl(url);
        currentLog.setRequestdata(bodyObject);
        String jsonStr = JSON.toJSONString(bodyObject, SerializerFeature.DisableCircularReferenceDetect);
        logger.info("商旅集成,差旅壹号行程影像信息,获取差旅壹号行程影像信息数据,请求url:{},请求参数：{}",url, jsonStr);
        String result;
        result = HttpServiceHelper.doPost_noVerify("TTripImageInvoke",url, headMap, jsonStr);
        logger.info("商旅集成,差旅壹号行程影像信息,获取差旅壹号行程影像信息数据,返回数据：{}",result);
        currentLog.setResponsedata(result);
        //拿到原始数据,解析
        JSONObject jsonObject = JSONObject.parseObject(result);
        // Success requires errcode to be the string "0"; only then is the log entry added to
        // tripSyncLogParamList.
        if (jsonObject != null && null != jsonObject.getString("errcode") && jsonObject.getString("errcode").equals("0")) {
            tripSyncLogParamList.add(currentLog);
            JSONObject currData = jsonObject.getJSONObject("data");
            // A successful reply without data leaves dataArray unchanged, so convert later returns
            // an empty list.
            if(currData == null){
                return;
            }
            dataArray.add(currData);
        }else{
            // On failure the log is marked B, the success flag is cleared, and dataArray is
            // emptied so nothing partial reaches convert.
            currentLog.setStatus("B");
            syncSuccessFlag.set(false);
            dataArray.clear();
            logger.info("商旅集成,差旅壹号行程影像信息,获取差旅壹号行程影像信息数据失败, 报错信息errmsg: %s" + result);
        }
    }

    private void queryImageData(JSONArray dataArray) {
        // Only scheduled runs read the stored start; manual runs already set lastSyncImageTamp in
        // process.
        if (isScheduledTask) {
            getTTripLastSyncImageTamp();
        }
        // A new reference replaces the old one, so a failure recorded by an earlier run on this
        // instance does not carry over.
        syncSuccessFlag = new AtomicReference<Boolean>(true);
        int index = 1;
        // Page size comes from the sync config and defaults to 500 when not configured.
        int pageSize = TripSyncConfigUtil.getIntValue("ttrip_sync_orderbill_size", 500);
        // The cache entry for this key is dropped before the first page, and each page request
        // then reads a token under the same key.
        ErCommonUtils.removeKeyFromAppCache(TTRIPSYNCIMAGESIGN);
        startQueryImageData(index, pageSize, dataArray);
    }

    private void getTTripLastSyncImageTamp() {
        // Reads the er_biz_info record whose number equals the supplier name; its
        // lastsyncimagetamp is where this run starts.
        this.bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", LASTSYNCIMAGETAMP_PROP, new QFilter[]{new QFilter("number", "=", this.supplier())});
        this.lastSyncImageTamp = this.bizInfoObject.getDate("lastsyncimagetamp");
        Date minDate = ErCommonUtils.getDateFromLocalDate(LocalDate.of(2000, 1, 1));
        // A stored start earlier than the year-2000 floor is replaced by one month before now, so
        // the first window covers about a month.
        if (lastSyncImageTamp.before(minDate)) {
            //时间戳早于2000年时，改为从当前时间前一个月开始同步
            lastSyncImageTamp = TripCommonUtil.delayByMonth(new Date(), -1);
        }
    }

    /**
     * Fetches one page and calls itself for the next page, adding one data object per page to
     * dataArray. It stops when index * pageSize reaches totalCount. With pageSize 500 and
     * totalCount 1200: after page 1 500 < 1200, after page 2 1000 < 1200, after page 3 1500 is not
     * below 1200, so three pages are fetched.
     */
    private void startQueryImageData(int index, int pageSize, JSONArray dataArray) {
        String url = TripCommonUtil.getTravelNoOneApiUrl("queryimageurlkey");
        Map<String, Object> reqData = buildPostParams(index,pageSize);
        //发送业务请求
        Map<String, String> headMap = new HashMap<>();
        // The token header is read again for every page rather than once per run.
        headMap.put("tokenId", TravelNoOneSync.getCacheToken(TTRIPSYNCIMAGESIGN));
        TripSyncLogParam currentLog = tripSyncLogParam.clone();
        currentLog.setRequesturl(url);
        currentLog.setRequestdata(reqData);
        String jsonStr = JSON.toJSONString(reqData, SerializerFeature.DisableCircularReferenceDetect);
        logger.info("商旅集成,差旅壹号行程影像信息,获取差旅壹号行程影像信息数据,请求url:{},请求参数：{}",url, jsonStr);
        String result;
        result = HttpServiceHelper.doPost_noVerify("TTripImageInvoke",url, headMap, jsonStr);
        logger.info("商旅集成,差旅壹号行程影像信息,获取差旅壹号行程影像信息数据,返回数据：{}",result);
        currentLog.setResponsedata(result);
        //拿到原始数据,解析
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (jsonObject != null && "0".equals(jsonObject.getString("errcode"))) {
            tripSyncLogParamList.add(currentLog);
            JSONObject currData = jsonObject.getJSONObject("data");
            if(currData == null){
                return;
            }
            dataArray.add(currData);
            if(index * pageSize < currData.getInteger("totalCount")){
                index += 1;
                startQueryImageData(index,pageSize,dataArray);
            }
        }else{
            // A failure on any page throws away the pages already collected and blocks the
            // timestamp update, so the next scheduled run repeats the same window.
            currentLog.setStatus("B");
            syncSuccessFlag.set(false);
            dataArray.clear();
            logger.info("商旅集成,差旅壹号行程影像信息,获取差旅壹号行程影像信息数据失败, 报错信息errmsg: %s" + result);
        }
    }

    /**
     * 组装同步双方约定数据结构的查询订单报文
     */
    protected Map<String, Object> buildPostParams(int index, int pageSize){
        // Runs once per page; in scheduled mode the end is recomputed each time. Without the
        // ctrip_image_info_time setting every page takes a fresh "now", and the value from the
        // last page is the one saved later.
        if (isScheduledTask){
            String imagetime = TripSyncConfigUtil.getTripsyncSettingByKey("ctrip_image_info_time");
            if (null == imagetime || imagetime.trim().length() == 0) {
                this.currSyncImageTamp = new Date();
            } else {
                this.currSyncImageTamp = TripCommonUtil.strToDate(imagetime, "yyyy-MM-dd HH:mm:ss");
            }
        }
        Map<String, Object> bodyObject = new JSONObject();
        bodyObject.put("pageIndex",index);
        bodyObject.put("pageSize",pageSize);
        // Both bounds are formatted with the same pattern, so the window sent is from the stored
        // start to the current end.
        bodyObject.put("beginTime",TripCommonUtil.date2TimeStamp(lastSyncImageTamp,"yyyy-MM-dd HH:mm:ss"));
        bodyObject.put("endTime", TripCommonUtil.date2TimeStamp(currSyncImageTamp,"yyyy-MM-dd HH:mm:ss"));
        logger.info("商旅集成,差旅壹号行程影像信息,获取差旅壹号行程影像信息数据，上送数据postdata: " + JSON.toJSONString(bodyObject));
        return bodyObject;
    }

    /**
     * 格式转换,查询第三方数据转为系统单据实体
     *
     * @param object 第三方数据
     * @return 格式转换后的单据
     */
    @Override
    protected Object convert(Object object) {
        // Each element is one page or detail data object; its travelInfo entries become plane
        // models and its trainInfo entries train models, in that order per element.
        JSONArray billArray = (JSONArray) object;
        // A null or empty array, which is what a failed query leaves, yields an empty list instead
        // of null.
        if (billArray == null || billArray.size() < 1) {
            return new ArrayList<>();
        } else {
            logger.info("商旅集成,差旅壹号行程影像信息,convert差旅壹号行程影像信息数据开始-------------，行程影像信息数据：" + billArray.size());
            List<AbstractOrderModel> orderModels = new ArrayList<>();
            for (int i = 0; i < billArray.size(); i++) {
                // 获取订单单据JSON对象
                JSONObject orderJson = JSON.parseObject(billArray.getString(i));
                // 获取行程单据JSON对象
                JSONArray travelInfo = orderJson.getJSONArray("travelInfo");
                //获取差旅壹号的火车票影像
                JSONArray trainInfo = orderJson.getJSONArray("trainInfo");
                // 处理机票影像（PlaneOrderModel）
                dealTarvelInfo(orderModels, travelInfo);
                // 处理火车票影像（TrainImageModel）
                dealTrainInfo(orderModels, trainInfo);
            }
            logger.info("商旅集成,差旅壹号行程影像信息,convert差旅壹号行程影像信息数据结束-------------");
            return orderModels;
        }
    }

    /**
     * A missing or empty trainInfo adds nothing.
     */
    private void dealTrainInfo(List<AbstractOrderModel> orderModels, JSONArray trainInfo) {
        if(null == trainInfo || trainInfo.isEmpty()){
            return;
        }
        for (Object train : trainInfo) {
            //1 转成json对象
            JSONObject image = JSON.parseObject(JSON.toJSONString(train));
            //2 转成标准模型数据
            TrainImageModel trainImageModel = JSON.toJavaObject(image, TrainImageModel.class);
            String userName = trainImageModel.getUserName();
            // Order number is orderId and passenger name joined by a hyphen. For example, orderId
            // 123 and userName u1 give "123-u1", so several passengers on one order produce
            // separate keys.
            trainImageModel.setOrderNum(trainImageModel.getOrderId() + "-" + userName);
            trainImageModel.setServer(supplier());
            //3 处理自定义字段相关补充数据
            handleTrainImageExtCovert(trainImageModel,image);
            //4 添加到集合中进行返回
            orderModels.add(trainImageModel);
        }
    }

    /**
     * A missing or empty travelInfo adds nothing; each entry becomes one PlaneOrderModel.
     */
    private void dealTarvelInfo(List<AbstractOrderModel> orderModels, JSONArray travelInfo) {
        if(null == travelInfo || travelInfo.isEmpty()){
            return;
        }
        for (Object travel : travelInfo) {
            //1 转成json对象
            JSONObject image = JSON.parseObject(JSON.toJSONString(travel));
            //2 转成标准模型数据
            PlaneOrderModel planeOrderModel = TTripImagePlaneConvert.convert(image);
            //3 处理自定义字段相关补充数据
            handlePlaneImageExtCovert(planeOrderModel,image);
            //4 添加到集合中进行返回
            orderModels.add(planeOrderModel);
        }
    }

    @Override
    public void execute() throws TripException {
        logger.info("商旅集成,差旅壹号行程影像信息,save差旅壹号行程影像信息数据开始-------------");
        // The timestamp update comes after the superclass returns, so a TripException thrown there
        // leaves the stored start unchanged.
        super.execute();
        if(isScheduledTask){
            this.saveLastSyncOrderbilltTamp();
        }
        logger.info("商旅集成,差旅壹号行程影像信息,save差旅壹号行程影像信息数据结束-------------");
    }

    private void saveLastSyncOrderbilltTamp() {
        // Both conditions are needed: the flag shows every page succeeded, and bizInfoObject
        // exists only in scheduled runs.
        if (this.syncSuccessFlag.get() && null != this.bizInfoObject) {
            logger.info("商旅集成,差旅壹号行程影像信息,更新同步行程影像信息时间戳为："+currSyncImageTamp);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(currSyncImageTamp);
            // The end is written as a yyyy-MM-dd HH:mm:ss string into the timestamp field and
            // becomes lastSyncImageTamp for the next scheduled run.
            this.bizInfoObject.set(LASTSYNCIMAGETAMP_PROP, currentTime);
            SaveServiceHelper.save(new DynamicObject[]{this.bizInfoObject});
        }
    }

    @Override
    protected void handleAfterSave(Map<String, Map<String, DynamicObject>> orderMapping) {
        // orderMapping maps an entity name such as er_planebill to a map of order number to saved
        // object.
        if(orderMapping.isEmpty()) {
            return;
        }
        // Any exception in verification or saving is logged and not rethrown, so a failure here
        // does not fail the whole run.
        try {
            //去对象里获取保存成功的单据信息
            Map<String, DynamicObject> planeBillMap = orderMapping.get("er_planebill");
            Map<String, DynamicObject> trainBillMap = orderMapping.get("er_trainbill");
            //根据单据类型获取验真单据信息
            Map<String, DynamicObject> planeCheckingBillMap = orderMapping.get("er_planecheckingbill");
            Map<String, DynamicObject> trainCheckingBillMap = orderMapping.get("er_traincheckingbill");

            // The two result sets are shared by the plane and train passes, so results from the
            // plane pass are still in them during the train pass.
            Set<String> checkPassed = Sets.newHashSetWithExpectedSize(16);
            Set<String> unCheckPassed = Sets.newHashSetWithExpectedSize(16);
            //差旅壹号行程影像机票数据处理
            dealPlaneImage(planeBillMap, planeCheckingBillMap, checkPassed, unCheckPassed);
            //差旅壹号行程影像火车票数据处理
            dealTrainImage(trainBillMap, trainCheckingBillMap, checkPassed, unCheckPassed);
        } catch (Exception e) {
            logger.error("handleAfterSave error", e);
        }
    }

    /**
     * 差旅壹号行程影像火车票数据处理
     */
    private void dealTrainImage(Map<String, DynamicObject> trainBillMap, Map<String, DynamicObject> trainCheckingBillMap, Set<String> checkPassed, Set<String> unCheckPassed) {
        //填充验真单据信息
        this.setInvoiceInfo(trainCheckingBillMap,checkPassed,unCheckPassed);
        // Verification has to fill the sets before they are copied onto the bills, and both happen
        // before saveData writes the two maps.
        this.setBillInvoiceInfo(trainBillMap,checkPassed,unCheckPassed,trainCheckingBillMap);
        //进行数据保存
        saveData(trainBillMap,trainCheckingBillMap);
    }

    /**
     * 差旅壹号行程影像机票数据处理
     */
    private void dealPlaneImage(Map<String, DynamicObject> planeBillMap, Map<String, DynamicObject> planeCheckingBillMap, Set<String> checkPassed, Set<String> unCheckPassed) {
        //填充验真单据信息
        this.setInvoiceInfo(planeCheckingBillMap,checkPassed,unCheckPassed);
        this.setBillInvoiceInfo(planeBillMap,checkPassed,unCheckPassed,planeCheckingBillMap);
        //进行数据保存
        saveData(planeBillMap,planeCheckingBillMap);
    }

    /**
     * A bill without a checking bill under the same order number is left as it is. Every other
     * bill has both fields cleared first, then gets the serial number if its order passed and the
     * error message if it failed.
     */
    private void setBillInvoiceInfo(Map<String, DynamicObject> billMap, Set<String> checkPassed, Set<String> unCheckPassed, Map<String, DynamicObject> checkingBillMap) {
        if(billMap == null || billMap.isEmpty()){
            return;
        }
        Set<Map.Entry<String, DynamicObject>> entries = billMap.entrySet();
        for (Map.Entry<String,DynamicObject > entry : entries){
            String orderNum = entry.getKey();
            DynamicObject dynamicObject = entry.getValue();
            //校验是否通过
            DynamicObject checkingBill = checkingBillMap.get(orderNum);
            if(checkingBill == null){
                continue;
            }
            // Clearing first means a bill never keeps a serial number or error message from an
            // earlier pass that the current result no longer supports.
            dynamicObject.set("identityerrormsg","");
            dynamicObject.set("serialno","");
            if(checkPassed.contains(orderNum)){
                dynamicObject.set("serialno",checkingBill.getString("serialno"));
            }
            if(unCheckPassed.contains(orderNum)){
                dynamicObject.set("identityerrormsg",checkingBill.getString("identityerrormsg"));
            }
        }
    }

    /**
     * 设置验真信息
     */
    private void setInvoiceInfo(Map<String, DynamicObject> checkingBillMap, Set<String> checkPassed, Set<String> unCheckPassed) {
        if(checkingBillMap == null || checkingBillMap.isEmpty()){
            return;
        }
        Set<Map.Entry<String, DynamicObject>> entries = checkingBillMap.entrySet();
        // The switch decides which path verifies the bills: a per-bill user key (disabled) or one
        // shared InvoiceService (enabled).
        boolean enableXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        if(!enableXhInvoiceCloud){
            for (Map.Entry<String,DynamicObject > entry : entries){
                DynamicObject checkingBill = entry.getValue();
                Object settlemain = checkingBill.get("settlemain");
                // The cost company falls back to 0 when settlemain is empty.
                Long costCompany = 0L;
                if(settlemain != null){
                    costCompany = ErCommonUtils.getPk(settlemain);
                }
                Long pk = ErCommonUtils.getPk(checkingBill);
                // The key is the form id followed by the primary key; for example, form id
                // er_planecheckingbill and pk 1001 give er_planecheckingbill1001.
                String bxdKey = checkingBill.getString("formid")+ pk;
                String userKey = "";
                String orderNum = checkingBill.getString("ordernum");
                try {
                    // If getting the key throws, the error is logged and verification still runs
                    // with an empty userKey.
                    userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, orderNum);
                } catch (InvoiceCloudException e) {
                    logger.error("aws invoicecloud 获取userkey error", e);
                }
                if(TripInvoiceUtils.checkInvoiceIdentifyByAws(checkingBill,userKey,new HashSet<>())){
                    checkPassed.add(orderNum);
                }else{
                    unCheckPassed.add(orderNum);
                }
            }
        }else{
            // One InvoiceService instance is fetched once and reused for every checking bill in
            // the loop.
            InvoiceService instanceService = InvoiceService.getInstanceService();
            for (Map.Entry<String,DynamicObject > entry : entries){
                DynamicObject checkingBill = entry.getValue();
                if(TripInvoiceUtils.checkingInvoiceIdentify(checkingBill,instanceService)){
                    checkPassed.add(checkingBill.getString("ordernum"));
                }else{
                    unCheckPassed.add(checkingBill.getString("ordernum"));
                }
            }
        }
    }
}
