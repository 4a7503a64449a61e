/*
 * Stops a daily loan bill from being submitted when the loan balance service returns a message for
 * its applier. The check covers each bill of that kind whose company and applier are both set. It
 * collects the distinct expense item ids of the bill's expense rows and passes them, with the
 * company and applier, to LoanBalanceServiceHelper. Any message that is not blank becomes the
 * bill's error.
 */
package kd.fi.er.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常借款单提交校验：按公司的借款控制参数(controlloan)，申请人存在未还借款时不允许再次借款。
 */
public class DailyLoanBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 只校验日常借款单
            if (!ErEntityTypeUtils.isDailyLoanBill(bill.getDataEntityType().getName())) {
                continue;
            }
            DynamicObject company = bill.getDynamicObject("company");
            DynamicObject applier = bill.getDynamicObject("applier");
            // Without both a company and an applier there is nothing to check, so the bill passes.
            if (company == null || applier == null) {
                continue;
            }
            // 本单费用明细的费用项目，按申请人+费用项目控制时使用
            Set<Long> expItemSet = bill.getDynamicObjectCollection("expenseentryentity").stream()
                    .map(entry -> ErCommonUtils.getPk(entry.get("expenseitem")))
                    .filter(pk -> pk != null)
                    .collect(Collectors.toSet());
            String msg = LoanBalanceServiceHelper.getloanBillMsg(company, applier, expItemSet);
            // A null, empty or whitespace-only message means the bill may be submitted.
            if (StringUtils.isNotBlank(msg)) {
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
