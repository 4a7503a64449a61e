/*
 * Turns one train line of a supplier reconciliation bill into a train checking-bill detail model
 * and appends it to the caller's list. The shared builder fills the common fields from the head
 * and detail JSON first. The train-specific fields follow: order status, times, addresses, seat
 * class, fees and vendor. Unlike the plane conversion, the handling fee is always stored as the
 * refund amount.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TTripCheckingTrainConvert {

    public static List<AbstractCheckingBillDetailModel> convert(TrainCheckingBillDetailModel str, JSONObject jsonObjectHead, JSONObject jsonObjectDetail, List<AbstractCheckingBillDetailModel> entityStr) {
        new TTripCheckingCommonConvert();
        TTripCheckingCommonConvert.buildCheckingCommonData(str, jsonObjectDetail, jsonObjectHead);

        // 直接取明细的
        String orderStatus = TTripPropMapping.trainOrderStatusMap().getOrDefault(jsonObjectDetail.getString("payStateName"), TTripPropMapping.undefinedStatus());
        str.setOrderStatus(orderStatus);
        str.setDepartTime(TripCommonUtil.convertToDate(jsonObjectDetail.getString("travelTime")));
        str.setArriveTime(TripCommonUtil.convertToDate(jsonObjectDetail.getString("arriveTime")));
        str.setDepartAddress(jsonObjectDetail.getString("startAddress"));
        str.setArriveAddress(jsonObjectDetail.getString("arriveAddress"));
        str.setDepartCity(jsonObjectDetail.getString("deletePersonNo"));
        str.setArriveCity(jsonObjectDetail.getString("deletePersonName"));
        str.setBillPeriod(TripCommonUtil.convertToDate(jsonObjectHead.getString("billPeriod")));
        // A product level missing from the seat map leaves the seat null.
        str.setTrainseat(TTripPropMapping.trainSeatMap().get(jsonObjectDetail.getString("productLevel")));
        str.setServiceFee(jsonObjectDetail.getBigDecimal("serviceFee"));
        // This is set for every line whatever its subtype, so a change fee also lands here.
        str.setRefundamount(jsonObjectDetail.getBigDecimal("handleChargeFee"));
        str.setTicketPrice(jsonObjectDetail.getBigDecimal("ticketTotalMoney"));
        str.setAssuranceAmount(jsonObjectDetail.getBigDecimal("insuranceMoney"));
        // The vendor name is read from the shiftNo key.
        str.setVendorname(jsonObjectDetail.getString("shiftNo"));
        str.setServiceFeePaytype(TTripPropMapping.payTypeMap().get(jsonObjectDetail.getString("serveFeePayType")));

        // The list is mutated and returned, as in the plane conversion.
        entityStr.add(str);
        return entityStr;
    }
}
