/*
 * Builds monthly counts of bills with origin "3" for a skill-data pull and returns them as
 * labelled metric maps. pullData picks an entity and table pair from the context's skill code.
 * preExecuteSql then gathers three counts: an ORM count inside the context's start and end window,
 * plus raw SQL counts for the previous and the current calendar month. A matching deal method
 * turns the counts into maps holding number, name, value and valueType, and also sets the result's
 * total count. The monthly boundaries come from getTime, which reads the server clock rather than
 * the context dates.
 */
package kd.fi.er.business.fatvs.skilldata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/***
 * 语音出差技能数据对接
 * 按月统计
 */
public class IndexAccessApi implements ISkillRunnable {

    /**
     * 报销单技能编码
     */
    private static final String TRIP_REIMBURSEBILL_KEY = "znyyclbx";
    /**
     * 申请单技能编码
     */
    private static final String TRIP_REQBILL_KEY = "znyyccsq";

    /**
     * 费用报销单技能编码
     */
    private static final String TRIP_DAILY_REIMBURSE_KEY = "znyyfybx";

    /**
     * 费用报销单存储表
     */
    private static final String TRIP_DAILY_REIMBURSE_TABLE = "t_er_dailyreimbursebill";

    /**
     * Immutable holder of three values. In this class first is the count inside the context
     * window, second is the previous month's count and third is the current month's count.
     */
    static class ThreeTuple<A, B, C> {
        public final A first;
        public final B second;
        public final C third;

        public ThreeTuple(A first, B second, C third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /**
     * The date and skill number are set before the switch, so they are returned even for an
     * unknown skill code; in that case the default branch leaves the result's data unset.
     */
    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        // 获取技能编码
        String skillNum = skillRunContext.getSkillNum();
        // 获取返回结果
        SkillRunResult skillResult = skillRunContext.getSkillResult();
        // 获取查询起始日期
        Date startTime = skillRunContext.getStartTime();
        // 获取查询结束日期
        Date endTime = skillRunContext.getEndTime();
        //设置返回结果中的统计时间
        skillResult.setDate(skillRunContext.getStartTime());
        //设置返回结果中的技能编码
        skillResult.setSkillNum(skillNum);

        // A string switch throws NullPointerException if getSkillNum returns null.
        switch (skillNum) {
            case TRIP_REIMBURSEBILL_KEY:
                // 上月和当月数据查询
                skillResult.setData(
                        dealTripReimburseBill(preExecuteSql(startTime, endTime, "er_tripreimbursebill", "t_er_reimbursebill"), skillResult));
                break;
            case TRIP_REQBILL_KEY:
                // 上月和当月数据查询
                skillResult.setData(
                        dealTripReqBill(preExecuteSql(startTime, endTime, "er_tripreqbill", "t_er_reqBill"), skillResult));
                break;
            case TRIP_DAILY_REIMBURSE_KEY:
                // 上月和当月数据查询
                skillResult.setData(
                        dealTripDailyReimburseBill(preExecuteSql(startTime, endTime, "er_dailyreimbursebill", TRIP_DAILY_REIMBURSE_TABLE), skillResult));
                break;
            default:
                break;
        }
        return skillResult;
    }


    /**
     * 上月和当月数据查询前置处理
     */
    private ThreeTuple<Integer, Integer, Integer> preExecuteSql(Date startTime, Date endTime, String entityName, String tableName) {
        // These stay 0 when a query returns a null DataSet, so the metrics then report zero
        // instead of failing.
        int preRowCount = 0;
        int currentRowCount = 0;
        // 查询符合条件的全量数据
        QFilter startTimeFilter = new QFilter("createtime", ">=", startTime);
        // Both ends of the context window are inclusive here, unlike the half-open monthly ranges
        // in the SQL below.
        QFilter endTimeFilter = new QFilter("createtime", "<=", endTime);
        // 查询语音出差单据
        QFilter originFilter = new QFilter("origin", "=", "3");
        // Only the size of this collection is used. It becomes the tuple's first value and the
        // total count reported by the deal methods.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "id", new QFilter[]{startTimeFilter, endTimeFilter, originFilter});

        // 上月查询语句
        StringBuilder preSqlString = new StringBuilder("/*dialect*/select fid from %s where fcreatetime >= '%s' and fcreatetime < '%s' and forigin='3'");
        // The range is the start of the previous month up to, but not including, the start of the
        // current month. On the 15th of March, for example, getTime(-1) gives yyyy-02-01 and
        // getTime(0) gives yyyy-03-01.
        String querySql = String.format(preSqlString.toString(), tableName, getTime(-1), getTime(0));
        // The table name and the dates are put into the SQL text with String.format, not bound as
        // parameters, so tableName must be one of the constants passed by pullData.
        DataSet preRows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("er"), querySql);
        if (preRows != null) {
            preRowCount = countDataSet(preRows);
        }

