/*
 * Amounts for trip request bills, read from the trip rows (tripentry) rather than the expense
 * rows: the pay and approve amounts both use tripaccappamount, and the loan balance uses
 * accbalanceamount only for bills flagged as loans.
 */
package kd.fi.er.business.domain.amount.imp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.domain.amount.IApplyBillAmountService;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.ILoanBillAmountService;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 差旅申请单：本次支付
 */
public class TripReqBillAmountServiceImp implements IBillAmountService, IApplyBillAmountService, ILoanBillAmountService {

    /**
     * 本次支付金额：行程分录申请金额合计
     **/
    @Override
    public BigDecimal calcPayAmount(DynamicObject billObj) {
        return AmountUtils.getEntryAmount(billObj.getDynamicObjectCollection("tripentry"), "tripaccappamount");
    }

    /**
     * 查看本次支付金额
     */
    @Override
    public BigDecimal getPayAmountNow(DynamicObject billObj) {
        return billObj.getBigDecimal("approveamount");
    }

    /**
     * 本次审批金额
     **/
    @Override
    public BigDecimal calcCurrApproveAmount(DynamicObject billObj) {
        // Overrides the expense-row default and returns the same value as calcPayAmount.
        return AmountUtils.getEntryAmount(billObj.getDynamicObjectCollection("tripentry"), "tripaccappamount");
    }

    /**
     * 借款时汇总行程分录的借款余额，否则为零
     **/
    @Override
    public BigDecimal calcEntryLoanBalanceAmount(DynamicObject billObj) {
        // The property check runs first, so an entity type without an isloan field returns zero
        // instead of failing on getBoolean.
        if (null != billObj.getDataEntityType().getProperties().get("isloan")
                && billObj.getBoolean("isloan")) {
            return AmountUtils.getEntryAmount(billObj.getDynamicObjectCollection("tripentry"), "accbalanceamount");
        } else {
            return BigDecimal.ZERO;
        }
    }
}
