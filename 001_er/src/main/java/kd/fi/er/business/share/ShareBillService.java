/*
 * Splits each row of expenseentryentity_wait into rows of expenseentryentity, one per applicable
 * row of expenseentryentity_rule, and writes the results onto the bill passed in. buildDoneEntry
 * first calls handThisShareAmount, which works out how much of each wait row this share covers and
 * stores it in the this_e_* fields. It then gives each wait row a key, picks its rule rows, and
 * calls handlDoneEntry to append the done rows. Those rows get an even split, a percentage, or the
 * fixed amounts on the rule rows, and the last row of each split takes the remaining balance so
 * the parts add up to the this_e_* totals. checkHasBeforeShareBill separately asks the
 * business-flow tracker whether given bills already have a share bill directly downstream.
 */
package kd.fi.er.business.share;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and no fields; the bill object handed in is the only shared state, and
 * it is changed in place rather than saved.
 */
public class ShareBillService {


    /**
     * Appends done rows and rewrites sumsharerate and the this_e_* fields on the given bill,
     * returning nothing. Rows already in expenseentryentity are not cleared here, so each call
     * adds another set of done rows.
     */
    public static void buildDoneEntry(DynamicObject shareBill) {
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();

        Object shareMethod = shareBill.get("sharemethod");//分摊方式
        Object shareRule = shareBill.get("sharerule");//分摊规则

        //计算待分摊分录的本次申请金额等
        handThisShareAmount(shareBill);

        // handThisShareAmount has to run before this loop, because handlDoneEntry reads the
        // this_e_* values it writes as the starting balances for each split.
        DynamicObjectCollection waitEntrys = shareBill.getDynamicObjectCollection("expenseentryentity_wait");
        DataEntityPropertyCollection waitEntryProps = waitEntrys.getDynamicObjectType().getProperties();

        DynamicObjectCollection ruleEntrys = shareBill.getDynamicObjectCollection("expenseentryentity_rule");
        DataEntityPropertyCollection ruleEntryProps = ruleEntrys.getDynamicObjectType().getProperties();

        DynamicObjectCollection doneEntrys = shareBill.getDynamicObjectCollection("expenseentryentity");
        DataEntityPropertyCollection doneEntryProps = doneEntrys.getDynamicObjectType().getProperties();
        int size = waitEntrys.size();
        // One id is drawn per wait row up front, whether or not the row needs it; slot j is used
        // only for row j, and only when that row has no key yet.
        long[] waitEntryIds = ORM.create().genLongIds("er_expensesharebill", size);
        for (int j = 0; j < size; j++) {
            DynamicObject waitEntry = waitEntrys.get(j);
            // The wait row needs a non-zero key before the rule filter and handlDoneEntry run,
            // since both compare it with sharewaitid_comrule and it is written to lkwaitentryid on
            // every done row.
            if (waitEntry.getPkValue() == null || ((Long) waitEntry.getPkValue()).compareTo(0L) == 0) {
                long waitEntryId = waitEntryIds[j];
                waitEntry.set("id", waitEntryId);
            }
            // In the cases not filtered below, every rule row applies to every wait row, so with 2
            // wait rows and 3 rule rows, 6 done rows are made.
            DynamicObjectCollection newRuleEntrys = (DynamicObjectCollection) ruleEntrys.clone();
            // When sharing by amount, or under the expense-item rule, only rule rows whose
            // sharewaitid_comrule equals this wait row's key apply to it.
            if ("amount".equalsIgnoreCase(shareMethod.toString()) || "expenseitemrule".equalsIgnoreCase(shareRule.toString())) {
                newRuleEntrys.clear();
                newRuleEntrys.addAll((Collection) ruleEntrys.stream().filter(ruleEntry -> ((Long) waitEntry.getPkValue()).compareTo(ruleEntry.getLong("sharewaitid_comrule")) == 0).collect(Collectors.toList()));
                // If no rule row points at this wait row, one blank row is added so that one done
                // row is still produced; being the last row, it receives the full this_e_*
                // balance.
                if (newRuleEntrys == null || newRuleEntrys.size() < 1) {
                    newRuleEntrys.addNew();
                }
            }
            handlDoneEntry(shareBill, approveTaxFormulaType, waitEntry, waitEntryProps, newRuleEntrys, ruleEntryProps, doneEntrys, doneEntryProps);
            // Runs once, after the last wait row, with the whole done collection and that last
            // wait row.
            if (j == size - 1) {
                ERHandleBeforeShareService.dealAmountTailDifference(doneEntrys, waitEntry, Boolean.valueOf(false));
            }
        }
    }

