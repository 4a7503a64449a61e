/*
 * Turns one Ctrip hotel order JSON object into order models, one for each entry of its ClientInfo
 * array. convert returns an empty list for a null object, for an order still "未提交", and for a
 * PayType outside PAY_TYPE_LIST. Otherwise it fills one template model and clones it for each
 * traveler. A "已取消" order also yields a refund copy for each traveler, suffixed "-T1". The private
 * helpers map the supplier's Chinese texts to model enums.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 携程酒店订单
 */
public class CTripHotelOrderConvert {

    private static final Log logger = LogFactory.getLog(CTripHotelOrderConvert.class);
    /**
     * The supplier's account names used to check PayType. Orders with any other pay type are
     * skipped entirely.
     */
    public static final List<String> PAY_TYPE_LIST = Arrays.asList("公司账户", "第三方账户");

    /**
     * The status and pay type filters run before the template is filled, so rejected orders never
     * reach setOrderNatrue or the ClientInfo loop. With one traveler the row keeps the order
     * number; with several, the rows get "-1", "-2" and so on.
     */
    public static List<AbstractOrderModel> convert(JSONObject hotelObject) throws CloneNotSupportedException {

        if (hotelObject == null) {
            return new ArrayList<>();
        }
        logger.info("商旅集成,携程订单,hotelObject:" + hotelObject.toString());
        List<AbstractOrderModel> orders = new ArrayList<>(4);
        HotelOrderModel hotelOrderModel = new HotelOrderModel();


        String orderStatus = hotelObject.getString("OrderStatus");
        if ("未提交".equals(orderStatus)) {
            return orders;
        }

        hotelOrderModel.setServer(Supplier.XIECHENG.name());
        String payType = hotelObject.getString("PayType");
        if (!PAY_TYPE_LIST.contains(payType)) {
            return new ArrayList<>();
        }

        hotelOrderModel.setOrderDate(hotelObject.getDate("OrderDate"));
        hotelOrderModel.setOrderNum(hotelObject.getString("OrderID"));
        hotelOrderModel.setParentOrderNum(hotelObject.getString("OrderID"));
        hotelOrderModel.setOrderType(AbstractOrderModel.OrderType.O);


        hotelOrderModel.setHappendDate(hotelObject.getDate("OrderDate"));
        hotelOrderModel.setOrderStatus(setOrderStatus(orderStatus));
        hotelOrderModel.setOrderNatrue(setOrderNatrue(hotelObject.getString("Corp_payType")));

        hotelOrderModel.setProductType(setProductType(payType));
        hotelOrderModel.setOverDesc(hotelObject.getString("LowPriceRC_VV"));
        // IsDomestic is unboxed, so the order must carry it; domestic gives operation A and sort
        // A, otherwise E and B.
        if (hotelObject.getBoolean("IsDomestic")) {
            hotelOrderModel.setOperationType(AbstractOrderModel.OperationType.A);
            hotelOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
        } else {
            hotelOrderModel.setOperationType(AbstractOrderModel.OperationType.E);
            hotelOrderModel.setOrderSort(AbstractOrderModel.OrderSort.B);
        }
        hotelOrderModel.setOaBillNum(hotelObject.getString("JourneyNo"));
        hotelOrderModel.setSourceBookedId(hotelObject.getString("PreEmployeeID"));
        hotelOrderModel.setBookedName(hotelObject.getString("PreEmployeeName"));

        hotelOrderModel.setTravelerName(hotelObject.getString("ClientName"));

        hotelOrderModel.setCityName(hotelObject.getString("CityName"));
        hotelOrderModel.setHotelName(hotelObject.getString("HotelName"));
        hotelOrderModel.setHotelAddress(hotelObject.getString("Address"));

        // Check-in and check-out go through TripCommonUtil.convertToDate, while OrderDate is
        // parsed by fastjson's getDate.
        hotelOrderModel.setCheckinDate(TripCommonUtil.convertToDate(hotelObject.getString("StartTime")));
        hotelOrderModel.setCheckoutDate(TripCommonUtil.convertToDate(hotelObject.getString("EndTime")));
        hotelOrderModel.setRoomStyleName(hotelObject.getString("RoomName"));
        hotelOrderModel.setRoomCount(hotelObject.getIntValue("RoomQuantity"));

        hotelOrderModel.setPriceBillingType(CTripHotelUtil.dealInvoiceType(hotelObject));


        JSONArray travelers = hotelObject.getJSONArray("ClientInfo");
        int size = travelers.size();
        for (int j = 0; j < size; j++) {
            HotelOrderModel hotelTravelersOrderModel = (HotelOrderModel) hotelOrderModel.clone();
            JSONObject traveler = travelers.getJSONObject(j);
            hotelTravelersOrderModel.setSourceTravelerId(traveler.getString("EmployeeID"));
            hotelTravelersOrderModel.setTravelerName(traveler.getString("ClientName"));
            // Each traveler row's total is set from ConvertUtil.getOrderAmountInit(), so no amount
            // from the order JSON is copied into it.
            hotelTravelersOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());

            if (size > 1) {
                hotelTravelersOrderModel.setOrderNum(hotelOrderModel.getOrderNum() + "-" + (j + 1));
            }
            orders.add(hotelTravelersOrderModel);

            // Compares against the supplier's text, as setOrderStatus does.
            if (orderStatus.equals("已取消")) {
                // The refund copy keeps the cancelled status from setOrderStatus and takes type T,
                // with the current time as both order and happened date; its total is set from the
                // same initial amount.
                HotelOrderModel hotelRefundOrderModel = (HotelOrderModel) hotelTravelersOrderModel.clone();
                hotelRefundOrderModel.setOrderNum(hotelRefundOrderModel.getOrderNum() + "-T1");
                hotelRefundOrderModel.setOrderDate(new Date());
                hotelRefundOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                hotelRefundOrderModel.setHappendDate(new Date());
                hotelRefundOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());
                orders.add(hotelRefundOrderModel);
            }

        }
        return orders;
    }

    /**
     * Maps the two listed account texts to A and anything else to B. Since convert checks
     * PAY_TYPE_LIST first, payType is never null when called from there.
     */
    private static AbstractOrderModel.ProductType setProductType(String payType) {

        switch (payType) {
            case "公司账户":
            case "第三方账户":
                return AbstractOrderModel.ProductType.A;
            default:
                return AbstractOrderModel.ProductType.B;
        }
    }

    /**
     * Only "公费" gives A; Corp_payType must be present, since a switch on a null String throws
     * NullPointerException.
     */
    private static AbstractOrderModel.OrderNatrue setOrderNatrue(String corp_payType) {

        switch (corp_payType) {
            case "公费":
                return AbstractOrderModel.OrderNatrue.A;
            default:
                return AbstractOrderModel.OrderNatrue.B;
        }
    }

    /**
     * Maps the supplier's status text to the model status; any text not listed returns null.
     */
    private static HotelOrderModel.OrderStatus setOrderStatus(String orderStatus) {

        switch (orderStatus) {
            case "确认中":
                return HotelOrderModel.OrderStatus.C;
            case "已确认":
            case "已付款":
                return HotelOrderModel.OrderStatus.E;
            case "已成交":
                return HotelOrderModel.OrderStatus.G;
            case "已取消":
                return HotelOrderModel.OrderStatus.I;
        }
        return null;
    }
}
