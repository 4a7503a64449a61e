/*
 * Turns one Ctrip flight order JSON into a flat list of plane order models, and refreshes an
 * existing model from a settlement record. convert first builds a base model from BasicInfo. For
 * each passenger and each sequence that has tickets, it clones that base and fills in ticket and
 * flight data, then adds copies for refunded insurance and successful changes. Each successful
 * refund then yields one model per refund detail, and print info is finally stamped onto models by
 * ticket number. Clones are taken from models that are still being changed, so the fields a copy
 * carries depend on the order of setter calls. updateConvert works on its own, writing fields into
 * a model supplied by the caller.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程机票订单转换类
 */
public class CTripPlaneOrderConvert {

    private static final Log logger = LogFactory.getLog(CTripPlaneOrderConvert.class);

    /**
     * Statuses that make a ticket the chosen one for a sequence; this set is checked before
     * refunded_status, but both checks stop at the first match, so in effect the first ticket with
     * any of the five statuses wins.
     */
    private static String[] user_status = new String[]{"2", "3", "4"};
    private static String[] refunded_status = new String[]{"5", "6"};
    /**
     * Prepay type that an order (PrepayType) or a change (CPrepayType) must carry to be converted;
     * any other prepay type produces nothing.
     */
    private static String ACCNT = "ACCNT";

