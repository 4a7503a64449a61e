/*
 * Turns a request bill, passed in the map under "bill", into the values a travel-booking sync
 * sends: city ids and codes, earliest and latest dates, flight, hotel and car control values,
 * passenger lists, skip-field bit sums and booker employee ids. Each public method takes the same
 * map and log parameter, returns null when no bill is present, and otherwise reads bill fields
 * named by the map's "billfield" entry. Results that several methods need are fetched through
 * ActionLocalCache under a key constant plus the bill number. Cities come from getIdsAndCodes and
 * control settings from getTripSetting, which reads the company's control object and works out the
 * skip sums.
 */
package kd.fi.er.business.trip.v2.plugin.req;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang.StringUtils;

/*
 *
 * 公用字段值获取对应插件
 * City Code、StartTime、EndTime、FlightWay、Discount、FPassengerList、FSkipFields
 * MaxStar、MinStar、RoomCount、HPassengerList、HSkipFields
 * CIdStrByBill、CPassengerList、CSkipFields
 * TPassengerList、EmployeeID
 */
public class ReqBillPlugin {
    /**
     * Every public method logs the trace id of the sync log parameter on entry, so one bill's
     * field mappings can be matched in the log.
     */
    private static final Log logger = LogFactory.getLog(ReqBillPlugin.class);
    /**
     * Cache key for the two-element list built by getIdsAndCodes; getIdsByBill, getCodesByBill and
     * getCIdStrByBill pass this key with the same bill number, so they look up the same entry.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_ID = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ID";
    public static final String REQ_BILL_DYNAMIC_OBJECT_CODE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CODE";
    /**
     * Cache key for the earliest date, used only by getStartTime together with the bill number.
     */
    public static final String  REQ_BILL_DYNAMIC_OBJECT_STARTDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STARTDATE";
    /**
     * Cache key for the latest date, used only by getEndTime together with the bill number.
     */
    public static final String  REQ_BILL_DYNAMIC_OBJECT_ENDDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ENDDATE";
    /**
     * Cache key for the map built by getTripSetting; every flight, hotel and car control method
     * uses it, so they look up the same settings map for one bill number.
     */
    public static final String  REQ_BILL_DYNAMIC_OBJECT_CRL = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL";
    // 使用内部类单例模式
    private static class loadClass{
        /**
         * The JVM creates this instance when the holder class is first loaded, which happens on
         * the first getInstance call, and class initialisation runs once, so all callers share one
         * instance. The class itself has no instance fields, so nothing is shared between calls
         * apart from what goes through ActionLocalCache.
         */
        private static ReqBillPlugin service = new ReqBillPlugin();
    }
    public static ReqBillPlugin getInstance() {
        return loadClass.service;
    }

    /*
     * 获取城市Id的插件
     */
    public Object getIdsByBill(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Returns the city-id set, index 1 of the list from getIdsAndCodes, as a Set<String>
        // rather than as a joined string.
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // The lambda runs getIdsAndCodes with this call's map. Because the key is only the
        // constant and the bill number, a later call with a different "billfield" for the same
        // bill may get a list built from the first call's field.
        List<Set<String>> cityCodeAndIds = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ID,req.getString("billno"),()->this.getIdsAndCodes(req, map, tripSyncLogParam));

