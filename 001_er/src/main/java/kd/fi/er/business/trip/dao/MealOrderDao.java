/*
 * Meal order handler whose AbstractOrderDao hook sets the booker, order status, linked application
 * form id and dining scene. The scene is copied from a matching meal application, fixed at "3" for
 * a trip request, derived from the reimbursement type for a daily application, and "9" otherwise.
 * The maps are checked in that order and the first match wins.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 用餐订单Dao类
 */
public class MealOrderDao extends AbstractOrderDao{
	private static final Log logger = LogFactory.getLog(MealOrderDao.class);
	@Override
	protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
		logger.info("商旅集成,订单保存,MealOrderDao"+orderModel.getOrderNum());
		MealOrderModel mealOrderModel = (MealOrderModel) orderModel;
		handleBookedPerson(orderDynamic, mealOrderModel);
	}
	
	/**
	 * Sets all meal-specific fields; status is taken from the model on every save, with no check
	 * for existing or already checked orders.
	 */
	private void handleBookedPerson(DynamicObject orderDynamic, MealOrderModel mealOrderModel) {
		DynamicObject sourceUser = existData.getUserMapping().get(mealOrderModel.getSourceBookedId());
		if(sourceUser != null) {
			orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		orderDynamic.set("orderstatus", mealOrderModel.getOrderStatus().getKey());
		// Unlike the meal settlement handler, the number is not tested for blank first, so any
		// number that matches none of the maps reaches the final branch and gets scene "9".
		String oabillnum = mealOrderModel.getOaBillNum();
		DynamicObject dynamicObject = existData.getMealApplyBillMapping().get(oabillnum);
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        if (null != dynamicObject) {
            String dinnerscene = dynamicObject.getString("dinnerscene");
            orderDynamic.set("dinnerscene", dinnerscene);
            orderDynamic.set("oabillformid", "er_mealapplication_bill");
        }else if(reqBillDynamicObject != null) {
			//关联出差申请单时，用餐场景为3
			orderDynamic.set("dinnerscene", "3");
			orderDynamic.set("oabillformid", "er_tripreqbill");
		}else if(null != dailyApplyBillDynamicObject) {
			//日常申请单按报销类型取用餐场景，取不到时为9
			String dinnerscene = TripCommonUtil.getReimburseType(dailyApplyBillDynamicObject.getString("reimbursetype"));
			dinnerscene = StringUtils.isBlank(dinnerscene) ? "9" : dinnerscene;
			orderDynamic.set("dinnerscene", dinnerscene);
			orderDynamic.set("oabillformid", "er_dailyapplybill");
		}else {
			//未关联申请单时，用餐场景为9
			orderDynamic.set("dinnerscene", "9");
		}
	}

}
