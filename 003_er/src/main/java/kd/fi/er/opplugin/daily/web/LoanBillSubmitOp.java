/*
 * Handles submit of loan bills. It requests the header, expense entry, account and financial
 * contract fields the validators and helpers read, and registers three submit validators. Before
 * the transaction, it runs two shared helpers on each bill.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.validator.DailyLoanBillSubmitValidator;
import kd.fi.er.validator.LoanBillSubmitValidator;
import kd.fi.er.validator.PrepayBillSubmitValidator;

/**
 * @Description 借款单提交
 *
 */
public class LoanBillSubmitOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Entry fields use the entry.field form, such as expenseentryentity.sourcebillid; the keys
        // after the contract comment hold the contract amounts.
        List<String> list = e.getFieldKeys();
        list.add("expenseentryentity");
        list.add("expenseamount");
        list.add("expenseitem");
        list.add("entrycurrency");
        list.add("expeapprovecurramount");
        list.add("currexpenseamount");
        list.add("approveamount");
        list.add("accountentry");
        list.add("payer");
        list.add("orireceiveamount");
        list.add("receiveamount");
        list.add("accountcurrency");
        list.add("paymode");
        list.add("payerdeptid");
        list.add("payercompid");
        list.add("expensetypenum");
        list.add("applier");
        list.add("company");
        list.add("isadvance");
        list.add("payertype");
        list.add("accountentry");
        list.add("accountentry.payerbank");
        list.add("expenseentryentity.wbsrcbillid");
        list.add("expenseentryentity.wbsrcbilltype");
        list.add("contractentry");// 合同明细
        list.add("expenseentryentity.sourcebillid");//费用明细源单Id
        list.add("expenseentryentity.applyprojectno");//关联立项编号

        // 财务合同相关信息
        list.add("concurrcanloanamount");
        list.add("expnonpayamount");
        list.add("frameworkcontract");
        list.add("contractcurrwriteoff");
        list.add("contractsid");
        list.add("contractcanamount");
        list.add("expenseamount");
        list.add("contractcanloanamount");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // All three validators are added for every bill this plugin handles, in this order.
        e.addValidator(new LoanBillSubmitValidator());
        e.addValidator(new PrepayBillSubmitValidator());
        e.addValidator(new DailyLoanBillSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objects = e.getDataEntities();
        for (DynamicObject dataEntity : objects) {
            // For each bill, payer department and company info is handled first, and the non-paid
            // amount is calculated after it. Both run on the bills being submitted, before the
            // transaction starts.
            CommonServiceHelper.handlePayerDeptAndCompInfo(dataEntity);
            PublicBillUtil.calNonpayAmount(dataEntity);
        }
    }

}
