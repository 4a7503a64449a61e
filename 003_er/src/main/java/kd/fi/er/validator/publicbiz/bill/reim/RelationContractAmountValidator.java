/*
 * Checks a public reimbursement's contract rows: for each linked contract ledger bill, the
 * original-currency and local-currency sums of this payment must not exceed the contract's
 * available amounts. Bills without contract rows, and framework-contract bills, are skipped. The
 * contracts for each bill are loaded in one query, and each contract gets at most one error.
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

/**
 * 对公报销单提交时校验关联合同金额：关联合同分录上本次付现金额(原币、本位币)合计，不允许超出合同台账单的可用金额。
 * 框架合同不校验。
 */
public class RelationContractAmountValidator extends AbstractValidator {

    /**
     * Logs both sums and both available amounts for every contract that is checked.
     */
    private static final Log logger = LogFactory.getLog(RelationContractAmountValidator.class);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection contractEntrys = bill.getDynamicObjectCollection("contractentry");
            if (contractEntrys == null || contractEntrys.isEmpty() || bill.getBoolean("frameworkcontract")) {
                continue;
            }
            // The set makes a contract on several rows count once in the query and once in the
            // results.
            Set<Long> idList = contractEntrys.stream().map(contract -> contract.getLong("contractsid")).collect(Collectors.toSet());
            DynamicObjectCollection contractList = QueryServiceHelper.query("er_contractbill",
                    "id,billno,availableamount,oriavailableamount",
                    new QFilter[]{new QFilter("id", "in", idList)});
            // Only contracts found by the query are checked, so a row pointing at a missing
            // contract adds no error.
            for (DynamicObject contract : contractList) {
                long contractId = contract.getLong("id");
                // Local currency comes from contractcurrwriteoff and original currency from
                // contractwriteoff. For example, rows of 600 and 500 on one contract sum to 1100,
                // which is refused if 1000 is available.
                BigDecimal payAmount = contractEntrys.stream().filter(m -> m.getLong("contractsid") == contractId)
                        .map(n -> n.getBigDecimal("contractcurrwriteoff")).filter(n -> n != null).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal oripayAmount = contractEntrys.stream().filter(m -> m.getLong("contractsid") == contractId)
                        .map(n -> n.getBigDecimal("contractwriteoff")).filter(n -> n != null).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal availableAmount = contract.getBigDecimal("availableamount");
                BigDecimal oriavailableAmount = contract.getBigDecimal("oriavailableamount");
                logger.info("---payAmount---" + payAmount + "---availableAmount---" + availableAmount + "---oripayAmount---" + oripayAmount + "---oriavailableAmount---" + oriavailableAmount);
                // 先校验原币，原币通过后再校验本位币，每个合同最多一条提示
                if (oripayAmount.compareTo(oriavailableAmount) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付现金额（原币）不允许超出合同台账单“%1$s”可用金额（原币）。", "RelationContractAmountValidator_19", "fi-er-opplugin"), contract.get("billno")));
                } else if (payAmount.compareTo(availableAmount) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付现金额不允许超出合同台账单“%1$s”可用金额。", "RelationContractAmountValidator_20", "fi-er-opplugin"), contract.get("billno")));
                }
            }
        }
    }
}
