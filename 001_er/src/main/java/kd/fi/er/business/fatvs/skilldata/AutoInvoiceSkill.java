/*
 * Produces intelligent-invoice reimbursement statistics for one skill. pullData acts only when the
 * context's skill number matches. It fills the result with the number of auto-mapped bills created
 * inside the context's time window, plus three indicators from genStatisticsData. Every count adds
 * together three count queries, one each over the daily, public and trip reimbursement tables. The
 * "auto" variants also require fautomapinvoice = '1'. Query text comes from String.format on fixed
 * templates: range templates bound fcreatetime on both ends, and fix templates compare it to one
 * value.
 */
package kd.fi.er.business.fatvs.skilldata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErConstants;

import org.apache.commons.lang3.StringUtils;

public class AutoInvoiceSkill implements ISkillRunnable {
    private static final Log logger = LogFactory.getLog(AutoInvoiceSkill.class);

    /**
     * pullData fills the result only for this skill number and returns it unchanged for any other.
     */
    private static final String skillNumber = "znfpbx";//技能编码
    /**
     * dateType is compared to this value ignoring case, and any other value takes the fixed-date
     * branch.
     */
    private static final String DateType_Range = "range";
    private static final String DateType_Fix = "fix";

    /**
     * Range queries include both ends. A month or year range ends at its last second, such as
     * '2024-12-31 23:59:59', so bills created during the last day count.
     */
    private static final String dailyAllSql_Range = "select count(1) as count from t_er_dailyreimbursebill where fcreatetime >= '%s' and fcreatetime <= '%s'";
    private static final String dailyAutoSql_Range = "select count(1) as count from t_er_dailyreimbursebill where fcreatetime >= '%s' and fcreatetime <= '%s' and fautomapinvoice = '1'";

    private static final String publicAllSql_Range = "select count(1) as count from t_er_pubreimbill where fcreatetime >= '%s' and fcreatetime <= '%s'";
    private static final String publicAutoSql_Range = "select count(1) as count from t_er_pubreimbill where fcreatetime >= '%s' and fcreatetime <= '%s' and fautomapinvoice = '1'";

    private static final String tripAllSql_Range = "select count(1) as count from t_er_reimbursebill where fcreatetime >= '%s' and fcreatetime <= '%s'";
    private static final String tripAutoSql_Range = "select count(1) as count from t_er_reimbursebill where fcreatetime >= '%s' and fcreatetime <= '%s' and fautomapinvoice = '1'";

    /**
     * Fix templates test fcreatetime for equality against a single formatted value instead of a
     * span.
     */
    private static final String dailyAllSql_Fix = "select count(1) as count from t_er_dailyreimbursebill where fcreatetime = '%s'";
    private static final String dailyAutoSql_Fix = "select count(1) as count from t_er_dailyreimbursebill where fcreatetime = '%s' and fautomapinvoice = '1'";

    private static final String publicAllSql_Fix = "select count(1) as count from t_er_pubreimbill where fcreatetime = '%s'";
    private static final String publicAutoSql_Fix = "select count(1) as count from t_er_pubreimbill where fcreatetime = '%s' and fautomapinvoice = '1'";

    private static final String tripAllSql_Fix = "select count(1) as count from t_er_reimbursebill where fcreatetime = '%s'";
    private static final String tripAutoSql_Fix = "select count(1) as count from t_er_reimbursebill where fcreatetime = '%s' and fautomapinvoice = '1'";


    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        String skillNum = skillRunContext.getSkillNum();
        SkillRunResult skillResult = skillRunContext.getSkillResult();

