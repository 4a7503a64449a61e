/*
 * Builds a hotel reconciliation detail from one supplier detail JSON and its statement header,
 * then appends it to the caller's list. The shared fields are filled first through
 * TTripCheckingCommonConvert. The hotel fields are read from generic columns: city from
 * arriveAddress, hotel name from shiftNo, check-in from travelTime, check-out from arriveTime and
 * room type from cabin. The order status is mapped from payStateName, and that same name also
 * decides whether a cancellation fee is taken.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

public class TTripCheckingHotelConvert {

    /**
     * orderJson and headJson are read without null checks, so both must be non-null. The model is
     * filled in place, and the same list is returned.
     */
    public static List<AbstractCheckingBillDetailModel> convert(HotelCheckingBillDetailModel hotelCheckingModel, JSONObject headJson,JSONObject orderJson, List<AbstractCheckingBillDetailModel> checkingBillDetailModels) {
        //构建对账共用数据
        new TTripCheckingCommonConvert();
        // The common step runs first, so that the hotel-specific setters below add to, rather than
        // precede, the shared data.
        TTripCheckingCommonConvert.buildCheckingCommonData(hotelCheckingModel, orderJson,headJson);
        //支付状态名称
        String payStateName = orderJson.getString("payStateName");
        //订单状态
        hotelCheckingModel.setOrderStatus(TTripPropMapping.getHotelOrderStatusEnumByKey(payStateName));
        //城市名称
        hotelCheckingModel.setCityName(orderJson.getString("arriveAddress"));
        //酒店名称
        hotelCheckingModel.setHotelName(orderJson.getString("shiftNo"));
        //入住时间
        hotelCheckingModel.setCheckindate(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
        //离店时间
        hotelCheckingModel.setCheckoutdate(TripCommonUtil.convertToDate(orderJson.getString("arriveTime")));
        //房型：cabin
        hotelCheckingModel.setRoomstylename(orderJson.getString("cabin"));
        //预订服务费
        hotelCheckingModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        //房间总额：ticketTotalMoney
        hotelCheckingModel.setRoomAmount(orderJson.getBigDecimal("ticketTotalMoney"));
        //账期
        hotelCheckingModel.setBillPeriod(TripCommonUtil.convertToDate(headJson.getString("billPeriod")));
        //服务费支付方式
        hotelCheckingModel.setServiceFeePaytype(TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
        //计价类型
        hotelCheckingModel.setPriceBillingType(TripCommonUtil.dealInvoiceType(orderJson.getInteger("invoiceType")));
        //差额退款时，退订费取手续费
        if (StringUtils.equals(ResManager.loadKDString("差额退款","TTripPropMapping_19","fi-er-business", new Object[0]),payStateName)) {
            // Applies only when payStateName equals the localized text for key
            // TTripPropMapping_19, compared null-safely. A missing handleChargeFee becomes zero.
            // For any other state, unbookfee is left untouched.
            hotelCheckingModel.setUnbookfee(orderJson.get("handleChargeFee") == null ? BigDecimal.ZERO :orderJson.getBigDecimal("handleChargeFee"));
        }

        // The list passed in is mutated and returned, not copied.
        checkingBillDetailModels.add(hotelCheckingModel);
        return checkingBillDetailModels;
    }

}
