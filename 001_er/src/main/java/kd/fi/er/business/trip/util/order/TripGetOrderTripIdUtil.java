/*
 * Chooses a trip-matching strategy by order entity id and uses it to find the trip entry an order
 * belongs to. Entity ids that have no strategy get the first trip entry.
 */
package kd.fi.er.business.trip.util.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.util.order.gettripid.GetCarBillTripId;
import kd.fi.er.business.trip.util.order.gettripid.GetHotelBillTripId;
import kd.fi.er.business.trip.util.order.gettripid.GetOrderBillTripId;
import kd.fi.er.business.trip.util.order.gettripid.GetPlaneBillTripId;
import kd.fi.er.business.trip.util.order.gettripid.GetTrainBillTripId;

/**
 * 按订单类型选择行程匹配策略，取订单对应的出差申请单行程id
 */
public class TripGetOrderTripIdUtil {

    private TripGetOrderTripIdUtil() {
    }

    /**
     * @param orderFormId 订单实体标识
     * @param order       订单
     * @param tripEntry   出差申请单行程分录
     * @return 行程id，没有行程时为 null；没有匹配策略的订单取第一个行程
     */
    public static Object getOrderTripId(String orderFormId, DynamicObject order, DynamicObjectCollection tripEntry) {
        // A new strategy object is built on each call.
        GetOrderBillTripId strategy = getStrategy(orderFormId);
        if (strategy != null) {
            // The strategy's answer is returned even when it is null; the first-entry fallback
            // applies only when no strategy exists.
            return strategy.match(order, tripEntry);
        }
        if (tripEntry == null || tripEntry.isEmpty()) {
            return null;
        }
        return tripEntry.get(0).getPkValue();
    }

    private static GetOrderBillTripId getStrategy(String orderFormId) {
        // A null orderFormId makes the string switch throw NullPointerException.
        switch (orderFormId) {
            case "er_planebill":
                return new GetPlaneBillTripId();
            case "er_hotelbill":
                return new GetHotelBillTripId();
            case "er_vehiclebill":
                return new GetCarBillTripId();
            case "er_trainbill":
                return new GetTrainBillTripId();
            default:
                return null;
        }
    }
}
