/*
 * Saves supplier settlement bills received through the checkingInvoke function. saveInfos
 * optionally serializes saving, then saveCheckingBill runs a fixed pipeline over the
 * CheckingBillModel list. The pipeline is: optional mandatory-field validation, the
 * validateBeforeSave hook, each model registering filters on one shared
 * CheckingBillExistDataModel, one query, per-model generation, handleBeforeSave, save, and finally
 * handleAfterSave. The protected no-op hooks, including the ext-convert methods for header, plane,
 * hotel, car, train and meal details, are the extension points for subclasses.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.service.validate.Validate;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCheckingInvoke<T> extends InPutFunctionTemp {

    private final static Log logger = LogFactory.getLog(AbstractCheckingInvoke.class);

    public AbstractCheckingInvoke(Map params) {
        super(params);
    }

    public AbstractCheckingInvoke(){
    }

    @Override
    protected String supplier() {
        // No supplier name is bound at this level.
        return null;
    }

    @Override
    protected String function() {
        return "checkingInvoke";
    }

    @Override
    protected void saveInfos(Object infos) {
        logger.info("商旅集成,结算单保存,start");
        // When the checkingdata_by_billno switch is on, saves are serialized. Because the lock is
        // this object, this only covers calls made through the same instance.
        boolean checkingDataByBillNo = TripSyncConfigUtil.getBoolean("checkingdata_by_billno");

        if (checkingDataByBillNo){
            //加锁串行保存
                synchronized (this){
                    saveCheckingBill(infos);
                }
        }else {
            //正常保存
            saveCheckingBill(infos);
        }
        logger.info("商旅集成,结算单保存,end");
    }

    private void saveCheckingBill(Object infos){

        // This cast is unchecked, so wrong element types only fail later while iterating. A null
        // or empty list returns without validation, saving or any hook.
        List<? extends CheckingBillModel> checkingModels = (List<? extends CheckingBillModel>) infos;
        if (checkingModels == null || checkingModels.size() < 1){
            return;
        }

        // 开启必录校验参数时，先校验结算单
        if (TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput")){
            // Failures from all models are collected before throwing, so one exception reports
            // every invalid bill. Entries are joined without a separator: B1 failing with "x" and
            // B2 with "y" yield the prefix followed by "B1:xB2:y".
            StringBuilder sb = new StringBuilder();
            for (CheckingBillModel checkingBillModel : checkingModels) {
                Validate validateRe = checkingBillModel.validate();
                if (!validateRe.result.success){
                    sb.append(checkingBillModel.getCheckingBillHeaderModel().getBillNo()).append(':').append(validateRe.result.message.toString());
                }
            }

            if (StringUtils.isNotBlank(sb.toString())) {
                throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("校验出错:",
                        "AbstractCheckingInvoke_0", "fi-er-business", new Object[0]), sb));
            }
        }

        validateBeforeSave(checkingModels);

        CheckingBillExistDataModel existDataModel = new CheckingBillExistDataModel();
        try {
            // All filters are registered before the single query, so existing data for the whole
            // batch is fetched at once. generateData runs only after that query.
            for (CheckingBillModel checkingModel : checkingModels) {
                checkingModel.addExistDataFilter(existDataModel);
            }
            existDataModel.query();
            for (CheckingBillModel checkingModel : checkingModels) {
                checkingModel.generateData();
            }
            handleBeforeSave(existDataModel.getCheckingbillDetailMapping());

            // Any exception in this block is logged and rethrown, so handleAfterSave is reached
            // only after a successful save.
            existDataModel.save();
        }catch (Exception e){
            logger.error("商旅集成,结算单保存,失败:", e);
            throw e;
        }
        handleAfterSave(existDataModel.getCheckingbillDetailMapping());
    }

    protected void validateBeforeSave(List<? extends CheckingBillModel> checkingModels){
        // do nothing
    }

    /**
     * Receives the detail mapping after generation and before save.
     */
    protected void handleBeforeSave(Map<String, DynamicObject> checkingdMap) {

    }

    /**
     * Receives the same mapping once save has returned normally.
     */
    protected void handleAfterSave(Map<String, DynamicObject> checkingdMap) {

    }

    /**
     * 处理结算单头的扩展字段转换
     * 商旅集成的时候，特殊字段单独处理
     *
     * @param headerCheckingJsonInfo
     */
    protected void handleHeadCheckingExtCovert(CheckingBillHeaderModel headerCheckingModel, JSONObject headerCheckingJsonInfo){

    }

    /**
     * 处理机票结算单的扩展字段转换
     * 商旅集成的时候，特殊字段单独处理
     *
     * @param planeCheckingJsonInfo
     */
    protected void handlePlaneCheckingExtCovert(PlaneCheckingBillDetailModel planeCheckingModel, JSONObject planeCheckingJsonInfo){

    }

    /**
     * 处理酒店结算单的扩展字段转换
     * 商旅集成的时候，特殊字段单独处理
     *
     * @param hotelCheckingJsonInfo
     */
    protected void handleHotelCheckingExtCovert(HotelCheckingBillDetailModel hotelCheckingModel, JSONObject hotelCheckingJsonInfo){

    }

    /**
     * 处理用车结算单的扩展字段转换
     * 商旅集成的时候，特殊字段单独处理
     *
     * @param carCheckingJsonInfo
     */
    protected void handleCarCheckingExtCovert(VehicleCheckingBillDetailModel carCheckingModel, JSONObject carCheckingJsonInfo){

    }


    /**
     * 处理火车结算单的扩展字段转换
     * 商旅集成的时候，特殊字段单独处理
     *
     * @param trainCheckingJsonInfo
     */
    protected void handleTrainCheckingExtCovert(TrainCheckingBillDetailModel trainCheckingModel, JSONObject trainCheckingJsonInfo){

    }


    /**
     * 处理用餐结算单的扩展字段转换
     * 商旅集成的时候，特殊字段单独处理
     *
     * @param mealCheckingJsonInfo
     */
    protected void handleMealCheckingExtCovert(MealCheckingBillDetailModel mealCheckingModel, JSONObject mealCheckingJsonInfo){

    }

}