    /**
     * 订单转换,订单数据列表信息.
     */
    public static List<AbstractOrderModel> convert(JSONObject planeObject) throws CloneNotSupportedException {

        logger.info("商旅集成,携程订单,planeObject:" + planeObject.toString());

        List<AbstractOrderModel> orderModels = new ArrayList<>(4);

        PlaneOrderModel planeOrderModel = new PlaneOrderModel();

        JSONObject basicInfoObject = planeObject.getJSONObject("BasicInfo");

        // A missing BasicInfo, or a PrepayType other than ACCNT, means nothing is converted: a new
        // empty list is returned rather than null.
        if (null == basicInfoObject) {
            return new ArrayList<>();
        }

        if (null != basicInfoObject && !(ACCNT.equals(basicInfoObject.getString("PrepayType")))) {
            return new ArrayList<>();
        }

        // The model from handleBasicInfo is the template for every clone below and is itself never
        // added to the result list.
        planeOrderModel = handleBasicInfo(basicInfoObject);


        JSONArray flightInfoArray = planeObject.getJSONArray("FlightInfo");

        JSONArray passengerInfoArray = planeObject.getJSONArray("PassengerInfo");

        String orderID = basicInfoObject.getString("OrderID");

        // Traveler name and id are written to the shared model, so each clone made for this
        // passenger's sequences carries them; once the loop ends the shared model keeps the last
        // passenger's values.
        for (int j = 0; j < passengerInfoArray.size(); j++) {

            JSONObject passengerInfoObject = passengerInfoArray.getJSONObject(j);
            JSONObject passengerBasicObejct = passengerInfoObject.getJSONObject("PassengerBasic");
            String passengerName = passengerBasicObejct.getString("PassengerName");
            planeOrderModel.setTravelername(passengerName);
            planeOrderModel.setSourcetravelerid(passengerBasicObejct.getString("CorpEid"));

            JSONArray sequenceInfoArray = passengerInfoObject.getJSONArray("SequenceInfo");

            for (int k = 0; k < sequenceInfoArray.size(); k++) {
                JSONObject sequenceInfoObject = sequenceInfoArray.getJSONObject(k);
                JSONArray ticketInfoArray = sequenceInfoObject.getJSONArray("TicketInfo");

                // A sequence with no tickets produces no model at all, and no insurance or change
                // copies either.
                if (ticketInfoArray != null && !ticketInfoArray.isEmpty()) {

                    PlaneOrderModel seqplaneOrderModel = (PlaneOrderModel) planeOrderModel.clone();

                    JSONObject ticketInfoObject = null;
                    // Tickets are read in array order: with statuses 1, 5, 3 the second ticket is
                    // chosen, since 5 is the first status found in either set. Each element is
                    // round-tripped through a JSON string to obtain a JSONObject.
                    for (Object o : ticketInfoArray) {

                        if (Arrays.asList(user_status).contains(JSON.parseObject(JSON.toJSONString(o)).getString("Status"))) {
                            ticketInfoObject = JSON.parseObject(JSON.toJSONString(o));
                            break;
                        }

                        if (Arrays.asList(refunded_status).contains(JSON.parseObject(JSON.toJSONString(o)).getString("Status"))) {
                            ticketInfoObject = JSON.parseObject(JSON.toJSONString(o));
                            break;
                        }
                    }

                    // no ticket with a known status: fall back to the last one
                    if (null == ticketInfoObject) {
                        // Empty TicketInfo arrays are skipped above, so the array holds at least
                        // one ticket here.
                        ticketInfoObject = ticketInfoArray.getJSONObject(ticketInfoArray.size() - 1);
                    }


                    // The ticket number is stored without its prefix, so the print info matched
                    // later through the same normalisation can find it.
                    String ticketNo = handelTicketNo(ticketInfoObject.getString("TicketNo"));
                    String status = ticketInfoObject.getString("Status");
                    seqplaneOrderModel.setTicketNum(ticketNo);
                    seqplaneOrderModel.setTicketStatus(setTicketStatus(status));

                    // Flight fields come from the FlightInfo entry whose Sequence equals this one;
                    // the destination city it sets is part of the order number built next, so
                    // setFlightInfo has to run first.
                    int sequence = sequenceInfoObject.getIntValue("Sequence");
                    setFlightInfo(sequence, seqplaneOrderModel, flightInfoArray);

                    String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, passengerName, seqplaneOrderModel.getToCityName());
                    // The order number is the spliced base plus the order type key; the type here
                    // is O, inherited from handleBasicInfo.
                    seqplaneOrderModel.setOrderNum(orderNumNotype + "-" + seqplaneOrderModel.getOrderType().getKey());

                    // The shared per-passenger model is given the number of the latest sequence.
                    // Later clones see the last value written, not the first.
                    planeOrderModel.setOrderNum(orderNumNotype + "-" + seqplaneOrderModel.getOrderType().getKey());

                    JSONArray insuranceInfoArray = sequenceInfoObject.getJSONArray("InsuranceInfo");

                    // Insurance copies are cloned after the sequence model's order number is set,
                    // because handelOrderNum rebuilds theirs from it; they enter the list ahead of
                    // the sequence model itself.
                    if (insuranceInfoArray != null) {
                        List<PlaneOrderModel> insuranceOrderModels = handleRefundInsurance(seqplaneOrderModel, insuranceInfoArray);

                        orderModels.addAll(insuranceOrderModels);
                    }

                    // The sequence model is added by reference, so status C set on it by a
                    // successful change below still shows in the returned list.
                    orderModels.add(seqplaneOrderModel);

                    JSONArray changeInfoArray = sequenceInfoObject.getJSONArray("ChangeInfo");

                    if (changeInfoArray != null) {

                        for (int p = 0; p < changeInfoArray.size(); p++) {
                            JSONObject changeInfoObject = changeInfoArray.getJSONObject(p);

                            String cStatus = changeInfoObject.getString("CStatus");

                            // A change counts only when CStatus equals the localised success text
                            // and CPrepayType is ACCNT; the text is loaded on each pass, so the
                            // match follows the loaded resource language.
                            if (ResManager.loadKDString("改签成功", "CTripPlaneOrderConvert_0", "fi-er-business", new Object[0]).equals(cStatus) && ACCNT.equals(changeInfoObject.getString("CPrepayType"))) {

                                // Status C is set on the sequence model before it is cloned, but
                                // setFlightChangeInfo then sets its copy to A, so only the
                                // original keeps C.
                                seqplaneOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.C);
                                PlaneOrderModel planeChangeOrderModel = setFlightChangeInfo(changeInfoObject, seqplaneOrderModel);

                                orderModels.add(planeChangeOrderModel);
                            }
                        }
                    }
                }
            }
        }

        // Refunds are handled after all passengers, starting from the shared model, which by now
        // holds the last passenger's traveler id and the order number of the last sequence seen.
        JSONArray refundInfoArray = planeObject.getJSONArray("RefundInfo");

        if (refundInfoArray != null) {
            for (int j = 0; j < refundInfoArray.size(); j++) {
                JSONObject refundInfoObject = refundInfoArray.getJSONObject(j);

                String refundStatus = refundInfoObject.getString("RefundStatus");
                logger.info("商旅集成,携程订单,携程机票退票单进入:" + orderID + "_refundStatus:" + refundStatus);

                // Only refunds with status S produce models; other statuses are only logged.
                if ("S".equals(refundStatus)) {
                    // The shared model is marked E here, so the refund clones start as E.
                    planeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
                    PlaneOrderModel planeRefundOrderModel = (PlaneOrderModel) planeOrderModel.clone();
                    planeRefundOrderModel.setOrderDate(refundInfoObject.getDate("RefundTime"));
                    planeRefundOrderModel.setOrderType(PlaneOrderModel.OrderType.T);
                    planeRefundOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
                    planeRefundOrderModel.setTicketStatus(PlaneOrderModel.TicketStatus.C);
                    planeRefundOrderModel.setHappendDate(refundInfoObject.getDate("RefundTime"));
                    planeRefundOrderModel.setRefundReason(refundInfoObject.getString("RefundResonDesc"));

                    // Each RefundDetail entry becomes its own model, taking ticket, passenger and
                    // flight from the detail and its matching FlightInfo sequence. The order
                    // number is then spliced from those values with type key T, so details for two
                    // passengers give two T models sharing refund time and reason.
                    JSONArray RefundDetailArray = refundInfoObject.getJSONArray("RefundDetail");

                    for (int k = 0; k < RefundDetailArray.size(); k++) {

                        PlaneOrderModel planeRefundDetailOrderModel = (PlaneOrderModel) planeRefundOrderModel.clone();

                        JSONObject refundDetailObject = RefundDetailArray.getJSONObject(k);

                        String ticketNo = handelTicketNo(refundDetailObject.getString("TicketNo"));

                        planeRefundDetailOrderModel.setTicketNum(ticketNo);
                        planeRefundDetailOrderModel.setTravelername(refundDetailObject.getString("PassengerName"));
                        int seq = refundDetailObject.getIntValue("Sequence");
                        setFlightInfo(seq, planeRefundDetailOrderModel, flightInfoArray);

                        String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, planeRefundDetailOrderModel.getTravelername(), planeRefundDetailOrderModel.getToCityName());
                        String orderNum = orderNumNotype + "-" + AbstractOrderModel.OrderType.T.getKey();
                        logger.info("商旅集成,携程订单,携程机票退票单订单号:" + orderNum);

                        planeRefundDetailOrderModel.setOrderNum(orderNum);
                        // The amount is set again here so that it holds even when no FlightInfo
                        // entry matched the sequence and setFlightInfo wrote nothing.
                        planeRefundDetailOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());

                        orderModels.add(planeRefundDetailOrderModel);
                    }


                }
            }
        }

        // Print info is applied last so that it reaches every model added above, including
        // insurance, change and refund copies.
        JSONObject flightTicketPrintInfo = planeObject.getJSONObject("FlightTicketPrintInfo");

        if (null != flightTicketPrintInfo) {

            JSONArray segmentPrintInfoList = flightTicketPrintInfo.getJSONArray("segmentPrintInfoList");

            if (segmentPrintInfoList != null) {
                for (int j = 0; j < segmentPrintInfoList.size(); j++) {
                    JSONObject segmentPrintInfo = segmentPrintInfoList.getJSONObject(j);
                    // Print ticket numbers get the same prefix stripping as the models' ticket
                    // numbers; change copies keep CTicketNO exactly as given, so they match only
                    // when that value has no prefix.
                    String segmentTicketNo = handelTicketNo(segmentPrintInfo.getString("TicketNo"));
                    // Matching is against the ticket number of each model in the returned list,
                    // and the print data is written to every model whose ticket matches.
                    for (AbstractOrderModel orderModel : orderModels) {
                        if (orderModel instanceof PlaneOrderModel && StringUtils.equals(segmentTicketNo, ((PlaneOrderModel) orderModel).getTicketNum())) {
                            ((PlaneOrderModel) orderModel).setItinerarydate(TripCommonUtil.convertToDate(segmentPrintInfo.getString("PrintTime")));
                            ((PlaneOrderModel) orderModel).setItinerarynum(segmentPrintInfo.getString("PrintNo"));
                        }
                    }

                }

            }
        }

        return orderModels;
    }

    private static PlaneOrderModel handleBasicInfo(JSONObject basicInfoObject) {

        PlaneOrderModel planeOrderModel = new PlaneOrderModel();

        planeOrderModel.setServer(Supplier.XIECHENG.name().trim());

        String orderID = basicInfoObject.getString("OrderID");

        String orderSort = basicInfoObject.getString("FlightClass");

        if ("I".equals(orderSort)) {
            planeOrderModel.setOrderSort(AbstractOrderModel.OrderSort.B);
            planeOrderModel.setOperationType(AbstractOrderModel.OperationType.D);
        } else {
            planeOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
            planeOrderModel.setOperationType(AbstractOrderModel.OperationType.B);
        }

        planeOrderModel.setOrderNum(orderID);

        planeOrderModel.setParentOrderNum(orderID);
        planeOrderModel.setOrderDate(basicInfoObject.getDate("PrintTicketTime"));
        planeOrderModel.setOrderType(PlaneOrderModel.OrderType.O);
        planeOrderModel.setSourceBookedId(basicInfoObject.getString("EmployeeID"));
        planeOrderModel.setBookedname(basicInfoObject.getString("PreEmployName"));
        planeOrderModel.setOaBillNum(basicInfoObject.getString("JourneyID"));
        planeOrderModel.setOrderNatrue(setOrderNatrue(basicInfoObject.getString("CorpPayType")));
        planeOrderModel.setProductType(setProductType(basicInfoObject.getString("PrepayType")));
        planeOrderModel.setOrderStatus(setOrderStatus(basicInfoObject.getString("OrderStatus")));
        planeOrderModel.setHappendDate(basicInfoObject.getDate("PrintTicketTime"));
        planeOrderModel.setCurrency(basicInfoObject.getString("Currency"));

        return planeOrderModel;


    }

    /**
     * Makes one copy of the sequence model for each insurance entry whose status is R, typed T
     * with status E and the initial amount. The number is rebuilt from the sequence model's number
     * with type key T. When the array has more than one entry, the 1-based position in the whole
     * array is appended, so with three entries and only the second marked R, the single copy ends
     * in T2.
     */
    private static List<PlaneOrderModel> handleRefundInsurance(PlaneOrderModel seqplaneOrderModel, JSONArray insuranceInfoArray) {

        List<PlaneOrderModel> models = new ArrayList<>();
        for (int i = 0; i < insuranceInfoArray.size(); i++) {
            JSONObject insuranceInfoObject = insuranceInfoArray.getJSONObject(i);
            String insuranceStatus = insuranceInfoObject.getString("InsuranceStatus");

            if (insuranceStatus.equals("R")) {

                try {
                    PlaneOrderModel insuranceOrderModel = (PlaneOrderModel) seqplaneOrderModel.clone();

                    String orderNum = handelOrderNum(seqplaneOrderModel.getOrderNum(), insuranceOrderModel.getTravelername(), AbstractOrderModel.OrderType.T.getKey());

                    if (insuranceInfoArray.size() > 1) {
                        insuranceOrderModel.setOrderNum(orderNum + (i + 1));
                    } else {
                        insuranceOrderModel.setOrderNum(orderNum);
                    }


                    insuranceOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                    insuranceOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);

                    insuranceOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());

                    models.add(insuranceOrderModel);
                } catch (CloneNotSupportedException e) {
                    // A failed clone is logged and only that insurance entry is skipped; the rest
                    // still produce copies.
                    logger.error("商旅集成,携程订单,handleRefundInsurance error:", e);
                }
            }
        }

        return models;
    }


    // keeps only the part after the first '-'
    private static String handelTicketNo(String ticketNo) {

        // Example: "AB-123" becomes "123" and "A-B-C" becomes "B-C"; a number with no dash is
        // returned unchanged.
        if (ticketNo.contains("-")) {
            ticketNo = ticketNo.substring(ticketNo.indexOf("-") + 1, ticketNo.length());
            return ticketNo;
        }

        return ticketNo;
    }

    // rebuilds "orderId-passenger-toCity-type" from an existing order number
    private static String handelOrderNum(String orderNum, String passengerName, String orderType) {

        String spiltFalg = "-";

        if (orderNum.contains("-")) {

            // Only parts 0 and 2 of the split are reused, with passenger and type replaced:
            // "100-Li-Beijing-O" with passenger "Wang" and type "G" gives "100-Wang-Beijing-G". An
            // input with a dash but fewer than three parts throws ArrayIndexOutOfBoundsException.
            String[] orderNumStrs = orderNum.split("-");

            String orderId = orderNumStrs[0];

            String toCityName = orderNumStrs[2];

            orderNum = orderId + spiltFalg + passengerName + spiltFalg + toCityName + spiltFalg + orderType;

            return orderNum;
        }

        return orderNum;
    }


    /**
     * Copies flight fields from every FlightInfo entry whose Sequence equals the given one, so
     * with duplicate sequences the last entry wins, and with no match the model keeps the values
     * it came with. getIntValue reads a missing Sequence as 0.
     */
    private static void setFlightInfo(int sequence, PlaneOrderModel planeOrderModel, JSONArray flightInfoArray) {

        for (int i = 0; i < flightInfoArray.size(); i++) {
            JSONObject flightInfoObject = flightInfoArray.getJSONObject(i);
            if (sequence == flightInfoObject.getIntValue("Sequence")) {
                planeOrderModel.setAirlineName(flightInfoObject.getString("AirLineName"));
                planeOrderModel.setCabinClass(flightInfoObject.getString("ClassName"));
                planeOrderModel.setCabin(flightInfoObject.getString("SubClass"));
                planeOrderModel.setFlightNo(flightInfoObject.getString("Flight"));
                planeOrderModel.setFromCityName(flightInfoObject.getString("DCityName"));
                planeOrderModel.setTakeoffPortName(flightInfoObject.getString("DPortName"));
                planeOrderModel.setToCityName(flightInfoObject.getString("ACityName"));
                planeOrderModel.setLandingPortName(flightInfoObject.getString("APortName"));
                planeOrderModel.setTakeoffTime(flightInfoObject.getDate("TakeoffTime"));
                planeOrderModel.setLandingTime(flightInfoObject.getDate("ArrivalTime"));

                String reasonDesc = flightInfoObject.getString("ClassReasonDesc");

                planeOrderModel.setOverDesc(reasonDesc);
                // Overflag is the localised yes text when ClassReasonDesc is non-empty, and the
                // localised no text when it is null or empty.
                planeOrderModel.setOverflag(StringUtils.isEmpty(reasonDesc) ? ResManager.loadKDString("否", "CTripPlaneOrderConvert_1", "fi-er-business", new Object[0]) : ResManager.loadKDString("是", "CTripPlaneOrderConvert_2", "fi-er-business", new Object[0]));
                planeOrderModel.setChooseNotMinReason(flightInfoObject.getString("ReasonDesc"));
                planeOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());

            }
        }


    }


    /**
     * Clones the given sequence model as a type G change copy with status A, replacing ticket,
     * dates, flight and reason with the change record's C-prefixed fields. The order number is
     * rebuilt from the sequence model's number with type key G. If the clone fails, the error is
     * logged and null is returned.
     */
    private static PlaneOrderModel setFlightChangeInfo(JSONObject changeInfoObject, PlaneOrderModel planeOrderModel) {
        try {
            PlaneOrderModel planeChangeOrderModel = (PlaneOrderModel) planeOrderModel.clone();

            String cTicketNO = changeInfoObject.getString("CTicketNO");
            planeChangeOrderModel.setTicketNum(cTicketNO);

            String orderNum = handelOrderNum(planeChangeOrderModel.getOrderNum(), planeChangeOrderModel.getTravelername(), AbstractOrderModel.OrderType.G.getKey());

            planeChangeOrderModel.setOrderNum(orderNum);
            planeChangeOrderModel.setOrderType(AbstractOrderModel.OrderType.G);
            planeChangeOrderModel.setOrderDate(changeInfoObject.getDate("RebookingTime"));
            planeChangeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.A);
            planeChangeOrderModel.setHappendDate(changeInfoObject.getDate("RebookingTime"));
            planeChangeOrderModel.setAirlineName(changeInfoObject.getString("CAirlineName"));
            planeChangeOrderModel.setCabinClass(changeInfoObject.getString("CClassName"));
            planeChangeOrderModel.setCabin(changeInfoObject.getString("CClass"));
            planeChangeOrderModel.setFlightNo(changeInfoObject.getString("CFlight"));
            planeChangeOrderModel.setFromCityName(changeInfoObject.getString("CDCityName"));
            planeChangeOrderModel.setTakeoffPortName(changeInfoObject.getString("CDPortName"));
            planeChangeOrderModel.setToCityName(changeInfoObject.getString("CACityName"));
            planeChangeOrderModel.setLandingPortName(changeInfoObject.getString("CAPortName"));
            planeChangeOrderModel.setTakeoffTime(changeInfoObject.getDate("CTakeOffTime"));
            planeChangeOrderModel.setLandingTime(changeInfoObject.getDate("CArrivalTime"));
            planeChangeOrderModel.setChangeReason(changeInfoObject.getString("RebookResonDesc"));

            planeChangeOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());

            return planeChangeOrderModel;
        } catch (CloneNotSupportedException e) {

            logger.error("商旅集成,携程订单,", e);

        }

        return null;
    }


    /**
     * Only the localised business-trip text maps to nature A; anything else, including null, maps
     * to B.
     */
    private static AbstractOrderModel.OrderNatrue setOrderNatrue(String orderNatrue) {
        if (ResManager.loadKDString("因公", "CTripPlaneOrderConvert_3", "fi-er-business", new Object[0]).equals(orderNatrue)) {
            return AbstractOrderModel.OrderNatrue.A;
        }

        return AbstractOrderModel.OrderNatrue.B;
    }


    /**
     * Maps supplier ticket status codes: 2, 3, 4 and 7 give A, 1 and 8 give B, 5 and 6 give C, and
     * any other code falls back to A.
     */
    private static PlaneOrderModel.TicketStatus setTicketStatus(String status) {
        switch (status) {
            case "2":
            case "3":
            case "4":
            case "7":
                return PlaneOrderModel.TicketStatus.A;
            case "1":
            case "8":
                return PlaneOrderModel.TicketStatus.B;
            case "5":
            case "6":
                return PlaneOrderModel.TicketStatus.C;
        }
        return PlaneOrderModel.TicketStatus.A;
    }


    /**
     * Maps the supplier's order status text to OrderStatus; both change-pending texts share B with
     * cancelled, and any unknown text falls back to A.
     */
    private static PlaneOrderModel.OrderStatus setOrderStatus(String orderStatus) {
        switch (orderStatus) {
            case "已成交":
                return PlaneOrderModel.OrderStatus.A;
            case "已取消":
                return PlaneOrderModel.OrderStatus.B;
            case "处理中":
                return PlaneOrderModel.OrderStatus.H;
            case "全部退票":
                return PlaneOrderModel.OrderStatus.E;
            case "部分退票":
                return PlaneOrderModel.OrderStatus.I;
            case "改签已提交":
            case "改签处理中":
                return PlaneOrderModel.OrderStatus.B;
            case "改签成功":
                return PlaneOrderModel.OrderStatus.C;
            case "改签失败":
                return PlaneOrderModel.OrderStatus.J;
            case "改签已取消":
                return PlaneOrderModel.OrderStatus.K;
        }
        return PlaneOrderModel.OrderStatus.A;
    }


    /**
     * Only the exact prepay type ACCNT maps to A, and every other value or null maps to B; convert
     * has already rejected non-ACCNT orders, so within convert this always yields A.
     */
    private static AbstractOrderModel.ProductType setProductType(String productType) {

        if ("ACCNT".equals(productType)) {

            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;

    }


    /**
     * Overwrites fields of a model supplied by the caller from one settlement record and expects
     * all four of its sections to be present. Unlike convert, nature and product type are fixed to
     * A, and the order number is left untouched; the ticket number still goes through
     * handelTicketNo.
     */
    public static void updateConvert(PlaneOrderModel planeOrderModel, JSONObject OrderSettlementList) {

        JSONObject flightOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("OrderSettlementBaseInfo");

        JSONObject flightOrderBaseInfo = OrderSettlementList.getJSONObject("OrderBaseInfo");

        JSONObject flightOrderPassenger = OrderSettlementList.getJSONObject("OrderPassengerInfo");

        JSONObject orderFlightInfo = OrderSettlementList.getJSONObject("OrderFlightInfo");

        String orderID = flightOrderSettlementBaseInfo.getString("OrderID");

        String ticketNo = flightOrderPassenger.getString("TicketNo");

        planeOrderModel.setOaBillNum(flightOrderBaseInfo.getString("JourneyID"));

        planeOrderModel.setTicketNum(handelTicketNo(ticketNo));

        planeOrderModel.setParentOrderNum(orderID);

        // The happened date taken here from the settlement CreateTime is overwritten further down
        // by the base info PrintTicketTime.
        Date happenDate = TripCommonUtil.strToDate(flightOrderSettlementBaseInfo.getString("CreateTime"), "yyyy-MM-dd HH:mm:ss.SSS");
        planeOrderModel.setHappendDate(happenDate);

        //服务商
        planeOrderModel.setServer(Supplier.XIECHENG.name());

        //订单日期
        Date orderDate = TripCommonUtil.strToDate(flightOrderBaseInfo.getString("OrderDate"), "yyyy-MM-dd HH:mm:ss.SSS");
        planeOrderModel.setOrderDate(orderDate);


        String orderSort = flightOrderBaseInfo.getString("FlightClass");

        if ("I".equals(orderSort)) {
            planeOrderModel.setOrderSort(AbstractOrderModel.OrderSort.B);
            planeOrderModel.setOperationType(AbstractOrderModel.OperationType.D);
        } else {
            planeOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
            planeOrderModel.setOperationType(AbstractOrderModel.OperationType.B);
        }

        planeOrderModel.setOrderNatrue(PlaneOrderModel.OrderNatrue.A);

        planeOrderModel.setProductType(PlaneOrderModel.ProductType.A);

        planeOrderModel.setOrderStatus(setOrderStatus(flightOrderBaseInfo.getString("OrderStatus")));

        planeOrderModel.setHappendDate(flightOrderBaseInfo.getDate("PrintTicketTime"));
        planeOrderModel.setCurrency(flightOrderBaseInfo.getString("Currency"));

        //预订人信息
        planeOrderModel.setSourceBookedId(flightOrderBaseInfo.getString("PreEmployeeID"));
        // Booker name comes from Name and traveler source id from EmployeeID, whereas convert
        // reads the booker id from EmployeeID; here the booker id comes from PreEmployeeID.
        planeOrderModel.setBookedname(flightOrderBaseInfo.getString("Name"));
        planeOrderModel.setSourcetravelerid(flightOrderBaseInfo.getString("EmployeeID"));
        String travelername = flightOrderPassenger.getString("PassengerName");
        planeOrderModel.setTravelername(travelername);
        planeOrderModel.setFlightNo(orderFlightInfo.getString("Flight"));
        planeOrderModel.setFromCityName(orderFlightInfo.getString("DCityName"));
        String toCityName = orderFlightInfo.getString("ACityName");
        planeOrderModel.setToCityName(toCityName);
        planeOrderModel.setCabin(orderFlightInfo.getString("SubClass"));
        planeOrderModel.setCabinClass(orderFlightInfo.getString("ClassName"));
        planeOrderModel.setAirlineName(orderFlightInfo.getString("AirLineName"));


        planeOrderModel.setTakeoffPortName(orderFlightInfo.getString("DPortName"));
        // The takeoff time key here is TakeOffTime, while setFlightInfo reads TakeoffTime;
        // fastjson keys are case-sensitive, so each call only finds the spelling its own source
        // uses.
        planeOrderModel.setTakeoffTime(orderFlightInfo.getDate("TakeOffTime"));
        planeOrderModel.setLandingPortName(orderFlightInfo.getString("APortName"));
        planeOrderModel.setLandingTime(orderFlightInfo.getDate("ArrivalTime"));

        planeOrderModel.setChooseNotMinReason(orderFlightInfo.getString("ReasonDesc"));


        String reasonDesc = orderFlightInfo.getString("ClassReasonDesc");

        planeOrderModel.setOverDesc(reasonDesc);
        planeOrderModel.setOverflag(StringUtils.isEmpty(reasonDesc) ? ResManager.loadKDString("否", "CTripPlaneOrderConvert_1", "fi-er-business", new Object[0]) : ResManager.loadKDString("是", "CTripPlaneOrderConvert_2", "fi-er-business", new Object[0]));


    }
}
