/*
 * Turns one Ctrip settlement detail JSON object into car checking bill detail models for the trip
 * integration. The public converter reads SettlementBaseInfo first and stops early unless
 * ProductType is 4. Otherwise it pulls order, corporate and ride data from OrderDetail into one
 * VehicleCheckingBillDetailModel. The amounts depend on SelType: the M case sums the fee fields,
 * and every other case uses PostServiceFee alone. The private helper maps SelType onto the model's
 * product type.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class CTripCarCheckingDetailConvert {
    /*
        ServiceFee 服务费 : ServerFee 服务费 + PostServiceFee 打车邮寄服务费 + ExpressFee 邮寄费用
        PenaltyFee 违约金额

        CarValueAddFee:加价金额
        CarAddTaxAmount:通用加价税费
        ==========================
        M: TotalAmount 应付 = RealAmountHasPost 实付(含邮寄费用)
           DealAmount = Amount + CarValueAddFee + CarAddTaxAmount + PenaltyFee + ServerFee + ExpressFee + PostServiceFee
        其他: TotalAmount = ServiceFee = DealAmount = PostServiceFee
     */
    public static List<VehicleCheckingBillDetailModel> convert(JSONObject settlementInfoDetailObject) {
        // The list is returned on the early exit too, so callers get an empty list rather than
        // null for non-car records; at most one model is ever added.
        List<VehicleCheckingBillDetailModel> detailsList = new ArrayList<>(4);
        VehicleCheckingBillDetailModel vehicleCheckingBillDetailModel = new VehicleCheckingBillDetailModel();
        JSONObject settlementBaseInfo = settlementInfoDetailObject.getJSONObject("SettlementBaseInfo");
        // getIntValue yields 0 when ProductType is absent, so such records also take the early
        // return below.
        int productType = settlementBaseInfo.getIntValue("ProductType");
        if (productType != 4) {
            return detailsList;
        }
        // OrderDetail and its OrderBaseInfo, CorpInfo and QuickProductInfo objects are read
        // without null checks, so the payload must carry all of them.
        JSONObject carOrderInfo = settlementInfoDetailObject.getJSONObject("OrderDetail");
        JSONObject carOrderBaseInfo = carOrderInfo.getJSONObject("OrderBaseInfo");
        JSONObject carOrderCorpInfo = carOrderInfo.getJSONObject("CorpInfo");
        JSONObject carOrderQuickProductInfo = carOrderInfo.getJSONObject("QuickProductInfo");
        vehicleCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());
        vehicleCheckingBillDetailModel.setAccountID(carOrderCorpInfo.getIntValue("AccountId"));
        //行程OA单号
        vehicleCheckingBillDetailModel.setOaBillNum(carOrderBaseInfo.getString("CorpTravelEndorsementId"));
        vehicleCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.C);
        //获取订单状态
        vehicleCheckingBillDetailModel.setOrderstatus(carOrderBaseInfo.getString("OrderStatus"));
        //明细中的交易日期
        String createTimeStr = settlementBaseInfo.getString("CreateTime");
        // Settlement and order timestamps are parsed with a seconds pattern, while the ride times
        // below use a pattern with milliseconds, so each field must keep its own format.
        Date createTime = TripCommonUtil.strToDate(createTimeStr, "yyyy-MM-dd HH:mm:ss");
        String orderDateStr = carOrderBaseInfo.getString("OrderDate");
        Date orderDate = TripCommonUtil.strToDate(orderDateStr, "yyyy-MM-dd HH:mm:ss");
        vehicleCheckingBillDetailModel.setHappendDate(createTime);
        vehicleCheckingBillDetailModel.setOrderDate(orderDate);
        vehicleCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        vehicleCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
        vehicleCheckingBillDetailModel.setOrderNum(carOrderBaseInfo.getString("OrderID"));
        // The parent number is the same OrderID, so each detail is its own parent.
        vehicleCheckingBillDetailModel.setParentordernum(carOrderBaseInfo.getString("OrderID"));
        vehicleCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.O);
        // SelType drives both the product type here and the amount branch below.
        vehicleCheckingBillDetailModel.setProductType(setCarProductType(settlementBaseInfo.getString("SelType")));
        vehicleCheckingBillDetailModel.setBatchno(settlementBaseInfo.getString("BatchNo"));
        vehicleCheckingBillDetailModel.setSubBatchno(settlementBaseInfo.getString("SubAccCheckBatchNo"));
        vehicleCheckingBillDetailModel.setSourceBookedId(carOrderBaseInfo.getString("PreEmployeeID"));
        vehicleCheckingBillDetailModel.setCityName(carOrderQuickProductInfo.getString("DepartureCityName"));
        vehicleCheckingBillDetailModel.setDepartAddress(carOrderQuickProductInfo.getString("DepartureAddressDetail"));
        vehicleCheckingBillDetailModel.setArriveAddress(carOrderQuickProductInfo.getString("ArrivalAddressDetail"));
        String serviceBeginTimeStr = carOrderQuickProductInfo.getString("ServiceBeginTime");
        String serviceEndTimeStr = carOrderQuickProductInfo.getString("ServiceEndTime");
        String useTimeStr = carOrderQuickProductInfo.getString("UseTime");
        Date serviceBeginTime = TripCommonUtil.strToDate(serviceBeginTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
        Date serviceEndTime = TripCommonUtil.strToDate(serviceEndTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
        Date useTime = TripCommonUtil.strToDate(useTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
        vehicleCheckingBillDetailModel.setServiceBeginTime(serviceBeginTime);
        vehicleCheckingBillDetailModel.setServiceEndTime(serviceEndTime);
        vehicleCheckingBillDetailModel.setUseTime(useTime);
        // This replaces the OA bill number set earlier from CorpTravelEndorsementId, so the model
        // keeps CorpInfo's JouneryId.
        vehicleCheckingBillDetailModel.setOaBillNum(carOrderCorpInfo.getString("JouneryId"));
        vehicleCheckingBillDetailModel.setBookedname(carOrderBaseInfo.getString("UserName"));
        vehicleCheckingBillDetailModel.setPassegerName(carOrderBaseInfo.getString("UserName"));
        // RealAmountHasPost is used only in the M branch. Every fee field read below must be
        // present, because getBigDecimal returns null for a missing key and the following add or
        // setScale call would then throw.
        BigDecimal amount = settlementBaseInfo.getBigDecimal("RealAmountHasPost");
        // Example for SelType M: Amount 30, CarValueAddFee 2, CarAddTaxAmount 0.12, PenaltyFee 0,
        // ServerFee 1.5, ExpressFee 0 and PostServiceFee 0.5 give a deal amount of 34.12. The
        // service fee is 2.0, which is not rescaled. The total is RealAmountHasPost rounded half
        // up to two places, so 34.125 becomes 34.13.
        if ("M".equals(settlementBaseInfo.getString("SelType"))) {
            //M公司账户 ，TotalAmount 应付 = RealAmountHasPost
            vehicleCheckingBillDetailModel.setTotalAmount(amount.setScale(2, BigDecimal.ROUND_HALF_UP));
            vehicleCheckingBillDetailModel.setServiceFee(settlementBaseInfo.getBigDecimal("ServerFee").add(settlementBaseInfo.getBigDecimal("PostServiceFee")).add(settlementBaseInfo.getBigDecimal("ExpressFee")));
            //实际总价
            vehicleCheckingBillDetailModel.setDealAmount(settlementBaseInfo.getBigDecimal("Amount").add(settlementBaseInfo.getBigDecimal("CarValueAddFee")).add(settlementBaseInfo.getBigDecimal("CarAddTaxAmount")).add(settlementBaseInfo.getBigDecimal("PenaltyFee")).add(settlementBaseInfo.getBigDecimal("ServerFee")).add(settlementBaseInfo.getBigDecimal("ExpressFee")).add(settlementBaseInfo.getBigDecimal("PostServiceFee")).setScale(2, BigDecimal.ROUND_HALF_UP));
        } else {
            //非M ，TotalAmount 应付 = PostServiceFee
            vehicleCheckingBillDetailModel.setTotalAmount(settlementBaseInfo.getBigDecimal("PostServiceFee").setScale(2, BigDecimal.ROUND_HALF_UP));
            // Outside M, the total, service fee and deal amount all equal PostServiceFee at two
            // decimals, so a PostServiceFee of 3.456 sets all three to 3.46.
            vehicleCheckingBillDetailModel.setServiceFee(settlementBaseInfo.getBigDecimal("PostServiceFee").setScale(2, BigDecimal.ROUND_HALF_UP));
            vehicleCheckingBillDetailModel.setDealAmount(settlementBaseInfo.getBigDecimal("PostServiceFee").setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        vehicleCheckingBillDetailModel.setDistance(carOrderQuickProductInfo.getString("NormalDistance"));

        detailsList.add(vehicleCheckingBillDetailModel);
        return detailsList;
    }

    /**
     * Maps SelType M to ProductType.A and any other value, null included, to ProductType.B;
     * calling equals on the literal keeps a null key from throwing.
     */
    private static AbstractOrderModel.ProductType setCarProductType(String productTypeKey) {
        if ("M".equals(productTypeKey)) {
            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;
    }
}
