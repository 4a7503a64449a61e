/*
 * Validates an expense bill's write-off entries against their balances and against the bill's own
 * amounts, returning a localized message for the first rule that fails, or null when all pass.
 * loanClearEntryCheck first calls initKeyValues, which copies the entry and field names for the
 * bill's entity type and check type into static fields; every later step reads those fields. Mode
 * 1 compares per-currency totals built by groupCurrencyAmount. Mode 2 compares the approved amount
 * with the summed write-off amount. Where the monthly flag is set, monthly-settled amounts
 * computed by countMonthlyAmt are deducted first.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 费用单据核销金额校验
 */
public class AmountCheckUtil {

    private static final Log logger = LogFactory.getLog(AmountCheckUtil.class);

    /**
     * The checkType value that selects the apply-bill field set for daily and public reimbursement
     * bills.
     */
    public static final String applyCheckType = "applyCheckType";

    /**
     * These keys are static and rewritten on every call, so the check that reads them runs
     * one call at a time.
     */
    private static String loanClearKey = null;
    private static String entryKey = null;
    private static String entityId = null;
    private static String entryCurrencyKey = null;
    private static String entryAmtOriKey = null;
    private static String checkCurrencyKey = null;
    private static String checkAmtOriKey = null;
    private static String checkAmtKey = null;
    private static String checkBalanceAmtOriKey = null;
    private static String checkBalanceAmtKey = null;

    // 月结单据在计算金额时，去除月结金额
    private static boolean removeMonthlyAmt = false;


