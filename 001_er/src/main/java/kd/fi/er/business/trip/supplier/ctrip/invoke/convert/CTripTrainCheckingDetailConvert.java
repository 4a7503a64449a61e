/*
 * Turns one Ctrip train settlement record into one TrainCheckingBillDetailModel returned in a
 * list. convert reads the order, passenger, ticket and detail sections, builds the order number
 * from the order, passenger, arrival city and the detail and sub-detail types, and copies dates
 * and amounts. Order type and order status are both looked up from the detail type through
 * CTripPropMapping, and the seat is looked up through TTripPropMapping. The route, time, train and
 * seat fields are filled only when the ticket section exists.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CTripPropMapping;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 携程火车票对账明细转换器
 */
public class CTripTrainCheckingDetailConvert {
    /**
     * The order, passenger and detail sections must be present, since they are read without null
     * checks; only the ticket section is optional. The result always holds exactly one model.
     */
    public static List<TrainCheckingBillDetailModel> convert(JSONObject OrderSettlementList) {
        List<TrainCheckingBillDetailModel> details = new ArrayList<>(4);

        TrainCheckingBillDetailModel trainCheckingBillDetailModel = new TrainCheckingBillDetailModel();
        //火车票的结算数据
        JSONObject traintOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("TrainSettlementOrder");
        JSONObject traintSettlementPassengerInfo = OrderSettlementList.getJSONObject("TrainSettlementPassenger");
        JSONObject traintSettlementTicketInfo = OrderSettlementList.getJSONObject("TrainSettlementTicket");
        JSONObject trainSettlementDetailInfo = OrderSettlementList.getJSONObject("TrainSettlementDetail");

        String orderID = traintOrderSettlementBaseInfo.getString("OrderId");
        String passengerName = traintSettlementPassengerInfo.getString("PassengerName");
        // The arrival city stays null without a ticket section, and that null is passed on to the
        // order number builder.
        String arriveaddress = null;
        if (traintSettlementTicketInfo != null) {
            arriveaddress = traintSettlementTicketInfo.getString("ArrivalCityName");
        }
        String detailType = trainSettlementDetailInfo.getString("DetailType");
        String subDetailType = trainSettlementDetailInfo.getString("SubDetailType");

        String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, passengerName, arriveaddress);
        // For example, base "X" with detail type "D1" and sub-type "S1" gives "X-D1-S1". A missing
        // type is appended as the text "null" by string concatenation, so distinct settlement
        // lines of one order differ by these two types.
        trainCheckingBillDetailModel.setOrderNum(orderNumNotype + "-" + detailType + "-" + subDetailType);

        trainCheckingBillDetailModel.setBookedname(traintOrderSettlementBaseInfo.getString("UserName"));
        trainCheckingBillDetailModel.setSourceBookedId(traintOrderSettlementBaseInfo.getString("PreEmployeeID"));
        trainCheckingBillDetailModel.setPassegername(passengerName);
        trainCheckingBillDetailModel.setPasseger(traintSettlementPassengerInfo.getString("EmployeeID"));
        trainCheckingBillDetailModel.setBatchno(trainSettlementDetailInfo.getString("BatchNo"));
        // 子批次号
        trainCheckingBillDetailModel.setSubBatchno(trainSettlementDetailInfo.getString("SubAccCheckBatchNo"));
        trainCheckingBillDetailModel.setOaBillNum(traintOrderSettlementBaseInfo.getString("JouneryID"));
        // The order date comes from the order's TargetDate, and the happen date comes from the
        // detail's Createtime, both in the millisecond pattern.
        Date orderTime = TripCommonUtil.strToDate(traintOrderSettlementBaseInfo.getString("TargetDate"), "yyyy-MM-dd HH:mm:ss.SSS");
        trainCheckingBillDetailModel.setOrderDate(orderTime);

        Date bizdate = TripCommonUtil.strToDate(trainSettlementDetailInfo.getString("Createtime"), "yyyy-MM-dd HH:mm:ss.SSS");
        trainCheckingBillDetailModel.setHappendDate(bizdate);
        trainCheckingBillDetailModel.setParentordernum(orderID);

        //携程该订单类型为差旅
        trainCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
        //携程订单性质为:正常
        trainCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        // The product type depends on the detail's SettlementType and not on the order section.
        trainCheckingBillDetailModel.setProductType(CTripPropMapping.setProductType(trainSettlementDetailInfo.getString("SettlementType")));

        // 携程订单的订单类型
        AbstractOrderModel.OrderType orderType = CTripPropMapping.setOrderType(detailType);
        trainCheckingBillDetailModel.setOrderType(orderType);
        trainCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());
        // 出发城市
        if (traintSettlementTicketInfo != null) {
            trainCheckingBillDetailModel.setDepartAddress(traintSettlementTicketInfo.getString("DepartureCityName"));
            trainCheckingBillDetailModel.setArriveAddress(arriveaddress);
            trainCheckingBillDetailModel.setDepartCity(traintSettlementTicketInfo.getString("DepartureCityName"));
            trainCheckingBillDetailModel.setArriveCity(arriveaddress);
            //出发时间
            Date departureDate = TripCommonUtil.strToDate(traintSettlementTicketInfo.getString("DepartureDate"), "yyyy-MM-dd HH:mm:ss.SSS");
            trainCheckingBillDetailModel.setDepartTime(departureDate);
            Date arrivalDate = TripCommonUtil.strToDate(traintSettlementTicketInfo.getString("ArrivalDate"), "yyyy-MM-dd HH:mm:ss.SSS");
            trainCheckingBillDetailModel.setArriveTime(arrivalDate);
            trainCheckingBillDetailModel.setVendorname(traintSettlementTicketInfo.getString("TrainName"));
            // The seat is whatever TTripPropMapping's seat map returns for FirstSeatTypeName.
            trainCheckingBillDetailModel.setTrainseat(TTripPropMapping.trainSeatMap().get(traintSettlementTicketInfo.getString("FirstSeatTypeName")));
        }

        // 总金额
        trainCheckingBillDetailModel.setTotalAmount(trainSettlementDetailInfo.getBigDecimal("RealAmountHasPost"));
        // 服务费
        trainCheckingBillDetailModel.setServiceFee(trainSettlementDetailInfo.getBigDecimal("ServerFee")
                .add(trainSettlementDetailInfo.getBigDecimal("ReBookingServiceFee"))
                //邮寄费
                .add(trainSettlementDetailInfo.getBigDecimal("PostServiceFee")));

        // 其他费用
        trainCheckingBillDetailModel.setRefundamount(trainSettlementDetailInfo.getBigDecimal("TrainOtherFee"));
        // 保险费
        trainCheckingBillDetailModel.setAssuranceAmount(trainSettlementDetailInfo.getBigDecimal("InsuranceFee"));
        // 差价费用
        trainCheckingBillDetailModel.setTicketPrice(trainSettlementDetailInfo.getBigDecimal("TrainChangePrice"));

        //订单状态和订单类型一样按明细类型取值
        String orderStatus = CTripPropMapping.ctripTrainOrderStatusMap().get(detailType);

        // The operation type is always F. The status is looked up with the same DetailType key
        // that chose the order type above, so the two stay consistent for one detail line.
        trainCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.F);
        trainCheckingBillDetailModel.setOrderStatus(orderStatus);


        details.add(trainCheckingBillDetailModel);
        return details;
    }

}
