/*
 * Turns one flight line of a supplier reconciliation bill into a plane checking-bill detail model
 * and appends it to the caller's list. The bill-level JSON (head) and the line-level JSON (detail)
 * are both read. The shared builder fills the common fields first. The flight-specific fields
 * follow: status mappings, fees, route, flight and ticket data. The handling fee is placed by the
 * product subtype, and then again by the pay status; the pay-status rule runs last, so its value
 * wins.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class TTripCheckingPlaneConvert {

    public static List<AbstractCheckingBillDetailModel> covert(PlaneCheckingBillDetailModel str, JSONObject jsonObjectHead, JSONObject jsonObjectDetail, List<AbstractCheckingBillDetailModel> entityStr) {
        new TTripCheckingCommonConvert();
        // Common fields must be filled before the plane-specific setters below, so that any field
        // set by both keeps the plane value.
        TTripCheckingCommonConvert.buildCheckingCommonData(str, jsonObjectDetail, jsonObjectHead);

        String payStatus = jsonObjectDetail.getString("payStateName");
        // The raw pay-state name is kept in payStatus because the difference-refund check near the
        // end compares it again.
        str.setOrderStatus(TTripPropMapping.getPlaneOrderStatusEnumByKey(payStatus));
        str.setAirportPrice(jsonObjectDetail.getBigDecimal("airraxFee")); //机建费
        str.setFuelPrice(jsonObjectDetail.getBigDecimal("airOilFee"));    //燃油费
        str.setServiceFee(jsonObjectDetail.getBigDecimal("serviceFee"));  //服务费
        // Like the getBigDecimal reads above, a missing calculateDiscount leaves the discount empty.
        str.setDiscount(jsonObjectDetail.getBigDecimal("calculateDiscount")); //折扣

        // The same handlingChargeFee becomes the refund fee when the subtype matches the localized
        // refund label and the change fee when it matches the change label, ignoring case. Any
        // other subtype leaves both amounts unset.
        if (ResManager.loadKDString("退票", "TTripCheckingPlaneConvert_0", "fi-er-business", new Object[0]).equalsIgnoreCase(jsonObjectDetail.getString("productSubTypeName"))) {
            str.setRefundAmount(jsonObjectDetail.getBigDecimal("handleChargeFee"));    //退票手续费
        } else if (ResManager.loadKDString("改签", "TTripCheckingPlaneConvert_1", "fi-er-business", new Object[0]).equalsIgnoreCase(jsonObjectDetail.getString("productSubTypeName"))) {
            str.setEndorsementAmount(jsonObjectDetail.getBigDecimal("handleChargeFee")); //改签费
        }

        str.setAssuranceAmount(jsonObjectDetail.getBigDecimal("insuranceMoney")); //保险费
        str.setBookedname(jsonObjectDetail.getString("orderUserName"));   //购票人

        str.setFromCityName(jsonObjectDetail.getString("startAddress"));  //出发城市
        str.setToCityName(jsonObjectDetail.getString("arriveAddress")); //到达城市
        str.setFlightNo(jsonObjectDetail.getString("shiftNo")); //班次号
        // Take-off and landing times are parsed from detail strings by the shared date converter.
        str.setTakeOffTime(TripCommonUtil.convertToDate(jsonObjectDetail.getString("travelTime"))); //起飞时间
        str.setLandingtime(TripCommonUtil.convertToDate(jsonObjectDetail.getString("arriveTime"))); //到达时间
        str.setTicketNum(jsonObjectDetail.getString("otherNo")); //票号
        str.setCabinClass(jsonObjectDetail.getString("productLevel")); //仓等级
        str.setCabin(jsonObjectDetail.getString("cabin")); //仓位
        str.setTicketPrice(jsonObjectDetail.getBigDecimal("airTicketSalePrice")); //票价
        str.setAirlineName(jsonObjectDetail.getString("finallySupplyName")); //航空公司
        //票状态为空或无法映射时，默认取B
        PlaneOrderModel.TicketStatus ticketStatusNo1 = TTripPropMapping.getPlaneTicketStatusEnumByKey(jsonObjectDetail.getString("ticketNoState"));
        str.setTicketstatus(StringUtils.isBlank(jsonObjectDetail.getString("ticketNoState")) || ticketStatusNo1 == null
                ? String.valueOf(PlaneOrderModel.TicketStatus.B.getKey()) : String.valueOf(ticketStatusNo1.getKey()));
        // The bill period comes from the head, so every line of one bill shares it.
        str.setBillPeriod(TripCommonUtil.convertToDate(jsonObjectHead.getString("billPeriod")));
        // An unknown or missing pay type gives null from the map lookup.
        str.setServiceFeePaytype(TTripPropMapping.payTypeMap().get(jsonObjectDetail.getString("serveFeePayType"))); //服务费支付类型
        //差额退款时，手续费记为退款金额，为空则为0
        if (StringUtils.equals(ResManager.loadKDString("差额退款", "TTripPropMapping_19", "fi-er-business", new Object[0]), payStatus)) {
            str.setRefundAmount(jsonObjectDetail.get("handleChargeFee") == null ? BigDecimal.ZERO : jsonObjectDetail.getBigDecimal("handleChargeFee"));
        }
        // The caller's list is changed in place, and the same list is returned.
        entityStr.add(str);
        return entityStr;

    }
}
