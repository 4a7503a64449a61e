/*
 * Compares the unpaid amounts on a public reimbursement's rows with the available amounts of the
 * project bills and contract ledger bills they link to. validate sends each bill to checkProject
 * only when ErStdConfig.getApplyprojectbillRelated() returns "2", and to checkContract only when
 * the bill has contract rows and is not a framework contract. Each helper collects the linked ids,
 * loads those records in one query, sums this bill's row amounts per record and adds one error for
 * each record that is overdrawn. Both checks can add errors to the same bill.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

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
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 对公报销单提交时校验在途待付金额：本单在关联立项单、关联合同台账单上的未支付金额(冲借款后仍待支付的金额)，
 * 不允许超出立项单、合同台账单的可用金额。立项单仅在立项关联参数为"2"时校验，框架合同不校验合同。
 */
public class PublicReimOnWayAmountValidator extends AbstractValidator {

    /**
     * Logs each pair of compared amounts so that a refusal can be traced afterwards.
     */
    private static final Log logger = LogFactory.getLog(PublicReimOnWayAmountValidator.class);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The setting is read again for every bill in the batch.
            if ("2".equals(ErStdConfig.getApplyprojectbillRelated())) {
                checkProject(dataEntity, bill.getDynamicObjectCollection("expenseentryentity"));
            }
            DynamicObjectCollection contractEntrys = bill.getDynamicObjectCollection("contractentry");
            // A missing or empty contract collection, or the framework flag, means no contract
            // check is run.
            if (contractEntrys != null && !contractEntrys.isEmpty() && !bill.getBoolean("frameworkcontract")) {
                checkContract(dataEntity, contractEntrys);
            }
        }
    }

    /**
     * 关联立项单的费用明细：按立项单汇总未支付金额
     */
    private void checkProject(ExtendedDataEntity dataEntity, DynamicObjectCollection expenseEntrys) {
        // With no expense rows there is no project link to check.
        if (expenseEntrys == null || expenseEntrys.isEmpty()) {
            return;
        }
        // Keeps only rows whose source is a project bill with a non-zero id. The set removes an id
        // shared by several rows, so each project bill is loaded and checked once.
        Set<Long> idList = expenseEntrys.stream()
                .filter(exp -> exp.getLong("wbsrcbillid") != 0L && ("er_applyprojectbill".equals(exp.getString("wbsrcbilltype")) || "project".equals(exp.getString("wbsrcbilltype"))))
                .map(exp -> exp.getLong("wbsrcbillid")).collect(Collectors.toSet());
        if (idList.isEmpty()) {
            return;
        }
        // Ids with no matching record are not returned and are therefore not checked.
        DynamicObjectCollection applyprojectList = QueryServiceHelper.query("er_applyprojectbill", "id,billno,availableamount",
                new QFilter[]{new QFilter("id", "in", idList)});
        for (DynamicObject applyproject : applyprojectList) {
            long projectId = applyproject.getLong("id");
            // Adds up expnonpayamount over every row pointing at this project and skips null
            // values. For example, rows of 300 and 200 against one project give 500, which is
            // refused if its available amount is 400.
            BigDecimal onWayAmount = expenseEntrys.stream().filter(m -> m.getLong("wbsrcbillid") == projectId)
                    .map(n -> n.getBigDecimal("expnonpayamount")).filter(n -> n != null).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal availableamount = applyproject.getBigDecimal("availableamount");
            logger.info("---availableamount---" + availableamount + "---onWayAmount---" + onWayAmount);
            // The comparison is strict, so an on-way amount equal to the available amount passes.
            if (onWayAmount.compareTo(availableamount) > 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("立项单“%1$s”的在途待付金额不允许超出可用金额。", "RelationContractAmountValidator_1", "fi-er-opplugin"), applyproject.get("billno")));
            }
        }
    }

    /**
     * 关联合同分录：按合同汇总未支付金额(原币、本位币)
     */
    private void checkContract(ExtendedDataEntity dataEntity, DynamicObjectCollection contractEntrys) {
        // The contract ids are collected as a set, so a contract on several rows is queried and
        // reported once.
        Set<Long> idList = contractEntrys.stream().map(contract -> contract.getLong("contractsid")).collect(Collectors.toSet());
        DynamicObjectCollection contractList = QueryServiceHelper.query("er_contractbill", "id,billno,availableamount,oriavailableamount",
                new QFilter[]{new QFilter("id", "in", idList)});
        for (DynamicObject contract : contractList) {
            long contractId = contract.getLong("id");
            // Local-currency sum of contractnonpayamount for this contract, with null rows
            // skipped.
            BigDecimal onWayAmount = contractEntrys.stream().filter(m -> m.getLong("contractsid") == contractId)
                    .map(n -> n.getBigDecimal("contractnonpayamount")).filter(n -> n != null).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Original-currency sum of oricontractnonpayamount, matched by the same contract id.
            BigDecimal orionWayAmount = contractEntrys.stream().filter(m -> m.getLong("contractsid") == contractId)
                    .map(n -> n.getBigDecimal("oricontractnonpayamount")).filter(n -> n != null).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal availableAmount = contract.getBigDecimal("availableamount");
            BigDecimal oriavailableAmount = contract.getBigDecimal("oriavailableamount");
            logger.info("---onWayAmount---" + onWayAmount + "---availableAmount---" + availableAmount + "---orionWayAmount---" + orionWayAmount + "---oriavailableAmount---" + oriavailableAmount);
            // 先校验原币，原币通过后再校验本位币，每个合同最多一条提示
            if (orionWayAmount.compareTo(oriavailableAmount) > 0) {
                // If the original-currency sum is 120 against 100 available, only this message is
                // added, even when the local-currency sum is also over.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”的在途待付金额（原币）不允许超出可用金额（原币）。", "RelationContractAmountValidator_10", "fi-er-opplugin"), contract.get("billno")));
            } else if (onWayAmount.compareTo(availableAmount) > 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”的在途待付金额不允许超出可用金额。", "RelationContractAmountValidator_6", "fi-er-opplugin"), contract.get("billno")));
            }
        }
    }
}