        //获取城市Id
        return cityCodeAndIds.get(1);
    }

    /*
     * 获取城市id
     */
    private List<Set<String>> getIdsAndCodes(DynamicObject req, Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // 获取单据字段
        String billfield = map.getOrDefault("billfield", "").toString();

        // 获取出行城市字段.的值
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);

        // 申明城市ID与路由城市ID，如果为空可以保持空
        Set<Long> cityIdsFromField = new HashSet<>(16);

        // Filled only when the pass-through push switch is on; otherwise it stays empty and adds
        // nothing to the merged set.
        Set<Long> cityIdsFromPassWay = new HashSet<>(16);

        Set<Long> cityIdsFromOpposite = new HashSet<>(16);

        // 获取出行城市信息
        if (fieldValue != null && !fieldValue.toString().isEmpty()) {
            // Cities come from the field that "billfield" names, for example the departure column
            // of the trip entries.
            cityIdsFromField = this.getCityIdInfo(fieldValue);
        }

        // 获取途经城市信息
        Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");
        // The pass-through cities are read from the fixed path tripentry.mulwayto.id, whatever
        // "billfield" says.
        if(ispasswaypush){
            Object passWayValue = TripCommonUtil.getDValueByfield(req, "tripentry.mulwayto.id");
            if (passWayValue != null && !passWayValue.toString().isEmpty()) {
                cityIdsFromPassWay = this.getCityIdInfo(passWayValue);
            }
        }

        // 获取到达/回程 城市信息
        String field;
        // Picks the other end of the trip. If the mapped field is the arrival column
        // "tripentry.to.id", the departure column is read; for any other field, such as
        // "tripentry.from.id", the arrival column is read. Together these cover both ends of every
        // leg.
        if ("tripentry.to.id".equals(billfield)){
            field = "tripentry.from.id";
        }else{
            field = "tripentry.to.id";
        }

        Object oppositeValue = TripCommonUtil.getDValueByfield(req, field);
        if (oppositeValue != null && !oppositeValue.toString().isEmpty()) {
            cityIdsFromOpposite = this.getCityIdInfo(oppositeValue);
        }

        // 合并城市ID
        Set<Long> ids = new HashSet<>(64);
        // Merging into one HashSet drops repeats. A city that is the arrival of one leg and the
        // departure of the next appears once.
        ids.addAll(cityIdsFromField);
        ids.addAll(cityIdsFromPassWay);
        ids.addAll(cityIdsFromOpposite);

        // Callers treat element 0 of the returned list as the city codes and element 1 as the city
        // ids.
        return TripCityUtil.getCityCodeAndIds(ids);
    }

    /*
     * 单据上获取城市ID(可以是地点字段/多选基础资料/城市基础资料)
     */
    private Set<Long> getCityIdInfo(Object fieldValue) {
        // Only an Object[] counts as a value, which is the shape TripCommonUtil.getDValueByfield
        // gives for entry columns. A single value, null, or any other type gives an empty set.
        if (fieldValue instanceof Object[]) {
            Object[] values = (Object[])fieldValue;
            Set<Long> ids = new HashSet(values.length);
            Object[] values2 = values;
            int len = values.length;

            for(int i = 0; i < len; ++i) {
                Object value = values2[i];
                // Elements that are not Long, for example null for a row with no city, are
                // skipped. A Long passes through toString and valueOf unchanged.
                if (value instanceof Long) {
                    ids.add(Long.valueOf(value.toString()));
                }
            }

            return ids;
        } else {
            return new HashSet();
        }
    }

    /*
     * 获取城市code的插件
     */
    public Object getCodesByBill(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        // Same lookup as getIdsByBill, but returns index 0, the city codes, from the shared list.
        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        List<Set<String>> cityCodeAndIds = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ID,req.getString("billno"),()->this.getIdsAndCodes(req, map, tripSyncLogParam));

        //获取城市code
        return cityCodeAndIds.get(0);
    }

    /*
     * 起飞时间的字段映射插件，或者最早入住时间
     */
    public Object getStartTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // The cast to String assumes that date2TimeStamp, as called in getMixTime, returns a
        // String. The result is whatever the cache holds for this bill number under the start-date
        // key.
        String startDate = (String)ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_STARTDATE,req.getString("billno"),()->this.getMixTime(req, map, tripSyncLogParam));

        return startDate;
    }
    /*
     * 取单据日期中的最早时间
     */
    private Object getMixTime(DynamicObject req, Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Gathers every Date in the mapped column and formats the smallest one with the pattern
        // "yyyy-MM-dd". For example, rows dated 5 March and 2 March give 2 March.
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        // 获取单据字段
        String billfield = map.getOrDefault("billfield", "").toString();

        // 获取出发日期的值
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);

        List<Date> dates = new ArrayList<>(32);

        // Non-array values and non-Date elements are ignored. The dates list can therefore be
        // empty, and Collections.min needs at least one element, otherwise it throws
        // NoSuchElementException.
        if (fieldValue instanceof Object[]) {
            Object[] values = (Object[])fieldValue;
            int len = values.length;

            for(int i = 0; i < len; ++i) {
                Object value = values[i];
                if (value instanceof Date) {
                    Date date = (Date)value;
                    dates.add(date);
                }
            }
        }

        return TripCommonUtil.date2TimeStamp(Collections.min(dates), "yyyy-MM-dd");
    }

    /*
     * 返程时间的字段映射插件
     */
    public Object getEndTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // Same pattern as getStartTime, but under the end-date key and using the latest date.
        Object endDate = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ENDDATE,req.getString("billno"),()->this.getMaxTime(req, map, tripSyncLogParam));

        return endDate;
    }
    /*
     * 返回时间取单据日期中的最晚时间
     */
    private Object getMaxTime(DynamicObject req, Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        // 获取单据字段
        String billfield = map.getOrDefault("billfield", "").toString();

        // 获取出发日期的值
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);

        List<Date> dates = new ArrayList<>(32);

        if (fieldValue instanceof Object[]) {
            Object[] values = (Object[])fieldValue;
            int len = values.length;

            for(int i = 0; i < len; ++i) {
                Object value = values[i];
                if (value instanceof Date) {
                    Date date = (Date)value;
                    dates.add(date);
                }
            }
        }

        // Takes the largest collected Date. For rows dated 5 and 9 March this gives 9 March. Like
        // the minimum, this needs at least one Date, because Collections.max throws on an empty
        // list.
        return TripCommonUtil.date2TimeStamp(Collections.max(dates), "yyyy-MM-dd");
    }

    /*
     * 机票往返管控，无管控设置时默认为2
     */
    public Object getFlightWay(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // getTripSetting returns a map with no "tripCtrlObject" when the bill has no company or
        // settings were not found. In that case the checks below fail and the method falls back to
        // "2".
        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));
        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            // Returns the stored round-trip control code of the company's settings as a string.
            return tripCtrlObject.getString("domairroundtripctrl");
        }

        return "2";
    }

    /*
     * 折扣
     */
    public Object getDiscount(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            // The discount is a BigDecimal turned into its string form. When no control object
            // exists the method returns null instead of a default.
            return tripCtrlObject.getBigDecimal("domairdiscountctrl").toString();
        }

        return null;
    }

    /*
     * 出行人列表
     */
    public Object getFPassengerList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // Passenger lists depend on the people-control code. With no control object at all the
        // method returns null and does not read the traveler field.
        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            // 获取单据字段
            String billfield = map.getOrDefault("billfield", "").toString();
            // 获取出行人字段的值(员工)
            Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);

            // 接收值
            List<Map<String, Object>> listNumber = new ArrayList<>(64);
            List<Map<String, Object>> listName = new ArrayList<>(64);
            List<Map<String, Object>> list = new ArrayList<>(64);

            //通过员工列表获取员工信息(id,工号)
            this.getUserInfoList(fieldValue,listNumber,listName,list);
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            String domPeopleCtr = tripCtrlObject.getString("domairtrippeoplectrl");
            // Code "1" sends only employee numbers as EID. Codes "0" and "2" both send only names.
            // Any other code, including empty, ends at the final return null. The JSON round trip
            // turns the list of maps into a fastjson array.
            if(StringUtils.isNotEmpty(domPeopleCtr) && "1".equals(domPeopleCtr)){//只能是自己或者工号
                return JSON.parseArray(JSON.toJSONString(listNumber));
            }else if(StringUtils.isNotEmpty(domPeopleCtr) && "0".equals(domPeopleCtr)){//只能是自己和姓名
                return JSON.parseArray(JSON.toJSONString(listName));
            }else if(StringUtils.isNotEmpty(domPeopleCtr) && "2".equals(domPeopleCtr)){//自由表单
                return JSON.parseArray(JSON.toJSONString(listName));
            }
        }

        return null;
    }
    /*
     * 通过员工列表获取员工信息(id/name,工号)
     */
    private void getUserInfoList(Object fieldValue, List<Map<String, Object>> listNumber, List<Map<String, Object>> listName, List<Map<String, Object>> list) {
        // Only an Object[] whose elements are DynamicObjectCollection instances is read. Each
        // collection holds multi-select rows, and the user record of each row sits under
        // "fbasedataid".
        if (fieldValue instanceof Object[]) {
            Object[] values = (Object[])fieldValue;
            int len = values.length;

            for(int i = 0; i < len; ++i) {
                Object value = values[i];

                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection travelers = (DynamicObjectCollection)value;
                    Iterator iterator = travelers.iterator();

                    while(iterator.hasNext()) {
                        DynamicObject traveler = (DynamicObject)iterator.next();
                        DynamicObject user = traveler.getDynamicObject("fbasedataid");
                        // 每个出行人使用独立的映射
                        Map<String, Object> numberMap = new HashMap<>(2);
                        Map<String, Object> nameMap = new HashMap<>(2);
                        // Despite its variable name, this map holds the name and the employee
                        // number, with keys "Name" and "EID". getTPassengerList returns these maps
                        // as they are.
                        Map<String, Object> nameAndId = new HashMap<>(2);

                        nameAndId.put("Name",user.getString("name"));
                        nameAndId.put("EID",user.getString("number"));
                        numberMap.put("EID",user.getString("number"));
                        nameMap.put("Name",user.getString("name"));

                        list.add(nameAndId);

                        listNumber.add(numberMap);

                        listName.add(nameMap);
                    }
                }
            }
        }
    }

    /*
     * 过滤为0的功能特性--机票
     * 根据域通隐藏策略隐藏特性Id.如果是自由表单则增加隐藏特性
     */
    public Object getFSkipFields(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // Returns the pre-computed flight skip sum from getTripSetting. When no control object
        // exists, it returns the full starting sum as the String "64991" rather than an Integer.
        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            String domPeopleCtr = tripCtrlObject.getString("domairtrippeoplectrl");

            Integer flightSkipFields = (Integer)tripControlSettingMap.get("flightSkipFields");

            // Free-form people control ("2") adds 32 on top of the computed sum. For example, with
            // both date and city control off, 64991 − 8 = 64983 becomes 65015.
            if(StringUtils.isNotEmpty(domPeopleCtr) && "2".equals(domPeopleCtr)){//如果是自由表单则增加隐藏特性
                flightSkipFields += 32;
            }
            return flightSkipFields;
        }

        return "64991" ;
    }

    /*
     * 酒店最高星级
     */
    public Object getMaxStart(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            // Reads the maximum star class as an int from the control object. If no control object
            // exists the method returns null.
            return tripCtrlObject.getInt("maxstarclass");
        }

        return null;
    }

    /*
     * 酒店最低星级
     */
    public Object getMinStart(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            // Reads the minimum star class from the field "mixstarclass", as the settings object
            // names it.
            return tripCtrlObject.getInt("mixstarclass");
        }

        return null;
    }

    /*
     * 酒店每日房间数，最多为8
     */
    public Object getRoomCount(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            // Values of 8 or more are capped at 8, so 12 becomes 8 and 3 stays 3. Values below 8,
            // including zero, pass through unchanged.
            int dayroomcount = tripCtrlObject.getInt("dayroomcount");
            if(dayroomcount >= 8){
                dayroomcount = 8;
            }
            return dayroomcount;
        }

        return null;
    }

    /*
     * 出行人列表
     */
    public Object getHPassengerList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // Same selection as getFPassengerList but driven by the hotel people-control code. The
        // fallbacks differ: an unknown code returns null, and a missing control object returns an
        // empty string.
        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            // 获取单据字段
            String billfield = map.getOrDefault("billfield", "").toString();
            // 获取出行人字段的值(员工)
            Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);

            // 接收值
            List<Map<String, Object>> listNumber = new ArrayList<>(64);
            List<Map<String, Object>> listName = new ArrayList<>(64);
            List<Map<String, Object>> list = new ArrayList<>(64);

            //通过员工列表获取员工信息(id,工号)
            this.getUserInfoList(fieldValue,listNumber,listName,list);
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            String hotelPeopleCtr = tripCtrlObject.getString("hoteltrippeoplectrl");
            // Code "1" sends the EID-only list. Codes "0" and "2" send the name-only list.
            if(StringUtils.isNotEmpty(hotelPeopleCtr) && "1".equals(hotelPeopleCtr)){//只能是自己
                return JSON.parseArray(JSON.toJSONString(listNumber));
            }else if(StringUtils.isNotEmpty(hotelPeopleCtr) && "0".equals(hotelPeopleCtr)){//只能是自己和姓名
                return JSON.parseArray(JSON.toJSONString(listName));
            }else if(StringUtils.isNotEmpty(hotelPeopleCtr) && "2".equals(hotelPeopleCtr)){//自由表单
                return JSON.parseArray(JSON.toJSONString(listName));
            }
            return null;
        }

        return "" ;
    }

    /*
     * 过滤为0的功能特性--酒店
     * 根据域通隐藏策略隐藏特性Id.如果是自由表单则增加隐藏特性
     */
    public Object getHSkipFields(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            String hotelPeopleCtr = tripCtrlObject.getString("hoteltrippeoplectrl");

            // The hotel sum was computed in getTripSetting. Free-form control ("2") adds 16 below.
            // When no control object exists, the method returns the String "16367".
            Integer hotelSkipFields = (Integer)tripControlSettingMap.get("hotelSkipFields");

            if(StringUtils.isNotEmpty(hotelPeopleCtr) && "2".equals(hotelPeopleCtr)){//如果是自由表单则增加隐藏特性
                // Example: with hotel date and city control both off, getTripSetting gives 16367 −
                // 5632 = 10735, and free form makes it 10751.
                hotelSkipFields += 16;
            }
            return hotelSkipFields;
        }

        return "16367" ;
    }

    /*
     * 获取商旅管控策略设置的特性和出行人
     */
    @SuppressWarnings("unchecked")
    private Map<String,Object> getTripSetting(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        // Always returns a map, never null. Callers detect a missing setup by the absence of
        // "tripCtrlObject", not by a null result.
        Map<String,Object> tripControlSettingMap= new HashMap<>(16);

        // 获取单据
        DynamicObject bill = (DynamicObject)map.get("bill");
        if (null == bill) {
            return tripControlSettingMap;
        }
        // 获取系统参数【输入字段映射】
        Object paramsObj = map.get("params");
        // The log status is set to "B" with an empty message, and an empty map comes back, so
        // every control method falls to its default.
        if (!(paramsObj instanceof Map)) {
            tripSyncLogParam.setMessage("");
            tripSyncLogParam.setStatus("B");

            return tripControlSettingMap;
        }

        Map<String, Object> params = (Map<String, Object>)paramsObj;
        // Expects the params map to hold the field-mapping object under "fieldmap" with a "server"
        // reference. The server number is read before the orgId check.
        DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");

        // 获取公司
        DynamicObject company = bill.getDynamicObject("company");
        if (null == company) {
            tripSyncLogParam.setMessage("");
            tripSyncLogParam.setStatus("B");

            return tripControlSettingMap;
        }

        Long orgId = company.getLong("id");
        String server = fieldmapping.getDynamicObject("server").getString("number");
        if(orgId != null){
            // Settings are looked up by company id plus the server number of the field mapping. A
            // null result leaves the map empty except for nothing, so callers fall to their
            // defaults.
            DynamicObject tripCtrlObject = TripCommonUtil.getTripControlSettings(orgId,server);
            if(tripCtrlObject != null){
                //获取隐藏特性，初始值为全部特性位之和
                int flightSkipFields = 64991;
                int hotelSkipFields = 16367;
                int carSkipFields = 2046;


                // The 8 is removed from the flight sum no matter what the settings say.
                flightSkipFields -= 8;

                // 时间/提前  提前时间，提前天数，备注，不可选时间
                String datectrl = tripCtrlObject.getString("domairdatectrl");
                // Any value other than the string "0", including null or empty, counts as control
                // on and subtracts 390 (2+4+128+256). For example, 64983 becomes 64593.
                if(!("0".equals(datectrl))){
                    flightSkipFields = flightSkipFields - 2 - 4 - 128 - 256;
                }

                // 目的地/出发地
                String cityctrl = tripCtrlObject.getString("domaircityctrl");
                if(!("0".equals(cityctrl))){
                    // City control takes 1040 (16+1024) off the flight sum. With date control also
                    // on, 64593 becomes 63553.
                    flightSkipFields = flightSkipFields - 16 - 1024;
                }

                // 时间/提前
                String hoteldatectrl = tripCtrlObject.getString("hoteldatectrl");
                if(!("0".equals(hoteldatectrl))){
                    // Hotel date control takes 15 (1+2+4+8) off the hotel sum, giving 16352.
                    hotelSkipFields = hotelSkipFields - 1 - 2 - 4 - 8;
                }

                // 目的地/出发地
                String hotelcityctrl = tripCtrlObject.getString("hotelcityctrl");
                if(!("0".equals(hotelcityctrl))){
                    // Hotel city control takes another 32. If both hotel controls are on, 16367 −
                    // 15 − 32 − 5632 = 10688 after the fixed deductions below.
                    hotelSkipFields -= 32;
                }

                // These three deductions, 5632 in total, happen for every company that has
                // settings.
                hotelSkipFields -= 4096;
                hotelSkipFields -= 512;
                hotelSkipFields -= 1024;

                // 目的地/出发地
                String carcityctrl = tripCtrlObject.getString("carcityctrl");
                if(!("0".equals(carcityctrl))){
                    // Car city control removes 2 and car date control removes 24 (8+16). With both
                    // on, 2046 becomes 2020.
                    carSkipFields -= 2;
                }

                // 时间/提前  提前时间，提前天数
                String cardatectrl = tripCtrlObject.getString("cardatectrl");
                if(!("0".equals(cardatectrl))){
                    carSkipFields = carSkipFields - 8 - 16;
                }

                // orgId is stored as well, but the methods here read only the control object and
                // the three skip sums.
                tripControlSettingMap.put("orgId",orgId);
                tripControlSettingMap.put("tripCtrlObject",tripCtrlObject);

                tripControlSettingMap.put("flightSkipFields",flightSkipFields);

                tripControlSettingMap.put("hotelSkipFields",hotelSkipFields);

                tripControlSettingMap.put("carSkipFields",carSkipFields);
            }

        }

        return tripControlSettingMap;
    }


    /*
     * 获取城市Id的插件
     */
    public Object getCIdStrByBill(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // Shares the cached city list with getIdsByBill and returns the id set joined with commas.
        // For example, {"101","205"} gives "101,205", in the HashSet's iteration order. An empty
        // set gives "".
        List<Set<String>> cityCodeAndIds = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ID,req.getString("billno"),()->this.getIdsAndCodes(req, map, tripSyncLogParam));

        //获取城市Id
        Set<String> ids = cityCodeAndIds.get(1);
        return StringUtils.join(ids.toArray(), ",");
    }

    /*
     * 出行人列表
     */
    public Object getCPassengerList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // Car passenger rules follow the same code scheme as flight and hotel, keyed on
        // "cartrippeoplectrl". A missing control object returns "" and an unknown code returns
        // null.
        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            // 获取单据字段
            String billfield = map.getOrDefault("billfield", "").toString();
            // 获取出行人字段的值(员工)
            Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);

            // 接收值
            List<Map<String, Object>> listNumber = new ArrayList<>(64);
            List<Map<String, Object>> listName = new ArrayList<>(64);
            List<Map<String, Object>> list = new ArrayList<>(64);

            //通过员工列表获取员工信息(id,工号)
            this.getUserInfoList(fieldValue,listNumber,listName,list);
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");
            if(StringUtils.isNotEmpty(carPeopleCtr) && "1".equals(carPeopleCtr)){//只能是自己或者工号
                return JSON.parseArray(JSON.toJSONString(listNumber));
            }else if(StringUtils.isNotEmpty(carPeopleCtr) && "0".equals(carPeopleCtr)){//只能是自己和姓名
                return JSON.parseArray(JSON.toJSONString(listName));
            }else if(StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)){//自由表单
                return JSON.parseArray(JSON.toJSONString(listName));
            }
            return null;
        }

        return "" ;
    }

    /*
     * 过滤为0的功能特性--用车
     * 根据域通隐藏策略隐藏特性Id.如果是自由表单则增加隐藏特性
     */
    public Object getCSkipFields(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        Map<String,Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL,req.getString("billno"),()->this.getTripSetting(map, tripSyncLogParam));

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject){
            DynamicObject tripCtrlObject =(DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            // The car sum comes from getTripSetting. Free form adds 1, so 2020 becomes 2021.
            // Without a control object the String "2046" is returned.
            Integer carSkipFields = (Integer)tripControlSettingMap.get("carSkipFields");
            String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");
            if(StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)){//如果是自由表单则增加隐藏特性
                carSkipFields += 1;
            }
            return carSkipFields;
        }

        return "2046" ;
    }

    /*
     * 出行人列表
     */
    public Object getTPassengerList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        // Unlike the other passenger lists, this one needs no control settings. It returns the
        // combined Name/EID maps directly as a java.util.List, not as a JSON array.
        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // 获取单据字段
        String billfield = map.getOrDefault("billfield", "").toString();
        // 获取出行人字段的值(员工)
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);

        // 接收值
        List<Map<String, Object>> listNumber = new ArrayList<>(64);
        List<Map<String, Object>> listName = new ArrayList<>(64);
        List<Map<String, Object>> list = new ArrayList<>(64);

        //通过员工列表获取员工信息(id,工号)
        this.getUserInfoList(fieldValue,listNumber,listName,list);

        // The list is empty when the mapped field is not an Object[] of collections.
        return list ;
    }

    /*
     * 订票人，
     * 从单据字段，获取出行人工号。
     * 参数选是则取单据上的制单人+出行人工号。
     */
    public Object getEmployeeIDByBill(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        logger.info("商旅集成，字段映射插件执行：{}", tripSyncLogParam.getTraceid());

        // Builds a comma-separated string of employee ids. It starts with the mapped field's
        // toString value, or "" when the field is null, and then adds the creator and the
        // travelers depending on two switches.
        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }

        // 获取单据字段
        String billfield = map.getOrDefault("billfield", "").toString();
        // 获取出行人字段的值(员工)
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);

        // 申明出行人
        StringBuilder employeeID = new StringBuilder(fieldValue == null ? "" : fieldValue.toString());

        // 获取系统参数【制单人】
        Boolean isdoc = TripSyncConfigUtil.getBoolean("ctrip_reqbill_DocumentMaker");
        // The creator number is appended only when it differs from the whole current string. For
        // example, "E001" with creator "E002" gives "E001,E002", while a creator of "E001" adds
        // nothing. A comma is written only when something already precedes it.
        if(isdoc){
            Object creatorValue = TripCommonUtil.getDValueByfield(req, "creator.number");
            if(null != creatorValue && !employeeID.toString().equals(creatorValue.toString())){
                // 拼接逗号，注意判断
                employeeID.append(employeeID.length() > 0 ? "," : "").append(creatorValue);
            }

        }

        // 获取系统参数【预定人】
        boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        // The switch name is looked up exactly as written, including its space.
        if(paramValue){
            // 获取单据字段
            Object travelersValue = TripCommonUtil.getDValueByfield(req, "tripentry.travelers");
            // Every DynamicObject found in tripentry.travelers adds its number. No duplicate check
            // is made, so a traveler already in the string, or present on two rows, is appended
            // again.
            if (travelersValue instanceof Object[]) {
                Object[] values = (Object[])travelersValue;
                int len = values.length;

                for(int i = 0; i < len; ++i) {
                    Object value = values[i];
                    if (value instanceof DynamicObject) {
                        DynamicObject traveler = (DynamicObject)value;
                        employeeID.append(employeeID.length() > 0 ? "," : "").append(traveler.getString("number"));
                    }
                }
            }

        }

        return employeeID.toString() ;
    }

}
