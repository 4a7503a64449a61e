/*
 * Converts one raw Ctrip car order JSON object into a list holding one VehicleOrderModel for the
 * trip integration. convert logs the payload, then returns an empty list when BasicInfo is
 * missing, PaymentType is not ACCNT, or OrderStatus is not the key of OrderStatus.G. Otherwise it
 * fills one model from BasicInfo, PassengerInfo and OrderProduct. Small private helpers map
 * PaymentType, FeeType and the quick-control list onto model values.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 商旅集成，携程用车订单
 */
public class CTripCarOrderConvert {

    private static final Log logger = LogFactory.getLog(CTripCarOrderConvert.class);
    // 月结支付方式
    private static String ACCNT = "ACCNT";

    /**
     * 车订单转换
     *
     * @param carObj 车订单数据，来自携程的原始数据
     */
    public static List<AbstractOrderModel> convert(JSONObject carObj) throws CloneNotSupportedException {
        logger.info("商旅集成,携程订单,carObj:" + carObj.toString());
        // Every early exit returns a fresh empty list, so a caller never sees null, and the partly
        // filled model is dropped.
        List<AbstractOrderModel> carList = new ArrayList<>(4);
        VehicleOrderModel orderModel = new VehicleOrderModel();
        JSONObject basicInfo = carObj.getJSONObject("BasicInfo");
        if (basicInfo == null) {
            return new ArrayList<>();
        }
        // 订单号
        orderModel.setOrderNum(basicInfo.getString("OrderId"));
        // 主订单号
        orderModel.setParentOrderNum(basicInfo.getString("OrderId"));
        // 订单日期
        orderModel.setOrderDate(basicInfo.getDate("CreateTime"));
        // 服务商
        orderModel.setServer(Supplier.XIECHENG.name());
        // 小订单S/大订单O，携程都是大订单O
        orderModel.setOrderType(AbstractOrderModel.OrderType.O);
        // 行程OA单号
        orderModel.setOaBillNum(basicInfo.getString("JouneryID"));
        // A实时B预订
        orderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
        // 订单性质（是否审批单）
        orderModel.setOrderNatrue(setOrderNatrue(basicInfo.getString("FeeType")));
        // 服务模式PaymentType（值为ACCNT才是月结，其他状态都是实时）
        if (!ACCNT.equals(basicInfo.getString("PaymentType"))) {
            return new ArrayList<>();
        }
        // 仅订单状态为G的订单允许拉取
        String orderStatus = basicInfo.getString("OrderStatus");
        logger.info("商旅集成,携程订单,订单状态：" + orderStatus);
        // The status is compared by its key string; calling equals on the enum key sends a null
        // status to the empty return instead of throwing.
        if (!VehicleOrderModel.OrderStatus.G.getKey().equals(orderStatus)) {
            return new ArrayList<>();
        }
        // 服务费类型
        orderModel.setProductType(setProductType(basicInfo.getString("PaymentType")));
        // 预定人
        orderModel.setBooknum(basicInfo.getString("PreEmployeeID"));
        // The pre-booker's employee ID fills both the book number and the source booked ID.
        orderModel.setSourceBookedId(basicInfo.getString("PreEmployeeID"));
        orderModel.setBookedname(basicInfo.getString("PreEmployeeName"));

        JSONArray paymentInfoList = carObj.getJSONArray("PaymentInfoList");
        // The happen date and a zero deal amount are set only when PaymentInfoList exists, even if
        // that list is empty; when it is absent, neither is set here.
        if (paymentInfoList != null) {
            orderModel.setHappendDate(basicInfo.getDate("CreateTime"));
            // 整单的发生金额，设置为0
            orderModel.setDealAmount(BigDecimal.ZERO);
        }
        // 操作类型
        orderModel.setOperationType(AbstractOrderModel.OperationType.C);
        // 订单状态
        orderModel.setOrderStatus(ConvertUtil.getEnum(orderStatus, VehicleOrderModel.OrderStatus.class));
        // 订单付款状态
        orderModel.setPaymentStatus(ConvertUtil.getEnum(basicInfo.getString("PaymentStatus"), VehicleOrderModel.PaymentStatus.class));
        // 订单金额初始值
        orderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());
        // 服务费设置为0
        orderModel.setServiceFee(BigDecimal.ZERO);
        // The passenger ID comes from BasicInfo's EmployeeId, but the name comes from
        // PassengerInfo, which must be present or getString is called on null.
        orderModel.setPasseger(basicInfo.getString("EmployeeId"));
        orderModel.setPassegername(carObj.getJSONObject("PassengerInfo").getString("PassengerName"));

        // OrderProduct and its DepartAddress, ArriveAddress, Vendor and Vehicle objects are
        // dereferenced without null checks, so all of them must be in the payload; the city is
        // taken from the departure address.
        JSONObject orderProduct = carObj.getJSONObject("OrderProduct");
        //用车时间
        orderModel.setUseTime(TripCommonUtil.convertToDate(orderProduct.getString("UseTime")));
        //出发地
        orderModel.setDepartAddress(orderProduct.getJSONObject("DepartAddress").getString("Address"));
        //目的地
        orderModel.setArriveAddress(orderProduct.getJSONObject("ArriveAddress").getString("Address"));
        //服务商
        orderModel.setVendorName(orderProduct.getJSONObject("Vendor").getString("VendorName"));
        //用车类型
        orderModel.setVehicleType(ConvertUtil.getEnum(orderProduct.getJSONObject("Vehicle").getString("VehicleId"), VehicleOrderModel.VehicleType.class));
        //城市
        orderModel.setCityName(orderProduct.getJSONObject("DepartAddress").getString("CityName"));

        // A missing control list leaves the control type null, and an empty list gives an empty
        // string.
        orderModel.setCarControlType(getCarControlType(orderProduct.getJSONArray("CarQuickControlList")));
        //计费里程
        orderModel.setDistance(orderProduct.getString("NormalDistance"));
        carList.add(orderModel);
        return carList;
    }

    /**
     * Joins each element's CarControlType with hyphens: two entries A and B build A-B-, and the
     * trailing hyphen is cut to give A-B. Each element must be a JSON object or the cast fails.
     */
    private static String getCarControlType(JSONArray jsonArray) {
        if (jsonArray != null) {
            StringBuilder sb = new StringBuilder();
            Iterator<Object> iterator = jsonArray.iterator();
            while (iterator.hasNext()) {
                JSONObject next = (JSONObject) iterator.next();
                sb.append(next.getString("CarControlType"));
                sb.append('-');
            }
            if (sb.length() == 0) {
                return "";
            }
            return sb.substring(0, sb.length() - 1);
        }
        return null;
    }

    /**
     * Maps ACCNT to ProductType.A and anything else to B. Because convert calls it only after the
     * ACCNT filter, orders from convert always get A.
     */
    private static AbstractOrderModel.ProductType setProductType(String productType) {
        if ("ACCNT".equals(productType)) {
            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;
    }

    /**
     * FeeType C maps to OrderNatrue.A; any other value, null included, maps to B.
     */
    private static AbstractOrderModel.OrderNatrue setOrderNatrue(String orderNatrue) {
        if ("C".equals(orderNatrue)) {
            return AbstractOrderModel.OrderNatrue.A;
        }
        return AbstractOrderModel.OrderNatrue.B;
    }

}
