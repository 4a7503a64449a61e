/*
 * Derives trip-integration values from the expense bill stored under "bill" in the parameter map.
 * It produces the earliest entry happen date as a begin time, and that date plus the summed day
 * counts of all entries as an end time. It also builds a JSON list of the creator and applier.
 * Each public method logs the trace id and returns null when no bill is given. Two private helpers
 * gather the Date values of a configured field and format their minimum or maximum. One instance
 * is served lazily through a holder class.
 */
package kd.fi.er.business.trip.v2.plugin.dailyapply;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 申请取开始时间插件，日常申请分录的最小值
 */
public class DailyApplyBillPlugin {
    private static final Log logger = LogFactory.getLog(DailyApplyBillPlugin.class);

    /**
     * Holder class: the instance is built once, when getInstance first touches this class.
     */
    private static class loadClass {
        private static DailyApplyBillPlugin service = new DailyApplyBillPlugin();
    }

    public static DailyApplyBillPlugin getInstance() {

        return loadClass.service;
    }

    /**
     * 日常申请获取分录行日期的最小值
     *
     * @param paramMap
     * @param traceParam
     * @return
     */
    public Object getBeginTime(Map<String, Object> paramMap, TripSyncLogParam traceParam) {
        // traceParam is dereferenced here, so callers must pass a non-null trace parameter.
        logger.info("商旅集成，字段映射插件执行：{}", traceParam.getTraceid());
        DynamicObject bill = (DynamicObject) paramMap.get("bill");
        if (null == bill) {
            return null;
        }
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("expenseentryentity");
        // Entries with no happendate are filtered out before sorting, so findFirst yields the
        // earliest date. If every entry lacks one, the result is an empty string rather than null;
        // null is reserved for a missing bill.
        Optional<DynamicObject> first = entry.stream()
            .filter(v -> v.getDate("happendate") != null)
            .sorted(Comparator.comparing(e -> e.getDate("happendate"))).findFirst();
        String beginTime = first.isPresent() ?
            TripCommonUtil.date2TimeStamp(first.get().getDate("happendate"), "yyyy-MM-dd HH:mm:ss") :
            "";
        return beginTime;
    }

    /**
     * 日常申请获取分录行最早日期加上各分录天数之和
     *
     * @param paramMap
     * @param traceParam
     * @return
     */
    public String getEndTime(Map<String, Object> paramMap, TripSyncLogParam traceParam) {
        logger.info("商旅集成，字段映射插件执行：{}", traceParam.getTraceid());
        DynamicObject bill = (DynamicObject) paramMap.get("bill");
        if (null == bill) {
            return null;
        }

        DynamicObjectCollection entry = bill.getDynamicObjectCollection("expenseentryentity");

        // Same earliest-date search as getBeginTime; with no dated entry, an empty string is
        // returned before any day counting.
        Optional<DynamicObject> first = entry.stream()
            .filter(v -> v.getDate("happendate") != null)
            .sorted(Comparator.comparing(e -> e.getDate("happendate"))).findFirst();

        if (!first.isPresent()) {
            return "";
        }
        // The sum runs over every entry, including undated ones. For example, entries with daysnum
        // 2 and 3 add 5 days to the earliest happen date.
        int daysnum = 0;
        for (DynamicObject object :entry) {
            daysnum+= object.getInt("daysnum");
        }
        Date date = TripCommonUtil.addDayByDate( first.get().getDate("happendate"),daysnum);

        return TripCommonUtil.date2TimeStamp(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 申请获取field的最小值
     *
     * @param req
     * @param paramMap
     * @param traceParam
     * @return
     */
    private String getMixTime(DynamicObject  req, Map<String, Object> paramMap, TripSyncLogParam traceParam) {
        logger.info("商旅集成，字段映射插件执行：{}", traceParam.getTraceid());
        // A missing billfield becomes the empty string before the lookup. Only Date elements of an
        // Object[] result are collected, so any other result type leaves the list empty.
        String billfield = paramMap.getOrDefault("billfield", "").toString();
        Object ctx = TripCommonUtil.getDValueByfield(req, billfield);
        List<Date> dates = new ArrayList<>(32);
        if (ctx instanceof Object[]) {
            for (Object o : (Object[]) ctx) {
                if (o instanceof Date) {
                    dates.add((Date) o);
                }
            }
        }
        return TripCommonUtil.date2TimeStamp(Collections.min(dates), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 申请获取field的最大值
     *
     * @param req
     * @param paramMap
     * @param traceParam
     * @return
     */
    private String getMaxTime(DynamicObject  req, Map<String, Object> paramMap, TripSyncLogParam traceParam) {
        logger.info("商旅集成，字段映射插件执行：{}", traceParam.getTraceid());
        String billfield = paramMap.getOrDefault("billfield", "").toString();
        Object ctx = TripCommonUtil.getDValueByfield(req, billfield);
        List<Date> dates = new ArrayList<>(32);
        if (ctx instanceof Object[]) {
            for (Object o : (Object[]) ctx) {
                if (o instanceof Date) {
                    dates.add((Date) o);
                }
            }
        }
        // Unlike getMixTime, the maximum is formatted as date only, with no time part.
        return TripCommonUtil.date2TimeStamp(Collections.max(dates), "yyyy-MM-dd");
    }

    /**
     * 获取制单人和申请人
     *
     * @param paramMap
     * @param traceParam
     * @return
     */
    public Object getOrderStaffs(Map<String, Object> paramMap, TripSyncLogParam traceParam) {
        logger.info("商旅集成，字段映射插件执行：{}", traceParam.getTraceid());
        DynamicObject bill = (DynamicObject) paramMap.get("bill");
        if (null == bill) {
            return null;
        }
        JSONArray staffList = new JSONArray();

        // Both users are read as referenced objects; each contributes its number as staffCode and
        // its name as staffName.
        final DynamicObject creator = bill.getDynamicObject("creator");
        final DynamicObject applier = bill.getDynamicObject("applier");
        // The creator, when present, always comes first in the list.
        if (creator != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("staffCode", creator.getString("number"));
            jsonObject.put("staffName", creator.getString("name"));
            staffList.add(jsonObject);
        }
        // 如果制单人跟申请人不是一个人才加申请人
        if (applier != null && (creator == null || !ErCommonUtils.getPk(creator).equals(ErCommonUtils.getPk(applier)))) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("staffCode", applier.getString("number"));
            jsonObject.put("staffName", applier.getString("name"));
            staffList.add(jsonObject);
        }
        // The result is an empty JSONArray when both creator and applier are null.
        return staffList;
    }





}