        // 当月查询语句
        StringBuilder curSqlString = new StringBuilder("/*dialect*/select fid from %s where fcreatetime >= '%s' and fcreatetime < '%s' and forigin='3'");
        // The current-month range runs from the first of this month up to the first of next month,
        // so the count covers the whole month, including days after today.
        querySql = String.format(curSqlString.toString(), tableName, getTime(0), getTime(1));
        DataSet currentRows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("er"), querySql);
        if (currentRows != null) {
            currentRowCount = countDataSet(currentRows);
        }

        // Tuple order is (window count, previous month, current month); the deal methods read
        // second and third as the two monthly counts.
        return new ThreeTuple<>(dynamicObjects.size(), preRowCount, currentRowCount);
    }


    /**
     * 数据集遍历
     */
    private int countDataSet(DataSet dataSet) {
        int count = 0;
        // Rows are counted one by one while iterating the DataSet; nothing else reads the DataSet
        // afterwards.
        for (Row r : dataSet) {
            ++count;
        }
        return count;
    }


    /**
     * 处理语音出差申请单
     */
    private List<Map<String, String>> dealTripReqBill(ThreeTuple<Integer, Integer, Integer> resultTuple, SkillRunResult skillResult) {
        // At most four entries are added: previous month, current month, an optional ratio, and
        // the total.
        List<Map<String, String>> resList = Lists.newArrayListWithCapacity(4);
        // 上月
        Map<String, String> resMap = new HashMap<>(4);
        int totalCount = 0;
        int preMonthTotalCount = 0;
        int currentMonthTotalCount = 0;
        String currentRatio = "";

        //语音出差申请单-上月数量
        preMonthTotalCount = resultTuple.second;
        resMap.put("number", "syyyccsqzs");
        resMap.put("name", ResManager.loadKDString("上月语音出差申请总数", "IndexAccessApi_1", "fi-er-formplugin", new Object[0]));
        resMap.put("value", String.valueOf(preMonthTotalCount));
        resMap.put("valueType", "0");
        resList.add(resMap);
        // 本月
        resMap = new HashMap<>(4);
        //语音出差申请单-当月数量
        currentMonthTotalCount = resultTuple.third;
        resMap.put("number", "dyyyccsqzs");
        resMap.put("name", ResManager.loadKDString("当月语音出差申请总数", "IndexAccessApi_2", "fi-er-formplugin", new Object[0]));
        resMap.put("value", String.valueOf(currentMonthTotalCount));
        resMap.put("valueType", "0");
        resList.add(resMap);

        // 比例
        resMap = new HashMap<>(4);
        // getTotal counts every bill created in the current month in this table, whatever its
        // origin, so the ratio is the share of origin-3 bills among all of this month's bills.
        Integer total = getTotal("t_er_reqBill");
        // The ratio entry is skipped when the month has no bills, which avoids an
        // ArithmeticException from dividing by zero. The list then holds three entries.
        if (total != 0) {
            // 当月比例
            currentRatio = new BigDecimal(currentMonthTotalCount).divide(new BigDecimal(total), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
            resMap.put("number", "dyyyccsqbl");
            resMap.put("name", ResManager.loadKDString("当月语音出差申请比例", "IndexAccessApi_3", "fi-er-formplugin", new Object[0]));
            resMap.put("value", currentRatio);
            // valueType "1" marks the percentage string; the plain counts use "0".
            resMap.put("valueType", "1");
            resList.add(resMap);
        }

        // 返回结果中的总计
        resMap = new HashMap<>(4);
        // The reported total is the count inside the context window, not either monthly count.
        totalCount = resultTuple.first;
        skillResult.setTotalCount(totalCount);
        resMap.put("number", "clsjzl");
        resMap.put("name", ResManager.loadKDString("处理数据总量", "IndexAccessApi_0", "fi-er-formplugin", new Object[0]));
        resMap.put("value", String.valueOf(totalCount));
        resMap.put("valueType", "0");
        resList.add(resMap);
        return resList;
    }


    /**
     * 处理语音出差报销单
     */
    private List<Map<String, String>> dealTripReimburseBill(ThreeTuple<Integer, Integer, Integer> resultTuple, SkillRunResult skillResult) {
        List<Map<String, String>> resList = Lists.newArrayListWithCapacity(4);
        // 上月
        Map<String, String> resMap = new HashMap<>(4);
        int totalCount = 0;
        int preMonthTotalCount = 0;
        int currentMonthTotalCount = 0;
        String currentRatio = "";
        //上月报销单总计
        preMonthTotalCount = resultTuple.second;
        resMap.put("number", "syyyclbxzs");
        resMap.put("name", ResManager.loadKDString("上月语音差旅报销总数", "IndexAccessApi_4", "fi-er-formplugin", new Object[0]));
        resMap.put("value", String.valueOf(preMonthTotalCount));
        resMap.put("valueType", "0");
        resList.add(resMap);
        // 本月
        resMap = new HashMap<>(4);
        //本月报销单总计
        currentMonthTotalCount = resultTuple.third;
        resMap.put("number", "dyyyclbxzs");
        resMap.put("name", ResManager.loadKDString("当月语音差旅报销总数", "IndexAccessApi_5", "fi-er-formplugin", new Object[0]));
        resMap.put("value", String.valueOf(currentMonthTotalCount));
        resMap.put("valueType", "0");
        resList.add(resMap);

        // 比例
        resMap = new HashMap<>(4);
        // The table here must match the one pullData passes for this skill, so the numerator and
        // the denominator count the same bills.
        Integer total = getTotal("t_er_reimbursebill");
        if (total != 0) {
            // 当月比例
            currentRatio = new BigDecimal(currentMonthTotalCount).divide(new BigDecimal(total), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
            resMap.put("number", "dyyyclbxbl");
            resMap.put("name", ResManager.loadKDString("当月语音差旅报销比例", "IndexAccessApi_6", "fi-er-formplugin", new Object[0]));
            resMap.put("value", currentRatio);
            resMap.put("valueType", "1");
            resList.add(resMap);
        }

        // 返回结果中的总计
        resMap = new HashMap<>(4);
        totalCount = resultTuple.first;
        skillResult.setTotalCount(totalCount);
        resMap.put("number", "clsjzl");
        resMap.put("name", ResManager.loadKDString("处理数据总量", "IndexAccessApi_0", "fi-er-formplugin", new Object[0]));
        resMap.put("value", String.valueOf(totalCount));
        resMap.put("valueType", "0");
        resList.add(resMap);
        return resList;
    }

    /**
     * 处理费用报销单
     */
    private List<Map<String, String>> dealTripDailyReimburseBill(ThreeTuple<Integer, Integer, Integer> resultTuple, SkillRunResult skillResult) {
        List<Map<String, String>> resList = Lists.newArrayListWithCapacity(4);
        // 上月
        Map<String, String> resMap = new HashMap<>(4);
        int totalCount = 0;
        int preMonthTotalCount = 0;
        int currentMonthTotalCount = 0;
        String currentRatio = "";
        //上月报销单总计
        preMonthTotalCount = resultTuple.second;
        resMap.put("number", "syyyfybxzs");
        resMap.put("name", ResManager.loadKDString("上月语音费用报销总数", "IndexAccessApi_7", "fi-er-formplugin", new Object[0]));
        resMap.put("value", String.valueOf(preMonthTotalCount));
        resMap.put("valueType", "0");
        resList.add(resMap);
        // 本月
        resMap = new HashMap<>(4);
        //本月报销单总计
        currentMonthTotalCount = resultTuple.third;
        resMap.put("number", "dyyyfybxzs");
        resMap.put("name", ResManager.loadKDString("当月语音费用报销总数", "IndexAccessApi_8", "fi-er-formplugin", new Object[0]));
        resMap.put("value", String.valueOf(currentMonthTotalCount));
        resMap.put("valueType", "0");
        resList.add(resMap);

        // 比例
        resMap = new HashMap<>(4);
        Integer total = getTotal(TRIP_DAILY_REIMBURSE_TABLE);
        if (total != 0) {
            // 当月比例
            currentRatio = new BigDecimal(currentMonthTotalCount).divide(new BigDecimal(total), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
            resMap.put("number", "dyyyfybxbl");
            resMap.put("name", ResManager.loadKDString("当月语音费用报销比例", "IndexAccessApi_9", "fi-er-formplugin", new Object[0]));
            resMap.put("value", currentRatio);
            resMap.put("valueType", "1");
            resList.add(resMap);
        }

        // 返回结果中的总计
        resMap = new HashMap<>(4);
        totalCount = resultTuple.first;
        // Each deal method overwrites the result's total count; only the branch pullData picked
        // runs, so one value is set per call.
        skillResult.setTotalCount(totalCount);
        resMap.put("number", "clsjzl");
        resMap.put("name", ResManager.loadKDString("处理数据总量", "IndexAccessApi_0", "fi-er-formplugin", new Object[0]));
        resMap.put("value", String.valueOf(totalCount));
        resMap.put("valueType", "0");
        resList.add(resMap);
        return resList;
    }

    /**
     * 获取当月单据总数
     */
    private Integer getTotal(String tableName) {
        // Unlike preExecuteSql, this query has no origin filter, so it counts all of the current
        // month's bills in the table.
        int currentRowCount = 0;
        // 当月查询语句
        StringBuilder curSqlString = new StringBuilder("/*dialect*/select fid from %s where fcreatetime >= '%s' and fcreatetime <'%s'");
        // 当月数据
        String querySql = String.format(curSqlString.toString(), tableName, getTime(0), getTime(1));
        // Each call runs a separate query, so the ratio's numerator and denominator are read at
        // slightly different moments.
        DataSet currentRows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("er"), querySql);
        if (currentRows != null) {
            currentRowCount = countDataSet(currentRows);
        }

        return currentRowCount;
    }

    /**
     * 获取相对当月偏移若干月份的月初日期
     */
    private static String getTime(int value) {
        // Yields the first day of the month that lies value months from now, formatted to match
        // the string literals compared with fcreatetime in the SQL.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The month is shifted before the day is set. On the 31st of January, adding one month
        // clamps the date to the end of February, and the next line then moves it to February 1.
        cal.add(Calendar.MONTH, value);
        // The actual minimum of DAY_OF_MONTH is 1 in the Gregorian calendar, so this sets the day
        // to the first.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return sdf.format(cal.getTime());
    }
}
