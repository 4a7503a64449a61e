/*
 * Builds a fixed set of amount validators for expense-type bills, each a Function that takes a
 * bill and returns a localized message for the first inconsistency it finds, or null when the data
 * is consistent. They compare the header cash amount with payee entry totals and with a
 * recalculation by the bill's amount service. They also recompute local-currency payee and
 * approved amounts from the original amount and exchange rate, check that paid plus unpaid equals
 * the cash amount at header and row level, and compare header totals with entry sums, delegating
 * bill-specific totals to BizAmountCheckCondition. Each public constant is created once at class
 * load by its private factory. The paid/unpaid and entry-sum constants are null when IscHelper
 * reports an external integration at that moment, so callers must null-check them.
 */
package kd.fi.er.business.datacheck.validator;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.domain.amount.BillAmountServiceFacade;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.ILoanBillAmountService;
import kd.fi.er.business.domain.amount.IReimurseBillAmountSevice;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.FieldNameHelper;
import kd.fi.er.common.field.expenseentry.ExpenseEntryFields;
import kd.fi.er.common.field.head.BillHeadFields;

import org.apache.commons.lang3.StringUtils;

/**
 * 金额校验 (领域：报销单、借款单、申请单、申请付款单)
 */
public class CommonAmountCheckCondition {


    private static Log logger = LogFactory.getLog(CommonAmountCheckCondition.class);


    // 付现金额校验

    public static final Function<DynamicObject, String> encashedAmtValidator = encashedAmtValidator();

    // 重新计算付现金额值与单头一致

    public static final Function<DynamicObject, String> reCalcEncashedAmtValidator = reCalcEncashedAmtValidator();


    // 本位币与原币金额校验

    public static final Function<DynamicObject, String> accountEntryAmtValidator = accountEntryAmtValidator();


    // 如果存在核定金额，核定金额（本位币）=sum(分录核定金额)
    // 如果存在分录已付金额（报销单），已付=sum(分录已付金额)
    // 如果存在分录借款余额（本位币）‘（借款单）,借款余额（本位币）=sum(收款信息借款余额（本位币）)
    // 如果存在分录未付金额（报销单），未付=sum(分录未付金额)
    // 如果存在分录未付金额（借款单），未付=sum(收款信息未付金额)

    public static final Function<DynamicObject, String> sumOfEntryAndHeadAmtValidator = sumOfEntryAndHeadAmtValidator();


    // 单头未付金额 + 单头已付金额 = 单头付现金额

    public static final Function<DynamicObject, String> payOrNotAmtValidator = payOrNotAmtValidator();


    /**
     * 重新计算分录核定金额（本位币） 校验
     * 分录核定金额（本位币） = 分录核定金额（原币）*汇率
     */
    public static final Function<DynamicObject, String> reCalcEntryCurApproveAmtValidator = reCalcEntryCurApproveAmtValidator();

