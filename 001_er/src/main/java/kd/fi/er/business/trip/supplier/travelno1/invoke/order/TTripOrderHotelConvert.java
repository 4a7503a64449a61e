/*
 * Turns one hotel order record, given as a JSON object, into a HotelOrderModel. The shared order
 * fields are filled first through TTripOrderCommonConvert.buildOrderCommonData, and then the hotel
 * fields are read from the generic trip keys of the same record.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

public class TTripOrderHotelConvert {

    public static HotelOrderModel convert(JSONObject orderJson){
        HotelOrderModel hotelOrderModel=new HotelOrderModel();
        //基础字段
        TTripOrderCommonConvert.buildOrderCommonData(hotelOrderModel,orderJson);
        hotelOrderModel.setBookedName(orderJson.getString("orderUserName"));
        String payStateName=orderJson.getString("payStateName");

        // The status enum comes from the pay-state mapping, and the raw pay-state text is kept
        // alongside it.
        hotelOrderModel.setOrderStatus(TTripPropMapping.getHotelOrderStatusEnumByKey(payStateName));
        hotelOrderModel.setOrderStatusName(payStateName);
        hotelOrderModel.setOverDesc(orderJson.getString("overBookingReason"));
        // Hotel data sits in generic travel keys: arriveAddress holds the city, shiftNo the hotel
        // name, startAddress the address, travelTime and arriveTime the check-in and check-out
        // dates, and cabin the room type.
        hotelOrderModel.setCityName(orderJson.getString("arriveAddress"));
        hotelOrderModel.setHotelName(orderJson.getString("shiftNo"));
        hotelOrderModel.setHotelAddress(orderJson.getString("startAddress"));
        hotelOrderModel.setCheckinDate(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
        hotelOrderModel.setCheckoutDate(TripCommonUtil.convertToDate(orderJson.getString("arriveTime")));
        hotelOrderModel.setRoomStyleName(orderJson.getString("cabin"));
        hotelOrderModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        hotelOrderModel.setRoomAmount(orderJson.getBigDecimal("ticketTotalMoney"));
        Integer invoiceType = orderJson.getInteger("invoiceType");
        hotelOrderModel.setPriceBillingType(TripCommonUtil.dealInvoiceType(invoiceType));
        // Only a pay state equal to the localized balance-refund text sets an unbook fee. The fee
        // comes from handleChargeFee and is zero when that key is absent or null; other states
        // leave it unset.
        if(StringUtils.equals(ResManager.loadKDString("差额退款","TTripPropMapping_19","fi-er-business",new Object[0]),payStateName)){
            hotelOrderModel.setUnbookFee( orderJson.get("handleChargeFee")==null?BigDecimal.ZERO :orderJson.getBigDecimal("handleChargeFee"));
        }
        return hotelOrderModel;
    }

}
