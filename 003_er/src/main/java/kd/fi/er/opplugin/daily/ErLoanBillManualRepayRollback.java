/*
 * Reverses a manual repayment on loan bills. A validator adds an error for each bill whose
 * ismanualrepay flag is false. Then, before the operation's transaction, each bill is set to
 * status "G" and the flag is cleared. The repaid amounts on the header and on every expense entry
 * are moved back into the balance fields and set to zero. onPreparePropertys requests every header
 * and entry field these two steps read or write.
 */
package kd.fi.er.opplugin.daily;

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

/**
 * @Description
 * 手动还款撤回操作插件
 */
public class ErLoanBillManualRepayRollback extends AbstractOperationServicePlugIn {

    /**
     * Requests the fields the rollback reads and writes; the later group includes the entry fields
     * used in the per-entry loop, such as experepayamount and expebalanceamount.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("billstatus");
        keys.add("balanceamount");
        keys.add("returnedamount");
        keys.add("appliedreimburseamount");
        keys.add("approveamount");
        keys.add("ismanualrepay");

        keys.add("expeapproveamount");
        keys.add("expeapprovecurramount");
        keys.add("orgiexpebalanceamount");
        keys.add("expebalanceamount");
        keys.add("expehasreimamount");
        keys.add("expeorihasreimamount");
        keys.add("expusedamount");
        keys.add("exporiusedamount");
        keys.add("experepayamount");
        keys.add("expeorirepayamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // An anonymous validator: any bill with ismanualrepay false gets an error, so only
        // manually repaid bills are meant to be rolled back.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntities = this.getDataEntities();
                for(ExtendedDataEntity billEntity:billEntities){
                    DynamicObject bill = billEntity.getDataEntity();
                    boolean isManualRepay = bill.getBoolean("ismanualrepay");
                    if(!isManualRepay){
                        this.addErrorMessage(billEntity, ResManager.loadKDString("不是手动还款的单据，无需取消还款。", "ErLoanBillManualRepayRollback_0", "fi-er-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 清空对应的字段信息
        for(DynamicObject loanBill:e.getDataEntities()){
            // 将还款冲销金额写回 balanceamount
            BigDecimal headRepayed = loanBill.getBigDecimal("returnedamount");
            // headRepayed has to be read before returnedamount is zeroed below; otherwise the
            // balance would be set from zero.
            loanBill.set("billstatus", "G");
            loanBill.set("ismanualrepay", Boolean.FALSE);
            // The balance is replaced, not increased. With returnedamount 300, the bill ends with
            // balanceamount 300 and returnedamount 0, whatever balanceamount held before.
            loanBill.set("balanceamount", headRepayed);
            // 清空还款冲销金额
            loanBill.set("returnedamount", BigDecimal.ZERO);

            DynamicObjectCollection loanDetailEntry = loanBill.getDynamicObjectCollection("expenseentryentity");
            for(DynamicObject loanDetail:loanDetailEntry){
                BigDecimal detailRepayAmount = loanDetail.getBigDecimal("experepayamount");
                BigDecimal detailOriRepayAmount = loanDetail.getBigDecimal("expeorirepayamount");
                // 将还款冲销返写金额全部倒回
                loanDetail.set("expebalanceamount", detailRepayAmount);
                // Each entry gets the same swap for both amount pairs: experepayamount 120 and
                // expeorirepayamount 20 become balances of 120 and 20, and both repay fields
                // become 0.
                loanDetail.set("orgiexpebalanceamount", detailOriRepayAmount);
                // 清空还款冲销信息
                loanDetail.set("experepayamount", BigDecimal.ZERO);
                loanDetail.set("expeorirepayamount", BigDecimal.ZERO);
            }
        }
    }
}
