/*
 * Saves order models received from the travel integration. When the
 * trip_sync_orderbill_isverify_mustinput setting is on, the models' own validate results are
 * gathered, and any failure aborts the whole batch with one combined message. Under a distributed
 * lock, every model adds its filter to one shared OrderExistDataModel, a single query loads the
 * existing data, each model generates its bills, handleBeforeSave sees the mapping, and the model
 * saves. handleAfterSave runs after the lock is released, and its errors are not caught here.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.model.OrderExistDataModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.service.validate.Validate;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractOrderInvoke<T> extends InPutFunctionTemp {

    private static final Log logger = LogFactory.getLog(AbstractOrderInvoke.class);

    public AbstractOrderInvoke() {
    }

    public AbstractOrderInvoke(Map params) {
        super(params);
    }

    protected String supplier() {
        return null;
    }

    protected String function() {
        return "orderInvoke";
    }

    protected void saveInfos(Object infos) {
        logger.info("商旅集成,订单保存,start");
        this.saveOrders(infos);
        logger.info("商旅集成,订单保存,end");
    }


    private void saveOrders(Object infos) {
        // Unchecked cast; a null or empty list returns without validating or saving.
        List<? extends AbstractOrderModel> orders = (List<? extends AbstractOrderModel>) infos;
        if (orders == null || orders.size() == 0) {
            return;
        }
        if (TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput")) {
            // 商旅插件参数：校验必录信息
            // 携程机票订单不进行必录校验
            StringBuilder message = new StringBuilder();
            for (AbstractOrderModel order : orders) {
                if (Supplier.XIECHENG.name().equalsIgnoreCase(order.getServer()) && "er_planebill".equalsIgnoreCase(order.getBillFormId())) {
                    break;
                }
                Validate result = order.validate();
                if (!result.result.success) {
                    // Failures are appended as ordernum:message and reported together after the
                    // loop, so one invalid order rejects the batch before any lock or query.
                    message.append(order.getOrderNum()).append(':').append(result.result.message.toString());
                }
            }
            if (StringUtils.isNotBlank(message.toString())) {
                throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("校验出错:", "AbstractOrderInvoke_0", "fi-er-business", new Object[0]), message));
            }
        }

        this.validateBeforeSave(orders);
        OrderExistDataModel model = new OrderExistDataModel();
        // Only the first order's number forms the lock key, so two calls block each other only
        // when their batches start with the same order.
        String lockKey = "fi.er.trip.order" + orders.get(0).getOrderNum();
        try (DLock dLock = DLock.create(lockKey)) {
            //  获取锁的超时时间（单位为毫秒）
            boolean isLock = dLock.tryLock(30000);
            // After waiting up to 30 seconds, the batch is refused with the lock key in the
            // message.
            if (!isLock) {
                throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("尝试获取锁失败", "AbstractOrderInvoke_1", "fi-er-business", new Object[0]), lockKey));
            }
            // All filters must be added before model.query() so existing data loads in one query;
            // generateData runs per model only after that query.
            for (AbstractOrderModel orderModel : orders) {
                orderModel.addExistDataFilter(model);
            }
            model.query();
            for (AbstractOrderModel orderModel : orders) {
                orderModel.generateData();
            }
            // Runs inside the lock, so the hook sees the generated data before it is saved.
            this.handleBeforeSave(model.getOrderMapping());
            model.save();
        } catch (Exception e) {
            // Errors are logged and rethrown unchanged, so a lock refusal reaches the caller as
            // KDBizException.
            logger.error("商旅集成,订单保存,失败:", e);
            throw e;
        }

        // Called outside the lock and only after a successful save; its exceptions propagate to
        // the caller.
        this.handleAfterSave(model.getOrderMapping());
    }

    /**
     * Empty hook that runs after the mandatory-input check and before the lock.
     */
    protected void validateBeforeSave(List<? extends AbstractOrderModel> orders) {
    }

    protected void handleBeforeSave(Map<String, Map<String, DynamicObject>> orderMapping) {
    }

    protected void handleAfterSave(Map<String, Map<String, DynamicObject>> orderMapping) {
    }

    /**
     * Empty extension points, overloaded for a single model or a list; not called within this
     * class.
     */
    public void handlePlaneOrderExtCovert(PlaneOrderModel planeOrderModel, JSONObject planeOrderJsonInfo) {
    }

    public void handlePlaneOrderExtCovert(List<AbstractOrderModel> planeOrderModels, JSONObject planeOrderJsonInfo) {
    }

    public void handleHotelOrderExtCovert(HotelOrderModel hotelOrderModel, JSONObject hotelOrderJsonInfo) {
    }

    public void handleHotelOrderExtCovert(List<AbstractOrderModel> hotelOrderModels, JSONObject hotelOrderJsonInfo) {
    }

    public void handleCarOrderExtCovert(VehicleOrderModel carOrderModel, JSONObject carOrderJsonInfo) {
    }

    public void handleCarOrderExtCovert(List<AbstractOrderModel> carOrderModels, JSONObject carOrderJsonInfo) {
    }

    public void handleTrainOrderExtCovert(TrainOrderModel trainOrderModel, JSONObject trainOrderJsonInfo) {
    }

    public void handleMealOrderExtCovert(MealOrderModel mealOrderModel, JSONObject mealOrderJsonInfo) {
    }
}
