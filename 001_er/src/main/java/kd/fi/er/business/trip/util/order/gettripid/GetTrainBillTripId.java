/*
 * Train-order matching: departcity and arrivecity stand for the bill's cities, departTime for its
 * date, and passeger for its traveler. City tests use contains rather than equality: the bill's
 * normalised value must contain the trip's. Each method returns its own HashMap of matching trip
 * keys for the base class to rank.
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
 * 火车订单匹配行程策略
 *
 */
public class GetTrainBillTripId extends GetOrderBillTripId{
	private static final Log logger = LogFactory.getLog(GetTrainBillTripId.class);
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
		Object pk = null;
		Map<Object, Object> result = new HashMap<>();
		String fromCityName = fixCity(bizBill.getString("departcity"));
		String toCityName = fixCity(bizBill.getString("arrivecity"));
		for (DynamicObject trip : tripColl) {
			// Containment lets a longer bill value match a shorter trip city, for example bill
			// value "AB" matches trip city "A", but not the reverse.
			if ((fromCityName != null) && (fromCityName.contains(getFromCityByTrip(trip)))) {
				pk = trip.getPkValue();
				result.put(pk, pk);
			} else if ((toCityName != null) && (toCityName.contains(getToCityByTrip(trip)))) {
				pk = trip.getPkValue();
				result.put(pk, pk);
			}
		}
		logger.info(String.format("商旅集成,匹配行程tripid,火车订单[oabillnum=%s, fromcityname=%s, tocityname=%s], 匹配城市[%s]",
				new Object[] { bizBill.getString("oabillnum"), fromCityName, toCityName,
					pk == null ? "失败" : "成功" }));
		return result;
	}

	/**
	 * 匹配到发车日期
	 * @param bizBill 业务单据
	 * @param tripColl 订单对应出差申请行程分录
	 * @return
	 */
	@Override
	protected Object matchDate(DynamicObject bizBill, DynamicObjectCollection tripColl) {
		if (tripColl == null || tripColl.size() == 0) {
			return null;
		}
		Object pk = null;
		Map<Object, Object> result = new HashMap<>();
		Date dtakeoffTime = bizBill.getDate("departTime");
		String takeoffTime = dtakeoffTime != null ? date2Str(dtakeoffTime) : null;
		for (DynamicObject trip : tripColl) {
			// Same day-range rule as flights: equal to the start day, or strictly between start
			// and end, so the end day itself does not match.
			if ((takeoffTime != null) && (takeoffTime.equals(getStartDateByTrip(trip)))) {
				pk = trip.getPkValue();
				result.put(pk, pk);
			} else if ((takeoffTime != null) && (takeoffTime.compareTo(getStartDateByTrip(trip)) > 0)
					&& (takeoffTime.compareTo(getEndDateByTrip(trip)) < 0)) {
				pk = trip.getPkValue();
				result.put(pk, pk);
			}
		}


		// pk only records whether any trip matched, for the success or failure flag in the log.
		logger.info(String.format("商旅集成,匹配行程tripid,火车订单[oabillnum=%s, takeofftime=%s], 匹配日期[%s]",
				new Object[] { bizBill.getString("oabillnum"), takeoffTime, pk == null ? "失败" : "成功" }));
		return result;
	}

	@Override
	protected String getTravelerPropName() {
		// Overrides the base property so matchTraveler reads the passenger from this bill field.
		return "passeger";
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
		Object pk = null;
		Map<Object, Object> result = new HashMap<>();
		String fromCityName = fixCity(bizBill.getString("departcity"));
		String toCityName = fixCity(bizBill.getString("arrivecity"));

		// There is no early exit, so every trip containing both cities is collected and
		// getMatchedTripId can use the date to choose among them.
		for (DynamicObject trip : tripColl) {
			if ((fromCityName != null) && (fromCityName.contains(getFromCityByTrip(trip))) && (toCityName != null)
					&& (toCityName.contains(getToCityByTrip(trip)))) {
				pk = trip.getPkValue();
				result.put(pk, pk);
			}
		}


		logger.info(String.format("商旅集成,匹配行程tripid,火车订单[oabillnum=%s, fromcityname=%s, tocityname=%s], 匹配全城市[%s]",
				new Object[] { bizBill.getString("oabillnum"), fromCityName, toCityName,
					pk == null ? "失败" : "成功" }));
		return result;
	}
}
