package kd.fi.er.business.amount.control;

import java.util.Map;
import java.util.TreeMap;

/**
 * 额度释放规则: the rows of a release rule, each releasing a percentage of the month's quota on a
 * day of the month. By a day, the rows due on or before it are released.
 */
public class AmountFreed {

    /** freed day -> freed rate (%) */
    private final TreeMap<Integer, Integer> entries = new TreeMap<>();

    private AmountFreed() {
    }

    public static AmountFreed buildAmountFreed() {
        return new AmountFreed();
    }

    /**
     * @param freedDay  释放日
     * @param freedRate 释放比例(%)
     */
    public void setAmountFreedEntry(int freedDay, int freedRate) {
        // Rows on the same day add up: rates 30 and 20 on day 5 give 50 for that day.
        entries.merge(freedDay, freedRate, Integer::sum);
    }

    /**
     * @return the percentage released by the day, at most 100
     */
    public int getHaveFeededAmount(int day) {
        int rate = 0;
        // The day itself is included: rows on days 5 and 10 both count by day 10, but only day 5
        // counts by day 9.
        for (Map.Entry<Integer, Integer> entry : entries.headMap(day, true).entrySet()) {
            rate += entry.getValue();
        }
        // Rates summing past 100 are capped here.
        return Math.min(rate, 100);
    }
}
