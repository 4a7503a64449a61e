/*
 * Amounts for daily loan bills: the pay amount is computed from the expense rows' current approved
 * amounts, while the stored value is read back from the header field approveamount.
 */
package kd.fi.er.business.domain.amount.imp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.ILoanBillAmountService;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 日常借款单据：本次支付金额
 *
 */
public class DailyLoanBillAmountServiceImp implements IBillAmountService, ILoanBillAmountService {

    @Override
    public BigDecimal calcPayAmount(DynamicObject billObj) {
        // Same source and field as the inherited calcCurrApproveAmount default.
        return AmountUtils.getEntryAmount(billObj.getDynamicObjectCollection("expenseentryentity"), "expeapprovecurramount");
    }

    /**
     * 查看本次支付金额
     */
    @Override
    public BigDecimal getPayAmountNow(DynamicObject billObj) {
        return billObj.getBigDecimal("approveamount");
    }
}
