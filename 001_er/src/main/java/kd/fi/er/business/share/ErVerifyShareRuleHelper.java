/*
 * Validates the cost-sharing section of an expense bill and returns the first error message it
 * finds, or an empty string when every check passes. The public entry point runs the common
 * checks, then the organisation-rule checks, then the month-rule checks, and stops at the first
 * non-blank message. All three read the bill's sharerule value and its expenseentryentity_rule
 * rows, and most branches also depend on sharemethod (avg, rate or amount). isAllShare decides
 * whether rate totals must equal exactly 100 or only must not exceed 100.
 */
package kd.fi.er.business.share;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验分摊规则
 */
public class ErVerifyShareRuleHelper {

    /**
     * Returns a localized message for the first failing check, or the empty string from the month
     * check when all checks pass. Callers should test with a blank check, not for null.
     */
    public static String getVerifyShareRuleMsg(DynamicObject bill) {

        // The common check must run first. It rejects a null sharerule and empty rule rows, so the
        // later checks never iterate an empty collection and never see a null rule, which
        // String.valueOf would turn into the text "null".
        String msg = verifyCommonRule(bill);
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }
        msg = verifyOrgRule(bill);
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }
        msg = verifyMonthRule(bill);
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }
        return msg;

    }

    /**
     * Checks that a rule is chosen and that rule rows exist. It then checks rate totals, amount
     * totals and expense-item rule fields, depending on sharemethod and sharerule. Each failure
     * returns at once, so only the first problem is reported.
     */
    private static String verifyCommonRule(DynamicObject bill) {

        String msg = "";

        Object shareRule = bill.get("sharerule");
        if (shareRule == null) {
            msg = ResManager.loadKDString("请填写分摊规则。", "ErVerifyShareRuleHelper_1",
                    "fi-er-business");
            return msg;
        }

        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
        if (entrys == null || entrys.isEmpty()) {
            msg = ResManager.loadKDString("分摊明细为空,请填写分摊明细。", "ErVerifyShareRuleHelper_16",
                    "fi-er-business");
            return msg;
        }
        // The average method under any rule other than expenseitemrule needs no per-row data. It
        // returns early with the empty message, and the amount and expense-item blocks below could
        // not apply anyway.
        if ("avg".equalsIgnoreCase(bill.getString("sharemethod")) && !StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
            return msg;
        }
        // For the rate method under a rule other than expenseitemrule, every row needs a non-zero
        // rate, and the summed rates are checked against 100 as a whole. The expense-item rule
        // checks its rates per waiting row further below.
        if ("rate".equalsIgnoreCase(bill.getString("sharemethod")) && !StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
            BigDecimal sumShareRate = BigDecimal.valueOf(0);
            int index = 1;
            for (DynamicObject obj : entrys) {
                BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");
                // A zero rate is treated the same as a missing one. index is the 1-based row
                // number shown to the user.
                if (null == doing_shareRate || doing_shareRate.compareTo(BigDecimal.ZERO) == 0) {
                    msg = String.format("%1$s%2$s%3$s",
                            ResManager.loadKDString("请填写“分摊明细”第", "ErVerifyShareRuleHelper_3", "fi-er-business"),
                            index,
                            ResManager.loadKDString("行“分摊比例”字段。", "ErVerifyShareRuleHelper_4",
                                    "fi-er-business"));
                    return msg;
                }
                sumShareRate = sumShareRate.add(doing_shareRate);
                index++;
            }
            // compareTo ignores scale, so a total of 100.00 matches 100. Example: rates 60 and 30
            // sum to 90, which fails when isAllShare is true and passes otherwise. Rates 60 and 50
            // sum to 110 and fail in both cases.
            BigDecimal shareRate = new BigDecimal("100");
            if (isAllShare(bill) && sumShareRate.compareTo(shareRate) != 0) {
                msg = ResManager.loadKDString("分摊比例合计不等于100%，请先修改分摊比例。", "ErVerifyShareRuleHelper_20",
                        "fi-er-business");
                return msg;
            } else if (!isAllShare(bill) && sumShareRate.compareTo(shareRate) > 0) {
                msg = ResManager.loadKDString("分摊比例合计超过100%，请先修改分摊比例。", "ErVerifyShareRuleHelper_21",
                        "fi-er-business");
                return msg;
            }

        }
        // The amount method is checked whatever the sharerule is, including expenseitemrule, which
        // then also goes through the block below.
        if ("amount".equalsIgnoreCase(bill.getString("sharemethod"))) {
            String entityType = bill.getDataEntityType().getName();
            // Non-trip bills match rule amounts against each expense row separately. Trip
            // reimbursement bills, in the else branch, compare a single bill-wide total.
            if (!ErEntityTypeUtils.isTripReimburseBill(entityType)) {
                //分摊明细行分摊金额，核定金额不能为空
                DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection(
                        "expenseentryentity_rule");
                int index = 1;
                for (DynamicObject obj : ruleEntrys) {
                    BigDecimal shareAmountComRule = obj.getBigDecimal("shareamount_comrule");
                    BigDecimal shareAppamountComrule = obj.getBigDecimal("shareappamount_comrule");
                    // The share amount is checked before the approved amount, so a row missing
                    // both reports only the share amount.
                    if (null == shareAmountComRule || shareAmountComRule.compareTo(
                            BigDecimal.ZERO) == 0) {
                        msg = String.format("%1$s%2$s%3$s",
                                ResManager.loadKDString("第", "ErVerifyShareRuleHelper_6",
                                        "fi-er-business"),
                                index,
                                ResManager.loadKDString("行分摊金额为空，请录入分摊金额。",
                                        "ErVerifyShareRuleHelper_7", "fi-er-business"));
                        return msg;
                    } else if (null == shareAppamountComrule || shareAppamountComrule.compareTo(
                            BigDecimal.ZERO) == 0) {
                        msg = String.format("%1$s%2$s%3$s",
                                ResManager.loadKDString("第", "ErVerifyShareRuleHelper_6",
                                        "fi-er-business"),
                                index,
                                ResManager.loadKDString("行核定金额为空，请录入核定金额。",
                                        "ErVerifyShareRuleHelper_8", "fi-er-business"));
                        return msg;
                    }
                    index++;
                }
                // Sums rule-row amounts per sharewaitid_comrule, the id of the expense row they
                // split. Example: two rule rows pointing at id 7 with 30 and 70 give {7=100}. That
                // total is then compared with expense row 7's amount.
                Map<Long, BigDecimal> ruleEntryAmountMap = ruleEntrys.stream().collect(
                        Collectors.groupingBy(ruleEntry -> ruleEntry.getLong("sharewaitid_comrule"),
                                CollectorsUtil.summingBigDecimal(
                                        ruleEntry -> ruleEntry.getBigDecimal("shareamount_comrule"))));
                Map<Long, BigDecimal> ruleEntryApproveAmountMap = ruleEntrys.stream().collect(
                        Collectors.groupingBy(ruleEntry -> ruleEntry.getLong("sharewaitid_comrule"),
                                CollectorsUtil.summingBigDecimal(
                                        ruleEntry -> ruleEntry.getBigDecimal(
                                                "shareappamount_comrule"))));
                DynamicObjectCollection expenEntrys = new DynamicObjectCollection();
                String amountProp = "";
                String approveAmountProp = "";
                // Share bills keep their rows to be split in a separate waiting entry with _wait
                // property names. Other bills use the ordinary expense entry.
                if (ErEntityTypeUtils.isShareBill(entityType)) {
                    expenEntrys = bill.getDynamicObjectCollection("expenseentryentity_wait");
                    amountProp = "expenseamount_wait";
                    approveAmountProp = "expeapproveamount_wait";
                } else {
                    expenEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                    amountProp = "expenseamount";
                    approveAmountProp = "expeapproveamount";
                }
                for (int i = 0; i < expenEntrys.size(); i++) {
                    DynamicObject expenEntry = expenEntrys.get(i);
                    Long expenEntryId = ErCommonUtils.getPk(expenEntry.getPkValue());
                    BigDecimal amount = expenEntry.getBigDecimal(amountProp);
                    // An expense row with no rule rows pointing at it has a null map value and is
                    // skipped. Only rows that are actually split must match their totals exactly.
                    // The message uses the 1-based position i + 1.
                    if (null != ruleEntryAmountMap.get(expenEntryId) && ruleEntryAmountMap.get(
                            expenEntryId).compareTo(amount) != 0) {
                        msg = String.format(
                                ResManager.loadKDString("第%d行费用金额不等于分摊信息分摊金额合计，请修改。",
                                        "ErVerifyShareRuleHelper_9", "fi-er-business"), i + 1);
                        return msg;
                    }

                    BigDecimal appAmount = expenEntry.getBigDecimal(approveAmountProp);
                    // Same per-row check for approved amounts, using the second map built from
                    // shareappamount_comrule.
                    if (null != ruleEntryApproveAmountMap.get(expenEntryId)
                            && ruleEntryApproveAmountMap.get(expenEntryId).compareTo(appAmount)
                            != 0) {
                        msg = String.format(ResManager.loadKDString("第%d行费用金额不等于分摊信息核定金额合计，请修改。",
                                "ErVerifyShareRuleHelper_10", "fi-er-business"), i + 1);
                        return msg;
                    }
                }
            } else {
                // Trip bills require a non-zero share amount on each rule row and sum these
                // amounts across all rule rows, without grouping by waiting id.
                DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
                BigDecimal totalshareAmountComRule = BigDecimal.ZERO;
                int index = 1;
                for (DynamicObject ruleEntry : ruleEntrys) {
                    BigDecimal shareAmountComRule = ruleEntry.getBigDecimal("shareamount_comrule");
                    if (null == shareAmountComRule || shareAmountComRule.compareTo(BigDecimal.ZERO) == 0) {
                        msg = String.format("%1$s%2$s%3$s",
                                ResManager.loadKDString("第", "ErVerifyShareRuleHelper_6", "fi-er-business"),
                                index,
                                ResManager.loadKDString("行分摊金额为空，请录入分摊金额。", "ErVerifyShareRuleHelper_7", "fi-er-business"));
                        return msg;
                    }
                    totalshareAmountComRule = totalshareAmountComRule.add(shareAmountComRule);
                    index++;
                }
                //核定总金额
                BigDecimal totalexpenseAmount = BigDecimal.ZERO;
                // The approved total walks every trip row and every detail row inside it. Example:
                // details of 200 and 300 give 500, so rule amounts of 250 and 250 pass.
                DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("tripentry");
                if (!expenseEntrys.isEmpty()) {
                    for (DynamicObject expenseEntry : expenseEntrys) {
                        DynamicObjectCollection tripDetailEntrys = expenseEntry.getDynamicObjectCollection("entryentity");
                        if (!tripDetailEntrys.isEmpty()) {
                            for (DynamicObject tripDetailEntry : tripDetailEntrys) {
                                totalexpenseAmount = totalexpenseAmount.add(tripDetailEntry.getBigDecimal("entryappamount"));
                            }
                        }
                    }
                }
                // A single bill-level comparison is made, so an error here cannot name a row.
                if (totalshareAmountComRule.compareTo(totalexpenseAmount) != 0) {
                    msg = String.format(ResManager.loadKDString("费用核定总金额不等于分摊信息分摊金额合计，请修改。", "ErVerifyShareRuleHelper_25", "fi-er-business"));
                    return msg;
                }
            }
        }
        // The expense-item rule requires company, department and expense item on every rule row,
        // and also a rate when the method is rate. Rate totals are then checked per waiting row
        // rather than over the whole bill.
        if ("expenseitemrule".equalsIgnoreCase(shareRule.toString())) {
            DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection(
                    "expenseentryentity_rule");
            int index = 1;
            for (DynamicObject obj : ruleEntrys) {
                DynamicObject entryExpenseItem = null;
                // Trip reimbursement bills hold the expense item in entrytravelexpenseitem, and
                // other bills in entryexpenseitem. The bill type is the same for every row.
                boolean isTrip = ErEntityTypeUtils.isTripReimburseBill(
                        bill.getDataEntityType().getName());
                if (isTrip) {
                    entryExpenseItem = obj.getDynamicObject("entrytravelexpenseitem");
                } else {
                    entryExpenseItem = obj.getDynamicObject("entryexpenseitem");
                }
                DynamicObject entrycostcompany = obj.getDynamicObject("entrycostcompany_orgrule");
                DynamicObject entrycostdept = obj.getDynamicObject("entrycostdept_orgrule");
                BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");

                // Fields are checked in the order company, department, expense item, rate, so the
                // first missing field on the earliest row is the one reported.
                if (null == entrycostcompany) {
                    msg = String.format("%1$s%2$s%3$s",
                            ResManager.loadKDString("请填写“分摊明细”第", "ErVerifyShareRuleHelper_3",
                                    "fi-er-business"), index,
                            ResManager.loadKDString("行“费用承担公司”。", "ErVerifyShareRuleHelper_12",
                                    "fi-er-business"));
                    return msg;
                }
                if (null == entrycostdept) {
                    msg = String.format("%1$s%2$s%3$s",
                            ResManager.loadKDString("请填写“分摊明细”第", "ErVerifyShareRuleHelper_3",
                                    "fi-er-business"), index,
                            ResManager.loadKDString("行“费用承担部门”。", "ErVerifyShareRuleHelper_11",
                                    "fi-er-business"));
                    return msg;
                }
                if (null == entryExpenseItem) {
                    msg = String.format("%1$s%2$s%3$s",
                            ResManager.loadKDString("请填写“分摊明细”第", "ErVerifyShareRuleHelper_3",
                                    "fi-er-business"), index,
                            ResManager.loadKDString("行“费用项目”。", "ErVerifyShareRuleHelper_15",
                                    "fi-er-business"));
                    return msg;
                }
                if ("rate".equalsIgnoreCase(bill.getString("sharemethod"))) {
                    if (null == doing_shareRate || doing_shareRate.compareTo(
                            BigDecimal.ZERO) == 0) {
                        msg = String.format("%1$s%2$s%3$s",
                                ResManager.loadKDString("请填写“分摊明细”第", "ErVerifyShareRuleHelper_3",
                                        "fi-er-business"), index,
                                ResManager.loadKDString("行“分摊比例”",
                                        "ErVerifyShareRuleHelper_22", "fi-er-opplugin"));
                        return msg;
                    }
                }
                index++;
            }
            //按待摊行汇总分摊比例，校验合计是否符合100%的要求
            Map<Long, BigDecimal> ruleEntryRateMap = ruleEntrys.stream().collect(
                    Collectors.groupingBy(ruleEntry -> ruleEntry.getLong("sharewaitid_comrule"),
                            CollectorsUtil.summingBigDecimal(
                                    ruleEntry -> ruleEntry.getBigDecimal("sharerate_comrule"))));
            // The expense rows are picked from the same entry as in the amount branch, so rule-row
            // waiting ids can be matched against their primary keys.
            DynamicObjectCollection expenEntrys = new DynamicObjectCollection();
            BigDecimal shareRate = new BigDecimal("100");
            String entityType = bill.getDataEntityType().getName();
            if (ErEntityTypeUtils.isShareBill(entityType)) {
                expenEntrys = bill.getDynamicObjectCollection("expenseentryentity_wait");
            } else {
                expenEntrys = bill.getDynamicObjectCollection("expenseentryentity");
            }
            for (int i = 0; i < expenEntrys.size(); i++) {
                DynamicObject expenEntry = expenEntrys.get(i);
                Long expenEntryId = ErCommonUtils.getPk(expenEntry.getPkValue());
                // Rate totals are only checked for the rate method. Rows without rule rows are
                // skipped. Example: waiting row 2 with rule rates of 50 and 40 totals 90, which
                // fails only when isAllShare is true. A total of 120 fails in either case.
                if ("rate".equalsIgnoreCase(bill.getString("sharemethod"))) {
                    if (null != ruleEntryRateMap.get(expenEntryId) && isAllShare(bill)
                            && ruleEntryRateMap.get(expenEntryId).compareTo(shareRate) != 0) {
                        msg = String.format("%1$s%2$s%3$s",
                                ResManager.loadKDString("“待摊行号”", "ErVerifyShareRuleHelper_19",
                                        "fi-er-business"), i + 1,
                                ResManager.loadKDString("分摊比例合计不等于100%，请先修改分摊比例。",
                                        "ErVerifyShareRuleHelper_20", "fi-er-business"));
                        return msg;
                    } else if (null != ruleEntryRateMap.get(expenEntryId) && !isAllShare(bill)
                            && ruleEntryRateMap.get(expenEntryId).compareTo(shareRate) > 0) {
                        msg = String.format("%1$s%2$s%3$s",
                                ResManager.loadKDString("“待摊行号”", "ErVerifyShareRuleHelper_19",
                                        "fi-er-business"), i + 1,
                                ResManager.loadKDString("分摊比例合计超过100%，请先修改分摊比例。",
                                        "ErVerifyShareRuleHelper_21", "fi-er-business"));
                        return msg;
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Returns true for any bill that is not a share bill, so those bills always need rate totals
     * of exactly 100. Share bills defer to the company's system parameter.
     */
    private static boolean isAllShare(DynamicObject bill) {

        String entityType = bill.getDataEntityType().getName();

        if (!ErEntityTypeUtils.isShareBill(entityType)) {
            return true;
        }

        DynamicObject company = (DynamicObject) bill.get("company");

        // A share bill with no company returns false, so its rates are only required not to exceed
        // 100.
        if (company == null) {
            return false;
        }

        // The company primary key is cast directly to Long, so a key of another type would throw a
        // ClassCastException here.
        Long companyId = (Long) company.getPkValue();

        return SystemParamterUtil.isAllShare(companyId);

    }

    /**
     * For orgrule, every rule row must name a cost-bearing department and a company. Here the
     * department is checked before the company, the reverse of the expense-item rule's order.
     */
    private static String verifyOrgRule(DynamicObject bill) {

        String msg = "";

        Object shareRule = bill.get("sharerule");

        // String.valueOf keeps a null rule from throwing. A null rule has already been rejected by
        // the common check anyway.
        if (!StringUtils.equals("orgrule", String.valueOf(shareRule))) {
            return msg;
        }

        // The rows are not null-checked here because the common check has already required them to
        // be present and non-empty.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
        int index = 1;
        for (DynamicObject obj : entrys) {
            DynamicObject entryCostCompany = obj.getDynamicObject("entrycostcompany_orgrule");
            DynamicObject entryCostDept = obj.getDynamicObject("entrycostdept_orgrule");
            if (null == entryCostDept) {
                msg = String.format("%1$s%2$s%3$s",
                        ResManager.loadKDString("请填写“分摊明细”第", "ErVerifyShareRuleHelper_3",
                                "fi-er-business"), index,
                        ResManager.loadKDString("行“费用承担部门”。", "ErVerifyShareRuleHelper_11",
                                "fi-er-business"));
                return msg;
            }
            if (null == entryCostCompany) {
                msg = String.format("%1$s%2$s%3$s",
                        ResManager.loadKDString("请填写“分摊明细”第", "ErVerifyShareRuleHelper_3",
                                "fi-er-business"), index,
                        ResManager.loadKDString("行“费用承担公司”。", "ErVerifyShareRuleHelper_12",
                                "fi-er-business"));
                return msg;
            }
            index++;
        }

        return msg;

    }

    /**
     * For monthrule, every rule row needs a month date. Unless the method is amount, no two rows
     * may carry an equal date.
     */
    private static String verifyMonthRule(DynamicObject bill) {

        String msg = "";

        Object shareRule = bill.get("sharerule");

        if (!StringUtils.equals("monthrule", String.valueOf(shareRule))) {
            return msg;
        }

        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
        // Duplicates are detected by comparing the set size with the row count. Dates collapse in
        // the set only when Date.equals holds, so two dates within the same month but at different
        // times count as distinct.
        Set<Date> allMonth = new HashSet<>(4);
        int index = 1;
        for (DynamicObject obj : entrys) {
            Date entryMonth = obj.getDate("entrymonth_monthrule");
            if (null == entryMonth) {
                msg = String.format("%1$s%2$s%3$s",
                        ResManager.loadKDString("请填写“分摊明细”第", "ErVerifyShareRuleHelper_3",
                                "fi-er-business"), index,
                        ResManager.loadKDString("行“月份”字段。", "ErVerifyShareRuleHelper_13",
                                "fi-er-business"));
                return msg;
            }
            // Example: rows with dates A, B, A leave a set of size 2 against 3 rows, which
            // triggers the duplicate message below.
            allMonth.add(entryMonth);
            index++;
        }
        // The amount method allows several rows for the same date. Only rate and average sharing
        // reject repeats.
        if (allMonth.size() != entrys.size() && !"amount".equalsIgnoreCase(bill.getString("sharemethod"))) {
            msg = ResManager.loadKDString("分摊明细月份重复,请修改。",
                    "ErVerifyShareRuleHelper_14", "fi-er-business");
            return msg;
        }

        return msg;

    }

}
