/*
 * Fills the vehicle-specific fields of a trip order record from a VehicleOrderModel, resolving
 * people and linked request bills through lookup maps held in the inherited existData.
 * handleIndividrualData is a hook of AbstractOrderDao: it maps the booker and passenger to person
 * primary keys, copies the order and payment statuses, fixes the order sort, and then calls
 * handleVehicleType. That method picks the vehicle type and source form from whichever request
 * bill the order's bill number is found in.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 用车订单Dao类
 */
public class VehicleOrderDao extends AbstractOrderDao {
	private static final Log logger = LogFactory.getLog(VehicleOrderDao.class);

	@Override
	protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
		logger.info("商旅集成,订单保存,VehicleOrderDao " + orderModel.getOrderNum());
		VehicleOrderModel vehicleOrderModel = (VehicleOrderModel) orderModel;
		// A booker code with no match leaves sourcebookedid as it was rather than clearing it.
		DynamicObject sourceUser = existData.getUserMapping().get(vehicleOrderModel.getSourceBookedId());
		if (sourceUser != null) {
			orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		// 乘车人先按出差人匹配，再按人员匹配
		DynamicObject passegerUser = existData.getTravelerMapping().get(vehicleOrderModel.getPasseger());
		if (passegerUser == null) {
			passegerUser = existData.getUserMapping().get(vehicleOrderModel.getPasseger());
		}
		if (passegerUser != null) {
			orderDynamic.set("passeger", passegerUser.getPkValue());
			// The accounting org is set only when a passenger was resolved; handleAccountOrg is
			// inherited.
			handleAccountOrg(passegerUser, orderDynamic);
		}
		//已成单，且关联过结算单状态，不再更新订单状态
		if (vehicleOrderModel.getOrderStatus() != null && !(vehicleOrderModel.getExistOrder() && vehicleOrderModel.getChecking())) {
			orderDynamic.set("orderstatus", vehicleOrderModel.getOrderStatus().getKey());
		}
		// containsProperty keeps this from setting a paymentstatus field on entities that do not
		// have one.
		if (vehicleOrderModel.getPaymentStatus() != null && orderDynamic.containsProperty("paymentstatus")) {
			orderDynamic.set("paymentstatus", vehicleOrderModel.getPaymentStatus().getKey());
		}
		// Every order saved through this DAO gets OrderSort.A, whatever the model carries.
		orderDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
		handleVehicleType(vehicleOrderModel, orderDynamic);
	}

	/**
	 * 按关联的申请单确定单据类型和用车类型：出差申请单为差旅用车，用车申请单取其用车类型，日常申请单按报销类型，
	 * 未关联申请单时为加班用车
	 */
	private void handleVehicleType(VehicleOrderModel vehicleOrderModel, DynamicObject orderDynamic) {
		String oabillnum = vehicleOrderModel.getOaBillNum();
		if (StringUtils.isBlank(oabillnum)) {
			orderDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
			return;
		}
		// Lookups run in a fixed order: trip request, daily vehicle bill, daily apply bill. The
		// first hit wins, so a number present in two maps takes the earlier form.
		DynamicObject reqBill = existData.getReqbillMapping().get(oabillnum);
		if (reqBill != null) {
			orderDynamic.set("vehicletype", CarTypeEnum.TRAVEL.getCode());
			orderDynamic.set("oabillformid", "er_tripreqbill");
			return;
		}
		DynamicObject dailyVehicleBill = existData.getDailyVehicleBillMapping().get(oabillnum);
		if (dailyVehicleBill != null) {
			orderDynamic.set("vehicletype", dailyVehicleBill.getString("vehicletype"));
			orderDynamic.set("oabillformid", "er_dailyvehiclebill");
			return;
		}
		// If none of the three maps holds the number, vehicletype and oabillformid are left
		// unchanged.
		DynamicObject dailyApplyBill = existData.getDailyApplybillMapping().get(oabillnum);
		if (dailyApplyBill != null) {
			orderDynamic.set("vehicletype", TripCommonUtil.getReimburseType(dailyApplyBill.getString("reimbursetype")));
			orderDynamic.set("oabillformid", "er_dailyapplybill");
		}
	}
}
