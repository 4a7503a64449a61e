/*
 * Defines the reimbursement-limit contract that each control method implements, and supplies
 * shared logic for employees and departments. Limits are read from approved control records in
 * er_reimburseamount (employee) or er_dept_reimctl (department), by month, quarter or year. Used
 * amounts are summed from er_dailyreimbursebill and then combined with amounts from
 * DailyAmountUtils and from an extension hook. ErStdConfig.standardQuotaQuery decides whether the
 * standard bill amount is part of the total. The summing queries share a per-thread cache that is
 * valid within one trace, and balances are limit minus used, never below zero.
 */
package kd.fi.er.business.daily.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.amount.control.impl.AmountFreedImpl;
import kd.fi.er.business.cache.TraceCache;
import kd.fi.er.business.daily.amount.service.util.DailyAmountUtils;
import kd.fi.er.business.daily.service.impl.AccumulateControlServiceImpl;
import kd.fi.er.business.daily.service.impl.MonthlyControlServiceImpl;
import kd.fi.er.business.daily.service.impl.QuarterlyControlServiceImpl;
import kd.fi.er.business.daily.service.impl.YearlyControlServiceImpl;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant;
import kd.fi.er.common.reimctl.ReimburseControlCurrency;
import kd.fi.er.model.WrappedObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销限额相关接口
 */
public interface ReimburseAmountControlService {
    /**
     * Interface fields are implicitly public static final, so this single logger is shared by
     * every default and static method here and by all implementations.
     */
    Log log = LogFactory.getLog(ReimburseAmountControlService.class);

    /**
     * 费用报销单状态
     */
    List<String> BILL_STATUS_WITH_REIMBURSE = Collections.unmodifiableList(Arrays.asList(
        "B",
        "C",
        "E",
        "F",
        "G",
        "I"));

    /**
     * Four of the six codes in BILL_STATUS_WITH_REIMBURSE; getAuditReimbursedAmountBetween filters
     * with this list, so bills whose status is only in STATUS_IN_REIMBURSE are left out of the
     * audited amount.
     */
    List<String> BILL_STATUS_WITH_REIMBURSE_AUDIT = Collections.unmodifiableList(Arrays.asList(
        "E",
        "F",
        "G",
        "I"));

    /**
     * The two codes of BILL_STATUS_WITH_REIMBURSE that are not in the audit list; the two
     * current-in-reimbursement methods query with only these, so together the two lists cover all
     * six statuses.
     */
    List<String> STATUS_IN_REIMBURSE = Collections.unmodifiableList(Arrays.asList(
        "B",
        "C"
    ));

    /**
     * Field keys of the twelve monthly limit columns, in calendar order; index i corresponds to
     * Month.of(i + 1), and the list joined with commas is the select-field string for the monthly
     * loads.
     */
    List<String> MONTHS = Collections.unmodifiableList(Arrays.asList(
            "month1",
            "month2",
            "month3",
            "month4",
            "month5",
            "month6",
            "month7",
            "month8",
            "month9",
            "month10",
            "month11",
            "month12"));

    /**
     * 按追踪缓存报销单金额的查询结果, 相同条件的查询可从缓存中取出
     */
    ThreadLocal<TraceCache<String, BigDecimal>> reimburseAmountInDailyReimburseBillTL = ThreadLocal.withInitial(TraceCache::new);

    /**
     * 控制器Map
     */
    Map<ErExpenseItemConstant.ReimburseAmountCtlMethod, ReimburseAmountControlService> controlServiceMap = init();

    /**
     * Registers four controllers. The accumulative and monthly controllers receive the same
     * AmountFreedImpl instance through their setters, while the yearly and quarterly controllers
     * are created without one.
     */
    static Map<ErExpenseItemConstant.ReimburseAmountCtlMethod, ReimburseAmountControlService> init() {
        Map<ErExpenseItemConstant.ReimburseAmountCtlMethod, ReimburseAmountControlService> controlMap = new HashMap<>(3);
        AmountFreedImpl amountFreedService = new AmountFreedImpl();
        AccumulateControlServiceImpl accumulateControlService = new AccumulateControlServiceImpl();
        // The freed-amount service is created once above and handed to both controllers, so any
        // state it holds is shared between them.
        accumulateControlService.setAmountFreedService(amountFreedService);
        controlMap.put(ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative, accumulateControlService);

        MonthlyControlServiceImpl monthlyControlService = new MonthlyControlServiceImpl();
        monthlyControlService.setAmountFreedService(amountFreedService);
        controlMap.put(ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly, monthlyControlService);

        controlMap.put(ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly, new YearlyControlServiceImpl());

        controlMap.put(ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly, new QuarterlyControlServiceImpl());
        // Wrapped as unmodifiable so the shared static map cannot be altered by callers after
        // initialization.
        return Collections.unmodifiableMap(controlMap);
    }

    /**
     * 控制器校验
     *
     * @param companyId
     * @param userId
     * @param expenseItemId
     * @param currencyId           币别id
     * @param mainAmountBOs        主表金额BO
     * @param ignoreBillIdOfSubmit 可能需要忽略的单据ID
     * @return
     */
    @Deprecated
    ReimburseAmountControlResultBO validate(
            Long companyId,
            Long userId,
            Long expenseItemId,
            Long currencyId,
            List<ReimburseAmountBO> mainAmountBOs,
            List<Long> ignoreBillIdOfSubmit);

