/*
 * Turns one Ctrip flight settlement record, a fastjson object with settlement, order, passenger,
 * rebook, refund and flight sections, into one PlaneCheckingBillDetailModel returned in a list.
 * convert copies identifiers, dates, amounts and flight data into the model with normal-ticket
 * defaults. The settlement's OrderDetailType then decides whether the ticket number, flight, order
 * type and status are replaced for a rebook, refund, cancel or adjustment. handelTicketNo
 * normalises ticket numbers so the passenger ticket can be matched against itinerary print
 * entries. The order number is set only after the switch, because its suffix is the key of the
 * order type the switch left in place.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 携程机票对账明细转换器
 */
public class CTripPlaneCheckingDetailConvert {

    private static final Log logger = LogFactory.getLog(CTripPlaneCheckingDetailConvert.class);

    /**
     * The settlement base, order base, passenger and flight sections must be present, because
     * fields are read from them without null checks. The rebook and refund sections and the
     * itinerary list may be absent. The result always holds exactly one model.
     */
    public static List<PlaneCheckingBillDetailModel> convert(JSONObject OrderSettlementList) throws CloneNotSupportedException {
        List<PlaneCheckingBillDetailModel> details = new ArrayList<>(4);
        PlaneCheckingBillDetailModel planeCheckingBillDetailModel = new PlaneCheckingBillDetailModel();

        //1.订单结算基本信息
        JSONObject flightOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("OrderSettlementBaseInfo");
        //2.订单基本信息（携程订单中的字段）flightOrderBaseInfo
        JSONObject flightOrderBaseInfo = OrderSettlementList.getJSONObject("OrderBaseInfo");
        //3.乘机人信息flightOrderPassenger
        JSONObject flightOrderPassenger = OrderSettlementList.getJSONObject("OrderPassengerInfo");
        //4.改签信息flightOrderRebookInfo（不一定有）
        JSONObject flightOrderRebookInfo = OrderSettlementList.getJSONObject("OrderRebookInfo");
        //5.退票flightOrderRefundInfo（不一定有）
        JSONObject flightOrderRefundInfo = OrderSettlementList.getJSONObject("OrderRefundInfo");
        //6.航班信息orderFlightInfo
        JSONObject orderFlightInfo = OrderSettlementList.getJSONObject("OrderFlightInfo");
        //7.行程单
        JSONArray segmentPrintInfoList = orderFlightInfo.getJSONArray("SegmentPrintInfoList");

        String orderID = flightOrderSettlementBaseInfo.getString("OrderID");
        String ticketNo = flightOrderPassenger.getString("TicketNo");
        String orderDate;
        // Order type O and status A are defaults for a plain issued ticket; the switch on
        // OrderDetailType below may overwrite them along with the ticket number and flight.
        planeCheckingBillDetailModel.setOaBillNum(flightOrderBaseInfo.getString("JourneyID"));
        planeCheckingBillDetailModel.setTicketNum(handelTicketNo(ticketNo));
        planeCheckingBillDetailModel.setParentordernum(orderID);
        planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.O);
        planeCheckingBillDetailModel.setOrderStatus(PlaneOrderModel.OrderStatus.A);

        planeCheckingBillDetailModel.setAccountID(flightOrderSettlementBaseInfo.getIntValue("AccountID"));

        planeCheckingBillDetailModel.setBatchno(flightOrderSettlementBaseInfo.getString("AccCheckBatchNo"));
        planeCheckingBillDetailModel.setSubBatchno(flightOrderSettlementBaseInfo.getString("SubAccCheckBatchNo"));
        // The happen date comes from the settlement's CreateTime, and the order date comes from
        // the order's OrderDate, both in the same millisecond pattern.
        Date bizdate = TripCommonUtil.strToDate(flightOrderSettlementBaseInfo.getString("CreateTime"), "yyyy-MM-dd HH:mm:ss.SSS");
        planeCheckingBillDetailModel.setHappendDate(bizdate);

        planeCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());
        //订单日期
        orderDate = flightOrderBaseInfo.getString("OrderDate");
        Date orderTime = TripCommonUtil.strToDate(orderDate, "yyyy-MM-dd HH:mm:ss.SSS");
        planeCheckingBillDetailModel.setOrderDate(orderTime);


        // Only FlightClass "I" is treated as international (sort B, operation D). "D", "AD", a
        // missing value or anything else falls to domestic sort A and operation B.
        if ("I".equals(flightOrderBaseInfo.getString("FlightClass"))) {
            //I -国际机票
            planeCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.B);
            planeCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.D);
        } else {
            //D-国内机票  AD-国内外机票
            planeCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
            planeCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.B);
        }
        planeCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        // getIntValue yields 0 when OrderType is missing, so a missing value maps to ProductType B
        // like every value other than 1.
        planeCheckingBillDetailModel.setProductType(CTripPlaneCheckingDetailConvert.setProductType(flightOrderSettlementBaseInfo.getIntValue("OrderType")));

        // 预定人
        planeCheckingBillDetailModel.setSourceBookedId(flightOrderBaseInfo.getString("PreEmployeeID"));
        planeCheckingBillDetailModel.setBookedname(flightOrderBaseInfo.getString("Name"));
        // 乘机人
        planeCheckingBillDetailModel.setSourceTravelerId(flightOrderBaseInfo.getString("EmployeeID"));
        String travelername = flightOrderPassenger.getString("PassengerName");
        planeCheckingBillDetailModel.setTravelername(travelername);

        // Amount is rounded half-up to two places before PostServiceFee is added, for example
        // 100.005 becomes 100.01 and plus 10 gives 110.01. PostServiceFee is not rounded and is
        // also counted again in the service fee below. A missing Amount or PostServiceFee throws a
        // NullPointerException.
        BigDecimal amount = flightOrderSettlementBaseInfo.getBigDecimal("Amount").setScale(2, BigDecimal.ROUND_HALF_UP);
        // 总金额
        BigDecimal postServiceFee = flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee");
        planeCheckingBillDetailModel.setTotalAmount(amount.add(postServiceFee));

        planeCheckingBillDetailModel.setFlightNo(orderFlightInfo.getString("Flight"));
        planeCheckingBillDetailModel.setFromCityName(orderFlightInfo.getString("DCityName"));
        String toCityName = orderFlightInfo.getString("ACityName");
        planeCheckingBillDetailModel.setToCityName(toCityName);
        // The ticket price is set only when both parts exist, for example Price 800 plus
        // PriceDifferential 50 gives 850; otherwise it stays unset.
        if (flightOrderSettlementBaseInfo.getBigDecimal("Price") !=null && flightOrderSettlementBaseInfo.getBigDecimal("PriceDifferential") !=null){
            planeCheckingBillDetailModel.setTicketPrice(flightOrderSettlementBaseInfo.getBigDecimal("Price").add(flightOrderSettlementBaseInfo.getBigDecimal("PriceDifferential")));
        }
        planeCheckingBillDetailModel.setDiscount(orderFlightInfo.getBigDecimal("PriceRate"));

        planeCheckingBillDetailModel.setAirportPrice(flightOrderSettlementBaseInfo.getBigDecimal("Tax"));
        planeCheckingBillDetailModel.setFuelPrice(flightOrderSettlementBaseInfo.getBigDecimal("OilFee"));

        // 退款
        planeCheckingBillDetailModel.setRefundAmount(flightOrderSettlementBaseInfo.getBigDecimal("Refund"));
        // 保险费
        planeCheckingBillDetailModel.setAssuranceAmount(flightOrderSettlementBaseInfo.getBigDecimal("InsuranceFee"));

        // 服务费
        planeCheckingBillDetailModel.setServiceFee(flightOrderSettlementBaseInfo.getBigDecimal("ServiceFee")
                .add(flightOrderSettlementBaseInfo.getBigDecimal("RefundServiceFee"))

                //改签手续费
                .add(flightOrderSettlementBaseInfo.getBigDecimal("ReBookingServiceFee"))
                .add(flightOrderSettlementBaseInfo.getBigDecimal("ItineraryFee"))
                .add(flightOrderSettlementBaseInfo.getBigDecimal("ServicePackagePrice"))
                //邮寄服务费
                .add(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee"))
                // 出票费
                .add(flightOrderSettlementBaseInfo.getBigDecimal("SendTicketFee"))
        );

        //舱位
        planeCheckingBillDetailModel.setCabin(orderFlightInfo.getString("ClassName"));
        planeCheckingBillDetailModel.setCabinClass(orderFlightInfo.getString("SubClass"));

        //航空公司
        planeCheckingBillDetailModel.setAirlineName(orderFlightInfo.getString("AirLineName"));

        // Take-off and landing times use the same millisecond pattern as the other dates in this
        // record.
        planeCheckingBillDetailModel.setTakeOffTime(TripCommonUtil.strToDate(orderFlightInfo.getString("TakeOffTime"), "yyyy-MM-dd HH:mm:ss.SSS"));
        planeCheckingBillDetailModel.setLandingtime(TripCommonUtil.strToDate(orderFlightInfo.getString("ArrivalTime"), "yyyy-MM-dd HH:mm:ss.SSS"));
        // The order number base combines the order ID, passenger name and arrival city; the type
        // suffix is added after the switch.
        String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, travelername, toCityName);
        //订单详细类型
        String orderDetailType = flightOrderSettlementBaseInfo.getString("OrderDetailType");
        //优惠券
        planeCheckingBillDetailModel.setOtherAmount(flightOrderSettlementBaseInfo.getBigDecimal("Coupon"));

        // A missing OrderDetailType makes this switch on a null String throw a
        // NullPointerException. Unlisted values keep the O/A defaults.
        switch (orderDetailType) {

            case "改签":
                // Rebook ticket and flight data are taken from the rebook info when it is present.
                if (flightOrderRebookInfo != null) {
                    planeCheckingBillDetailModel.setTicketNum(handelTicketNo(flightOrderRebookInfo.getString("TicketNo")));
                    planeCheckingBillDetailModel.setFlightNo(flightOrderRebookInfo.getString("ExchangeFlight"));
                }
                //记录改签费用
                planeCheckingBillDetailModel.setEndorsementAmount(flightOrderSettlementBaseInfo.getBigDecimal("DateChangeFee"));
                // Order type G and status C mark a rebook. The DateChangeFee above is recorded
                // even when the rebook section is absent and the original ticket and flight are
                // kept.
                planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.G);
                planeCheckingBillDetailModel.setOrderStatus(PlaneOrderModel.OrderStatus.C);
                break;
            case "退票":
                // For a refund, the ticket number and flight come from the refund section when it
                // exists; type T and status E are set either way.
                if (flightOrderRefundInfo != null) {
                    planeCheckingBillDetailModel.setTicketNum(handelTicketNo(flightOrderRefundInfo.getString("TicketNo")));
                    planeCheckingBillDetailModel.setFlightNo(flightOrderRefundInfo.getString("Flight"));
                }
                planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.T);
                planeCheckingBillDetailModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
                break;
            // Cancel and adjustment change only the order type, so status keeps the default A.
            case "取消":
                planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.Q);
                break;
            case "调整":
                planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.Z);
                break;
            default:
                break;
        }
        // The suffix is the key of the final order type, so a rebook and an issue of the same
        // order and passenger get different order numbers.
        planeCheckingBillDetailModel.setOrderNum(orderNumNotype + "-" + planeCheckingBillDetailModel.getOrderType().getKey());

        logger.info("商旅集成,携程结算单,CTripPlaneCheckingDetailConvert segmentPrintInfoList before:" + segmentPrintInfoList);
        // Each itinerary entry is compared with the passenger's original ticket number, not the
        // rebook or refund ticket. When several entries match, the last non-null print number and
        // print time win.
        if (segmentPrintInfoList != null) {
            logger.info("商旅集成,携程结算单,CTripPlaneCheckingDetailConvert segmentPrintInfoList login:" + segmentPrintInfoList);
            for (int j = 0; j < segmentPrintInfoList.size(); j++) {
                JSONObject segmentPrintInfo = segmentPrintInfoList.getJSONObject(j);
                if (segmentPrintInfo != null) {
                    String segmentTicketNo = handelTicketNo(segmentPrintInfo.getString("TicketNo"));
                    if (org.apache.commons.lang.StringUtils.equals(handelTicketNo(ticketNo), segmentTicketNo)) {
                        String printNo = segmentPrintInfo.getString("PrintNo");
                        if (printNo != null) {
                            planeCheckingBillDetailModel.setItinerarynum(printNo);
                        }
                        String printTime = segmentPrintInfo.getString("PrintTime");
                        if (printTime != null) {
                            // The print time is parsed by convertToDate rather than with the fixed
                            // millisecond pattern used for the other dates.
                            planeCheckingBillDetailModel.setItinerarydate(TripCommonUtil.convertToDate(segmentPrintInfo.getString("PrintTime")));
                        }
                    }
                }
            }
        }


        details.add(planeCheckingBillDetailModel);
        return details;
    }


    /**
     * ticketNo与其他对账单中的ticketno统一：如果含 "-" 的取第一个短横线之后的部分。
     */
    private static String handelTicketNo(String ticketNo) {
        // Only the text up to and including the first dash is removed. For example,
        // "781-1234567890" becomes "1234567890" and "A-B-C" becomes "B-C". Null or dash-free input
        // is returned unchanged.
        if (ticketNo != null && ticketNo.contains("-")) {
            ticketNo = ticketNo.substring(ticketNo.indexOf("-") + 1, ticketNo.length());
            return ticketNo;
        }
        return ticketNo;
    }

    /**
     * Maps the settlement's numeric order type to the product type: 1 gives A, and any other
     * number gives B.
     */
    private static AbstractOrderModel.ProductType setProductType(int productType) {
        if (1 == productType) return AbstractOrderModel.ProductType.A;
        return AbstractOrderModel.ProductType.B;
    }

}