    /**
     * 费用单据核销金额校验
     *
     * @param bill          单据
     * @param loanType      校验方式（1：按币别校验，2：按总额校验）
     * @param checkType     校验类型（applyCheckType：申请单校验，其他：借款核销校验）
     * @return 错误信息，校验通过时为null
     */
    public static synchronized String loanClearEntryCheck(DynamicObject bill, String loanType, String checkType) {
        // Any exception thrown by the checks is caught below, logged, and turned into the returned
        // error text, so a failure never propagates to the caller.
        try {
            // 初始化单据值
            initKeyValues(bill, checkType);

            DynamicObjectCollection clearLoanEntrys = bill.getDynamicObjectCollection(loanClearKey);

            // 核销金额（本位币或原币）是否超过余额
            boolean checkAmtError = clearLoanEntrys.stream().anyMatch(clearLoanEntry ->
                    clearLoanEntry.getBigDecimal(checkAmtKey).compareTo(clearLoanEntry.getBigDecimal(checkBalanceAmtKey)) > 0
                            || clearLoanEntry.getBigDecimal(checkAmtOriKey).compareTo(clearLoanEntry.getBigDecimal(checkBalanceAmtOriKey)) > 0);
            // Fails when any write-off row's local or original amount exceeds its matching
            // balance; for example, a row clearing 600 against a balance of 500 fails here, before
            // the mode-specific checks. A null on either side makes compareTo throw, which the
            // catch reports.
            if (checkAmtError) {
                return ResManager.loadKDString("冲销金额不能大于可报销金额或借款余额", "AmountCheckUtil_0",
                        "fi-er-business", new Object[0]);
            }
            // A null loanType throws and is reported through the catch; values other than "1" and
            // "2" pass without any check.
            if (loanType.equals("1")) {
                DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection(entryKey);

                // 按币别汇总报销金额与核销金额
                Map<String, BigDecimal> entryMap = groupCurrencyAmount(expenseEntrys,
                        entryCurrencyKey, entryAmtOriKey, removeMonthlyAmt);
                // Both sides are grouped with the same monthly flag, keyed by the currency id as a
                // string.
                Map<String, BigDecimal> checkMap = groupCurrencyAmount(clearLoanEntrys,
                        checkCurrencyKey, checkAmtOriKey, removeMonthlyAmt);

                // If either side has no rows, the currency comparison is skipped and the bill
                // passes.
                if (entryMap.size() > 0 && checkMap.size() > 0) {
                    // 单据报销币别是否都包含于申请单币别
                    for (Map.Entry<String, BigDecimal> entry : entryMap.entrySet()) {
                        // Each bill currency must appear among the write-off currencies, and its
                        // total may not exceed theirs; for example, {USD: 120} against {USD: 100,
                        // CNY: 50} fails with the amount message, while {EUR: 10} fails with the
                        // currency message.
                        if (!checkMap.containsKey(entry.getKey())) {
                            return ResManager.loadKDString("报销币别不能超出上游申请单币别的范围。", "AmountCheckUtil_1",
                                    "fi-er-business", new Object[0]);
                        }
                        BigDecimal entryAmt = entry.getValue();
                        BigDecimal checkAmt = checkMap.get(entry.getKey());
                        if (entryAmt.compareTo(checkAmt) > 0) {
                            return ResManager.loadKDString("报销金额不能大于对应币别的可报销金额。", "AmountCheckUtil_2",
                                    "fi-er-business", new Object[0]);
                        }
                    }
                }
                return null;

            } else if (loanType.equals("2")) {
                // 校验报销金额不超过核销金额合计
                Optional<BigDecimal> checkAmtSum = clearLoanEntrys.stream()
                        .filter(clearLoanEntry -> clearLoanEntry.getBigDecimal(checkAmtKey) != null)
                        .map(clearLoanEntry -> clearLoanEntry.getBigDecimal(checkAmtKey)).reduce((a, b) -> a.add(b));
                // Rows whose checkAmtKey is null are ignored; when none remain, the check passes.
                if (!checkAmtSum.isPresent())
                    return null;
                BigDecimal totalcheckAmt = checkAmtSum.get();
                BigDecimal totalAmt = bill.getBigDecimal("approveamount");

                // 月结单据金额
                if (removeMonthlyAmt) {
                    BigDecimal monthlyAmt = BigDecimal.ZERO;
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryKey);
                    // Trip bills sum the local monthly amounts (entryappamount) over every expense
                    // detail of every trip entry; public bills take tripbookcuramount from their
                    // entries via AmountUtils.
                    if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                        for (DynamicObject entry : entrys) {
                            DynamicObjectCollection entryentrys = entry.getDynamicObjectCollection("entryentity");
                            monthlyAmt = monthlyAmt.add(countMonthlyAmt(entryentrys, "entryappamount"));
                        }
                    } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                        monthlyAmt = AmountUtils.getEntryAmount(entrys, "tripbookcuramount");
                    }
                    totalAmt = totalAmt.subtract(monthlyAmt);

                }
                // Passes when the adjusted total does not exceed the write-off sum; for example,
                // approved 1000 less 200 monthly-settled against 800 cleared passes, since 800 ≤
                // 800.
                if (totalAmt.compareTo(totalcheckAmt) <= 0)
                    return null;

