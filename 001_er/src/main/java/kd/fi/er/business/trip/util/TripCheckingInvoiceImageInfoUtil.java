/*
 * Turns travel-supplier itinerary and train-ticket image data into invoice rows on checking bills.
 * getTripResponseData posts bill numbers in chunks of ten, follows pages, and collects each
 * successful JSON response. dealJSON or dealInvoiceJSON turns one response into model lists.
 * innerHandleFieldValue then loads the matching checking bills, and finalDeal appends one invoice
 * row per distinct model. dealDownLoadUrl fills the rows' download links on a small thread pool,
 * matching rows to models by the orderId-passengerOutStaffNo key that finalDeal writes. delData
 * and deleteOldData remove earlier invoice rows by invoice number and bill id before new data is
 * stored.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.fileservice.ErFileServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.FlightItineraryImageAndTrainImageModel;
import kd.fi.er.business.trip.model.TTripCheckingBillImageModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.RSAUtils;

public class TripCheckingInvoiceImageInfoUtil<T> {

    private static Log logger = LogFactory.getLog(TripCheckingInvoiceImageInfoUtil.class);

    /**
     * Default extension alternation for the regex in convertInnerDownLoadLink, used when a model
     * gives no suffix list of its own.
     */
    private final static String suffixes = "jpeg|jpg|png|pdf|gif|ofd";

    /**
     * Number of bill numbers sent in one request; getReqDataSet splits input lists into chunks of
     * this size.
     */
    public final static Integer EXPECT_SIZE = 10;

    /**
     * Serves both as the app-cache key cleared in getTripResponseData and as the key passed to the
     * token lookup.
     */
    private final static String ABSTRACTCHECKINGBILLIMAGEINVOKE = "AbstractCheckingBillImageInvoke";

    /**
     * Columns read by innerHandleFieldValue, including the invoiceentry sub-fields that finalDeal
     * and dealDownLoadUrl fill on new rows.
     */
    public static String SELECT_FIELDS = "billno,server,billnum,settlemain,isreconciliation,iscreatevoucher,operationtype,"
            + "billstatusname,currency,settlementamount,periodstartdate,periodenddate,invoiceentry.invoicetype,invoiceentry.invoicecode,"
            + "invoiceentry.invoiceno,invoiceentry.flightitineraryandtrain,invoiceentry.totalamount,invoiceentry.taxamount_invoice,"
            + "invoiceentry.checkingbillno,invoiceentry.passengername,invoiceentry.invoicefromcity,invoiceentry.invoicetocity,"
            + "invoiceentry.buyerorgname,invoiceentry.makeoutcompname,"
            + "invoiceentry.downloadurl,invoiceentry.innerdownloadurl";

    /**
     * Returns the first day of the previous month as yyyy-MM-dd; in January the Calendar rollback
     * also moves the year back one.
     */
    public static String getMonthOfDay() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MONTH, -1); //月份减一
        // Setting the day after subtracting the month avoids end-of-month clamping, so a run on
        // the 31st still yields day 01.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return format.format(cal.getTime());
    }

    /**
     * Strips everything from the first hyphen, e.g. "ABC-plane" becomes "ABC". delData uses this
     * to key loaded checking bills by the plain bill number, dropping the product-type suffix.
     * Throws if billnum is null.
     */
    public static String dealBillNum(String billnum) {
        // 去掉-号后面的数据
        if (billnum.contains("-")) {
            billnum = billnum.substring(0, billnum.indexOf("-"));
        }
        return billnum;
    }

    /**
     * Copies every KDTripField-annotated field of the model onto the DynamicObject by reflection.
     * The annotation's name takes precedence over its alias; ignored fields and null values are
     * never written. A failure on one field is logged and the remaining fields are still
     * processed.
     */
    public static void dealFieldValue(Field[] declaredFields,
            Object model, DynamicObject dynamicObject) {
        Stream.of(declaredFields).forEach(field -> {
            try {
                KDTripField annotation = field.getAnnotation(KDTripField.class);
                if (annotation == null) {
                    return;
                }
                String fieldName = annotation.alias();
                String trueFieldName = annotation.name();
                boolean ignore = annotation.ignore();
                Object value = getFiledValue(field, model);
                // When name is set, alias is not consulted at all, even if the value is skipped.
                if (StringUtils.isNotEmpty(trueFieldName)) {
                    if (ignore || value == null) {
                        return;
                    }
                    dynamicObject.set(trueFieldName, value);
                } else {
                    if (StringUtils.isNotEmpty(fieldName) && !ignore && value != null) {
                        dynamicObject.set(fieldName, value);
                    }
                }
            } catch (Exception e) {
                logger.error("TripCheckingInvoiceImageInfoUtil dealFieldValue error", e);
            }
        });
    }

    /**
     * Uploads the file at the decrypted address and returns the result of
     * ErFileServiceHelper.uploadFile. The stored file is named server_orderNum.extension in the
     * checking-invoices folder.
     */
    public static String convertInnerDownLoadLink(String decryptImageAddress, String modelSuffixes, String server,
            String orderNum) {
        String tempSuffixes = suffixes;
        // A model-supplied suffix list is inserted into the regex as-is, so it must be a valid
        // alternation such as "png|jpg".
        if (StringUtils.isNotEmpty(modelSuffixes)) {
            tempSuffixes = modelSuffixes;
        }
        String type = "pdf";
        // Matches word characters, a dot, then an allowed extension. For ".../abc.png?sig=1" the
        // match is "abc.png" and type becomes "png".
        Pattern pat = Pattern.compile("[\\w]+[\\.](" + tempSuffixes + ")");
        Matcher mc = pat.matcher(decryptImageAddress);
        // Every match overwrites type, so the last match in the address wins. With no match the
        // default "pdf" stays.
        while (mc.find()) {
            // 找到匹配的字符串
            String name = mc.group();
            logger.info("TripCheckingInvoiceImageInfoUtil>>> matchname{}", name);
            type = name.substring(name.lastIndexOf(".") + 1);
        }

        return ErFileServiceHelper.uploadFile(decryptImageAddress, server + "_" + orderNum + "." + type,
                "/travelnoone/checkinginvoices/");
    }

    /**
     * Splits bill numbers into chunks of EXPECT_SIZE. For example, 25 numbers give chunks of 10,
     * 10 and 5. Because the set compares lists by content, chunks with identical contents count
     * only once. Iteration order over the chunks is not defined.
     */
    public static HashSet<List<String>> getReqDataSet(List<String> billNums) {
        HashSet<List<String>> set = Sets.newHashSetWithExpectedSize(16);
        int tmpExpectSize = EXPECT_SIZE;
        if (billNums.size() > tmpExpectSize) {
            List<List<String>> lists = Lists.partition(billNums, tmpExpectSize);
            set.addAll(lists);
        } else {
            // A list of ten or fewer, including an empty list, is kept as one chunk.
            set.addAll(Collections.singleton(billNums));
        }
        return set;
    }


    /**
     * Sends every chunk to the supplier URL and returns each successful page response. All
     * requests share one header map carrying the token.
     */
    public static HashSet<JSONObject> getTripResponseData(List<String> planeBillNums, String url, String key) {
        // Runs before the token lookup on the next lines, with the same key.
        ErCommonUtils.removeKeyFromAppCache(ABSTRACTCHECKINGBILLIMAGEINVOKE);

        HashSet<List<String>> reqDataSet = getReqDataSet(planeBillNums);
        Iterator<List<String>> iterator = reqDataSet.iterator();
        List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(reqDataSet.size());
        HashSet<JSONObject> resultSet = Sets.newHashSetWithExpectedSize(reqDataSet.size());
        Map<String, String> headMap = new HashMap<>();
        headMap.put("tokenId", TravelNoOneSync.getCacheToken(ABSTRACTCHECKINGBILLIMAGEINVOKE));
        while (iterator.hasNext()) {
            // Each chunk starts again at page 1; sendRequest raises the index itself when it
            // recurses.
            int pageIndex = 1;
            List<String> reqData = iterator.next();
            sendRequest(reqData, url, logLists, resultSet, headMap, pageIndex);
        }
        logger.info("机票行程单信息,需要添加的数据长度:{}", resultSet.size());

        // Runs once after all chunks, so successful and failed requests are saved in one batch.
        TripSyncLogUtils.saveErrorLog(logLists);
        return resultSet;
    }

    /**
     * Posts one page for a chunk and records a log entry with status A on errcode "0" and B
     * otherwise. On success the response is kept, and the method recurses with pageIndex+1 while
     * more pages are signalled. A failed or null response ends paging for that chunk without
     * throwing. Each page adds its own log entry, and recursion depth grows with the page count.
     */
    private static void sendRequest(List<String> reqData, String url, List<TripSyncLogParam> logLists,
            HashSet<JSONObject> resultSet, Map<String, String> headMap, int pageIndex ) {
        TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(
                RequestContext.get().getTraceId(), Supplier.CHAILVYIHAO.name(), "imageInvoke");
        logLists.add(tripSyncLogParam);
        // 请求地址
        tripSyncLogParam.setRequesturl(url);
        String reqJson = buildRequestParams(reqData, pageIndex);
        tripSyncLogParam.setRequestdata(reqJson);

        JSONObject jsonObject = HttpServiceHelper.doPost(url, headMap, reqJson,
                JSONObject.class, "application/json");

        tripSyncLogParam.setResponsedata(jsonObject);
        logger.info("商旅集成,根据编码获取获取飞机行程单/火车票根影像信息");
        if (jsonObject != null && "0".equals(jsonObject.getString("errcode"))) {
            tripSyncLogParam.setStatus("A");
            resultSet.add(jsonObject);
            // 首选判断后续是否有多页数据
            boolean hasNextPage = judgeHasNextPage(jsonObject);
            // Either the response's own hasNextPage flag or a full page of 500 rows triggers the
            // next request.
            if ((jsonObject.get("hasNextPage") != null && jsonObject.getBoolean("hasNextPage")) || hasNextPage) {
                pageIndex++;
                sendRequest(reqData, url, logLists, resultSet, headMap, pageIndex);
            }
            return;
        }
        tripSyncLogParam.setStatus("B");
        logger.info("商旅集成,根据编码获取获取飞机行程单/火车票根影像信息,continue");
    }
    // 判断是否需要继续读取下一页
    private static boolean judgeHasNextPage(JSONObject jsonObject) {
        logger.info("判断是否需要继续读取下一页");
        // A full page has exactly the pageSize of 500 that buildRequestParams sends. A smaller
        // array, or no data or travelInfo, means this was the last page. If the true total is a
        // multiple of 500, one extra request returns fewer rows and stops the loop.
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            JSONArray travelInfo = data.getJSONArray("travelInfo");
            if (travelInfo == null) {
                return false;
            }
            int size = travelInfo.size();
            logger.info("返回数据集合size{}", size);
            // 如果有500条数据，说明有下一页
            if (size == 500) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the request body, for example
     * {"dataInfo":["B1","B2"],"condition":"BusinessBillNo","pageSize":500,"pageIndex":1}.
     */
    private static String buildRequestParams(List<String> billNos, int pageIndex) {
        JSONArray dataInfo = new JSONArray();
        dataInfo.addAll(billNos);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dataInfo", dataInfo);
        jsonObject.put("condition", "BusinessBillNo");
        jsonObject.put("pageSize", 500);
        jsonObject.put("pageIndex", pageIndex);
        logger.info("商旅集成,差旅壹号获取影像信息，上送数据postdata: " + SerializationUtils.toJsonString(jsonObject));
        return SerializationUtils.toJsonString(jsonObject);
    }

    /**
     * Converts each element of data.<key> into an itinerary/train image model. If the array is
     * absent, it returns an empty list instead of null.
     */
    public static List<FlightItineraryImageAndTrainImageModel> dealJSON(JSONObject jsonObject, String key) {
        JSONObject data = jsonObject.getJSONObject("data");
        // The caller picks the array name through key. A response without a data object is not
        // handled here.
        JSONArray travelInfo = data.getJSONArray(key);
        if (travelInfo != null) {
            List<FlightItineraryImageAndTrainImageModel> models = Lists.newArrayListWithCapacity(16);
            int size = travelInfo.size();
            for (int i = 0; i < size; i++) {
                models.add(JSON.toJavaObject(travelInfo.getJSONObject(i),
                        FlightItineraryImageAndTrainImageModel.class));
            }
            logger.info("convert java obj size{}", models.size());
            return models;
        }
        return Lists.newArrayList();
    }

    /**
     * Same conversion as dealJSON, but into TTripCheckingBillImageModel for the invoice-image
     * arrays.
     */
    public static List<TTripCheckingBillImageModel> dealInvoiceJSON(JSONObject jsonObject, String key) {
        JSONObject data = jsonObject.getJSONObject("data");
        JSONArray info = data.getJSONArray(key);
        if (info != null) {
            List<TTripCheckingBillImageModel> models = Lists.newArrayListWithCapacity(16);
            int size = info.size();
            for (int i = 0; i < size; i++) {
                models.add(JSON.toJavaObject(info.getJSONObject(i),
                        TTripCheckingBillImageModel.class));
            }
            logger.info("TTripCheckingBillImageModel convert java obj size{}", models.size());
            return models;
        }
        return Lists.newArrayList();
    }

    /**
     * Groups models with a bill number by "billNo-productType" and loads the checking bills whose
     * billnum equals one of those keys. It then hands both maps to finalDeal. The returned bills
     * are modified in memory, and the caller must save them.
     */
    public static List<DynamicObject> innerHandleFieldValue(List<FlightItineraryImageAndTrainImageModel> models,
            ErOrm erDao)
            throws ParseException {
        String selectFields = SELECT_FIELDS;
        Class<FlightItineraryImageAndTrainImageModel> clazz = FlightItineraryImageAndTrainImageModel.class;
        Field[] declaredFields = clazz.getDeclaredFields();
        // Models with an empty bill number are dropped here, so they never produce invoice rows.
        Map<String, List<FlightItineraryImageAndTrainImageModel>> billNoMap = models.stream()
                .filter(model -> StringUtils.isNotEmpty(model.getBillNo()))
                .collect(Collectors.groupingBy(
                        model -> model.getBillNo() + "-" + model.getProductType()
                ));
        Set<String> billNos = billNoMap.keySet();

        DynamicObject[] checkingBills = erDao
                .query(selectFields, new QFilter[]{new QFilter("billnum", "in", billNos)});
        // Groups by billnum so finalDeal can look up bills by the same "billNo-productType" key.
        // Groups without a matching bill get null in that lookup.
        Map<String, List<DynamicObject>> checkingBillMap = Arrays.stream(checkingBills)
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("billnum")));
        Set<Map.Entry<String, List<FlightItineraryImageAndTrainImageModel>>> entries = billNoMap.entrySet();
        List<DynamicObject> resultList = Lists.newArrayListWithCapacity(models.size());
        // 具体处理逻辑
        finalDeal(declaredFields, checkingBillMap, entries, resultList);

        logger.info("need save datas size{}", resultList.size());
        return resultList;
    }

    /**
     * For each bill-number group with a loaded bill, appends one new invoice entry per distinct
     * model to the first matching bill. It then fills the download links and adds the bill to
     * resultList. Groups without a bill are skipped.
     */
    private static void finalDeal(Field[] declaredFields,
            Map<String, List<DynamicObject>> checkingBillMap,
            Set<Map.Entry<String, List<FlightItineraryImageAndTrainImageModel>>> entries, List<DynamicObject> resultList)
            throws ParseException {
        String supplier = Supplier.CHAILVYIHAO.name();
        long startTime = System.currentTimeMillis();
        for (Map.Entry<String, List<FlightItineraryImageAndTrainImageModel>> entry : entries) {
            String billNo = entry.getKey();
            List<DynamicObject> checkingBill = checkingBillMap.get(billNo);
            if (CollectionUtils.isEmpty(checkingBill)) {
                continue;
            }
            DynamicObject dynamicObject = checkingBill.get(0);
            if (dynamicObject == null) {
                continue;
            }
            List<FlightItineraryImageAndTrainImageModel> tmpModels = entry.getValue();
            // 去重
            HashSet<FlightItineraryImageAndTrainImageModel> sets = Sets.newHashSet(tmpModels);
            Iterator<FlightItineraryImageAndTrainImageModel> iterator = sets.iterator();
            DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
            long whileStartTime = System.currentTimeMillis();

            List<FlightItineraryImageAndTrainImageModel> models = Lists.newArrayListWithCapacity(16);
            while (iterator.hasNext()) {
                // 新增行信息
                DynamicObject newEntry = invoiceentry.addNew();
                FlightItineraryImageAndTrainImageModel model = iterator.next();
                models.add(model);
                long dealFieldValueStartTime = System.currentTimeMillis();
                // Annotated fields go first; the explicit sets below then overwrite any column the
                // annotation mapping also wrote.
                dealFieldValue(declaredFields, model, newEntry);
                long dealFieldValueEndTime = System.currentTimeMillis();
                logger.info("dealFieldValue usedtime{}", dealFieldValueEndTime - dealFieldValueStartTime);
                // 设置服务商
                newEntry.set("checkingbillno", model.getOrderId() + "-" + model.getPassengerOutStaffNo());
                // Set on the model only, not on the row. convertInnerDownLoadLink later reads it
                // for the uploaded file name.
                model.setServer(supplier);

                Integer imageType = model.getImageType();
                // 根据影像类型设置发票类型
                if (imageType == 3) {
                    newEntry.set("invoicetype", 10);
                    newEntry.set("totalamount", model.getTicketTotalPrice());
                } else if (imageType == 6) {
                    newEntry.set("invoicetype", 9);
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    // A missing travel time defaults to now, so invoicecode then becomes today's
                    // yyyyMMdd.
                    if (model.getTravelTime() == null) {
                        model.setTravelTime(new Date());
                    }
                    String invoicecode = format.format(model.getTravelTime());
                    newEntry.set("invoicecode", invoicecode);
                    newEntry.set("invoiceno", model.getRealOrderId());
                }
                newEntry.set("flightitineraryandtrain", 1);
            }
            // 处理影像
            dealDownLoadUrl(models, invoiceentry);
            long whileEndTime = System.currentTimeMillis();
            logger.info("当前checkingbillno{},while usedtime{}", billNo, whileEndTime - whileStartTime);
            resultList.add(dynamicObject);
        }
        long endTime = System.currentTimeMillis();
        logger.info("finalDeal usedtime{}", endTime - startTime);
    }

    /**
     * Decrypts each model's image address, uploads it, and writes the internal and plain download
     * URLs onto the row keyed by orderId-passengerOutStaffNo. For example, 23 models make batches
     * of 10, 10 and 3 on a 5-thread pool with a latch of 3. The caller blocks until every batch
     * has finished.
     */
    private static void dealDownLoadUrl(List<FlightItineraryImageAndTrainImageModel> models,
            DynamicObjectCollection invoiceEntry) {
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
        // Built once before the threads start and only read by them. When several rows share a
        // key, the first row in the collection is used.
        Map<String, List<DynamicObject>> invoiceEntryMap = invoiceEntry.stream()
                // 过滤checkingbillno为空的行
                .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("checkingbillno")))
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("checkingbillno")));
        ThreadPool executorService = ThreadPools.newFixedThreadPool("dealDownLoadUrl", 5);
        // 每批10条，线程池大小为5
        final List<List<FlightItineraryImageAndTrainImageModel>> partition = Lists.partition(models, 10);
        int size = partition.size();
        CountDownLatch countDownLatch = new CountDownLatch(size);
        for (int i = 0; i < size; i++) {
            final int finalI = i;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<FlightItineraryImageAndTrainImageModel> tmpModels = partition.get(finalI);
                        for (FlightItineraryImageAndTrainImageModel tmpModel : tmpModels) {
                            String checkingBillNo = tmpModel.getOrderId() + "-" + tmpModel.getPassengerOutStaffNo();
                            List<DynamicObject> dynamicObjects = invoiceEntryMap.get(checkingBillNo);
                            DynamicObject newEntry = dynamicObjects.get(0);
                            // 解密
                            long decryptStartTime = System.currentTimeMillis();
                            String decryptImageAddress = RSAUtils.decrypt(tmpModel.getImageAddress());
                            long decryptEndTime = System.currentTimeMillis();
                            logger.info("decrypt usedtime{}", decryptEndTime - decryptStartTime);

                            // The model keeps the decrypted address after this call.
                            tmpModel.setImageAddress(decryptImageAddress);
                            long convertDownLinkStartTime = System.currentTimeMillis();
                            String innerUrl = convertInnerDownLoadLink(decryptImageAddress,
                                    tmpModel.getImageSuffixes(), tmpModel.getServer(), tmpModel.getOrderId());
                            newEntry.set("innerdownloadurl", innerUrl);
                            long convertDownLinkEndTime = System.currentTimeMillis();
                            logger.info("convertInnerDownLoadLink usedtime{}",
                                    convertDownLinkEndTime - convertDownLinkStartTime);

                            newEntry.set("downloadurl", decryptImageAddress);
                            logger.info("sub thread downloadUrl{}", innerUrl);
                        }
                    } catch (Exception e) {
                        logger.error("线程执行异常", e);
                    } finally {
                        // Counting down in finally releases the latch even when a batch fails, so
                        // await cannot hang on an exception.
                        countDownLatch.countDown();
                    }
                }
            });
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error("线程等待异常", e);
        } finally {
            // The pool is created per call and closed here, after the wait or an interrupt.
            executorService.close();
        }
    }

    /**
     * Deletes invoice rows matching each (invoice number, checking bill id) pair in one batch. A
     * bill number absent from checkingBillMap uses id 0. With no pairs, the database is not
     * touched.
     */
    public static void deleteOldData(Map<String, Set<String>> billNoAndInvoiceNosMap, Map<String, Long> checkingBillMap) {
        // 根据key 和map 构建参数
        Set<Map.Entry<String, Set<String>>> entries = billNoAndInvoiceNosMap.entrySet();
        List<Object[]> paramList = Lists.newArrayListWithCapacity(16);
        for (Map.Entry<String, Set<String>> entry : entries) {
            String key = entry.getKey();
            Long id = checkingBillMap.getOrDefault(key, 0L);
            Set<String> invoiceNos = entry.getValue();
            Iterator<String> iterator = invoiceNos.iterator();
            while (iterator.hasNext()) {
                paramList.add(new Object[]{iterator.next(), id});
            }
        }
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        DB.executeBatch(DBRoute.of("er"),
                "delete from t_er_checkinginvoice where finvoiceno = ? and fid= ? ", paramList);
    }

    public static void delData(List<FlightItineraryImageAndTrainImageModel> models, String productType) {

        // 列表转为map处理; models without an original order number are skipped, as in
        // innerHandleFieldValue.
        Map<String, List<FlightItineraryImageAndTrainImageModel>> collect = models
                .stream().filter(model -> StringUtils.isNotEmpty(model.getBillNo()))
                .collect(Collectors.groupingBy(FlightItineraryImageAndTrainImageModel::getBillNo));

        Set<Map.Entry<String, List<FlightItineraryImageAndTrainImageModel>>> entries = collect.entrySet();

        // key 单号  value 发票号集合
        Map<String, Set<String>> paramMap = Maps.newHashMapWithExpectedSize(16);
        // 根据billno和productType组装删除数据
        for (Map.Entry<String, List<FlightItineraryImageAndTrainImageModel>> entry : entries) {
            String key = entry.getKey();
            List<FlightItineraryImageAndTrainImageModel> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            Set<String> invoiceNos = Sets.newHashSetWithExpectedSize(16);
            // Train rows are matched by real order id and plane rows by the other number. Any
            // other productType leaves an empty set, so nothing is deleted for that bill.
            if ("train".equals(productType)) {
                invoiceNos = value.stream().map(FlightItineraryImageAndTrainImageModel::getRealOrderId)
                        .collect(Collectors.toSet());
            } else if ("plane".equals(productType)) {
                invoiceNos = value.stream().map(FlightItineraryImageAndTrainImageModel::getOtherNo)
                        .collect(Collectors.toSet());
            }
            paramMap.put(key, invoiceNos);
        }
        // 组装参数
        Set<String> billNos = models.stream()
                .map(model -> model.getBillNo() + "-" + model.getProductType()).collect(Collectors.toSet());
        DynamicObject[] checkingBills = BusinessDataServiceHelper
                .load("er_checkingbill", "id,billnum", new QFilter[]{new QFilter("billnum", "in", billNos)});
        Map<String, Long> checkingBillMap = Arrays.stream(checkingBills)
                .collect(Collectors.toMap(dynamicObject -> dealBillNum(dynamicObject.getString("billnum")),
                        dynamicObject -> dynamicObject.getLong("id")));

        // 执行删除
        deleteOldData(paramMap, checkingBillMap);
    }

    /**
     * Reads a field even if it is private, then restores its original accessible flag, even when
     * the read throws.
     */
    private static Object getFiledValue(Field field, Object obj) throws IllegalAccessException {
        boolean access = field.isAccessible();
        try {
            field.setAccessible(true);
            return field.get(obj);
        } finally {
            field.setAccessible(access);
        }
    }
}
