/*
 * Turns one supplier train record into a TrainOrderModel. Common fields are filled first, then
 * status, addresses, times, seat class and fees. Status and seat class are looked up in
 * TTripPropMapping.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TTripOrderTrainConvert {

	public static TrainOrderModel convert(JSONObject orderJson) {

		TrainOrderModel trainOrderModel = new TrainOrderModel();// 火车
		new TTripOrderCommonConvert();
		TTripOrderCommonConvert.buildOrderCommonData(trainOrderModel, orderJson);

		// An unmapped payStateName gets the undefined status rather than null.
		trainOrderModel.setOrderStatus(TTripPropMapping.trainOrderStatusMap().getOrDefault(orderJson.getString("payStateName"), TTripPropMapping.undefinedStatus()));
		trainOrderModel.setBookedname(orderJson.getString("orderUserName"));// 预定人姓名
		trainOrderModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));// 服务费
		trainOrderModel.setDealAmount(orderJson.getBigDecimal("insuranceMoney"));// 交易金额

		trainOrderModel.setDepartAddress(orderJson.getString("startAddress"));
		trainOrderModel.setArriveAddress(orderJson.getString("arriveAddress"));

		// Depart and arrive city come from deletePersonNo and deletePersonName, separately from
		// the address fields above.
		trainOrderModel.setDepartCity(orderJson.getString("deletePersonNo"));
		trainOrderModel.setArriveCity(orderJson.getString("deletePersonName"));

		trainOrderModel.setDepartTime(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));// 出发时间
		trainOrderModel.setArriveTime(TripCommonUtil.convertToDate(orderJson.getString("arriveTime")));// 到达时间
		trainOrderModel.setVendorName(orderJson.getString("shiftNo"));//班次

		// An unmapped productLevel leaves trainseat null.
		trainOrderModel.setTrainseat(TTripPropMapping.trainSeatMap().get(orderJson.getString("productLevel")));// 席别
		trainOrderModel.setOverDesc(orderJson.getString("overBookingReason"));// 超标说明

		trainOrderModel.setTicketPrice(orderJson.getBigDecimal("ticketTotalMoney"));// 客票费用

		// 火车-退票-手续费
		trainOrderModel.setRefundamount(orderJson.getBigDecimal("handleChargeFee"));

		return trainOrderModel;
	}
}