    /**
     * Writes onto every wait row what this share takes from it. For avg or amount, or when the
     * company's isAllShare parameter is on, that is the whole row. Otherwise the amounts are
     * scaled by a fraction: the bill-wide sum of rule rates, or under rate with the expense-item
     * rule, the sum of that row's own rule rates.
     */
    private static void handThisShareAmount(DynamicObject bill) {
        boolean isAllShare = SystemParamterUtil.isAllShare(ErCommonUtils.getPk(bill.getDynamicObject("company")));
        DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
        // Sums every rule row's percentage, for example 30 and 30 give 60; with no rule rows the
        // total is zero.
        BigDecimal totalShareRate = ruleEntrys.stream().map(v -> {return v.getBigDecimal("sharerate_comrule");}).reduce((b1, b2) -> {return b1.add(b2);}).orElse(BigDecimal.ZERO);
        bill.set("sumsharerate", totalShareRate);

        // The fraction keeps two more decimals than the stored percentage so nothing is lost in
        // dividing by 100: 60.00 at scale 2 becomes 0.6000 at scale 4. The fallback scale of 4
        // applies only if the field reads back as null.
        int scale = bill.getBigDecimal("sumsharerate") == null ? 4 : bill.getBigDecimal("sumsharerate").scale();
        BigDecimal shareRate = bill.getBigDecimal("sumsharerate").divide(BigDecimal.valueOf(100L), scale + 2, RoundingMode.HALF_EVEN);
        String shareMethod = bill.getString("sharemethod");
        String shareRule = bill.getString("sharerule");

        // Currency amount fields are rounded to the bill currency's precision; the other amounts
        // use each wait row's own entry currency precision.
        int precision = bill.getDynamicObject("currency").getInt("amtprecision");
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();

        DynamicObjectCollection waitEntrys = bill.getDynamicObjectCollection("expenseentryentity_wait");

        int size = waitEntrys.size();

        // Holds, as percentages, the rate used for each wait row under rate with the expense-item
        // rule; it is read only at the end, to reset sumsharerate.
        List<BigDecimal> rateList = Lists.newArrayListWithExpectedSize(size);

        for (int j = 0; j < size; j++) {

            DynamicObject waitEntry = waitEntrys.get(j);
            int entryPrecision = waitEntry.getDynamicObject("entrycurrency_wait").getInt("amtprecision");
            BigDecimal waitAmount = waitEntry.getBigDecimal("expenseamount_wait");
            BigDecimal waitAmountCurr = waitEntry.getBigDecimal("currexpenseamount_wait");
            BigDecimal waitApproveAmount = waitEntry.getBigDecimal("expeapproveamount_wait");
            BigDecimal waitApproveAmountCurr = waitEntry.getBigDecimal("expeapprovecurramount_w");

            BigDecimal waitTaxAmount = waitEntry.getBigDecimal("taxamount_wait");
            BigDecimal waitNoTaxAmount = waitEntry.getBigDecimal("orientryamount_wait");
            BigDecimal waitApproveTax = waitEntry.getBigDecimal("approvetax_wait");
            BigDecimal waitDeTaxAmount = waitEntry.getBigDecimal("deductibletax_wait");
            BigDecimal waitApproveNoTaxAmount = waitEntry.getBigDecimal("price_wait");
            BigDecimal waitApproveCurrNoTaxAmount = waitEntry.getBigDecimal("curprice_wait");
            BigDecimal waitItemInoutAmount = waitEntry.getBigDecimal("iteminoutamount_wait");

            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal amountCurr = BigDecimal.ZERO;
            BigDecimal taxAmount = BigDecimal.ZERO;
            BigDecimal noTaxAmount = BigDecimal.ZERO;
            BigDecimal approveTax = BigDecimal.ZERO;
            BigDecimal approveAmount = BigDecimal.ZERO;
            BigDecimal approveAmountCurr = BigDecimal.ZERO;
            BigDecimal deTaxAmount = BigDecimal.ZERO;
            BigDecimal approveNoTaxAmount = BigDecimal.ZERO;
            BigDecimal approveCurrNoTaxAmount = BigDecimal.ZERO;
            BigDecimal itemInoutAmount = BigDecimal.ZERO;

            // In these cases the whole wait row is shared, so its amounts, including the no-tax
            // and price figures, are copied unchanged.
            if ("avg".equalsIgnoreCase(shareMethod) || "amount".equalsIgnoreCase(shareMethod) || isAllShare) {
                amount = waitAmount;
                amountCurr = waitAmountCurr;
                approveAmount = waitApproveAmount;
                approveAmountCurr = waitApproveAmountCurr;
                taxAmount = waitTaxAmount;
                noTaxAmount = waitNoTaxAmount;
                approveTax = waitApproveTax;
                deTaxAmount = waitDeTaxAmount;
                approveNoTaxAmount = waitApproveNoTaxAmount;
                approveCurrNoTaxAmount = waitApproveCurrNoTaxAmount;
                itemInoutAmount = waitItemInoutAmount;
                // This is reachable only when isAllShare is on, since rate is neither avg nor
                // amount; the row's rate is recorded for sumsharerate, but the amounts stay whole.
                if ("rate".equalsIgnoreCase(shareMethod) && "expenseitemrule".equalsIgnoreCase(shareRule)) {

                    // 按规则分摊且按比例 记录该分录的分摊比例

                    Map<Long, BigDecimal> ruleEntryRateMap = (Map) ruleEntrys.stream().collect(Collectors.groupingBy((ruleEntry) -> {
                        return ruleEntry.getLong("sharewaitid_comrule");
                    }, CollectorsUtil.summingBigDecimal((ruleEntry) -> {
                        return ruleEntry.getBigDecimal("sharerate_comrule");
                    })));
                    Long expenEntryId = ErCommonUtils.getPk(waitEntry.getPkValue());
                    // A wait row with no rule rows linked to it gets a fraction of 1, that is, 100
                    // percent.
                    if (ruleEntryRateMap.get(expenEntryId) != null) {
                        shareRate = ruleEntryRateMap.get(expenEntryId).divide(BigDecimal.valueOf(100L), scale + 2, RoundingMode.HALF_EVEN);
                    } else {
                        shareRate = BigDecimal.valueOf(100L).divide(BigDecimal.valueOf(100L), scale + 2, RoundingMode.HALF_EVEN);
                    }
                    rateList.add(shareRate.multiply(BigDecimal.valueOf(100L)));
                }
            } else {
                // Rule rows are grouped by sharewaitid_comrule and their percentages summed, so a
                // wait row with rule rows at 20 and 30 is shared at 0.5000 of each amount.
                if ("rate".equalsIgnoreCase(shareMethod) && "expenseitemrule".equalsIgnoreCase(shareRule)) {

                    // 按规则分摊且按比例 根据分摊比例计算本次申请金额

                    Map<Long, BigDecimal> ruleEntryRateMap = (Map) ruleEntrys.stream().collect(Collectors.groupingBy((ruleEntry) -> {
                        return ruleEntry.getLong("sharewaitid_comrule");
                    }, CollectorsUtil.summingBigDecimal((ruleEntry) -> {
                        return ruleEntry.getBigDecimal("sharerate_comrule");
                    })));
                    Long expenEntryId = ErCommonUtils.getPk(waitEntry.getPkValue());
                    if (ruleEntryRateMap.get(expenEntryId) != null) {
                        shareRate = ruleEntryRateMap.get(expenEntryId).divide(BigDecimal.valueOf(100L), scale + 2, RoundingMode.HALF_EVEN);
                    } else {
                        shareRate = BigDecimal.valueOf(100L).divide(BigDecimal.valueOf(100L), scale + 2, RoundingMode.HALF_EVEN);
                    }
                    rateList.add(shareRate.multiply(BigDecimal.valueOf(100L)));

                    // setScale with mode 4 rounds HALF_UP: for example, 333.33 times 0.3000 gives
                    // 99.999, which becomes 100.00 at precision 2.
                    amount = waitAmount.multiply(shareRate).setScale(entryPrecision, 4);
                    amountCurr = waitAmountCurr.multiply(shareRate).setScale(precision, 4);
                    approveAmount = waitApproveAmount.multiply(shareRate).setScale(entryPrecision, 4);
                    approveAmountCurr = waitApproveAmountCurr.multiply(shareRate).setScale(precision, 4);
                    taxAmount = waitTaxAmount.multiply(shareRate).setScale(entryPrecision, 4);
                    approveTax = waitApproveTax.multiply(shareRate).setScale(entryPrecision, 4);
                    deTaxAmount = waitDeTaxAmount.multiply(shareRate).setScale(entryPrecision, 4);

                    itemInoutAmount = waitItemInoutAmount.multiply(shareRate).setScale(entryPrecision, 4);

                } else {
                    // Here every wait row uses the single bill-wide fraction worked out before the
                    // loop; shareRate is never reassigned on this path. For example, 1000.00 at
                    // sumsharerate 60 gives 600.00.
                    amount = waitAmount.multiply(shareRate).setScale(entryPrecision, 4);
                    amountCurr = waitAmountCurr.multiply(shareRate).setScale(precision, 4);
                    approveAmount = waitApproveAmount.multiply(shareRate).setScale(entryPrecision, 4);
                    approveAmountCurr = waitApproveAmountCurr.multiply(shareRate).setScale(precision, 4);
                    taxAmount = waitTaxAmount.multiply(shareRate).setScale(entryPrecision, 4);
                    approveTax = waitApproveTax.multiply(shareRate).setScale(entryPrecision, 4);
                    deTaxAmount = waitDeTaxAmount.multiply(shareRate).setScale(entryPrecision, 4);

                    itemInoutAmount = waitItemInoutAmount.multiply(shareRate).setScale(entryPrecision, 4);

                }
            }

            // These this_e_* values are the starting balances in handlDoneEntry, and the last done
            // row of each split ends up carrying whatever remains of them.
            waitEntry.set("this_e_applyamount", amount);
            waitEntry.set("this_e_currapplyamount", amountCurr);
            waitEntry.set("this_e_approveamount", approveAmount);
            waitEntry.set("this_e_approvecurramount", approveAmountCurr);
            waitEntry.set("this_e_tax", taxAmount);
            waitEntry.set("this_e_approvetax", approveTax);
            waitEntry.set("this_e_apporvetax", deTaxAmount);
            waitEntry.set("this_e_iteminoutamount", itemInoutAmount);

            // For a partial share, the no-tax amount and price are derived from the scaled,
            // rounded figures rather than scaled on their own, so they stay consistent with them:
            // amount 600.00 with tax 36.00 gives no-tax 564.00.
            if ("avg".equalsIgnoreCase(shareMethod) || "amount".equalsIgnoreCase(shareMethod) || isAllShare) {
                waitEntry.set("this_e_notax", noTaxAmount);
                waitEntry.set("this_e_approvenotax", approveNoTaxAmount);
                waitEntry.set("this_e_curprice", approveCurrNoTaxAmount);
            } else {
                waitEntry.set("this_e_notax", amount.subtract(taxAmount));
                BigDecimal price;
                // Formula type 1 subtracts the deductible tax from the approved amount; any other
                // value, including null, subtracts the approved tax.
                if (StringUtils.equals(approveTaxFormulaType, "1")) {
                    price = approveAmount.subtract(deTaxAmount);
                } else {
                    price = approveAmount.subtract(approveTax);
                }
                waitEntry.set("this_e_approvenotax", price);

                BigDecimal waitChangeRate = waitEntry.getBigDecimal("exchangerate_wait");
                // A missing quote type falls back to 0 before the price is converted with the wait
                // row's exchange rate at the bill currency's precision.
                String detailQuoteType = ObjectUtils.defaultIfNull(waitEntry.getString("expquotetype_wait"), "0");
                BigDecimal curprice = AmountUtils.getCurrencyAmount(price, waitChangeRate, precision, detailQuoteType);
                waitEntry.set("this_e_curprice", curprice);
            }
        }

        //取比率最大值
        if ("rate".equalsIgnoreCase(shareMethod) && "expenseitemrule".equalsIgnoreCase(shareRule) && !rateList.isEmpty()) {
            // Under rate with the expense-item rule, sumsharerate ends as the largest single row
            // percentage instead of the sum: rows at 60 and 80 give 80. With an empty rate list,
            // the sum written earlier stays.
            BigDecimal maxRate = Collections.max(rateList);
            bill.set("sumsharerate", maxRate);
        }
    }


