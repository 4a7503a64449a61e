/*
 * Keeps the amount fields of expense bills in step as users edit them. It spreads reimbursement
 * amounts over loan-clearing rows and works out the amount still to be paid. It then pushes that
 * amount into the receiving-account entry and refreshes currency, exchange rate, tax and subtotal
 * fields on trip tabs and their detail rows. All logic works on a shared IDataModel, reading and
 * writing fields by key; bulk writes are wrapped in beginInit/endInit (init mode, which sets
 * values without the usual field-change linkage) and are followed by updateView so the client
 * shows them. A typical chain is loanClearEntryChange, then refreshPayAmount (which uses
 * calculatePayAmount), then refreshReceiveAmount and setReciveAmount. Trip detail rows are
 * recalculated one by one and then summed up into their tab and the bill header.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.MobileBillView;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.log.LogUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.field.writeoffmoney.TripReimburseWriteOffFields;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 数据联动工具类
 */
public class AmountChangeUtil {
    /**
     * Shared logger for loop-boundary markers, exchange-rate tracing and the counters printed by
     * printInVokeCount.
     */
    private static final Log logger = LogFactory.getLog(AmountChangeUtil.class);

    /**
     * Has an empty body, so calling it changes nothing in any model.
     */
    public void entryChange() {
    }

    /**
     * Has an empty body like entryChange; it reads and writes no fields.
     */
    public void tripEntryChange() {
    }

    /***
     * 当用户在还款明细中编辑或选择金额发生变化时的处理的金额联动
     *
     * @param view   单据视图对象
     * @param model  数据模型对象
     * @param wtType 核销方式类型
     */
    public static void loanClearEntryChange(IFormView view, IDataModel model, String wtType) {
        // The write-off type picks the allocation: "1" spreads per currency on original amounts
        // and "2" spreads the base-currency total. Any other value leaves the clearing rows
        // untouched, and a null wtType throws because equals is called on it.
        if (wtType.equals("1")) {
            changeOffMoneyByOriCurrcy(view, model);
        } else if (wtType.equals("2")) {
            changeOffMoneyByStandardCurrcy(view, model);
        }
    }

    /**
     * 当核销方式为本位币核销时，依次对还款明细中的金额进行累计核销处理
     * <p> 即按照还款明细的顺序，为实际核销金额进行赋值，该值从报销总金额中
     * 优先核销一部分
     *
     * @param view
     * @param model
     */
    private static void changeOffMoneyByStandardCurrcy(IFormView view, IDataModel model) {
        // Field keys are resolved from the view, so the same allocation serves bill types whose
        // loan-clearing entries use different field names.
        BillsFieldNameMappingUtils fieldNames = BillsFieldNameMappingUtils.loanClearEntryCheck(view);
        String loanClearKey = fieldNames.loanClearKey;
        String checkAmtOriKey = fieldNames.checkAmtOriKey;
        String checkAmtKey = fieldNames.checkAmtKey;
        String loanBalanceOriAmtkey = fieldNames.loanBalanceOriAmtkey;
        String loanBalanceAmtkey = fieldNames.loanBalanceAmtkey;

        // 当该值需要扣除当月日常费用
        BigDecimal approveReimburseAmount = (BigDecimal) model.getValue("approveamount");
        // Month-settled amount is taken off before allocation; a null in either header field makes
        // the subtraction below throw.
        BigDecimal monthsettleamount = (BigDecimal) model.getValue("monthsettleamount");

        // Remaining budget to spread over loan rows, e.g. approved 1000 minus month-settled 200
        // leaves 800.
        approveReimburseAmount = approveReimburseAmount.subtract(monthsettleamount);

        // Rows are cleared in display order, so earlier loan rows are cleared in full before later
        // ones get anything.
        DynamicObjectCollection loanClearEntrys = model.getEntryEntity(loanClearKey);
        for (int i = 0; i < loanClearEntrys.size(); i++) {
            DynamicObject loanClearEntry = loanClearEntrys.get(i);
            // Once the budget reaches zero, every later row gets a cleared amount of zero, which
            // also clears stale values from earlier edits.
            if (approveReimburseAmount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal clearLoanAmount = loanClearEntry.getBigDecimal(loanBalanceAmtkey);

                // Clears the smaller of balance and budget. With budget 800 and balances 500, 400,
                // 100: row one gets 500 (300 left), row two gets 300 (budget goes to 0), row three
                // gets 0.
                if (clearLoanAmount.compareTo(approveReimburseAmount) > 0) {
                    // 借款余额大于剩余报销金额时，按剩余报销金额核销
                    model.setValue(checkAmtKey, approveReimburseAmount, i);
                } else {
                    model.setValue(checkAmtKey, clearLoanAmount, i);

                }

                // The full balance is subtracted even when only the remaining budget was written,
                // so the budget can go negative; the clamp below resets it to zero.
                approveReimburseAmount = approveReimburseAmount.subtract(clearLoanAmount);

                // Clamping keeps the budget non-negative so the next row drops into the zero
                // branch rather than getting a negative cleared amount.
                if (approveReimburseAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    approveReimburseAmount = BigDecimal.ZERO;
                }

            } else {
                // Reached when the budget was already zero before this row.
                model.setValue(checkAmtKey, BigDecimal.ZERO, i);
            }

            // 实际核销金额变化时，实际核销原币也同步变化
            BigDecimal loanClearAmount = loanClearEntry.getBigDecimal(checkAmtKey);
            // A fully cleared row copies its original-currency balance as is, so no rounding drift
            // comes from converting back through the rate.
            if (loanClearAmount.compareTo(loanClearEntry.getBigDecimal(loanBalanceAmtkey)) == 0) {
                model.setValue(checkAmtOriKey, loanClearEntry.getBigDecimal(loanBalanceOriAmtkey), i);
            } else {
                // A partly cleared row converts the base amount back to original currency with the
                // row's own loan rate.
                BigDecimal loanClearExchageRate = loanClearEntry.getBigDecimal("loanexchangerate");

                // A missing or zero rate is treated as 1 so the division below cannot fail; the
                // original amount then equals the base amount.
                if (loanClearExchageRate == null || loanClearExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                    loanClearExchageRate = BigDecimal.ONE;
                }

                // Rounding uses the decimal places of the original-amount field on this row, not
                // the bill currency.
                int precision = AmountUtils.getAmountFieldPrecision(loanClearEntry, checkAmtOriKey);
                // Without a loanentryquotetype property on the model, quote type "0" is assumed
                // for every row.
                String quoteType = model.getProperty("loanentryquotetype") == null ? "0"
                        : (String) loanClearEntry.get("loanentryquotetype");
                BigDecimal loanamount;
                // Quote "0" means base = original × rate, so original = base ÷ rate; e.g. 300 at
                // rate 7.0, two decimals, gives 42.86. Other quote types multiply instead.
                if ("0".equals(quoteType)) {
                    loanamount = loanClearAmount.divide(loanClearExchageRate, precision, RoundingMode.HALF_UP);
                } else {
                    loanamount = loanClearAmount.multiply(loanClearExchageRate).setScale(precision,
                            RoundingMode.HALF_UP);
                }

                // Written in init mode so setting the original amount does not trigger linkage
                // that would recompute the base amount just written; updateView then shows the
                // value on the client.
                model.beginInit();
                model.setValue(checkAmtOriKey, loanamount, i);
                model.endInit();
                view.updateView(checkAmtOriKey, i);
            }
        }
    }

