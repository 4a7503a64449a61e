/*
 * Blocks submission of a prepayment bill when the amounts it draws exceed what the linked
 * project-approval bills or contract ledger bills still have available. The check runs only for
 * prepay entity types and only when the related-bill configuration value is "2". The first expense
 * entry's source type picks one of two branches. A project-approval source compares local-currency
 * sums against `availableamount`. A contract source, skipped for framework contracts, compares
 * original and local sums against the lower of the available and can-loan amounts. Contract
 * entries are then checked on their own, using write-off amounts, and every failure is added as an
 * error on the bill.
 */
package kd.fi.er.validator;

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

public class PrepayBillSubmitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(PrepayBillSubmitValidator.class);
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Only prepay bills are checked; any other entity type passes with no message.
            if (ErEntityTypeUtils.isPrePayBill(dynamicObject.getDataEntityType().getName())) {
                // Both the expense-entry check and the contract-entry check sit inside this gate,
                // so any configuration value other than "2", including null, skips all validation.
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                // A framework contract skips both contract checks but still gets the
                // project-approval check.
                boolean frameworkcontract = dynamicObject.getBoolean("frameworkcontract");
                DynamicObjectCollection expenseEntrys = dynamicObject.getDynamicObjectCollection("expenseentryentity");
                DynamicObjectCollection contractEntrys = dynamicObject.getDynamicObjectCollection("contractentry");
                if ("2".equals(applyprojectbillRelated)) {
                    if(expenseEntrys !=null && !expenseEntrys.isEmpty()) {
                        // Only the first expense entry decides the branch, but the ids collected
                        // below come from every entry; the query then returns only ids that exist
                        // as records of the chosen entity.
                        Long wbsrcbillid = expenseEntrys.get(0).getLong("wbsrcbillid");
                        String wbsrcbilltype = expenseEntrys.get(0).getString("wbsrcbilltype");
                        // A source id of 0 means the first entry is not linked to a source bill,
                        // so neither branch runs.
                        if(wbsrcbillid!= 0L&&"er_applyprojectbill".equals(wbsrcbilltype)) {
                            BigDecimal payAmount = BigDecimal.ZERO;
                            BigDecimal availableamount = BigDecimal.ZERO;
                            // A Set is used so that several entries pointing at the same source
                            // bill produce one id and one queried row.
                            Set<Long> idList = expenseEntrys.stream().map(exp -> exp.getLong("wbsrcbillid")).collect(Collectors.toSet());
                            if (idList != null && idList.size() > 0) {
                                // The query returns plain rows; of these fields only
                                // `availableamount` and `billno` are read in this branch.
                                DynamicObjectCollection applyprojectList = QueryServiceHelper.query("er_applyprojectbill",
                                        "id,nonpayamount,notpayamount,billno,availableamount",
                                        new QFilter[]{new QFilter("id", "in", idList)});
                                if(applyprojectList!=null && applyprojectList.size()>0){
                                    for(DynamicObject applyproject:applyprojectList){
                                        availableamount=applyproject.getBigDecimal("availableamount");
                                        // Sums `expeapprovecurramount` over the entries linked to
                                        // this bill. For example, entries of 300 and 200 against a
                                        // bill with `availableamount` 400 give 500, which is over
                                        // the limit and adds the error.
                                        payAmount=expenseEntrys.stream().filter(m -> m.getLong("wbsrcbillid") == applyproject.getLong("id")).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                        logger.info("---availableamount---" + availableamount + "---payAmount---" + payAmount);
                                        // The comparison is strict, so drawing exactly the
                                        // available amount is accepted.
                                        if(payAmount.compareTo(availableamount) > 0){
                                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("立项单“%1$s”的在途待付金额不允许超出可用金额。", "RelationContractAmountValidator_1", "fi-er-opplugin", new Object[0]),applyproject.get("billno")));
                                        }
                                    }
                                }

                            }

                        }else if(wbsrcbillid!= 0L&&"er_contractbill".equals(wbsrcbilltype)&&!frameworkcontract){

                            // Ids are collected the same way as in the project-approval branch,
                            // but here they are looked up in the contract ledger entity.
                            Set<Long> idList = expenseEntrys.stream().map(exp -> exp.getLong("wbsrcbillid")).collect(Collectors.toSet());
                            if (idList != null && idList.size() > 0) {
                                DynamicObjectCollection contractList = QueryServiceHelper.query("er_contractbill",
                                        "id,nonpayamount,notpayamount,billno,availableamount,billcanloanamount,balanceamount,oricanloanamount,orinotpayamount,orinonpayamount,oriavailableamount",
                                        new QFilter[]{new QFilter("id", "in", idList)});

                                if (contractList != null && contractList.size() > 0) {
                                    for (DynamicObject contract : contractList) {
                                        // Gives the local-currency total of this bill's linked
                                        // entries; the original-currency total is computed
                                        // separately below.
                                        BigDecimal payAmount = expenseEntrys.stream().filter(m -> m.getLong("wbsrcbillid") == contract.getLong("id")).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                        BigDecimal availableAmount = contract.getBigDecimal("availableamount");
                                        BigDecimal billcanloanamount = contract.getBigDecimal("billcanloanamount");
                                        // Caps the limit at the smaller of the two amounts. For
                                        // example, available 1000 and can-loan 800 give 800; when
                                        // they are equal, either value gives the same result.
                                        if(availableAmount.compareTo(billcanloanamount)<0){
                                            availableAmount=availableAmount;
                                        }else {
                                            availableAmount=billcanloanamount;
                                        }
                                        // Gives the original-currency total, taken from
                                        // `expeapproveamount` instead of the local-currency field.
                                        BigDecimal oripayAmount = expenseEntrys.stream().filter(m -> m.getLong("wbsrcbillid") == contract.getLong("id")).map(n -> n.getBigDecimal("expeapproveamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                        BigDecimal oriavailableAmount = contract.getBigDecimal("oriavailableamount");
                                        BigDecimal oricanloanamount = contract.getBigDecimal("oricanloanamount");
                                        // Applies the same minimum to the original-currency pair,
                                        // so the two currencies are limited independently.
                                        if(oriavailableAmount.compareTo(oricanloanamount)<0){
                                            oriavailableAmount=oriavailableAmount;
                                        }else {
                                            oriavailableAmount=oricanloanamount;
                                        }
                                        logger.info("---payAmount---"+payAmount +"---availableAmount---"+availableAmount+"---billcanloanamount---"+billcanloanamount +"---oripayAmount---"+oripayAmount+"---oriavailableAmount---"+oriavailableAmount +"---oricanloanamount---"+oricanloanamount);
                                        // The original-currency check comes first. Because of the
                                        // else-if, a contract that fails it does not also get the
                                        // local-currency message.
                                        if (oripayAmount.compareTo(oriavailableAmount) > 0) {
                                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”的在途待付金额（原币）不允许超出可用金额（原币）。", "RelationContractAmountValidator_10", "fi-er-opplugin", new Object[0]),contract.get("billno")));
                                        }else if (payAmount.compareTo(availableAmount) > 0) {
                                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”的在途待付金额不允许超出可用金额。", "RelationContractAmountValidator_6", "fi-er-opplugin", new Object[0]), contract.get("billno")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs after the expense-entry branch whatever that branch found, so one bill
                    // can collect messages from both checks.
                    if(contractEntrys !=null && !contractEntrys.isEmpty()&&!frameworkcontract) {
                        // Contract entries link through `contractsid` rather than the expense
                        // entries' source id.
                        Set<Long> idList = contractEntrys.stream().map(contract -> contract.getLong("contractsid")).collect(Collectors.toSet());
                        if (idList != null && idList.size() > 0) {
                            DynamicObjectCollection contractList = QueryServiceHelper.query("er_contractbill",
                                    "id,nonpayamount,notpayamount,billno,availableamount,billcanloanamount,balanceamount,oricanloanamount,orinotpayamount,orinonpayamount,oriavailableamount",
                                    new QFilter[]{new QFilter("id", "in", idList)});

                            if (contractList != null && contractList.size() > 0) {
                                for (DynamicObject contract : contractList) {
                                    // For contract entries, the amount drawn is the local-currency
                                    // write-off, `contractcurrwriteoff`, summed per contract.
                                    BigDecimal payAmount = contractEntrys.stream().filter(m -> m.getLong("contractsid") == contract.getLong("id")).map(n -> n.getBigDecimal("contractcurrwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                    BigDecimal availableAmount = contract.getBigDecimal("availableamount");
                                    BigDecimal billcanloanamount = contract.getBigDecimal("billcanloanamount");
                                    // The same minimum rule as in the expense branch applies: the
                                    // limit is the lower of the available and can-loan amounts.
                                    if(availableAmount.compareTo(billcanloanamount)<0){
                                        availableAmount=availableAmount;
                                    }else {
                                        availableAmount=billcanloanamount;
                                    }
                                    // The original-currency side sums `contractwriteoff`.
                                    BigDecimal oripayAmount = contractEntrys.stream().filter(m -> m.getLong("contractsid") == contract.getLong("id")).map(n -> n.getBigDecimal("contractwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                    BigDecimal oriavailableAmount = contract.getBigDecimal("oriavailableamount");
                                    BigDecimal oricanloanamount = contract.getBigDecimal("oricanloanamount");
                                    if(oriavailableAmount.compareTo(oricanloanamount)<0){
                                        oriavailableAmount=oriavailableAmount;
                                    }else {
                                        oriavailableAmount=oricanloanamount;
                                    }
                                    logger.info("---payAmount---"+payAmount +"---availableAmount---"+availableAmount+"---billcanloanamount---"+billcanloanamount +"---oripayAmount---"+oripayAmount+"---oriavailableAmount---"+oriavailableAmount +"---oricanloanamount---"+oricanloanamount);
                                    // The same priority applies: an original-currency failure
                                    // hides the local-currency message for that contract.
                                    if (oripayAmount.compareTo(oriavailableAmount) > 0) {
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付现金额（原币）不允许超出合同台账单“%1$s”可用金额（原币）。", "RelationContractAmountValidator_19", "fi-er-opplugin", new Object[0]),contract.get("billno")));
                                    }else if (payAmount.compareTo(availableAmount) > 0) {
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付现金额不允许超出合同台账单“%1$s”可用金额。", "RelationContractAmountValidator_20", "fi-er-opplugin", new Object[0]), contract.get("billno")));
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }
}
