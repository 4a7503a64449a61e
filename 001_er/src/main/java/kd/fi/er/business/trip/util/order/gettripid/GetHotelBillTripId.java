/*
 * Hotel-order rules for GetOrderBillTripId that narrow a set of trip records to those fitting a
 * hotel order. matchCity keeps trips whose arrival city equals the order's city, and matchDate
 * keeps trips whose date range holds the check-in date. Both return a map from trip pk to itself,
 * or null when no trips are given.
 */
package kd.fi.er.business.trip.util.order.gettripid;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 根据酒店订单获取行程id
 */
public class GetHotelBillTripId extends GetOrderBillTripId {

    private static final Log logger = LogFactory.getLog(GetHotelBillTripId.class);

    /**
     * 匹配入住城市
     */
    @Override
    protected Object matchCity(DynamicObject bizBill, DynamicObjectCollection tripColl) {
        if (tripColl == null || tripColl.size() == 0) {
            return null;
        }
        Object pk = null;
        Map<Object,Object> result = new HashMap<>();
        String cityName = fixCity(bizBill.getString("cityname"));
        for (DynamicObject trip : tripColl) {
            // Only the destination city counts, unlike the car rule, which also accepts the
            // departure city. A null city matches nothing.
            if (cityName != null && cityName.equals(getToCityByTrip(trip))) {
                pk = trip.getPkValue();
                result.put(pk,pk);
            }
        }
        // Success is judged by pk, which keeps only the last matched trip, and the result words
        // come from localized resource strings.
        logger.info(String.format("酒店订单[oabillnum=%s, cityname=%s], 匹配城市[%s]", bizBill.getString("oabillnum"), cityName, pk == null ? ResManager.loadKDString("失败", "GetHotelBillTripId_0", "fi-er-business", new Object[0]) : ResManager.loadKDString("成功", "GetHotelBillTripId_1", "fi-er-business", new Object[0])));

        return result;
    }

    /**
     * 用于匹配入住日期是否在行程范围内
     * @param bizBill 业务单据
     * @param tripColl 公司商旅行程单据
     */
    @Override
    protected Object matchDate(DynamicObject bizBill, DynamicObjectCollection tripColl) {
        if(tripColl == null || tripColl.size() == 0) {
            return null;
        }

        Object pk = null;
        Map<Object,Object> result = new HashMap<>();
        Date dcheckinDate = bizBill.getDate("checkindate");
        // Without a check-in date, checkinDate stays null and every trip fails below.
        String checkinDate = dcheckinDate != null ? date2Str(dcheckinDate) : null;
        String startDate;
        String endDate;
        for(DynamicObject trip : tripColl) {
            startDate = getStartDateByTrip(trip);
            endDate = getEndDateByTrip(trip);
            // Same inclusive string comparison as the car rule: a trip is kept when start <=
            // checkinDate <= end, so a check-in that equals the end text still matches. A null or
            // empty bound rejects the trip.
            if (checkinDate != null && checkinDate.length() > 0 && startDate != null
                    && startDate.length() > 0 && checkinDate.compareTo(startDate) >= 0)
            {
                if (endDate != null && endDate.length() > 0 && checkinDate.compareTo(endDate) <= 0)
                {
                    pk = trip.getPkValue();
                    result.put(pk,pk);
                }else{
                    logger.info(String.format("商旅集成,匹配行程tripid,酒店订单[oabillnum=%s, checkindate=%s, startDate=%s, endDate=%s], 匹配日期[%s]", bizBill.getString("oabillnum"), checkinDate, startDate, endDate, "失败"));
                }
            } else {
                logger.info(String.format("商旅集成,匹配行程tripid,酒店订单[oabillnum=%s, checkindate=%s, startDate=%s, endDate=%s], 匹配日期[%s]", bizBill.getString("oabillnum"), checkinDate, startDate, endDate, "失败"));
            }
        }
        logger.info(String.format("商旅集成,匹配行程tripid,酒店订单[oabillnum=%s, checkindate=%s], 匹配日期[%s]",bizBill.getString("oabillnum"), checkinDate, pk == null ? "失败" : "成功"));

        // An empty map means trips were given but none covered the check-in date.
        return result;
    }

    @Override
    protected Object matchAllCity(DynamicObject bizBill, DynamicObjectCollection tripColl) {
        // Hotel orders have no all-city rule: this always returns an empty map, never null.
        return new HashMap<>();
    }
}
