/*
 * Prepares submit of public reimbursement bills by adding the fields to load and registering four
 * validators. It covers account entries, loan write-off entries, related contract amounts and
 * on-way amounts.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.validator.ReimbAccEntryForPayableValidator;
import kd.fi.er.validator.ReimbWrLoanEntryForPayableValidator;
import kd.fi.er.validator.publicbiz.bill.reim.PublicReimOnWayAmountValidator;
import kd.fi.er.validator.publicbiz.bill.reim.RelationContractAmountValidator;

public class PublicReimBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Keys are added to the event's own list in place; the expenseentryentity.* keys select
        // entry fields, and the rest are plain field keys.
        List<String> fieldList = e.getFieldKeys();
        fieldList.add("accountentry");
        fieldList.add("payeraccount");
        fieldList.add("writeoffmoney");
        fieldList.add("accountentry");
        fieldList.add("loanbillnov1");
        fieldList.add("applier");
        fieldList.add("payertype");//费用承担类型
        fieldList.add("payername");//费用承担人
        fieldList.add("company");//费用承担公司
        fieldList.add("contractentry");
        fieldList.add("payamount");//还款金额
        fieldList.add("expenseentryentity.wbsrcbillid");
        fieldList.add("expenseentryentity.wbsrcbilltype");
        fieldList.add("expeapprovecurramount");

        // 财务合同相关字段
        fieldList.add("expnonpayamount");
        // The contract keys cover balances and amounts in both original and base currency, along
        // with the accounting currency, rate and rate type that link them.
        fieldList.add("contractnonpayamount");
        fieldList.add("contractsid");
        fieldList.add("frameworkcontract");
        fieldList.add("loancontractno");
        fieldList.add("loanprojectno");
        fieldList.add("detailtype");
        fieldList.add("wbsrcbillno");//关联源单编号
        fieldList.add("currexpenseamount");
        fieldList.add("wbcuramount");//拟冲销金额

        fieldList.add("oricontractnonpayamount");//余额
        fieldList.add("accloanamount");// 入账金额

        fieldList.add("oricontractnotpayamount");
        fieldList.add("contractcanamount");

        fieldList.add("orireceiveamount");//原币金额
        fieldList.add("contractexpcurrency");//核算币种
        fieldList.add("contractexpchangerate");//汇率
        fieldList.add("contractexpquotetype");//汇率类型
        fieldList.add("contractnotpayamount");//本位币金额
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // No other hooks are overridden, so this plugin only adds fields and validators, and the
        // four validators are added in this order.
        e.addValidator(new ReimbAccEntryForPayableValidator());
        e.addValidator(new ReimbWrLoanEntryForPayableValidator());
        e.addValidator(new RelationContractAmountValidator());
        e.addValidator(new PublicReimOnWayAmountValidator());
    }
}
