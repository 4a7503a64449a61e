/*
 * Validates public-business reimbursement bills and recomputes their non-pay amounts.
 * onPreparePropertys lists the fields to load, onAddValidators registers PublicReimValidator, and
 * beforeExecuteOperationTransaction has PublicBillUtil recompute each bill's non-pay amount. The
 * validator checks each bill in turn. Contract bills with receipt rows must map every expense row
 * to a receipt or write-off row. Original-currency write-off bills must use one currency across
 * contract, expense and receipt rows. Asset bills need an asset organisation, complete asset rows,
 * one rate per currency and matching totals. After an error or warning, the remaining checks of
 * that bill are skipped and the next bill is checked.
 */
package kd.fi.er.opplugin.publicbiz.bill.publicreim;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 公共业务报销单插件
 */
public class PublicreimBillOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        // Declares the header fields, entry collections and row fields loaded for this operation.
        fieldKeys.add("billstatus");
        fieldKeys.add("writeofftype");
        fieldKeys.add("expenseentryentity");
        fieldKeys.add("detailtype");
        fieldKeys.add("wbcurrency");
        fieldKeys.add("entrycurrency");
        fieldKeys.add("accountentry");
        fieldKeys.add("recsrcentryid");
        fieldKeys.add("wbsrcentryid");
        fieldKeys.add("expeapproveamount");
        fieldKeys.add("orireceiveamount");
        fieldKeys.add("reimbursetype");
        fieldKeys.add("assetorg");
        fieldKeys.add("asset_name");
        fieldKeys.add("assetcurrency");
        fieldKeys.add("assetexchangerate");
        fieldKeys.add("asset_unit");
        fieldKeys.add("assetcurrexpenseamount");
        fieldKeys.add("expenseentryentity.seq");
        fieldKeys.add("accountentry.seq");
        fieldKeys.add("ispush");
        fieldKeys.add("expeapprovecurramount");
        fieldKeys.add("expnonpayamount");
        fieldKeys.add("wbsrcbillno");
        fieldKeys.add("loanprojectno");
        fieldKeys.add("curraccloanamount");
        fieldKeys.add("detailtype");
        fieldKeys.add("expenseentryentity.wbsrcbillid");
        fieldKeys.add("expenseentryentity.wbsrcbilltype");
        fieldKeys.add("payamount");
        fieldKeys.add("frameworkcontract");
        fieldKeys.add("wbcuramount");
        fieldKeys.add("oricontractnonpayamount");
        fieldKeys.add("accloanamount");
        fieldKeys.add("oricontractnotpayamount");
        fieldKeys.add("contractcanamount");
        fieldKeys.add("orireceiveamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PublicReimValidator()); // 报销单校验策略
    }

    /**
     * 报销单校验策略
     *
     */
    static class PublicReimValidator extends AbstractValidator {

        @Override
        public void validate() {
            // Each element wraps one bill, and errors and warnings are attached to that wrapper.
            ExtendedDataEntity[] billsExtendedDataEntity = this.getDataEntities();
            // The label lets checks nested in inner loops end the current bill and go on to the
            // next one.
            billLoop:
            for (ExtendedDataEntity billExtendedDataEntity : billsExtendedDataEntity) {
                DynamicObject bill = billExtendedDataEntity.getDataEntity();
                // Both collections are read once and reused by the contract, currency and asset
                // checks.
                DynamicObjectCollection expEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                DynamicObjectCollection accEntrys = bill.getDynamicObjectCollection("accountentry");
                Object detailtype = bill.get("detailtype");

                // 合同类报销单校验费用明细与收款信息的对应关系
                if (StringUtils.equalsIgnoreCase(detailtype.toString(),"biztype_contract")) {
                    // For contract bills, an expense row counts as matched when its wbsrcentryid
                    // equals the recsrcentryid of a receipt row or the srcofsrcentryid of a
                    // write-off row.
                    DynamicObjectCollection writeOffEntrys = bill.getDynamicObjectCollection("writeoffmoney");
                    // Ids are collected with getLong into sets, so duplicates collapse and the
                    // lookups below are by value.
                    Set<Long> writeSrcEntryIds = writeOffEntrys.stream().map(r -> r.getLong("srcofsrcentryid")).collect(Collectors.toSet());
                    Set<Long> accSrcEntryIds = accEntrys.stream().map(r -> r.getLong("recsrcentryid")).collect(Collectors.toSet());
                    // With no receipt rows the whole mapping check is skipped, even if expense
                    // rows exist.
                    if (accEntrys.size() > 0) {
                        for (DynamicObject expEntry : expEntrys) {
                            // 收款信息分录与报销分录映射字段： 业务单据与费用明细分录id
                            Long expEntrySrcEntryId = expEntry.getLong("wbsrcentryid");
                            if (accSrcEntryIds.contains(expEntrySrcEntryId) || writeSrcEntryIds.contains(expEntrySrcEntryId)) {
                                // Only matches against receipt rows reach the amount check. A row
                                // matched only through write-off gets no amount check, because
                                // this list is then empty.
                                List<DynamicObject> accEntrySet = accEntrys.stream()
                                        .filter(r -> expEntrySrcEntryId.compareTo(r.getLong("recsrcentryid")) == 0)
                                        .collect(Collectors.toList());
                                if (accEntrySet != null && accEntrySet.size() > 0) {
                                    BigDecimal expAmount = expEntry.getBigDecimal("expeapproveamount");
                                    DynamicObject accEntry = accEntrySet.get(0);
                                    BigDecimal accAmount = accEntry.getBigDecimal("orireceiveamount");

                                    // The company's relation-contract setting is read for each
                                    // matched row, and only the first matching receipt row is
                                    // compared. The value 0 forbids the receipt amount from
                                    // exceeding the expense amount.
                                    String contractType = SystemParamterUtil.getRelationContract((Long)((DynamicObject)bill.get("company"))
                                            .getPkValue());
                                    //不允许超
                                    if (contractType.equals("0") && expAmount.compareTo(accAmount) < 0) {
                                        // For example, expeapproveamount 100 and orireceiveamount
                                        // 120 give 100 < 120 and this error, while a receipt of 80
                                        // passes.
                                        this.addErrorMessage(billExtendedDataEntity,
                                                String.format("%1$s%2$s%3$s",
                                                        ResManager.loadKDString("收款信息分录中", "PublicreimBillOp_8",
                                                                "fi-er-opplugin", new Object[0]),
                                                        accEntry.getInt("seq"),
                                                        ResManager.loadKDString("行的付款金额大于报销金额不能进行付款。",
                                                                "PublicreimBillOp_12", "fi-er-opplugin", new Object[0])));
                                        // Stops the checks of this bill and moves on to the next
                                        // bill in the batch.
                                        continue billLoop;
                                    }
                                }
                            } else {
                                // An unmatched expense row is reported by its seq, and the checks
                                // of this bill end here.
                                this.addErrorMessage(billExtendedDataEntity,
                                        String.format("%1$s%2$s%3$s",
                                                ResManager.loadKDString("费用明细分录：", "PublicreimBillOp_11",
                                                        "fi-er-opplugin", new Object[0]),
                                                expEntry.getInt("seq"),
                                                ResManager.loadKDString("行，没有找到对应的收款信息",
                                                        "PublicreimBillOp_7", "fi-er-opplugin", new Object[0])));
                                continue billLoop;
                            }
                        }

                    }
                }
                // 原币核销时，关联合同、费用明细、收款信息的币别需要一致
                String writeofftype = (String) bill.get("writeofftype");
                DynamicObjectCollection contractentryEntrys = bill.getDynamicObjectCollection("contractentry");
                // Runs only when contract rows exist and the write-off type equals the
                // original-currency value. writeofftype is cast to String, so the field must hold
                // text or null, and null never matches.
                if (contractentryEntrys!=null && contractentryEntrys.size() > 0 && WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
                    Set<Long> concurrency = contractentryEntrys.stream().map(v -> (Long)((DynamicObject)v.get("contractexpcurrency")).getPkValue()).collect(Collectors.toSet());
                    Set<Long> expcurrency = expEntrys.stream().map(p -> (Long)((DynamicObject)p.get("entrycurrency")).getPkValue()).collect(Collectors.toSet());
                    Set<Long> acccurrency = accEntrys.stream().map(p -> (Long)((DynamicObject) p.get("accountcurrency")).getPkValue()).collect(Collectors.toSet());
                    // Merging the three id sets shows whether more than one currency is used. For
                    // example, contract and expense rows in currency 1 and a receipt row in
                    // currency 2 give the set {1, 2}, of size 2, and the error.
                    final Set<Long> totalIds = Sets.newHashSet();
                    totalIds.addAll(concurrency);
                    totalIds.addAll(expcurrency);
                    totalIds.addAll(acccurrency);
                    if(totalIds.size()>1) {
                        addErrorMessage(billExtendedDataEntity, String.format(ResManager.loadKDString("所有费用明细分录币别、关联合同分录币别、收款信息分录币别必须一致。", "RelationContractAmountValidator_13", "fi-er-opplugin", new Object[0])));
                        // At this level, continue moves to the next bill, just like continue
                        // billLoop.
                        continue;
                    }
                }
                Object reimburseType = bill.get("reimbursetype");
                // Asset checks apply only when reimbursetype is asset, compared without regard to
                // case.
                if (reimburseType != null && StringUtils.equalsIgnoreCase("asset",reimburseType.toString())) {
                    DynamicObject assetOrg = bill.getDynamicObject("assetorg");
                    // A missing asset organisation is an error and skips the remaining asset
                    // checks.
                    if (assetOrg == null) {
                        addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("资产组织不能为空。"
                                , "PublicreimBillOp_10", "fi-er-opplugin", new Object[0]));
                        continue;
                    }
                    DynamicObjectCollection assetEntry = bill.getDynamicObjectCollection("assetentry");
                    if (assetEntry == null || assetEntry.size() < 1) {
                        // No asset rows skips the asset checks of this bill and moves to the next one.
                        continue;
                    }
                    // Maps each currency object to the first non-zero rate recorded for it, so
                    // that rows of one currency can be compared.
                    HashMap<DynamicObject, BigDecimal> currencyAndExchangedRateRecorder = new HashMap<>();
                    // Sums expeapprovecurramount over all expense rows. With no rows, reduce gives
                    // an empty Optional and the sum is 0.
                    BigDecimal sumOfExpeApproveCurAmount = expEntrys.stream()
                            .map(e -> e.getBigDecimal("expeapprovecurramount"))
                            .reduce(BigDecimal::add)
                            .orElseGet(() -> BigDecimal.valueOf(0));
                    BigDecimal sumOfAssetCurrAmount = BigDecimal.ZERO;
                    BigDecimal sumOfAssettaxamount = BigDecimal.ZERO;
                    // The loop starts at the collection's start row index. The message shows i +
                    // 1, so index 0 is reported as row 1.
                    for (int i = assetEntry.getStartRowIndex(); i < assetEntry.size(); i++) {
                        DynamicObject row = assetEntry.get(i);
                        String assetName = row.getString("asset_name");
                        DynamicObject assetUnit = row.getDynamicObject("asset_unit");
                        if (StringUtils.isBlank(assetName) || assetUnit == null) {
                            addErrorMessage(billExtendedDataEntity, String.format("%1$s%2$s%3$s",
                                    ResManager.loadKDString("请填写第", "PublicreimBillOp_13", "fi-er-opplugin", new Object[0]),
                                    i + 1,
                                    ResManager.loadKDString("行资产明细中资产名称和计量单位。", "PublicreimBillOp_14", "fi-er-opplugin", new Object[0])));
                            continue billLoop;
                        }
                        // Amounts are summed only for rows that passed the name and unit check,
                        // because an invalid row ends the bill before its amounts are added.
                        sumOfAssetCurrAmount = sumOfAssetCurrAmount.add(row.getBigDecimal("assetcurrexpenseamount"));
                        sumOfAssettaxamount = sumOfAssettaxamount.add(row.getBigDecimal("assettaxamount"));
                        DynamicObject assetCurrency = row.getDynamicObject("assetcurrency");
                        BigDecimal assetExchangedRate = row.getBigDecimal("assetexchangerate");
                        // The first rate seen for a currency is kept. A stored rate of zero counts
                        // as unset and is replaced by the next row's rate.
                        BigDecimal oldExchangedRate = currencyAndExchangedRateRecorder.get(assetCurrency);
                        if (oldExchangedRate != null && BigDecimal.ZERO.compareTo(oldExchangedRate) != 0) {
                            // Rows of one currency at 7.1 and then 7.2 stop the bill with an
                            // error, whereas 7.1 and 7.10 pass because compareTo ignores scale.
                            if (oldExchangedRate.compareTo(assetExchangedRate) != 0) {
                                addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("资产信息同一种币别请录入相同汇率。", "PublicreimBillOp_15", "fi-er-opplugin", new Object[0]));
                                continue billLoop;
                            }
                        } else {
                            currencyAndExchangedRateRecorder.put(assetCurrency, assetExchangedRate);
                        }
                    }
                    // TassetsCheck配置为2时不校验资产金额
                    if ("2".equals(ErStdConfig.get("TassetsCheck"))) {
                        continue;
                    }
                    // The total check warns only for bills in status A or D. For example, an
                    // expense total of 100.00 against an asset total of 99.90 differs by 0.10 and
                    // warns, while 99.96 differs by 0.04 and passes. In other statuses the tax
                    // check runs whatever the difference.
                    String billStatus = bill.getString("billstatus");
                    // 允许的差额
                    BigDecimal allowedDifference = new BigDecimal("0.05");
                    // 当资产信息金额与报销金额相差超过0.05时提示
                    if (sumOfExpeApproveCurAmount.subtract(sumOfAssetCurrAmount).abs().compareTo(allowedDifference) > 0
                            && (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus))) {
                        // This adds a warning rather than an error, and skips the tax check of
                        // this bill.
                        addWarningMessage(billExtendedDataEntity, ResManager.loadKDString("报账总金额不等于资产总金额", "PublicreimBillOp_16", "fi-er-opplugin", new Object[0]));
                        continue;
                    }
                    // 税款校验
                    BigDecimal sumOfExpeTaxamount = expEntrys.stream()
                            .map(e -> e.getBigDecimal("taxamount"))
                            .reduce(BigDecimal::add)
                            .orElseGet(() -> BigDecimal.valueOf(0));
                    // Tax totals must be equal with no tolerance, unlike the 0.05 allowed for
                    // amounts. compareTo treats 13.0 and 13.00 as equal.
                    if (sumOfExpeTaxamount.compareTo(sumOfAssettaxamount) != 0) {
                        addWarningMessage(billExtendedDataEntity, ResManager.loadKDString("费用明细中税额不等于资产信息中税额", "PublicreimBillOp_17", "fi-er-opplugin", new Object[0]));
                        continue;
                    }
                }
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objects = e.getDataEntities();
        for (DynamicObject bill : objects) {
            // PublicBillUtil recalculates the non-pay amount for every bill of the operation,
            // whatever its detail type.
            PublicBillUtil.calNonpayAmount(bill);
        }
    }

}
