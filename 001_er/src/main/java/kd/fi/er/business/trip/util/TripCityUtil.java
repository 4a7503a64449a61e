/*
 * Keeps trip-city records in step with city-level administrative divisions and reads their
 * external city codes back out. updateAdmindivisionIDList deletes enabled er_city rows with no
 * enabled city division and inserts T_ER_TRIPCITY rows whose FID and FADMINDIVISIONID both equal
 * the new division id. The read methods then query er_city with a division id as the record id.
 * getDynamicObjects matches an external JSON city list to cached er_city rows, and
 * saveTripCityData persists the result in chunks. Whether full city ids or plain city ids are read
 * depends on the Ctrip_obtain_full_Interface sync setting.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TripCityUtil {
	
	private static Log logger = LogFactory.getLog(TripCityUtil.class);
	
	/**
	 * Both the size threshold and the chunk size for very large lists in saveTripCityData; smaller
	 * lists are saved 1000 at a time.
	 */
	private static int eachLen = 1000000;
	
	/**
	 * 设置城市信息
	 * @param cropCityJsonArrays
	 * @return
	 */
	@Deprecated
	public static List<DynamicObject> getDynamicObjects(JSONArray cropCityJsonArrays){
		List<DynamicObject> cityDynamicObjectList = new ArrayList<>();
		String  setectProperties = "id,nameen,admindivisionid.country.name,admindivisionid.fullspell,code,cityID,namePinyin";
		// All er_city rows are loaded once, unfiltered, and each JSON entry is compared against
		// every one of them.
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_city",
				setectProperties, new QFilter[0]);
		for (int i = 0; i < cropCityJsonArrays.size(); i++) {
			JSONObject cropCityJsonArray = (JSONObject) cropCityJsonArrays.get(i);
			String name_En = cropCityJsonArray.getString("name_En");
			String countryName = cropCityJsonArray.getString("countryName");
			String code = cropCityJsonArray.getString("code");
			Integer cityid = cropCityJsonArray.getInteger("cityID");  

			String namepinyin = cropCityJsonArray.getString("namePinyin");

			String name = cropCityJsonArray.getString("name");

			//去掉name_EnStr中的特殊标点符号,统一处理
			String name_EnStr = name_En.replaceAll("[\\pP\\p{Punct}]", "");
			
			//循环对比行政区划表内存,并更新城市表的对过来的字段
			for (DynamicObject value : objectDynamicObjectMap.values()) {
				// A row is taken only when English spelling, country name and division name all
				// match, and each must be non-null first. A row matching several JSON entries is
				// added once per match.
				if (value.getString("admindivisionid.fullspell") != null
						&& value.getString("admindivisionid.country.name") != null
						&&value.getString("admindivisionid.name")!=null
						&&value.getString("admindivisionid.fullspell").equalsIgnoreCase(name_EnStr)
						&&value.getString("admindivisionid.country.name").equalsIgnoreCase(countryName)
						&&value.getString("admindivisionid.name").equalsIgnoreCase(name))
					{
					// The new values are set on the cached objects, so nothing is persisted until
					// the list goes through saveTripCityData.
					value.set("code",code);
					value.set("cityid",cityid);
					
					value.set("namepinyin",namepinyin);
					
					cityDynamicObjectList.add(value);
				}
			}
		}
		
		return cityDynamicObjectList;
	}
	
	/**
	 * The caller's list is emptied as chunks succeed, and failures are logged, not thrown.
	 */
	public static void saveTripCityData(List<DynamicObject> cityDynamicObjectList) {
		
		try{
			if(cityDynamicObjectList != null && cityDynamicObjectList.size() > 0){
				int tmpEachLen = eachLen;
				//如果数据太多，保持eachlen刷新数据，否则默认每1000条记录刷新
				int parSize;
				// For example, 2500 records give parSize 1000 and groups of 1000, 1000 and 500.
				// Exactly 2000 gives three groups, and the last one is empty.
				if(cityDynamicObjectList.size() >= tmpEachLen)
					parSize = tmpEachLen;
				else
					parSize = 1000;
				Map<Integer, List<DynamicObject>> cityDynamicObjectMaps = groupPostDataMap(cityDynamicObjectList, parSize);
				for(List<DynamicObject> cityGroupList : cityDynamicObjectMaps.values()){
					logger.info("商旅集成,更新商旅城市信息开始");
					SaveServiceHelper.save(cityGroupList.toArray(new DynamicObject[cityGroupList.size()]));
					//批量处理从集合中移除
					cityDynamicObjectList.removeAll(cityGroupList);
					logger.info("商旅集成,结束更新商旅城市信息完成");
				}	
			}
		}catch(Exception e){
			logger.error("商旅集成,更新商旅城市信息失败:",e);
			logger.error("剩余未更新的数据长度{}",cityDynamicObjectList.size());
		}
	}
	
	/** 集合拆分成2维Map**/
	private static Map<Integer, List<DynamicObject>> groupPostDataMap(List dynamicObjectList, int eachLen) {
		// 确定数据2维大小
		int size = dynamicObjectList.size() / eachLen + 1;
		// 构建目标存储map
		Map<Integer, List<DynamicObject>> map = new HashMap(size);
		for (int i = 0; i < size; i++)
			map.put(i, new ArrayList(eachLen));
		// 按数据个数分拆
		for (int i = 0; i < dynamicObjectList.size(); i++) {
			// Record i lands in group i / eachLen; with eachLen 1000, record 1999 goes to group 1.
			int index = i / eachLen;
			map.get(index).add((DynamicObject) dynamicObjectList.get(i));
		}
		return map;
	}
	
	
	/**将启用的城市级行政区划新增到商旅城市，删除行政区划中已不存在的商旅城市**/
	public static void updateAdmindivisionIDList(){
		QFilter filter = new QFilter("iscity", "=", Boolean.TRUE);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		filter = filter.and(enableFilter);
		QFilter[] filters = { filter };
		String selectProperties = "id";
		DynamicObjectCollection admindivisionIdsCol = QueryServiceHelper.query("bd_admindivision", selectProperties, filters);
		Set<Long> admindivisionIds = new HashSet<>();
		for(DynamicObject admindivisionObj :admindivisionIdsCol){
			admindivisionIds.add(admindivisionObj.getLong("id"));
		}
		
		QFilter[] filters1 = { new QFilter("enable", "=", Boolean.TRUE)};
		selectProperties = "id";
		DynamicObjectCollection cityIdsCol = QueryServiceHelper.query("er_city", selectProperties, filters1);
		Set<Long> cityIds = new HashSet<>();
		Set<Long> cityIds1 = new HashSet<>();
		for(DynamicObject cityObj :cityIdsCol){
			cityIds.add(cityObj.getLong("id"));
		}
		// All cities, including disabled ones, so a division whose city is merely disabled is not
		// inserted again.
		DynamicObjectCollection allCityIdsCol = QueryServiceHelper.query("er_city", selectProperties, new QFilter[0]);
		for(DynamicObject cityObj :allCityIdsCol){
			cityIds1.add(cityObj.getLong("id"));
		}
		// After these two removals cityIds holds enabled cities with no enabled city-level
		// division, and admindivisionIds holds divisions with no city, enabled or not; cityIds1
		// holds all city ids so the second removal is not affected by the first.
		cityIds.removeAll(admindivisionIds);
		admindivisionIds.removeAll(cityIds1);
		
		String insertSql = "INSERT INTO T_ER_TRIPCITY (FID, FSTATUS, FENABLE, FCREATETIME, FMODIFYTIME, FADMINDIVISIONID) VALUES(?, ?, ?, ?, ?, ?)";
		List<Object[]> insertParamsList = new ArrayList<>(admindivisionIds.size());
		for(Long id:admindivisionIds){
			// The division id serves as both the record id and FADMINDIVISIONID, with status "C"
			// and enabled "1". This identity is what lets the lookup methods pass division ids as
			// er_city ids.
			insertParamsList.add(new Object[]{id,"C","1",new Date(),new Date(),id});
		}
		// 执行操作
		try{
			// Deletion runs first in the same try block, so if it throws, the insert is skipped
			// and the exception is only logged.
			if(cityIds.size()>0){
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("er_city"), cityIds.toArray());
			}
			if(admindivisionIds.size()>0){
				DB.executeBatch(new DBRoute("er"),insertSql,insertParamsList);
			}
		}catch(Exception e){
			logger.error("商旅集成,更新行政区划ID出现异常:"+e);
		}
	}
	/**
	 * 通过行政区划id拿出起始城市城市对应的信息
	 * @param fromAdmindivisionID
	 * @param toAdmindivisionID
	 */
	public static Map<String,String> getCityInfo(Object fromAdmindivisionID, Object toAdmindivisionID) {
		Map<String,String> cityMap = new HashMap<>();
		// A null start id returns an empty map; a null toAdmindivisionID only skips the
		// destination data below.
		if(null == fromAdmindivisionID){
			return cityMap;
		}
		// When both ids are the same, the filter simply matches one row.
		Object[] ids = null == toAdmindivisionID ? new Object[]{ fromAdmindivisionID } : new Object[]{ fromAdmindivisionID, toAdmindivisionID };
		QFilter noFilter = new QFilter("id", "in", ids);
		QFilter[] qFilters = { noFilter };
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_city", "code,cityid,namepinyin,fullcityid", qFilters);
		// The cache map is keyed by Long, so ids arriving as strings or other number types are
		// parsed through toString.
		DynamicObject fromObject = map.get(Long.parseLong(fromAdmindivisionID.toString()));
		DynamicObject toObject = null == toAdmindivisionID ? null : map.get(Long.parseLong(toAdmindivisionID.toString()));
		//接入信息中获取配置信息
		boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");
		if (fromObject != null) {
			// With the full-interface setting on, fullcityid is added for the start city as well.
			// toID then carries fullcityid instead of cityid, so callers read one key either way.
			if(paramValue){
				cityMap.put("fromFullCityID", fromObject.getString("fullcityid"));
			}
			cityMap.put("fromCode", fromObject.getString("code"));
			cityMap.put("fromPinyin", fromObject.getString("namepinyin"));
		} 
		if(toObject != null){
			if(paramValue){
				cityMap.put("toID", toObject.getString("fullcityid"));
				cityMap.put("toFullCityID", toObject.getString("fullcityid"));
			} else {
				cityMap.put("toID", toObject.getString("cityid"));
			}
			cityMap.put("toCode", toObject.getString("code"));
			cityMap.put("toPinyin", toObject.getString("namepinyin"));
		}
		// Always present, even when neither city was found, so callers can tell which id kind toID
		// holds.
		cityMap.put("isUsedFullCityId", Boolean.toString(paramValue));
		return cityMap;
	}
	
	/**
	 * 根据行政区划id获取城市列表中的code和cityid
	 */
	public static List<Set<String>> getCityCodeAndIds(Set<Long> admindivisionIDs){
		QFilter noFilter = new QFilter("id", "in", admindivisionIDs);
		QFilter[] qFilters = { noFilter };
		// Element 0 holds the codes and element 1 the city ids. With the full-interface setting
		// on, element 0 stays empty and element 1 holds fullcityid values.
		List<Set<String>> list = new ArrayList<>(2);
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_city", "code,cityid,fullcityid", qFilters);
		// LinkedHashSet drops duplicate codes while keeping the order in which the cached rows
		// were visited.
		Set<String> codes = new LinkedHashSet<>(map.size());
		Set<String> cityids = new LinkedHashSet<>(map.size());
		//接入信息中获取配置信息
		boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");
		for(DynamicObject dobject:map.values()) {
			if(paramValue){
				cityids.add(dobject.getString("fullcityid"));
			} else {
				codes.add(dobject.getString("code"));
				cityids.add(dobject.getString("cityid"));
			}
		}
		list.add(codes);
		list.add(cityids);
		return list;
	}
	
	/**
	 * 根据行政区划id获取城市列表中的didicityid
	 */
	public static Map<Long,Object> getDiDiCityId(Long admindivisionID){
		QFilter noFilter = new QFilter("id", "=", admindivisionID);
		QFilter[] qFilters = { noFilter };
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_city", "id,didicityid", qFilters);
		// At most one entry, keyed by the given division id; the map is empty when no city has
		// that id.
		Map<Long,Object> cityidMap = new HashMap<>(map.size());
		for(DynamicObject dobject:map.values()) {
			cityidMap.put(admindivisionID, dobject.getLong("didicityid"));
			}
		return cityidMap;

	}
}
