/*
 * Registers the submit validator for cost estimate bills and loads the amount and source-bill
 * fields it reads.
 */
package kd.fi.er.opplugin.publicbiz.bill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.validator.publicbiz.bill.CostestimateBillSubmitValidator;

public class CostestimateBillOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("approveamount"); //核准金额
        fieldKeys.add("balanceamount"); //可提交余额金额
        fieldKeys.add("billcanloanamount"); //可借款金额
        // Dotted keys load fields inside the expenseentryentity rows rather than on the bill
        // header.
        fieldKeys.add("expenseentryentity.wbsrcbillid"); //源单id
        fieldKeys.add("expenseentryentity.wbsrcbilltype"); //源单类型
        fieldKeys.add("expeapprovecurramount"); //核定本币金额
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostestimateBillSubmitValidator());
    }
}
