/*
 * Builds a PlaneOrderModel from a flight itinerary image record. The model carries the ticket
 * number, itinerary number, image link and suffixes, and its order number is built the same way as
 * in the order sync.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅壹号机票行程单影像转换为机票订单模型，订单号与订单同步一致：订单号-出行人工号(无工号时取姓名)
 */
public class TTripImagePlaneConvert {

	private static final String SPLIT_SIGN = "-";

	private TTripImagePlaneConvert() {
	}

	public static PlaneOrderModel convert(JSONObject imageJson) {
		PlaneOrderModel planeOrderModel = new PlaneOrderModel();
		String travelerNo = imageJson.getString("passengerOutStaffNo");
		// Falls back to the passenger name when the staff number is blank. For example, orderId
		// "O1" with staff number "E9" gives "O1-E9".
		String joinNO = StringUtils.isNotBlank(travelerNo) ? travelerNo : imageJson.getString("passengersName");
		planeOrderModel.setOrderNum(imageJson.getString("orderId") + SPLIT_SIGN + joinNO);
		planeOrderModel.setServer(Supplier.CHAILVYIHAO.name());
		planeOrderModel.setTicketNum(imageJson.getString("otherNo"));// 票号
		planeOrderModel.setItinerarynum(imageJson.getString("serialNumber"));// 行程单号
		planeOrderModel.setDownloadlink(imageJson.getString("imageAddress"));// 行程单影像地址
		planeOrderModel.setImageSuffixes(imageJson.getString("imageSuffixes"));
		return planeOrderModel;
	}
}
