/*
 * Fetches train-ticket image data for checking bills from the travel API, turns it into image
 * models and stores them as er_checkingbill entities. process takes the "train" bill numbers from
 * getCheckingBillDatas and queries the API. convert flattens each response object's "trainInfo"
 * into models. saveInfos builds entities, deletes the existing train data for those models and
 * saves the new entities, all under a distributed lock. The inherited tripSyncLogParam records the
 * URL and a status along the way.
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
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TTripTrainImageInfoInvoke extends AbstractCheckingBillImageInvoke {

    private static Log logger = LogFactory.getLog(TTripTrainImageInfoInvoke.class);

    @Override
    protected Object process(Map params) {
        // No bill data, or no "train" entry, returns null, and convert then marks the log with an
        // empty-data message.
        Map<String, List<String>> checkingBillDatas = getCheckingBillDatas();
        if (checkingBillDatas.isEmpty()){
            return null;
        }
        List<String> trainBillNums = checkingBillDatas.get("train");
        if (CollectionUtils.isEmpty(trainBillNums)){
            return null;
        }
        logger.info("火车类型,账单编码{}",trainBillNums);
        return getTrainImageInfo(trainBillNums);
    }
    private HashSet<JSONObject> getTrainImageInfo(List<String> trainBillNums) {
        // 获取火车票影像的商旅APIUrl
        String url = TripCommonUtil.getTravelNoOneApiUrl("queryTrainImageInfoByBillNo");
        // The status is set to "A" before the request, and convert changes it to "B" when the
        // result is null.
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setStatus("A");
        return TripCheckingInvoiceImageInfoUtil.getTripResponseData(trainBillNums, url, "trainInfo");
    }

    @Override
    protected Object convert(Object value) {
        if (value == null){
            tripSyncLogParam.setMessage("商旅集成,获取火车票票根影像数据为空!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // Null elements are skipped. One response object can yield several models, and
        // handleSpecialFieldValue adjusts each batch before it is added.
        HashSet<JSONObject> convertResult = (HashSet<JSONObject>) value;
        if (convertResult.isEmpty()){
            return null;
        }

        Iterator<JSONObject> iterator = convertResult.iterator();
        List<FlightItineraryImageAndTrainImageModel> models = Lists.newArrayListWithCapacity(16);
        while (iterator.hasNext()) {
            JSONObject next = iterator.next();
            if (next == null){
                continue;
            }
            List<FlightItineraryImageAndTrainImageModel> imageModels = TripCheckingInvoiceImageInfoUtil.dealJSON(next,"trainInfo");
            handleSpecialFieldValue(imageModels);
            models.addAll(imageModels);
        }
        return models;
    }

    @Override
    protected void saveInfos(Object infos) {
        if (infos == null){
            return;
        }
        logger.info("TTripTrainImageInfoInvoke saveInfos");
        List<FlightItineraryImageAndTrainImageModel> models = (List<FlightItineraryImageAndTrainImageModel>) infos;
        if (CollectionUtils.isEmpty(models)){
            return ;
        }
        // Assigns the inherited dao that handleFieldValue receives.
        dao = new ErOrm("er_checkingbill");
        // The lock key is the class name, so train-image saves run one at a time across instances.
        // The lock waits up to 30 seconds, and if it is not acquired, nothing is saved beyond a
        // log line.
        String lockKey = TTripTrainImageInfoInvoke.class.getName();
        try (DLock lock = DLock.create(lockKey)) {
            boolean isLock = lock.tryLock(30 * 1000L);
            if (isLock) {
                // 加锁后 先删除单据下数据 再重新插入
                List<DynamicObject> dynamicObjects = handleFieldValue(models, dao);
                if (dynamicObjects == null) {
                    return;
                }
               // Delete and insert both run while holding the lock, so a concurrent save cannot
               // interleave between them.
               TripCheckingInvoiceImageInfoUtil.delData(models,"train");
                // 数据插入
                if(CollectionUtils.isNotEmpty(dynamicObjects)){
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            } else {
                logger.info("尝试获取锁失败:{}", lockKey);
            }
        }catch (Exception e) {
            logger.error("TTripTrainImageInfoInvoke saveinfos error", e);
        }
    }
    @Override
    public List<DynamicObject> handleFieldValue(List models, ErOrm erDao) {
        try {
            return TripCheckingInvoiceImageInfoUtil.innerHandleFieldValue(models,erDao);
        } catch (ParseException e){
            logger.error("handleFieldValue 处理属性异常",e );
            return null;
        }
    }
}
