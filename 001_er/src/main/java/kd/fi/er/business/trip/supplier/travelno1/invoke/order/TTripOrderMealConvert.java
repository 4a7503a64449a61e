/*
 * Builds a meal order model from one supplier record: the common fields first, then a fixed status
 * B, the booker, the settlement total and service fee, and the meal time, city, shop and
 * over-standard reason.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TTripOrderMealConvert {

	public static MealOrderModel convert(JSONObject orderJson) {
		MealOrderModel mealOrderModel = new MealOrderModel();// 餐饮
		new TTripOrderCommonConvert();
		TTripOrderCommonConvert.buildOrderCommonData(mealOrderModel, orderJson);
		mealOrderModel.setOrderStatus(MealOrderModel.OrderStatus.B);// 订单状态固定为B
		mealOrderModel.setBookedname(orderJson.getString("orderUserName"));
		mealOrderModel.setTotalAmount(orderJson.getBigDecimal("productClearingMoney"));// 结算总额
		mealOrderModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));// 服务费
		// The meal time comes from arriveTime and the city from startAddress.
		mealOrderModel.setMealtime(TripCommonUtil.convertToDate(orderJson.getString("arriveTime")));
		mealOrderModel.setMealcityname(orderJson.getString("startAddress"));
		mealOrderModel.setShopname(orderJson.getString("serviceProvider"));
		mealOrderModel.setOverdesc(orderJson.getString("overBookingReason"));// 超标原因

		return mealOrderModel;
	}
}
