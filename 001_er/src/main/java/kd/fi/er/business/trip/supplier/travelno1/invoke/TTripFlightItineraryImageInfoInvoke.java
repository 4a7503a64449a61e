/*
 * Fetches flight itinerary image data for "plane" checking bills from the supplier API and writes
 * it into er_checkingbill records. process reads the plane bill numbers from the inherited
 * checking-bill data, and getPlaneImageInfo posts them and returns the raw response set. convert
 * expects that set and flattens each response's "travelInfo" into models, and saveInfos expects
 * convert's list. Under a distributed lock, saveInfos builds the objects, deletes the old rows for
 * those bills and saves. The inherited tripSyncLogParam and dao fields carry log state and the ORM
 * handle between steps.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.model.FlightItineraryImageAndTrainImageModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingBillImageInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * @Description: 机票行程单根影像
 */
public class TTripFlightItineraryImageInfoInvoke extends AbstractCheckingBillImageInvoke {
    private static Log logger = LogFactory.getLog(TTripFlightItineraryImageInfoInvoke.class);


    @Override
    protected Object process(Map params) {
        // An empty map means there is nothing to fetch, and the null returned here reaches
        // convert, which marks the log as failed.
        Map<String, List<String>> checkingBillDatas = this.getCheckingBillDatas();
        if (checkingBillDatas.isEmpty()) {
            return null;
        }
        //机票账单编码
        List<String> planeBillNums = checkingBillDatas.get("plane");
        // A missing "plane" key and an empty list both end the run with null.
        if (CollectionUtils.isEmpty(planeBillNums)) {
            return null;
        }
        logger.info("机票类型,账单编码{}", planeBillNums);
        return  getPlaneImageInfo(planeBillNums);
    }

    private HashSet<JSONObject> getPlaneImageInfo(List<String> planeBillNums) {
        String url = TripCommonUtil.getTravelNoOneApiUrl("queryItineraryImageInfoByBillNo");
        // The URL and status "A" are written to the shared log parameter before the request is
        // sent.
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setStatus("A");
        // "travelInfo" names the response array the utility reads; the result is a set of whole
        // response objects, which convert casts back.
        return TripCheckingInvoiceImageInfoUtil.getTripResponseData(planeBillNums, url, "travelInfo");
    }

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    @Override
    protected String function() {
        return "imageInvoke";
    }

    @Override
    protected Object convert(Object o) {
        // A null input marks the log "B" with a message, while an empty set returns null and
        // leaves the log unchanged.
        if (o == null) {
            tripSyncLogParam.setMessage("商旅集成,获取机票行程单影像数据为空!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        HashSet<JSONObject> responseData = (HashSet<JSONObject>) o;
        if (responseData.isEmpty()) {
            return null;
        }
        Iterator<JSONObject> iterator = responseData.iterator();
        List<FlightItineraryImageAndTrainImageModel> models = Lists.newArrayListWithCapacity(16);
        while (iterator.hasNext()) {
            JSONObject next = iterator.next();
            // Null elements in the response set are skipped rather than passed to the parser.
            if (next == null) {
                continue;
            }
            // Each response expands into zero or more models, which go through the inherited
            // handleSpecialFieldValue before being collected.
            List<FlightItineraryImageAndTrainImageModel> imageModels = TripCheckingInvoiceImageInfoUtil.dealJSON(next, "travelInfo");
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
        logger.info("saveInfos");
        List<FlightItineraryImageAndTrainImageModel> models = (List<FlightItineraryImageAndTrainImageModel>) infos;
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
        // A new ORM handle bound to er_checkingbill replaces any earlier dao on each save.
        this.dao = new ErOrm("er_checkingbill");
        String lockKey = "kd.fi.er.business.trip.supplier.travelno1.invoke";
        try (DLock dLock = DLock.create(lockKey)) {
            // Every run of this class uses the same fixed lock key, so concurrent saves wait up to
            // 30000 ms; on timeout the batch is only logged and dropped.
            boolean isLock = dLock.tryLock(30000);
            if (isLock) {
                //构造动态对象
                List<DynamicObject> dynamicObjects = this.handleFieldValue(models, dao);
                // handleFieldValue returns null after a ParseException; the old data is then kept.
                if (dynamicObjects == null) {
                    return;
                }
                //删除老数据, 根据账单号
                TripCheckingInvoiceImageInfoUtil.delData(models, "plane");
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[]{}));
                }
            } else {
                logger.info("尝试获取所失败:");
            }
        } catch (Exception e) {
            logger.error("saveinfos error", e);
        }
    }

    @Override
    public List<DynamicObject> handleFieldValue(List models, ErOrm erDao) {
        List<FlightItineraryImageAndTrainImageModel> flightItineraryImageAndTrainImageModels = models;
        try {
            // Only ParseException is caught here and turned into null; any other exception reaches
            // the catch in saveInfos.
            return TripCheckingInvoiceImageInfoUtil.innerHandleFieldValue(flightItineraryImageAndTrainImageModels, erDao);
        } catch (ParseException e) {
            logger.error("handleFieldValue 处理属性异常", e);
        }
        return null;
    }
}
