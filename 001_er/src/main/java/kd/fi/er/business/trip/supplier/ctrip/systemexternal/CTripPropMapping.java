/*
 * Maps train settlement fields from the supplier to system enums and status codes: the settlement
 * type picks the product type, the detail type picks the order type, and ctripTrainOrderStatusMap
 * gives the order status for each detail type.
 */
package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.model.AbstractOrderModel;

/**
 * 携程火车票结算数据与系统枚举的对应
 * 结算类型与用车结算一致："M" 为公司月结，其余为个人现付；明细类型与机票结算一致按出票、改签、退票区分
 */
public class CTripPropMapping {

    private static final String MONTHLY_SETTLEMENT = "M";

    private static final String TICKET = "出票";
    private static final String REBOOK = "改签";
    private static final String REFUND = "退票";

    private CTripPropMapping() {
    }

    /**
     * 结算类型 -> 结算类型枚举
     */
    public static AbstractOrderModel.ProductType setProductType(String settlementType) {
        // The comparison is exact and case sensitive, so null, "m" or any other value gives B.
        if (MONTHLY_SETTLEMENT.equals(settlementType)) {
            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;
    }

    /**
     * 明细类型 -> 订单类型，其余为原始单
     */
    public static AbstractOrderModel.OrderType setOrderType(String detailType) {
        // Null, unknown and 出票 detail types all fall through to O.
        if (REBOOK.equals(detailType)) {
            return AbstractOrderModel.OrderType.G;
        }
        if (REFUND.equals(detailType)) {
            return AbstractOrderModel.OrderType.T;
        }
        return AbstractOrderModel.OrderType.O;
    }

    /**
     * 明细类型 -> 火车票订单状态(1 已出票, 2 已改签, 3 已退票)
     */
    public static Map<String, String> ctripTrainOrderStatusMap() {
        // A new map is built on every call, so a caller can change it without affecting other
        // callers; a detail type outside the three keys looks up null.
        Map<String, String> orderStatusMap = new HashMap<>(3);
        orderStatusMap.put(TICKET, "1");
        orderStatusMap.put(REBOOK, "2");
        orderStatusMap.put(REFUND, "3");
        return orderStatusMap;
    }
}
