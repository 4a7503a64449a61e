/*
 * Flight-order matching: the bill's fromcityname and tocityname are compared with each trip's
 * cities by exact equality after fixCity, and takeofftime is compared with each trip's date range.
 * The traveler map comes from the inherited matchTraveler reading sourcetravelerid. Each method
 * returns its own HashMap of matching trip keys for the base class to rank.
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
 * 机票匹配行程策略
 *
 */
public class GetPlaneBillTripId extends GetOrderBillTripId{
	private static final Log logger = LogFactory.getLog(GetPlaneBillTripId.class);
	/**
	 * 匹配到出发、目的地城市一个信息
	 * @param bizBill 业务单据
	 * @param tripColl 订单对应出差申请行程分录
	 * @return
	 */
	@Override
	protected Object matchCity(DynamicObject bizBill, DynamicObjectCollection tripColl) {
		if (tripColl == null || tripColl.size() == 0) {
			return null;
		}
		Map<Object, Object> result = new HashMap<>();
		Object pk = null;
		// fixCity turns a missing bill city into an empty string, so the non-null checks below
		// always pass. A trip without a city yields null and never equals it.
		String fromCityName = fixCity(bizBill.getString("fromcityname"));
		String toCityName = fixCity(bizBill.getString("tocityname"));
		for (DynamicObject trip : tripColl) {
			// A trip counts if either its departure or its arrival city equals the bill's; a trip
			// matching both is stored once under its key.
			if ((fromCityName != null) && (fromCityName.equals(getFromCityByTrip(trip)))) {
				pk = trip.getPkValue();
				result.put(pk, pk);
			} else if ((toCityName != null) && (toCityName.equals(getToCityByTrip(trip)))) {
				pk = trip.getPkValue();
				result.put(pk, pk);
			}
		}
		logger.info(String.format("商旅集成,匹配行程tripid,机票订单[oabillnum=%s, fromcityname=%s, tocityname=%s], 匹配城市[%s]",
				new Object[] { bizBill.getString("oabillnum"), fromCityName, toCityName,
					pk == null ? "失败" : "成功" }));
		return result;
	}

	/**
	 * 匹配到起飞日期
	 * @param bizBill 业务单据
	 * @param tripColl 订单对应出差申请行程分录
	 * @return
	 */
	@Override
	protected Object matchDate(DynamicObject bizBill, DynamicObjectCollection tripColl) {
		if (tripColl == null || tripColl.size() == 0) {
			return null;
		}
		Map<Object, Object> result = new HashMap<>();
		Date dtakeoffTime = bizBill.getDate("takeofftime");
		String takeoffTime = dtakeoffTime != null ? date2Str(dtakeoffTime) : null;
		for (DynamicObject trip : tripColl) {
			// A match needs the takeoff day to equal the trip start, or to fall strictly after the
			// start and before the end. For a trip spanning days 1 to 10, days 1 and 5 match but
			// day 10 does not.
			if ((takeoffTime != null) && (takeoffTime.equals(getStartDateByTrip(trip)))) {
				Object pk = trip.getPkValue();
				result.put(pk, pk);
			} else if ((takeoffTime != null) && (takeoffTime.compareTo(getStartDateByTrip(trip)) > 0)
					&& (takeoffTime.compareTo(getEndDateByTrip(trip)) < 0)) {
				Object pk = trip.getPkValue();
				result.put(pk, pk);
			}
		}
		return result;
	}

	/**
	 * 匹配到出发、目的地城市都信息
	 * @param bizBill 业务单据
	 * @param tripColl 订单对应出差申请行程分录
	 * @return
	 */
	@Override
	protected Object matchAllCity(DynamicObject bizBill, DynamicObjectCollection tripColl) {
		if (tripColl == null || tripColl.size() == 0) {
			return null;
		}
		Map<Object, Object> result = new HashMap<>();
		Object pk = null;
		String fromCityName = this.fixCity(bizBill.getString("fromcityname"));
		String toCityName = this.fixCity(bizBill.getString("tocityname"));
		for (DynamicObject trip : tripColl) {
			// Both cities must be equal on the same trip.
			if ((fromCityName != null) && (fromCityName.equals(getFromCityByTrip(trip))) && (toCityName != null)
					&& (toCityName.equals(getToCityByTrip(trip)))) {
				pk = trip.getPkValue();
				result.put(pk, pk);
				// Stopping at the first hit leaves at most one key, the first trip in tripColl
				// order, so ranking among several full-city trips never happens here.
				break;
			}
		}
		logger.info(String.format("商旅集成,匹配行程tripid,机票订单[oabillnum=%s, fromcityname=%s, tocityname=%s], 匹配全城市[%s]",
				new Object[] { bizBill.getString("oabillnum"), fromCityName, toCityName,
					pk == null ? "失败" : "成功" }));
		return result;
	}
}
