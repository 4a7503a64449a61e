/*
 * Static helpers for overdue-order handling: cutting a date back to midnight and joining message
 * lists. The private constructor blocks instances.
 */
package kd.fi.er.business.trip.overtime;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 订单超期处理的公共方法
 */
public class OvertimeUtil {

    /**
     * 换行
     */
    public static final String CR = "\n";

    private OvertimeUtil() {
    }

    /**
     * 去掉时分秒毫秒，只保留日期
     */
    public static Date stripTime(Date date) {
        // Calendar.getInstance uses the JVM's default time zone, so the result is local midnight.
        // A null date throws NullPointerException at setTime.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String join(List<String> list, String separator) {
        // A null list throws NullPointerException, and an empty list gives an empty string.
        return String.join(separator, list);
    }
}
