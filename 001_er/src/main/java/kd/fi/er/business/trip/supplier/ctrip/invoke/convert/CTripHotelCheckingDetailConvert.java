/*
 * Turns one Ctrip hotel settlement record into hotel checking bill detail models; the record is
 * made of SettlementDetail, OrderDetail and HotelDetail objects. convert fills one template model
 * with order, hotel and fee data, then clones it for each entry of ClientDetailList. The
 * Split_hotel_settlement setting picks the mode. When it is on, every traveler gets a row and the
 * fees are shared out among them. When it is off, only the traveler whose name matches the
 * settlement's ClientName is kept, with the full fees. A settlement whose DetailType is "R" yields
 * cancelled refund rows suffixed "-T1" in place of ordinary rows.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 携程酒店对账
 */
public class CTripHotelCheckingDetailConvert {

    /**
     * Returns the rows built for the record; the list is empty when the setting is off and no
     * traveler name matches ClientName. The three nested objects and ClientDetailList are read
     * without checks, so the input must carry them. CloneNotSupportedException comes from the
     * model clone calls.
     */
    public static List<HotelCheckingBillDetailModel> convert(JSONObject settlementInfoDetailObject) throws CloneNotSupportedException {

        // Read once per call; true switches the traveler loop into the splitting mode.
        boolean paramValue = TripSyncConfigUtil.getBoolean("Split_hotel_settlement");
        List<HotelCheckingBillDetailModel> details = new ArrayList<>(4);

        HotelCheckingBillDetailModel hotelCheckingBillDetailModel = new HotelCheckingBillDetailModel();

        JSONObject settlementDetailObject = settlementInfoDetailObject.getJSONObject("SettlementDetail");
        JSONObject orderDetailObject = settlementInfoDetailObject.getJSONObject("OrderDetail");
        JSONObject hotelDetailObject = settlementInfoDetailObject.getJSONObject("HotelDetail");

        String journeyID = orderDetailObject.getString("HotelRelatedJourneyNo");

        hotelCheckingBillDetailModel.setParentordernum(settlementDetailObject.getString("OrderID"));
        hotelCheckingBillDetailModel.setOaBillNum(journeyID);
        hotelCheckingBillDetailModel.setBatchno(settlementDetailObject.getString("AccCheckBatchNo"));
        hotelCheckingBillDetailModel.setSubBatchno(settlementDetailObject.getString("SubAccCheckBatchNo"));
        hotelCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());
        hotelCheckingBillDetailModel.setAccountID(settlementDetailObject.getIntValue("AccountId"));

        // Both timestamps must follow the millisecond pattern given here; the settlement creation
        // time becomes the happened date, while OrderDate stays the order date.
        Date createTime = TripCommonUtil.strToDate(settlementDetailObject.getString("Createtime"), "yyyy-MM-dd HH:mm:ss.SSS");
        Date orderDate = TripCommonUtil.strToDate(orderDetailObject.getString("OrderDate"), "yyyy-MM-dd HH:mm:ss.SSS");
        hotelCheckingBillDetailModel.setOrderDate(orderDate);
        hotelCheckingBillDetailModel.setHappendDate(createTime);


        BigDecimal amount = settlementDetailObject.getBigDecimal("Amount"); // 金额
        BigDecimal servicefee = settlementDetailObject.getBigDecimal("Servicefee"); // 服务费
        BigDecimal extraCharge = settlementDetailObject.getBigDecimal("ExtraCharge"); // 其他费用
        // 前台服务费+快递费=已含服务费  房费=金额-已含服务费+个人费用
        BigDecimal frontendServiceFee = settlementDetailObject.getBigDecimal("FrontendServiceFee"); // 前台服务费
        BigDecimal expressFee = settlementDetailObject.getBigDecimal("ExpressFee"); // 快递费
        BigDecimal settlementPersonAmt = orderDetailObject.getBigDecimal("SettlementPersonAmt"); // 个人自付费用

