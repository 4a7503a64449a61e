/*
 * Template for quota control dimensions. Subclasses name the quota entity, the owner filter, the
 * controlled bill types and the per-method amount and query calls. This class loads the quota row
 * with status 1 for the item, currency and year, and sums the reimbursed amounts across the
 * matching query services. getBalanceAmount subtracts the reimbursed sum from the quota. The year
 * comes from the happen date, then the happen year, then the current year. getQuotaAmount may fill
 * in a missing happen date, and later calls on the same QuotaAmountBO then see that date.
 */
package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.reimed.ExpenseReimedQueryServiceImpl;
import kd.fi.er.business.reimamountctl.reimed.PublicExpenseReimedQueryServiceImpl;
import kd.fi.er.business.reimamountctl.reimed.ReimedQueryService;
import kd.fi.er.business.reimamountctl.reimed.TripReimedQueryServiceImpl;

/**
 * 额度控制维度的公共部分：额度取自已审核的额度表行(month1..month12)，已报销金额取自额度控制的各类报销单。
 */
public abstract class AbstractQuotaCtrlMode implements QuotaCtrlMode {

    /**
     * 额度控制单据类型(1 费用报销单，2 差旅报销单，3 对公报销单)及其已报销查询
     */
    private static final Map<String, ReimedQueryService> REIMED_QUERY_SERVICES = new LinkedHashMap<>(4);

    static {
        // The linked map keeps iteration order 1, 2, 3, so services are queried and bills are
        // listed in that order.
        REIMED_QUERY_SERVICES.put("1", new ExpenseReimedQueryServiceImpl());
        REIMED_QUERY_SERVICES.put("2", new TripReimedQueryServiceImpl());
        REIMED_QUERY_SERVICES.put("3", new PublicExpenseReimedQueryServiceImpl());
    }

    /**
     * 额度表实体
     */
    protected abstract String getQuotaEntity();

    /**
     * 额度表中控制对象的字段，及按公司过滤的条件
     */
    protected abstract QFilter getQuotaOwnerFilter(QuotaAmountBO quotaAmountBO);

    /**
     * 控制的单据类型
     */
    protected abstract List<String> getCtlBills(QuotaAmountBO quotaAmountBO);

    /**
     * Receives the loaded partial row and a BO whose happen date has already been set by
     * getQuotaAmount.
     */
    protected abstract BigDecimal getQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO quotaAmountBO);

    protected abstract BigDecimal queryReimedAmount(ReimedQueryService service, QuotaAmountBO quotaAmountBO);

    protected abstract List<ReimburseAmountDetailBean> queryReimedBill(ReimedQueryService service,
                                                                       QuotaAmountBO quotaAmountBO);

    @Override
    public Map<Month, BigDecimal> getMonthQuotaAmount(QuotaAmountBO quotaAmountBO) {
        Map<Month, BigDecimal> monthAmount = new EnumMap<>(Month.class);
        DynamicObject quota = loadQuota(quotaAmountBO);
        for (Month month : Month.values()) {
            // Keys run from month1 to month12 via Month.getValue. A missing quota row or a null
            // cell gives zero, so the map always holds twelve entries.
            BigDecimal amount = quota == null ? null : quota.getBigDecimal("month" + month.getValue());
            monthAmount.put(month, amount == null ? BigDecimal.ZERO : amount);
        }
        return monthAmount;
    }

    /**
     * 额度表中没有该年度的额度时返回null
     */
    @Override
    public BigDecimal getQuotaAmount(QuotaAmountBO quotaAmountBO) {
        DynamicObject quota = loadQuota(quotaAmountBO);
        if (quota == null) {
            return null;
        }
        if (quotaAmountBO.getHappenDate() == null) {
            // December of the quota year is written into the caller's BO, so
            // getQuotaAmountByCltMethod and any later call on the same BO see that date.
            quotaAmountBO.setHappenDate(YearMonth.of(getQuotaYear(quotaAmountBO), 12));
        }
        return getQuotaAmountByCltMethod(quota, quotaAmountBO);
    }

    @Override
    public BigDecimal getReimedAmount(QuotaAmountBO quotaAmountBO) {
        BigDecimal amount = BigDecimal.ZERO;
        for (ReimedQueryService service : getReimedQueryServices(quotaAmountBO)) {
            // A null from queryReimedAmount would make add throw, so implementations must return
            // zero instead of null.
            amount = amount.add(queryReimedAmount(service, quotaAmountBO));
        }
        return amount;
    }

    /**
     * 额度减已报销金额，额度表中没有额度时额度按0计
     */
    @Override
    public BigDecimal getBalanceAmount(QuotaAmountBO quotaAmountBO) {
        BigDecimal quotaAmount = getQuotaAmount(quotaAmountBO);
        if (quotaAmount == null) {
            // A missing quota counts as zero, so the balance becomes the negative of the
            // reimbursed amount. For example, no row and 300 reimbursed gives -300.
            quotaAmount = BigDecimal.ZERO;
        }
        return quotaAmount.subtract(getReimedAmount(quotaAmountBO));
    }

    @Override
    public List<ReimburseAmountDetailBean> getReimbursedBills(QuotaAmountBO quotaAmountBO) {
        List<ReimburseAmountDetailBean> bills = new ArrayList<>(16);
        for (ReimedQueryService service : getReimedQueryServices(quotaAmountBO)) {
            bills.addAll(queryReimedBill(service, quotaAmountBO));
        }
        return bills;
    }

    /**
     * Builds a fresh list on each call by filtering the static registry with the subclass's
     * control list.
     */
    private List<ReimedQueryService> getReimedQueryServices(QuotaAmountBO quotaAmountBO) {
        List<String> ctlBills = getCtlBills(quotaAmountBO);
        List<ReimedQueryService> services = new ArrayList<>(REIMED_QUERY_SERVICES.size());
        REIMED_QUERY_SERVICES.forEach((ctlBill, service) -> {
            // A null or empty control list selects every service; otherwise only the listed codes
            // are used, so ["2"] picks just the trip query.
            if (ctlBills == null || ctlBills.isEmpty() || ctlBills.contains(ctlBill)) {
                services.add(service);
            }
        });
        return services;
    }

    private int getQuotaYear(QuotaAmountBO quotaAmountBO) {
        if (quotaAmountBO.getHappenDate() != null) {
            return quotaAmountBO.getHappenDate().getYear();
        }
        if (quotaAmountBO.getHappenYear() != null) {
            return quotaAmountBO.getHappenYear();
        }
        // Falls back to the JVM clock's current year when the BO carries neither a date nor a
        // year.
        return YearMonth.now().getYear();
    }

    private DynamicObject loadQuota(QuotaAmountBO quotaAmountBO) {
        // The subclass filter must be non-null because and is called on it; the year is turned
        // into text to compare with dateyear.
        QFilter filter = getQuotaOwnerFilter(quotaAmountBO)
                .and(new QFilter("expenseitem", "=", quotaAmountBO.getExpenseItemId()))
                .and(new QFilter("currency", "=", quotaAmountBO.getCurrencyId()))
                .and(new QFilter("dateyear", "=", String.valueOf(getQuotaYear(quotaAmountBO))))
                .and(new QFilter("auditstatus", "=", "1"));
        // Only the twelve month fields are loaded, so getQuotaAmountByCltMethod receives this
        // partial object and should read only those fields.
        return BusinessDataServiceHelper.loadSingleFromCache(getQuotaEntity(),
                "month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12",
                new QFilter[] { filter });
    }
}
