/*
 * Picks which itinerary entry of a business-trip application an order bill belongs to, returning
 * that entry's primary key. match answers directly for an empty or single-entry collection;
 * otherwise it asks the subclass for three maps (both cities, either city, date) and builds a
 * traveler map itself. Each map is keyed by trip primary key, with the key as value.
 * getMatchedTripId then ranks the four maps into one key. Subclasses choose the bill fields and
 * comparison rules, while the helpers here normalise city names and format dates as day strings,
 * so both sides compare as plain text.
 */
package kd.fi.er.business.trip.util.order.gettripid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 订单匹配行程策略抽象
 */
public abstract class GetOrderBillTripId {

	private static final Log logger = LogFactory.getLog(GetOrderBillTripId.class);

	/**
	 * 匹配行程
	 * 先匹配到城市和日期即为匹配上行程
	 * 如果没有匹配上则去匹配到出发、目的地城市一个信息，时间 即为匹配上行程
	 * 如果没有匹配上则去匹配到出发、目的地城市都信息，即为匹配上行程
	 * 如果没有匹配上则去匹配到日期，即为匹配上行程
	 * 如果没有匹配上取出差订单的第一个行程
	 *
	 * @param bizBill 业务单据
	 * @param tripColl 订单对应出差申请行程分录
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Object match(DynamicObject bizBill,DynamicObjectCollection tripColl) {
		// A null or empty collection gives null, not a fallback entry, and the bill number is
		// logged.
		if(tripColl == null || tripColl.size() == 0) {
			logger.info("商旅集成,匹配行程tripid,出差申请单号行程分录为空,出差单号:"+bizBill.getString("oabillnum"));
			return null;
		}

		// With one entry no matching is done: its key is returned even if the bill matches nothing
		// in it.
		if(tripColl.size() == 1) {
			return tripColl.get(0).getPkValue();
		}
		// The casts require subclasses to return a Map or null; the map values only act as
		// non-null markers for get lookups.
		Map<Object, Object> matchAllCityMapping = (Map<Object, Object>) matchAllCity(bizBill,tripColl);
		Map<Object, Object> locationTripMapping = (Map<Object, Object>) matchCity(bizBill,tripColl);
		Map<Object, Object> dateTripMapping = (Map<Object, Object>) matchDate(bizBill,tripColl);
		Map<Object, Object> userTripMapping = matchTraveler(bizBill,tripColl);
		Object pk = getMatchedTripId(locationTripMapping, dateTripMapping, userTripMapping, matchAllCityMapping);
		if (pk != null) {
			return pk;
		} else {
			// Reached only when every map is null or empty, so the first entry in tripColl order
			// is used.
			return tripColl.get(0).getPkValue();
		}
	}

	/**
	 * Whenever the traveler map is non-empty it decides alone, and the result is one of that
	 * traveler's trips even if another trip fits cities and date better. Otherwise the order is:
	 * both cities (preferring one also matching the date), then either city (same preference),
	 * then any date match. "First" here means HashMap iteration order, not tripColl order.
	 */
	private Object getMatchedTripId(Map<Object, Object> locationTripMapping, Map<Object, Object> dateTripMapping,
			Map<Object, Object> userTripMapping, Map<Object, Object> allCityMapping) {
		Object result = null;
		if ((userTripMapping != null) && (userTripMapping.size() != 0)) {
			// Slots by rank: 0 both cities and date, 1 one city and date, 2 both cities, 3 one
			// city or date alone, 4 first traveler trip seen; the lowest filled index wins.
			Object[] tripId = new Object[5];
			for (Map.Entry<Object, Object> entry : userTripMapping.entrySet()) {
				// Nothing outranks slot 0, so the loop stops as soon as it is filled.
				if (tripId[0] != null) {
					break;
				}
				Object tempTripId = entry.getKey();
				if (tempTripId == null) {
					continue;
				}
				if (tripId[4] == null) {
					tripId[4] = tempTripId;
				}
				if (((allCityMapping != null) && (allCityMapping.get(tempTripId) != null))
						&& ((dateTripMapping != null) && (dateTripMapping.get(tempTripId) != null))) {
					tripId[0] = tempTripId;
					continue;
				}
				if (((tripId[1] == null) && (locationTripMapping != null) && (locationTripMapping.get(tempTripId) != null))
						&& ((dateTripMapping != null) && (dateTripMapping.get(tempTripId) != null))) {
					tripId[1] = tempTripId;
					continue;
				}
				if ((tripId[2] == null) && (allCityMapping != null) && (allCityMapping.get(tempTripId) != null)) {
					tripId[2] = tempTripId;
					continue;
				}
				if ((tripId[3] == null) && (locationTripMapping != null) && (locationTripMapping.get(tempTripId) != null)) {
					tripId[3] = tempTripId;
					continue;
				}
				// City-only and date-only matches share slot 3, so whichever the iteration reaches
				// first is kept; for example traveler trips A (date only) then B (one city only)
				// leave A in slot 3.
				if (((tripId[3] == null) && (dateTripMapping != null) && (dateTripMapping.get(tempTripId) != null))) {
					tripId[3] = tempTripId;
				}
			}
			// Slot 4 is filled by the first non-null key, so this is non-null whenever the
			// traveler map holds one.
			result = tripId[0] != null ? tripId[0]
							: tripId[1] != null ? tripId[1]
								: tripId[2] != null ? tripId[2] : tripId[3] != null ? tripId[3] : tripId[4];

			return result;
		}
		// Reached when the bill has no usable traveler or the traveler appears on no trip.
		if ((allCityMapping != null) && (allCityMapping.size() > 0)) {
			Object[] tripId = new Object[2];
			for (Map.Entry<Object, Object> entry : allCityMapping.entrySet()) {
				if (tripId[0] != null) {
					break;
				}
				Object tempTripId = entry.getKey();
				if (tempTripId == null) {
					continue;
				}
				if (tripId[1] == null) {
					tripId[1] = tempTripId;
				}
				if (((dateTripMapping != null) && (dateTripMapping.get(tempTripId) != null))) {
					tripId[0] = tempTripId;
				}
			}
			result = tripId[0] != null ? tripId[0] : tripId[1];
			return result;
		}
		if ((locationTripMapping != null) && (locationTripMapping.size() > 0)) {
			Object[] tripId = new Object[2];
			for (Map.Entry<Object, Object> entry : locationTripMapping.entrySet()) {
				if (tripId[0] != null) {
					break;
				}
				Object tempTripId = entry.getKey();
				if (tempTripId == null) {
					continue;
				}
				if (tripId[1] == null) {
					tripId[1] = tempTripId;
				}
				if (((dateTripMapping != null) && (dateTripMapping.get(tempTripId) != null))) {
					tripId[0] = tempTripId;
				}
			}
			result = tripId[0] != null ? tripId[0] : tripId[1];
			return result;
		}
		// Date alone: the first key the map yields.
		if ((dateTripMapping != null) && (dateTripMapping.size() > 0)) {
			for (Map.Entry<Object, Object> entry : dateTripMapping.entrySet()) {
				if (result != null) {
					break;
				}
				result = entry.getKey();
			}
			return result;
		}
		return result;
	}

