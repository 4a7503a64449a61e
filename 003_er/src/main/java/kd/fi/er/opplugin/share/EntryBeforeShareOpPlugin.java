/*
 * Validates a bill's pre-share (isbeforeshare) setup before an operation runs and builds its share
 * entries once validation is done. When pre-share is off, the validator clears the share dates,
 * the isshared flag, every expense entry's rule rows and the share detail rows. When it is on, a
 * header share rule is required, and each expense entry's rule rows are checked against that rule
 * and the share method. Checking stops at the first failing entry, and each bill gets its own
 * error. ERHandleBeforeShareService.buildAndGetDoneEntrys then runs for each bill the operation
 * still holds in the transaction hook.
 */
package kd.fi.er.opplugin.share;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.share.ERHandleBeforeShareService;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验分录的前置分摊信息
 */
public class EntryBeforeShareOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Registers the bill's fields through OperateUtils so that the header and entry properties
        // read by the validator below are available on the data entities.
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The anonymous validator works on one bill at a time. Header-level problems use continue
        // to skip that bill's entry checks, and entry-level problems use break.
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = this.getDataEntities();
                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject bill = billEntity.getDataEntity();
                    Boolean isShare = bill.getBoolean("isbeforeshare");
                    // With pre-share off, the bill is changed in place rather than rejected. Share
                    // dates are nulled, isshared is set to false and every share collection is
                    // emptied, so stale rule rows are not kept.
                    if (!isShare) {
                        bill.set("sharerule_startdate", null);
                        bill.set("sharerule_enddate", null);
                        bill.set("isshared", false);
                        DynamicObjectCollection waitEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                        // BigDecimal.ZERO.intValue() is simply 0 here, so this loop walks every
                        // expense entry from the first row.
                        if (waitEntrys != null && waitEntrys.size() > BigDecimal.ZERO.intValue()) {
                            for (int i = BigDecimal.ZERO.intValue(); i < waitEntrys.size(); i++) {
                                DynamicObject expenEntry = waitEntrys.get(i);
                                DynamicObjectCollection shareEntrys = expenEntry
                                        .getDynamicObjectCollection("expenseentryentity_rule");
                                if (shareEntrys != null && shareEntrys.size() > BigDecimal.ZERO.intValue()) {
                                    shareEntrys.clear();
                                }
                            }
                        }

                        // The bill-level share detail rows are cleared as well as the per-entry
                        // rule rows.
                        DynamicObjectCollection shareDetailEntrys = bill
                                .getDynamicObjectCollection("sharedetailentry");
                        if (shareDetailEntrys != null && shareDetailEntrys.size() > BigDecimal.ZERO.intValue()) {
                            shareDetailEntrys.clear();
                        }

                    } else {
                        Object shareRule = bill.get("sharerule");
                        // Without a share rule none of the rule-specific checks can apply, so the
                        // bill is given one error and its entries are not examined.
                        if (shareRule == null) {
                            this.addErrorMessage(billEntity,
                                    ResManager.loadKDString("请填写分摊规则。", "EntryBeforeShareOpPlugin_2", "fi-er-opplugin", new Object[0]));
                            continue;
                        }

                        DynamicObjectCollection waitEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                        if (waitEntrys != null && waitEntrys.size() > BigDecimal.ZERO.intValue()) {
                            for (int i = BigDecimal.ZERO.intValue(); i < waitEntrys.size(); i++) {
                                DynamicObject expenEntry = waitEntrys.get(i);
                                DynamicObjectCollection ruleEntrys = expenEntry
                                        .getDynamicObjectCollection("expenseentryentity_rule");
                                // Entry rows are checked in order, and the first failing row ends
                                // this bill's checks with one error message.
                                if (!validateEntryRule(billEntity, bill, ruleEntrys, i)) {
                                    break;
                                }

                            }
                        }

                    }

                }
            }

            // Returns false after adding exactly one error for the first problem found in one
            // expense entry's rule rows, and true otherwise. The checks depend on the header
            // sharerule: "orgrule", "monthrule"/"yearrule" or "expenseitemrule". Any other rule
            // value passes once the rows are non-empty.
            private Boolean validateEntryRule(ExtendedDataEntity billEntity, DynamicObject bill,
                                           DynamicObjectCollection ruleEntrys, int expenIndex) {
                IDataEntityType entityType = bill.getDataEntityType();
                String entityId = entityType.getName();
                String expenEntryTips = "";
                // The row prefix uses the 1-based entry number, so entry index 0 is shown as row
                // 1. If both bill-type tests matched, the cost-estimate prefix set next would
                // replace this one. For other bill types the prefix stays blank.
                if(ErEntityTypeUtils.isApplyProjectBill(entityId)){
                    expenEntryTips = ResManager.loadKDString(String.format("在第%s行立项明细中",expenIndex + 1), "EntryBeforeShareOpPlugin_0", "fi-er-opplugin");
                }
                if(ErEntityTypeUtils.isCostEstimateBill(entityId)){
                    expenEntryTips = ResManager.loadKDString(String.format("在第%s行暂估明细中",expenIndex + 1), "EntryBeforeShareOpPlugin_1", "fi-er-opplugin");
                }
                // An entry with no rule rows fails under every share rule, before the
                // rule-specific branches run.
                if (ruleEntrys == null || ruleEntrys.isEmpty()) {
                    this.addErrorMessage(billEntity, String.format("%s%s",expenEntryTips,ResManager
                            .loadKDString("分摊明细为空，请填写分摊明细。", "EntryBeforeShareOpPlugin_3", "fi-er-opplugin", new Object[0])));
                    return false;
                }

                // Share method and rule are read from the bill header, so every expense entry is
                // checked against the same method and rule.
                Object shareMethod = bill.get("sharemethod");
                Object shareRule = bill.get("sharerule");
                // Organisation rule: each row needs a cost-bearing department, checked first, and
                // a cost-bearing company. Under the "rate" method each row also needs a non-zero
                // rate, and the rates must total 100.
                if (StringUtils.equals("orgrule", String.valueOf(shareRule))) {
                    BigDecimal sumShareRate = BigDecimal.ZERO;
                    int index = 1;
                    for (final DynamicObject obj : ruleEntrys) {
                        DynamicObject entryCostCompany = obj
                                .getDynamicObject("entrycostcompany_orgrule");
                        DynamicObject entryCostDept = obj
                                .getDynamicObject("entrycostdept_orgrule");
                        BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");

                        if (null == entryCostDept) {
                            this.addErrorMessage(billEntity, String.format("%1$s%2$s%3$s%4$s",expenEntryTips,ResManager.loadKDString("请填写“分摊明细”第", "EntryBeforeShareOpPlugin_4", "fi-er-opplugin", new Object[0]), index, ResManager.loadKDString("行“费用承担部门”字段。", "EntryBeforeShareOpPlugin_5", "fi-er-opplugin", new Object[0])));
                            return false;

                        }
                        if (null == entryCostCompany) {
                            this.addErrorMessage(billEntity, String.format("%1$s%2$s%3$s%4$s",expenEntryTips,ResManager.loadKDString("请填写“分摊明细”第", "EntryBeforeShareOpPlugin_4", "fi-er-opplugin", new Object[0]), index, ResManager.loadKDString("行“费用承担公司”字段。", "EntryBeforeShareOpPlugin_6", "fi-er-opplugin", new Object[0])));
                            return false;

                        }

                        // The non-zero rate test applies only when the method is "rate", compared
                        // without regard to case.
                        if ("rate".equalsIgnoreCase((String) shareMethod)) {
                            if (null == doing_shareRate || doing_shareRate.compareTo(BigDecimal.ZERO) == 0) {
                                this.addErrorMessage(billEntity, String.format("%1$s%2$s%3$s%4$s",expenEntryTips,ResManager.loadKDString("请填写“分摊明细”第", "EntryBeforeShareOpPlugin_4", "fi-er-opplugin", new Object[0]), index, ResManager.loadKDString("行“分摊比例”字段。", "EntryBeforeShareOpPlugin_7", "fi-er-opplugin", new Object[0])));
                                return false;

                            }
                        }
                        // index counts rows from 1 for the messages, and the running rate total is
                        // compared with 100 after the loop.
                        sumShareRate = sumShareRate.add(doing_shareRate);
                        ++index;

                    }
                    // compareTo ignores scale, so 100.00 passes. For example, rates 30 and 70 make
                    // 100 and pass, while three rows of 33.33 make 99.99 and fail.
                    BigDecimal shareRate = new BigDecimal(100);
                    if ("rate".equalsIgnoreCase((String) shareMethod) && sumShareRate.compareTo(shareRate) != 0) {
                        this.addErrorMessage(billEntity,
                                String.format("%1$s%2$s",expenEntryTips, ResManager.loadKDString("分摊比例合计不等于100%，请先修改分摊比例。", "EntryBeforeShareOpPlugin_8",
                                        "fi-er-opplugin", new Object[0])));
                        return false;
                    }
                    // Under the "amount" method the amount check runs after the row checks.
                    // shareAmountValidate returns true when it has already added an error, which
                    // becomes false here.
                    if ("amount".equalsIgnoreCase((String) shareMethod)) {
                        if (shareAmountValidate(billEntity)) {
                            return false;
                        }
                    }
                }

                // Month and year rules share one branch: each row needs a month and, under "rate",
                // a non-zero rate. Months must not repeat, and rates must total 100.
                if (StringUtils.equals("monthrule", String.valueOf(shareRule))
                        || StringUtils.equals("yearrule", String.valueOf(shareRule))) {
                    BigDecimal sumShareRate = BigDecimal.ZERO;
                    Set<Date> allMonth = new HashSet(4);
                    int index = 1;
                    for (final DynamicObject obj : ruleEntrys) {
                        Date entryMonth = obj.getDate("entrymonth_monthrule");
                        BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");

                        if (null == entryMonth) {
                            this.addErrorMessage(billEntity, String.format("%1$s%2$s%3$s%4$s",expenEntryTips,ResManager.loadKDString("请填写“分摊明细”第", "EntryBeforeShareOpPlugin_4", "fi-er-opplugin", new Object[0]), index, ResManager.loadKDString("行“月份”字段", "EntryBeforeShareOpPlugin_9", "fi-er-opplugin", new Object[0])));
                            return false;

                        }
                        // check month of entry rule
                        allMonth.add(entryMonth);

                        if ("rate".equalsIgnoreCase((String) shareMethod)) {
                            if (null == doing_shareRate || doing_shareRate.compareTo(BigDecimal.ZERO) == 0) {
                                this.addErrorMessage(billEntity, String.format("%1$s%2$s%3$s%4$s",expenEntryTips,ResManager.loadKDString("请填写“分摊明细”第", "EntryBeforeShareOpPlugin_4", "fi-er-opplugin", new Object[0]), index, ResManager.loadKDString("行“分摊比例”字段。", "EntryBeforeShareOpPlugin_7", "fi-er-opplugin", new Object[0])));
                                return false;

                            }
                        }

                        sumShareRate = sumShareRate.add(doing_shareRate);
                        ++index;

                    }
                    // A set drops repeated dates, so a smaller set means a repeat. For example,
                    // three rows where two carry the same month date give a set size of 2 against
                    // 3 rows and fail. This check runs only after every row has passed the per-row
                    // checks.
                    if (allMonth.size() != ruleEntrys.size()) {
                        this.addErrorMessage(billEntity, String.format("%1$s%2$s",expenEntryTips,ResManager.loadKDString("分摊明细月份重复,请修改。", "EntryBeforeShareOpPlugin_10", "fi-er-opplugin", new Object[0])));
                        return false;
                    }


                    BigDecimal shareRate = new BigDecimal(100);
                    if ("rate".equalsIgnoreCase((String) shareMethod) && sumShareRate.compareTo(shareRate) != 0) {
                        this.addErrorMessage(billEntity,
                                String.format("%1$s%2$s",expenEntryTips, ResManager.loadKDString("分摊比例合计不等于100%，请先修改分摊比例。", "EntryBeforeShareOpPlugin_8",
                                        "fi-er-opplugin", new Object[0])));
                        return false;
                    }
                    if ("amount".equalsIgnoreCase((String) shareMethod)) {
                        if (shareAmountValidate(billEntity)) {
                            return false;
                        }
                    }
                }
                // Expense-item rule: each row needs an expense item, plus the same rate and amount
                // checks as the other rules.
                if (StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
                    BigDecimal sumShareRate = BigDecimal.ZERO;
                    int index = 1;
                    for (final DynamicObject obj : ruleEntrys) {
                        DynamicObject entryExpenseItem = null;
                        // Trip reimbursement bills keep the expense item in a differently named
                        // field, so the field read depends on the bill type.
                        if(ErEntityTypeUtils.isTripReimburseBill(entityId)){
                            entryExpenseItem = obj
                                    .getDynamicObject("entrytravelexpenseitem");
                        } else {
                            entryExpenseItem = obj
                                    .getDynamicObject("entryexpenseitem");
                        }
                        BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");

                        if (null == entryExpenseItem) {
                            this.addErrorMessage(billEntity, String.format("%1$s%2$s%3$s%4$s",expenEntryTips,ResManager.loadKDString("请填写“分摊明细”第", "EntryBeforeShareOpPlugin_4", "fi-er-opplugin", new Object[0]), index, ResManager.loadKDString("行“费用项目”字段。", "EntryBeforeShareOpPlugin_13", "fi-er-opplugin", new Object[0])));
                            return false;

                        }
                        if ("rate".equalsIgnoreCase((String) shareMethod)) {
                            if (null == doing_shareRate || doing_shareRate.compareTo(BigDecimal.ZERO) == 0) {
                                this.addErrorMessage(billEntity, String.format("%1$s%2$s%3$s%4$s",expenEntryTips,ResManager.loadKDString("请填写“分摊明细”第", "EntryBeforeShareOpPlugin_4", "fi-er-opplugin", new Object[0]), index, ResManager.loadKDString("行“分摊比例”字段。", "EntryBeforeShareOpPlugin_7", "fi-er-opplugin", new Object[0])));
                                return false;

                            }
                        }
                        sumShareRate = sumShareRate.add(doing_shareRate);
                        ++index;

                    }
                    BigDecimal shareRate = new BigDecimal(100);
                    if ("rate".equalsIgnoreCase((String) shareMethod) && sumShareRate.compareTo(shareRate) != 0) {
                        this.addErrorMessage(billEntity,
                                String.format("%1$s%2$s",expenEntryTips, ResManager.loadKDString("分摊比例合计不等于100%，请先修改分摊比例。", "EntryBeforeShareOpPlugin_8",
                                        "fi-er-opplugin", new Object[0])));
                        return false;
                    }
                    if ("amount".equalsIgnoreCase((String) shareMethod)) {
                        if (shareAmountValidate(billEntity)) {
                            return false;
                        }
                    }

                }

                // Reached when the entry's rows passed the checks for its rule, or when the rule
                // is none of the three handled above.
                return true;
            }

            // Returns true when an error was added. It checks every expense entry of the bill, not
            // only the entry validateEntryRule was called for, so the result is the same whichever
            // entry triggers it.
            private boolean shareAmountValidate(ExtendedDataEntity billEntity) {
                DynamicObjectCollection expEntrys = billEntity.getDataEntity()
                        .getDynamicObjectCollection("expenseentryentity");

                // The Simplified Chinese display name of the expense entry collection is used to
                // name the collection in the zero-amount message.
                String expenseEntryName_CN = billEntity.getDataEntity().getDynamicObjectType().getProperties().get("expenseentryentity").getDisplayName().getLocaleValue_zh_CN();
                HashSet<Integer> indexs = new HashSet<>();

                for (int i = 0; i < expEntrys.size(); i++) {

                    BigDecimal approveamount = expEntrys.get(i)
                            .getBigDecimal("expeapproveamount");
                    BigDecimal sumShareAmount = BigDecimal.ZERO;
                    DynamicObjectCollection ruleEntrys = expEntrys.get(i)
                            .getDynamicObjectCollection("expenseentryentity_rule");

                    for (int j = 0; j < ruleEntrys.size(); j++) {
                        DynamicObject ruleEntry = ruleEntrys.get(j);
                        BigDecimal shareAppAmount = ruleEntry.getBigDecimal("shareappamount_comrule");
                        // A zero share amount ends the check at once, with a message giving both
                        // the 1-based entry row and the rule row. For example, i = 0 and j = 2 are
                        // reported as row 1 and row 3.
                        if (shareAppAmount.compareTo(BigDecimal.ZERO) == 0) {

                            String format = String.format(ResManager
                                            .loadKDString("请填写%1$s第%2$d行，第%3$d行分摊金额或核定金额。", "EntryBeforeShareOpPlugin_11", "fi-er-opplugin", new Object[0])
                                    , expenseEntryName_CN, i + 1, j + 1);

                            this.addErrorMessage(billEntity, format);
                            return true;
                        }
                        sumShareAmount = sumShareAmount.add(shareAppAmount);
                    }

                    // Rows whose share total differs from the approved amount are only collected
                    // here, so every mismatched row is reported in one message. For example, an
                    // approved 1000 split as 600 and 300 gives 900, so the row number is added.
                    if (sumShareAmount.compareTo(approveamount) != 0) {

                        indexs.add(i + 1);

                    }

                }
                // The set of 1-based row numbers is formatted with %s, so the message lists them
                // as a bracketed set such as [2, 3].
                if (indexs.size() != 0) {
                    this.addErrorMessage(billEntity,
                            ResManager.loadKDString(String.format("第%s行申请金额不等于分摊金额合计。", indexs), "EntryBeforeShareOpPlugin_12", "fi-er-opplugin"));
                    return true;
                }

                return false;
            }

        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // 构建费用明细单对象
        DynamicObject[] bills = e.getDataEntities();
        // Each bill is handled on its own. The returned value is not used here, and the same false
        // argument is passed for every bill.
        for (DynamicObject bill : bills) {
            ERHandleBeforeShareService.buildAndGetDoneEntrys(bill, false);
        }
    }
}
