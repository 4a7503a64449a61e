/*
 * Plugs department-level control into the quota check of AbstractQuotaCtrlMode. Each hook makes
 * one choice: the quota table, how quota rows are selected by department id, which bill types are
 * under department control, and the department variants of the control method and of the given
 * ReimedQueryService queries. Unlike the personal mode, the quota lookup here adds no company
 * condition.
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
 * 部门额度控制：额度表 er_dept_reimctl，按部门取额度
 */
public class DeptQuotaCtrlMode extends AbstractQuotaCtrlMode {

    @Override
    protected String getQuotaEntity() {
        return "er_dept_reimctl";
    }

    @Override
    protected QFilter getQuotaOwnerFilter(QuotaAmountBO quotaAmountBO) {
        // userOrDeptId is read as a department id, and dept is the only owner condition.
        return new QFilter("dept", "=", quotaAmountBO.getUserOrDeptId());
    }

    @Override
    protected List<String> getCtlBills(QuotaAmountBO quotaAmountBO) {
        return quotaAmountBO.getDeptCtlBill();
    }

    @Override
    protected BigDecimal getQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO quotaAmountBO) {
        // The control method is looked up on each call from ctrlMethod, so this one instance
        // serves every method.
        return QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod()).getDeptQuotaAmountByCltMethod(quota, quotaAmountBO);
    }

    @Override
    protected BigDecimal queryReimedAmount(ReimedQueryService service, QuotaAmountBO quotaAmountBO) {
        return service.queryDeptReimedAmount(quotaAmountBO);
    }

    @Override
    protected List<ReimburseAmountDetailBean> queryReimedBill(ReimedQueryService service, QuotaAmountBO quotaAmountBO) {
        return service.queryDeptReimedBill(quotaAmountBO);
    }
}
