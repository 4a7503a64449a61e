/*
 * Turns one car-service line of a supplier reconciliation statement into a
 * VehicleCheckingBillDetailModel and appends it to the caller's list.
 * TTripCheckingCommonConvert.buildCheckingCommonData fills the shared fields first. Then the
 * car-specific fields come from the detail JSON, and the billing period comes from the header
 * JSON. The list that was passed in is the one returned.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 车对账单转为车对账单详情
 */
public class TTripCheckingCarConvert {

    /**
     * details and headJson are read without null checks, so both must be non-null. The model is
     * filled in place, and one model is appended per call.
     */
    public static List<AbstractCheckingBillDetailModel> convert(VehicleCheckingBillDetailModel carCheckingBillDetailModel, JSONObject headJson, JSONObject details, List<AbstractCheckingBillDetailModel> detailsModelList) {
        String payStateName = null;//支付状态名称
        //构建对账共用数据
        new TTripCheckingCommonConvert();
        // The common fields are filled before the car fields. Later setters here write fields that
        // the common step does not set, such as serviceFee and dealAmount.
        TTripCheckingCommonConvert.buildCheckingCommonData(carCheckingBillDetailModel, details, headJson);

        //用车
        payStateName = details.getString("payStateName");
        //设置订单状态
        setOrderStatus(payStateName, carCheckingBillDetailModel);

        //用车时间
        carCheckingBillDetailModel.setUseTime(TripCommonUtil.convertToDate(details.getString("travelTime")));
        //出发地
        carCheckingBillDetailModel.setDepartAddress(details.getString("startAddress"));
        //到达地
        carCheckingBillDetailModel.setArriveAddress(details.getString("arriveAddress"));
        //约车方式
        carCheckingBillDetailModel.setTravelWays(details.getString("travelSceneName"));
        // 用车服务费
        carCheckingBillDetailModel.setServiceFee(details.getBigDecimal("serviceFee"));
        //总额
        carCheckingBillDetailModel.setDealAmount(details.getBigDecimal("ticketTotalPrice"));
        //对账单供应商名称,实际供应商
        carCheckingBillDetailModel.setVendorname(details.getString("finallySupplyName"));
        //账期
        carCheckingBillDetailModel.setBillPeriod(TripCommonUtil.convertToDate(headJson.getString("billPeriod")));
        //服务费支付方式
        carCheckingBillDetailModel.setServiceFeePaytype(TTripPropMapping.payTypeMap().get(details.getString("serveFeePayType")));
        //订单说明
        carCheckingBillDetailModel.setRemark(details.getString("remark"));
        //公里数
        carCheckingBillDetailModel.setDistance(details.getString("normalDistance"));
        //计价类型
        carCheckingBillDetailModel.setPriceBillingType(TripCommonUtil.dealInvoiceType(details.getInteger("invoiceType")));

        // The same list instance is returned, not a copy, so a caller can ignore the return value
        // and keep using its own list.
        detailsModelList.add(carCheckingBillDetailModel);
        return detailsModelList;
    }

    /**
     * Status F is chosen only when payStateName equals, ignoring case, the localized text for
     * resource key TTripCheckingCarConvert_0. Any other value, null included, gives G, because
     * equalsIgnoreCase(null) returns false.
     */
    private static void setOrderStatus(String payStateName, VehicleCheckingBillDetailModel carCheckingBillDetailModel) {
        carCheckingBillDetailModel.setOrderstatus(ResManager.loadKDString("取消用车","TTripCheckingCarConvert_0","fi-er-business", new Object[0]).equalsIgnoreCase(payStateName)?
                VehicleOrderModel.OrderStatus.F.getKey():VehicleOrderModel.OrderStatus.G.getKey());
    }
}