        // For a different skill number, the context's result object comes back untouched.
        if (StringUtils.equals(skillNum, skillNumber)) {
            // The total count covers the context's start and end window. The data list uses the
            // current and previous calendar months from LocalDate.now and ignores that window.
            skillResult.setDate(skillRunContext.getStartTime());
            skillResult.setSkillNum(skillNum);
            skillResult.setTotalCount(getRangeDateCount(skillRunContext.getStartTime(), skillRunContext.getEndTime()));
            skillResult.setFailCount(0);
            skillResult.setData(genStatisticsData());
        }
        return skillResult;
    }


    /**
     * Returns three maps in a fixed order: last month's auto count, this month's auto count and
     * this month's auto share. valueType is "0" for the counts and "1" for the share. Month
     * strings are not zero-padded, such as "5", which works because the range branch parses them
     * with Integer.parseInt.
     */
    public List genStatisticsData() {
        List<Map<String, String>> data = new ArrayList<>();
        LocalDate now = LocalDate.now();
        String year_cur = String.valueOf(now.getYear());
        String month_cur = String.valueOf(now.getMonth().getValue());

        // Stepping back one month and then to day one also crosses year ends. For example,
        // 2025-01-15 gives 2024-12-01, so year_last is "2024" and month_last is "12".
        LocalDate last = now.plusMonths(-1).with(TemporalAdjusters.firstDayOfMonth());
        String year_last = String.valueOf(last.getYear());
        String month_last = String.valueOf(last.getMonth().getValue());

        Map<String, String> syznbxzs = new HashMap<>(4);
        syznbxzs.put("number", "syznbxzs");
        syznbxzs.put("name", ResManager.loadKDString("上月智能报销总数", "CloseBill_1", "fi-er-business", new Object[0]));
        // The empty day is ignored, because the range branch never reads day.
        syznbxzs.put("value", getAutoDateData(year_last,month_last,"",DateType_Range));
        syznbxzs.put("valueType", "0");

        Map<String, String> byznbxzs = new HashMap<>(4);
        byznbxzs.put("number", "byznbxzs");
        byznbxzs.put("name", ResManager.loadKDString("本月智能报销总数", "CloseBill_2", "fi-er-business", new Object[0]));
        byznbxzs.put("value", getAutoDateData(year_cur,month_cur,"",DateType_Range));
        byznbxzs.put("valueType", "0");

        Map<String, String> byznbxzb = new HashMap<>(4);
        byznbxzb.put("number", "byznbxzb");
        byznbxzb.put("name", ResManager.loadKDString("本月智能报销占比", "CloseBill_3", "fi-er-business", new Object[0]));
        byznbxzb.put("value", getMonthRate(year_cur,month_cur,"",DateType_Range));
        byznbxzb.put("valueType", "1");

        data.add(syznbxzs);
        data.add(byznbxzs);
        data.add(byznbxzb);

        return data;
    }

    /*
     * 获取年/月/日范围的已智能发票数
     *
     */
    private String getAutoDateData(String year, String month, String day, String dateType) {
        // Builds the three auto-mapped queries for either a span or a single value, runs each one
        // and adds their count columns. The total is returned as a decimal string.
        LocalDate today = LocalDate.now();
        int count = 0;

        String startDateStr, endDateStr, fixDateStr;

        String dailyAuto;
        String publicAuto;
        String tripAuto;

        // In range mode an empty year falls back to the current year, and an empty month widens
        // the span to the whole year.
        if (dateType.equalsIgnoreCase(DateType_Range)) {
            String qYear;
            if (StringUtils.isEmpty(year)) {
                qYear = String.valueOf(today.getYear());
            }else{
                qYear = year;
            }

            if (StringUtils.isEmpty(month)) {//未指定月份，就查这一年的
                // For example, year "2024" with no month spans '2024-01-01' to '2024-12-31
                // 23:59:59'.
                startDateStr = qYear + "-01-01";
                endDateStr = qYear + "-12-31 23:59:59";
            } else {//指定了月份，就查这一月的
                // For example, "2024" and "2" give 2024-02-01 to '2024-02-29 23:59:59'. A
                // non-numeric part throws NumberFormatException, and a month outside 1 to 12 makes
                // LocalDate.of throw DateTimeException.
                LocalDate startDate = LocalDate.of(Integer.parseInt(qYear), Integer.parseInt(month), 1);
                LocalDate endDate = startDate.with(TemporalAdjusters.lastDayOfMonth());
                startDateStr = startDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
                endDateStr = endDate.format(DateTimeFormatter.ISO_LOCAL_DATE) + " 23:59:59";
            }

            dailyAuto = String.format(dailyAutoSql_Range, startDateStr, endDateStr);
            publicAuto = String.format(publicAutoSql_Range, startDateStr, endDateStr);
            tripAuto = String.format(tripAutoSql_Range, startDateStr, endDateStr);
        } else {
            // The parts are joined exactly as given, with no padding and no default year. For
            // example, "2024", "5" and "1" give "2024-5-1".
            fixDateStr = year + "-" + month + "-" + day;

            dailyAuto = String.format(dailyAutoSql_Fix, fixDateStr);
            publicAuto = String.format(publicAutoSql_Fix, fixDateStr);
            tripAuto = String.format(tripAutoSql_Fix, fixDateStr);
        }

        logger.info("【财税】智能发票报销dailyAuto "+ dailyAuto);
        // Each query goes through ErConstants.FI_DB_ROUTE. Try-with-resources closes its DataSet
        // even if reading a row throws. The sum runs over every returned row, and count(1) without
        // grouping returns one row.
        try (DataSet ds = DB.queryDataSet(getClass().getName(), ErConstants.FI_DB_ROUTE, dailyAuto) ) {
            for (Row row : ds) {
                count+=row.getInteger("count");
            }
        }

        logger.info("【财税】智能发票报销publicAuto "+ publicAuto);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), ErConstants.FI_DB_ROUTE, publicAuto) ) {
            for (Row row : ds) {
                count+=row.getInteger("count");
            }
        }

        logger.info("【财税】智能发票报销tripAuto "+ tripAuto);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), ErConstants.FI_DB_ROUTE, tripAuto) ) {
            for (Row row : ds) {
                count+=row.getInteger("count");
            }
        }
        // Gives a string so genStatisticsData can put it straight into the value map and
        // getMonthRate can parse it with BigDecimal.
        return String.valueOf(count);
    }
    /*
     * 获取年/月/日范围的所有发票数
     *
     */
    private String getAllDateData(String year, String month, String day, String dateType) {
        // Follows getAutoDateData step for step but uses the templates without the fautomapinvoice
        // filter, so it counts every bill in the same span. getMonthRate depends on both methods
        // building identical bounds from the same arguments.
        LocalDate today = LocalDate.now();
        int count = 0;

        String startDateStr, endDateStr, fixDateStr;

        String dailyAll;
        String publicAll;
        String tripAll;

        if (dateType.equalsIgnoreCase(DateType_Range)) {
            String qYear;
            if (StringUtils.isEmpty(year)) {
                qYear = String.valueOf(today.getYear());
            }else{
                qYear = year;
            }

            if (StringUtils.isEmpty(month)) {//未指定月份，就查这一年的
                startDateStr = qYear + "-01-01";
                endDateStr = qYear + "-12-31 23:59:59";
            } else {//指定了月份，就查这一月的
                LocalDate startDate = LocalDate.of(Integer.parseInt(qYear), Integer.parseInt(month), 1);
                LocalDate endDate = startDate.with(TemporalAdjusters.lastDayOfMonth());
                startDateStr = startDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
                endDateStr = endDate.format(DateTimeFormatter.ISO_LOCAL_DATE) + " 23:59:59";
            }

            dailyAll = String.format(dailyAllSql_Range, startDateStr, endDateStr);
            publicAll = String.format(publicAllSql_Range, startDateStr, endDateStr);
            tripAll = String.format(tripAllSql_Range, startDateStr, endDateStr);
        } else {
            fixDateStr = year + "-" + month + "-" + day;

            dailyAll = String.format(dailyAllSql_Fix, fixDateStr);
            publicAll = String.format(publicAllSql_Fix, fixDateStr);
            tripAll = String.format(tripAllSql_Fix, fixDateStr);
        }

        logger.info("【财税】智能发票报销dailyAll "+ dailyAll);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), ErConstants.FI_DB_ROUTE, dailyAll) ) {
            for (Row row : ds) {
                count+=row.getInteger("count");
            }
        }

        logger.info("【财税】智能发票报销publicAll "+ publicAll);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), ErConstants.FI_DB_ROUTE, publicAll) ) {
            for (Row row : ds) {
                count+=row.getInteger("count");
            }
        }

        logger.info("【财税】智能发票报销tripAll "+ tripAll);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), ErConstants.FI_DB_ROUTE, tripAll) ) {
            for (Row row : ds) {
                count+=row.getInteger("count");
            }
        }

        // The total is returned as a decimal string, the same as getAutoDateData.
        return String.valueOf(count);
    }

    //获取某个日期区间段的智能发票报销单数
    private int getRangeDateCount(Date startDate, Date endDate) {
        // Counts auto-mapped bills between two Date values, with both ends included, using only
        // the range templates.
        int count = 0;

        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe. It formats in the JVM default time zone, so midnight on 1 May 2024 becomes
        // '2024-05-01 00:00:00'.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDateStr = format.format(startDate);
        String endDateStr = format.format(endDate);

        String dailyAuto = String.format(dailyAutoSql_Range, startDateStr, endDateStr);
        String publicAuto = String.format(publicAutoSql_Range, startDateStr, endDateStr);
        String tripAuto = String.format(tripAutoSql_Range, startDateStr, endDateStr);

        logger.info("【财税】智能发票报销dailyAuto Range "+ dailyAuto);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), ErConstants.FI_DB_ROUTE, dailyAuto) ) {
            for (Row row : ds) {
                count+=row.getInteger("count");
            }
        }

        logger.info("【财税】智能发票报销publicAuto Range "+ publicAuto);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), ErConstants.FI_DB_ROUTE, publicAuto) ) {
            for (Row row : ds) {
                count+=row.getInteger("count");
            }
        }

        logger.info("【财税】智能发票报销tripAuto Range "+ tripAuto);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), ErConstants.FI_DB_ROUTE, tripAuto) ) {
            for (Row row : ds) {
                count+=row.getInteger("count");
            }
        }
        // The int total feeds SkillRunResult.setTotalCount directly.
        return count;
    }

    /*
     * 根据总单数和智能发票单数求占比
     */
    private String getMonthRate(String year, String month, String day, String dateType) {
        // Each of the two calls runs its own three queries, so one rate costs six database round
        // trips.
        String allDateData = this.getAllDateData(year, month, day, dateType);
        String autoDateData = this.getAutoDateData(year, month, day, dateType);
        BigDecimal all = new BigDecimal(allDateData);
        BigDecimal auto = new BigDecimal(autoDateData);
        // With no bills in the span, this returns "0.00%" instead of dividing by zero.
        if (all.signum() == 0) {
            return BigDecimal.ZERO.setScale(2) + "%";
        }
        // The quotient is rounded half-up to two places before the multiplication by 100, so the
        // result keeps two decimals but only whole-percent precision. For example, 1 of 3 gives
        // 0.33 and then "33.00%", and 2 of 3 gives 0.67 and then "67.00%".
        BigDecimal result = auto.divide(all, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
        return result + "%";
    }

}
