package kd.fi.er.formplugin.daily.web.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Date helpers of the expense bills: text to date, and whole days between a date and today.
 */
public class DateUtils {

    private static final Log logger = LogFactory.getLog(DateUtils.class);

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Parses the text with the given pattern; text that doesn't match gives null.
     */
    public static Date dateFomat(String dateStr, String pattern) {
        // Null or blank text gives null without logging. Only text that fails to parse is logged.
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        try {
            // A new formatter is built on each call, because SimpleDateFormat keeps state and must
            // not be shared between threads.
            return new SimpleDateFormat(pattern).parse(dateStr.trim());
        } catch (ParseException e) {
            logger.error("日期转换失败: " + dateStr + ", 格式: " + pattern, e);
            return null;
        }
    }

    /**
     * Parses yyyy-MM-dd text.
     */
    public static Date str2Date(String dateStr) {
        return dateFomat(dateStr, DATE_PATTERN);
    }

    /**
     * Whole days from the given date to today (the time of day left out): a date ten days ago gives
     * 10, a later date a negative count.
     */
    public static long daysBetween(Date date) {
        // The date must be non-null. Both ends use the server's default zone, so yesterday at
        // 23:59 counted at 00:01 today gives 1.
        LocalDate from = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        return ChronoUnit.DAYS.between(from, LocalDate.now());
    }
}