    /**
     * Appends one done row per given rule row for a single wait row, fills it from the rule and
     * wait rows by property name, then sets its amounts. Each computed amount is subtracted from a
     * running balance that starts at the wait row's this_e_* value. The last row takes that
     * remaining balance instead of its own computed value, so the rows add up exactly to the
     * this_e_* totals.
     */
    private static void handlDoneEntry(DynamicObject shareBill, String approveTaxFormulaType, DynamicObject waitEntry, DataEntityPropertyCollection waitEntryProps, DynamicObjectCollection ruleEntrys, DataEntityPropertyCollection ruleEntryProps, DynamicObjectCollection doneEntrys, DataEntityPropertyCollection doneEntryProps) {
        int precision = AmountUtils.getCurrencyPrecision(shareBill, "currency");


        Object shareRule = shareBill.get("sharerule");//分摊规则
        Object shareMethod = shareBill.get("sharemethod");//分摊方式

        int ruleEntrySize = ruleEntrys.size();

        // The division using this count sits inside the loop, which runs only when there is at
        // least one rule row, so the even split never divides by zero.
        BigDecimal shareNum = new BigDecimal(ruleEntrySize);

        int entryPrecision = waitEntry.getDynamicObject("entrycurrency_wait").getInt("amtprecision");
        BigDecimal waitAmount = waitEntry.getBigDecimal("expenseamount_wait");
        BigDecimal waitAmountCurr = waitEntry.getBigDecimal("currexpenseamount_wait");
        BigDecimal waitApproveAmount = waitEntry.getBigDecimal("expeapproveamount_wait");
        BigDecimal waitApproveAmountCurr = waitEntry.getBigDecimal("expeapprovecurramount_w");
        BigDecimal waitTaxAmount = waitEntry.getBigDecimal("taxamount_wait");
        BigDecimal waitApproveTax = waitEntry.getBigDecimal("approvetax_wait");
        BigDecimal waitDeTaxAmount = waitEntry.getBigDecimal("deductibletax_wait");

        BigDecimal waitItemInOutAmount = waitEntry.getBigDecimal("iteminoutamount_wait");

        BigDecimal this_waitAmount = waitEntry.getBigDecimal("this_e_applyamount");
        // The balances start from the this_e_* share amounts, while the per-row formulas below
        // work from the full wait amounts.
        BigDecimal this_balanceWaitAmount = this_waitAmount;
        BigDecimal this_waitAmountCurr = waitEntry.getBigDecimal("this_e_currapplyamount");
        BigDecimal this_balanceWaitAmountCurr = this_waitAmountCurr;
        BigDecimal this_waitApproveAmount = waitEntry.getBigDecimal("this_e_approveamount");
        BigDecimal this_balanceWaitApproveAmount = this_waitApproveAmount;
        BigDecimal this_waitApproveAmountCurr = waitEntry.getBigDecimal("this_e_approvecurramount");
        BigDecimal this_balanceWaitApproveAmountCurr = this_waitApproveAmountCurr;
        BigDecimal this_waitTaxAmount = waitEntry.getBigDecimal("this_e_tax");
        BigDecimal this_balanceWaitTaxAmount = this_waitTaxAmount;
        BigDecimal this_waitApproveTax = waitEntry.getBigDecimal("this_e_approvetax");
        BigDecimal this_balanceWaitApproveTax = this_waitApproveTax;
        BigDecimal this_waitDeTaxAmount = waitEntry.getBigDecimal("this_e_apporvetax");
        BigDecimal this_balanceWaitDeTaxAmount = this_waitDeTaxAmount;

        BigDecimal this_waitItemInOutAmount = waitEntry.getBigDecimal("this_e_iteminoutamount");
        BigDecimal this_balanceWaitItemInOutAmount = this_waitItemInOutAmount;
        for (int i = 0; i < ruleEntrys.size(); i++) {

            DynamicObject ruleEntry = ruleEntrys.get(i);

            DynamicObject doneEntry = doneEntrys.addNew();

            List<String> currentRuleProps = new ArrayList<>();



            // A rule property is copied when all of these hold: its name contains the done
            // property's name (for example sharerate_comrule into sharerate); its name contains
            // comrule or the current sharerule value; its name has no "id" anywhere; the target is
            // not seq or id; and its value is not null.
            ruleEntryProps.forEach(ruleEntryProp -> {
                String ruleEntryPropName = ruleEntryProp.getName();

                doneEntryProps.forEach(doneEntryProp -> {



                    String doneEntryPropName = doneEntryProp.getName();



                    if (!(ruleEntryPropName.contains("comrule") || ruleEntryPropName.contains(shareRule.toString())) ||

                            !ruleEntryPropName.contains(doneEntryPropName) || ruleEntryPropName.contains("id") || doneEntryPropName.equalsIgnoreCase("seq") || doneEntryPropName.equalsIgnoreCase("id") ||

                            ruleEntry.get(ruleEntryPropName) == null) {
                        return;
                    }
                    doneEntry.set(doneEntryPropName, ruleEntry.get(ruleEntryPropName));
                    // The name is recorded so the wait-row copy below cannot overwrite a value the
                    // rule row supplied.
                    currentRuleProps.add(doneEntryPropName);
                });
            });

            // Wait properties fill the remaining done properties by the same containment test, for
            // example exchangerate_wait into exchangerate. Null values are copied too. If several
            // wait names contain the same done name, the one visited last wins; amount fields
            // copied here are overwritten further down.
            waitEntryProps.forEach(waitEntryProp -> {
                String waitEntryPropName = waitEntryProp.getName();

                doneEntryProps.forEach((doneEntryProp) -> {
                    String doneEntryPropName = doneEntryProp.getName();

                    if (!currentRuleProps.contains(doneEntryPropName) &&
                            waitEntryPropName.contains(doneEntryPropName) && !waitEntryPropName.contains("id") && !doneEntryPropName.equalsIgnoreCase("seq") && !doneEntryPropName.equalsIgnoreCase("id")) {
                        doneEntry.set(doneEntryPropName, waitEntry.get(waitEntryPropName));
                    }
                });
            });

            // Under the expense-item rule, a rule row linked to this wait row supplies the expense
            // item, cost company and cost department; any other row takes them from the wait row.
            if (StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
                if (((Long) waitEntry.getPkValue()).compareTo(ruleEntry.getLong("sharewaitid_comrule")) == 0) {
                    doneEntry.set("expenseitem", ruleEntry.get("entryexpenseitem"));

                    doneEntry.set("entrycostcompany", ruleEntry.get("entrycostcompany_orgrule"));
                    doneEntry.set("entrycostdept", ruleEntry.get("entrycostdept_orgrule"));
                } else {
                    doneEntry.set("expenseitem", waitEntry.get("expenseitem_wait"));
                    doneEntry.set("entrycostcompany", waitEntry.get("entrycostcompany_wait"));
                    doneEntry.set("entrycostdept", waitEntry.get("entrycostdept_wait"));
                }
            }
            // The rule row's cost center is used when set; otherwise the wait row's is kept.
            doneEntry.set("sdstd_entrycostcenter", ruleEntry.get("std_entrycostcenter_crule") != null ? ruleEntry.get("std_entrycostcenter_crule") : waitEntry.get("std_entrycostcenter_wait"));

            // Links each done row back to its wait row by key and clears any remark copied from
            // the wait row.
            doneEntry.set("lkwaitentryid", waitEntry.getPkValue());
            doneEntry.set("remark", null);

            BigDecimal deTaxAmount = BigDecimal.ZERO;
            BigDecimal itemInOutAmount = BigDecimal.ZERO;


            BigDecimal amount;
            BigDecimal amountCurr;
            BigDecimal approveAmount;
            BigDecimal approveAmountCurr;
            BigDecimal taxAmount;
            BigDecimal approveTax;
            // Even split of the full wait amounts by the number of rule rows, rounded HALF_UP:
            // 100.00 over 3 rows gives 33.33, 33.33 and, as the last row, 33.34 from the balance.
            if ("avg".equalsIgnoreCase(shareMethod.toString())) {
                amount = waitAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                amountCurr = waitAmountCurr.divide(shareNum, precision, RoundingMode.HALF_UP);
                approveAmount = waitApproveAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                approveAmountCurr = waitApproveAmountCurr.divide(shareNum, precision, RoundingMode.HALF_UP);
                taxAmount = waitTaxAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                approveTax = waitApproveTax.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                deTaxAmount = waitDeTaxAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                itemInOutAmount = waitItemInOutAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);

            } else if ("rate".equalsIgnoreCase(shareMethod.toString())) {
                // Reads the percentage that the property copy above put on the done row, so this
                // has to come after that copy; 25.00 becomes 0.2500.
                int scale = doneEntry.getBigDecimal("sharerate").scale();
                BigDecimal shareRate = doneEntry.getBigDecimal("sharerate").divide(BigDecimal.valueOf(100L), scale + 2, RoundingMode.HALF_EVEN);
                amount = waitAmount.multiply(shareRate).setScale(entryPrecision, 4);
                amountCurr = waitAmountCurr.multiply(shareRate).setScale(precision, 4);
                approveAmount = waitApproveAmount.multiply(shareRate).setScale(entryPrecision, 4);
                approveAmountCurr = waitApproveAmountCurr.multiply(shareRate).setScale(precision, 4);
                taxAmount = waitTaxAmount.multiply(shareRate).setScale(entryPrecision, 4);
                approveTax = waitApproveTax.multiply(shareRate).setScale(entryPrecision, 4);
                deTaxAmount = waitDeTaxAmount.multiply(shareRate).setScale(entryPrecision, 4);
                itemInOutAmount = waitItemInOutAmount.multiply(shareRate).setScale(entryPrecision, 4);
            } else {

                // For the remaining method, amounts come straight from the rule row's share and
                // approved-share amounts, and the currency amounts are converted with the wait
                // row's exchange rate.
                BigDecimal waitExchangedRate = waitEntry.getBigDecimal("exchangerate_wait");
                String waitQuoteType = waitEntry.getString("expquotetype_wait");
                // A missing or blank quote type defaults to "0" here, the same as the price
                // conversion below.
                if (null == waitQuoteType || StringUtils.isBlank(waitQuoteType)) {
                    waitQuoteType = "0";
                }

                amount = ruleEntry.getBigDecimal("shareamount_comrule").setScale(entryPrecision, 4);
                amountCurr = AmountUtils.getCurrencyAmount(amount, waitExchangedRate, precision, waitQuoteType);

                approveAmount = ruleEntry.getBigDecimal("shareappamount_comrule").setScale(entryPrecision, 4);
                approveAmountCurr = AmountUtils.getCurrencyAmount(approveAmount, waitExchangedRate, precision, waitQuoteType);


                BigDecimal waitTaxRate = waitEntry.getBigDecimal("taxrate_wait");
                // With a zero tax rate, taxes are split in the same proportion as the amounts. For
                // example, a rule amount of 300.00 out of 1000.00 gives 0.300000 at precision 2,
                // so tax 60.00 becomes 18.00. Approved tax, deductible tax and item in/out use the
                // approved-amount proportion instead.
                if (waitTaxRate.compareTo(BigDecimal.ZERO) == 0) {
                    waitTaxRate = amount.divide(waitAmount, entryPrecision + 4, RoundingMode.HALF_UP);

                    BigDecimal waitApproveTaxRate = approveAmount.divide(waitApproveAmount, entryPrecision + 4, RoundingMode.HALF_UP);

                    taxAmount = waitTaxAmount.multiply(waitTaxRate).setScale(entryPrecision, 4);

                    approveTax = waitApproveTax.multiply(waitApproveTaxRate).setScale(entryPrecision, 4);

                    deTaxAmount = waitDeTaxAmount.multiply(waitApproveTaxRate).setScale(entryPrecision, 4);

                    itemInOutAmount = waitItemInOutAmount.multiply(waitApproveTaxRate).setScale(entryPrecision, BigDecimal.ROUND_HALF_UP);

                } else {
                    // A non-zero rate treats the amount as tax-inclusive, so tax = amount × r / (1
                    // + r): 113.00 at 13 percent gives r = 0.130000 and tax 13.00.
                    waitTaxRate = waitTaxRate.divide(BigDecimal.valueOf(100L), entryPrecision + 4, BigDecimal.ROUND_HALF_UP);
                    taxAmount = amount.multiply(waitTaxRate).divide(BigDecimal.ONE.add(waitTaxRate), entryPrecision + 4, BigDecimal.ROUND_HALF_UP).setScale(entryPrecision, BigDecimal.ROUND_HALF_UP);

                    approveTax = approveAmount.multiply(waitTaxRate).divide(BigDecimal.ONE.add(waitTaxRate), entryPrecision + 4, BigDecimal.ROUND_HALF_UP).setScale(entryPrecision, BigDecimal.ROUND_HALF_UP);

                    DynamicObject company = shareBill.getDynamicObject("company");
                    Long companyId = null;
                    if (company != null) {
                        companyId = (Long) company.getPkValue();
                    }
                    Boolean waitoffset = waitEntry.getBoolean("offset_wait");
                    // Deductible tax is set only for offset rows, taking the approved tax or the
                    // tax according to the company parameter; for other rows it stays zero.
                    if (waitoffset) {
                        if (SystemParamterUtil.isAmountToDeductibletax(companyId)) {
                            deTaxAmount = approveTax;
                        } else {
                            deTaxAmount = taxAmount;
                        }
                    }
                    String formulaType = ErStdConfig.get("transferouttax.formula");
                    // When the transferouttax.formula setting is 1, item in/out is the tax less
                    // the deductible tax; for any other value it is the approved tax less the
                    // deductible tax.
                    if (StringUtils.equalsIgnoreCase(formulaType, "1")) {
                        itemInOutAmount = taxAmount.subtract(deTaxAmount);
                    } else {
                        itemInOutAmount = approveTax.subtract(deTaxAmount);
                    }
                }
            }
            // The last rule row takes whatever balance remains, which absorbs the rounding left by
            // the earlier rows.
            if (i == ruleEntrys.size() - 1) {
                amount = this_balanceWaitAmount;
                amountCurr = this_balanceWaitAmountCurr;
                approveAmount = this_balanceWaitApproveAmount;
                approveAmountCurr = this_balanceWaitApproveAmountCurr;
                taxAmount = this_balanceWaitTaxAmount;
                approveTax = this_balanceWaitApproveTax;
                deTaxAmount = this_balanceWaitDeTaxAmount;
                itemInOutAmount = this_balanceWaitItemInOutAmount;
            }
            this_balanceWaitAmount = this_balanceWaitAmount.subtract(amount);
            this_balanceWaitAmountCurr = this_balanceWaitAmountCurr.subtract(amountCurr);
            this_balanceWaitApproveAmount = this_balanceWaitApproveAmount.subtract(approveAmount);
            this_balanceWaitApproveAmountCurr = this_balanceWaitApproveAmountCurr.subtract(approveAmountCurr);
            this_balanceWaitTaxAmount = this_balanceWaitTaxAmount.subtract(taxAmount);
            this_balanceWaitApproveTax = this_balanceWaitApproveTax.subtract(approveTax);
            this_balanceWaitDeTaxAmount = this_balanceWaitDeTaxAmount.subtract(deTaxAmount);
            this_balanceWaitItemInOutAmount = this_balanceWaitItemInOutAmount.subtract(itemInOutAmount);
            doneEntry.set("expenseamount", amount);
            doneEntry.set("currexpenseamount", amountCurr);
            doneEntry.set("expeapproveamount", approveAmount);
            doneEntry.set("expeapprovecurramount", approveAmountCurr);
            doneEntry.set("taxamount", taxAmount);
            // The net amount is derived from the final amount and tax, so it stays consistent with
            // them after the last-row balance adjustment.
            doneEntry.set("orientryamount", amount.subtract(taxAmount));
            doneEntry.set("approvetax", approveTax);
            doneEntry.set("deductibletax", deTaxAmount);

            BigDecimal price;
            // The same formula-type choice as in handThisShareAmount, applied here to the done
            // row's final figures.
            if (StringUtils.equals(approveTaxFormulaType, "1")) {
                price = approveAmount.subtract(deTaxAmount);
            } else {
                price = approveAmount.subtract(approveTax);
            }
            doneEntry.set("price", price);

            doneEntry.set("iteminoutamount", itemInOutAmount);

            // The exchange rate and quote type come from the done row as filled by the property
            // copy; a missing quote type counts as 0.
            BigDecimal changeRate = doneEntry.getBigDecimal("exchangerate");
            String detailQuoteType = ObjectUtils.defaultIfNull(doneEntry.getString("expquotetype"), "0");
            BigDecimal curprice = AmountUtils.getCurrencyAmount(price, changeRate, precision, detailQuoteType);
            doneEntry.set("curprice", curprice);

            // happendate is overwritten with entrymonth only when entrymonth is set; otherwise the
            // copied value stays.
            if (doneEntry.getDate("entrymonth") != null) {
                doneEntry.set("happendate", doneEntry.getDate("entrymonth"));
            }
        }
    }


    /**
     * 验证是否已经时候前一个单据分摊，即是否具有 对应的 前一个单据(分摊单)下游单据
     */
    public static boolean checkHasBeforeShareBill(String entityName, Long[] billIds) {
        // The main table id of er_expensesharebill is what identifies share-bill rows among the
        // downstream links.
        Long shareBillTableId = EntityMetadataCache.loadTableDefine("er_expensesharebill", "er_expensesharebill").getTableId();
        Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes = BFTrackerServiceHelper.loadBillLinkDownNodes(entityName, billIds, true);
        // 查找到这个单据所在的下游分录链; 看看 有没有对应 当前分摊单
        for (Map.Entry<Long, BFRowLinkDownNode> mapEntry : loadBillLinkDownNodes.entrySet()) {
            // 下游单据树结构
            BFRowLinkDownNode downNode = mapEntry.getValue();
            // Only the direct children of each source bill are checked, so a share bill further
            // down the chain is not detected.
            Map<BFRowId, BFRowLinkDownNode> tNodes = downNode.getTNodes();
            // 遍历第一层的下游 这样才能做到 能看到下两单据即可
            for (Map.Entry<BFRowId, BFRowLinkDownNode> mapEntry2 : tNodes.entrySet()) {
                Long mainTableId = mapEntry2.getKey().getMainTableId();
                // 存在，则返回true
                if (mainTableId.equals(shareBillTableId)) {
                    // Returns as soon as any direct child of any given bill belongs to the
                    // share-bill table.
                    return true;
                }
            }
        }
        // Also reached when the tracker returns no nodes at all.
        return false;
    }


}