    /**
     * Sums receiveamount over all payee rows and compares the total with the header cash amount.
     * Bills without a header mapping and apply-pay bills pass. An empty entry gives a zero total,
     * so any nonzero header amount fails.
     */
    private static Function<DynamicObject, String> encashedAmtValidator() {
        return dataEntity -> {
            String entityName = dataEntity.getDataEntityType().getName();
            BillHeadFields billHeadInstance = FieldNameHelper.getBillHeadInstance(entityName);
            if (billHeadInstance != null) {
                // 付款申请单不做此校验
                if (ErEntityTypeUtils.isApplyPayBill(entityName)) {
                    return null;
                }
                BigDecimal payAmount = dataEntity.getBigDecimal(billHeadInstance.encashAmtField);
                DynamicObjectCollection accEntry = dataEntity.getDynamicObjectCollection("accountentry");
                // Reduces from ZERO; for example, rows of 30.5 and 69.5 total 100.0, which matches
                // a header of 100.00 because compareTo ignores scale.
                BigDecimal accEntryTotalPayAmount = accEntry.stream().map(row -> row.getBigDecimal("receiveamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // 单头付现金额 <> 分录收款金额合计值
                if (payAmount.compareTo(accEntryTotalPayAmount) != 0) {
                    // joinWith with a null separator puts the currency sign directly in front of
                    // the number, giving the sign followed by "100" for an amount of 100.00.
                    String currencySign = dataEntity.getDynamicObject("currency").getString("sign");
                    return String.format(ResManager.loadKDString("付现金额和收款信息分录不相等。付现金额%1$s，收款信息收款金额总计%2$s。", "CommonAmountCheckCondition_0",
                            "fi-er-business", new Object[0]),
                            StringUtils.joinWith(null, currencySign, stripTrailingZeros(payAmount)), StringUtils.joinWith(null, currencySign, stripTrailingZeros(accEntryTotalPayAmount)));
                }
            }
            return null;
        };
    }

    /**
     * Recalculates the cash amount with the service registered for the entity name and compares it
     * with the value the service reads as current. Bill types without a service pass.
     */
    private static Function<DynamicObject, String> reCalcEncashedAmtValidator() {
        return dataEntity -> {
            // 此处只兼容标准版本的逻辑, 配置了扩展的付现金额计算时不校验
            if (ErStdConfig.get("ext.service.er.payamountCalc") != null) {
                return null;
            }
            IBillAmountService service = BillAmountServiceFacade.getService(dataEntity.getDataEntityType().getName());
            if (service != null) {
                BigDecimal calcPayAmount = service.calcPayAmount(dataEntity);
                BigDecimal payAmountNow = service.getPayAmountNow(dataEntity);
                if (payAmountNow.compareTo(calcPayAmount) != 0) {
                    // 重算金额为负且单头付现金额为0时不提示
                    if (calcPayAmount.compareTo(BigDecimal.ZERO) < 0 && payAmountNow.compareTo(BigDecimal.ZERO) == 0) {
                        return null;
                    }
                    return String.format(ResManager.loadKDString("单头付现金额%1s和重新计算的付现金额%2s不相等,数据疑似发生错误。",
                            "CommonAmountCheckCondition_1", "fi-er-business", new Object[0]), stripTrailingZeros(payAmountNow), stripTrailingZeros(calcPayAmount));
                }
            }
            return null;
        };
    }

    /**
     * Formats amounts for messages and returns the text "null" for a missing value instead of
     * throwing.
     */
    private static String stripTrailingZeros(BigDecimal decimal) {
        if (decimal == null) {
            return "null";
        }
        // toPlainString avoids exponent notation after stripping: 100.00 strips to 1E+2 but prints
        // as "100", and 12.50 prints as "12.5".
        return decimal.stripTrailingZeros().toPlainString();
    }


    /**
     * For each payee row, recomputes the local receive amount from the original amount, the row
     * exchange rate, the bill currency precision and the quote type, then compares it with the
     * stored local amount.
     */
    private static Function<DynamicObject, String> accountEntryAmtValidator() {
        // 收款信息分录中，收款金额本位币应由收款金额 * 收款汇率算出，根据收款金额及汇率重算判断是否有较大误差。
        return dataEntity -> {
            IDataEntityProperty accountEntryProp = dataEntity.getDataEntityType().getProperties().get("accountentry");
            if (accountEntryProp != null) {
                DynamicObjectCollection accEntry = dataEntity.getDynamicObjectCollection("accountentry");
                // Stops at the first row outside tolerance and reports it with a 1-based row
                // number.
                for (int idx = 0; idx < accEntry.size(); idx++) {
                    DynamicObject row = accEntry.get(idx);
                    BigDecimal receiveAmount = row.getBigDecimal("receiveamount");
                    BigDecimal oriReceiveAmount = row.getBigDecimal("orireceiveamount");
                    BigDecimal exchangeRate = row.getBigDecimal("accexchangerate");
                    DynamicObject currency = dataEntity.getDynamicObject("currency");
                    // Falls back to two decimal places when the bill has no currency.
                    int precision = 2;
                    if (currency != null) {
                        precision = currency.getInt("amtprecision");
                    }
                    // A blank quote type is passed to the conversion as "0".
                    String quoteType = StringUtils.isBlank(row.getString("accquotetype")) ? "0" : row.getString("accquotetype");
                    BigDecimal realReceviceAmount = AmountUtils.getCurrencyAmount(oriReceiveAmount, exchangeRate, precision, quoteType);
                    // 金额差距大于0.1
                    if (realReceviceAmount.subtract(receiveAmount).abs().compareTo(new BigDecimal("0.1")) > 0) {
                        String currencySign = dataEntity.getDynamicObject("currency").getString("sign");
                        return String.format(ResManager.loadKDString("收款信息分录第%1$s行，收款金额本位币%2$s, 实际计算收款金额本位币%3$s 存在较大误差。", "CommonAmountCheckCondition_2",
                                "fi-er-business", new Object[0]), idx + 1,
                                StringUtils.joinWith(null, currencySign, stripTrailingZeros(receiveAmount)), StringUtils.joinWith(null, currencySign, stripTrailingZeros(realReceviceAmount)));
                    }
                }
            }
            return null;
        };
    }


    /**
     * The integration check runs once, when the constant is initialized, so later changes to
     * integration settings do not affect it.
     */
    private static Function<DynamicObject, String> payOrNotAmtValidator() {
        // 集成EAS、星空云时不进行校验
        if (IscHelper.isIntegratedWithEAS() || IscHelper.isIntegratedWithXK()) {
            return null;
        }
        return dataEntity -> {
            String entityName = dataEntity.getDataEntityType().getName();
            BillHeadFields billHeadInstance = FieldNameHelper.getBillHeadInstance(entityName);
            // 付款申请单不做此校验
            if (ErEntityTypeUtils.isApplyPayBill(entityName)) {
                return null;
            }
            if (billHeadInstance != null) {
                BigDecimal notPayAmount = dataEntity.getBigDecimal("notpayamount");
                BigDecimal payAmount = dataEntity.getBigDecimal(billHeadInstance.payedAmtFiled);
                BigDecimal encashAmount = dataEntity.getBigDecimal(billHeadInstance.encashAmtField);
                // Cash must equal paid plus unpaid exactly, with no tolerance: cash 100, paid 40
                // and unpaid 60 pass, while unpaid 59.99 fails.
                if (encashAmount.subtract(payAmount.add(notPayAmount)).compareTo(BigDecimal.ZERO) != 0) {
                    return ResManager.loadKDString("单头未付金额加已付金额不等于付现金额。", "CommonAmountCheckCondition_3", "fi-er-formplugin", new Object[0]);
                }
            }
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            IDataEntityProperty accountEntryProp = properties.get("accountentry");
            // The row check runs even when the header mapping is null, as long as the type
            // declares accountentry.
            if (accountEntryProp != null) {
                // 收款信息分录行: 未付金额 + 已付金额 = 收款金额
                DynamicObjectCollection accEntry = dataEntity.getDynamicObjectCollection("accountentry");
                // The loop starts at the collection's start row index rather than 0, and the
                // reported row number is that index plus one.
                for (int index = accEntry.getStartRowIndex(); index < accEntry.size(); index++) {
                    DynamicObject row = accEntry.get(index);
                    BigDecimal receiveAmount = row.getBigDecimal("receiveamount");
                    BigDecimal payAmount = row.getBigDecimal("accpayedamount");
                    BigDecimal notPayAmount = row.getBigDecimal("accnotpayamount");
                    if (receiveAmount.subtract(payAmount.add(notPayAmount)).compareTo(BigDecimal.ZERO) != 0) {
                        String currencySign = dataEntity.getDynamicObject("currency").getString("sign");
                        return String.format(ResManager.loadKDString("收款信息分录第%1$s行，未付金额本位币%2$s与已付金额本位币%3$s之和，不等于收款金额本位币%4$s。", "CommonAmountCheckCondition_4",
                                "fi-er-business", new Object[0]), index + 1,
                                StringUtils.joinWith(null, currencySign, stripTrailingZeros(notPayAmount)), StringUtils.joinWith(null, currencySign, stripTrailingZeros(payAmount)), StringUtils.joinWith(null, currencySign, stripTrailingZeros(receiveAmount)));
                    }
                }
            }
            return null;
        };
    }


    /**
     * Compares the header approved amount with the service's entry total, then hands off to the
     * bill-specific class. The integration check runs once, when the constant is initialized, like
     * the paid/unpaid validator.
     */
    private static Function<DynamicObject, String> sumOfEntryAndHeadAmtValidator() {
        // 集成EAS、星空云时不进行校验
        if (IscHelper.isIntegratedWithEAS() || IscHelper.isIntegratedWithXK()) {
            return null;
        }
        return dataEntity -> {
            IBillAmountService service = BillAmountServiceFacade.getService(dataEntity.getDataEntityType().getName());
            if (service != null) {
                // 如果存在核定金额，核定金额（本位币）=sum(分录核定金额)
                DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
                // Runs only for types that declare approveamount. Other types go straight to the
                // bill-specific checks.
                if (properties.get("approveamount") != null) {
                    BigDecimal sumApproveAmountOfEntry = service.calcCurrApproveAmount(dataEntity);
                    BigDecimal headApproveAmount = dataEntity.getBigDecimal("approveamount");
                    if (sumApproveAmountOfEntry.compareTo(headApproveAmount) != 0) {
                        return String.format(ResManager.loadKDString("[费用明细/借款明细/差旅明细]分录核定金额汇总%1$s与单头核定金额%2$s不相等。",
                                "CommonAmountCheckCondition_5", "fi-er-business", new Object[0]), stripTrailingZeros(sumApproveAmountOfEntry), stripTrailingZeros(headApproveAmount));
                    }
                }
                // 业务模块差异化的校验在各模块的校验类中
                if (service instanceof ILoanBillAmountService) {
                    return new BizAmountCheckCondition.LoanBizAmountCheck<>().sumOfEntryAndHeadValidator(dataEntity, (ILoanBillAmountService) service);
                }
                if (service instanceof IReimurseBillAmountSevice) {
                    return new BizAmountCheckCondition.ReimBurseBizAmountCheck<>().sumOfEntryAndHeadValidator(dataEntity, (IReimurseBillAmountSevice) service);
                }
            }
            return null;
        };
    }

    /**
     * Checks local approved amounts on expense rows. Trip bills are checked trip by trip on each
     * trip row's nested entries, and other bills on the bill's own entry. Precision comes from the
     * currency field named in the entry mapping.
     */
    private static Function<DynamicObject, String> reCalcEntryCurApproveAmtValidator() {
        return dataEntity -> {
            // 单据的费用分录字段
            ExpenseEntryFields expenseEntryFields = FieldNameHelper.getExpenseEntryFields(dataEntity.getDataEntityType().getName());
            String msg = null;
            if (expenseEntryFields != null) {
                int currencyPrecision = AmountUtils.getCurrencyPrecision(dataEntity, expenseEntryFields.currencyKey);
                if (expenseEntryFields.isTripExpenseEntry()) {
                    // 差旅单 billkind 为 0 时为卡片形态
                    DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection("tripentry");
                    // Only in card view is the message prefixed with the trip entry's display name
                    // and the 1-based trip number. Otherwise the row message is returned
                    // unchanged.
                    boolean isCardView = "0".equals(dataEntity.getString("billkind"));
                    // Uses the zh_CN display name regardless of the user's locale.
                    String entryName = tripEntries.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN();
                    for (int index = 0; index < tripEntries.size(); index++) {
                        // 逐个行程校验其费用分录
                        msg = reCalcEntryCurApproveAmt(tripEntries.get(index), expenseEntryFields, currencyPrecision);
                        if (msg != null) {
                            if (isCardView) {
                                msg = ResManager.loadKDString(String.format("%1$s第%2$s个行程中", entryName, index + 1),
                                        "CommonAmountCheckCondition_9", "fi-er-business", new Object[0]) + msg;
                            }
                            return msg;
                        }
                    }
                } else {
                    // 单据费用明细分录和借款明细分录
                    msg = reCalcEntryCurApproveAmt(dataEntity, expenseEntryFields, currencyPrecision);
                }
            }
            // Null when the type has no expense entry mapping, when no row is off, or when a trip
            // bill has no trip rows.
            return msg;
        };
    }

    /**
     * Scans the entry named by entryKey on the given object, either the bill or one trip row, and
     * returns a message for the first row whose recomputed local approved amount is off.
     */
    private static String reCalcEntryCurApproveAmt(DynamicObject dynamicObject, ExpenseEntryFields expenseEntryFields, int precision) {
        DynamicObjectCollection entryEntries = dynamicObject.getDynamicObjectCollection(expenseEntryFields.entryKey);
        // 分录显示名称
        String localeValue = entryEntries.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN();
        for (int index = 0; index < entryEntries.size(); index++) {
            DynamicObject row = entryEntries.get(index);
            BigDecimal oriApproveAmt = row.getBigDecimal(expenseEntryFields.oriApproveAmtKey);
            BigDecimal curApproveAmt = row.getBigDecimal(expenseEntryFields.curApproveAmtKey);
            BigDecimal exchangeRate = row.getBigDecimal(expenseEntryFields.entryExchangerateKey);
            String quoteType = row.getString(expenseEntryFields.quoteType);
            BigDecimal recalcurAppAmount = AmountUtils.getCurrencyAmount(oriApproveAmt, exchangeRate, precision, quoteType);
            // 实际计算核定金额 与 核定金额 误差大于 0.1, 提示
            if (recalcurAppAmount.subtract(curApproveAmt).abs().compareTo(new BigDecimal("0.1")) > 0) {
                return ResManager.loadKDString(String.format("第%1$s行%2$s重算的核定金额（本位币）与分录存储核定金额（本位币）的值存在差异，数据可能发生错误。" +
                        "【核定金额：%3$s,汇率：%4$s,换算方式：%5$s,重算后的核定金额（本位币）：%6$s。 " +
                        "核定金额（本位币）：%7$s】",
                        index + 1, localeValue, stripTrailingZeros(oriApproveAmt), stripTrailingZeros(exchangeRate), quoteType, stripTrailingZeros(recalcurAppAmount), stripTrailingZeros(curApproveAmt)), "CommonAmountCheckCondition_10", "fi-er-business", new Object[0]);
            }
        }
        return null;
    }


}