        // The room fee strips the fees already inside Amount and adds back the traveler's own
        // share, e.g. Amount 500, front-desk fee 10, express fee 5 and personal amount 20 give
        // 505.00.
        hotelCheckingBillDetailModel.setRoomAmount(amount.subtract(frontendServiceFee).subtract(expressFee).add(settlementPersonAmt).setScale(2, BigDecimal.ROUND_HALF_UP)); // 房费
        // PayType "Y" puts the front-desk fee into the service fee and totals Amount, service fee
        // and extra charge, e.g. 500 + 15 + 3 = 518.00; any other PayType makes the service fee
        // alone both the service fee and the total.
        if (null != settlementDetailObject && "Y".equals(settlementDetailObject.getString("PayType"))) {
            hotelCheckingBillDetailModel.setServiceFee(frontendServiceFee.add(servicefee).setScale(2, BigDecimal.ROUND_HALF_UP)); // 服务费
            hotelCheckingBillDetailModel.setTotalAmount(amount.add(servicefee).add(extraCharge).setScale(2, BigDecimal.ROUND_HALF_UP));  // 总金额
        } else {
            hotelCheckingBillDetailModel.setServiceFee(servicefee.setScale(2, BigDecimal.ROUND_HALF_UP)); // 服务费
            hotelCheckingBillDetailModel.setTotalAmount(servicefee.setScale(2, BigDecimal.ROUND_HALF_UP));  // 总金额
        }
        hotelCheckingBillDetailModel.setPersonalFee(settlementPersonAmt);
        hotelCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A); // 订单性质
        hotelCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.O);
        hotelCheckingBillDetailModel.setOrderNum(settlementDetailObject.getString("OrderID"));

        hotelCheckingBillDetailModel.setOrderStatus(HotelOrderModel.OrderStatus.G);  // 订单状态
        hotelCheckingBillDetailModel.setProductType(setProductType(settlementDetailObject.getString("PayType")));
        hotelCheckingBillDetailModel.setSourceBookedId(orderDetailObject.getString("EmployeeID"));
        hotelCheckingBillDetailModel.setBookedname(orderDetailObject.getString("EmployeeName"));

        hotelCheckingBillDetailModel.setHotelName(hotelDetailObject.getString("HotelName"));
        // IsDomestic is unboxed from a Boolean, so the hotel detail must carry it; true maps to
        // sort A and operation A, false to sort B and operation E.
        if (hotelDetailObject.getBoolean("IsDomestic")) {
            hotelCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
            hotelCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.A);
        } else {
            hotelCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.B);
            hotelCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.E);
        }

        hotelCheckingBillDetailModel.setCheckindate(TripCommonUtil.strToDate(orderDetailObject.getString("StartTime"), "yyyy-MM-dd HH:mm:ss.SSS"));
        hotelCheckingBillDetailModel.setCheckoutdate(TripCommonUtil.strToDate(orderDetailObject.getString("EndTime"), "yyyy-MM-dd HH:mm:ss.SSS"));
        hotelCheckingBillDetailModel.setRoomstylename(orderDetailObject.getString("RoomName"));
        hotelCheckingBillDetailModel.setRoomcount(orderDetailObject.getIntValue("RoomQuantity"));
        hotelCheckingBillDetailModel.setCityName(hotelDetailObject.getString("CityName"));


        hotelCheckingBillDetailModel.setPriceBillingType(CTripHotelUtil.dealInvoiceType(orderDetailObject));


        // Every row below starts as a clone of the template, so the fields set above act as shared
        // defaults and only traveler, order number and fee fields differ per row.
        JSONArray travelers = orderDetailObject.getJSONArray("ClientDetailList");
        int size = travelers.size();
        String clientName = settlementDetailObject.getString("ClientName");
        for (int j = 0; j < size; j++) {
            // Set only in the non-split mode, when this traveler's ClientName equals the
            // settlement's, to mark the one row that is kept.
            boolean breakFlag = false;
            HotelCheckingBillDetailModel checkingDetail = (HotelCheckingBillDetailModel) hotelCheckingBillDetailModel.clone();

            JSONObject traveler = travelers.getJSONObject(j);
            checkingDetail.setSourcetravelerid(traveler.getString("EmployeeID"));
            String tmpClientName = traveler.getString("ClientName");
            checkingDetail.setTravelername(tmpClientName);
            // When splitting with a single traveler nothing changes here, so that row keeps the
            // template's order number and full amounts.
            if (paramValue) {
                //参数设置 拆分酒店结算则处理订单和退单关系，根据入住人将订单关系处理为多条。
                if (size > 1) {
                    //处理订单
                    checkingDetail.setOrderNum(hotelCheckingBillDetailModel.getOrderNum() + "-" + (j + 1));
                    //总金额，服务费，房费，个人自付费按入住人数平分
                    BigDecimal amount_down = hotelCheckingBillDetailModel.getTotalAmount().divide(new BigDecimal(size), 2, RoundingMode.DOWN); // 总金额 ，直接向下取整
                    // Each share is cut toward zero at two decimals, e.g. a total of 100.00 over 3
                    // travelers gives 33.33 for every row except the first.
                    BigDecimal service_down = hotelCheckingBillDetailModel.getServiceFee().divide(new BigDecimal(size), 2, RoundingMode.DOWN); // 服务费
                    BigDecimal room_down = hotelCheckingBillDetailModel.getRoomAmount().divide(new BigDecimal(size), 2, RoundingMode.DOWN); // 房费 ，直接向下取整
                    BigDecimal personal_down = hotelCheckingBillDetailModel.getPersonalFee().divide(new BigDecimal(size), 2, RoundingMode.DOWN); // 个人自付费
                    //只把向下取整产生的误差加到第一条数据上。
                    if (j == 0) {
                        // The first row takes what the other size - 1 rows leave, so the shares
                        // add back to the template amount exactly: 100.00 - 33.33 × 2 = 33.34.
                        BigDecimal amount_rest = hotelCheckingBillDetailModel.getTotalAmount().subtract(amount_down.multiply(new BigDecimal(size - 1))); //剩余总金额
                        BigDecimal service_rest = hotelCheckingBillDetailModel.getServiceFee().subtract(service_down.multiply(new BigDecimal(size - 1))); //剩余服务费
                        BigDecimal room_rest = hotelCheckingBillDetailModel.getRoomAmount().subtract(room_down.multiply(new BigDecimal(size - 1)));//剩余房费
                        BigDecimal personal_rest = hotelCheckingBillDetailModel.getPersonalFee().subtract(personal_down.multiply(new BigDecimal(size - 1)));//剩余个人自付费
                        checkingDetail.setTotalAmount(amount_rest);
                        checkingDetail.setServiceFee(service_rest);
                        checkingDetail.setRoomAmount(room_rest);
                        checkingDetail.setPersonalFee(personal_rest);
                    } else {
                        checkingDetail.setTotalAmount(amount_down);
                        checkingDetail.setServiceFee(service_down);
                        checkingDetail.setRoomAmount(room_down);
                        checkingDetail.setPersonalFee(personal_down);
                    }
                }
            } else {
                //不拆分时只保留与结算明细中入住人相同的一条
                if (tmpClientName.equals(clientName)) {
                    // Without splitting, the matching traveler keeps the whole amounts; with
                    // several travelers the order number still gets its position suffix, such as
                    // "-2", so it shows which entry matched.
                    breakFlag = true;
                    if (size > 1) {
                        //处理订单
                        checkingDetail.setOrderNum(hotelCheckingBillDetailModel.getOrderNum() + "-" + (j + 1));
                    }
                    BigDecimal amount_down = hotelCheckingBillDetailModel.getTotalAmount();
                    BigDecimal service_down = hotelCheckingBillDetailModel.getServiceFee();
                    BigDecimal room_down = hotelCheckingBillDetailModel.getRoomAmount();
                    BigDecimal personal_down = hotelCheckingBillDetailModel.getPersonalFee();
                    checkingDetail.setTotalAmount(amount_down);
                    checkingDetail.setServiceFee(service_down);
                    checkingDetail.setRoomAmount(room_down);
                    checkingDetail.setPersonalFee(personal_down);
                    // For a refund settlement only a cancelled refund copy ending in "-T1" is
                    // added. continue skips the return below, so later travelers are still
                    // checked, but they add a row only if their name matches too.
                    if ("R".equals(settlementDetailObject.getString("DetailType"))) {
                        HotelCheckingBillDetailModel rCheckingDetail = (HotelCheckingBillDetailModel) checkingDetail.clone();
                        rCheckingDetail.setOrderNum(checkingDetail.getOrderNum() + "-T1");
                        rCheckingDetail.setOrderStatus(HotelOrderModel.OrderStatus.I); // 取消
                        rCheckingDetail.setOrderType(AbstractOrderModel.OrderType.T); // 退单
                        details.add(rCheckingDetail);
                        continue;
                    }
                }

            }

            // In split mode a refund settlement replaces each traveler's row with its "-T1"
            // cancelled refund copy, so no ordinary row is added for that traveler.
            if ("R".equals(settlementDetailObject.getString("DetailType")) && paramValue) {
                HotelCheckingBillDetailModel rCheckingDetail = (HotelCheckingBillDetailModel) checkingDetail.clone();
                rCheckingDetail.setOrderNum(checkingDetail.getOrderNum() + "-T1");
                rCheckingDetail.setOrderStatus(HotelOrderModel.OrderStatus.I); // 取消
                rCheckingDetail.setOrderType(AbstractOrderModel.OrderType.T); // 退单
                details.add(rCheckingDetail);
            } else {
                // Without splitting, a traveler that does not match adds nothing; with splitting,
                // every traveler's row is added.
                if (!paramValue && breakFlag) {
                    details.add(checkingDetail);
                }
                if (paramValue) {
                    details.add(checkingDetail);
                }
                // The first matching traveler ends the method, so the non-split mode returns at
                // most one ordinary row.
                if (breakFlag) {
                    return details;
                }
            }
        }
        return details;
    }

    /**
     * Maps the settlement PayType to the product type: "Y" gives A, and any other value, including
     * null, gives B.
     */
    private static AbstractOrderModel.ProductType setProductType(String productType) {

        if ("Y".equals(productType)) {
            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;
    }


}
