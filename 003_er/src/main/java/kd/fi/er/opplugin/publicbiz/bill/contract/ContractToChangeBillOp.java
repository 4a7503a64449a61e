/*
 * Validates contract and contract-change bills for the operation this plugin is bound to: it loads
 * the fields the checks read, then registers an inline validator followed by two others. For each
 * bill, the inline validator checks that contract term codes and names are unique. For
 * non-framework contracts it also requires payment-plan rows and checks their amounts by business
 * type and change type. Change amounts are checked against the available balance of the contract
 * found through the first row's source id, and proportional payment plans are checked for their
 * percentage and amount totals. Failures are added as error messages on the bill, and several of
 * them skip that bill's later checks.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.publicbiz.bill.contract.ErContractCodeValidator;
import kd.fi.er.validator.publicbiz.bill.contract.ErContractProjectAmountValidator;

public class ContractToChangeBillOp extends AbstractOperationServicePlugIn{

    /**
     * The validator below reads term entries, payment-plan amounts, header balances and type
     * codes, so removing keys here can leave those values unloaded during validation; repeated
     * keys appear in the list as written.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("frameworkcontract");
        e.getFieldKeys().add("biztype_changebill");
        e.getFieldKeys().add("projectentryentity");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("contractcurrency");
        e.getFieldKeys().add("payterms");
        e.getFieldKeys().add("expenseitem");//费用项目
        e.getFieldKeys().add("paymenttypeid");//付款类型
        e.getFieldKeys().add("changerate");//变更汇率
        e.getFieldKeys().add("termentry");//合同条款
        e.getFieldKeys().add("itemcode");//条款编码
        e.getFieldKeys().add("itemname");//条款名称
        e.getFieldKeys().add("itemcontent");//条款内容

        e.getFieldKeys().add("detailtype");//业务类型
        e.getFieldKeys().add("oriapplyamount");//关联申请单原币剩余
        e.getFieldKeys().add("changeamount");//关联变更单本次变更金额
        e.getFieldKeys().add("expenseentryentity");
        e.getFieldKeys().add("contractamount");
        e.getFieldKeys().add("acexpeapproveamount");//核准金额
        e.getFieldKeys().add("entryorichangeamount");//变更金额(原币)
        e.getFieldKeys().add("entrycontractamount"); //变更金额
        e.getFieldKeys().add("detailtype");

        e.getFieldKeys().add("biztype_changebill");
        e.getFieldKeys().add("changetype");//变更类型
        e.getFieldKeys().add("expenseamount");//含税金额
        e.getFieldKeys().add("itemfrom");
        e.getFieldKeys().add("orientryamount");//变更金额(原币)
        e.getFieldKeys().add("currexpenseamount");//含税金额(本位币)
        e.getFieldKeys().add("projectcanamount");//合同可用余额(本位币)
        e.getFieldKeys().add("changerate");//汇率
        e.getFieldKeys().add("paypercent");//付款比例
        e.getFieldKeys().add("paybyrata");//按比例付款
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("availableamount");		//可用余额(本位币)
        e.getFieldKeys().add("currexpenseamount");
        e.getFieldKeys().add("wbsrcbillid");
        e.getFieldKeys().add("sourcebillid");		//关联单据ID
        e.getFieldKeys().add("srcbilltype");		//关联单据类型
        e.getFieldKeys().add("oriavailableamount");							//可用余额(原币)
        e.getFieldKeys().add("contractcode");
        e.getFieldKeys().add("projectcurrency");
        e.getFieldKeys().add("oriprojectcanamount");		//项目可用余额(原币)
        e.getFieldKeys().add("entrycurrency");		//币别
        e.getFieldKeys().add("oriprojectwriteoffamount");		//项目本次核销金额(原币)
        e.getFieldKeys().add("projectwriteoffamount");		//项目本次核销金额(本位币)
        e.getFieldKeys().add("stdbilltype");
        // The plugin's bill entity type and operation metadata are also passed to
        // OperateUtils.addAllFields to extend the field list.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Errors are collected per bill with addErrorMessage rather than thrown, so one bill in a
        // batch failing does not stop the others from being checked.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // detailtype selects the per-row rule (change bill or application bill), and
                    // changetype "A" or "C" enables the change-bill amount and balance checks.
                    String detailType = dataEntity.getString("detailtype");
                    String changetype = dataEntity.getString("changetype");

                    //条款编码或条款名称不能重复
                    DynamicObjectCollection itemcodeTermentry = dataEntity.getDynamicObjectCollection("termentry");
                    // Term rows with a null code are left out, and the rest are grouped by code;
                    // each group with more than one row gives one message naming that code, so
                    // codes T1, T1, T2 give a single error for T1.
                    Map<String, List<DynamicObject>> collect = itemcodeTermentry.stream()
                            .filter(it ->it.get("itemcode")!=null)
                            .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("itemcode")));
                    collect.entrySet().forEach(itr -> {
                        List<DynamicObject> value = itr.getValue();
                        if(value.size() > 1){
                            String err1 = ResManager.loadKDString(String.format("合同条款的条款编码\"%s\"重复。",itr.getKey()), "ContractToChangeBillOp_3", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, err1);
                        }
                    });
                    // The same grouping is reused for term names, with its own message key,
                    // replacing the code grouping held in collect.
                    collect = itemcodeTermentry.stream()
                            .filter(it ->it.get("itemname") != null)
                            .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("itemname")));
                    collect.entrySet().forEach(itr -> {
                        List<DynamicObject> value = itr.getValue();
                        if(value.size() > 1){
                            String err1 = ResManager.loadKDString(String.format("合同条款的条款名称\"%s\"重复。",itr.getKey()), "ContractToChangeBillOp_4", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, err1);
                        }
                    });
                    boolean isFrameworkContract = dataEntity.getBoolean("frameworkcontract");
                    // Framework contracts skip all payment-plan checks and only get the term
                    // uniqueness checks.
                    if(!isFrameworkContract){
                        DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                        //付款计划分录，必录
                        if(expenseEntrys.size() == 0){
                            String err = ResManager.loadKDString("请填写\"付款计划\"。", "ContractToChangeBillOp_5", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, err);
                            // With no payment plan rows, no further checks run for this bill and
                            // the validator moves on to the next bill in the batch.
                            continue;
                        }else{
                            //付款计划，含税金额、变更金额必录
                            for (int i = 0; i < expenseEntrys.size(); i++) {
                                // Rows are checked in order, messages use the 1-based row number,
                                // and the break reports only the first failing row.
                                DynamicObject expDynamicObject = expenseEntrys.get(i);
                                BigDecimal expenseamount = expDynamicObject.getBigDecimal("expenseamount");
                                BigDecimal orientryamount = expDynamicObject.getBigDecimal("orientryamount");
                                String itemfrom = expDynamicObject.getString("itemfrom");
                                String err = String.format(ResManager.loadKDString("请填写\"付款计划\"第%1$s行：\"含税金额\"。", "ContractToChangeBillOp_0", "fi-er-opplugin", new Object[0]), i + 1);
                                String err2 = String.format(ResManager.loadKDString("请填写\"付款计划\"第%1$s行：\"变更金额\"。", "ContractToChangeBillOp_1", "fi-er-opplugin", new Object[0]), i + 1);
                                // On a change bill with change type A or C, only rows whose
                                // itemfrom is "0" must have non-zero tax-included and change
                                // amounts. Because compareTo is tested against zero, negative
                                // amounts pass.
                                if (detailType.equalsIgnoreCase("biztype_changebill") && ("A".equals(changetype) || "C".equals(changetype))) {
                                    if ("0".equals(itemfrom)&&(expenseamount.compareTo(BigDecimal.ZERO) == 0 || orientryamount.compareTo(BigDecimal.ZERO) == 0)) {
                                        addErrorMessage(extendedDataEntity, err2);
                                        break;
                                    }
                                } else if (detailType.equalsIgnoreCase("biztype_applybill") && (expenseamount.compareTo(BigDecimal.ZERO) == 0 || orientryamount.compareTo(BigDecimal.ZERO) == 0)) {
                                    addErrorMessage(extendedDataEntity, err);
                                    break;
                                }
                            }
                            // Each change total is added to the matching available balance, and
                            // the sum may not go below zero. For example, an available balance of
                            // 1000 with a change total of -1200 gives -200 and fails, while
                            // positive changes always pass.
                            if (detailType.equalsIgnoreCase("biztype_changebill") && ("A".equals(changetype) || "C".equals(changetype))) {
                                BigDecimal currexpenseamount = AmountUtils.getEntryAmount(expenseEntrys,"currexpenseamount");
                                BigDecimal expenseamount = AmountUtils.getEntryAmount(expenseEntrys,"expenseamount");
                                BigDecimal availableamount = dataEntity.getBigDecimal("availableamount");
                                BigDecimal oriavailableamount = dataEntity.getBigDecimal("oriavailableamount");
                                // Only the first payment row's wbsrcbillid is used; if no contract
                                // has that id, the balances already on the bill header are used
                                // instead.
                                long wbsrcbillid = expenseEntrys.get(0).getLong("wbsrcbillid");
                                DynamicObject contract = QueryServiceHelper.queryOne("er_contractbill",
                                        "id,availableamount,oriavailableamount",new QFilter[]{new QFilter("id", "=", wbsrcbillid)});
                                if(contract != null){
                                    availableamount = contract.getBigDecimal("availableamount");
                                    oriavailableamount = contract.getBigDecimal("oriavailableamount");
                                }
                                // Local-currency balance is checked before original-currency
                                // balance, and either failure skips the proportional-payment
                                // checks for this bill.
                                if (currexpenseamount.add(availableamount).compareTo(BigDecimal.ZERO) < 0) {
                                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("变更金额本位币合计不允许超出合同台账单可用金额。","RelationContractAmountValidator_8", "fi-er-opplugin", new Object[0])));
                                    continue;
                                }
                                if (expenseamount.add(oriavailableamount).compareTo(BigDecimal.ZERO) < 0) {
                                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("变更金额原币合计不允许超出合同台账单可用金额（原币）。","RelationContractAmountValidator_18", "fi-er-opplugin", new Object[0])));
                                    continue;
                                }
                            }
                            //按比例付款时
                            boolean paybyrata = dataEntity.getBoolean("paybyrata");
                            if(paybyrata){
                                // Row percentages are summed; the empty-case default of zero
                                // cannot apply here because bills without rows were skipped
                                // earlier.
                                BigDecimal paypercent = expenseEntrys.stream().map(v -> v.getBigDecimal("paypercent")).reduce((a1, a2) -> {
                                    return a1.add(a2);
                                }).orElse(BigDecimal.ZERO);
                                // The total must equal 100 by value, so 100.00 passes (compareTo
                                // ignores scale); for example, rows of 30 and 70 pass, while 30
                                // and 60 fail.
                                if(paypercent.compareTo(new BigDecimal(100)) != 0){
                                    String err = ResManager.loadKDString("付款比例合计必须等于百分之100,请先修改付款比例。", "ContractToChangeBillOp_2", "fi-er-opplugin", new Object[0]);
                                    addErrorMessage(extendedDataEntity, err);
                                    // The remaining checks are skipped for this bill and
                                    // validation moves on to the next bill.
                                    continue;
                                }
                                //付款计划分录-含税金额合计=合同金额
                                BigDecimal prorataamount = dataEntity.getBigDecimal("prorataamount");
                                // The tax-included amounts of all rows must add up exactly, by
                                // value, to the header's prorataamount.
                                BigDecimal totalexpenseamount = expenseEntrys.stream().map(v -> v.getBigDecimal("expenseamount")).reduce((a1, a2) -> {
                                    return a1.add(a2);
                                }).orElse(BigDecimal.ZERO);
                                if(totalexpenseamount.compareTo(prorataamount)!=0) {
                                    String err = ResManager.loadKDString("付款计划分录含税金额合计不等于单头合同金额。", "ContractToChangeBillOp_9", "fi-er-opplugin", new Object[0]);
                                    addErrorMessage(extendedDataEntity, err);
                                    continue;
                                }
                            }
                         }
                    }
                }
            }
        });
        // The project amount and contract code validators are registered after the inline
        // validator.
        e.addValidator(new ErContractProjectAmountValidator());

        e.addValidator(new ErContractCodeValidator());
    }


}
