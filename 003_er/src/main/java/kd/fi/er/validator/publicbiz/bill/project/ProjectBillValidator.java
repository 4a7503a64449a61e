/*
 * Checks change bills only: the local-currency change total of the expense rows, added to the
 * project bill's available amount, must not fall below zero. Bills of any other detail type, and
 * change bills with no expense rows, are skipped. The available amount is read from the
 * er_applyprojectbill record named by the first row's wbsrcbillid, and falls back to the header's
 * own availableamount when no such record is found.
 */
package kd.fi.er.validator.publicbiz.bill.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 立项变更单校验：变更金额本位币合计加上立项单可用金额不能小于0(调减不能超出立项单可用金额)。
 */
public class ProjectBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!"biztype_changebill".equalsIgnoreCase(bill.getString("detailtype"))) {
                continue;
            }
            DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("expenseentryentity");
            if (expenseEntrys.isEmpty()) {
                continue;
            }
            // A negative total means the change reduces the project bill's amount.
            BigDecimal currexpenseamount = AmountUtils.getEntryAmount(expenseEntrys, "currexpenseamount");
            BigDecimal availableamount = bill.getBigDecimal("availableamount");
            // 取第一行关联的立项单的可用金额，查不到时取单头可用金额
            long wbsrcbillid = expenseEntrys.get(0).getLong("wbsrcbillid");
            // Only the first row's link is used, so every row is checked against that one project
            // bill.
            DynamicObject project = QueryServiceHelper.queryOne("er_applyprojectbill", "id,availableamount",
                    new QFilter[]{new QFilter("id", "=", wbsrcbillid)});
            if (project != null) {
                availableamount = project.getBigDecimal("availableamount");
            }
            // With 1000 available, a change of -1200 gives -200 and is refused, while -800 gives
            // 200 and passes. A null available amount skips the check.
            if (availableamount != null && currexpenseamount.add(availableamount).compareTo(BigDecimal.ZERO) < 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("变更金额本位币合计不允许超出立项单可用金额。", "ProjectBillValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
