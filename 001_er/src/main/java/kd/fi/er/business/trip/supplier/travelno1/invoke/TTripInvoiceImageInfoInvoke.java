/*
 * Fetches invoice image records for checking bills from the supplier API page by page and appends
 * them as invoice entries to existing er_checkingbill objects. process takes the "all" bill
 * numbers, and getImageInfoData clears a cached token, splits the numbers into request batches and
 * collects every successful page response. convert turns the responses into models under the "all"
 * key. Under a distributed lock, saveInfos groups the models by original order number, loads the
 * matching checking bills, adds one entry per distinct model, deletes old entries and saves. The
 * log parameters for each request are gathered and saved together after all batches finish.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.TTripCheckingBillImageModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingBillImageInvoke;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.RSAUtils;

/**
 * @Description: 根据原订单号查询发票影像信息
 */
public class TTripInvoiceImageInfoInvoke extends AbstractCheckingBillImageInvoke {
    private static Log logger = LogFactory.getLog(TTripInvoiceImageInfoInvoke.class);
    /**
     * This string serves as the app-cache key removed before fetching and as the key passed to
     * getCacheToken for every request.
     */
    private static final String TTRIPINVOICEIMAGEINFOINVOKE = "TTripInvoiceImageInfoInvoke";

    /**
     * The same value is sent as the requested page size and used in judgeHasNextPage as the
     * full-page threshold.
     */
    private static final Integer PAGE_SIZE = 500;
    public static String SELECT_FIELDS = "billno,server,billnum,settlemain,isreconciliation,iscreatevoucher,operationtype,billstatusname,currency,settlementamount,periodstartdate,periodenddate,invoiceentry.invoicetype,invoiceentry.invoicecode,invoiceentry.invoiceno,invoiceentry.flightitineraryandtrain,invoiceentry.totalamount,invoiceentry.taxamount_invoice,invoiceentry.checkingbillno,invoiceentry.passengername,invoiceentry.invoicefromcity,invoiceentry.invoicetocity,invoiceentry.buyerorgname,invoiceentry.makeoutcompname,invoiceentry.downloadurl,invoiceentry.innerdownloadurl";

    @Override
    protected Object process(Map params) {
        Map<String, List<String>> checkingBillDatas = this.getCheckingBillDatas();
        // An empty map or a missing or empty "all" list returns null, which convert logs as empty
        // data.
        if (checkingBillDatas.isEmpty()) return null;
        List<String> all = checkingBillDatas.get("all");
        if (CollectionUtils.isEmpty(all)) {
            return null;
        }
        return getImageInfoData(checkingBillDatas);
    }

    private  Map<String, HashSet<JSONObject>>  getImageInfoData(Map<String, List<String>> checkingBillDatas) {
        String url = TripCommonUtil.getTravelNoOneApiUrl("queryInvoiceImageInfoByBillNo");
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setStatus("A");
        //缓存销毁token
        ErCommonUtils.removeKeyFromAppCache(TTRIPINVOICEIMAGEINFOINVOKE);
        // The bill numbers become a set of lists, and each list is sent as one request's "data",
        // starting from page 1.
        HashSet<List<String>> allReqDataSet = TripCheckingInvoiceImageInfoUtil.getReqDataSet(checkingBillDatas.get("all"));
        HashSet<JSONObject> allResultSet = getJsonObjects(url, allReqDataSet);
        Map<String, HashSet<JSONObject>> resultMap = Maps.newHashMapWithExpectedSize(16);
        // The responses are wrapped under "all", the key convert and saveInfos read back.
        resultMap.put("all", allResultSet);
        return resultMap;
    }

    private HashSet<JSONObject> getJsonObjects(String url, HashSet<List<String>> reqDataSet) {
        Iterator<List<String>> iterator = reqDataSet.iterator();
        int tmpPageSize = PAGE_SIZE;
        //保存执行日志为了集中处理
        List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(reqDataSet.size());
        // The set holds whole page responses, not invoice rows, so the size logged below counts
        // successful pages.
        HashSet<JSONObject> resultSet = Sets.newHashSetWithExpectedSize(reqDataSet.size());
        while (iterator.hasNext()) {
            List<String> tmpBillNos = iterator.next();
            int pageIndex = 1;
            sendRequest(tmpBillNos, tmpPageSize, pageIndex, logLists, url, resultSet);
        }
        logger.info("发票影像信息,需要添加的数据长度:{}", resultSet.size());
        TripSyncLogUtils.saveErrorLog(logLists);
        return resultSet;
    }

