/*
 * Supplies the current time to mapping rules as a yyyy-MM-dd string, a yyyy-MM-dd HH:mm:ss string,
 * epoch milliseconds or a Date, with strings formatted in the JVM default time zone.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

public class TimePlugin {
    private static final Log logger = LogFactory.getLog(TimePlugin.class);

    private static class loadClass{
        private static TimePlugin service = new TimePlugin();
    }

    public static TimePlugin getInstance() {
        return loadClass.service;
    }

    private static final String yyMMddHHmmss = "yyyy-MM-dd HH:mm:ss";
    private static final String yyMMdd = "yyyy-MM-dd";

    public Object getShortNowDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return shortDateToStr(new Date());
    }

    public Object getLongNowDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return longDateToStr(new Date());
    }

    public Object getNowTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Milliseconds since the Unix epoch, boxed as a Long.
        return System.currentTimeMillis();
    }

    public Object getNowData(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return new Date();
    }

    /*
        Date 日期类型
        小函数 转换成字符串
    */
    public String shortDateToStr(Date date) {
        // A new formatter is made for each call, since SimpleDateFormat keeps mutable state and
        // this instance is shared by all callers.
        SimpleDateFormat sdf = new SimpleDateFormat(yyMMdd);
        return sdf.format(date);
    }

    /**
     * Same as shortDateToStr, adding hours, minutes and seconds on a 24-hour clock.
     */
    public String longDateToStr(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(yyMMddHHmmss);
        return sdf.format(date);
    }
}
