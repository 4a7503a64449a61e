/*
 * Turns one supplier plane record into a PlaneOrderModel. Common fields are filled first, then
 * flight, route, price and fee fields. Order status, ticket status and over-standard flag are
 * translated through TTripPropMapping, while refund and change fees depend on the transaction type
 * and on the pay state name.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class TTripOrderPlaneConvert {

	public static PlaneOrderModel convert(JSONObject orderJson) {

		PlaneOrderModel planeOrderModel = new PlaneOrderModel();
		new TTripOrderCommonConvert();
		TTripOrderCommonConvert.buildOrderCommonData(planeOrderModel, orderJson);

		planeOrderModel.setBookedname(orderJson.getString("orderUserName"));// 预定人姓名
		planeOrderModel.setTicketNum(orderJson.getString("otherNo"));// 票号
		planeOrderModel.setPnr(orderJson.getString("pNR"));// PNR

		String payStateName = orderJson.getString("payStateName");
		// The mapped enum goes into orderStatus and the raw payStateName is kept as the status
		// name.
		planeOrderModel.setOrderStatus(TTripPropMapping.getPlaneOrderStatusEnumByKey(payStateName));// 订单状态
		planeOrderModel.setOrderStatusName(payStateName);// 订单状态

		// 出票状态
		PlaneOrderModel.TicketStatus ticketStatusName = TTripPropMapping.getPlaneTicketStatusEnumByKey(orderJson.getString("ticketNoState"));
		// A blank ticketNoState or a value with no mapping falls back to ticket status B.
		planeOrderModel.setTicketStatus(!StringUtils.isBlank(orderJson.getString("ticketNoState")) && ticketStatusName != null ? ticketStatusName : PlaneOrderModel.TicketStatus.B);// 出票状态

		planeOrderModel.setAirlineName(orderJson.getString("finallySupplyName"));

		planeOrderModel.setFlightNo(orderJson.getString("shiftNo"));// 航班号
		planeOrderModel.setCabinClass(orderJson.getString("productLevel"));// 舱位等级
		planeOrderModel.setCabin(orderJson.getString("cabin"));

		// startAddress and arriveAddress fill both the city and the city-name fields.
		planeOrderModel.setFromCity(orderJson.getString("startAddress"));
		planeOrderModel.setFromCityName(orderJson.getString("startAddress"));

		planeOrderModel.setTakeoffTime(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));// 起飞时间

		planeOrderModel.setToCity(orderJson.getString("arriveAddress"));
		planeOrderModel.setToCityName(orderJson.getString("arriveAddress"));
		planeOrderModel.setLandingTime(TripCommonUtil.convertToDate(orderJson.getString("arriveTime")));// 降落时间

		planeOrderModel.setStandPrice(orderJson.getBigDecimal("thePositionPrice"));// 票面价
		planeOrderModel.setDiscount(orderJson.getBigDecimal("calculateDiscount"));// 折扣
		planeOrderModel.setAirportPrice(orderJson.getBigDecimal("airraxFee"));// 机建费
		planeOrderModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));// 服务费
		planeOrderModel.setFuelPrice(orderJson.getBigDecimal("airOilFee"));// 燃油费
		planeOrderModel.setTicketPrice(orderJson.getBigDecimal("airTicketSalePrice"));// 机票价格

		// productSubTypeName is compared, ignoring case, with the resource text for the current
		// language. A refund fills the refund amount and reason, a change fills the change fee and
		// reason, and any other type leaves all four unset.
		if (ResManager.loadKDString("退票", "TTripOrderPlaneConvert_0", "fi-er-business", new Object[0])
				.equalsIgnoreCase(orderJson.getString("productSubTypeName"))) {// 交易类型为退票，取手续费及原因
			// 机票-退票-手续费
			planeOrderModel.setRefundAmount(orderJson.getBigDecimal("handleChargeFee"));
			planeOrderModel.setRefundReason(orderJson.getString("airTicketPref"));
		} else if (ResManager.loadKDString("改签", "TTripOrderPlaneConvert_1", "fi-er-business", new Object[0])
				.equalsIgnoreCase(orderJson.getString("productSubTypeName"))) {// 交易类型为改签，取手续费及原因
			// 机票-改签-手续费
			planeOrderModel.setEndorsementAmount(orderJson.getBigDecimal("handleChargeFee"));
			planeOrderModel.setChangeReason(orderJson.getString("airTicketPref"));// 机票-改签原因
		}

		planeOrderModel.setAssuranceAmount(orderJson.getBigDecimal("insuranceMoney"));

		// isOverStandard values missing from the map give a null overflag.
		planeOrderModel.setOverflag(TTripPropMapping.planeOverFlagMap().get(orderJson.getString("isOverStandard")));// 超标标记
		planeOrderModel.setOverDesc(orderJson.getString("overBookingReason"));// 超标说明

		// 差额退款时，以手续费作为退款金额
		if (org.apache.commons.lang.StringUtils.equals(ResManager.loadKDString("差额退款", "TTripPropMapping_19", "fi-er-business", new Object[0]), payStateName)) {
			planeOrderModel.setRefundAmount(orderJson.get("handleChargeFee") == null ? BigDecimal.ZERO : orderJson.getBigDecimal("handleChargeFee"));
		}

		return planeOrderModel;
	}
}
