/*
 * Declares the reimbursed-amount lookups for one family of bills, each in a personal and a
 * department variant: the filter builders, the bill lists and the amount totals. A quota mode
 * calls the variant that matches its dimension.
 */
package kd.fi.er.business.reimamountctl.reimed;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/**
 * 一类报销单据的已报销金额与已报销单据查询
 */
public interface ReimedQueryService {

    /**
     * 计入已报销的单据状态
     */
    List<String> BILL_STATUS_WITH_REIMBURSE = ReimburseAmountControlService.BILL_STATUS_WITH_REIMBURSE;

    /**
     * In TripReimedQueryServiceImpl, this total is the sum of the bills returned by
     * queryEmpReimedBill.
     */
    BigDecimal queryEmpReimedAmount(QuotaAmountBO reimAmountBO);

    BigDecimal queryDeptReimedAmount(QuotaAmountBO reimAmountBO);

    List<ReimburseAmountDetailBean> queryEmpReimedBill(QuotaAmountBO quotaAmountBO);

    List<ReimburseAmountDetailBean> queryDeptReimedBill(QuotaAmountBO quotaAmountBO);

    /**
     * Builds the condition that the personal bill query runs with, so both the list and the total
     * depend on it.
     */
    QFilter getEmpQueryFilter(QuotaAmountBO quotaAmountBO);

    QFilter getDeptQueryFilter(QuotaAmountBO quotaAmountBO);
}
