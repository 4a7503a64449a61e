/*
 * Default amount queries for reimbursement bills that read the accountentry rows, using
 * accnotpayamount for the unpaid amount and accpayedamount for the current pay amount.
 */
package kd.fi.er.business.domain.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 报销单金额计算
 *
 */
public interface IReimurseBillAmountSevice extends IBillAmountService {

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
        // Same collection as calcEntryNotPayAmount; only the field key differs.
        return AmountUtils.getEntryAmount(billObj.getDynamicObjectCollection("accountentry"), "accpayedamount");
    }
}