    /**
     * 当核销方式为原币核销时，依次对还款明细中的金额进行累计核销处理
     * <p> 即按照还款明细的顺序，为实际核销原币金额进行赋值，该值从报销金额（多币种）中
     * 优先核销一部分(同币种核销)
     *
     * @param view
     * @param model
     */
    private static void changeOffMoneyByOriCurrcy(IFormView view, IDataModel model) {
        // Original-currency allocation: each expense currency's approved total is used up against
        // loan rows of the same currency, in row order.
        BillsFieldNameMappingUtils fieldNames = BillsFieldNameMappingUtils.loanClearEntryCheck(view);
        String entryKey = fieldNames.entryKey;
        String loanClearKey = fieldNames.loanClearKey;
        String loanClearCurrencyKey = fieldNames.loanClearCurrencyKey;
        String checkAmtOriKey = fieldNames.checkAmtOriKey;
        String loanBalanceOriAmtkey = fieldNames.loanBalanceOriAmtkey;

        // Expense rows and loan-clearing rows are read live from the model, so the allocation sees
        // the user's latest edits.
        DynamicObjectCollection entrys = model.getEntryEntity(entryKey);
        DynamicObjectCollection loanClearEntrys = model.getEntryEntity(loanClearKey);
        // Totals of approved original amounts keyed by currency id as a string; values in this map
        // are reduced in place as loan rows use them up.
        Map<String, BigDecimal> expcurApproveAmountMap = AmountUtils.groupByCurrency(entrys, "entryentity",
                "entrycurrency", "orientryappamount");
        // One pass per expense currency; each pass scans every loan row but writes only rows whose
        // currency matches, or rows whose currency no expense row uses.
        for (Map.Entry<String, BigDecimal> entry : expcurApproveAmountMap.entrySet()) {

            // With no loan rows there is nothing to allocate.
            if (loanClearEntrys.size() > 0) {
                DynamicObject loanClearEntry = loanClearEntrys.get(0);
                String loanClearCurrencyId = null;
                // The currency id stays null when the row, its currency or its key is missing; a
                // null id never equals a map key, so such a row is never allocated.
                if (loanClearEntry != null && loanClearEntry.get(loanClearCurrencyKey) != null
                        && ((DynamicObject) loanClearEntry.get(loanClearCurrencyKey)).getPkValue() != null) {
                    loanClearCurrencyId = ((DynamicObject) loanClearEntry.get(loanClearCurrencyKey)).getPkValue()
                            .toString();
                }
                // A single loan row is handled by index 0 directly; the multi-row branch below
                // does the same work row by row.
                if (loanClearEntrys.size() == 1) {
                    // Same currency: clears the smaller of remaining total and balance. E.g. USD
                    // total 150 with balance 100 clears 100 and leaves 50 in the map for later
                    // rows.
                    if (entry.getKey().equals(loanClearCurrencyId)) {
                        if (entry.getValue().compareTo(loanClearEntry.getBigDecimal(loanBalanceOriAmtkey)) > 0) {
                            model.setValue(checkAmtOriKey, loanClearEntry.getBigDecimal(loanBalanceOriAmtkey), 0);
                            entry.setValue(entry.getValue().subtract(loanClearEntry.getBigDecimal(loanBalanceOriAmtkey)));
                        } else {
                            // The remaining total covers only part of the balance, so all of it is
                            // cleared and the currency's total drops to zero.
                            model.setValue(checkAmtOriKey, entry.getValue(), 0);
                            entry.setValue(BigDecimal.ZERO);
                        }
                    } else {
                        // A different currency is zeroed only when no expense row uses it; if some
                        // expense currency matches, that currency's pass sets the row.
                        if (!expcurApproveAmountMap.containsKey(loanClearCurrencyId)) {
                            model.setValue(checkAmtOriKey, BigDecimal.ZERO, 0);
                        }
                    }
                }

                // Loan rows are consumed in order, so two USD rows with balances 100 and 100
                // against a USD total of 150 get 100 and 50.
                if (loanClearEntrys.size() > 1) {
                    for (int rowIndex = 0; rowIndex < loanClearEntrys.size(); rowIndex++) {
                        String loanEntryCurrency = null;
                        if (loanClearEntrys.get(rowIndex) != null
                                && loanClearEntrys.get(rowIndex).getDynamicObject(loanClearCurrencyKey) != null
                                && loanClearEntrys.get(rowIndex).getDynamicObject(loanClearCurrencyKey).getPkValue() != null) {
                            loanEntryCurrency = loanClearEntrys.get(rowIndex).getDynamicObject(loanClearCurrencyKey)
                                    .getPkValue().toString();
                        }
                        DynamicObject loanEntry = loanClearEntrys.get(rowIndex);
                        // Rows whose currency matches a different expense currency are left as
                        // they are in this pass.
                        if (entry.getKey().equals(loanEntryCurrency)) {
                            if (entry.getValue().compareTo(loanEntry.getBigDecimal(loanBalanceOriAmtkey)) > 0) {
                                model.setValue(checkAmtOriKey, loanEntry.getBigDecimal(loanBalanceOriAmtkey), rowIndex);
                                entry.setValue(entry.getValue().subtract(loanEntry.getBigDecimal(loanBalanceOriAmtkey)));
                            } else {
                                model.setValue(checkAmtOriKey, entry.getValue(), rowIndex);
                                entry.setValue(BigDecimal.ZERO);
                            }
                        } else {
                            // Loan rows in currencies that no expense row uses get zero.
                            if (!expcurApproveAmountMap.containsKey(loanEntryCurrency)) {
                                model.setValue(checkAmtOriKey, BigDecimal.ZERO, rowIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 支付金额刷新处理逻辑
     *
     * @param view
     * @param model
     * @param sWriteOffType
     */
    public static AmountObject refreshPayAmount(IFormView view, IDataModel model, String sWriteOffType) {
        // Works on the full data entity so calculatePayAmount can read both entries and header
        // fields.
        DynamicObject dataEntity = model.getDataEntity(true);

        // The default amount to pay comes from the entries; an extension service may override it
        // below.
        BigDecimal payAmount = calculatePayAmount(dataEntity, sWriteOffType);

        // The extension point gets the model, the write-off type, a zero and the computed amount.
        // A null result or the string "-1" means no override.
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.payamountCalc", "payamountCalc", new Object[]{model, sWriteOffType, BigDecimal.ZERO, payAmount},
                new Class[]{BillModel.class, String.class, BigDecimal.class, BigDecimal.class});
        // The key of the header field that shows the amount still to be paid comes from the trip
        // write-off field mapping.
        String encashAmtKey = TripReimburseWriteOffFields.getInstance().encashAmtKey;
        if (invokeExtService != null && !"-1".equals(invokeExtService)) {
            AmountObject extResult = (AmountObject) invokeExtService;
            // The override's current amount is floored at zero before it is shown; the override
            // object itself is returned unchanged.
            model.setValue(encashAmtKey, extResult.getCurrAmount().max(BigDecimal.ZERO));
            return extResult;
        } else {
            // Negative results, e.g. when loan clearing is larger than the reimbursement, are
            // shown as zero.
            model.setValue(encashAmtKey, payAmount.max(BigDecimal.ZERO));
            // The returned object is built from zero and the floored amount, so callers never see
            // a negative value from the default path.
            return new AmountObject(BigDecimal.ZERO, payAmount.max(BigDecimal.ZERO));
        }

    }

    /**
     * 计算待支付金额
     *
     * @param dataEntity
     * @param sWriteOffType
     */
    public static BigDecimal calculatePayAmount(DynamicObject dataEntity, String sWriteOffType) {
        // Field keys come from the trip write-off mapping; approveAmtKey is replaced below in the
        // original-currency branch.
        String entryKey = TripReimburseWriteOffFields.getInstance().entryKey;
        String loanClearKey = TripReimburseWriteOffFields.getInstance().loanClearKey;
        String loanClearCurrencyKey = TripReimburseWriteOffFields.getInstance().loanClearCurrencyKey;
        String approveAmtKey = TripReimburseWriteOffFields.getInstance().approveAmtKey;

        String checkAmtOriKey = TripReimburseWriteOffFields.getInstance().checkAmtOriKey;
        String checkAmtKey = TripReimburseWriteOffFields.getInstance().checkAmtKey;

        // The month-settled deduction is zero unless the bill type defines the field, so bills
        // without it do not fail on the read.
        BigDecimal monthsettleamount = BigDecimal.ZERO;
        // 单据存在当月月结金额字段时才扣除
        if (dataEntity.getDataEntityType().getProperties().get("monthsettleamount") != null) {
            monthsettleamount = dataEntity.getBigDecimal("monthsettleamount");
        }

        BigDecimal payAmount;
        // Write-off type "1" nets amounts per currency in original currency before converting; any
        // other type nets base-currency totals.
        if (sWriteOffType.equals("1")) {
            // 原币核销：同币种的费用明细原币金额先扣减还款明细的核销原币金额，再折算本位币

            String approveAmtOriKey = "orientryappamount";
            // The trip detail row's approved base-amount key replaces the mapped header key for
            // the grouping call.
            approveAmtKey = "entryappamount";
            String entryCurrencyKey = "entrycurrency";
            String entryExchangerateKey = "exchangerate";
            String entryQuoteTypeKey = "detailquotetype";

            // Groups detail rows by currency into one AmountObject each, holding the original and
            // base totals plus the rate and quote type used to convert them.
            Map<String, AmountObject> expeCurrcyAmount = AmountUtils.groupByCurrencyToObject(
                    dataEntity.getDynamicObjectCollection(entryKey),
                    "entryentity", approveAmtOriKey, approveAmtKey, entryCurrencyKey, entryExchangerateKey,
                    entryQuoteTypeKey);
            // Cleared original amounts summed per loan-row currency.
            Map<String, BigDecimal> loanClearCurrencyAmount = AmountUtils
                    .groupByCurrency(dataEntity.getDynamicObjectCollection(loanClearKey),
                            loanClearCurrencyKey, checkAmtOriKey);

            logger.info("开始循环");
            // For each currency present on both sides, the cleared amount is taken from the
            // expense original total, e.g. USD 150 minus USD 100 cleared leaves 50.
            for (Map.Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
                for (Map.Entry<String, BigDecimal> loanClearCurrencyEnrty : loanClearCurrencyAmount.entrySet()) {
                    if (expeEntry.getKey().equals(loanClearCurrencyEnrty.getKey())) {
                        AmountObject amount = expeEntry.getValue();
                        amount.setOrgiAmount(amount.getOrgiAmount().subtract(loanClearCurrencyEnrty.getValue()));
                        expeEntry.setValue(amount);
                    }
                }
            }
            logger.info("结束循环");

            // One or no expense currency and nothing cleared: the stored base amounts are summed,
            // minus month-settled.
            if (expeCurrcyAmount.size() <= 1 && loanClearCurrencyAmount.size() == 0) {
                payAmount = expeCurrcyAmount.entrySet().stream().map(v -> v.getValue().getCurrAmount())
                        .reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO).subtract(monthsettleamount);
            }

            // 还款明细为空时，取费用明细本位币金额合计
            else if (loanClearCurrencyAmount.isEmpty()) {
                // Nothing cleared but several currencies: base totals are still used, since no
                // original amount was reduced above.
                payAmount = expeCurrcyAmount.entrySet().stream().map(v -> v.getValue().getCurrAmount())
                        .reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO).subtract(monthsettleamount);
            } else if (expeCurrcyAmount.size() == 1 && loanClearCurrencyAmount.size() == expeCurrcyAmount.size()
                    && loanClearCurrencyAmount.containsKey(
                    ErCommonUtils.getPk(dataEntity.getDynamicObjectCollection("tripentry").get(0)
                            .getDynamicObjectCollection("entryentity").get(0)
                            .getDynamicObject(entryCurrencyKey))
                            .toString())) {
                // Reached only when there is exactly one expense currency, one cleared currency,
                // and that currency matches the first detail row of the first trip tab; that row
                // must exist.
                payAmount = BigDecimal.ZERO;
                // Converted amounts are rounded to the bill currency's decimal places.
                int currencyPrecision = AmountUtils.getCurrencyPrecision(dataEntity, "currency");
                // The map has exactly one entry here, so the loop assigns payAmount once rather
                // than adding up.
                for (Map.Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
                    AmountObject expeAmount = expeEntry.getValue();
                    String quoteType = expeEntry.getValue().getQuoteType();
                    BigDecimal exchangeRate = expeAmount.getExchangeRate().equals(BigDecimal.ZERO) ? BigDecimal.ONE
                            : expeAmount.getExchangeRate();
                    // Quote "0" multiplies: remaining USD 50 at rate 7.1 with two decimals gives
                    // 355.00. Other quote types divide by the rate.
                    if (StringUtils.equals("0", quoteType)) {
                        payAmount = expeAmount.getOrgiAmount().multiply(exchangeRate).setScale(currencyPrecision,
                                RoundingMode.HALF_UP);
                    } else {
                        payAmount = expeAmount.getOrgiAmount().divide(exchangeRate, currencyPrecision, RoundingMode.HALF_UP);
                    }
                }
                // Month-settled amount is taken off after conversion because it is already in base
                // currency.
                payAmount = payAmount.subtract(monthsettleamount);
            } else {
                // General case: each currency's remaining original amount is converted with its
                // own rate and quote type, then the results are summed.
                int currencyPrecision = AmountUtils.getCurrencyPrecision(dataEntity, "currency");
                // The sum falls back to zero for an empty map, so the result is then minus the
                // month-settled amount.
                payAmount = expeCurrcyAmount.entrySet().stream()
                        .map(v -> AmountUtils.getCurrencyAmount(v.getValue().getOrgiAmount(),
                                v.getValue().getExchangeRate(), currencyPrecision, v.getValue().getQuoteType()))
                        .reduce((a1, a2) -> a1.add(a2))
                        .orElse(BigDecimal.ZERO).subtract(monthsettleamount);
            }

        } else {
            // 待支付金额 = 报销单总金额 - 当月日常 - 还款明细总额
            BigDecimal entryAmount = AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection(entryKey),
                    approveAmtKey);

            // Base-currency clearing total, summed over the cleared-amount field of every loan
            // row.
            BigDecimal loanClearAmount = AmountUtils
                    .getEntryAmount(dataEntity.getDynamicObjectCollection(loanClearKey), checkAmtKey);

            // Example: entries 1000, cleared 300, month-settled 200 give 500. The result can be
            // negative; refreshPayAmount and refreshReceiveAmount deal with that.
            payAmount = entryAmount.subtract(loanClearAmount).subtract(monthsettleamount);
        }
        return payAmount;
    }

    /**
     * 收款账户分录收款金额、收款本位币金额重新赋值
     *
     * @param view
     * @param model
     * @param payAmount
     */
    public static void refreshReceiveAmount(IFormView view, IDataModel model, BigDecimal payAmount, String writeOffType) {
        // 获取是否取收款账户币种的系统参数
        String isgetaccountcurrency = "0";
        // The company parameter decides whether the receiving currency comes from the payee
        // account ("1") or follows the bill ("0"); without a company "0" is assumed.
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil
                    .isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }

        // 收款账户分录数不超过1时，同步支付金额信息
        int count = model.getEntryRowCount("accountentry");

        // A non-negative amount is synced into the account entry; a negative amount removes every
        // account row instead.
        if (payAmount.compareTo(BigDecimal.ZERO) >= 0) {
            // With two or more account rows the amounts are left to the user, since there is no
            // single row to hold the whole payment.
            if (count <= 1) {
                // The applier is only checked for presence here; PayeeServiceHelper reads the
                // defaults from the model.
                Object currentUser = model.getValue("applier");
                // 无收款账户分录时，新增一行并设置默认币种
                if (count == 0 && currentUser != null) {
                    // The blank row is created in init mode so adding it does not run the
                    // row-level linkage before defaults are set.
                    model.beginInit();
                    int index = model.createNewEntryRow("accountentry");
                    model.endInit();
                    // Wraps the new row so the default-currency helper can be given the same event
                    // arguments a user-added row would produce.
                    RowDataEntity row = new RowDataEntity(index, //
                            model.getEntryRowEntity("accountentry", index));
                    AfterAddRowEventArgs e = new AfterAddRowEventArgs(new EntryProp(), new RowDataEntity[]{row});
                    // Fills in the new row's default currency before amounts are written, so
                    // setReciveAmount converts against a known currency.
                    PayeeServiceHelper.defualtCurrencySetting(e, model, view);
                    setReciveAmount(view, model, payAmount, writeOffType);
                } else {
                    // With account currency enabled, amounts are synced only once row 0 has a
                    // currency, because the conversion needs it.
                    if ("0".equals(isgetaccountcurrency) || ("1".equals(isgetaccountcurrency)
                            && model.getValue("accountcurrency", 0) != null)) {
                        setReciveAmount(view, model, payAmount, writeOffType);
                    }
                }
            }
        } else {
            // 待支付金额小于0时，清除收款账户
            if (count > 0) {
                // Rows are deleted from last to first so deleting one does not shift the index of
                // rows not yet deleted.
                for (int i = (count - 1); i >= 0; i--) {
                    model.deleteEntryRow("accountentry", i);
                }
            }
        }
    }

    public static void setReciveAmount(IFormView view, IDataModel model, BigDecimal payAmount, String writeOffType) {
        //当没有收款账户时不需要处理
        if (model.getEntryRowCount("accountentry") == 0) {
            return;
        }
        // Only statuses "A" and "D" re-derive the receiving currency; any other status keeps the
        // row's currency and only converts the amount.
        String billstatsus = (String) model.getValue("billstatus");
        //单据状态为A或D时，根据本次核销方式类型进行处理
        if (StringUtils.equals("A", billstatsus) || StringUtils.equals("D", billstatsus)) {
            // The currency-match check runs only for daily and trip reimbursement views; other
            // bill types take the non-matching branch.
            boolean setFlag = false;
            if (BillsFieldNameMappingUtils.isDailyReimburse(view) || BillsFieldNameMappingUtils.isTripReimburse(view)) {
                setFlag = judgeReceiveCurrency(view, model, writeOffType);
            }
            //获取是否取收款账户币种的系统参数
            String isgetaccountcurrency = "0";
            // Same company-level switch as in refreshReceiveAmount, read again here because this
            // method is also called on its own.
            if (model.getValue("company") != null) {
                isgetaccountcurrency = SystemParamterUtil
                        .isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
            }

            //当符合本位币核销时，则赋本位币和原收款币种金额
            if (setFlag) {
                // Matching case: one expense currency, with no loan clearing or with original
                // write-off (see judgeReceiveCurrency).
                BillsFieldNameMappingUtils fieldNames = BillsFieldNameMappingUtils.loanClearEntryCheck(view);
                String entryCurrencyKey = fieldNames.entryCurrencyKey;
                Long entryCurrency = null;
                BigDecimal entryExchangeRate = null;
                // Trip bills collect currencies from the detail rows nested under every trip tab;
                // only a single distinct currency yields one, and its rate is looked up.
                if (BillsFieldNameMappingUtils.isTripReimburse(view)) {
                    String subEntryKey = "entryentity";
                    entryCurrencyKey = "entrycurrency";
                    Set<Long> entryCurrencyIdSet = AmountUtils.getCurrencyIdSet(model,
                            fieldNames.entryKey, entryCurrencyKey, subEntryKey);
                    if (entryCurrencyIdSet.size() == 1) {
                        entryCurrency = entryCurrencyIdSet.iterator().next();
                    }
                    entryExchangeRate = AmountUtils.getExchangeRate(model, fieldNames.entryKey,
                            "entryentity", entryCurrencyKey, entryCurrency, "exchangerate");
                }
                // With the account switch off and no currency found yet, row 0 of the expense
                // entry supplies currency and rate; with it on, the account row's own currency and
                // rate win.
                if (entryCurrency == null && "0".equals(isgetaccountcurrency)) {
                    entryCurrency = (Long) ((DynamicObject) model.getValue(entryCurrencyKey, 0)).getPkValue();
                    entryExchangeRate = (BigDecimal) model.getValue(fieldNames.entryExchangerateKey, 0);
                } else if ("1".equals(isgetaccountcurrency)) {
                    // Uses row 0's account currency, which refreshReceiveAmount checks for
                    // presence before calling here.
                    entryCurrency = (Long) ((DynamicObject) model.getValue("accountcurrency", 0)).getPkValue();
                    entryExchangeRate = (BigDecimal) model.getValue("accexchangerate", 0);
                }
                // With the switch off, the expense currency and rate are copied onto the account
                // row so receiving follows the expense currency.
                if (entryCurrency != null && "0".equals(isgetaccountcurrency)) {
                    model.setValue("accountcurrency", entryCurrency, 0);
                    model.setValue("accexchangerate", entryExchangeRate, 0);
                }
                BigDecimal receiveAmount = payAmount;
                // Written outside init so its normal linkage runs once; it is written again inside
                // init below.
                model.setValue("receiveamount", receiveAmount, 0);

                // 本位币支付时，即费用明细与当前还款明细中币种完全相同，orireceiveamount费用明细（含多币种）本次支付原币金额
                BigDecimal oriReceiveAmount = BigDecimal.ZERO;
                // Original amounts are netted directly only when expense and loan currencies line
                // up, the trip bill has no month-settled amount, the switch is off and no
                // pay-amount extension is configured.
                if (judgeReceiveOri(view, model) && !existMonth(view, model) && ("0".equals(isgetaccountcurrency)) && ErStdConfig.get("ext.service.er.payamountCalc") == null) {
                    fieldNames = BillsFieldNameMappingUtils.loanClearEntryCheck(view);
                    String entryKey = fieldNames.entryKey;
                    String approveAmtOriKey = fieldNames.approveAmtOriKey;
                    String loanClearKey = fieldNames.loanClearKey;
                    String checkAmtOriKey = fieldNames.checkAmtOriKey;
                    // Example: approved original 500 minus cleared original 200 gives 300 before
                    // proxy amounts are taken off.
                    BigDecimal loanClearOriAmount = AmountUtils.getEntryAmount(model, loanClearKey, checkAmtOriKey);
                    oriReceiveAmount = AmountUtils.getEntryAmount(model, entryKey, approveAmtOriKey)
                            .subtract(loanClearOriAmount);
                    //计算支付金额后需要减去代付的金额
                    oriReceiveAmount = dealProxyTaxWithType(model, oriReceiveAmount);
                } else if (entryCurrency != null) {
                    // 按收款账户汇率重算原币金额
                    BigDecimal accExchangerate = (BigDecimal) model.getValue("accexchangerate", 0);
                    // A zero account rate is treated as 1 so the conversion below cannot divide by
                    // zero.
                    if (BigDecimal.ZERO.compareTo(accExchangerate) == 0) {
                        accExchangerate = BigDecimal.ONE;
                    }
                    // The converted amount is rounded to the expense currency's decimal places.
                    int entryCurrencyPrecision = AmountUtils.getCurrencyPrecision(entryCurrency);
                    // Quote type defaults to "0" when the field is missing from the model or empty
                    // on the row.
                    String accQuoteType = (model.getProperty("accquotetype") == null) ? "0"
                            : ObjectUtils
                            .defaultIfNull((String) model.getValue("accquotetype", 0), "0");

                    // 获取是否所有币别汇率要素相同，若相同，则不进行计算
                    ReceiveEntryPropChange receiveentrypropchange = new ReceiveEntryPropChange(model, model);
                    // When the account's currency, quote type and rate match everywhere, the
                    // original amount is taken over directly instead of converted, which avoids
                    // rounding differences.
                    Boolean issame = receiveentrypropchange.pubAllCurrencyEleSame(
                            (DynamicObject) model.getValue("accountcurrency", 0), accQuoteType, accExchangerate);
                    if (issame) {
                        oriReceiveAmount = ReceiveEntryPropChange.directAmount(model, true);
                    } else {
                        //要素不相同时按汇率折算
                        oriReceiveAmount = AmountUtils.getOriAmount(receiveAmount, accExchangerate,
                                entryCurrencyPrecision, accQuoteType);
                    }
                }

                // Original fields are floored at zero while base fields take payAmount as is;
                // everything is written in init mode and then repainted.
                model.beginInit();
                model.setValue("orireceiveamount", oriReceiveAmount.max(BigDecimal.ZERO), 0);
                model.setValue("receiveamount", payAmount, 0);
                // 同步报销本次支付
                model.setValue("oriaccnotpayamount", oriReceiveAmount.max(BigDecimal.ZERO), 0);
                model.setValue("accnotpayamount", receiveAmount, 0);
                model.endInit();

                view.updateView("orireceiveamount", 0);
                view.updateView("receiveamount", 0);
                view.updateView("oriaccnotpayamount", 0);
            } else {
                // Non-matching case with the switch off: the row uses the bill currency at rate 1,
                // so original and base amounts are equal.
                if ("0".equals(isgetaccountcurrency)) {
                    model.setValue("accountcurrency", ErCommonUtils.getPk(model.getValue("currency")), 0);
                    model.setValue("accexchangerate", BigDecimal.ONE, 0);
                    model.setValue("receiveamount", payAmount, 0);
                    model.setValue("orireceiveamount", payAmount, 0);
                    model.setValue("oriaccnotpayamount", payAmount, 0);
                    model.setValue("accnotpayamount", payAmount, 0);
                } else {
                    // Switch on: the base fields get payAmount normally and the original fields
                    // are derived from the account row's currency and rate.
                    model.setValue("receiveamount", payAmount, 0);
                    model.setValue("accnotpayamount", payAmount, 0);
                    model.beginInit();
                    //获取精度
                    DynamicObject accountcurrency = (DynamicObject) model.getValue("accountcurrency", 0);
                    // Decimal places come from the account currency, which must be set on row 0
                    // here.
                    int precision = AmountUtils.getCurrencyPrecision(accountcurrency.getPkValue());
                    BigDecimal accexchangerate = (BigDecimal) model.getValue("accexchangerate", 0);
                    ReceiveEntryPropChange receiveentrypropchange = new ReceiveEntryPropChange(model, model);
                    String accquotetype = (String) model.getValue("accquotetype", 0);
                    // The same same-elements check as in the matching branch decides between
                    // direct amount and rate conversion.
                    Boolean issame = receiveentrypropchange.pubAllCurrencyEleSame(
                            (DynamicObject) model.getValue("accountcurrency", 0), accquotetype, accexchangerate);
                    BigDecimal reverseorirepayamount = BigDecimal.ZERO;
                    if (issame) {
                        reverseorirepayamount = ReceiveEntryPropChange.directAmount(model, true);
                    } else {
                        reverseorirepayamount = AmountUtils.getOriAmount(payAmount, accexchangerate, precision,
                                accquotetype);
                    }
                    model.setValue("orireceiveamount", reverseorirepayamount, 0);
                    model.setValue("oriaccnotpayamount", reverseorirepayamount, 0);
                    model.endInit();

                    view.updateView("orireceiveamount", 0);
                    view.updateView("oriaccnotpayamount", 0);
                }
            }
        } else {
            // 其他状态下按收款账户汇率折算原币金额
            DynamicObject accCurrency = (DynamicObject) model.getValue("accountcurrency", 0);
            // Statuses other than "A" and "D" convert with the existing account rate; nothing
            // about the row's currency changes.
            BigDecimal accExchangeRate = (BigDecimal) model.getValue("accexchangerate", 0);
            int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(accCurrency));
            String accQuoteType = (String) model.getValue("accquotetype", 0);
            // Quote "0" divides, e.g. 710 at rate 7.1 with two decimals gives 100.00; other quote
            // types multiply.
            BigDecimal receiveOriAmount = StringUtils.equals("0", accQuoteType)
                    ? payAmount.divide(accExchangeRate, amountPrecision, RoundingMode.HALF_UP)
                    : payAmount.multiply(accExchangeRate).setScale(amountPrecision, RoundingMode.HALF_UP);
            // All four amount fields are written in init mode and then repainted one by one.
            model.beginInit();
            model.setValue("receiveamount", payAmount, 0);
            model.setValue("orireceiveamount", receiveOriAmount, 0);
            model.setValue("oriaccnotpayamount", receiveOriAmount, 0);
            model.setValue("accnotpayamount", payAmount, 0);
            model.endInit();
            view.updateView("orireceiveamount", 0);
            view.updateView("oriaccnotpayamount", 0);
            view.updateView("receiveamount", 0);
            view.updateView("accnotpayamount", 0);
        }
    }

    /***
     * 获取支付币别及汇率：启用取收款账户币种时取默认收款账户的币种，否则取本位币且汇率为1
     *
     * @param model
     * @param rowIndex
     * @return
     */
    public static Map<String, Object> getCurrencyPayerAndParam(IDataModel model, int rowIndex, Long reimburserId) {
        // The map ends up with currencyId and exchangeRate, plus any other keys the
        // system-parameter rate lookup returns when the account switch is on.
        Map<String, Object> exchangeMap = new HashMap();
        //查询单据是否启用收款账户币种
        String isgetaccountcurrency = "0";
        // The account switch is read from the bill's company; without a company it stays "0".
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil
                    .isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        // Switch on: the reimburser's default payee account decides the currency; without that
        // account or its currency the bill currency is used.
        if (isgetaccountcurrency.equals("1")) {
            //取默认收款账户的收款币种
            DynamicObject account = PayeeServiceHelper.getDefaultAccount(reimburserId);
            // Without a default account or its currency, the bill currency is used.
            Long tragCurrency = ErCommonUtils.getPk(account == null || account.get("currency") == null
                    ? model.getValue("currency") : account.get("currency"));
            // The looked-up map is returned with currencyId added; a missing rate key is left for
            // callers to default.
            exchangeMap = getCurrentEntryExchangeRate(tragCurrency, model);
            exchangeMap.put("currencyId", tragCurrency);
        } else {
            // Switch off: bill currency at rate 1, with no quote type key.
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            exchangeMap.put("currencyId", currency.getPkValue());
            exchangeMap.put("exchangeRate", BigDecimal.ONE);
        }
        return exchangeMap;
    }

    /**
     * 校验是否启用取收款账户币种
     *
     * @param model
     */
    public static Map<String, Object> getCurrencyByParamentForInit(IFormView view, IDataModel model, String isgetaccountcurrency) {
        // Stays null until a payer lookup or the bill currency supplies it; a null currency yields
        // an empty map.
        Long tragCurrency = null;
        Map<String, Object> exchangeMap = new HashMap<>();
        // Bills other than prepayment and public reimbursement take the applier's default account;
        // those two types take the payer chosen on the bill.
        if (!(ErEntityTypeUtils.isPrePayBill(view.getEntityId())) && !ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            // The applier must be set here, since its key is read without a null check.
            Object currentUser = model.getValue("applier");
            //调用付款单据默认收款信息服务
            DynamicObject payer = PayeeServiceHelper.getDefaultAccount(Long.valueOf(((DynamicObject) currentUser).getPkValue().toString
                    ()));
            // With the switch on and a default account found, that account's currency is used;
            // otherwise the bill currency.
            if ("1".equals(isgetaccountcurrency) && payer != null) {
                tragCurrency = ErCommonUtils.getPk(payer.get("currency") == null ? null : payer.get("currency"));
            } else {
                tragCurrency = ErCommonUtils.getPk(model.getValue("currency"));
            }
        } else {
            // The payer type chooses how the payer's default account is found.
            String billpayertype = (String) model.getValue("billpayertype");

            DynamicObject billpayer = (DynamicObject) model.getValue("billpayerid");
            // Without a payer no lookup runs and the bill currency is used below.
            if (billpayer != null) {
                switch (billpayertype) {
                    case "bos_user":
                        // For a user payer, the first returned default account decides; a missing
                        // currency on it falls back to the bill currency.
                        List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(
                                (Long) billpayer.getPkValue(), model.getDataEntity().getPkValue(), false);
                        if (defaultAccts.size() > 0) {
                            tragCurrency = defaultAccts.get(0).get("currency") == null ?
                                    ErCommonUtils.getPk(model.getValue("currency"))
                                    :
                                    (Long) ((DynamicObject) defaultAccts.get(0).get("currency")).getPkValue();
                        }
                        break;
                    case "bd_supplier":
                    case "bd_customer":
                        // Supplier and customer payers use their default account info, again
                        // falling back to the bill currency.
                        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(billpayertype, (Long) billpayer.getPkValue());
                        if (accountInfo != null) {
                            tragCurrency = ErCommonUtils.getPk(accountInfo.getCurrency() == null ? ErCommonUtils.getPk(model.getValue("currency")) : accountInfo.getCurrency());
                        }
                        break;
                    // Other payer types do no lookup.
                    default:
                        break;
                }
            }
            // Any path that found no currency ends on the bill currency.
            if (tragCurrency == null) {
                tragCurrency = ErCommonUtils.getPk(model.getValue("currency"));
            }
        }
        // Rate and quote type are looked up for the chosen currency against the bill currency, and
        // currencyId is added to the result.
        if (tragCurrency != null) {
            exchangeMap = getCurrentEntryExchangeRate(tragCurrency, model);
            exchangeMap.put("currencyId", tragCurrency);
        }
        return exchangeMap;
    }

    /**
     * 当系统参数启用且只有一行时，根据所选汇率刷新
     *
     * @param model
     * @param exchangeMap
     */
    public static void iscurrencyChangeSetAccInfo(IDataModel model, IFormView view, Map<String, Object> exchangeMap, String isgetaccountcurrency) {
        // Acts only with the switch on, a non-empty map and exactly one account row, because every
        // write goes to row 0.
        if ("1".equals(isgetaccountcurrency) && !exchangeMap.isEmpty() && model.getEntryEntity("accountentry").size() == 1) {
            // Quote type "0" and rate 1 are used when the map lacks them, as with
            // getCurrencyPayerAndParam's switch-off result.
            String quoteType = ObjectUtils
                    .defaultIfNull((String) exchangeMap.get("quoteType"), "0");
            BigDecimal accchangeRate = ObjectUtils
                    .defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
            model.setValue("accquotetype", quoteType, 0);
            model.setValue("accexchangerate", accchangeRate, 0);
            model.setValue("accountcurrency", exchangeMap.get("currencyId"), 0);
            // Both amounts are reset after the currency change; they stay zero until a later
            // refresh fills them.
            model.setValue("orireceiveamount", BigDecimal.ZERO, 0);
            model.setValue("receiveamount", BigDecimal.ZERO, 0);
            // Repaints only the currency-related fields; the reset amounts are not repainted here.
            ErCommonUtils.updateView(view, 0, new String[]{"accexchangerate", "accountcurrency", "accquotetype"});
        }
    }

    /**
     * 判断报销单是否符合,原币支付的条件
     *
     * @param view
     * @param model
     * @return
     */
    private static boolean judgeReceiveOri(IFormView view, IDataModel model) {
        // Field keys come from the view's mapping, as in the allocation methods.
        BillsFieldNameMappingUtils fieldNames = BillsFieldNameMappingUtils.loanClearEntryCheck(view);
        String entryKey = fieldNames.entryKey;
        String loanClearKey = fieldNames.loanClearKey;
        String entryCurrencyKey = fieldNames.entryCurrencyKey;
        String loanClearCurrencyKey = fieldNames.loanClearCurrencyKey;

        // Distinct currency ids of the expense entry and the loan-clearing entry.
        Set<Long> entryCurrencyIdSet = AmountUtils.getCurrencyIdSet(model, entryKey, entryCurrencyKey);
        Set<Long> loanClearCurrencyIdSet = AmountUtils.getCurrencyIdSet(model, loanClearKey, loanClearCurrencyKey);
        // True when there is at most one expense currency and no loan row, or exactly one currency
        // on each side and it is the same one.
        if (entryCurrencyIdSet.size() <= 1 && loanClearCurrencyIdSet.size() == 0) {
            return true;
        } else {
            // Sets are compared through their text form, e.g. "[7]" against "[7]", which is enough
            // for single-element sets.
            if (entryCurrencyIdSet.size() == 1 && loanClearCurrencyIdSet.size() == 1
                    && entryCurrencyIdSet.toString().equals(loanClearCurrencyIdSet.toString())) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 判断差旅报销单中是否存在月结分摊金额
     *
     * @param view
     * @param dataModel
     * @return
     */
    private static boolean existMonth(IFormView view, IDataModel dataModel) {
        // Only trip reimbursement bills, identified by the formid field, can have a month-settled
        // amount; others return false.
        if (ErEntityTypeUtils.isTripReimburseBill((String) dataModel.getValue("formid"))) {
            BigDecimal monthsettleamount = (BigDecimal) dataModel.getValue("monthsettleamount");
            // A null or zero amount counts as none.
            if (monthsettleamount != null && monthsettleamount.compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断报销单是否符合,本位币支付的条件
     *
     * @param view
     * @param model 注意！！！：此处用了 loanClearCurrencyKey
     * @return
     */
    public static boolean judgeReceiveCurrency(IFormView view, IDataModel model, String wTypeRadio) {
        // Unlike judgeReceiveOri, trip bills read currencies from nested detail rows.
        BillsFieldNameMappingUtils fieldNames = BillsFieldNameMappingUtils.loanClearEntryCheck(view);
        String entryKey = fieldNames.entryKey;
        String loanClearKey = fieldNames.loanClearKey;
        String loanClearCurrencyKey = fieldNames.loanClearCurrencyKey;

        Set<Long> entryCurrencyIdSet;
        if (BillsFieldNameMappingUtils.isTripReimburse(view)) {
            String subEntryKey = "entryentity";
            String entryCurrencyKey = "entrycurrency";
            entryCurrencyIdSet = AmountUtils.getCurrencyIdSet(model, entryKey, entryCurrencyKey, subEntryKey);
        } else {
            String entryCurrencyKey = fieldNames.entryCurrencyKey;
            entryCurrencyIdSet = AmountUtils.getCurrencyIdSet(model, entryKey, entryCurrencyKey);
        }
        Set<Long> loanClearCurrencyIdSet = AmountUtils.getCurrencyIdSet(model, loanClearKey, loanClearCurrencyKey);

        boolean setReceiveCurrencyFlag = false;
        // One currency on each side under original write-off: true when row 0 of the loan entry
        // has the expense currency.
        if (entryCurrencyIdSet.size() == 1 && loanClearCurrencyIdSet.size() == 1
                && WriteOffTypeEnum.ORGI_WO.getValue().equals(wTypeRadio)) {
            // Bill currency is only the starting value; with one element in the set it is always
            // replaced.
            Long currencyId = ErCommonUtils.getPk(model.getValue("currency"));
            if (entryCurrencyIdSet.iterator().hasNext()) {
                currencyId = entryCurrencyIdSet.iterator().next();
            }

            DynamicObject loanClearCurrency = (DynamicObject) model.getValue(loanClearCurrencyKey, 0);
            if (loanClearCurrency != null && loanClearCurrency.getPkValue() != null) {
                if (StringUtils.equalsIgnoreCase(String.valueOf(currencyId),
                        loanClearCurrency.getPkValue().toString())) {
                    setReceiveCurrencyFlag = true;
                }
            }
        }

        // Taken together, the result is true exactly when there is one expense currency and either
        // no loan-row currency or original write-off (ORGI_WO).
        if ((entryCurrencyIdSet.size() == 1 && loanClearCurrencyIdSet.size() == 0)
                || (entryCurrencyIdSet.size() == 1 && WriteOffTypeEnum.ORGI_WO.getValue().equals(wTypeRadio))) {
            setReceiveCurrencyFlag = true;
        }
        return setReceiveCurrencyFlag;
    }

    /**
     * 待支付金额显示标签控件数值
     *
     * @param model
     * @param encashamountlabel
     */
    public static void showPayAmountLable(IDataModel model, Label encashamountlabel, String payAmountKey) {
        // The field to show is chosen by the caller, so one method serves the different pay-amount
        // fields.
        BigDecimal payAmount = (BigDecimal) model.getValue(payAmountKey);
        String currencySign = "";
        // Decimal places default to the bill currency's and are replaced by that currency's
        // amtprecision when the currency object is present.
        int amountPrecition = AmountUtils.getCurrencyPrecision(model, "currency");

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision"); // 精度
            // Rounding happens only when a currency is set; otherwise the stored value is
            // formatted as is.
            payAmount = payAmount.setScale(amountPrecition, RoundingMode.HALF_UP);
        }

        // Formatting follows the current user's number settings with the currency sign.
        String formatMoneyByUser = AmountUtils.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()),
                currencySign, amountPrecition, payAmount);

        // A null label is allowed; the text is then computed but not shown.
        if (encashamountlabel != null) {
            encashamountlabel.setText(formatMoneyByUser);
        }
    }

    /**
     * 根据传入分录页签币种刷新汇率
     *
     * @param model
     * @param view
     * @param rowIndex
     * @param entryCurrency
     * @return
     * @deprecated 请使用 {@link #refreshEnrtyExchangeRate(IDataModel, IFormView, DynamicObject)}
     */
    @Deprecated
    public static BigDecimal refreshEnrtyExchangeRate(IDataModel model, IFormView view, int rowIndex,
                                                      DynamicObject entryCurrency) {
        // Rate 1 is returned whenever entry currency, bill currency or company is missing.
        BigDecimal exchangeRate = BigDecimal.ONE;

        // 单据本位币为空时提示
        if (model.getValue("currency") == null) {
            // Shows an error notice but carries on, so callers still get rate 1.
            view.showErrorNotification(
                    ResManager.loadKDString("请联系管理员设置本位币", "AmountChangeUtil_1", "fi-er-business", new Object[0]));
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");

        if (entryCurrency != null) {
            if (currency != null) {

                if (company != null) {
                    // 源币种为分录币种
                    Long srcCurrencyId = (Long) entryCurrency.getPkValue();
                    Long targetCurrencyId = (Long) currency.getPkValue(); // 目标货币为当前单据默认币种
                    // The rate converts the entry currency into the bill currency under the
                    // company and cost company's rate settings; a missing rate becomes 1.
                    Map<String, Object> exchangeRateFromSysParams = CommonServiceHelper.getExchangeRateFromSysParams(
                            company, costCompany, srcCurrencyId, targetCurrencyId, model);
                    exchangeRate = ObjectUtils
                            .defaultIfNull((BigDecimal) exchangeRateFromSysParams.get("exchangeRate"), BigDecimal.ONE);
                }
            }
        }
        return exchangeRate;
    }

    /**
     * 根据传入分录页签币种刷新汇率
     *
     * @param model
     * @param view
     * @param entryCurrency
     * @return
     */
    public static Map<String, Object> refreshEnrtyExchangeRate(IDataModel model, IFormView view,
                                                               DynamicObject entryCurrency) {
        // 单据本位币为空时提示
        if (model.getValue("currency") == null) {
            // Same notice as the older overload, again without stopping.
            view.showErrorNotification(
                    ResManager.loadKDString("请联系管理员设置本位币", "AmountChangeUtil_1", "fi-er-business", new Object[0]));
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        // All three of entry currency, bill currency and company must be present for a lookup.
        if (entryCurrency != null && currency != null && company != null) {
            // 源币种为分录币种
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue(); // 目标货币为当前单据默认币种
            // Returns the full lookup map (rate and, as other callers use it, quote type) instead
            // of just the rate, unlike the older overload.
            return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany,
                    srcCurrencyId, targetCurrencyId, model);
        }
        // An empty map means no lookup was possible; callers have to supply defaults.
        return new HashMap<>(2);
    }

    /**
     * 根据原币金额与汇率刷新本位币金额
     *
     * @param model
     * @param entryField
     * @param oriAmountField
     * @param amountField
     * @param exchangeRateField
     * @param rowIndex
     */
    public static void refreshEntryAmount(IDataModel model, String entryField, String oriAmountField, String amountField,
                                          String exchangeRateField, int rowIndex) {
        // -1 means no row is selected, so row 0 is used.
        if (rowIndex == -1) {
            rowIndex = 0;
        }

        int rowNum = model.getEntryRowCount(entryField);
        // Returns without writing when the entry has no rows.
        if (rowNum == 0) {
            return;
        }

        BigDecimal oriAmount = (BigDecimal) model.getValue(oriAmountField, rowIndex);
        BigDecimal exchangeRate = (BigDecimal) model.getValue(exchangeRateField, rowIndex);

        // A missing rate is treated as 1, making the base amount equal the original amount.
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }

        // Always multiplies, whatever the quote type, and rounds HALF_DOWN to the bill currency's
        // decimal places; e.g. 10.005 × 1 gives 10.00.
        BigDecimal amount = oriAmount.multiply(exchangeRate)
                .setScale(AmountUtils.getCurrencyPrecision(model, "currency"), RoundingMode.HALF_DOWN);

        model.setValue(amountField, amount, rowIndex);
    }

    /**
     * 刷新申请时差旅分录的币种显示
     *
     * @param model
     * @param curTripentry
     */
    public static void refreshCurrencyShowInTripEntryAmount(IFormView view, IDataModel model, DynamicObject curTripentry) {
        // 传了参数，说明是数据联动，不是明细带出
        if (ThreadCache.exists("reimIsPushVar")) {
            // Does nothing while the thread cache holds the reimIsPushVar key for this thread.
            return;
        }

        // Currency, rate and quote type of the edited tab are copied to every tab and detail row
        // that has the same currency.
        DynamicObject currency = curTripentry.getDynamicObject("tripcurrency");
        BigDecimal exchangeRate = curTripentry.getBigDecimal("tripexchangerate");
        String tripQuoteType = ObjectUtils
                .defaultIfNull(curTripentry.getString("tripquotetype"), "0");
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        // The loop moves the selected tab to each one it updates, so the user's selection is saved
        // here and restored at the end.
        int currentTripIndex = model.getEntryCurrentRowIndex("tripentry");// 临时记录当前选中的行
        logger.info("开始循环");
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
            // 获取需要修改的币种的分录
            DynamicObject tripEntry = tripEntrys.get(tripIndex);
            // Each tab's currency is read from the model rather than from tripEntry.
            DynamicObject curCurrency = (DynamicObject) model.getValue("tripcurrency", tripIndex);

            // Tabs with no currency, or an edited tab without one, are skipped.
            if (ErCommonUtils.getPk(curCurrency) == null || ErCommonUtils.getPk(currency) == null) {
                continue;
            }
            // 如果当前行的币种和选中的币种一致，则执行更新币种的操作
            if (ErCommonUtils.getPk(curCurrency).compareTo(ErCommonUtils.getPk(currency)) == 0) {
                // 处理币种、汇率显示
                if (isReimTripEntryNotRuned(tripIndex)) {
                    // isReimTripEntryNotRuned always returns true, so every tab with a matching
                    // currency is updated.
                    model.setValue("tripcurrency", currency, tripIndex);
                    logger.info("tripexchangerate:" + exchangeRate + ";tripIndex:" + tripIndex + ";");
                    model.setValue("tripexchangerate", exchangeRate, tripIndex);
                    model.setValue("tripquotetype", tripQuoteType, tripIndex);
                }

                // Detail rows of the matching tab are then updated, using row and parent-tab
                // indexes.
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                // 切换选中的页签，如果选中页签和修改的行页签相同可能会导致修改的值不生效
                model.setEntryCurrentRowIndex("tripentry", tripIndex);
                for (int entryIndex = 0; entryIndex < entrys.size(); entryIndex++) {
                    if (isReimTripEntryEntiryNotRuned(tripIndex, entryIndex)) {
                        // Detail currency, rate and quote type are set to the edited tab's values.
                        model.setValue("entrycurrency", currency, entryIndex, tripIndex);
                        logger.info("exchangerate:" + exchangeRate + ";entryIndex:" + entryIndex + ";tripIndex:" + tripIndex);
                        model.setValue("exchangerate", exchangeRate, entryIndex, tripIndex);
                        model.setValue("detailquotetype", tripQuoteType, entryIndex, tripIndex);
                        // The currency property of the nested detail type is looked up so the grid
                        // can show the new currency's symbol and format.
                        DataEntityPropertyCollection entryProCollection = model.getDataEntity(true).getDynamicObjectCollection("tripentry").getDynamicObjectType().getProperties();
                        IDataEntityProperty entrycurrencyPro = ((SubEntryProp) entryProCollection.get("entryentity")).getDynamicCollectionItemPropertyType().getProperties()
                                .get("entrycurrency");
                        refreshCellFmt(view, "entryentity", entrycurrencyPro, currency, entryIndex);
                    }
                }
            }
        }
        logger.info("结束循环");
        printInVokeCount();
        // Restores the tab selection saved before the loop.
        model.setEntryCurrentRowIndex("tripentry", currentTripIndex);// 重置临时记录的当前选中行
    }

    /**
     * 差旅分录明细币种赋值是否处理完，仅处理主分录币种
     *
     * @param tripIndex 当前行
     * @return
     */
    private static boolean isReimTripEntryLast(int tripIndex) {
        // The thread-cached control map holds atomic counters for the next expected tab, the next
        // expected detail row and how many calls matched.
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map) ThreadCache.get("reimIsPushVar");
            AtomicInteger tripEntrysAtomic = controlMap.get("reimTripEntryIndex");
            AtomicInteger tripEntrysCountAtomic = controlMap.get("reimTripEntryInvokeCount");
            // Matches only the next expected tab, then moves the counter on, so tabs must be
            // visited in order 0, 1, 2…
            if (tripEntrysAtomic.intValue() == tripIndex) {
                tripEntrysAtomic.incrementAndGet();
                tripEntrysCountAtomic.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    /**
     * 差旅分录最后一条费用明细币种赋值是否处理完
     *
     * @param tripIndex
     * @param entryIndex
     * @return
     */
    private static boolean isReimTripEntryEntiryLast(int tripIndex, int entryIndex) {
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map) ThreadCache.get("reimIsPushVar");
            AtomicInteger tripEntrysAtomic = controlMap.get("reimTripEntryIndex");
            AtomicInteger tripEntryEntirysAtomic = controlMap.get("reimTripEntryentityIndex");
            AtomicInteger tripEntryEntirysCountAtomic = controlMap.get("reimTripEntryentityInvokeCount");
            // Matches a detail row only in the tab just consumed (tab counter minus one) and at
            // the next expected detail index.
            if (tripEntrysAtomic.intValue() - 1 == tripIndex && tripEntryEntirysAtomic.intValue() == entryIndex) {
                tripEntryEntirysAtomic.incrementAndGet();
                tripEntryEntirysCountAtomic.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    /**
     * 差旅分录明细币种赋值是否正常处理
     *
     * @param tripIndex 当前行
     * @return
     */
    private static boolean isReimTripEntryNotRuned(int tripIndex) {
        // Always returns true, so callers never skip a tab.
        return true;
    }

    /**
     * 差旅分录费用明细币种赋值是否正常处理
     *
     * @param tripIndex
     * @param entryIndex 当前费用明细索引
     * @return
     */
    private static boolean isReimTripEntryEntiryNotRuned(int tripIndex, int entryIndex) {
        // Always returns true, so callers never skip a detail row.
        return true;
    }

    private static void printInVokeCount() {
        // Logs the two call counters only when the control map is in the thread cache.
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map) ThreadCache.get("reimIsPushVar");
            AtomicInteger tripEntrysCountAtomic = controlMap.get("reimTripEntryInvokeCount");
            AtomicInteger tripEntryEntirysCountAtomic = controlMap.get("reimTripEntryentityInvokeCount");
            logger.info("tripEntryInvokeCount:" + tripEntrysCountAtomic + ";tripEntryEntiryInvokeCount:"
                    + tripEntryEntirysCountAtomic);
        }
    }

    /**
     * pc端 更新分录行的币种符号格式
     *
     * @param view
     * @param entryName            分录的标识
     * @param entrycurrencyPro     币种字段
     * @param entryCurrencyDefault 需要设置的币种
     * @param entryIndex           全局的分录行
     */
    protected static void refreshCellFmt(IFormView view, String entryName, IDataEntityProperty entrycurrencyPro,
                                         DynamicObject entryCurrencyDefault, int entryIndex) {
        // The control named by entryName must be an EntryGrid, since it is cast without a check.
        EntryGrid entryGrid = view.getControl(entryName);
        // Format info comes from the given currency so the cell can show its symbol and decimal
        // places.
        entryGrid.setFmtInfo(entrycurrencyPro, entryCurrencyDefault);
        // The column refreshed is always entrycurrency, whatever entryName is passed.
        entryGrid.updateCellFmt("entrycurrency", entryIndex);
    }

    /**
     * 差旅报销单刷新费用明细币种汇率
     *
     * @param model
     * @param curTripentry 当前修改的多个行
     * @param curEntry
     */
    public static void refreshCurrencyShowInExpenseEntryAmount(IFormView view, IDataModel model, DynamicObject curTripentry,
                                                               DynamicObject curEntry) {
        // Detail rows of the edited tab, grouped by currency below to find a rate for each
        // currency.
        DynamicObjectCollection curEntrys = curTripentry.getDynamicObjectCollection("entryentity");
        // Every tab is visited so rates can be aligned across tabs and each tab's own currency can
        // be reset.
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        logger.info("开始循环");
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
            BigDecimal exchangeRate = null;
            // Only assigned below; the tab's quote type is set from the rate lookup instead.
            String quoteType = "0";
            // 获取某一个页签的数据
            DynamicObject tripEntry = tripEntrys.get(tripIndex);
            DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
            // Unless tripCurrencyExrate.noControl is true, details with the same currency share
            // one rate across all tabs.
            if (!ErStdConfig.getBoolean("tripCurrencyExrate.noControl")) {
                // 循环所有页签，若与指定行同一币种，则取该值
                for (int entryIndex = 0; entryIndex < entrys.size(); entryIndex++) {
                    DynamicObject currency = entrys.get(entryIndex).getDynamicObject("entrycurrency");
                    // With an edited detail row, every detail in every tab with its currency gets
                    // that row's rate.
                    if (curEntry != null) {
                        DynamicObject curCurrency = curEntry.getDynamicObject("entrycurrency");
                        exchangeRate = curEntry.getBigDecimal("exchangerate");
                        quoteType = ObjectUtils
                                .defaultIfNull(curEntry.getString("detailquotetype"), "0");
                        if (ErCommonUtils.getPk(currency) != null && ErCommonUtils.getPk(curCurrency) != null
                                && ErCommonUtils.getPk(currency).compareTo(ErCommonUtils.getPk(curCurrency)) == 0) {
                            model.setValue("exchangerate", exchangeRate, entryIndex, tripIndex);
                        }
                    }
                    // 未指定行时，若币种在当前页签中存在，则取当前页签该币种的汇率
                    Map<Long, List<DynamicObject>> curEntryGroupCurrencyMap = curEntrys
                            .stream().collect(Collectors.groupingBy(v -> ErCommonUtils.getPk(v.getDynamicObject("entrycurrency"))));
                    // Without an edited row, a detail takes the rate of the first detail in the
                    // edited tab that has the same currency.
                    if (curEntry == null && ErCommonUtils.getPk(currency) != null
                            && curEntryGroupCurrencyMap.get(ErCommonUtils.getPk(currency)) != null) {
                        currency = entrys.get(entryIndex).getDynamicObject("entrycurrency");
                        List<DynamicObject> curEntryList = curEntryGroupCurrencyMap.get(ErCommonUtils.getPk(currency));
                        if (curEntryList != null && !curEntryList.isEmpty()) {
                            exchangeRate = curEntryList.get(0).getBigDecimal("exchangerate");
                            quoteType = ObjectUtils.defaultIfNull(
                                    curEntryList.get(0).getString("detailquotetype"), "0");
                            // Only the rate is copied; currency and quote type of the detail stay
                            // as they are.
                            model.setValue("exchangerate", exchangeRate, entryIndex, tripIndex);
                        }
                    }
                }
            }

            // 根据币种进行分组
            Map<Long, List<DynamicObject>> groupEntryCurrencyMap = entrys.stream()
                    .collect(Collectors.groupingBy(v -> ErCommonUtils.getPk(v.getDynamicObject("entrycurrency"))));
            // 若分组后大于一个币种，则取本位币，汇率为1
            if (groupEntryCurrencyMap.size() > 1) {
                // A tab with details in two or more currencies shows the bill currency at rate 1.
                model.setValue("tripexchangerate", BigDecimal.ONE, tripIndex);
                model.setValue("tripcurrency", model.getValue("currency"), tripIndex);
                model.setValue("tripquotetype", BigDecimal.ZERO, tripIndex);
            }
            // 若分组后只有一个币种，则直接取该币种及其汇率
            else if (groupEntryCurrencyMap.size() == 1) {
                // A single-currency tab shows that currency; an empty tab groups to nothing and
                // keeps its values.
                Set<Long> keySet = groupEntryCurrencyMap.keySet();
                if (keySet.iterator().hasNext()) {
                    // A currency key of 0 means no currency, so the bill currency is used.
                    Long currencyId = keySet.iterator().next() == 0 ? ErCommonUtils.getPk(model.getValue("currency"))
                            : keySet.iterator().next();
                    model.setValue("tripcurrency", currencyId, tripIndex);
                    // The tab rate is looked up afresh against the bill currency rather than
                    // copied from a detail; missing values default to rate 1 and quote "0".
                    Map<String, Object> exchangeMap = getCurrentEntryExchangeRate(currencyId, model);
                    BigDecimal tripExchangeRate = ObjectUtils
                            .defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                    String tripQuoteType = ObjectUtils
                            .defaultIfNull((String) exchangeMap.get("quoteType"), "0");
                    model.setValue("tripquotetype", tripQuoteType, tripIndex);
                    model.setValue("tripexchangerate", tripExchangeRate, tripIndex);
                }
            }

            // Repaints the tab's currency cell with the currency now on that tab.
            IDataEntityProperty entrycurrencyPro = model.getDataEntity(true)
                    .getDynamicObjectCollection("tripentry").getDynamicObjectType().getProperties()
                    .get("tripcurrency");
            refreshCellFmt(view, "tripentry", entrycurrencyPro,
                    (DynamicObject) model.getValue("tripcurrency", tripIndex), tripIndex);

        }
        logger.info("结束循环");
    }

    /**
     * 重计算差旅报销单金额字段（报销金额、报销本次支付）
     *
     * @param view
     * @param model
     */
    public static void recalcReimburseAmountField(final IFormView view, final IDataModel model,
                                                  boolean needRecalculate) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
        // A bill without a trip entry has nothing to recalculate.
        if (tripEntrys == null) {
            return;
        }
        // Saved so the selected card can be restored after the loop.
        int oldTripEntryRowIndex = model.getEntryCurrentRowIndex("tripentry");  // 临时记录当前选中的行
        logger.info("开始循环");
        for (int tripEntryRowIndex = 0; tripEntryRowIndex < tripEntrys.size(); tripEntryRowIndex++) {
            final int parentIndex = tripEntryRowIndex;
            DynamicObjectCollection entryItemEntrys = tripEntrys.get(tripEntryRowIndex)
                    .getDynamicObjectCollection("entryentity");
            // An empty tab has no detail rows to recompute, but its totals and the header still
            // need refreshing.
            if (entryItemEntrys == null || entryItemEntrys.isEmpty()) {
                updateTripEntryAndHeadAmount(view, model, tripEntryRowIndex);
                continue;
            }
            // Row list 0..n-1, so every detail row of the tab is recalculated.
            final List<Integer> entryItemRows = Stream.iterate(0, i -> i + 1).limit(entryItemEntrys.size()).collect(Collectors.toList());
            // Recalculates every row, then each row's approvetax is copied from its taxamount.
            recalcReimburseAmountField(view, model, tripEntryRowIndex, entryItemRows, needRecalculate);
            //核定税额取税额
            entryItemRows.forEach(rowIndex -> model.setValue("approvetax", model.getValue("taxamount", rowIndex, parentIndex), rowIndex, parentIndex));
        }
        logger.info("结束循环");
        // Selection is restored only when the trip entry control is a CardEntry.
        Control tripEntry = view.getControl("tripentry");
        if (tripEntry instanceof CardEntry) {
            ((CardEntry) tripEntry).selectCard(oldTripEntryRowIndex);   // 还原选中的行
        }
    }

    /**
     * 重计算差旅报销单金额字段（报销金额、报销本次支付）
     *
     * @param view
     * @param model
     * @param tripEntryRowIndex
     * @param entryItemRows
     */
    public static void recalcReimburseAmountField(final IFormView view, final IDataModel model, final int tripEntryRowIndex,
                                                  List<Integer> entryItemRows, boolean needRecalculate) {
        DynamicObject dataEntity = model.getDataEntity(true);
        int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();
        // An index outside the tabs returns before init mode starts, so nothing is written.
        if (tripEntrySize <= 0 || tripEntrySize <= tripEntryRowIndex) {
            return;
        }
        // Per-row writes happen in init mode; tripdeductibletax, repaints and roll-ups run after
        // endInit.
        model.beginInit();
        DynamicObjectCollection reimburseDetails = dataEntity
                .getDynamicObjectCollection("tripentry").get(tripEntryRowIndex)
                .getDynamicObjectCollection("entryentity");
        // Company parameter that allows editing amounts of automatically added items, which
        // overrides the invoice lock below.
        boolean isAllowEditTaxAndTaxRate = SystemParamterUtil
                .isEnableItemAmountEdit(ErCommonUtils.getPk(model.getValue("company")));
        if (!reimburseDetails.isEmpty()) {
            for (Integer i : entryItemRows) {
                DynamicObject reimburseDetail = reimburseDetails.get(i);
                BigDecimal reimburseAmountOri = reimburseDetail.getBigDecimal("orientryamount");
                BigDecimal reimburseAppAmountOri = reimburseDetail.getBigDecimal("orientryappamount");
                String settlementType = reimburseDetail.getString("settlementtype");
                // Percent becomes a fraction at four decimals, HALF_EVEN, e.g. 13 gives 0.1300.
                BigDecimal taxRate = reimburseDetail.getBigDecimal("taxRate")
                        .divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN);
                DynamicObject tripItemDO = reimburseDetail.getDynamicObject("expenseitem");
                // 税额 = (含税金额 - 机场建设费) / (1 + 税率) * 税率
                BigDecimal taxAmountOri;
                if (needRecalculate) {
                    // For items with attribute "2" and settlement type other than "2", the airport
                    // fee is excluded from the taxed base.
                    if (tripItemDO != null && StringUtils.equals(tripItemDO.getString("attribute"), "2")
                            && !StringUtils.equals(settlementType, "2")) {
                        BigDecimal airportConstructionAmount = reimburseDetail.getBigDecimal("airportconstructionfee");
                        // Example: 1100 with fee 50 at 9%: 1050 ÷ 1.09 gives 963.3028, times
                        // 0.0900 gives 86.69725200; no rounding to currency places here.
                        taxAmountOri = reimburseAmountOri.subtract(airportConstructionAmount).divide(
                                BigDecimal.ONE.add(taxRate), 4, RoundingMode.HALF_EVEN).multiply(taxRate);
                    } else {
                        // Without the airport exclusion the whole amount is the taxed base: tax =
                        // amount ÷ (1 + rate) × rate.
                        taxAmountOri = reimburseAmountOri.divide(BigDecimal.ONE.add(taxRate), 4, RoundingMode.HALF_EVEN)
                                .multiply(taxRate);
                    }
                } else {
                    // Without recalculation the stored tax is kept as the starting value.
                    taxAmountOri = reimburseDetail.getBigDecimal("taxamount");
                }

                BigDecimal exchangeRate = reimburseDetail.getBigDecimal("exchangerate");
                String detailQuoteType = ObjectUtils
                        .defaultIfNull(reimburseDetail.getString("detailquotetype"), "0");
                // Base amounts round to the bill currency's decimal places, whatever the detail
                // currency.
                int precision = AmountUtils.getCurrencyPrecision(model, "currency");
                // Both the claimed and the approved original amounts are converted with the row's
                // own rate and quote type.
                BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(reimburseAmountOri, exchangeRate, precision,
                        detailQuoteType);
                BigDecimal currencyAppAmount = AmountUtils.getCurrencyAmount(reimburseAppAmountOri, exchangeRate,
                        precision, detailQuoteType);

                model.setValue("entryamount", currencyAmount, i, tripEntryRowIndex);
                model.setValue("entryappamount", currencyAppAmount, i, tripEntryRowIndex);

                // Computed before the branches below, so it uses the tax derived above even if
                // that tax is later replaced.
                BigDecimal noTaxAmountOri = reimburseAmountOri.subtract(taxAmountOri);
                String itemFrom = reimburseDetail.getString("itemfrom");
                Boolean autoMapInvoice = (Boolean) model.getValue("automapinvoice");
                Boolean isFromInCloud = StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue());
                Boolean isTripBusiness = StringUtils.equals(itemFrom, ItemFrom.TripBusiness.getValue());
                // Editing is blocked only when the row comes from the invoice cloud, invoices are
                // auto-matched and the company parameter is off.
                boolean allowEdit = !isFromInCloud || !autoMapInvoice || isAllowEditTaxAndTaxRate;
                if (allowEdit) {
                    // 移动端的差旅报销单保留已有税额
                    if ("1".equals(model.getValue("billkind")) && "er_tripreimbursebill".equals(view.getEntityId()) && view instanceof MobileBillView) {
                        // Mobile trip bills of billkind "1" keep their stored tax, and that tax
                        // then also feeds the deductible tax below.
                        taxAmountOri = reimburseDetail.getBigDecimal("taxamount");
                    } else {
                        String trip_split_cchnage = view.getPageCache().get("TRIP_SPLIT_CCHNAGE");
                        // Trip-business rows and pages with TRIP_SPLIT_CCHNAGE in the cache keep
                        // their tax fields as they are.
                        if (!isTripBusiness && trip_split_cchnage == null) {
                            model.setValue("notaxamount", noTaxAmountOri, i, tripEntryRowIndex);
                            model.setValue("taxamount", taxAmountOri, i, tripEntryRowIndex);
                        }
                    }
                } else {
                    // When locked, the stored tax is kept and only the no-tax amount is recomputed
                    // from it; a missing tax leaves the row alone.
                    BigDecimal oldtaxAmount = (BigDecimal) model.getValue("taxamount", i, tripEntryRowIndex);
                    if (oldtaxAmount != null) { //税额为空时不处理
                        BigDecimal newnoTaxAmountOri = reimburseAmountOri.subtract(oldtaxAmount);
                        model.setValue("notaxamount", newnoTaxAmountOri, i, tripEntryRowIndex);
                    }
                }
                // 抵扣税额、进出项金额
                boolean isOffset = reimburseDetail.getBoolean("offset");
                // Offset rows deduct the computed tax; the in/out amount is the row's taxamount
                // minus that.
                if (isOffset) {
                    //进出项金额 = 税额 - 抵扣税额
                    if (!isTripBusiness) {
                        // 差旅业务带入的费用明细不处理抵扣税额
                        model.setValue("deductibletax", taxAmountOri, i, tripEntryRowIndex);
                        BigDecimal taxamount = reimburseDetail.getBigDecimal("taxamount");
                        model.setValue("iteminoutamount", taxamount.subtract(taxAmountOri), i, tripEntryRowIndex);
                    }
                } else {
                    // Rows that are not offset have no deductible tax.
                    model.setValue("deductibletax", BigDecimal.ZERO, i, tripEntryRowIndex);
                }
                //费用项属性为1且金额为0时，税额清零
                if (tripItemDO != null && StringUtils.equals(tripItemDO.getString("attribute"), "1")
                        && reimburseAmountOri.compareTo(BigDecimal.ZERO) == 0) {
                    // Items with attribute "1" and a zero amount get zero tax and zero no-tax
                    // amount.
                    model.setValue("notaxamount", BigDecimal.ZERO, i, tripEntryRowIndex);
                    model.setValue("taxamount", BigDecimal.ZERO, i, tripEntryRowIndex);
                }
                //调用行联动计算进出项税额
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, i, tripEntryRowIndex);
            }
        }
        // Leaves init mode before the tab total is written so that write runs normally.
        model.endInit();
        // Tab total of deductible tax across all its detail rows, not only the recalculated ones.
        model.setValue("tripdeductibletax", sumAmountBy(reimburseDetails, "deductibletax"), tripEntryRowIndex);
        // Repaints each recalculated row's amount and tax cells, since init-mode writes are not
        // shown otherwise.
        for (Integer i : entryItemRows) {
            ErCommonUtils.updateView(view, i, tripEntryRowIndex,
                    new String[]{"entryamount", "entryappamount", "taxrate", "notaxamount", "taxamount", "price",
                            "deductibletax", "iteminoutamount"});
        }
        // Rolls the refreshed rows up into the tab, the header and the labels.
        updateTripEntryAndHeadAmount(view, model, tripEntryRowIndex);
    }

    /**
     * 更新单个差旅页签下的金额信息
     *
     * @param view
     * @param model
     * @param entryRowIndex
     */
    public static void updateTripEntryAndHeadAmount(IFormView view, IDataModel model, int entryRowIndex) {
        // Full data entity, so nested detail rows of the tab can be summed.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection reimburseDetails = dataEntity
                .getDynamicObjectCollection("tripentry").get(entryRowIndex)
                .getDynamicObjectCollection("entryentity");
        // Tab totals are written in init mode so they do not start row-level linkage.
        model.beginInit();
        model.setValue("triporiamount", sumAmountBy(reimburseDetails, "orientryamount"), entryRowIndex);
        model.setValue("tripamount", sumAmountBy(reimburseDetails, "entryamount"), entryRowIndex);
        // The original and base tax totals both sum the same taxamount field, as do the two no-tax
        // totals below.
        model.setValue("taxamounttotalori", sumAmountBy(reimburseDetails, "taxamount"), entryRowIndex);
        model.setValue("taxamounttotal", sumAmountBy(reimburseDetails, "taxamount"), entryRowIndex);
        model.setValue("notaxamounttotalori", sumAmountBy(reimburseDetails, "notaxamount"), entryRowIndex);
        model.setValue("notaxamounttotal", sumAmountBy(reimburseDetails, "notaxamount"), entryRowIndex);
        // The tab's approved no-tax total sums each row's base-currency curprice.
        model.setValue("tripappnottaxamount", sumAmountBy(reimburseDetails, "curprice"), entryRowIndex);
        // The data-changed flag is saved and restored around this write, so recalculating the
        // total alone does not mark the bill as changed.
        boolean ischanged = model.getDataChanged();
        model.setValue("tripdeductibletax", sumAmountBy(reimburseDetails, "deductibletax"), entryRowIndex);
        model.setDataChanged(ischanged);
        model.endInit();
        //报销金额（原币、本位币） 更新
        updateTitleAmountTotal(model);
        //报销本次支付（原币、本位币） 更新
        model.setValue("tripapporiamount", sumAmountBy(reimburseDetails, "orientryappamount"), entryRowIndex);
        // Approved totals are written after endInit, with normal linkage.
        model.setValue("tripappamount", sumAmountBy(reimburseDetails, "entryappamount"), entryRowIndex);
        //分录页签上币种金额 更新
        updateTripEntryTitleAmountLabel(view, model);
        //金额汇总信息 更新
        updateExpenseDetailAmountLabelForMob(view, model);
        // Repaints the tab's currency and total fields at this tab's index.
        ErCommonUtils.updateView(view, entryRowIndex, new String[]{"tripcurrency", "triporiamount", "tripamount",
                "taxamounttotalori", "taxamounttotal", "notaxamounttotalori", "notaxamounttotal", "tripdeductibletax"});
        // 抵扣明细合计
        BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, view);
        // Header offset total comes from ReimburseUtils and covers the whole bill.
        model.setValue("totaloffsetamount", totalOffsetAmount);
    }

    /***
     * 刷新手机端明细汇总金额
     *
     */
    public static void updateExpenseDetailAmountLabelForMob(IFormView view, IDataModel model) {
        // Runs only on forms that have the totalamountlab label.
        Label tripEntryAmountTotalLable = (Label) view.getControl("totalamountlab");
        if (tripEntryAmountTotalLable != null) {
            DynamicObject dataEntity = model.getDataEntity(true);
            // Uses the currently selected tab, not the tab that was just updated.
            int tripEntryRowIndex = model.getEntryCurrentRowIndex("tripentry");
            List<DynamicObject> entryEntitys = dataEntity
                    .getDynamicObjectCollection("tripentry").get(tripEntryRowIndex)
                    .getDynamicObjectCollection("entryentity");
            // Sums base claimed amounts of the selected tab's detail rows.
            BigDecimal reimburseAppAmountTotal = sumAmountBy(entryEntitys, "entryamount");
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            String moneyStringWithSymbol = "";
            // Without a bill currency the label is cleared to an empty string.
            if (currency != null) {
                CurrencyBO currencyBO = new CurrencyBO((Long) currency.getPkValue());
                String currencyBOSymbol = currencyBO.getSymbol();
                moneyStringWithSymbol = AmountFormatsUtil.getLabelAmountAfterFormat(currencyBOSymbol, reimburseAppAmountTotal, currencyBO.getPrecision());
            }
            tripEntryAmountTotalLable.setText(moneyStringWithSymbol);
        }
    }

    /**
     * 刷新报销金额（原币、本位币）、当月日常分摊金额
     *
     * @param model
     * @return
     */
    public static TitleAmountTotalBO updateTitleAmountTotal(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);

        // Flattens the detail rows of every tab so header totals cover the whole bill.
        List<DynamicObject> entryEntitys = dataEntity.getDynamicObjectCollection("tripentry").stream()
                .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.toList());
        //当月日常分摊：汇总结算方式为2的费用明细
        List<DynamicObject> monthEntryEntitys = entryEntitys.stream().filter(x -> "2".equals(x.getString("settlementtype"))).collect(Collectors.toList());
        // Month-settled total sums approved base amounts of settlement type "2"; e.g. rows 300
        // (type "2") and 700 give 300 month-settled and 1000 approved.
        BigDecimal reimburseMonthMountTotal = sumAmountBy(monthEntryEntitys, "entryappamount");
        model.setValue("monthsettleamount", reimburseMonthMountTotal);

        // Header claimed and approved totals sum base amounts over all details.
        BigDecimal reimburseAmountTotal = sumAmountBy(entryEntitys, "entryamount");
        BigDecimal reimburseAppAmountTotal = sumAmountBy(entryEntitys, "entryappamount");
        model.setValue("amount", reimburseAmountTotal);
        model.setValue("approveamount", reimburseAppAmountTotal);
        // The two totals are returned so callers do not read them back from the model.
        return new TitleAmountTotalBO(reimburseAmountTotal, reimburseAppAmountTotal);
    }

    /**
     * 刷新分录页签上的币种金额标签
     *
     * @param view
     */
    public static void updateTripEntryTitleAmountLabel(IFormView view, IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);
        Label tripEntryAmountTotalLable = (Label) view.getControl("totaltripamtlabel");
        Label tripEntryAppAmountTotalLable = (Label) view.getControl("totaltripappamtlabel");
        // Returns early when the form has neither label.
        if (tripEntryAmountTotalLable == null && tripEntryAppAmountTotalLable == null) {
            return;
        }
        // Flattens all detail rows across tabs, as updateTitleAmountTotal does.
        List<DynamicObject> entryEntitys = (List) dataEntity.getDynamicObjectCollection("tripentry").stream().flatMap((tripEntry) -> {
            return tripEntry.getDynamicObjectCollection("entryentity").stream();
        }).collect(Collectors.toList());
        BigDecimal reimburseAppAmountTotal = sumAmountBy(entryEntitys, "entryappamount");
        BigDecimal reimburseAmountTotal = sumAmountBy(entryEntitys, "entryamount");
        // Labels are formatted only when the bill currency is set.
        DynamicObject companyCurrencyDO = dataEntity.getDynamicObject("currency");
        if (companyCurrencyDO != null) {
            CurrencyBO currencyBO = new CurrencyBO((Long) companyCurrencyDO.getPkValue());
            String currencyBOSymbol = currencyBO.getSymbol();
            if (tripEntryAmountTotalLable != null) {
                tripEntryAmountTotalLable.setText(AmountFormatsUtil.getLabelAmountAfterFormat(currencyBOSymbol, reimburseAmountTotal, currencyBO.getPrecision()));
                String language = ResManager.getLanguage();
                // For languages other than Simplified and Traditional Chinese the same formatted
                // text is set again.
                if (!"zh_CN".equals(language) && !"zh_TW".equals(language)) {
                    tripEntryAmountTotalLable.setText(AmountFormatsUtil.getLabelAmountAfterFormat(currencyBOSymbol, reimburseAmountTotal, currencyBO.getPrecision()));
                }
            }

            if (tripEntryAppAmountTotalLable != null) {
                tripEntryAppAmountTotalLable.setText(AmountFormatsUtil.getLabelAmountAfterFormat(currencyBOSymbol, reimburseAppAmountTotal, currencyBO.getPrecision()));
                String language = ResManager.getLanguage();
                if (!"zh_CN".equals(language) && !"zh_TW".equals(language)) {
                    tripEntryAppAmountTotalLable.setText(AmountFormatsUtil.getLabelAmountAfterFormat(currencyBOSymbol, reimburseAppAmountTotal, currencyBO.getPrecision()));
                }
            }
        }
    }

    /**
     * A null or empty collection sums to zero; otherwise the named field is added up across every
     * row.
     */
    public static BigDecimal sumAmountBy(Collection<DynamicObject> entryEntities, String fieldName) {
        return entryEntities != null && !entryEntities.isEmpty() ? entryEntities.stream()
                .map((entryentity) -> entryentity.getBigDecimal(fieldName))
                .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO) : BigDecimal.ZERO;
    }

    /**
     * Holds the claimed and approved header totals returned by updateTitleAmountTotal; values
     * cannot be changed after construction.
     */
    static class TitleAmountTotalBO {
        private BigDecimal Amount;
        private BigDecimal ApproveAmount;

        public TitleAmountTotalBO(BigDecimal amount, BigDecimal approveAmount) {
            this.Amount = amount;
            this.ApproveAmount = approveAmount;
        }

        public BigDecimal getAmount() {
            return Amount;
        }

        public BigDecimal getApproveAmount() {
            return ApproveAmount;
        }
    }

    /**
     * 获取指定币种折算本位币的汇率
     *
     * @param model
     * @param currencyDOId
     * @return
     */
    @Deprecated
    public static BigDecimal getCurrentEntryExchangeRate(IDataModel model, long currencyDOId) {
        // Converts from the given currency into the bill currency under the company and cost
        // company's rate settings.
        DynamicObject companyDO = (DynamicObject) model.getValue("company");
        DynamicObject companyCurrencyDO = (DynamicObject) model.getValue("currency");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(companyDO
                , costCompany, Long.valueOf(currencyDOId),
                ErCommonUtils.getPk(companyCurrencyDO), model);
        // Only the rate is returned, defaulting to 1; the newer overload returns the whole map.
        return ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"),
                BigDecimal.ONE);
    }

    /**
     * 获取当前币种汇率
     *
     * @param model
     * @param currencyDOId
     * @return
     */
    public static Map<String, Object> getCurrentEntryExchangeRate(long currencyDOId, IDataModel model) {
        // Same lookup as the deprecated overload, but the raw map is returned so callers can read
        // the quote type too.
        DynamicObject companyDO = (DynamicObject) model.getValue("company");
        DynamicObject companyCurrencyDO = (DynamicObject) model.getValue("currency");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        return CommonServiceHelper
                .getExchangeRateFromSysParams(companyDO, costCompany, currencyDOId,
                        ErCommonUtils.getPk(companyCurrencyDO), model);
    }

    /**
     * 当收款账户汇率变更时，更新收款账户分录其他金额
     *
     * @param propValue
     * @param rowIndex
     * @param model
     * @param view
     */
    public static void accExchangeRateChange(Object propValue, int rowIndex, IDataModel model, IFormView view) {
        // A new ReceiveEntryPropChange is built over the model for each call; the work happens
        // there.
        ReceiveEntryPropChange receiveentrypropchange = new ReceiveEntryPropChange(model);
        receiveentrypropchange.accExchangeRateChange(propValue, rowIndex, view);
    }

    /**
     * 原币金额发生变化
     *
     * @param propValue
     * @param rowIndex
     * @param model
     */
    public static void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        // Delegates to ReceiveEntryPropChange for the given account row.
        ReceiveEntryPropChange receiveentrypropchange = new ReceiveEntryPropChange(model);
        receiveentrypropchange.orireceiveamountChange(propValue, rowIndex);
    }

    /**
     * 处理差额
     *
     * @param model
     * @param accountentry
     * @param accReceiveamount
     * @param accOriReceiveAmount
     * @param accExchangeRate
     * @param currency
     */

    public static void handleDiiff(IDataModel model, String accountentry, String accReceiveamount,
                                   String accOriReceiveAmount, String accExchangeRate, String currency) {
        // Passes the field keys through so ReceiveEntryPropChange can work on the named entry and
        // amount fields.
        ReceiveEntryPropChange receiveentrypropchange = new ReceiveEntryPropChange(model);
        receiveentrypropchange.handleDiiff(accountentry, accReceiveamount, accOriReceiveAmount, accExchangeRate,
                currency);
    }

    /**
     * 根据类型返回申请或者待支付金额
     *
     * @param model
     * @return
     */
    public static BigDecimal getCashAmount(IDataModel model) {
        // Bill types not listed here return zero.
        BigDecimal cashAmount = BigDecimal.ZERO;
        String name = model.getDataEntityType().getName();
        // Loan, trip request and prepayment bills keep the cash amount in approveamount.
        if (ErEntityTypeUtils.isDailyLoanBill(name) || ErEntityTypeUtils.isTripReqBill(name) || ErEntityTypeUtils
                .isPrePayBill(name)) {
            cashAmount = (BigDecimal) model.getValue("approveamount");
        } else if (ErEntityTypeUtils.isDailyReimburseBill(name)) {
            cashAmount = (BigDecimal) model.getValue("payamount");
        } else if (ErEntityTypeUtils.isPublicReimburseBill(name)) {
            cashAmount = (BigDecimal) model.getValue("payamount");
        } else if (ErEntityTypeUtils.isTripReimburseBill(name)) {
            cashAmount = (BigDecimal) model.getValue("encashamount");
        }
        return cashAmount;
    }

    /**
     * Same mapping as getCashAmount except that prepayment bills are not listed, so for them
     * nothing is written.
     */
    public static void setCashAmount(IDataModel model, BigDecimal cashAmount) {
        String name = model.getDataEntityType().getName();
        if (ErEntityTypeUtils.isDailyLoanBill(name) || ErEntityTypeUtils.isTripReqBill(name)) {
            model.setValue("approveamount", cashAmount);
        } else if (ErEntityTypeUtils.isDailyReimburseBill(name)) {
            model.setValue("payamount", cashAmount);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(name)) {
            model.setValue("payamount", cashAmount);
        } else if (ErEntityTypeUtils.isTripReimburseBill(name)) {
            model.setValue("encashamount", cashAmount);
        }
    }


    private static BigDecimal dealProxyTaxWithType(IDataModel model, BigDecimal receiveAmount) {
        //存在代付税字段时，减去费用明细中的代付金额
        boolean proxytax = model.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null ? true : false;
        if (proxytax) {
            // The proxy amounts live on expenseentryentity, so bills without that entry deduct
            // nothing.
            if (model.getDataEntity().getDynamicObjectType().getProperties().containsKey("expenseentryentity")) {
                BigDecimal oriProxytax = AmountUtils.getEntryAmount(model,
                        "expenseentryentity", "proxyamt");
                // Example: netted original 300 with proxy amounts 50 gives 250.
                receiveAmount = receiveAmount.subtract(oriProxytax);
            }
        }
        return receiveAmount;
    }

    /**
     * 更新差旅报销单据行明细的批准本次各票面金额
     *
     * @param model
     * @param rowIndex
     */
    public static void updateTripApproveInfo(IDataModel model, IFormView view, int parentIndex, int rowIndex, boolean needRecalculate) {
        BigDecimal expenseAmountAppOri = null;
        // The approved original amount is used when the model has that field; otherwise the
        // claimed original amount.
        if (model.getProperty("orientryappamount") != null) {
            expenseAmountAppOri = (BigDecimal) model.getValue("orientryappamount", rowIndex, parentIndex);
        } else {
            expenseAmountAppOri = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
        }
        BigDecimal expenseTaxrate = (BigDecimal) model.getValue("taxrate", rowIndex, parentIndex);
        String itemFrom = (String) model.getValue("itemfrom", rowIndex, parentIndex);
        // Tax rate percent to a fraction at four decimals, HALF_EVEN.
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN);
        DynamicObject expenseCurrencyDO = (DynamicObject) model.getValue("entrycurrency", rowIndex, parentIndex);
        // Rounded to the detail currency's own decimal places.
        int precision = expenseCurrencyDO.getInt("amtprecision");

        BigDecimal airportConstructionAmount = (BigDecimal) model.getValue("airportconstructionfee", rowIndex, parentIndex);
        // Tax = (amount − airport fee) × rate ÷ (1 + rate); e.g. 1090 with no fee at 9% gives
        // 98.1000 ÷ 1.0900 = 90.00.
        BigDecimal taxAmount = expenseAmountAppOri.subtract(airportConstructionAmount)
                .multiply(expenseTaxrate)
                .divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
        // Written only when recalculation is asked for and the row does not come from a trip
        // business.
        if (needRecalculate && !ItemFrom.TripBusiness.getValue().equals(itemFrom)) {
            model.setValue("approvetax", taxAmount, rowIndex, parentIndex);
        }
    }


    /**
     * 当估算明细金额或估算明细中的税率、机建的字段发生变化时，更新
     * 批准本次报销部分金额,以保证UI和后台数据的唯一性
     *
     * @param model
     * @param rowIndex
     */
    public static void updateApproveInfo(IDataModel model, int rowIndex, boolean needRecalculate) {
        IDataEntityProperty approveAmountProp = model.getProperty("expeapproveamount");
        IDataEntityProperty taxRateProp = model.getProperty("taxrate");
        IDataEntityProperty currencyProp = model.getProperty("entrycurrency");
        IDataEntityProperty approveTaxProp = model.getProperty("approvetax");
        // Bills lacking any of the four fields are skipped whole.
        if (approveAmountProp == null || taxRateProp == null || currencyProp == null || approveTaxProp == null) {
            return;
        }

        // 批准本次支付金额
        BigDecimal expenseAmountAppOri = (BigDecimal) model.getValue("expeapproveamount", rowIndex);
        // 税率
        BigDecimal expenseTaxrate = (BigDecimal) model.getValue("taxrate", rowIndex);
        // Percent to a fraction at four decimals, e.g. 9 gives 0.0900.
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN);
        // 获取币别精度,进行四舍五入
        DynamicObject expenseCurrencyDO = (DynamicObject) model.getValue("entrycurrency", rowIndex);
        // Without a currency there are no decimal places to round to, so nothing is written.
        if (expenseCurrencyDO == null) {
            return;
        }
        int precision = expenseCurrencyDO.getInt("amtprecision");
        // The airport fee is subtracted only when expenseentryentity defines that field; otherwise
        // it counts as zero.
        IDataEntityProperty airportconstructionfee = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity").getDynamicObjectType().getProperties()
                .get("airportconstructionfee");
        BigDecimal airportConstructionAmount = BigDecimal.ZERO;
        if (airportconstructionfee != null) {
            airportConstructionAmount = (BigDecimal) model.getValue("airportconstructionfee", rowIndex);
        }
        // 税额 = (批准金额 - 机场建设费) * 税率 / (1 + 税率)
        BigDecimal taxAmount = expenseAmountAppOri.subtract(airportConstructionAmount).multiply(expenseTaxrate)
                .divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
        // Example: 545 with no fee at 9% gives 49.05 ÷ 1.09 = 45.00, written only when
        // recalculation is asked for.
        if (needRecalculate) {
            model.setValue("approvetax", taxAmount, rowIndex);
        }
    }

    /**
     * 当估算明细发生变更的时候,更新进出项金额,刷新UI
     *
     * @param rowIndex
     * @param changeFieldType
     */
    public static void updateInOutAmount(IDataModel model, int rowIndex, int parentIndex, ChangeField changeFieldType) {
        // The transferouttax.formula setting names which tax field the in/out amount follows.
        String formulaType = ErStdConfig.get("transferouttax.formula");
        // Only a change to all fields, to the field the formula uses, or to the deductible tax
        // leads to a recalculation.
        if (changeFieldType != ChangeField.All && !formulaType.equalsIgnoreCase(changeFieldType.getValue())
                && ChangeField.DEDUCTIBLE_TAX != changeFieldType) {
            return;
        }
        BigDecimal outAmount = BigDecimal.ZERO;
        // The same fields and formula are used whether or not the bill has expenseentryentity.
        if (model.getDataEntity(true).getDynamicObjectType().getProperty("expenseentryentity") != null) {
            BigDecimal offsetAmount = (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex);
            BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
            BigDecimal approveTax = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);
            // Formula "1": taxamount minus deductible tax; any other value uses approvetax minus
            // deductible tax.
            if (StringUtils.equalsIgnoreCase(formulaType, "1")) {
                outAmount = taxAmount.subtract(offsetAmount);
            } else {
                outAmount = approveTax.subtract(offsetAmount);
            }
        }
        else {
            BigDecimal offsetAmount = (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex);
            BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
            BigDecimal approveTax = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);
            if (StringUtils.equalsIgnoreCase(formulaType, "1")) {
                outAmount = taxAmount.subtract(offsetAmount);
            } else {
                outAmount = approveTax.subtract(offsetAmount);
            }
        }
        // Zero or negative results are stored as zero, e.g. tax 90 with deductible 100 gives 0.
        if (BigDecimal.ZERO.compareTo(outAmount) >= 0) {
            outAmount = BigDecimal.ZERO;
        }
        logger.info("updateInOutAmount changeFieldType: " + changeFieldType.getField() + "   ,outAmount: " + outAmount);
        model.setValue("iteminoutamount", outAmount, rowIndex, parentIndex);
    }

    /**
     * 差旅明细-数据联动-进出项金额
     *
     * @param item
     * @param costcompany
     * @param company
     * @param changeFieldType void
     */
    public static void updateInOutAmount(DynamicObject item, DynamicObject costcompany, DynamicObject company,
                                         ChangeField changeFieldType) {
        // Same gate as the model-based overload, but this one works on a detail object held in
        // memory.
        String formulaType = ErStdConfig.get("transferouttax.formula");
        if (changeFieldType != ChangeField.All && !formulaType.equalsIgnoreCase(changeFieldType.getValue())
                && ChangeField.DEDUCTIBLE_TAX != changeFieldType) {
            return;
        }
        BigDecimal taxAmount = item.getBigDecimal("taxamount");
        BigDecimal approveTax = item.getBigDecimal("approvetax");
        BigDecimal deductibleTax = item.getBigDecimal("deductibletax");
        BigDecimal inOutAmount;
        // Compares against the TAX_AMOUNT constant's value instead of a literal to pick the
        // formula.
        if (StringUtils.equalsIgnoreCase(formulaType, ChangeField.TAX_AMOUNT.getValue())) {
            inOutAmount = taxAmount.subtract(deductibleTax);
        } else {
            inOutAmount = approveTax.subtract(deductibleTax);
        }
        // Also zero when the company and cost company are not set up for deduction.
        if (BigDecimal.ZERO.compareTo(inOutAmount) >= 0 || !InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany))) {
            inOutAmount = BigDecimal.ZERO;
        }
        logger.info("updateInOutAmount item changeFieldType: " + changeFieldType.getField() + "   ,inOutAmount: " + inOutAmount);
        // Written straight onto the passed object rather than through a data model.
        item.set("iteminoutamount", inOutAmount);
    }

    /**
     * 不含税金额的统一计算逻辑
     *
     * @param approveAmount 批准本次金额
     * @param deTaxAmount   抵扣税额
     * @param approveTax    批准税额
     * @return 不含税金额
     */
    public static BigDecimal getNoTaxAmount(BigDecimal approveAmount, BigDecimal deTaxAmount, BigDecimal approveTax) {
        // The approve-tax formula setting decides which tax is subtracted.
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
        BigDecimal price;
        // Formula "1" takes off the deductible tax, e.g. 1090 − 90 = 1000; otherwise the approved
        // tax is taken off.
        if (StringUtils.equals(approveTaxFormulaType, "1")) {
            price = approveAmount.subtract(deTaxAmount);
        } else {
            price = approveAmount.subtract(approveTax);
        }
        return price;
    }

    /**
     * 更新批准金额
     *
     * @param model
     * @param view
     * @param oriAppAmountFieldName
     * @param rowIndex
     * @deprecated 请使用 {@link #updatePrice(IDataModel, IFormView, String, String, int, int, String, ChangeField)}
     */
    @Deprecated
    public static void updatePrice(IDataModel model, IFormView view, String entryName, String oriAppAmountFieldName, int rowIndex, String currencyField, boolean isTrip) {
        // Logs a message on every call, naming the overload to use instead.
        logger.info("kd.fi.er.business.utils.AmountChangeUtil.updatePrice 该方法已废弃,请使用新方法");
        int currentRowIndex;
        // -1 means the currently selected row of the entry.
        if (rowIndex == -1) {
            currentRowIndex = model.getEntryCurrentRowIndex(entryName);
        } else {
            currentRowIndex = rowIndex;
        }
        DynamicObject currentRowEntity = model.getEntryRowEntity(entryName, currentRowIndex);
        BigDecimal expeapproveAmount = currentRowEntity.getBigDecimal(oriAppAmountFieldName);

        boolean existDeductible = true;
        // The entry type is checked for a deductible-tax field, since not every entry has one.
        IDataEntityProperty deductibleTaxProp = model.getDataEntity(true)
                .getDynamicObjectCollection(entryName).getDynamicObjectType().getProperties()
                .get("deductibletax");
        if (deductibleTaxProp == null)
            existDeductible = false;

        String formulaType = ErStdConfig.getApproveTaxFormulaType();
        BigDecimal price;
        // Formula "1" subtracts deductible tax when the entry has it, otherwise approved tax.
        if (StringUtils.equals(formulaType, "1")) {
            BigDecimal tax;
            if (existDeductible) {
                tax = currentRowEntity.getBigDecimal("deductibletax");
            } else {
                tax = currentRowEntity.getBigDecimal("approvetax");
            }
            price = expeapproveAmount.subtract(tax);

        } else {
            BigDecimal approveTax = currentRowEntity.getBigDecimal("approvetax");
            price = expeapproveAmount.subtract(approveTax);
        }

        //不含税金额逻辑处理
        model.setValue("price", price, currentRowIndex);

        // Passes -1 as the parent index for a top-level entry.
        setCurPrice(model, view, price, currentRowIndex, -1, currencyField);

    }

    public static void updatePrice(IDataModel model, IFormView view, final String entryName, String oriAppAmountFieldName, int rowIndex, int parentIndex,
                                   String currencyField, ChangeField changeField
    ) {
        // At debug log level the call stack is logged to trace what caused the recalculation.
        String logLevel = LogUtils.getDataLogLevel();
        if ("debug".equals(logLevel)) {
            String logInfo = LogUtils.LogStackTraceStr(Thread.currentThread().getStackTrace());
            logger.info("核定不含税金额刷新堆栈：" + logInfo);
        }

        // -1 means the selected row, as in the deprecated overload.
        int currentRowIndex;
        if (rowIndex == -1) {
            currentRowIndex = model.getEntryCurrentRowIndex(entryName);
        } else {
            currentRowIndex = rowIndex;
        }
        DynamicObject currentRowEntity = model.getEntryRowEntity(entryName, currentRowIndex);
        BigDecimal expeapproveAmount = currentRowEntity.getBigDecimal(oriAppAmountFieldName);

        final DataEntityPropertyCollection properties = currentRowEntity.getDynamicObjectType().getProperties();
        // Field presence is checked on the row's own type, so nested detail rows are handled.
        boolean existDeductible = true, existApproveTax = true, existPrice = true;
        IDataEntityProperty deductibleTaxProp = properties.get("deductibletax");
        if (deductibleTaxProp == null)
            existDeductible = false;
        IDataEntityProperty approveTaxProp = properties.get("approvetax");
        if (approveTaxProp == null)
            existApproveTax = false;
        IDataEntityProperty priceProp = properties.get("price");
        if (priceProp == null)
            existPrice = false;
        // Needs a price field and at least one tax field; otherwise nothing is done.
        if ((!existApproveTax && !existDeductible) || !existPrice)
            return;

        String formulaType = ErStdConfig.getApproveTaxFormulaType();

        logger.info("核定不含税金额刷新 formulaType:" + formulaType + ",changeField:" + changeField.getField());
        // Formula "1" ignores approved-tax changes and formula "2" ignores deductible-tax changes,
        // since those fields do not enter the formula; other values do nothing.
        if (StringUtils.equals(formulaType, "1")
                && ChangeField.APPROVE_TAX != changeField
        ) {
            // Deductible tax is preferred; approved tax is used when the entry has no deductible
            // field.
            final BigDecimal tax = existDeductible ? currentRowEntity.getBigDecimal("deductibletax") : currentRowEntity.getBigDecimal("approvetax");
            BigDecimal price = expeapproveAmount.subtract(tax);
            //不含税金额逻辑处理
            model.setValue("price", price, currentRowIndex, parentIndex);
            setCurPrice(model, view, price, currentRowIndex, parentIndex, currencyField);
            logger.info("核定不含税金额刷新 tax:" + tax + ",price:" + price + ",currentRowIndex:" + currentRowIndex + ",parentIndex" + parentIndex);
        } else if (StringUtils.equals(formulaType, "2")
                && ChangeField.DEDUCTIBLE_TAX != changeField
        ) {
            // Formula "2" always uses the approved tax.
            BigDecimal approveTax = currentRowEntity.getBigDecimal("approvetax");
            BigDecimal price = expeapproveAmount.subtract(approveTax);
            //不含税金额逻辑处理
            model.setValue("price", price, currentRowIndex, parentIndex);
            setCurPrice(model, view, price, currentRowIndex, parentIndex, currencyField);
            logger.info("核定不含税金额刷新 approveTax:" + approveTax + ",price:" + price + ",currentRowIndex:" + currentRowIndex + ",parentIndex" + parentIndex);
        }
    }

    /**
     * @param model
     * @param view
     * @param price
     * @param rowIndex
     * @param currencyField
     * @deprecated 请使用 {@link #setCurPrice(IDataModel, IFormView, BigDecimal, int, int, String)}
     */
    @Deprecated
    public static void setCurPrice(IDataModel model, IFormView view, BigDecimal price, int rowIndex, String currencyField) {
        // Bills without curprice, or a null price, are skipped.
        IDataEntityProperty curPriceProp = model.getProperty("curprice");
        if (price == null || curPriceProp == null) {
            return;
        }
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate", rowIndex);
        // A zero rate is treated as 1 so the division below cannot fail.
        exchangeRate = (exchangeRate.compareTo(BigDecimal.ZERO) != 0) ? exchangeRate : BigDecimal.ONE;
        // Trip reimbursement details keep their quote type in a different field from other bills.
        String quoteTypeField = "expquotetype";
        //差旅报销单事务
        if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
            quoteTypeField = "detailquotetype";
        }
        // Quote type defaults to "0" when the field is missing or empty.
        String quoteType = model.getProperty(quoteTypeField) == null ? "0"
                : ObjectUtils
                .defaultIfNull((String) model.getValue(quoteTypeField, rowIndex), "0");

        BigDecimal curPrice;
        // Quote "1" divides by the rate; "0" multiplies, e.g. price 100 at rate 7.1 gives 710.00
        // at two decimals.
        if (StringUtils.equals("1", quoteType)) {
            curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, currencyField),
                    RoundingMode.HALF_UP);
        } else {
            curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, currencyField),
                    RoundingMode.HALF_UP);
        }
        // Writes and repaints the top-level row only.
        model.setValue("curprice", curPrice, rowIndex);
        view.updateView("curprice", rowIndex);
    }

    public static void setCurPrice(IDataModel model, IFormView view, BigDecimal price, int rowIndex, int parentIndex,
                                   String currencyField) {
        // Same steps as the deprecated overload, but writes and repaints at the nested row under
        // parentIndex.
        IDataEntityProperty curPriceProp = model.getProperty("curprice");
        if (price == null || curPriceProp == null) {
            return;
        }
        // The rate is read with the row index only.
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate", rowIndex);
        exchangeRate = (exchangeRate.compareTo(BigDecimal.ZERO) != 0) ? exchangeRate : BigDecimal.ONE;
        String quoteTypeField = "expquotetype";
        //差旅报销单事务
        if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
            quoteTypeField = "detailquotetype";
        }
        String quoteType = model.getProperty(quoteTypeField) == null ? "0"
                : ObjectUtils
                .defaultIfNull((String) model.getValue(quoteTypeField, rowIndex), "0");

        BigDecimal curPrice;
        // Quote "1" divides and other values multiply, rounded HALF_UP to the currency field's
        // decimal places.
        if (StringUtils.equals("1", quoteType)) {
            curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, currencyField),
                    RoundingMode.HALF_UP);
        } else {
            curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, currencyField),
                    RoundingMode.HALF_UP);
        }
        model.setValue("curprice", curPrice, rowIndex, parentIndex);
        view.updateView("curprice", rowIndex, parentIndex);
    }

    /**
     * Decimal places come from the target currency in the map, and the map's rate is used as is.
     */
    public static BigDecimal getOriAmount(BigDecimal currAmount, Map<String, Object> currencyMap, String quoteType) {
        int precision = AmountUtils.getCurrencyPrecision(currencyMap.get("currencyId"));
        return AmountUtils
                .getOriAmount(currAmount, (BigDecimal) currencyMap.get("exchangeRate"), precision, quoteType);
    }

    public static void setTripReimPrice(IDataModel model, int rowIndex, int parentIndex) {
        // Formula "1" subtracts deductible tax from the approved original amount; other values
        // subtract approved tax.
        String formulaType = ErStdConfig.getApproveTaxFormulaType();
        BigDecimal tax = StringUtils.equals(formulaType, "1") ? (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex)
                : (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);
        BigDecimal expeApproveAmount = (BigDecimal) model.getValue("orientryappamount", rowIndex, parentIndex);
        BigDecimal price = expeApproveAmount.subtract(tax);

        // Quote type is read as stored with no default, so only "1" divides.
        String quoteType = (String) model.getValue("detailquotetype", rowIndex, parentIndex);
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate", rowIndex, parentIndex);
        // Base price rounds to the bill currency's decimal places.
        int precision = AmountUtils.getCurrencyPrecision(model, "currency");
        BigDecimal curPrice = StringUtils.equals("1", quoteType)
                ? price.divide(exchangeRate, precision, RoundingMode.HALF_UP)
                : price.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);

        // Both prices are written in init mode so setting price does not trigger a further price
        // recalculation.
        model.beginInit();
        model.setValue("price", price, rowIndex, parentIndex);
        model.setValue("curprice", curPrice, rowIndex, parentIndex);
        model.endInit();
    }


    /**
     * 根据报销金额计算税额的统一逻辑
     * @param view
     * @param index
     * @param parentIndex
     * @param needRecalculate
     */
    public static void updateTaxAmount(IFormView view, int index, int parentIndex, boolean needRecalculate) {

        // Works on the view's own model, so callers pass only indexes.
        IDataModel model = view.getModel();
        // Both flags stay null when the bill lacks the field; null counts as allowing the
        // calculation.
        Boolean autoInvoice = null ,itemFromInvoice = null;

        //自动匹配票据
        if (model.getProperty("automapinvoice") != null) {
            autoInvoice = (Boolean) model.getValue("automapinvoice");
        }
        // When the bill has no automapinvoice field, the form's show parameters may carry the
        // setting instead.
        if(autoInvoice == null){
            //表单显示参数自动匹配电票
            Object auto = view.getFormShowParameter().getCustomParams().get("automapinvoice");
            if(auto != null){
                autoInvoice = (Boolean) auto;
            }
        }
        //费用明细来源
        if (model.getProperty("itemfrom") != null) {
            // The row's source decides whether it came from the invoice cloud.
            String itemFrom = (String) model.getValue("itemfrom", index, parentIndex);
            itemFromInvoice = StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue());
        }

        // 参数：是否允许修改自动加入的费用项金额
        boolean allowEdit = SystemParamterUtil.isEnableItemAmountEdit(ErCommonUtils.getPk(model.getValue("company")));
        //true 允许自动计算，否则不允许
        boolean allowEditTax = autoInvoice == null || !autoInvoice || itemFromInvoice == null || !itemFromInvoice || allowEdit;

        // Logs the edit decision and recalculation flag for tracing tax changes.
        logger.info("updateTaxAmount allowEditTax：" + allowEditTax + " needRecalculate：" + needRecalculate);

        BigDecimal airportConstructFee = BigDecimal.ZERO;
        // Bills with expenseentryentity take the tax out of expenseamount and store the remainder
        // in orientryamount; others work on orientryamount and notaxamount.
        if (model.getProperty("expenseentryentity") != null) {
            BigDecimal oriEntryAmount = (BigDecimal) model.getValue("expenseamount", index, parentIndex);
            // 机场建设费
            if (model.getProperty("airportconstructionfee") != null) {
                airportConstructFee = (BigDecimal) model.getValue("airportconstructionfee", index, parentIndex);
            }
            BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", index, parentIndex);
            // Percent to a fraction at four decimals, HALF_EVEN.
            taxRate = taxRate.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN);
            //获取币别精度,进行四舍五入
            DynamicObject entryCurrency = (DynamicObject) model.getValue("entrycurrency", index, parentIndex);
            // Without a currency there are no decimal places, so the row is left unchanged.
            if (entryCurrency == null) {
                return;
            }
            int precision = entryCurrency.getInt("amtprecision");
            //计算税额和不含税金额
            BigDecimal taxAmount;
            //需要重算时按税率计算税额，否则取已有税额
            if (needRecalculate) {
                // Example: 1090 with no airport fee at 9%, two decimals: 98.1000 ÷ 1.0900 = 90.00,
                // leaving 1000.00 without tax.
                taxAmount = oriEntryAmount.subtract(airportConstructFee)
                        .multiply(taxRate)
                        .divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
            } else {
                // Without recalculation the stored tax is kept and only the remainder is
                // refreshed.
                taxAmount = (BigDecimal) model.getValue("taxamount", index, parentIndex);
            }
            BigDecimal noTaxAmount = oriEntryAmount.subtract(taxAmount);
            // Both fields are written only when editing is allowed; otherwise the computed values
            // are dropped.
            if(allowEditTax){
                model.setValue("taxamount", taxAmount, index, parentIndex);
                model.setValue("orientryamount", noTaxAmount, index, parentIndex);
            }
        } else {
            // Other bills take the tax out of the original amount and write the no-tax amount to
            // its own field.
            BigDecimal oriEntryAmount = (BigDecimal) model.getValue("orientryamount", index, parentIndex);
            // 机场建设费
            if (model.getProperty("airportconstructionfee") != null) {
                airportConstructFee = (BigDecimal) model.getValue("airportconstructionfee", index, parentIndex);
            }
            BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", index, parentIndex);
            taxRate = taxRate.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN);
            //获取币别精度,进行四舍五入
            DynamicObject entryCurrency = (DynamicObject) model.getValue("entrycurrency", index, parentIndex);
            if (entryCurrency == null) {
                return;
            }
            int precision = entryCurrency.getInt("amtprecision");
            //计算税额和不含税金额
            BigDecimal taxAmount;
            //需要重算时按税率计算税额，否则取已有税额
            if (needRecalculate) {
                // Same formula as above: (amount − airport fee) × rate ÷ (1 + rate), rounded
                // HALF_EVEN to the currency's decimal places.
                taxAmount = oriEntryAmount.subtract(airportConstructFee)
                        .multiply(taxRate)
                        .divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
            } else {
                taxAmount = (BigDecimal) model.getValue("taxamount", index, parentIndex);
            }
            BigDecimal noTaxAmount = oriEntryAmount.subtract(taxAmount);
            // Subject to the same edit gate as the expense-entry branch.
            if(allowEditTax){
                model.setValue("taxamount", taxAmount, index, parentIndex);
                model.setValue("notaxamount", noTaxAmount, index, parentIndex);
            }
        }
    }
}
