/*
 * Car-order rules for GetOrderBillTripId that narrow a set of trip records to those fitting a car
 * order. matchCity keeps trips whose departure or arrival city equals the order's city, and
 * matchDate keeps trips whose date range holds the order's use time. Each returns a map from trip
 * pk to itself, or null when no trips are given.
 */
package kd.fi.er.business.trip.util.order.gettripid;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 根据用车订单获取行程id
 */
public class GetCarBillTripId extends GetOrderBillTripId{

    private static final Log logger = LogFactory.getLog(GetCarBillTripId.class);

    /**
     * 匹配用车城市（行程出发城市或到达城市）
     */
    @Override
    protected Object matchCity(DynamicObject bizBill, DynamicObjectCollection tripColl) {
        // A null or empty trip collection yields null, whereas trips that are given but fail to
        // match yield an empty map.
        if (tripColl == null || tripColl.size() == 0) {
            return null;
        }
        Object pk = null;
        Map<Object,Object> result = new HashMap<>();
        String cityName = fixCity(bizBill.getString("cityname"));
        for (DynamicObject trip : tripColl) {
            // A trip is kept if its from-city equals the order city, or else if its to-city does.
            // A null city keeps none. Keying by pk adds each trip once.
            if (cityName == null || !cityName.equals(getFromCityByTrip(trip))) {
                if (cityName != null && cityName.equals(getToCityByTrip(trip))) {
                    pk = trip.getPkValue();
                    result.put(pk,pk);
                }
                continue;
            }
            pk = trip.getPkValue();
            result.put(pk,pk);
        }
        // pk holds only the last match, so the log reports success when at least one trip matched.
        logger.info(String.format("商旅集成,匹配行程tripid,用车订单[oabillnum=%s, cityname=%s], 匹配城市[%s]", bizBill.getString("oabillnum"), cityName, pk == null ? "失败" : "成功"));

        return result;
    }

    /**
     * 用于匹配用车日期是否在行程范围内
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
        Date happendate = bizBill.getDate("usetime");
        // A missing use time leaves useCarDate null, which fails every trip below.
        String useCarDate = happendate != null ? date2Str(happendate) : null;
        String startDate;
        String endDate;
        for(DynamicObject trip : tripColl) {
            startDate = getStartDateByTrip(trip);
            endDate = getEndDateByTrip(trip);
            // Inclusive range check by String.compareTo on the formatted text: a trip is kept when
            // start <= useCarDate <= end, and a null or empty bound rejects it. This order follows
            // date order only when both sides share one fixed-width format.
            if (useCarDate != null && useCarDate.length() > 0 && startDate != null
                    && startDate.length() > 0 && useCarDate.compareTo(startDate) >= 0 )
            {
                if (endDate != null && endDate.length() > 0 && useCarDate.compareTo(endDate) <= 0) {
                    pk = trip.getPkValue();
                    result.put(pk,pk);
                } else {
                    logger.info(String.format("商旅集成,匹配行程tripid,用车订单[ordernum=%s, useCarDate=%s, startDate=%s, endDate=%s], 匹配日期[%s]", bizBill.getString("ordernum"), useCarDate, startDate, endDate, "失败"));
                }
            }else{
                logger.info(String.format("商旅集成,匹配行程tripid,用车订单[ordernum=%s, useCarDate=%s, startDate=%s, endDate=%s], 匹配日期[%s]", bizBill.getString("ordernum"), useCarDate, startDate, endDate, "失败"));
            }
        }
        logger.info(String.format("商旅集成,匹配行程tripid,用车订单[ordernum=%s, useCarDate=%s], 匹配日期[%s]",bizBill.getString("ordernum"), useCarDate, pk == null ? "失败" : "成功"));

        return result;
    }

    @Override
    protected String getTravelerPropName() {
        return "passeger";
    }

    @Override
    protected Object matchAllCity(DynamicObject bizBill, DynamicObjectCollection tripColl) {
        // Car orders have no all-city rule: this always returns an empty map, never null.
        return new HashMap<>();
    }
}
