package kd.fi.er.business.servicehelper;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.FormConstants;

/**
 * 低碳积分: every score a user earns is one row of the integral record (user, score, integraltype,
 * createtime); the year score and the ranking add up the rows of the current year.
 */
public class IntegralServiceHelper {

    /** 积分类型: 其他 */
    private static final String TYPE_OTHER = "0";
    /** 积分类型: 首次进入应用 */
    private static final String TYPE_FIRST_ENTER = "1";
    /** 积分类型: 点赞 */
    private static final String TYPE_PRAISE = "2";
    /** 积分类型: 出行 */
    private static final String TYPE_TRIP = "3";

    /**
     * Only static helpers; no instances.
     */
    private IntegralServiceHelper() {
    }

    /**
     * 是否首次进入应用
     *
     * @return the number of first-entry records of the user, 0 on the first entry
     */
    public static int isFirstEnterApp(Long userId) {
        // Counts first-entry records of every year, so the first-entry bonus is given once per
        // user, not once per year.
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("integraltype", "=", TYPE_FIRST_ENTER)};
        return QueryServiceHelper.query(FormConstants.ER_INTEGRALRECORD, "id", filters).size();
    }

    /**
     * 记录用户积分
     *
     * @param score    积分
     * @param isPraise 点赞所得
     * @param isTrip   出行所得
     */
    public static void insertUserScore(Long userId, int score, boolean isPraise, boolean isTrip) {
        // Praise wins when both flags are true; with neither flag the record is of type 0.
        String type = isPraise ? TYPE_PRAISE : (isTrip ? TYPE_TRIP : TYPE_OTHER);
        saveRecord(userId, score, type);
    }

    /**
     * 记录首次进入应用, so that the first-entry bonus is given once
     */
    public static void insertFirstEnterIntegralRescord(Long userId) {
        // Score 0 keeps the first-entry marker from changing any year score or ranking sum.
        saveRecord(userId, 0, TYPE_FIRST_ENTER);
    }

    /**
     * 积分排行: the users among userIds that have scores this year, best first, with their avatar
     * and year score (fields user, avatar, yearscore).
     *
     * @param curUserId 当前用户
     */
    public static DynamicObjectCollection getPraiseUserDataSet(List<Long> userIds, Long curUserId) throws SQLException {
        QFilter[] filters = {new QFilter("user", "in", userIds), getThisYearFilter()};
        return queryYearScore(filters, new String[]{"user", "avatar"});
    }

    /**
     * 当前用户今年是否有积分
     *
     * @return the number of the user's score records of this year
     */
    public static int ishaveMyId(Long userId) throws SQLException {
        QFilter[] filters = {new QFilter("user", "=", userId), getThisYearFilter()};
        return QueryServiceHelper.query(FormConstants.ER_INTEGRALRECORD, "id", filters).size();
    }

    /**
     * 当前用户的年积分 (fields user, yearscore); yearscore is 0 when the user has no score this year
     */
    public static DynamicObject getMyScoreList(Long userId) {
        QFilter[] filters = {new QFilter("user", "=", userId), getThisYearFilter()};
        // Grouping by user alone under a one-user filter gives at most one row.
        DynamicObjectCollection rows = queryYearScore(filters, new String[]{"user"});
        if (!rows.isEmpty()) {
            return rows.get(0);
        }
        // Built in memory and never saved, so a user without scores this year still gets a row
        // with yearscore 0.
        DynamicObject empty = new DynamicObject(EntityMetadataCache.getDataEntityType(FormConstants.ER_INTEGRALRECORD));
        empty.set("user", userId);
        empty.set("yearscore", 0);
        return empty;
    }

    private static DynamicObjectCollection queryYearScore(QFilter[] filters, String[] groupFields) {
        ORM orm = ORM.create();
        // Aliasing score as yearscore lets the summed column keep the name callers read; user.id
        // as user makes the group key the user id.
        DataSet dataSet = orm.queryDataSet("fi.er.IntegralServiceHelper", FormConstants.ER_INTEGRALRECORD,
                "user.id as user,user.picturefield as avatar,score as yearscore", filters);
        try {
            // Rows are summed per group, then ordered highest first; the order of equal sums is
            // not fixed.
            DataSet sum = dataSet.groupBy(groupFields).sum("yearscore").finish()
                    .orderBy(new String[]{"yearscore desc"});
            // The collection is built inside the try, before the finally closes the source data
            // set.
            return orm.toPlainDynamicObjectCollection(sum);
        } finally {
            dataSet.close();
        }
    }

    private static void saveRecord(Long userId, int score, String type) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(FormConstants.ER_INTEGRALRECORD));
        record.set("user", userId);
        record.set("score", score);
        record.set("integraltype", type);
        // The year filters compare this creation time against the start of the current year.
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static QFilter getThisYearFilter() {
        // Uses the JVM's default time zone, so "this year" starts at local midnight.
        Calendar cal = Calendar.getInstance();
        // A call at any time in March gives 1 January, 00:00:00, of the same year.
        cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        // Without this the bound keeps the current milliseconds and skips records from the first
        // part of the year's first second.
        cal.set(Calendar.MILLISECOND, 0);
        return new QFilter("createtime", ">=", cal.getTime());
    }
}