	/**
	 * 匹配到出发、目的地城市一个信息
	 * @param bizBill 业务单据
	 * @param tripColl 订单对应出差申请行程分录
	 * @return
	 */
	protected abstract Object matchCity(DynamicObject bizBill,DynamicObjectCollection tripColl);

	/**
	 * 匹配到日期
	 * @param bizBill 业务单据
	 * @param tripColl 订单对应出差申请行程分录
	 * @return
	 */
	protected abstract Object matchDate(DynamicObject bizBill,DynamicObjectCollection tripColl);

	/**
	 * 匹配使用人
	 * @param bizBill 业务单据
	 * @param tripColl 订单对应出差申请行程分录
	 * @return
	 */
	protected Map<Object, Object> matchTraveler(DynamicObject bizBill,DynamicObjectCollection tripColl) {
		// The property comes from getTravelerPropName, so a subclass can read a different bill
		// field.
		Object user = bizBill.get(this.getTravelerPropName());
		if(user == null || tripColl == null || tripColl.size() == 0) {
			return null;
		}
		Object userPkValue;
		// A DynamicObject gives its key, a Long is used as is, and a String is parsed (a
		// non-numeric one throws NumberFormatException). Any other type returns null, which skips
		// the traveler ranking.
		if (user instanceof DynamicObject) {
			userPkValue = ((DynamicObject)user).getPkValue();
		} else if (user instanceof Long) {
			userPkValue = user;
		} else {
			if (!(user instanceof String)) {
				return null;
			}
			userPkValue = Long.valueOf(user.toString());
		}
		Object pk = null;
		Map<Object, Object> result = new HashMap<>();
		// A user on no trip yields an empty map rather than null; getMatchedTripId treats both
		// alike.
		for (DynamicObject trip : tripColl) {
			if (isContainsTraver(userPkValue, trip)) {
				pk = trip.getPkValue();
				result.put(pk, pk);
			}
		}

		logger.info(String.format("商旅集成,匹配行程tripid,订单[oabillnum=%s, 使用人=%s], 匹配使用人[%s]",
				new Object[] { bizBill.getString("oabillnum"), userPkValue, pk == null ? "失败" : "成功" }));
		return result;
	}

