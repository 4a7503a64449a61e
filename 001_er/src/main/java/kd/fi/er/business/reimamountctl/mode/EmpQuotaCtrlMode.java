/*
 * Plugs personal control into the quota check of AbstractQuotaCtrlMode. Each hook chooses the
 * quota table, selects the quota row by company and employee, picks the personal bill types, and
 * routes the amount and reimbursed queries to the personal variants of the control method and the
 * ReimedQueryService. It mirrors the department mode apart from these choices.
 */
package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.reimed.ReimedQueryService;

/**
 * 个人额度控制：额度表 er_reimburseamount
 */
public class EmpQuotaCtrlMode extends AbstractQuotaCtrlMode {

    @Override
    protected String getQuotaEntity() {
        return "er_reimburseamount";
    }

    @Override
    protected QFilter getQuotaOwnerFilter(QuotaAmountBO quotaAmountBO) {
        // Both company and employee must match, so one employee can hold a separate quota in each
        // company; userOrDeptId is read as an employee id here.
        return new QFilter("company", "=", quotaAmountBO.getCompanyId())
                .and(new QFilter("employee", "=", quotaAmountBO.getUserOrDeptId()));
    }

    @Override
    protected List<String> getCtlBills(QuotaAmountBO quotaAmountBO) {
        return quotaAmountBO.getEmpCtlBill();
    }

    @Override
    protected BigDecimal getQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO quotaAmountBO) {
        // The method is resolved from ctrlMethod on each call, as in the department mode.
        return QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod()).getEmpQuotaAmountByCltMethod(quota, quotaAmountBO);
    }

    @Override
    protected BigDecimal queryReimedAmount(ReimedQueryService service, QuotaAmountBO quotaAmountBO) {
        return service.queryEmpReimedAmount(quotaAmountBO);
    }

    @Override
    protected List<ReimburseAmountDetailBean> queryReimedBill(ReimedQueryService service, QuotaAmountBO quotaAmountBO) {
        return service.queryEmpReimedBill(quotaAmountBO);
    }
}