    /**
     * 部门 费用报销控制器校验
     *
     * @param companyId
     * @param deptId
     * @param expenseItemId
     * @param currencyId           币别id
     * @param mainAmountBOs        主表金额BO
     * @param ignoreBillIdOfSubmit 可能需要忽略的单据ID
     * @return
     */
    @Deprecated
    ReimburseAmountControlResultBO validateDeptReim(
            Long companyId,
            Long deptId,
            Long expenseItemId,
            Long currencyId,
            List<ReimburseAmountBO> mainAmountBOs,
            List<Long> ignoreBillIdOfSubmit);

    /**
     * 查询报销单发生日期范围
     *
     * @param yearMonth 某个月
     * @return 发生日期范围
     */
    Map<String, LocalDate> getReimburseBillHappenDatePeriod(YearMonth yearMonth);

    /**
     * 报销费用限额(月)
     *
     * @param companyId     公司ID
     * @param userId        用户ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param insYearMonth  某年月
     * @return 限额
     */
    BigDecimal getReimburseLimitAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth insYearMonth);

    /**
     * 部门 费用报销限额(月)
     *
     * @param companyId     公司ID
     * @param deptId        部门ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param insYearMonth  某年月
     * @return 限额
     */
    BigDecimal getDeptReimburseLimitAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth insYearMonth);

    /**
     * 已报销金额(月)
     *
     * @param companyId     公司ID
     * @param userId        用户ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param insYearMonth  某年月
     * @param ignoreBillIds 忽略的单据ID
     * @return 已报销金额
     */
    BigDecimal getReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth insYearMonth, List<Long> ignoreBillIds);


    /**
     * 部门 已报销金额(月)
     *
     * @param companyId     公司ID
     * @param deptId        部门ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param insYearMonth  某年月
     * @param ignoreBillIds 忽略的单据ID
     * @return 已报销金额
     */
    BigDecimal getDeptReimbursedAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth insYearMonth, List<Long> ignoreBillIds);


    /**
     * 月度编辑控制金额
     *
     * @param companyId     公司ID
     * @param userId        用户ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param year          年份
     * @return 月度控制金额
     */
    default Map<Month, BigDecimal> getReimburseMonthlyAmountLimited(Long companyId, Long userId, Long expenseItemId, Long currencyId, Year year) {
        // Delegates to the static version, so implementations can override this per instance while
        // other code can still call the static form without a controller.
        return getEmployeeReimburseControlAmountMonthly(companyId, userId, expenseItemId, currencyId, year);
    }

    /**
     * 月度编辑控制金额
     *
     * @param companyId     公司ID
     * @param userId        用户ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param year          年份
     * @return 月度控制金额
     */
    static Map<Month, BigDecimal> getEmployeeReimburseControlAmountMonthly(Long companyId, Long userId, Long expenseItemId, Long currencyId, Year year) {
        // 各月限额, 默认为0
        Map<Month, BigDecimal> reimburseLimitAmounts = new EnumMap<>(Month.class);
        // Every month is pre-filled with zero, so the returned map always has all twelve keys even
        // when no approved control record exists.
        Arrays.stream(Month.values()).forEach(month -> reimburseLimitAmounts.put(month, new BigDecimal("0")));
        // The year is compared as a string, and only records with auditstatus '1' match; company,
        // employee, expense item and currency must all match as well.
        final QFilter qFilter = QFilter.of("company=? and employee=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'", new Object[]{companyId, userId, expenseItemId, currencyId, String.valueOf(year.getValue())});
        // Loads only the twelve month fields; a null result means there is no approved record, and
        // the zero defaults are then returned unchanged.
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_reimburseamount", StringUtils.join(MONTHS, ","), new QFilter[]{qFilter});
        if (reimburseAmountDO != null) {
            // Walks the fields by index, e.g. i = 2 reads "month3" and stores it under
            // Month.of(3), which is MARCH.
            for (int i = 0; i < 12; i++) {
                BigDecimal amount = reimburseAmountDO.getBigDecimal(MONTHS.get(i));
                // A null column is stored as zero, so callers can add or compare values without
                // null checks.
                amount = amount == null ? BigDecimal.ZERO : amount;
                reimburseLimitAmounts.put(Month.of(i + 1), amount);
            }
        }
        // Returns an EnumMap, so iteration runs from JANUARY to DECEMBER.
        return reimburseLimitAmounts;
    }

    /**
     * 部门 月度编辑控制金额
     *
     * @param companyId     公司ID
     * @param deptId        部门ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param year          年份
     * @return 月度控制金额
     */
    default Map<Month, BigDecimal> getDeptReimburseMonthlyAmountLimited(Long companyId, Long deptId, Long expenseItemId, Long currencyId, Year year) {
        // Department counterpart of getReimburseMonthlyAmountLimited; delegates to the static
        // method for the same reason.
        return getDeptReimburseControlAmountMonthly(companyId, deptId, expenseItemId, currencyId, year);
    }

    /**
     * 部门 月度编辑控制金额
     *
     * @param companyId     公司ID
     * @param deptId        部门ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param year          年份
     * @return 月度控制金额
     */
    static Map<Month, BigDecimal> getDeptReimburseControlAmountMonthly(Long companyId, Long deptId, Long expenseItemId, Long currencyId, Year year) {
        // 各月限额, 默认为0
        Map<Month, BigDecimal> reimburseLimitAmounts = new EnumMap<>(Month.class);
        // Same twelve-zero default as the employee version, so a missing department record yields
        // zero for every month.
        Arrays.stream(Month.values()).forEach(month -> reimburseLimitAmounts.put(month, BigDecimal.ZERO));
        // The department record is matched by department, expense item, currency, year string and
        // auditstatus '1'; companyId does not appear in this filter.
        final QFilter qFilter = QFilter.of("dept=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'", new Object[]{deptId, expenseItemId, currencyId, String.valueOf(year.getValue())});
        // Reads the department control entity and selects only the twelve month columns.
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_dept_reimctl", StringUtils.join(MONTHS, ","), new QFilter[]{qFilter});
        if (reimburseAmountDO != null) {
            // Index mapping is the same as in the employee version: field MONTHS.get(i) goes to
            // Month.of(i + 1).
            for (int i = 0; i < 12; i++) {
                BigDecimal amount = reimburseAmountDO.getBigDecimal(MONTHS.get(i));
                amount = amount == null ? BigDecimal.ZERO : amount;
                reimburseLimitAmounts.put(Month.of(i + 1), amount);
            }
        }
        // Unlike the employee version, the defaults here are the shared BigDecimal.ZERO constant;
        // the numeric value is the same.
        return reimburseLimitAmounts;
    }

    /**
     * 报销费用限额(年) -- 从管控单据读取
     *
     * @param companyId     公司ID
     * @param userId        用户ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param year          年份
     * @return 年报销费用限额
     */
    default BigDecimal getReimbuseAmountLimitByYear(Long companyId, Long userId, Long expenseItemId, Long currencyId, Year year) {
        //年报销费用限额
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Uses the same record key as the monthly employee lookup, but only the totalamount column
        // is read.
        final QFilter qFilter = QFilter.of("company=? and employee=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'", new Object[]{companyId, userId, expenseItemId, currencyId, String.valueOf(year.getValue())});
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_reimburseamount", "totalamount", new QFilter[]{qFilter});
        // When no approved record exists, the result stays zero and the lookup key is logged.
        if (reimburseAmountDO == null) {
            log.info(String.format("按年控制:公司:%d,用户:%d, 费用项目:%d, 币别:%d, 年:%s, 未找到额度, 将返回额度为0", companyId, userId, expenseItemId, currencyId, year));
        } else {
            // The yearly limit is taken directly from the stored totalamount, not summed from the
            // month columns.
            totalAmount = reimburseAmountDO.getBigDecimal("totalamount");
        }
        return totalAmount;
    }

    /**
     * 部门 报销费用限额(年) -- 从管控单据读取
     *
     * @param companyId     公司ID
     * @param deptId        部门ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param year          年份
     * @return 年报销费用限额
     */
    default BigDecimal getDeptReimbuseAmountLimitByYear(Long companyId, Long deptId, Long expenseItemId, Long currencyId, Year year) {
        // 年报销费用限额
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Department yearly limit, keyed by department, expense item, currency and year, with
        // auditstatus '1'.
        final QFilter qFilter = QFilter.of("dept=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'", new Object[]{deptId, expenseItemId, currencyId, String.valueOf(year.getValue())});
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_dept_reimctl", "totalamount", new QFilter[]{qFilter});
        // No approved department record means a zero limit; the log text labels deptId under the
        // user placeholder.
        if (reimburseAmountDO == null) {
            log.info(String.format("按年控制:公司:%d,用户:%d, 费用项目:%d, 币别:%d, 年:%s, 未找到额度, 将返回额度为0", companyId, deptId, expenseItemId, currencyId, year));
        } else {
            totalAmount = reimburseAmountDO.getBigDecimal("totalamount");
        }
        return totalAmount;
    }

    /**
     * 是否存在员工的报销额度管控单
     *
     * @param companyId
     * @param userId
     * @param expenseItemId
     * @param currencyId
     * @param year
     * @return
     */
    static boolean hasReimburseAmountData(Long companyId, Long userId, Long expenseItemId, Long currencyId, Year year) {
        // Existence check using the same filter as the employee limit lookups; only the id column
        // is loaded.
        final QFilter qFilter = QFilter.of("company=? and employee=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'", new Object[]{companyId, userId, expenseItemId, currencyId, String.valueOf(year.getValue())});
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_reimburseamount", "id", new QFilter[]{qFilter});
        // True exactly when an approved employee control record exists for that company, employee,
        // item, currency and year.
        return reimburseAmountDO != null;
    }

    /**
     * 是否存在部门的报销额度管控单
     *
     * @param companyId
     * @param deptId
     * @param expenseItemId
     * @param currencyId
     * @param year
     * @return
     */
    static boolean hasDeptReimburseAmountData(Long companyId, Long deptId, Long expenseItemId, Long currencyId, Year year) {
        // Department existence check; as in the other department lookups, companyId is not part of
        // the filter.
        final QFilter qFilter = QFilter.of("dept=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'", new Object[]{deptId, expenseItemId, currencyId, String.valueOf(year.getValue())});
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_dept_reimctl", "id", new QFilter[]{qFilter});
        // True exactly when an approved department control record exists for the given key.
        return reimburseAmountDO != null;
    }



    /**
     * Monthly balance is the controller's monthly limit minus the reimbursed amount, floored at
     * zero. For example, limit 1000 and reimbursed 1200 give -200, which is returned as 0;
     * ignoreBillIds is passed through so the bill under edit is not counted.
     */
    default BigDecimal getReimburseBalanceAmount(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth insYearMonth, List<Long> ignoreBillIds) {
        BigDecimal totalAmount = getReimburseLimitAmountByMonth(companyId, userId, expenseItemId, currencyId, insYearMonth);
        BigDecimal reimbursedAmount = getReimbursedAmountByMonth(companyId, userId, expenseItemId, currencyId, insYearMonth, ignoreBillIds);
        BigDecimal balanceAmount = totalAmount.subtract(reimbursedAmount);
        // max clamps overspending to zero, so callers never receive a negative balance.
        return balanceAmount.max(BigDecimal.ZERO);
    }

    /**
     * Department balance, computed the same way from the department limit and department
     * reimbursed amount, also clamped at zero.
     */
    default BigDecimal getDeptReimburseBalanceAmount(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth insYearMonth, List<Long> ignoreBillIds) {
        BigDecimal totalAmount = getDeptReimburseLimitAmountByMonth(companyId, deptId, expenseItemId, currencyId, insYearMonth);
        BigDecimal reimbursedAmount = getDeptReimbursedAmountByMonth(companyId, deptId, expenseItemId, currencyId, insYearMonth, ignoreBillIds);
        BigDecimal balanceAmount = totalAmount.subtract(reimbursedAmount);
        return balanceAmount.max(BigDecimal.ZERO);
    }

    /**
     * 用户已报销明细金额
     *
     * @param companyId     公司ID
     * @param userId        用户ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param beginDate     开始日期
     * @param endDate       结束日期
     * @param notInIds      忽略的单据ID
     * @return 已报销明细金额
     */
    static List<ReimburseAmountDetailBean> getUserReimbursedAmountDetailBetween(Long companyId, Long userId, Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds) {
        // Counts only bills whose expense entries name this user as reimburser.
        QFilter otherFilter = QFilter.of("expenseentryentity.reimburser=?", userId);
        // 个人费用报销控制的公司范围过滤
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyId));
        // 剔除当前单据
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }
        // Standard detail rows come from daily reimbursement bills in any of the six statuses,
        // with amount and currency fields chosen by the company's personal-control currency
        // setting.
        List<ReimburseAmountDetailBean> stdAmountDetail = getReimbursedAmountDetail(expenseItemId, currencyId, beginDate, endDate, otherFilter, BILL_STATUS_WITH_REIMBURSE, ReimburseControlUtils.getPersonCtlCurrency(companyId));
        // 增加第三方对接的金额明细
        List<ReimburseAmountDetailBean> exAmountDetail = DailyAmountUtils.getEmployeeReimbursedAmountDetailBetween(companyId, userId, expenseItemId, currencyId, beginDate, endDate, notInIds, Maps.newHashMapWithExpectedSize(0));
        // 第三方扩展, 增加预算额度的使用明细
        Map<String, Object> paramExt = new HashMap<>();
        paramExt.put("company", companyId);
        paramExt.put("userid", userId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        paramExt.put("existids", notInIds);
        // The hook is resolved by the extension case code and the method name given here.
        List<ReimburseAmountDetailBean> extBosDetail = ErExtHelper.invokeExpandAmountDetail(paramExt,
                ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                "getEmployeeReimbursedAmountDetailBetween");
        // Extension rows are appended to the DailyAmountUtils list, so that list must accept
        // additions.
        exAmountDetail.addAll(extBosDetail);
        // When standard quota query is off, only DailyAmountUtils and extension rows are returned
        // and the standard bill rows are discarded.
        if (!ErStdConfig.standardQuotaQuery()) {
            return exAmountDetail;
        }
        // Otherwise the result lists the standard rows first, followed by the DailyAmountUtils and
        // extension rows.
        stdAmountDetail.addAll(exAmountDetail);
        return stdAmountDetail;
    }

    /**
     * 部门已报销明细金额
     *
     * @param companyId     公司ID
     * @param deptId        部门ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param beginDate     开始日期
     * @param endDate       结束日期
     * @param notInIds      忽略的单据ID
     * @return 已报销明细金额
     */
    static List<ReimburseAmountDetailBean> getDeptReimbursedAmountDetailBetween(Long companyId, Long deptId, Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds) {
        // The department scope filter comes from ReimburseControlUtils, keyed by company and
        // department, and replaces the reimburser filter used on the user path.
        QFilter otherFilter = ReimburseControlUtils.getReimCtlDeptQFilter(companyId, deptId);
        // 剔除当前单据
        if (notInIds != null && !notInIds.isEmpty()) {
            // Excludes the given bill ids in the same way as the user path; null or empty adds
            // nothing.
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }
        // Standard department rows use the same six statuses, but with the company's
        // department-control currency setting.
        List<ReimburseAmountDetailBean> stdAmountDetail = getReimbursedAmountDetail(expenseItemId, currencyId, beginDate, endDate, otherFilter, BILL_STATUS_WITH_REIMBURSE, ReimburseControlUtils.getDeptCtlCurrency(companyId));
        // 增加第三方对接的金额明细
        List<ReimburseAmountDetailBean> exAmountDetail = DailyAmountUtils.getDeptReimbursedAmountDetailBetween(companyId, deptId, expenseItemId, currencyId, beginDate, endDate, notInIds, Maps.newHashMapWithExpectedSize(0));
        // 第三方扩展, 增加预算额度的使用明细
        Map<String, Object> paramExt = new HashMap<>();
        paramExt.put("company", companyId);
        paramExt.put("deptid", deptId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        paramExt.put("existids", notInIds);
        // Hook name for the department detail lookup.
        List<ReimburseAmountDetailBean> extBosDetail = ErExtHelper.invokeExpandAmountDetail(paramExt,
                ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                "getDeptReimbursedAmountDetailBetween");
        exAmountDetail.addAll(extBosDetail);
        // The standard-quota switch here works the same as on the user detail path.
        if (!ErStdConfig.standardQuotaQuery()) {
            return exAmountDetail;
        }
        stdAmountDetail.addAll(exAmountDetail);
        return stdAmountDetail;
    }


    /**
     * 用户已报销金额
     *
     * @param companyId     公司ID
     * @param userId        用户ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param beginDate     开始日期
     * @param endDate       结束日期
     * @param notInIds      忽略的单据ID
     * @return 已报销金额
     */
    default BigDecimal getUserReimbursedAmountBetween(Long companyId, Long userId, Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds) {
        // Sums used quota for one reimburser, with the same filter construction as
        // getUserReimbursedAmountDetailBetween but returning a total instead of rows.
        QFilter otherFilter = QFilter.of("expenseentryentity.reimburser=?", userId);
        // 个人费用报销控制的公司范围过滤
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyId));
        // 剔除当前单据
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }
        // The standard sum goes through getReimbursedAmount, so repeated identical calls within
        // one trace are answered from the thread cache.
        BigDecimal stdAmount = getReimbursedAmount(expenseItemId, currencyId, beginDate, endDate, otherFilter, BILL_STATUS_WITH_REIMBURSE, ReimburseControlUtils.getPersonCtlCurrency(companyId));
        // 增加第三方对接的额度
        BigDecimal exAmount = DailyAmountUtils.getEmployeeReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, beginDate, endDate, notInIds, Maps.newHashMapWithExpectedSize(0));
        // 第三方扩展, 增加预算额度的使用额度
        Map<String, Object> paramExt = new HashMap<>();
        // Extension parameters: company, user, item, currency, the inclusive date bounds and the
        // excluded ids.
        paramExt.put("company", companyId);
        paramExt.put("userid", userId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        paramExt.put("existids", notInIds);
        // The extension hook is looked up by the method name given here, which is the employee
        // method's name for this user path.
        BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(paramExt,
                ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                "getEmployeeReimbursedAmountBetween");
        // With standard quota query off, the total leaves out the standard bill sum. For example,
        // standard 300, DailyAmountUtils 50 and extension 20 give 70 here and 370 otherwise.
        if (!ErStdConfig.standardQuotaQuery()) {
            return exAmount.add(extBosAmount);
        }

        // All three parts are added when standard quota query is enabled.
        return stdAmount.add(exAmount).add(extBosAmount);
    }


    /**
     * 部门已报销金额
     *
     * @param companyId     公司ID
     * @param deptId        部门ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param beginDate     开始日期
     * @param endDate       结束日期
     * @param notInIds      忽略的单据ID
     * @return 已报销金额
     */
    default BigDecimal getDeptReimbursedAmountBetween(Long companyId, Long deptId, Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds) {
        // The department scope filter replaces the reimburser filter; everything else follows the
        // user amount path.
        QFilter otherFilter = ReimburseControlUtils.getReimCtlDeptQFilter(companyId, deptId);
        // 剔除当前单据
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }
        // The standard department sum is also cached per trace through getReimbursedAmount.
        BigDecimal stdAmount = getReimbursedAmount(expenseItemId, currencyId, beginDate, endDate, otherFilter, BILL_STATUS_WITH_REIMBURSE, ReimburseControlUtils.getDeptCtlCurrency(companyId));
        // 增加第三方对接的额度
        BigDecimal exAmount = DailyAmountUtils.getDeptReimbursedAmountBetween(companyId, deptId, expenseItemId, currencyId, beginDate, endDate, notInIds, Maps.newHashMapWithExpectedSize(0));
        // 第三方扩展, 增加预算额度的使用额度
        Map<String, Object> paramExt = new HashMap<>();
        paramExt.put("company", companyId);
        paramExt.put("dept", deptId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        paramExt.put("existids", notInIds);
        // The extension hook is resolved by the department method name.
        BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(paramExt,
                ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                "getDeptReimbursedAmountBetween");
        // Standard quota switch, the same as on the user path: off means only DailyAmountUtils
        // plus extension amounts.
        if (!ErStdConfig.standardQuotaQuery()) {
            return exAmount.add(extBosAmount);
        }
        return stdAmount.add(exAmount).add(extBosAmount);
    }

    /**
     * 查询已报销的费用金额
     *
     * @param expenseItemId 费用项目
     * @param currencyId    币别
     * @param beginDate     开始日期
     * @param endDate       结束日期
     * @param otherFilter   其他条件
     * @param billStatuses  选择的报销单状态
     * @return 已报销费用金额
     */
    default BigDecimal getReimbursedAmount(Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate,
                                           QFilter otherFilter, List<String> billStatuses, ReimburseControlCurrency ctlCurrency) {

        // Sums the control-currency amount of daily reimbursement bills that match the item, the
        // inclusive date range, the statuses, the caller's filter and the currency, reusing a
        // result already computed in the same trace.
        IErDao dailyReimburseDao = ErDaoFactory.getInstance("er_dailyreimbursebill");
        // 查询的日期字段可配置
        String quotaDateField = ErStdConfig.getQuotaDateField();
        String filterStr = "%s >= ? and %s <= ?";
        // The configured date field fills both placeholders; for a field f the text becomes "f >=
        // ? and f <= ?", so both bounds are inclusive.
        filterStr = String.format(filterStr, quotaDateField, quotaDateField);

        // 费用项目及日期范围
        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ? and " + filterStr, new Object[]{expenseItemId,
                ErCommonUtils.getDateFromLocalDate(beginDate),
                ErCommonUtils.getDateFromLocalDate(endDate)});
        // 报销单的状态
        QFilter billStatusFilter = new QFilter("billstatus", "in", billStatuses);

        // 组合条件
        QFilter keyQFilter = qFilter.and(billStatusFilter).and(otherFilter)
                .and(ctlCurrency.getCurrencyQFilter(currencyId));
        // 同一追踪内相同条件的查询结果从缓存读取
        String keyFilterJson = ErCommonUtils.serializeQFilter(keyQFilter);
        TraceCache<String, BigDecimal> traceCache = reimburseAmountInDailyReimburseBillTL.get();
        // If the cache belongs to an earlier trace, it is cleared and bound to the current trace
        // before querying; a hit is possible only when the trace matches.
        if (!traceCache.isCurrentTrace()) {
            traceCache.clearAndSetTraceId();
        } else if (traceCache.isCurrentTrace() && traceCache.containKey(keyFilterJson)) {
            return traceCache.get(keyFilterJson);
        }

        // Selects id and the amount field chosen by the control currency; the sum is taken over
        // the returned rows.
        DataSet dataSet = dailyReimburseDao.queryDataSet(ReimburseAmountControlService.class.getCanonicalName(), "id," + ctlCurrency.getAmountFieldKey(), new QFilter[]{keyQFilter});

        // A mutable holder is used because the lambda below cannot reassign a local variable.
        WrappedObject<BigDecimal> wo = new WrappedObject<>(BigDecimal.ZERO);
        dataSet.forEach(data -> {
            BigDecimal amount = data.getBigDecimal(ctlCurrency.getAmountFieldKey());
            // Each row's amount is added to the running total; with no matching rows, the total
            // stays zero.
            wo.setValue(wo.getValue().add(amount));
        });
        // The data set is released once iteration has finished.
        dataSet.close();
        // The fresh total is stored under the filter key, so the next identical query in this
        // trace skips the database.
        reimburseAmountInDailyReimburseBillTL.get().put(keyFilterJson, wo.getValue());
        return wo.getValue();
    }

    /**
     * 查询报销额度明细
     *
     * @param expenseItemId 费用项目
     * @param currencyId    币别
     * @param beginDate     开始时间
     * @param endDate       结束时间
     * @param otherFilter   其他条件
     * @param billStatuses  报销单状态
     * @return 明细
     */
    static List<ReimburseAmountDetailBean> getReimbursedAmountDetail(Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, QFilter otherFilter, List<String> billStatuses, ReimburseControlCurrency ctlCurrency) {
        // Detail counterpart of getReimbursedAmount. It builds the same filter but reads no cache,
        // and it returns one bean per row instead of a sum.
        IErDao dailyReimburseDao = ErDaoFactory.getInstance("er_dailyreimbursebill");
        // 查询的日期字段可配置
        String quotaDateField = ErStdConfig.getQuotaDateField();
        String filterStr = "%s >= ? and %s <= ?";
        // The configured date field is used for both the range filter and the happened date read
        // below.
        filterStr = String.format(filterStr, quotaDateField, quotaDateField);

        // 费用项目及日期范围
        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ? and " + filterStr, new Object[]{expenseItemId,
                ErCommonUtils.getDateFromLocalDate(beginDate),
                ErCommonUtils.getDateFromLocalDate(endDate)});
        // 报销单的状态
        QFilter billStatusFilter = new QFilter("billstatus", "in", billStatuses);

        // 组合条件
        QFilter keyQFilter = qFilter.and(billStatusFilter).and(otherFilter)

                .and(ctlCurrency.getCurrencyQFilter(currencyId));
        List<ReimburseAmountDetailBean> result = new LinkedList<>();
        // try-with-resources closes the data set even if building a bean throws; billno and date
        // fields are selected in addition to the amount.
        try (DataSet dataSet = dailyReimburseDao.queryDataSet(ReimburseAmountControlService.class.getCanonicalName(), "id,billno,bizdate,expenseentryentity.happendate," + ctlCurrency.getAmountFieldKey(), new QFilter[]{keyQFilter})) {
            for (Row data : dataSet) {
                ReimburseAmountDetailBean reimburseAmountDetailBean = new ReimburseAmountDetailBean();
                // Each bean is tagged with the daily reimbursement bill form key and its mobile
                // form key.
                reimburseAmountDetailBean.setMetaKey("er_dailyreimbursebill");
                reimburseAmountDetailBean.setMobFormKey("er_dailyreimbursebill_mob");
                // The bill name is the localized display name of the entity metadata, looked up
                // for every row.
                reimburseAmountDetailBean.setBillName(MetadataServiceHelper.getDataEntityType(reimburseAmountDetailBean.getMetaKey())
                        .getDisplayName().getLocaleValue());
                reimburseAmountDetailBean.setBillId(data.getLong("id"));
                reimburseAmountDetailBean.setBillno(data.getString("billno"));
                // The happened date is read from the configured quota date field and converted
                // back to LocalDate.
                reimburseAmountDetailBean.setHappenedDate(ErCommonUtils.getLocalDateFromDate(data.getDate(quotaDateField)));
                // The amount comes from the same control-currency field that getReimbursedAmount
                // sums.
                reimburseAmountDetailBean.setReimburseAmount(data.getBigDecimal(ctlCurrency.getAmountFieldKey()));
                result.add(reimburseAmountDetailBean);
            }
        }
        return result;
    }

    /**
     * 用户当前报销中的费用报销金额
     *
     * @param companyId     公司ID
     * @param userId        用户ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param beginDate     开始日期
     * @param endDate       结束日期
     * @return 已报销金额
     */
    default BigDecimal getCurrentInReimbursedAmountBetween(Long companyId, Long userId, Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate) {
        // Amount still in reimbursement for a user, using the same reimburser and company-scope
        // filter as the reimbursed-amount path, but with no excluded bill ids.
        QFilter otherFilter = QFilter.of("expenseentryentity.reimburser=?", userId);
        // 添加个人费用报销控制的公司范围
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyId));
        // Only the two in-reimbursement statuses are queried; this result shares the trace cache,
        // and the different status list gives it a separate key.
        BigDecimal stdAmount = getReimbursedAmount(expenseItemId, currencyId, beginDate, endDate, otherFilter, STATUS_IN_REIMBURSE, ReimburseControlUtils.getPersonCtlCurrency(companyId));
        // 增加第三方对接的额度
        BigDecimal exAmount = DailyAmountUtils.getEmployeeCurrentInReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, beginDate, endDate, Maps.newHashMapWithExpectedSize(0));
        // 第三方扩展, 增加预算额度的预占额度
        Map<String, Object> paramExt = new HashMap<>();
        // The extension parameters have no "existids" entry, because this path takes no
        // exclusions.
        paramExt.put("company", companyId);
        paramExt.put("userid", userId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(paramExt,
                ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                "getEmployeeCurrentInReimbursedAmountBetween");
        // With standard quota query off, only DailyAmountUtils plus extension amounts are
        // returned.
        if (!ErStdConfig.standardQuotaQuery()) {
            return exAmount.add(extBosAmount);
        }
        // Sum of the standard, DailyAmountUtils and extension amounts; the grouping of the
        // additions does not change the result.
        return stdAmount.add(exAmount.add(extBosAmount) );
    }

    /**
     * 部门当前报销中的费用报销金额
     *
     * @param companyId     公司ID
     * @param deptId        部门ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param beginDate     开始日期
     * @param endDate       结束日期
     * @return 已报销金额
     */
    default BigDecimal getDeptCurrentInReimbursedAmountBetween(Long companyId, Long deptId, Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate) {
        // Department scope filter with no exclusions; the same filter goes directly into the
        // standard sum.
        QFilter reimCtlDeptQFilter = ReimburseControlUtils.getReimCtlDeptQFilter(companyId, deptId);
        // Queries the two in-reimbursement statuses under the department-control currency setting.
        BigDecimal stdAmount = getReimbursedAmount(expenseItemId, currencyId, beginDate, endDate, reimCtlDeptQFilter, STATUS_IN_REIMBURSE, ReimburseControlUtils.getDeptCtlCurrency(companyId));
        // 增加第三方对接的额度
        BigDecimal exAmount = DailyAmountUtils.getDeptCurrentInReimbursedAmountBetween(companyId, deptId, expenseItemId, currencyId, beginDate, endDate, Maps.newHashMapWithExpectedSize(0));
        // 第三方扩展, 增加预算额度的预占额度
        Map<String, Object> paramExt = new HashMap<>();
        // Extension parameters for the department in-reimbursement hook; the department is passed
        // under "dept".
        paramExt.put("company", companyId);
        paramExt.put("dept", deptId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(paramExt,
                ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                "getDeptCurrentInReimbursedAmountBetween");
        // Standard quota switch, the same as in the other combining methods.
        if (!ErStdConfig.standardQuotaQuery()) {
            return exAmount.add(extBosAmount);
        }
        return stdAmount.add(exAmount).add(extBosAmount);
    }


    /**
     * 是否按费用项目控制额度
     *
     * @param companyId     公司ID
     * @param expenseItemId 费用项目ID
     * @return true 是/ false 否
     */
    static boolean isReimburseLimitControlByExpensenItem(Long companyId, Long expenseItemId) {
        // Decides whether limit control applies to this company and expense item; the answer comes
        // entirely from system parameters.
        return SystemParamterUtil.isEnableReimbureControlByCompanyAndExpenseItem(companyId, expenseItemId);
    }

    /**
     * 查询报销额度管控方式
     *
     * @param companyId 公司ID
     * @return 管控方式
     */
    static String getReimburseLimitControlType(Long companyId) {
        // Returns the company's control-type parameter; its values are defined by
        // SystemParamterUtil.
        return SystemParamterUtil.getReimburseLimitControlType(companyId);
    }

    /**
     * 审核后的报销余额(月)
     * @param companyId
     * @param userId
     * @param expenseItemId
     * @param currencyId
     * @param insYearMonth
     * @return
     */
    default BigDecimal getReimburseAuditBalanceAmount(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth insYearMonth) {
        // Balance against audited bills only: the monthly limit minus the audited amount, clamped
        // at zero, with no excluded ids.
        BigDecimal totalAmount = getReimburseLimitAmountByMonth(companyId, userId, expenseItemId, currencyId, insYearMonth);
        BigDecimal reimbursedAmount = getAuditReimbursedAmountByMonth(companyId, userId, expenseItemId, currencyId, insYearMonth);
        BigDecimal balanceAmount = totalAmount.subtract(reimbursedAmount);
        return balanceAmount.max(BigDecimal.ZERO);
    }

    /**
     * Each controller supplies the monthly audited amount, which getReimburseAuditBalanceAmount
     * subtracts from the limit.
     */
    BigDecimal getAuditReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth insYearMonth);

    /**
     * 用户审核后的已报销金额
     *
     * @param companyId   公司ID
     * @param userId      用户ID
     * @param expenseItemId
     * @param startHappenDate 开始发生日期
     * @param endHappenDate   结束发生日期
     * @return
     */
    default BigDecimal getAuditReimbursedAmountBetween(Long companyId, Long userId, Long expenseItemId, Long currencyId,LocalDate startHappenDate, LocalDate endHappenDate) {
        // Sums audited bills for one reimburser from the standard bill table only; no
        // DailyAmountUtils or extension amounts are added, and the standard quota switch is not
        // consulted.
        IErDao dailyReimburseDao = ErDaoFactory.getInstance("er_dailyreimbursebill");
        // 查询的日期字段可配置
        String quotaDateField = ErStdConfig.getQuotaDateField();
        String filterStr = "%s >= ? and %s <= ?";
        filterStr = String.format(filterStr, quotaDateField, quotaDateField);

        // 1.过滤条件(报销人、费用项目、日期范围)
        QFilter qFilter = QFilter.of("expenseentryentity.reimburser=? and expenseentryentity.expenseitem = ? and "+filterStr,
                new Object[]{userId, expenseItemId,ErCommonUtils.getDateFromLocalDate(startHappenDate), ErCommonUtils.getDateFromLocalDate(endHappenDate) });
        // 个人费用报销控制的公司范围过滤
        qFilter = qFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyId));
        // 2.过滤条件(单据状态)
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE_AUDIT);
        // 3.币别过滤

        ReimburseControlCurrency personCtlCurrency = ReimburseControlUtils.getPersonCtlCurrency(companyId);
        // Always uses the personal-control currency mode; there is no department variant here.
        QFilter keyQFilter = qFilter.and(billStatusFilter).and(personCtlCurrency.getCurrencyQFilter(currencyId));
        // 同一追踪内相同条件的查询结果从缓存读取
        String keyFilterJson = ErCommonUtils.serializeQFilter(keyQFilter);
        TraceCache<String, BigDecimal> traceCache = reimburseAmountInDailyReimburseBillTL.get();
        // Same trace handling as getReimbursedAmount: a new trace clears the cache, and within a
        // trace a matching key returns the stored sum.
        if (!traceCache.isCurrentTrace()) {
            traceCache.clearAndSetTraceId();
        } else if (traceCache.isCurrentTrace() && traceCache.containKey(keyFilterJson)) {
            return traceCache.get(keyFilterJson);
        }

        // Selects id and the personal-control amount field for summing.
        DataSet dataSet = dailyReimburseDao.queryDataSet(ReimburseAmountControlService.class.getCanonicalName(), "id,"+personCtlCurrency.getAmountFieldKey(), new QFilter[]{keyQFilter});
        WrappedObject<BigDecimal> wo = new WrappedObject<>(BigDecimal.ZERO);
        // Accumulates into a holder for the same lambda reason as in getReimbursedAmount.
        dataSet.forEach(data -> {
            BigDecimal amount = data.getBigDecimal(personCtlCurrency.getAmountFieldKey());
            wo.setValue(wo.getValue().add(amount));
        });
        dataSet.close();
        // Stores the audited total under its filter key for the rest of the trace.
        reimburseAmountInDailyReimburseBillTL.get().put(keyFilterJson, wo.getValue());
        return wo.getValue();
    }


    /**
     * 报销费用限额(季) -- 从管控单据读取
     *
     * @param companyId     公司ID
     * @param userId        用户ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param insYearMonth  某年月
     * @return 限额
     */
    default BigDecimal getReimburseQuarterlyAmountLimited(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth insYearMonth) {
        // Defaults to zero, so a missing approved record yields a zero quarterly limit.
        BigDecimal quarterAmount = BigDecimal.ZERO;
        // The record key is the same as for the employee monthly and yearly limits, with the year
        // taken from insYearMonth.
        QFilter qFilter = QFilter.of("company=? and employee=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'", new Object[]{companyId, userId, expenseItemId, currencyId, String.valueOf(insYearMonth.getYear())});
        // Loads only the four quarter columns.
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_reimburseamount", "quarter1,quarter2,quarter3,quarter4", new QFilter[]{qFilter});
        if (reimburseAmountDO == null) {
            // Logs the key when no approved record exists.
            log.info(String.format("按季控制:公司:%d,用户:%d, 费用项目:%d, 币别:%d, 年:%s, 未找到额度, 将返回额度为0", companyId, userId, expenseItemId, currencyId, insYearMonth.getYear()));
        } else {
            // Maps the month to a quarter from 1 to 4 through the first month of its quarter: 1,
            // 4, 7 or 10 plus 2, divided by 3, gives 1, 2, 3 or 4. For example, August has first
            // month July (7), and (7 + 2) / 3 = 3.
            int quarter = (insYearMonth.getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
            // Reads column "quarter1" through "quarter4" for the computed quarter.
            quarterAmount = reimburseAmountDO.getBigDecimal("quarter" + quarter);
        }
        return quarterAmount;
    }

    /**
     * 部门 报销费用限额(季) -- 从管控单据读取
     *
     * @param companyId     公司ID
     * @param deptId        部门ID
     * @param expenseItemId 费用项目ID
     * @param currencyId    币别ID
     * @param insYearMonth  某年月
     * @return 限额
     */
    default BigDecimal getDeptReimburseQuarterlyAmountLimited(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth insYearMonth) {
        // Department quarterly limit, defaulting to zero when there is no approved record.
        BigDecimal quarterAmount = BigDecimal.ZERO;
        // Keyed by department, expense item, currency, year string and auditstatus '1'; companyId
        // appears only in the log message.
        QFilter qFilter = QFilter.of("dept=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'", new Object[]{deptId, expenseItemId, currencyId, String.valueOf(insYearMonth.getYear())});
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_dept_reimctl", "quarter1,quarter2,quarter3,quarter4", new QFilter[]{qFilter});
        if (reimburseAmountDO == null) {
            log.info(String.format("按季控制:公司:%d,部门:%d, 费用项目:%d, 币别:%d, 年:%s, 未找到额度, 将返回额度为0", companyId, deptId, expenseItemId, currencyId, insYearMonth.getYear()));
        } else {
            // Quarter number is computed as in the employee version, e.g. November has first month
            // October (10), and (10 + 2) / 3 = 4, so "quarter4" is read.
            int quarter = (insYearMonth.getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
            quarterAmount = reimburseAmountDO.getBigDecimal("quarter" + quarter);
        }
        return quarterAmount;
    }

}
