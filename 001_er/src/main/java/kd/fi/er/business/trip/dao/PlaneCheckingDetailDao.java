/*
 * Flight settlement detail handler for AbstractCheckingDetailDao: the tax hook does nothing, and
 * the row hook fills the linked application form id, booker, traveler with accounting org, and
 * order status and sort from existData. It also copies ticketstatus from the flight order detail
 * cached in existData under the row's order number, so the settlement carries the ticket usage
 * recorded on the order.
 */
package kd.fi.er.business.trip.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;

/**
 * 机票结算单详情表单Dao类
 */
public class PlaneCheckingDetailDao extends AbstractCheckingDetailDao{
	private static final Log logger = LogFactory.getLog(PlaneCheckingDetailDao.class);
	@Override
	protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, List<Map<String, String>> invoiceSetByOperation) {
	}
	
	@Override
	protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
		PlaneCheckingBillDetailModel model = (PlaneCheckingBillDetailModel) checkingModel;
        String oabillnum = model.getOaBillNum();

        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        // The daily application form id overrides the trip request one when the number is in both
        // maps.
        if (null != reqBillDynamicObject) checkingDynamic.set("oabillformid", "er_tripreqbill");
        if (null != dailyApplyBillDynamicObject) checkingDynamic.set("oabillformid", "er_dailyapplybill");

		DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
		if(sourceUser != null) {
			checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		// The traveler is looked up in the traveler map first and falls back to the user map.
		DynamicObject travelUser = existData.getTravelerMapping().get(model.getSourceTravelerId());
		if(travelUser == null) {
			travelUser = existData.getUserMapping().get(model.getSourceTravelerId());
		}
		if(travelUser != null) {
			checkingDynamic.set("sourcetravelerid", travelUser.getPkValue());
			handleAccountOrg(travelUser, checkingDynamic);
		}
		checkingDynamic.set("orderstatus", model.getOrderStatus().getKey());
		checkingDynamic.set("ordersort", model.getOrderSort().getKey());
		DynamicObject planeOrderDetail = existData.orderDetailMapping.get(model.getOrderNum());
		// With no cached order detail for this order number, ticketstatus keeps its previous
		// value.
		if(planeOrderDetail != null) {
			String ticketstatus = planeOrderDetail.getString("ticketstatus");
			checkingDynamic.set("ticketstatus", ticketstatus);
			logger.info("商旅集成,结算单保存,结算单对账保存时的使用状态 ticketstatus:"+ticketstatus);
		}
	}

}
