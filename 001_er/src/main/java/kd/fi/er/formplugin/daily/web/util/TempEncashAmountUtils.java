/*
 * Static helpers that recompute header totals and payment-account amounts on loan and trip-loan
 * forms held in an IDataModel. The loan path sums expense-entry columns into header fields. It
 * then adds an account-entry row when the approved total is positive and none exists, and fills
 * row 0 of that entry with currency, rate and received amounts. The trip path sums trip-entry
 * columns into header fields and, when the form counts as a loan, sets currency, rate and received
 * amounts on the single account row. A company system parameter, read as "0" unless a company is
 * set, decides whether the account currency is copied from the detail rows or kept while the
 * original amount is recomputed from its rate.
 */
package kd.fi.er.formplugin.daily.web.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state; every method reads and writes the model (and view) passed in.
 */
public class TempEncashAmountUtils {

    /**
     * 借款单获取可转报销额
     * 
     * @param model
     * @return
     */
    public static BigDecimal loan_getEncashedAmount(IDataModel model) {
        // 用于更新借款单获取可转报销额字段
        BigDecimal totalLoanAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "currexpenseamount");
        // loanamount and the returned value come from currexpenseamount, while approveamount and
        // notpayamount come from expeapprovecurramount.
        model.setValue("loanamount", totalLoanAmount);
        BigDecimal totalAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "expeapprovecurramount");
        BigDecimal payedAmount = (BigDecimal)model.getValue("payamount");
        model.setValue("approveamount", totalAmount);
        // Unpaid equals approved minus paid, e.g. approved 1000 and payamount 300 give 700;
        // payamount is used as read, so it must hold a value.
        model.setValue("notpayamount", totalAmount.subtract(payedAmount));

        return totalLoanAmount;
    }

    /**
     * 借款单刷新收款方信息/收款银行账号/收款方原币/收款金额
     * 
     * @param model
     */
    public static void loan_refreshReceiveAmount(IDataModel model) {

        // Original-currency and local-currency approved totals are kept apart; only the local
        // total decides whether an account row is added, and both go on to loan_setReciveAmount.
        BigDecimal totalOrgiLoanAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "expeapproveamount");
        BigDecimal totalLoanAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "expeapprovecurramount");
        // 单据金额大于0且没有收款分录时，新建收款分录
        int count = model.getEntryRowCount("accountentry");
        if (totalLoanAmount.compareTo(BigDecimal.ZERO) > 0) {
            // A row is created only when the account entry is empty, so an existing payee row is
            // kept.
            if (count <= 1 && count == 0) {
                model.createNewEntryRow("accountentry");
                String entityName = model.getDataEntityType().getName();
                // Outside prepayment bills the new row 0 gets the applier's default account,
                // looked up by the applier's primary key converted to Long.
                if (!ErEntityTypeUtils.isPrePayBill(entityName)) {
                    Object currentUser = model.getValue("applier");
                    DynamicObject payer = PayeeServiceHelper.getDefaultAccount(Long.valueOf(((DynamicObject)currentUser).getPkValue().toString()));
                    model.setValue("payer", payer == null ? null : payer.getPkValue(), 0);// 根据申请人获取默认收款账户，如果没有则清空
                }
            }
        }
        // 设置收款分录的币别、汇率及收款金额

        loan_setReciveAmount(totalOrgiLoanAmount, totalLoanAmount, model);

    }

    /**
     * Works only when there is exactly one account row and it has a currency; otherwise nothing is
     * written. The received local amount is always currAmount, while the original amount depends
     * on bill status and the system parameter.
     */
    private static void loan_setReciveAmount(BigDecimal orgiAmount, BigDecimal currAmount, IDataModel dataModel) {

        Set<Long> currencySet = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        int size = dataModel.getEntryRowCount("accountentry");

        String isgetaccountcurrency = "0";
        Object companyobj = dataModel.getValue("company");
        if (companyobj != null) {
            // The value read here is used only for this call. When the company is empty, "0" is
            // used.
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)dataModel.getValue("company")).getPkValue());
        }
        // Row 0 is the only account row touched, which is why the size must be exactly one.
        if (size == 1 && (DynamicObject)dataModel.getValue("accountcurrency", 0) != null) {
            BigDecimal receiveAmount = currAmount;
            BigDecimal receiveOriAmount = orgiAmount;
            String billStatus = (String)dataModel.getValue("billstatus");
            // For status A or D the currency and rate are reset from the expense rows; for any
            // other status the row's own currency and rate are kept and the original amount is
            // recomputed from them.
            if ("A".equals(billStatus) || "D".equals(billStatus)) {
                // Mixed expense currencies with parameter "0" fall back to the header currency at
                // rate 1, so the original received amount equals the local one.
                if (currencySet != null && currencySet.size() > 1 && "0".equals(isgetaccountcurrency)) {
                    dataModel.setValue("accountcurrency", ErCommonUtils.getPk(dataModel.getValue("currency")), 0);
                    dataModel.setValue("accexchangerate", BigDecimal.ONE, 0);
                    receiveOriAmount = currAmount;
                } else {
                    DynamicObject entrycurrency = (DynamicObject)dataModel.getValue("entrycurrency", 0);
                    // With one expense currency, row 0's entry currency and rate are copied and
                    // the original amount stays at the original-currency total.
                    if ("0".equals(isgetaccountcurrency)) {
                        if (entrycurrency != null) {
                            dataModel.setValue("accountcurrency", entrycurrency.getPkValue(), 0);
                        }
                        BigDecimal exchangerate = (BigDecimal)dataModel.getValue("exchangerate", 0);
                        dataModel.setValue("accexchangerate", exchangerate, 0);
                    }
                }

            } else {

                DynamicObject accCurrency = (DynamicObject)dataModel.getValue("accountcurrency", 0);
                BigDecimal accExchangeRate = (BigDecimal)dataModel.getValue("accexchangerate", 0);

                int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(accCurrency));// 收款币别金额精度

                String accQuoteType = (String)dataModel.getValue("accquotetype");

                // Quote type "0" divides by the rate, any other multiplies; e.g. 700 at rate 7
                // under "0" gives 100.00 at precision 2, and 700 at rate 0.14 otherwise gives
                // 98.00; a zero rate under "0" makes divide throw ArithmeticException.
                if (StringUtils.equals("0", accQuoteType)) {
                    receiveOriAmount = receiveAmount.divide(accExchangeRate, amountPrecision, RoundingMode.HALF_UP);
                } else {
                    receiveOriAmount = receiveAmount.multiply(accExchangeRate).setScale(amountPrecision, RoundingMode.HALF_UP);
                }

            }

            // Read again because the branches above may have replaced the currency on row 0.
            DynamicObject accCurrency = (DynamicObject)dataModel.getValue("accountcurrency", 0);
            String billstatsus = (String)dataModel.getValue("billstatus");

            // With parameter "1", status A or D takes rate and quote type from AmountChangeUtil,
            // defaulting to "0" and 1 when absent; for every status the original amount is then
            // recomputed from the stored rate, replacing the earlier result.
            if ("1".equals(isgetaccountcurrency) && accCurrency != null) {
                if (org.apache.commons.lang.StringUtils.equals("A", billstatsus) || org.apache.commons.lang.StringUtils.equals("D", billstatsus)) {
                    Long accountCurrencyId = (Long)accCurrency.getPkValue();
                    Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(accountCurrencyId.longValue(), dataModel);
                    String quoteType = ObjectUtils.defaultIfNull((String)exchangeMap.get("quoteType"), "0");
                    BigDecimal accchangeRate = ObjectUtils.defaultIfNull((BigDecimal)exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                    dataModel.setValue("accquotetype", quoteType, 0);
                    dataModel.setValue("accexchangerate", accchangeRate, 0);
                }

                receiveOriAmount =
                    AmountUtils.getOriAmount(receiveAmount, (BigDecimal)dataModel.getValue("accexchangerate", 0),
                        AmountUtils.getCurrencyPrecision((Long)accCurrency.getPkValue()), (String)dataModel.getValue("accquotetype", 0));
            }
            // Unpaid amounts are received minus already-paid amounts on the same row, in both
            // currencies; the paid fields must hold values for subtract.
            BigDecimal oriPayedAmount = (BigDecimal)dataModel.getValue("oriaccpayedamount", 0);
            BigDecimal payedAmount = (BigDecimal)dataModel.getValue("accpayedamount", 0);

            dataModel.setValue("orireceiveamount", receiveOriAmount, 0);
            dataModel.setValue("receiveamount", receiveAmount, 0);
            dataModel.setValue("oriaccnotpayamount", receiveOriAmount.subtract(oriPayedAmount), 0);
            dataModel.setValue("accnotpayamount", receiveAmount.subtract(payedAmount), 0);
        }
    }

    /**
     * 出差借款单/差旅变更单，刷新明细金额字段，及汇总字段的值
     * 
     * @param model
     */
    public static void triploan_refreshTripInfo(IDataModel model, IFormView view) {
        // 刷新明细金额汇总字段
        refreshTotalAmount(model, "tripentry", "tripamount", "amount");
        // amount and approveamount are always refreshed, from tripamount and tripaccappamount
        // respectively.
        refreshTotalAmount(model, "tripentry", "tripaccappamount", "approveamount");

        // 刷新总汇总字段
        if (isLoan(model, view)) {
            // Loan forms copy the same approved trip total into three more header fields, so they
            // all equal approveamount after this call.
            refreshTotalAmount(model, "tripentry", "tripaccappamount", "notpayamount");
            refreshTotalAmount(model, "tripentry", "tripaccappamount", "encashamount");
            refreshTotalAmount(model, "tripentry", "tripaccappamount", "loanamount");
        }
    }

    /**
     * 刷新某分录出差金额字段的汇总值
     *
     * @param model
     * @return
     */
    protected static BigDecimal refreshTotalAmount(IDataModel model, String entryField, String entryAmountField, String totalAmountField) {

        // Sums the column over every row, giving zero for an empty entry; a null cell fails in
        // add. A null totalAmountField only returns the sum without writing it.
        BigDecimal totalAmount = BigDecimal.ZERO;
        int entryRowCount = model.getEntryRowCount(entryField);
        for (int i = 0; i < entryRowCount; i++) {
            BigDecimal tripAmount = (BigDecimal)model.getValue(entryAmountField, i);
            totalAmount = totalAmount.add(tripAmount);
        }
        if (totalAmountField != null) {
            model.setValue(totalAmountField, totalAmount);
        }

        return totalAmount;
    }

    /**
     * 出差借款单刷新收款分录的币别、汇率及收款金额
     * 
     * @param model
     */
    public static void triploan_refshAccCurrency(IDataModel model, IFormView view) {
        // Reads the parameter the same way as loan_setReciveAmount: "0" unless a company is set.
        DynamicObjectCollection accentry = model.getEntryEntity("accountentry");

        String isgetaccountcurrency = "0";
        Object companyobj = model.getValue("company");
        if (companyobj != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
        }
        // Nothing happens unless the form counts as a loan and has account rows; with no trip rows
        // only the account currency is reset to the header currency.
        if (isLoan(model, view) && !accentry.isEmpty()) {
            DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
            if (tripentry.isEmpty()) {
                model.setValue("accountcurrency", ErCommonUtils.getPk(model.getValue("currency")), 0);
                return;
            }
            // Only a single account row is updated; two or more rows are left unchanged.
            if (accentry.size() == 1) {
                DynamicObject accCurrency;
                // Parameter "0" copies currency, rate and quote type from the first trip row; when
                // trip rows mix currencies the header currency at rate 1 is used instead, while
                // the quote type still comes from the first row, or "0" when the model has no
                // tripquotetype property.
                if ("0".equals(isgetaccountcurrency)) {
                    DynamicObject currencytemp = tripentry.get(0).getDynamicObject("tripcurrency");
                    BigDecimal exchangeRate = tripentry.get(0).getBigDecimal("tripexchangerate");
                    String tripQuoteType = model.getProperty("tripquotetype") == null ? "0"
                        : ObjectUtils.defaultIfNull(tripentry.get(0).getString("tripquotetype"), "0");
                    Boolean isSingleSectionCurrency = isSingleSectionCurrency(model);
                    if (!isSingleSectionCurrency) {
                        currencytemp = (DynamicObject)model.getValue("currency");
                        exchangeRate = BigDecimal.ONE;
                    }

                    model.setValue("accountcurrency", ErCommonUtils.getPk(currencytemp), 0);
                    model.setValue("accexchangerate", exchangeRate, 0);
                    if (model.getProperty("accquotetype") != null) {
                        model.setValue("accquotetype", tripQuoteType, 0);
                    }
                } else {
                    // Parameter "1" keeps the row's currency and rate and recomputes the original
                    // amount from the header amount, with precision from the account currency or,
                    // if that is empty, the header currency.
                    String quoteType = model.getProperty("accquotetype") == null ? "0"
                        : ObjectUtils.defaultIfNull((String)model.getValue("accquotetype", 0), "0");

                    accCurrency = accentry.get(0).getDynamicObject("accountcurrency");
                    int amtprecision = accCurrency == null ? ((DynamicObject)model.getValue("currency")).getInt("amtprecision")
                        : accCurrency.getInt("amtprecision");// 分录金额精度
                    BigDecimal accExchangeRate = accentry.get(0).getBigDecimal("accexchangerate");
                    BigDecimal receiveamount = (BigDecimal)model.getValue("amount");
                    BigDecimal oriReceiveAmount = AmountUtils.getOriAmount(receiveamount, accExchangeRate, amtprecision, quoteType);
                    // 赋值期间不触发值更新事件
                    model.beginInit();
                    // 设置收款账号原币金额
                    model.setValue("orireceiveamount", oriReceiveAmount, 0);
                    model.setValue("oriaccnotpayamount", oriReceiveAmount, 0);
                    model.setValue("receiveamount", receiveamount, 0);
                    model.setValue("accnotpayamount", receiveamount, 0);
                    // The four fields are refreshed in the view one by one afterwards, since they
                    // were set inside the init block.
                    model.endInit();

                    // 刷新收款方原币
                    view.updateView("orireceiveamount", 0);
                    view.updateView("oriaccnotpayamount", 0);
                    view.updateView("receiveamount", 0);
                    view.updateView("accnotpayamount", 0);
                }
            }
        }
    }

    /**
     * 是否为借款单(根据入口获取)
     * 
     * @param model
     * @return boolean
     */
    public static boolean isLoan(IDataModel model, IFormView view) {
        // The isloan custom parameter of the form takes precedence and is parsed with
        // Boolean.parseBoolean, so any text other than "true" in any case gives false; without it
        // the model's isloan field is used, and a null there fails on unboxing.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Boolean isLoan = Boolean.FALSE;
        Object isLoanObj = formShowParameter.getCustomParam("isloan");
        if (isLoanObj != null) {
            isLoan = Boolean.parseBoolean(isLoanObj.toString());
        } else {
            isLoan = (Boolean)model.getValue("isloan");
        }
        return isLoan;
    }

    /**
     * 获取出差分录是否单一币别
     * 
     * @return: Boolean
     */
    public static boolean isSingleSectionCurrency(IDataModel model) {
        // True for an empty trip entry or when every row's currency key equals the first row's;
        // ObjectUtils.notEqual treats two null keys as equal, and the first mismatch ends the
        // loop.
        boolean isSingle = true;
        DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
        if (!tripentry.isEmpty()) {
            DynamicObject currencytemp = tripentry.get(0).getDynamicObject("tripcurrency");
            for (DynamicObject dobjet : tripentry) {
                DynamicObject currencyObject = dobjet.getDynamicObject("tripcurrency");
                if (ObjectUtils.notEqual(ErCommonUtils.getPk(currencytemp), ErCommonUtils.getPk(currencyObject))) {
                    isSingle = false;
                    break;
                }
            }
        }
        return isSingle;
    }
}
