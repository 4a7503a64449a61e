/*
 * Builds a meal-allowance reconciliation detail from one supplier detail JSON and its header, then
 * appends it to the caller's list. The shared fields come first from TTripCheckingCommonConvert,
 * which uses the booker's staff number as the order suffix for meal lines. The meal-specific
 * values are then written over the common ones.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 餐补对账单转为餐补对账单详情
 */
public class TTripCheckingMealConvert {

    /**
     * details and headJson must be non-null, and the common step also requires orderMoney. The
     * same list is returned after one model is appended.
     */
    public static List<AbstractCheckingBillDetailModel> convert(MealCheckingBillDetailModel mealCheckingBillDetailModel, JSONObject headJson, JSONObject details, List<AbstractCheckingBillDetailModel> detailsModelList) {
        //对账公共
        new TTripCheckingCommonConvert();
        // The order matters here: the lines below overwrite totalAmount with productClearingMoney
        // and personalFee with productRealClearingMoney. Unlike the common step, a missing
        // productRealClearingMoney stays null here instead of becoming zero. The order status is
        // always B.
        TTripCheckingCommonConvert.buildCheckingCommonData(mealCheckingBillDetailModel, details,headJson);
        //订单状态
        mealCheckingBillDetailModel.setOrderStatus(MealOrderModel.OrderStatus.B);
        //消费总额
        mealCheckingBillDetailModel.setTotalAmount(details.getBigDecimal("productClearingMoney"));
        //用餐时间
        mealCheckingBillDetailModel.setMealtime(TripCommonUtil.convertToDate(details.getString("arriveTime")));
        //用餐城市
        mealCheckingBillDetailModel.setMealcityname(details.getString("startAddress"));
        //餐补服务费
        mealCheckingBillDetailModel.setServiceFee(details.getBigDecimal("serviceFee"));
        //服务费支付方式
        mealCheckingBillDetailModel.setServiceFeePaytype(TTripPropMapping.payTypeMap().get(details.getString("serveFeePayType")));
        //自付金额
        mealCheckingBillDetailModel.setPersonalFee(details.getBigDecimal("productRealClearingMoney"));
        //商家
        mealCheckingBillDetailModel.setShopname(details.getString("serviceProvider"));
        //账期
        mealCheckingBillDetailModel.setBillPeriod(TripCommonUtil.convertToDate(headJson.getString("billPeriod")));

        // The caller's list is mutated and returned, not copied.
        detailsModelList.add(mealCheckingBillDetailModel);
        return detailsModelList;
    }
}
