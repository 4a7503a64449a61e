/*
 * Checks a contract bill's amounts at submit time against its project rows. validate hands each
 * bill that has project rows to checkValidateAmount, which reads the company parameter er010 to
 * choose original-currency or local-currency fields. Those fields are used to check that the
 * expense total does not exceed the project available total, and that the project write-off total
 * does not exceed the expense total. The approval-bill check runs when the standard configuration
 * value is "2" and the first project row comes from a project approval bill. It then compares, for
 * each such approval bill, the write-off amounts of its rows with that bill's available amount.
 */
package kd.fi.er.validator.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 单据提交时，校验费用明细行合计的“含税金额”，不能超过项目明细行的合计“可用金额”或合计“冲销金额”必须小于等于合计“含税金额” 不允许去超。
 */
public class ErContractProjectAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection projects = dataEntity.getDataEntity().getDynamicObjectCollection("projectentryentity");
            // A bill without project rows skips every amount check, including the approval-bill
            // one.
            if (!projects.isEmpty()) {
                checkValidateAmount(dataEntity);
            }
        }

    }

    /**
     * 校验变更币别和变更汇率
     */
    private void checkChangeRate(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        BigDecimal rate = bill.getBigDecimal("changerate");
        // compareTo ignores scale, so a stored rate of 1.000000 counts as 1 here.
        if (rate.compareTo(BigDecimal.ONE) == 0) {
            DynamicObject currency = bill.getDynamicObject("currency");
            DynamicObject headCurrency = bill.getDynamicObject("contractcurrency");
            // Currencies are compared by primary key; the message names the contract currency.
            if (!currency.getPkValue().equals(headCurrency.getPkValue())) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s汇率为1，不能提交。", "ErContractProjectAmountValidator_1", "fi-er-opplugin"), headCurrency.get("name")));
            }

        }

    }


    /**
     * 校验金额
     */
    private void checkValidateAmount(ExtendedDataEntity dataEntity) {

        DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
        DynamicObjectCollection projects = dataEntity.getDataEntity().getDynamicObjectCollection("projectentryentity");
        BigDecimal orivalidateAmt;
        BigDecimal oriexpenseAmt;
        BigDecimal validateAmt;
        BigDecimal writeAmt;
        BigDecimal oriwriteAmt;
        BigDecimal expenseAmt;
        // The write-off mode is read per bill from its own company, so bills from different
        // companies in one batch may take different branches.
        String writeofftype = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(dataEntity.getDataEntity().get("company")),
                "er010");
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
            // This expense total adds every row's original amount, whatever each row's currency.
            oriexpenseAmt = entries.stream().map(entry -> (BigDecimal) entry.get("expenseamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // 取费用明细币别
            orivalidateAmt = BigDecimal.ZERO;
            // The first expense row's currency is the reference. Project rows count toward the
            // limit only if their currency matches it: with the first row in USD and project rows
            // of USD 100 and EUR 50, the limit is 100. If the first row has no currency, the limit
            // stays zero, so any positive expense total fails.
            if (entries != null && entries.size() > 0 && entries.get(0).getDynamicObject("entrycurrency") != null) {
                orivalidateAmt = projects.stream().filter(t -> (t.get("projectcurrency") != null) && Objects.equals(t.getDynamicObject("projectcurrency").getPkValue(), entries.get(0).getDynamicObject("entrycurrency").getPkValue())).map(entry -> (BigDecimal) entry.get("oriprojectcanamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            // Unlike the limit, the write-off total is summed across all project rows with no
            // currency filter.
            oriwriteAmt = projects.stream().map(entry -> (BigDecimal) entry.get("oriprojectwriteoffamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

            // The two checks are independent, so one bill can receive both messages.
            if (oriexpenseAmt.compareTo(orivalidateAmt) > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("含税金额原币大于立项可用金额原币，请修改后提交。", "ErContractProjectAmountValidator_3", "fi-er-opplugin"));
            }
            if (oriwriteAmt.compareTo(oriexpenseAmt) > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("冲销金额原币大于含税金额原币，请修改后提交。", "ErContractProjectAmountValidator_4", "fi-er-opplugin"));
            }
        } else {

            // The local-currency branch uses converted amounts, so no currency filter is applied
            // to any of these three sums.
            expenseAmt = entries.stream().map(entry -> (BigDecimal) entry.get("currexpenseamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            validateAmt = projects.stream().map(entry -> (BigDecimal) entry.get("projectcanamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            writeAmt = projects.stream().map(entry -> (BigDecimal) entry.get("projectwriteoffamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (expenseAmt.compareTo(validateAmt) > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("含税金额大于立项可用金额，请修改后提交。", "ErContractProjectAmountValidator_0", "fi-er-opplugin"));
            }
            if (writeAmt.compareTo(expenseAmt) > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("冲销金额大于含税金额，请修改后提交。", "ErContractProjectAmountValidator_2", "fi-er-opplugin"));
            }
        }
        //是否校验申请金额
        if (projects != null && !projects.isEmpty() && "2".equals(ErStdConfig.getApplyprojectbillRelated())) {
            // Only the first project row decides whether this check runs at all. Once it runs, the
            // ids of every row are gathered.
            Long sourcebillid = projects.get(0).getLong("sourcebillid");
            String srcbilltype = projects.get(0).getString("srcbilltype");
            if (sourcebillid != 0L && "er_applyprojectbill".equals(srcbilltype)) {

                BigDecimal writeoffamount;
                BigDecimal availableamount;
                writeoffamount = BigDecimal.ZERO;
                availableamount = BigDecimal.ZERO;
                // The set removes duplicate ids, so each approval bill is fetched and compared
                // once.
                Set<Long> idList = projects.stream().map(exp -> exp.getLong("sourcebillid"))
                        .collect(Collectors.toSet());
                if (idList != null && idList.size() > 0) {
                    DynamicObjectCollection applyprojectList = QueryServiceHelper.query("er_applyprojectbill",
                            "id,nonpayamount,notpayamount,billno,availableamount",
                            new QFilter[]{new QFilter("id", "in", idList)});
                    // If no approval bill matches, no error is raised.
                    if (applyprojectList != null && applyprojectList.size() > 0) {
                        for (DynamicObject applyproject : applyprojectList) {
                            availableamount = applyproject.getBigDecimal("availableamount");
                            // Write-offs are summed per approval bill. For example, rows of 70 and
                            // 40 against a bill with 100 available give 110 > 100, which adds an
                            // error naming that bill's number. Equal totals pass.
                            writeoffamount = projects.stream()
                                    .filter(m -> m.getLong("sourcebillid") == applyproject.getLong("id"))
                                    .map(n -> n.getBigDecimal("projectwriteoffamount"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                            if (writeoffamount.compareTo(availableamount) > 0) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("关联立项分录冲销金额本位币合计不允许超出立项单“%1$s”可用金额。",
                                        "RelationContractAmountValidator_9", "fi-er-opplugin"), applyproject.get("billno")));
                            }
                        }

                    }
                }
            }
        }

    }

}
