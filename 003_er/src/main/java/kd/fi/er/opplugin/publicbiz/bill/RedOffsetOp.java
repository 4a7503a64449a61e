/*
 * Validates reimbursement bills that carry red-offset expense rows, and requires the pay amount to
 * equal the receiving rows' total. onPreparePropertys loads the expense and receiving fields the
 * validator reads. RedOffsetValidator checks each bill in turn. A failed red-offset check ends
 * that bill's checks, so the pay-amount check runs only when the red-offset checks pass.
 */
package kd.fi.er.opplugin.publicbiz.bill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 红字冲销
 */
public class RedOffsetOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("expenseentryentity");
        fieldKeys.add("expeapproveamount");

        fieldKeys.add("orireceiveamount");
        fieldKeys.add("receiveamount");
        fieldKeys.add("expeapprovecurramount");
        fieldKeys.add("expisredoffset");
        fieldKeys.add("currexpenseamount");
        fieldKeys.add("expenseamount");
        fieldKeys.add("expeapproveamount");
        fieldKeys.add("payamount");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new RedOffsetValidator());
    }

    static class RedOffsetValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] billsExtendedDataEntity = this.getDataEntities();
            for (ExtendedDataEntity billExtendedDataEntity : billsExtendedDataEntity) {
                DynamicObject bill = billExtendedDataEntity.getDataEntity();
                // 红字冲销超额校验
                DynamicObjectCollection exps =
                        bill.getDynamicObjectCollection("expenseentryentity");

                // Bills without expense rows skip the red-offset checks but still get the
                // pay-amount check.
                if (exps != null && exps.size() > 0) {
                    // The flagged and unflagged totals add the signed row values first and take
                    // the absolute value afterwards, so negative red rows are compared by size.
                    BigDecimal approveamount = AmountUtils.getEntryAmount(exps, "expeapprovecurramount").abs();
                    //红冲金额
                    final BigDecimal redoffsetamount = exps.stream().filter(m -> m.getBoolean("expisredoffset"))
                            .map(n -> n.getBigDecimal("expeapprovecurramount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add).abs();
                    //非红冲金额
                    final BigDecimal noredoffsetamount = exps.stream().filter(m -> !m.getBoolean("expisredoffset"))
                            .map(n -> n.getBigDecimal("expeapprovecurramount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add).abs();
                    //核定金额
                    final BigDecimal expeapproveamount = AmountUtils.getEntryAmount(exps, "expeapproveamount");
                    //报销金额总计
                    final BigDecimal expenseamount = AmountUtils.getEntryAmount(exps, "expenseamount");
                    // Example: unflagged rows totalling 100 and flagged rows totalling -150
                    // compare 100 with 150, so the bill fails. Flagged rows totalling -30 pass
                    // this test.
                    if (noredoffsetamount.compareTo(redoffsetamount) < 0) {
                        this.addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("不允许超额红冲。",
                                "PublicReimListPlugin_7", "fi-er-formplugin"));
                        // continue skips the remaining checks, including the pay-amount check, so
                        // each bill gets at most one message here.
                        continue;
                    }
                    // The unflagged total must also reach the absolute approved amount computed
                    // above, and it reports the same message.
                    if (noredoffsetamount.compareTo(approveamount) < 0) {
                        this.addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("不允许超额红冲。",
                                "PublicReimListPlugin_7", "fi-er-formplugin"));
                        continue;
                    }
                    // These two totals keep their signs, and the bill fails when the expense total
                    // is below the approved total.
                    if (expenseamount.compareTo(expeapproveamount) < 0) {
                        this.addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("核定金额总计不允许超出报销"
                                        + "金额总计。",
                                "PublicReimListPlugin_8", "fi-er-formplugin"));
                        continue;
                    }
                }

                // 付现金额须等于收款信息分录中收款金额之和
                BigDecimal payAmount = bill.getBigDecimal("payamount");
                DynamicObjectCollection accEntry = bill.getDynamicObjectCollection("accountentry");
                // An empty receiving collection sums to zero, so such a bill passes only with a
                // zero pay amount.
                BigDecimal accEntryTotalPayAmount = accEntry.stream()
                        .map(row -> row.getBigDecimal("receiveamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // compareTo ignores scale, so 100.00 and 100 count as equal. Any other difference
                // fails the bill.
                if (payAmount.compareTo(accEntryTotalPayAmount) != 0) {
                    this.addErrorMessage(billExtendedDataEntity, ResManager.loadKDString(
                            "收款信息分录累计金额不等于付现金额。", "ReimburseBillSubmitValidator_5",
                            "fi-er-opplugin"));
                }
            }
        }

    }
}
