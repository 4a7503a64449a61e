/*
 * Turns one car-service order record, given as a JSON object, into a VehicleOrderModel. The shared
 * order fields are filled first by TTripOrderCommonConvert.buildOrderCommonData, and then the
 * car-specific fields are copied from the same record.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TTripOrderCarConvert {

    public static VehicleOrderModel convert(JSONObject orderJson){
        VehicleOrderModel carOrderModel=new VehicleOrderModel();
        //基础字段
        TTripOrderCommonConvert.buildOrderCommonData(carOrderModel,orderJson);
        String payStateName =orderJson.getString("payStateName");
        // The order counts as cancelled (F) only when payStateName equals the localized cancel-car
        // text, ignoring case; any other value, including null, gives G.
        setOrderStatus(payStateName,carOrderModel);
        carOrderModel.setBookedname(orderJson.getString("orderUserName"));
        // Payment status is fixed to D for every car order, whatever the record contains.
        carOrderModel.setPaymentStatus(VehicleOrderModel.PaymentStatus.D);
        carOrderModel.setDealAmount(orderJson.getBigDecimal("ticketTotalPrice"));//采购价
        carOrderModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        carOrderModel.setUseTime(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));//接车时间
        carOrderModel.setDepartAddress(orderJson.getString("startAddress"));
        carOrderModel.setArriveAddress(orderJson.getString("arriveAddress"));
        carOrderModel.setVendorName(orderJson.getString("finallySupplyName"));//供应商名称
        // Vehicle type A is chosen only when productLevel matches the localized economy label,
        // ignoring case; a missing or different level gives B.
        carOrderModel.setVehicleType(ResManager.loadKDString("经济型","TTripOrderCarConvert_0","fi-er-business",new Object[0]).equalsIgnoreCase(orderJson.getString("productLevel"))?VehicleOrderModel.VehicleType.A:VehicleOrderModel.VehicleType.B);
        carOrderModel.setOverDesc(orderJson.getString("overBookingReason"));//超标原因
        carOrderModel.setRemark(orderJson.getString("remark"));//特殊用车说明
        carOrderModel.setCarControlType(orderJson.getString("travelSceneName"));//用车业务类型
        carOrderModel.setDistance(orderJson.getString("normalDistance"));//行驶公里数
        carOrderModel.setCityName(orderJson.getString("deletePersonNo"));
        Integer invoiceType = orderJson.getInteger("invoiceType");
        // invoiceType is null when the key is absent, and it is passed to
        // TripCommonUtil.dealInvoiceType as is.
        carOrderModel.setPriceBillingType(TripCommonUtil.dealInvoiceType(invoiceType));
        return carOrderModel;
    }

    private static void setOrderStatus(String payStateName,VehicleOrderModel carOrderModel) {
        carOrderModel.setOrderStatus(ResManager.loadKDString("取消用车","TTripCheckingCarConvert_0","fi-er-business",new Object[0]).equalsIgnoreCase(payStateName)? VehicleOrderModel.OrderStatus.F : VehicleOrderModel.OrderStatus.G);
    }
}
