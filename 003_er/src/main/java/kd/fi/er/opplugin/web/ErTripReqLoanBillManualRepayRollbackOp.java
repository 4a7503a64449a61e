/*
 * Reverses a manual repayment on a trip loan bill. A validator rejects any bill whose
 * ismanualrepay flag is false. Before the operation transaction runs, each remaining bill gets its
 * repaid amounts moved back into its balance fields, both on the header and on every trip row, and
 * the repaid amounts are set to zero. onPreparePropertys lists the fields that these two steps
 * read and write, so the platform loads them onto the bills passed in.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

/** 行程借款单取消手动还款操作插件
 */
public class ErTripReqLoanBillManualRepayRollbackOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only fields added here are loaded onto the operation's bills, so any field the validator
        // or the transaction step reads must appear in this list.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("balanceamount");
        fieldKeys.add("returnedamount");
        fieldKeys.add("approveamount");
        fieldKeys.add("ismanualrepay");

        fieldKeys.add("triporiaccappamount");
        fieldKeys.add("tripaccappamount");
        fieldKeys.add("triporiamount");
        fieldKeys.add("tripamount");
        fieldKeys.add("accusedamount");
        fieldKeys.add("oriaccusedamount");
        fieldKeys.add("experepayamount");
        fieldKeys.add("expeorirepayamount");
        fieldKeys.add("accbalanceamount");
        fieldKeys.add("oriaccbalanceamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntities = this.getDataEntities();
                for (ExtendedDataEntity billEntity : billEntities) {
                    DynamicObject bill = billEntity.getDataEntity();
                    boolean isManualRepay = bill.getBoolean("ismanualrepay");
                    if(!isManualRepay){
                        // A fatal error stops the operation for this bill only; the other bills in
                        // the batch still go on to beforeExecuteOperationTransaction.
                        this.addFatalErrorMessage(billEntity, ResManager.loadKDString("不是手动还款的单据, 无需取消还款。", "ErTripReqLoanBillManualRepayRollbackOp_0", "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        for (DynamicObject loanBill : e.getDataEntities()) {
            //还款金额
            BigDecimal headRepayed = loanBill.getBigDecimal("returnedamount");
            loanBill.set("billstatus", "G");
            loanBill.set("ismanualrepay", Boolean.FALSE);
            loanBill.set("balanceamount", headRepayed);
            loanBill.set("returnedamount", BigDecimal.ZERO);
            // 行程行
            DynamicObjectCollection loanDetailEntry = loanBill.getDynamicObjectCollection("tripentry");
            // Each trip row is handled the same way: experepayamount 120 becomes accbalanceamount
            // 120, and the original-currency pair moves in the same way. Both repaid values are
            // read before they are zeroed.
            for (DynamicObject loanDetail : loanDetailEntry) {
                BigDecimal detailRepayAmount = loanDetail.getBigDecimal("experepayamount");
                BigDecimal detailOriRepayAmount = loanDetail.getBigDecimal("expeorirepayamount");
                loanDetail.set("accbalanceamount", detailRepayAmount);
                loanDetail.set("oriaccbalanceamount", detailOriRepayAmount);
                loanDetail.set("expeorirepayamount", BigDecimal.ZERO);
                loanDetail.set("experepayamount", BigDecimal.ZERO);
            }
        }
    }
}
