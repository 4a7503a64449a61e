/*
 * Hotel order handler that fills the order-specific fields of a record prepared by
 * AbstractOrderDao. It tags the linked application form and resolves booker and traveler through
 * existData maps; the traveler also supplies department and accounting org. It sets order status
 * and sort, but an existing order already marked as checked keeps its stored status.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;

/**
 * 酒店订单Dao类
 */
public class HotelOrderDao extends AbstractOrderDao{
	private static final Log logger = LogFactory.getLog(HotelOrderDao.class);

	@Override
	protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
		logger.info("商旅集成,订单保存,HotelOrderDao-35: i am here "+orderModel.getOrderNum());
		HotelOrderModel hotelOrderModel = (HotelOrderModel) orderModel;
        String oabillnum = hotelOrderModel.getOaBillNum();
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        // If the number is found in both maps, the daily application form id overwrites the trip
        // request one.
        if (null != reqBillDynamicObject) orderDynamic.set("oabillformid", "er_tripreqbill");
        if (null != dailyApplyBillDynamicObject) orderDynamic.set("oabillformid", "er_dailyapplybill");
		handleBookedPerson(orderDynamic, hotelOrderModel);
		//已成单，且关联过结算单状态，不再更新订单状态
		if(hotelOrderModel.getExistOrder()) {
			if(!hotelOrderModel.getChecking()) {
				orderDynamic.set("orderstatus", hotelOrderModel.getOrderStatus().getKey());
			}
		}else {
			orderDynamic.set("orderstatus", hotelOrderModel.getOrderStatus().getKey());
		}
		orderDynamic.set("ordersort", hotelOrderModel.getOrderSort().getKey());
	}
	
	private void handleBookedPerson(DynamicObject orderDynamic, HotelOrderModel hotelOrderModel) {
		// The booker is written only when the source id maps to a user; otherwise the field is
		// left as it was.
		DynamicObject sourceUser = existData.getUserMapping().get(hotelOrderModel.getSourceBookedId());
		if(sourceUser != null) {
			orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		logger.info("商旅集成,订单保存,酒店订单入住人姓名："+hotelOrderModel.getTravelerName());
		DynamicObject travelUser = existData.getTravelerMapping().get(hotelOrderModel.getSourceTravelerId());
		if(travelUser == null) {
			travelUser = existData.getUserMapping().get(hotelOrderModel.getSourceTravelerId());
		}
		if(travelUser != null) {
			logger.info("商旅集成,订单保存,出差人不为空："+travelUser.getPkValue());
			orderDynamic.set("sourcetravelerid", travelUser.getPkValue());
			// The cast requires the traveler's primary key to be a Long.
			orderDynamic.set("travelerdept", getDept((Long) travelUser.getPkValue()));
			handleAccountOrg(travelUser, orderDynamic);
		}
	}
}
