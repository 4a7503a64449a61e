/*
 * Stops a cost-estimate bill from being submitted when its expense rows claim more than a linked
 * project approval bill has left. For each bill, the check runs only if the bill has expense rows,
 * is a cost-estimate bill, and the standard configuration value is "2". It then fetches every
 * project approval bill that the rows reference. For each fetched bill, the approved amounts of
 * the matching rows are summed and compared with that bill's available amount.
 */
package kd.fi.er.validator.publicbiz.bill;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 提交时校验关联申请金额是否超限
 */
public class CostestimateBillSubmitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(CostestimateBillSubmitValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("expenseentryentity");

            // A bill with no expense rows has nothing to compare, so it passes at once.
            if (expenseEntrys == null || expenseEntrys.isEmpty()) {
                continue;
            }
            // The entity type is checked by name, so this validator does nothing when it is
            // attached to any other bill type.
            if (!ErEntityTypeUtils.isCostEstimateBill(bill.getDataEntityType().getName())) {
                continue;
            }
            // 校验费用明细关联申请金额
            String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
            // The whole approval-bill check depends on this configuration value, so with any other
            // value no amount limit applies here.
            if (expenseEntrys != null && !expenseEntrys.isEmpty() && "2".equals(applyprojectbillRelated)) {
                // The gate passes when any expense row references a project approval bill;
                // rows may reference other bills and are still summed below.
                boolean hasApplyProjectSrc = expenseEntrys.stream()
                        .anyMatch(exp -> exp.getLong("wbsrcbillid") != 0L
                                && "er_applyprojectbill".equals(exp.getString("wbsrcbilltype")));
                if (hasApplyProjectSrc) {

                    BigDecimal payAmount;
                    BigDecimal availableamount;
                    payAmount = BigDecimal.ZERO;
                    availableamount = BigDecimal.ZERO;
                    // A set keeps each referenced id once, so an approval bill that several rows
                    // point to is queried and reported only once.
                    Set<Long> idList = expenseEntrys.stream().map(exp -> exp.getLong("wbsrcbillid"))
                            .collect(Collectors.toSet());
                    if (idList != null && idList.size() > 0) {
                        // Ids with no matching project approval bill produce no record, so they
                        // are never compared.
                        DynamicObjectCollection applyprojectList = QueryServiceHelper.query("er_applyprojectbill",
                                "id,nonpayamount,notpayamount,billno,availableamount",
                                new QFilter[]{new QFilter("id", "in", idList)});
                        for (DynamicObject applyproject : applyprojectList) {
                            availableamount = applyproject.getBigDecimal("availableamount");
                            // Only rows pointing at the current approval bill are summed; for
                            // example, rows of 60 and 50 against one bill give 110.
                            payAmount = expenseEntrys.stream()
                                    .filter(m -> m.getLong("wbsrcbillid") == applyproject.getLong("id"))
                                    .map(n -> n.getBigDecimal("expeapprovecurramount"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                            logger.info("---availableamount---" + availableamount + "---payAmount---" + payAmount);
                            // Only a strictly larger sum fails, so 110 against an available 100
                            // adds an error while exactly 100 passes. Every over-limit approval
                            // bill adds its own message.
                            if (payAmount.compareTo(availableamount) > 0) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("申请金额不允许超出立项单“%1$s”可用金额。", "RelationContractAmountValidator_2", "fi-er-opplugin"), applyproject.get("billno")));
                            }
                        }

                    }
                }
            }
        }
    }
}