    private void sendRequest(List<String> tmpBillNos, int pageSize, int pageIndex, List<TripSyncLogParam> logLists, String url, HashSet<JSONObject> resultSet) {
        //根据编码获取数据
        String reqStr = buildRequestParam(tmpBillNos, pageSize, pageIndex);
        // This local log parameter shadows the inherited field, and it joins the list before the
        // request so failed calls are recorded too.
        TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(),
                supplier(), function());
        logLists.add(tripSyncLogParam);
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(reqStr);
        JSONObject jsonObject = HttpServiceHelper.doPost(url, reqStr, JSONObject.class);
        // A null response or an errcode other than "0" marks this page "B" and stops paging for
        // this batch, while pages already fetched stay in the result set.
        if (jsonObject == null || !jsonObject.getString("errcode").equals("0")) {
            tripSyncLogParam.setStatus("B");
            logger.info("商旅集成,根据编码获取获取飞机行程单/火车票根影像信息,continue");
            return;
        }
        tripSyncLogParam.setStatus("A");
        tripSyncLogParam.setResponsedata(jsonObject);
        resultSet.add(jsonObject);
        //如果抓取的数据有下一页,循环往下抓
        boolean hasNextPage = this.judgeHasNextPage(jsonObject, pageSize);
        if ((jsonObject.get("hasNextPage") != null && jsonObject.getBoolean("hasNextPage"))
                || hasNextPage) {
            pageIndex++;
            //重新执行
            sendRequest(tmpBillNos, pageSize, pageIndex, logLists, url, resultSet);
        }
    }

    private boolean judgeHasNextPage(JSONObject jsonObject, int pageSize) {
        logger.info("判断是否需要继续读取下一页");
        // A response without "data" or without an "invoiceInfo" array counts as having no next
        // page.
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            JSONArray invoiceInfo = data.getJSONArray("invoiceInfo");
            if (invoiceInfo == null) {
                return false;
            }
            int size = invoiceInfo.size();
            logger.info("返回数据集合size{}", size);
            if (size == pageSize) {
                return true;
            }
        }
        return false;
    }

    private String buildRequestParam(List<String> tmpBillNos, int pageSize, int pageIndex) {
        // The token is read from the cache for every page request, under this class's key.
        String accessToken = TravelNoOneSync.getCacheToken(TTRIPINVOICEIMAGEINFOINVOKE);
        JSONObject requestJson = new JSONObject();
        requestJson.put("data", tmpBillNos);
        requestJson.put("pageIndex", pageIndex);
        requestJson.put("pageSize", pageSize);
        requestJson.put("access_token", accessToken);
        return SerializationUtils.toJsonString(requestJson);
    }

    @Override
    protected Object convert(Object o) {
        // Null input is logged as "B" with a message, and an empty map returns null without
        // logging, while a map lacking an "all" set gives an empty result map.
        if (o == null) {
            tripSyncLogParam.setMessage("商旅集成,获取发票影像数据为空!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        Map<String, HashSet<JSONObject>> convertResult = (Map<String, HashSet<JSONObject>>) o;
        if (convertResult.isEmpty()) {
            return null;
        }
        HashSet<JSONObject> allSets = convertResult.get("all");
        Map<String, List<TTripCheckingBillImageModel>> resultMap = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isNotEmpty(allSets)) {
            Iterator<JSONObject> iterator = allSets.iterator();
            List<TTripCheckingBillImageModel> models = gettTripCheckingBillImageModels(iterator);
            resultMap.put("all", models);
        }
        return resultMap;
    }

    /**
     * Each page response's "invoiceInfo" array expands into models, which pass through the
     * inherited handleSpecialFieldValue before being collected.
     */
    private List<TTripCheckingBillImageModel> gettTripCheckingBillImageModels(Iterator<JSONObject> iterator) {
        List<TTripCheckingBillImageModel> models = Lists.newArrayListWithCapacity(16);
        while (iterator.hasNext()) {
            JSONObject next = iterator.next();
            List<TTripCheckingBillImageModel> imageModels = TripCheckingInvoiceImageInfoUtil.dealInvoiceJSON(next, "invoiceInfo");
            handleSpecialFieldValue(imageModels);
            models.addAll(imageModels);
        }
        return models;
    }

    @Override
    protected void saveInfos(Object infos) {
        if (infos == null) {
            return;
        }
        logger.info("TTripInvoiceImageInfoInvoke saveInfos");
        Map<String, List<TTripCheckingBillImageModel>> resultModelsMap = (Map<String, List<TTripCheckingBillImageModel>>) infos;
        if (resultModelsMap.isEmpty()) {
            return;
        }
        this.dao = new ErOrm("er_checkingbill");
        List<DynamicObject> dynamicObjects = Lists.newArrayListWithCapacity(16);
        // This key differs from the one the flight-itinerary invoke uses, so the two save flows do
        // not wait on each other; after 30000 ms without the lock the batch is only logged.
        String lockKey = "kd.fi.er.business.trip.supplier.travelno1.invoke.TTripInvoiceImageInfoInvoke";
        try (DLock dLock = DLock.create(lockKey)) {
            boolean isLock = dLock.tryLock(30000);
            if (isLock) {
                List<TTripCheckingBillImageModel> models = resultModelsMap.get("all");
                // Groups by original order number; models without one are skipped, as in
                // handleFieldValue.
                Map<String, List<TTripCheckingBillImageModel>> billNoGroup = models.stream().filter(imageModel -> StringUtils.isNotEmpty(imageModel.getBillNo())).collect(Collectors.groupingBy(TTripCheckingBillImageModel::getBillNo));
                // paramMap maps each original order number to a set of invoice code and number
                // joined as strings, so code "044001" with number "12345678" gives
                // "04400112345678".
                Map<String, Set<String>> paramMap = Maps.newHashMapWithExpectedSize(16);
                Set<Map.Entry<String, List<TTripCheckingBillImageModel>>> entries = billNoGroup.entrySet();
                for (Map.Entry<String, List<TTripCheckingBillImageModel>> entry : entries) {
                    String key = entry.getKey();
                    List<TTripCheckingBillImageModel> value = entry.getValue();
                    if (CollectionUtils.isEmpty(value)) {
                        continue;
                    }
                    Set<String> invoiceNos = value.stream().map(object -> object.getInvoiceCode() + object.getInvoiceNum()).collect(Collectors.toSet());
                    paramMap.put(key, invoiceNos);
                }
                // The returned objects are loaded checking bills with new entries already
                // appended, and this collection is what gets saved.
                dynamicObjects.addAll(handleFieldValue(models, dao, "all"));
                // The map keys are bill numbers normalized by dealBillNum and the values are
                // primary keys; Collectors.toMap throws on a duplicate key, which the outer catch
                // logs, skipping delete and save.
                Map<String, Long> checkingBillMap = dynamicObjects.stream().collect(Collectors.toMap(dynamicObject -> TripCheckingInvoiceImageInfoUtil.dealBillNum(dynamicObject.getString("billnum")), ErCommonUtils::getPk));
                //删除老数据, 根据账单号
                TripCheckingInvoiceImageInfoUtil.deleteOldData(paramMap, checkingBillMap);
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[]{}));
                }
            } else {
                logger.info("尝试获取所失败:{}", lockKey);
            }
        } catch (Exception e) {
            logger.error("TTripInvoiceImageInfoInvoke saveinfos error", e);
        }
    }

    @Override
    public List<DynamicObject> handleFieldValue(List models, ErOrm erDao) {
        if (CollectionUtils.isEmpty(models)) {
            return null;
        }
        return null;
    }

    private List<DynamicObject> handleFieldValue(List<TTripCheckingBillImageModel> models, ErOrm erDao, String key) {
        if (CollectionUtils.isEmpty(models)) {
            // An empty list, not null, comes back here and in the later empty case, so saveInfos
            // can call addAll without a check.
            return new ArrayList<>();
        }
        Map<String, List<TTripCheckingBillImageModel>> billNoMap = Maps.newHashMapWithExpectedSize(16);
        // Only the "all" key fills the map; any other key leaves it empty, and the method returns
        // an empty list.
        switch (key) {
            case "all":
                //过滤掉空的原单号
                billNoMap.putAll(models.stream().filter(imageModel -> StringUtils.isNotEmpty(imageModel.getBillNo())).collect(Collectors.groupingBy(TTripCheckingBillImageModel::getBillNo)));
                break;
            default:
                break;
        }
        if (billNoMap.isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> billNos = billNoMap.keySet();
        Set<String> checkingBillNos = Sets.newHashSetWithExpectedSize(16);
        // Each order number expands to seven candidate bill numbers, so "T100" becomes "T100-1"
        // through "T100-6" plus "T100-8".
        for (String billNo : billNos) {
            checkingBillNos.add(billNo + "-1");
            checkingBillNos.add(billNo + "-2");
            checkingBillNos.add(billNo + "-3");
            checkingBillNos.add(billNo + "-4");
            checkingBillNos.add(billNo + "-5");
            checkingBillNos.add(billNo + "-6");
            checkingBillNos.add(billNo + "-8");
        }
        // One query with an IN filter over all candidates loads the bills with the SELECT_FIELDS
        // columns.
        DynamicObject[] checkingBills = erDao.query(SELECT_FIELDS, new QFilter[]{new QFilter("billnum", "in", checkingBillNos)});
        Map<String, List<DynamicObject>> checkingBillMap = Arrays.stream(checkingBills).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("billnum")));
        Map<String, List<DynamicObject>> waitUpdateCheckingBillMap = Maps.newHashMapWithExpectedSize(16);
        // Groups are rekeyed by dealBillNum to match the order-number keys; if two suffixed bills
        // normalize to the same key, the later put replaces the earlier group.
        checkingBillMap.forEach((k, v) -> waitUpdateCheckingBillMap.put(TripCheckingInvoiceImageInfoUtil.dealBillNum(k), v));
        return getResultObject(billNoMap, waitUpdateCheckingBillMap);
    }

    /**
     * For each order number, only the first matching checking bill receives new entries, and order
     * numbers with no loaded bill are skipped.
     */
    private List<DynamicObject> getResultObject(Map<String, List<TTripCheckingBillImageModel>> billNoMap, Map<String, List<DynamicObject>> checkingBillMap) {
        Class<TTripCheckingBillImageModel> clazz = TTripCheckingBillImageModel.class;
        // The model's declared fields are read once and reused by dealFieldValue to copy each
        // model's properties onto a new entry.
        Field[] declaredFields = clazz.getDeclaredFields();
        String supplier = supplier();
        Set<Map.Entry<String, List<TTripCheckingBillImageModel>>> entries = billNoMap.entrySet();
        List<DynamicObject> resultList = Lists.newArrayListWithCapacity(16);
        for (Map.Entry<String, List<TTripCheckingBillImageModel>> entry : entries) {
            String key = entry.getKey();
            List<DynamicObject> dynamicObjects = checkingBillMap.get(key);
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            DynamicObject dynamicObject = dynamicObjects.get(0);
            List<TTripCheckingBillImageModel> tmpModels = entry.getValue();
            // Models that are equal under the model's equals and hashCode collapse into one entry.
            HashSet<TTripCheckingBillImageModel> sets = Sets.newHashSet(tmpModels);
            Iterator<TTripCheckingBillImageModel> iterator = sets.iterator();
            DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
            while (iterator.hasNext()) {
                // New entries are appended to the bill's existing invoiceentry collection, and
                // existing entries are not removed at this step.
                DynamicObject newEntry = invoiceentry.addNew();
                TTripCheckingBillImageModel model = iterator.next();
                TripCheckingInvoiceImageInfoUtil.dealFieldValue(declaredFields, model, newEntry);
                // The stored image address is decrypted with RSAUtils, and the decrypted URL
                // becomes both downloadurl and the input for the inner download link.
                String decryptImageAddress = RSAUtils.decrypt(model.getImageAddress());
                model.setImageAddress(decryptImageAddress);
                // server is set before convertInnerDownLoadLink reads it back through
                // model.getServer().
                model.setServer(supplier);
                newEntry.set("innerdownloadurl", TripCheckingInvoiceImageInfoUtil.convertInnerDownLoadLink(decryptImageAddress, model.getImageSuffixes(), model.getServer(), model.getInvoiceNum()));
                newEntry.set("downloadurl", decryptImageAddress);
                //供应商发票种类转换为发票类型
                switch (model.getInvoiceSpecies()) {
                    case 0:
                        newEntry.set("invoicetype", 3);
                        break;
                    case 1:
                        newEntry.set("invoicetype", 4);
                        break;
                    case 2:
                        newEntry.set("invoicetype", 1);
                        break;
                    case 3:
                        newEntry.set("invoicetype", 14);
                        break;
                    case 4:
                        newEntry.set("invoicetype", 2);
                        break;
                    case 81:
                    case 82:
                        switch (model.getInvoiceSpecies()) {
                            case 81:
                                newEntry.set("invoicetype", 27);
                                break;
                            case 82:
                                newEntry.set("invoicetype", 26);
                                break;
                        }
                        newEntry.set("invoiceno", model.getInvoiceCode() + model.getInvoiceNum());
                        break;
                    case 9:
                        newEntry.set("invoicetype", 7);
                        break;
                    default:
                        newEntry.set("invoicetype", 11);
                }
                // Every entry built here gets flightitineraryandtrain 0.
                newEntry.set("flightitineraryandtrain", 0);
                // The total is the model's money plus its tax, so 100.00 and 6.00 give 106.00.
                newEntry.set("totalamount", model.getTotalMoney().add(model.getTotalTax()));
            }
            dealDownLoadUrl(tmpModels, invoiceentry);
            // The whole loaded bill, now holding its new entries, is returned for saving.
            resultList.add(dynamicObject);
        }
        return resultList;
    }

    private void dealDownLoadUrl(List<TTripCheckingBillImageModel> tmpModels, DynamicObjectCollection invoiceEntry) {
    }
}