                return ResManager.loadKDString("报销金额不能超过申请金额。", "AmountCheckUtil_3",
                        "fi-er-business", new Object[0]);
            } else
                return null;

        } catch (Exception ex) {
            logger.error(ex);
            // Falls back to toString when the exception has no message, so a non-null error is
            // always returned from this path.
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
    }

    /**
     * 初始化实体字段
     *
     * @param bill
     * @param checkType
     */
    private static void initKeyValues(DynamicObject bill, String checkType) {
        // Trip reimbursement bills always use the loan-clearing entries with monthly removal.
        // Daily and public reimbursement bills use writeoffapply with monthly removal under
        // applyCheckType, and writeoffmoney without it otherwise. For an entity matching none of
        // these, only entityId is set here and the other keys keep their current values.
        entityId = bill.getDataEntityType().getName();
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            removeMonthlyAmt = true;
            entryKey = "tripentry";
            entryCurrencyKey = "tripcurrency";
            entryAmtOriKey = "tripapporiamount";

            loanClearKey = "clearloanentry";
            checkCurrencyKey = "loancurrency";
            checkAmtOriKey = "loanclearoriamount";
            checkAmtKey = "loanclearamount";
            checkBalanceAmtOriKey = "loanoribalanceamount";
            checkBalanceAmtKey = "loanaccbalanceamount";

        } else if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            // A null checkType throws here for daily and public bills, and the caller's catch
            // reports it.
            if (checkType.equals("applyCheckType")) {
                removeMonthlyAmt = true;
                entryKey = "expenseentryentity";
                entryCurrencyKey = "entrycurrency";
                entryAmtOriKey = "expeapproveamount";

                loanClearKey = "writeoffapply";
                checkCurrencyKey = "applycurrency";
                checkAmtOriKey = "reimbursedamount";
                checkAmtKey = "reimbursedcurramount";
                checkBalanceAmtOriKey = "orgiexpebalanceamount";
                checkBalanceAmtKey = "expebalanceamount";
            } else {
                removeMonthlyAmt = false;
                entryKey = "expenseentryentity";
                entryCurrencyKey = "entrycurrency";
                entryAmtOriKey = "expeapproveamount";

                loanClearKey = "writeoffmoney";
                checkCurrencyKey = "loancurrency";
                checkAmtOriKey = "accloanamount";
                checkAmtKey = "curraccloanamount";
                checkBalanceAmtOriKey = "loanamount";
                checkBalanceAmtKey = "currloanamount";
            }
        }
    }

    /**
     * 根据币别金额字段， 按币别分组计算金额
     *
     * @param entrys
     * @param currencyKey
     * @param amtKey
     * @param removeMonthlyAmt
     * @return 币别id与金额的映射
     */
    private static Map<String, BigDecimal> groupCurrencyAmount(DynamicObjectCollection entrys, String currencyKey,
                                                               String amtKey, boolean removeMonthlyAmt) {
        // Keeps a running total per currency id: each row adds its amtKey amount after its own
        // monthly-settled amount is subtracted, when the flag is set. Example for a trip bill:
        // rows (CNY, 300, monthly 100) and (CNY, 200, none) give 0−100+300=200, then 200+200, so
        // {CNY: 400}.
        DynamicObject currency = null;
        String currencyId = null;
        BigDecimal currencyAmt = null;
        Map<String, BigDecimal> currencyMap = new HashMap<>();
        for (DynamicObject entry : entrys) {
            currency = entry.getDynamicObject(currencyKey);
            // A row without a currency makes getString throw, which loanClearEntryCheck reports as
            // the error.
            currencyId = currency.getString("id");
            currencyAmt = BigDecimal.ZERO;
            if (currencyMap.get(currencyId) != null) {
                currencyAmt = currencyMap.get(currencyId);
            }

            // 去除月结金额参与校验
            if (removeMonthlyAmt) {
                // 差旅报销单、公共事物费用报销存在月结
                if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                    // 差旅报销单按费用明细计算月结金额
                    DynamicObjectCollection entryentrys = entry.getDynamicObjectCollection("entryentity");
                    // Uses orientryappamount here, whereas the mode 2 total uses entryappamount.
                    BigDecimal monthlyAmt = countMonthlyAmt(entryentrys, "orientryappamount");
                    currencyAmt = currencyAmt.subtract(monthlyAmt);

                } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    // 公共事物费用报销，不存在费用明细分录
                    if (entry.containsProperty("tripbookamount"))
                        currencyAmt = currencyAmt.subtract(entry.getBigDecimal("tripbookamount"));
                }
            }

            // A null amtKey value makes add throw.
            currencyMap.put(currencyId, currencyAmt.add(entry.getBigDecimal(amtKey)));
        }
        return currencyMap;
    }

    /**
     * 计算月结金额
     *
     * @param entrys
     * @param amtKey
     * @return 月结金额合计
     */
    private static BigDecimal countMonthlyAmt(DynamicObjectCollection entrys, String amtKey) {
        // Only rows whose settlementtype is "2" (case-insensitive) and whose amount is non-null
        // are counted; with none, zero is returned.
        Optional<BigDecimal> monthlyAmtSum = entrys.stream()
                .filter(entry -> "2".equalsIgnoreCase(entry.getString("settlementtype"))
                        && entry.getBigDecimal(amtKey) != null)
                .map(entry -> entry.getBigDecimal(amtKey)).reduce((a, b) -> a.add(b));
        if (monthlyAmtSum.isPresent())
            return monthlyAmtSum.get();
        else
            return BigDecimal.ZERO;
    }
}