	protected String getTravelerPropName() {
		return "sourcetravelerid";
	}

	/**
	 * Object.equals against a boxed long means a user key of another type, such as Integer 5,
	 * never equals Long 5.
	 */
	private boolean isContainsTraver(Object userPkValue, DynamicObject trip) {
		DynamicObjectCollection travelers = trip.getDynamicObjectCollection("travelers");
		for (int i = 0; i < travelers.size(); i++)
			if (userPkValue.equals(travelers.get(i).getLong("fbasedataid_id"))) {
				return true;
			}
		return false;
	}

	/**
	 * Null when the trip has no departure city, otherwise the normalised name, which may be an
	 * empty string.
	 */
	protected String getFromCityByTrip(DynamicObject trip) {
		return trip.get("from") ==null ? null : fixCity(trip.getString("from.name"));
	}

	protected String getToCityByTrip(DynamicObject trip) {
		return trip.get("to") == null ? null : fixCity(trip.getString("to.name"));
	}
	/**
	 * Days are zero-padded yyyy-MM-dd, so String compareTo orders them by date; subclasses rely on
	 * this for their range checks.
	 */
	protected String getStartDateByTrip(DynamicObject trip) {
		return trip.getDate("startdate") == null ? null: date2Str(trip.getDate("startdate"));
	}

	protected String getEndDateByTrip(DynamicObject trip) {
		return trip.getDate("enddate") == null ? null : date2Str(trip.getDate("enddate"));
	}

	protected String date2Str(Date date) {
		// A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
		// is shared.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}


	protected String fixCity(String cityname) {
		// Null becomes an empty string, so callers never get null. Each resource text is used as a
		// replaceAll pattern and every occurrence is removed, not only a trailing one.
		return cityname == null ? "": cityname
										.replaceAll(ResManager.loadKDString("市", "EGetOrderBillTripId_0",
												"fi-er-bussiess", new Object[0]), "")
									.replaceAll(ResManager.loadKDString("区", "EGetOrderBillTripId_1",
												"fi-er-bussiess", new Object[0]), "")
									.replaceAll(ResManager.loadKDString("县",
												"EGetOrderBillTripId_2", "fi-er-bussiess",
												new Object[0]), "")
									.replaceAll(ResManager.loadKDString("自治区", "EGetOrderBillTripId_3",
											"fi-er-bussiess", new Object[0]), "");
	}

	/**
	 * 匹配到出发、目的地城市都信息
	 * @param bizBill 业务单据
	 * @param tripColl 订单对应出差申请行程分录
	 * @return
	 */
	protected abstract Object matchAllCity(DynamicObject bizBill,DynamicObjectCollection tripColl);
}
