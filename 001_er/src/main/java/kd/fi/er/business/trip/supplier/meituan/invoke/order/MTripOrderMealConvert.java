/*
 * Maps one MeiTuan order, given as its list entry plus its detail data, onto a MealOrderModel
 * tagged with the MEITUAN supplier. Dates, order number, pay status, amounts, city and application
 * number come from the list entry, while booker, shop, payment type, business or personal nature
 * and over-limit reason come from the detail's orderBaseInfo, staffInfo, payInfo and controlInfo.
 * Private helpers compute the amounts and translate MeiTuan codes into the model's enums.
 */
package kd.fi.er.business.trip.supplier.meituan.invoke.order;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class MTripOrderMealConvert {


    // 转换数据
    public static MealOrderModel convert(JSONObject billStructrueInfo, JSONObject billDetailInfo) {
        MealOrderModel mealOrderModel = new MealOrderModel();

        // All four sub-objects are dereferenced below without null checks, so the detail has to
        // carry each of them.
        JSONObject orderBaseInfo = billDetailInfo.getJSONObject("orderBaseInfo");
        JSONObject staffInfo = billDetailInfo.getJSONObject("staffInfo");
        JSONObject controlInfo = billDetailInfo.getJSONObject("controlInfo");
        JSONObject payInfo = billDetailInfo.getJSONObject("payInfo");

        // Order number and parent order number are both the sqtBizOrderId, and order date and meal
        // time both take orderTime while the happened date takes payTime; bizOrPersonal and
        // payType count as 0 when their key is absent.
        mealOrderModel.setServer(Supplier.MEITUAN.name());
        //订单日期
        mealOrderModel.setOrderDate(TripCommonUtil.convertToDate(billStructrueInfo.getString("orderTime")));
        //订单号 ->商企通订单
        mealOrderModel.setOrderNum(billStructrueInfo.getString("sqtBizOrderId"));
        //父订单号
        mealOrderModel.setParentOrderNum(billStructrueInfo.getString("sqtBizOrderId"));
        //订单类型
        mealOrderModel.setOrderType(AbstractOrderModel.OrderType.O);
        //操作类别
        mealOrderModel.setOperationType(AbstractOrderModel.OperationType.H);

        //订单性质(商务/因私)
        mealOrderModel.setOrderNatrue(setOrderNatrue(!orderBaseInfo.containsKey("bizOrPersonal") ?
                Integer.valueOf(0) : orderBaseInfo.getInteger("bizOrPersonal")));
        //发生日期->支付时间
        mealOrderModel.setHappendDate(TripCommonUtil.convertToDate(billStructrueInfo.getString("payTime")));
        //预订人企业内部编码ID
        mealOrderModel.setSourceBookedId(staffInfo.getString("staffEntNum"));
        //预订人
        mealOrderModel.setBookedname(staffInfo.getString("staffName"));
        //申请单号
        mealOrderModel.setOaBillNum(billStructrueInfo.getString("outerApplyNo"));

        //订单状态（支付状态）
        mealOrderModel.setOrderStatus(setOrderStatus(billStructrueInfo.getInteger("payStatus")));

        //消费方式
        mealOrderModel.setProductType(setProductType(!payInfo.containsKey("payType") ?
                Integer.valueOf(0) : payInfo.getInteger("payType")));


        //订单总金额
        mealOrderModel.setTotalAmount(calculateTotalAmount(billStructrueInfo));
        //就餐日期
        mealOrderModel.setMealtime(TripCommonUtil.convertToDate(billStructrueInfo.getString("orderTime")));

        //就餐城市
        mealOrderModel.setMealcityname(billStructrueInfo.getString("expenseCity"));

        //服务费
        mealOrderModel.setServiceFee(calculateServiceFee(billStructrueInfo));

        //个人支付金额
        mealOrderModel.setPersonalFee(billStructrueInfo.getBigDecimal("staffPayAmount"));

        //就餐商家名称
        mealOrderModel.setShopname(orderBaseInfo.getString("shopName"));
        //就餐商家地址
        mealOrderModel.setShopaddress(orderBaseInfo.getString("shopAddress"));

        //订单超标原因
        if(controlInfo.containsKey("applyQuotaExceedLimitInfo") && null != controlInfo.getJSONObject("applyQuotaExceedLimitInfo")){
            // The over-limit reason is set only when applyQuotaExceedLimitInfo is present and
            // non-null; otherwise overdesc is left unset.
            String overdesc = controlInfo.getJSONObject("applyQuotaExceedLimitInfo").getString("reason");
            mealOrderModel.setOverdesc(overdesc);
        }
        return mealOrderModel;
    }

    /**
     * 计算订单总金额（企业实际支付金额）
     */
    private static BigDecimal calculateTotalAmount(JSONObject billStructrueInfo) {

        // Each missing amount counts as zero, so an entry with none of these fields gives a total
        // of 0.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal entPayAmount = billStructrueInfo.getBigDecimal("entPayAmount") == null ? BigDecimal.ZERO : billStructrueInfo.getBigDecimal("entPayAmount");
        BigDecimal entRefundAmount = billStructrueInfo.getBigDecimal("entRefundAmount") == null ? BigDecimal.ZERO : billStructrueInfo.getBigDecimal("entRefundAmount");
        BigDecimal staffRefundAmount = billStructrueInfo.getBigDecimal("staffRefundAmount") == null ? BigDecimal.ZERO : billStructrueInfo.getBigDecimal("staffRefundAmount");
        //实时退服务费加进去
        BigDecimal realtimeServiceFee = billStructrueInfo.getBigDecimal("realtimeServiceFee") == null ? BigDecimal.ZERO : billStructrueInfo.getBigDecimal("realtimeServiceFee");
        //退款后部分订单服务费加上去
        BigDecimal afterServiceFeePayAmount = billStructrueInfo.getBigDecimal("afterServiceFeePayAmount") == null ? BigDecimal.ZERO : billStructrueInfo.getBigDecimal("afterServiceFeePayAmount");

        // Total is entPayAmount minus entRefundAmount plus staffRefundAmount plus both service
        // fees, e.g. 100 - 20 + 5 + 3 + 2 = 90.
        totalAmount = totalAmount.add(entPayAmount).subtract(entRefundAmount).add(staffRefundAmount).add(realtimeServiceFee).add(afterServiceFeePayAmount);

        return totalAmount;
    }

    /**
     * 手续费=实时退服务费+退款后部分订单服务费
     *
     * @param billStructrueInfo
     * @return
     */
    private static BigDecimal calculateServiceFee(JSONObject billStructrueInfo) {

        BigDecimal serviceFee = BigDecimal.ZERO;

        // These two locals hold realtimeServiceFee and afterServiceFeePayAmount, missing values
        // counting as zero.
        BigDecimal entPayAmount = billStructrueInfo.getBigDecimal("realtimeServiceFee") == null ? BigDecimal.ZERO : billStructrueInfo.getBigDecimal("realtimeServiceFee");
        BigDecimal entRefundAmount = billStructrueInfo.getBigDecimal("afterServiceFeePayAmount") == null ? BigDecimal.ZERO : billStructrueInfo.getBigDecimal("afterServiceFeePayAmount");

        // For example fees of 3 and 2 give a service fee of 5, the same two amounts already
        // included in the total amount.
        serviceFee = serviceFee.add(entPayAmount).add(entRefundAmount);

        return serviceFee;
    }

    /**
     * 设置订单性质
     *
     * @param bizOrPersonal
     * @return
     */
    private static AbstractOrderModel.OrderNatrue setOrderNatrue(Integer bizOrPersonal) {

        // Null or 0 means A; every other value, not only 1, gives B.
        if (null == bizOrPersonal) {
            return AbstractOrderModel.OrderNatrue.A;
        }

        switch (bizOrPersonal) {
            case 0:
                return AbstractOrderModel.OrderNatrue.A;
            default:
                return AbstractOrderModel.OrderNatrue.B;
        }
    }

    /**
     * 订单状态（美团支付状态）
     *
     * @param payStatus
     * @return
     */
    private static MealOrderModel.OrderStatus setOrderStatus(Integer payStatus) {

        // Only codes 20, 31 and 32 map to a status; any other code leaves the model's order status
        // null.
        switch (payStatus) {
            case 20:
                //已支付
                return MealOrderModel.OrderStatus.B;
            case 31:
                //已取消(无责退款)
                return MealOrderModel.OrderStatus.C;
            case 32:
                //已取消（有责退款）
                return MealOrderModel.OrderStatus.D;
            default:
                //其他支付状态不设置订单状态
                return null;
        }
    }

    /**
     * 设置消费方式
     *
     * @param payType
     * @return
     */
    private static AbstractOrderModel.ProductType setProductType(Integer payType) {

        // Only payType 20 yields B; 10, 50, the 0 used for a missing key and every other value
        // yield A.
        switch (payType) {
            case 10:
                return AbstractOrderModel.ProductType.A;
            case 20:
                return AbstractOrderModel.ProductType.B;
            case 50:
                return AbstractOrderModel.ProductType.A;
            default:
                return AbstractOrderModel.ProductType.A;
        }
    }
}
