/*
 * Default amount queries for loan bills, each passing one entry collection and one field key to
 * AmountUtils.getEntryAmount: the expenseentryentity rows give the loan balance, and the
 * accountentry rows give the unpaid and paid amounts.
 */
package kd.fi.er.business.domain.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.AmountUtils;

public interface ILoanBillAmountService extends IBillAmountService {

    /**
     * 费用承担单据体合计的借款余额合计
     */
    default BigDecimal calcEntryLoanBalanceAmount(DynamicObject billObj) {
        // TripReqBillAmountServiceImp overrides this to read tripentry instead.
        return AmountUtils.getEntryAmount(billObj.getDynamicObjectCollection("expenseentryentity"), "expebalanceamount");
    }

    /**
     * 核算维度的未支付金额合计
     */
    default BigDecimal calcEntryNotPayAmount(DynamicObject billObj) {
        return AmountUtils.getEntryAmount(billObj.getDynamicObjectCollection("accountentry"), "accnotpayamount");
    }

    /**
     * 核算维度的本次支付合计
     */
    default BigDecimal calcEntryPayAmount(DynamicObject billObj) {
        return AmountUtils.getEntryAmount(billObj.getDynamicObjectCollection("accountentry"), "accpayedamount");
    }
}
