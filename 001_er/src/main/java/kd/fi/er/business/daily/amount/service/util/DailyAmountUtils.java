/*
 * Static facade that forwards each quota query, by method name and argument array, to the
 * configured outside service through ErExpandServiceFacade, then normalises what comes back.
 * Amount queries go through invokeAmount, which turns any result that is not a BigDecimal, null
 * included, into zero. Detail queries go through invokeDetail, which copies a List result into a
 * fresh ArrayList and otherwise returns an empty list. The two type arrays are the parameter
 * signatures handed over alongside the method name.
 */
package kd.fi.er.business.daily.amount.service.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.expand.ErExpandServiceFacade;

/**
 * 第三方对接的报销额度: quota usage kept outside this system (for example expenses reimbursed in
 * another system) is brought in through the class configured under {@link #SERVICE_DAILY_AMOUNT}
 * in the standard configuration. That class has public methods of the same names and parameter
 * types as the methods here. Without such a class there is no outside usage: amounts are zero and
 * detail lists empty.
 */
public class DailyAmountUtils {

    /**
     * 第三方额度对接服务
     */
    public static final String SERVICE_DAILY_AMOUNT = "ext.service.er.dailyAmount";

    /**
     * Signature of the eight-argument queries: four ids, a begin and end date, the ids of bills to
     * leave out, and extra parameters; invokeDetail uses it for both detail queries.
     */
    private static final Class<?>[] EMPLOYEE_TYPES = {Long.class, Long.class, Long.class, Long.class, LocalDate.class,
            LocalDate.class, List.class, Map.class};

    /**
     * Signature of the in-progress queries, which take no list of excluded bill ids and so have
     * seven parameters.
     */
    private static final Class<?>[] CURRENT_IN_TYPES = {Long.class, Long.class, Long.class, Long.class, LocalDate.class,
            LocalDate.class, Map.class};

    private DailyAmountUtils() {
    }

    /**
     * 员工已报销明细
     */
    public static List<ReimburseAmountDetailBean> getEmployeeReimbursedAmountDetailBetween(Long companyId, Long userId,
            Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds,
            Map<String, Object> param) {
        // Argument order must match EMPLOYEE_TYPES position by position, since values and types
        // are handed over as parallel arrays.
        return invokeDetail("getEmployeeReimbursedAmountDetailBetween",
                new Object[]{companyId, userId, expenseItemId, currencyId, beginDate, endDate, notInIds, param});
    }

    /**
     * 部门已报销明细
     */
    public static List<ReimburseAmountDetailBean> getDeptReimbursedAmountDetailBetween(Long companyId, Long deptId,
            Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds,
            Map<String, Object> param) {
        // The department id takes the user id's slot, so the same signature array serves both
        // detail queries.
        return invokeDetail("getDeptReimbursedAmountDetailBetween",
                new Object[]{companyId, deptId, expenseItemId, currencyId, beginDate, endDate, notInIds, param});
    }

    /**
     * 员工已报销金额
     */
    public static BigDecimal getEmployeeReimbursedAmountBetween(Long companyId, Long userId, Long expenseItemId,
            Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds, Map<String, Object> param) {
        return invokeAmount("getEmployeeReimbursedAmountBetween", EMPLOYEE_TYPES,
                new Object[]{companyId, userId, expenseItemId, currencyId, beginDate, endDate, notInIds, param});
    }

    /**
     * 部门已报销金额
     */
    public static BigDecimal getDeptReimbursedAmountBetween(Long companyId, Long deptId, Long expenseItemId,
            Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds, Map<String, Object> param) {
        return invokeAmount("getDeptReimbursedAmountBetween", EMPLOYEE_TYPES,
                new Object[]{companyId, deptId, expenseItemId, currencyId, beginDate, endDate, notInIds, param});
    }

    /**
     * 员工报销中金额
     */
    public static BigDecimal getEmployeeCurrentInReimbursedAmountBetween(Long companyId, Long userId,
            Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, Map<String, Object> param) {
        // Uses CURRENT_IN_TYPES because there is no notInIds argument; EMPLOYEE_TYPES would
        // describe eight parameters for seven values.
        return invokeAmount("getEmployeeCurrentInReimbursedAmountBetween", CURRENT_IN_TYPES,
                new Object[]{companyId, userId, expenseItemId, currencyId, beginDate, endDate, param});
    }

    /**
     * 部门报销中金额
     */
    public static BigDecimal getDeptCurrentInReimbursedAmountBetween(Long companyId, Long deptId,
            Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, Map<String, Object> param) {
        return invokeAmount("getDeptCurrentInReimbursedAmountBetween", CURRENT_IN_TYPES,
                new Object[]{companyId, deptId, expenseItemId, currencyId, beginDate, endDate, param});
    }

    private static BigDecimal invokeAmount(String method, Class<?>[] types, Object[] params) {
        Object result = ErExpandServiceFacade.get().invokeExtService(SERVICE_DAILY_AMOUNT, method, params, types);
        // A null or any other type of result counts as no outside usage; for example, a Long
        // result of 5 gives zero, not 5.
        return result instanceof BigDecimal ? (BigDecimal) result : BigDecimal.ZERO;
    }

    /**
     * The details are returned in a new list, which callers add to.
     */
    @SuppressWarnings("unchecked")
    private static List<ReimburseAmountDetailBean> invokeDetail(String method, Object[] params) {
        // Both detail methods share the eight-argument signature, so the types array is fixed here
        // instead of being passed in.
        Object result = ErExpandServiceFacade.get().invokeExtService(SERVICE_DAILY_AMOUNT, method, params, EMPLOYEE_TYPES);
        List<ReimburseAmountDetailBean> details = new ArrayList<>();
        if (result instanceof List) {
            // Elements are taken as they come; the unchecked cast does not check that they are
            // ReimburseAmountDetailBean.
            details.addAll((List<ReimburseAmountDetailBean>) result);
        }
        return details;
    }
}
