/*
 * Records a change history for the trip rows of change-flagged travel requests. recordChangeTrip
 * loads the saved copy of each submitted bill from the cache, indexes the submitted trip rows by
 * primary key, and passes both to compareAndDeleteHistoryTripWithOld. That method compares each
 * saved trip row with its submitted counterpart over the field pairs in the static mapping. When
 * any pair differs, it appends a history row holding the saved values, a JSON snapshot, the change
 * time and the current user. compareTravels does the positional primary-key comparison for
 * collection-valued fields.
 */
package kd.fi.er.business.trip.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class TripReqChangeUtil {


	
	/**
	 * Returns the shared static map itself, not a copy, so any change a caller makes alters the
	 * fields used by every later comparison and history write.
	 */
	public static Map<String, String> getTriphistoryMappingresult()
	{
		return TRIPHISTORY_MAPPINGRESULT;
	}

	
	/**
	 * Maps each history-entry field name (the key) to the trip-entry field it snapshots (the
	 * value). Comparison reads the values from trip rows, and history writing sets the keys on the
	 * new history row. As a HashMap, its iteration order is unspecified.
	 */
	private static Map<String, String> TRIPHISTORY_MAPPINGRESULT = new HashMap<String, String>();
	
	
	static {
		TRIPHISTORY_MAPPINGRESULT.put("historystartdate",	"startdate");


		TRIPHISTORY_MAPPINGRESULT.put("historyenddate",		"enddate");
		TRIPHISTORY_MAPPINGRESULT.put("historyfromcity",	"from");
		TRIPHISTORY_MAPPINGRESULT.put("historytocity",		"to");
		TRIPHISTORY_MAPPINGRESULT.put("historyvehicle",		"vehicle");
		TRIPHISTORY_MAPPINGRESULT.put("historyvehicles",	"vehicles");
		TRIPHISTORY_MAPPINGRESULT.put("historyexpenseitem",	"tripexpenseitem");
		TRIPHISTORY_MAPPINGRESULT.put("historycostdept",	"entrycostdept");
		TRIPHISTORY_MAPPINGRESULT.put("historycostcompany",	"entrycostcompany");
		TRIPHISTORY_MAPPINGRESULT.put("historyproject",	    "std_project");

		TRIPHISTORY_MAPPINGRESULT.put("historyoriamount",	"triporiamount");//原币       金额
		TRIPHISTORY_MAPPINGRESULT.put("historyamount",		"tripamount");//金额

		TRIPHISTORY_MAPPINGRESULT.put("historyoriappamount",	"triporiaccappamount");//申请       原币金额
		TRIPHISTORY_MAPPINGRESULT.put("historyappamount",		"tripaccappamount");


		TRIPHISTORY_MAPPINGRESULT.put("historytripcurrency",	     "tripcurrency");
		TRIPHISTORY_MAPPINGRESULT.put("historytripexchangerate",	 "tripexchangerate");
		TRIPHISTORY_MAPPINGRESULT.put("history_ismulcurrency",	     "istripmulcurrency");


		// Any of these fields whose value is a DynamicObjectCollection is compared with
		// compareTravels and copied row by row instead of being set directly.
		TRIPHISTORY_MAPPINGRESULT.put("historytripchangetravel",	"travelers");
		TRIPHISTORY_MAPPINGRESULT.put("historyentrymulwayto",	    "mulwayto");

	}
	
	
	
	
	
    /**
     * Expects a non-empty array of bills sharing one entity type, because the cache lookup takes
     * the type from the first element. The cached copies, keyed by primary key, serve as the state
     * before this submission.
     */
    public static void recordChangeTrip(DynamicObject[] dynamicObjects) {

        // 查询未改变之前的单据状态
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                Arrays.stream(dynamicObjects).map(m -> m.getPkValue()).toArray(), dynamicObjects[0].getDynamicObjectType());

        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection tripenrtys = dynamicObject.getDynamicObjectCollection("tripentry");
            // Keyed by trip-row primary key so each saved row can find its submitted counterpart;
            // saved rows with no key here are skipped later.
            Map<Object, DynamicObject> currentTripInfo = new HashMap<>(tripenrtys.size());
            //把要提交的行程信息放入map,以便和历史数据进行比较
            for (DynamicObject tripenrty : tripenrtys) {
                currentTripInfo.put(tripenrty.getPkValue(), tripenrty);
            }
            if (dynamicObject.getBoolean("ischange")) {
                if (dynamicObjectMap.get(dynamicObject.getPkValue()) == null || dynamicObjectMap.get(dynamicObject.getPkValue()).getDynamicObjectCollection("tripchangehistoryentry") == null) {
                    // Returns from the whole method rather than skipping this bill, so bills later
                    // in the array get no history when the saved copy or its history collection is
                    // missing.
                    return;
                }
                //历史未变更的单据 行程信息
                DynamicObjectCollection oldTripcollection = dynamicObjectMap.get(dynamicObject.getPkValue()).getDynamicObjectCollection("tripentry");
                // Groups the saved trip rows by primary key; with unique keys, each group holds a
                // single row.
                Map<Object, List<DynamicObject>> map = oldTripcollection.stream().collect(Collectors.groupingBy(n -> n.getPkValue()));

                //历史变更记录行程，如果不存在变更记录的行程，则获取原始行程其信息记录到 变更记录行程
                DynamicObjectCollection oldTripHistoryColl = dynamicObject.getDynamicObjectCollection("tripchangehistoryentry");
                //按行程一对一比较,有差异则记录变更历史
                compareAndDeleteHistoryTripWithOld(map, currentTripInfo, oldTripHistoryColl);
            }
        }
    }

    /**
     * 处理差旅申请单改签后字段变换历史记录
     * 逻辑：按行程比较变更前的数据与本次提交的数据，映射字段有差异的，将变更前的行程数据追加到变更历史
     *
     * @param oldTripInfoMap    变更前已保存的行程数据(按行程id分组)
     * @param currentTripInfo   本次提交行程的数据
     * @param oldTripHistoryColl 变更历史分录
     */
    private static void compareAndDeleteHistoryTripWithOld(Map<Object, List<DynamicObject>> oldTripInfoMap,
                                                           Map<Object, DynamicObject> currentTripInfo,
                                                           DynamicObjectCollection oldTripHistoryColl) {
        //历史数据比较字段
        Map<String, String> propetyMapping = getTriphistoryMappingresult();
        // Returns early when no trip rows were submitted, leaving the history untouched.
        if (propetyMapping.size() == 0 || currentTripInfo.size() == 0)
            return;
        //存放历史每次行程中 更新时间最新一次变更数据
        List<DynamicObject> latestTripChangeList = new ArrayList<>(oldTripInfoMap.size());
        for (Map.Entry<Object, List<DynamicObject>> entry : oldTripInfoMap.entrySet()) {
            if (entry.getValue() != null && entry.getValue().size() > 0) {
                // Takes the first row of each group as the saved state to compare.
                latestTripChangeList.add(entry.getValue().get(0));
            }
        }
        //遍历历史最新一次的行程
        for (DynamicObject oldTripHistoryEntry : latestTripChangeList) {
            //原始行程id
            Object srcTripEntryPk = oldTripHistoryEntry.getPkValue();
            //本次提交的行程对比信息
            DynamicObject currentTrip = currentTripInfo.get(srcTripEntryPk);
            boolean isEquals = true;
            // A saved row with no submitted row of the same key gets no history row.
            if (currentTrip == null)
                continue;

            //历史最新一次行程对比
            for (Map.Entry<String, String> entry : propetyMapping.entrySet()) {
                // Both sides are read with the trip-entry field name. Reference values compare by
                // primary key, collections compare positionally, and everything else uses equals;
                // two nulls count as equal, while a single null counts as a difference.
                Object oldProprtyValue = oldTripHistoryEntry.get(entry.getValue());
                Object newProprtyValue = currentTrip.get(entry.getValue());
                if (oldProprtyValue != null && newProprtyValue != null) {
                    if (oldProprtyValue instanceof DynamicObject && newProprtyValue instanceof DynamicObject) {
                        isEquals = ((DynamicObject) oldProprtyValue).getPkValue().equals(((DynamicObject) newProprtyValue).getPkValue());
                    } else if (oldProprtyValue instanceof Timestamp) {
                        // Called on the new value because Timestamp.equals returns false for any
                        // argument that is not a Timestamp, while Date.equals compares millisecond
                        // times.
                        isEquals = newProprtyValue.equals(oldProprtyValue);
                    } else if (oldProprtyValue instanceof DynamicObjectCollection) {
                        isEquals = compareTravels((DynamicObjectCollection) oldProprtyValue, (DynamicObjectCollection) newProprtyValue);
                    } else {
                        isEquals = oldProprtyValue.equals(newProprtyValue);
                    }
                } else if (oldProprtyValue == newProprtyValue) {
                    isEquals = true;
                } else {
                    isEquals = false;
                }
                //如果字段不相同
                if (!isEquals) {
                    // Stops at the first differing field, leaving isEquals false for the history
                    // step below.
                    break;
                }
            }
            //如果历史每次行程中的数据中没有与本次提交的行程信息相同,则添加
            if (!isEquals) {
                Date changeDate = new Date();
                DynamicObject newHistory = oldTripHistoryColl.addNew();
                newHistory.set("srcentryid", oldTripHistoryEntry.getPkValue());
                String srcData = SerializationUtils.toJsonString(oldTripHistoryEntry);
                // The display field keeps at most the first 100 characters plus "...", so a
                // 250-character snapshot becomes 103 characters; the _tag field keeps the full
                // JSON.
                newHistory.set("srcentrydata", srcData.length() > 100 ? (srcData.substring(0, 100)) + "..." : srcData);
                newHistory.set("srcentrydata_tag", srcData);
                newHistory.set("changetime", changeDate);
                newHistory.set("changer", CommonServiceHelper.getUser(CommonServiceHelper.getCurrentUserID()));
                newHistory.set("changer_id", CommonServiceHelper.getCurrentUserID());

                // Copies every mapped field from the saved row into the history row, reading by
                // value name and writing by key name.
                for (Map.Entry<String, String> mappingEntry : getTriphistoryMappingresult().entrySet()) {

                    if (oldTripHistoryEntry.get(mappingEntry.getValue()) instanceof DynamicObjectCollection) {
                        DynamicObjectCollection histroryCollection = newHistory.getDynamicObjectCollection(mappingEntry.getKey());
                        for (DynamicObject d : oldTripHistoryEntry.getDynamicObjectCollection(mappingEntry.getValue())) {
                            DynamicObject n = histroryCollection.addNew();
                            // Each collection row is rebuilt from its fbasedataid reference,
                            // setting both the object and its primary-key field.
                            n.set("fbasedataid", d.getDynamicObject("fbasedataid"));
                            n.set("fbasedataid_id", ErCommonUtils.getPk(d.getDynamicObject("fbasedataid")));
                        }
                    } else {
                        newHistory.set(mappingEntry.getKey(), oldTripHistoryEntry.get(mappingEntry.getValue()));
                    }
                }
            }
        }
    }


	/**
	 * 按位置逐个比较两个集合中数据的主键是否一致
	 * @param oldProprtyValue 变更前的数据
	 * @param newProprtyValue 本次提交的数据
	 * @return 一致返回true
	 */
	private static boolean compareTravels(DynamicObjectCollection oldProprtyValue, DynamicObjectCollection newProprtyValue) {
		if(oldProprtyValue.size() != newProprtyValue.size()){//数量不同
			return false;
		}
		if(oldProprtyValue.size() == newProprtyValue.size() && newProprtyValue.size() == 0) {//没有出差人
			return true;
		}
		// Order matters: old [A, B] against new [B, A] has equal sizes but fails at index 0.
		for (int i = 0; i < oldProprtyValue.size(); i++) {

			if (oldProprtyValue.get(i) != null && newProprtyValue.get(i) != null) {
				if (!oldProprtyValue.get(i).getPkValue().equals(newProprtyValue.get(i).getPkValue())) {
					return false;
				}
			} else {
				// Exactly one null at a position is a difference; two nulls at the same position
				// count as equal and the loop moves on.
				if (oldProprtyValue.get(i) == null && newProprtyValue.get(i) != null || oldProprtyValue.get(i) != null && newProprtyValue.get(i) == null) {
					return false;
				}
			}
		}
		return true;
	}

	
}
