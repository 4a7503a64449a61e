/*
 * Recalculates the settlement entry amounts of a bill form when a row's original receive amount or
 * its settlement exchange rate changes. It reads values from one data model and writes results
 * into a second, which can be the same object. On an exchange-rate change, a header flagged as
 * local currency with exactly one settlement row takes the backward path: refreshOriAmount derives
 * the original amount from the settlement total or, when all currency elements match, from
 * directAmount. Every other change reconverts the edited row forward, and handleDiiff then pushes
 * the rounding difference between the rows and the total onto the last foreign-currency row. Both
 * paths keep the unpaid amounts in step with the receive amounts, and the currency-match rules are
 * built on checkAllCurrencyEleIsAccCurrency.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ReceiveEntryPropChange {

    /**
     * Model that the header flags, detail entries, loan entries and settlement total are read
     * from.
     */
    private IDataModel getValueModel;
    /**
     * Model that receives the recalculated settlement-row amounts; when it is a different object
     * from getValueModel, the class treats the form as a split page.
     */
    private IDataModel setValueModel;

    protected static Log logger = LogFactory.getLog(ReceiveEntryPropChange.class);

    public ReceiveEntryPropChange(IDataModel getValueModel, IDataModel setValueModel) {
        this.getValueModel = getValueModel;
        this.setValueModel = setValueModel;
    }

    /**
     * Single-page form: reads and writes go to the same model, so pageSplit reports false.
     */
    public ReceiveEntryPropChange(IDataModel model) {
        this(model,model);
    }

    /**
     * Reconverts the edited row's local and unpaid amounts, then reruns the rounding-difference
     * pass over every settlement row; propValue is not used.
     */
    public void orireceiveamountChange(Object propValue, int rowIndex) {
        refreshAmount(rowIndex);
        handleDiiff("accountentry", "receiveamount", "orireceiveamount","accexchangerate","currency");
    }

    public void accExchangeRateChange(Object propValue, int rowIndex, IFormView view) {
        // When needReForwardCalc holds, the original amount is derived from the settlement total;
        // otherwise the row goes through the same forward reconversion as an original-amount
        // change.
        if (needReForwardCalc()) {
            //费用类型一行且本位币时，直接取金额，需要重新计算原币，会出现数据调整（分摊后的报销单数据修改）
            refreshOriAmount(propValue, rowIndex, view);
        }else{
            orireceiveamountChange(propValue, rowIndex);
        }
    }

    /**
     * <p>单页面时：结算分录仅一行时返回true</p>
     * <p>拆分页面时：两个Model的结算分录均不超过1行，且按id合并后仅一行时返回true</p>
     * @return 是否可根据应收金额结算=原币应收金额
     */
    private boolean needReForwardCalc(){
        // Only a value equal to Boolean.TRUE enables the backward path; null or false keeps the
        // forward path.
        Object isCurrency = getValueModel.getValue("iscurrency");
        boolean needReForwardCalc = false;
        if (Boolean.TRUE.equals(isCurrency)){
            // 记录所有分录的行数，根据分录的id进行判断
            int rowCount = 0;
            DynamicObjectCollection firstEntries = getValueModel.getDataEntity(true).getDynamicObjectCollection("accountentry");
            if (pageSplit()){
                Set<Object> idSet = Sets.newHashSet();
                DynamicObjectCollection secondEntries = setValueModel.getDataEntity(true).getDynamicObjectCollection("accountentry");
                // 拆分页面下，分录的id是2个Model共享的，任一Model超过1行时不统计，行数记为0
                if (firstEntries.size() <= 1 && secondEntries.size() <= 1){
                    secondEntries.forEach(v -> idSet.add(v.getPkValue()));
                    firstEntries.forEach(v -> idSet.add(v.getPkValue()));
                }
                // Example: both models hold one row with the same id, so the set has one element
                // and the result is true; two different ids give 2, and a model with two rows
                // leaves the set empty, so both give false.
                rowCount = idSet.size();
            }else {
                // On a single page the count is simply the number of settlement rows, so zero or
                // several rows give false.
                rowCount = firstEntries.stream().toArray().length;
            }
            needReForwardCalc = rowCount == 1;
        }
        return needReForwardCalc;
    }

    private boolean pageSplit(){
        // Relies on equals between the two models; the single-model constructor makes this false.
        return !getValueModel.equals(setValueModel);
    }

    /**
     * 根据结算金额和汇率重新计算原币应收金额，并刷新未支付金额及结算金额标签
     */
    public void refreshOriAmount(Object propValue, int rowIndex, IFormView view) {
        // The settlement total comes from the read model; in the matching case below it can be
        // replaced by the detail-derived amount.
        BigDecimal encashAmount = AmountChangeUtil.getCashAmount(getValueModel);
        BigDecimal exchangeRate = (BigDecimal) propValue;
        // A zero rate is replaced by 1 before it is passed to getOriAmount.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            exchangeRate = BigDecimal.ONE;
        }
        BigDecimal oriamount;

        // Row 0 of the settlement entry supplies the reference currency, quote type and rate for
        // the match checks, whichever row is being edited.
        DynamicObject accountcurrency = (DynamicObject) setValueModel.getValue("accountcurrency", 0);
        String accQuoteType = (String) setValueModel.getValue("accquotetype", 0);
        BigDecimal accountRate = (BigDecimal) setValueModel.getValue("accexchangerate", 0);
        // When the loan entries and every detail row share row 0's currency, rate and quote type,
        // both amounts are taken straight from the bill details instead of being converted through
        // the rate.
        if (loanEntryEleSame(accountcurrency) && allCurrencyEleSame(accountcurrency, accQuoteType, accountRate)) {
            oriamount = directAmount(getValueModel,true);
            BigDecimal amount = directAmount(getValueModel,false);
            // If the detail-derived local amount differs from the stored settlement total, the
            // total is rewritten so that the row and the header agree.
            if (amount.compareTo(encashAmount) != 0){
                // 更改结算金额
                AmountChangeUtil.setCashAmount(getValueModel,amount);
                encashAmount = amount;
            }
        } else {
            // The quote type falls back to "0" when the field is missing from the model or empty
            // on the row.
            String quoteType = setValueModel.getProperty("accquotetype")==null?"0":ObjectUtils.defaultIfNull(
                    (String)setValueModel.getValue("accquotetype", rowIndex),"0");
            DynamicObject accountCurrency = (DynamicObject) setValueModel.getValue("accountcurrency", rowIndex);
            // Precision comes from the row's settlement currency, or from the header currency when
            // the row has none.
            int amtprecision = accountCurrency== null? ((DynamicObject) setValueModel.getValue("currency")).getInt("amtprecision") :
                    accountCurrency.getInt("amtprecision");
            oriamount = AmountUtils.getOriAmount(encashAmount, exchangeRate,amtprecision,quoteType);
        }
        // 设置原币与金额
        setValueModel.beginInit();
        setValueModel.setValue("orireceiveamount", oriamount, rowIndex);
        setValueModel.endInit();
        view.updateView("orireceiveamount", rowIndex);
        setValueModel.setValue("receiveamount", encashAmount, rowIndex);
        //设置未支付原币、本位币 金额
        setValueModel.setValue("accnotpayamount", encashAmount, rowIndex);
        setValueModel.setValue("oriaccnotpayamount", oriamount, rowIndex);
        view.updateView("accnotpayamount", rowIndex);
        // The label is refreshed only if the view has it. With a header currency, the total is
        // rounded half up to that currency's precision and formatted for the current user, e.g.
        // 123.456 at precision 2 shows as 123.46 with the sign. Without a currency property, the
        // raw total is shown; with the property present but empty, the label keeps its old text.
        Label encashLabel = (Label)view.getControl("totalencashamountlabel");
        if(encashLabel !=null){
            if(getValueModel.getProperty("currency")!=null){
                DynamicObject currency = (DynamicObject) getValueModel.getValue("currency");
                if(currency !=null){
                    String formatMoneyByUser = AmountUtils.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()),
                            currency.getString("sign"),currency.getInt("amtprecision"),
                            encashAmount.setScale(currency.getInt("amtprecision"),RoundingMode.HALF_UP));
                    encashLabel.setText(formatMoneyByUser);
                }
            }else{
                encashLabel.setText(encashAmount.toString());
            }
        }
    }

    /**
     * Tolerance for the rounding-difference pass, read from configuration when each instance is
     * created; a difference outside plus or minus this value is left where it is.
     */
    private BigDecimal diff = ErStdConfig.getAccentryDiffRange();
    /**
     * 处理精度尾差
     * @param accountentry 结算collection
     * @param accReceiveamount 结算分录金额字段
     * @param accOriReceiveAmount 结算分录原币字段
     * @param accExchangeRate 结算分录汇率字段
     * @param currency 结算汇率字段币别
     */
    public void handleDiiff(String accountentry, String accReceiveamount, String accOriReceiveAmount, String accExchangeRate, String currency){
        // Skipped entirely on the backward path, because there refreshOriAmount sets the single
        // row from the total.
        if(!needReForwardCalc()){
            logger.info(">>>>>>>>>>>>>>...>>>>开始处理尾差>>>>");
            // Does nothing when every read-model row has a rate of 1 or no rate; the check reads
            // getValueModel, while the loop below reads and writes setValueModel.
            boolean flag = isExchangerateNotOne(accountentry, accExchangeRate);
            if (!flag){
                return;
            }
            // Precision comes from the currency field named by the last argument, looked up on the
            // read model.
            int currencyPrecision = AmountUtils.getCurrencyPrecision(getValueModel, currency);
            int accountEntrySize = setValueModel.getEntryRowCount(accountentry);
            BigDecimal totalEntryReceiveAmount = BigDecimal.ZERO;
            int lastRowIndex = -1;
            for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(accExchangeRate, rowIndex),BigDecimal.ONE);
                BigDecimal oriReceiveAmount = ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(accOriReceiveAmount, rowIndex),BigDecimal.ZERO);
                // Remembers the last row that is both foreign (rate not 1) and non-zero; only that
                // row absorbs the difference.
                if(exchangeRate.compareTo(BigDecimal.ONE)!=0 && oriReceiveAmount.compareTo(BigDecimal.ZERO)!=0){
                    lastRowIndex=rowIndex;
                }
                String quoteType = setValueModel.getProperty("accquotetype")==null?"0":ObjectUtils.defaultIfNull((String)setValueModel.getValue("accquotetype", rowIndex),"0");
                BigDecimal receiveAmount = AmountUtils.getCurrencyAmount(oriReceiveAmount,exchangeRate, currencyPrecision,quoteType);
                // Every row is reconverted, and its unpaid amount is set to the full converted
                // amount, with no paid amount deducted.
                setValueModel.setValue(accReceiveamount,receiveAmount,rowIndex);
                setValueModel.setValue("accnotpayamount",receiveAmount,rowIndex);
                totalEntryReceiveAmount = totalEntryReceiveAmount.add(receiveAmount);
            }
            BigDecimal encashamount = AmountChangeUtil.getCashAmount(getValueModel);
            BigDecimal tailDiff = encashamount.subtract(totalEntryReceiveAmount);
            logger.info(">>>>>>totalEntryReceiveAmount："+totalEntryReceiveAmount+">>>>> encashamount:"+encashamount+">>>>>tailDiff:"+tailDiff);
            // Example with a tolerance of 0.05: a total of 100.00 and three foreign rows
            // converting to 33.33 each give 99.99 and a difference of 0.01, so the last such row
            // becomes 33.34. A difference of 0.10 would be left unabsorbed, and so would any
            // difference when no foreign non-zero row exists.
            if(lastRowIndex!=-1 && accountEntrySize>0 && tailDiff.compareTo(diff)<=0 && tailDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1)))>=0){
                BigDecimal lastExchangeRate = ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(accExchangeRate, lastRowIndex),BigDecimal.ONE);
                BigDecimal lastOriAmount = ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(accOriReceiveAmount, lastRowIndex),BigDecimal.ZERO);
                String quoteType = setValueModel.getProperty("accquotetype")==null?"0":ObjectUtils.defaultIfNull((String)setValueModel.getValue("accquotetype", lastRowIndex),"0");
                // The last row's amount is converted again from its own values rather than reused
                // from the loop, then shifted by the difference.
                BigDecimal lastRowAmount = AmountUtils.getCurrencyAmount(lastOriAmount,lastExchangeRate, currencyPrecision,quoteType);
                setValueModel.setValue(accReceiveamount,tailDiff.add(lastRowAmount),lastRowIndex);
                setValueModel.setValue("accnotpayamount",tailDiff.add(lastRowAmount),lastRowIndex);
                logger.info(">>>>>>>>>>>>>>...>>>>尾差处理结束>>>>");
            }
        }
    }

    /**
     * 是否有明细非本位币
     * @param entryName 分录标识
     * @param exchangerateName 汇率字段
     * @return 存在汇率不为1的明细时返回true
     */
    public boolean isExchangerateNotOne(String entryName, String exchangerateName){
        // Reads the read model only. Null rates are skipped, so an empty entry, or one whose rates
        // are all null or 1, gives false; compareTo makes 1.00 count as 1.
        DynamicObjectCollection entry = getValueModel.getEntryEntity(entryName);
        boolean flag = false;
        for (DynamicObject detail : entry) {
            BigDecimal exchangerate = detail.getBigDecimal(exchangerateName);
            if (exchangerate != null && exchangerate.compareTo(BigDecimal.ONE) !=0){
                flag = true;
                break;
            }
        }
        return  flag;
    }

    /**
     * Reconverts one settlement row, then sets its unpaid amounts to receive minus paid in both
     * currencies; a paid field missing from the model counts as zero.
     */
    private void refreshAmount(int rowIndex) {
        refreshEntryAmount("accountentry", "orireceiveamount", "receiveamount","accexchangerate","accquotetype",rowIndex);
        BigDecimal oriPayedAmount = BigDecimal.ZERO;
        BigDecimal payedAmount = BigDecimal.ZERO;
        if(setValueModel.getProperty("oriaccpayedamount")!=null){
            oriPayedAmount = (BigDecimal)setValueModel.getValue("oriaccpayedamount",rowIndex);
        }
        if(setValueModel.getProperty("accpayedamount")!=null){
            payedAmount = (BigDecimal)setValueModel.getValue("accpayedamount",rowIndex);
        }
        BigDecimal oriRecAmount = (BigDecimal)setValueModel.getValue("orireceiveamount",rowIndex);
        BigDecimal recAmount = (BigDecimal)setValueModel.getValue("receiveamount",rowIndex);

        setValueModel.setValue("oriaccnotpayamount",oriRecAmount.subtract(oriPayedAmount),rowIndex);
        setValueModel.setValue("accnotpayamount",recAmount.subtract(payedAmount),rowIndex);
    }

    /**
     * 集合借款变更刷新行
     * @param entryField collection标识
     * @param oriAmountField 结算依据原币字段
     * @param amountField 结算依据本位币字段
     * @param exchangeRateField 汇率字段
     */
    @Deprecated
    public void refreshEntryAmount(String entryField, String oriAmountField, String amountField, String exchangeRateField, int rowIndex) {
        // Row index -1 means there is no current row and is mapped to the first row.
        if(rowIndex==-1){
            rowIndex=0;
        }
        int rowNum = setValueModel.getEntryRowCount(entryField);
        // Nothing is written when the entry has no rows.
        if (rowNum == 0) {
            return;
        }
        BigDecimal oriAmount = (BigDecimal)setValueModel.getValue(oriAmountField, rowIndex);
        BigDecimal exchangeRate = (BigDecimal) setValueModel.getValue(exchangeRateField,rowIndex);
        if(exchangeRate == null){
            exchangeRate = BigDecimal.ONE ;
        }
        // Converts by plain multiplication with no quote type, e.g. 10.00 at rate 6.4567 and
        // precision 2 gives 64.567000, rounded half up to 64.57.
        BigDecimal amount = oriAmount.multiply(exchangeRate)
                .setScale(AmountUtils.getCurrencyPrecision(setValueModel, "currency"), BigDecimal.ROUND_HALF_UP);;

        setValueModel.setValue(amountField,amount,rowIndex);
    }

    /**
     * 集合借款变更刷新行
     * @param entryField collection标识
     * @param oriAmountField 结算依据原币字段
     * @param amountField 结算依据本位币字段
     * @param exchangeRateField 汇率字段
     * @param quoteTypeField 报价方式字段
     */
    public void refreshEntryAmount(String entryField, String oriAmountField, String amountField, String exchangeRateField,String quoteTypeField, int rowIndex) {
        if(rowIndex==-1){
            rowIndex=0;
        }
        int rowNum = setValueModel.getEntryRowCount(entryField);
        if (rowNum == 0) {
            return;
        }
        // Unlike the deprecated overload, a null amount and a null rate default to 0 and 1, and
        // the quote type is passed on, so AmountUtils.getCurrencyAmount can convert according to
        // it.
        BigDecimal oriAmount = ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(oriAmountField, rowIndex),BigDecimal.ZERO);
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(exchangeRateField,rowIndex),BigDecimal.ONE);
        String quoteType = setValueModel.getProperty(quoteTypeField)==null?"0":ObjectUtils.defaultIfNull((String)setValueModel.getValue(quoteTypeField, rowIndex),"0");
        // Precision is taken from the header currency of the write model, not from the row's
        // settlement currency.
        BigDecimal amount = AmountUtils.getCurrencyAmount(oriAmount,exchangeRate,
                AmountUtils.getCurrencyPrecision(setValueModel, "currency"), quoteType);

        setValueModel.setValue(amountField,amount,rowIndex);
    }



    /**
     * 费用类型与借款明细金额一致时直接用于结算的原直接取金额方法
     */
    public static BigDecimal directAmount(IDataModel model,boolean isOri){
        // The result is the approved amount minus cleared loans minus withheld amounts; a model
        // with neither detail entry returns zero.
        BigDecimal sumApprveAmount = BigDecimal.ZERO ;
        BigDecimal sumAccloanAmount = BigDecimal.ZERO ;
        BigDecimal sumProxyAmount= BigDecimal.ZERO;
        if(model.getProperty("expenseentryentity")!=null){

            // isOri selects the original-currency field names when true and the local-currency
            // names when false.
            String ApprveAmount = isOri?"expeapproveamount":"expeapprovecurramount";
            String accloanamount = isOri?"accloanamount":"curraccloanamount";
            String proxyamt = isOri?"proxyamt":"curproxyamt";
            String monthSettleAmt   = isOri?"tripbookamount":"tripbookcuramount";

            // An empty detail entry sums to zero through orElse.
            sumApprveAmount = model.getDataEntity(true)
                    .getDynamicObjectCollection("expenseentryentity").stream()
                    .map(v -> v.getBigDecimal(ApprveAmount))
                    .reduce((a,b) -> a.add(b))
                    .orElse(BigDecimal.ZERO);
            if(model.getProperty("writeoffmoney")!=null){
                sumAccloanAmount = model.getDataEntity(true)
                        .getDynamicObjectCollection("writeoffmoney").stream()
                        .map(v -> v.getBigDecimal(accloanamount))
                        .reduce((a,b) -> a.add(b))
                        .orElse(BigDecimal.ZERO);
            }
            // 代扣时扣除代扣金额
            if(model.getProperty(proxyamt)!=null && (boolean)model.getValue("proxytax")){
                sumProxyAmount = model.getDataEntity(true)
                        .getDynamicObjectCollection("expenseentryentity").stream()
                        .map(v -> v.getBigDecimal(proxyamt))
                        .reduce((a,b) -> a.add(b))
                        .orElse(BigDecimal.ZERO);
            }
            // 扣除月结金额
            if(model.getProperty(monthSettleAmt) != null){
                // The monthly-settled amount is taken off the approved total before loans and
                // withholding are deducted, e.g. approved 1000, monthly 200, loans 300 and
                // withheld 50 give 450.
                BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", monthSettleAmt);
                sumApprveAmount = sumApprveAmount.subtract(monthSettleAmount);
            }
        }else if(model.getProperty("entryentity")!=null){
            String ApprveAmount = isOri?"orientryappamount":"entryappamount";
            String accloanamount = isOri?"loanclearoriamount":"loanclearamount";
            String reqAmount = isOri? "triporiaccappamount":"tripaccappamount";
            // For a trip request bill the trip rows are summed directly; for other bills the
            // detail rows nested under each trip row are flattened first.
            if (ErEntityTypeUtils.isTripReqBill(model.getDataEntityType().getName())) {
                sumApprveAmount = model.getDataEntity(true).getDynamicObjectCollection("tripentry").stream()
                        .map(v -> v.getBigDecimal(reqAmount))
                        .reduce((a,b) -> a.add(b))
                        .orElse(BigDecimal.ZERO);
            } else {
                //排除：结算分录中的结算方式为垫支的分录
                sumApprveAmount = model.getDataEntity(true).getDynamicObjectCollection("tripentry").stream()
                        .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream()
                                .filter(v -> !"2".equals(v.getString("settlementtype")))
                                .map(v -> v.getBigDecimal(ApprveAmount))
                        )
                        .reduce((a,b) -> a.add(b))
                        .orElse(BigDecimal.ZERO);
            }
            if(model.getProperty("clearloanentry")!=null){
                sumAccloanAmount = model.getDataEntity(true).getDynamicObjectCollection("clearloanentry").stream()
                        .map(v -> v.getBigDecimal(accloanamount))
                        .reduce((a,b) -> a.add(b)).orElse(BigDecimal.ZERO);
            }
        }
        BigDecimal directamount = sumApprveAmount.subtract(sumAccloanAmount).subtract(sumProxyAmount);

        return directamount;
    }


    /**
     * Returns true when no row of the named entry differs from accEle in field eleName. The
     * default is returned when the entry or the field is missing from the model, or when the entry
     * has no rows.
     */
    private boolean checkAllCurrencyEleIsAccCurrency(IDataModel model,String entryName,String eleName,Object accEle, boolean defaultFlag){
        if(model.getProperty(entryName)!=null && model.getProperty(eleName)!=null){
            DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection(entryName);
            if (entry.size()==0){
                return defaultFlag;
            }
            Stream<DynamicObject> stream;
            // Only these entry names are supported; any other name gives false rather than the
            // default.
            switch (entryName) {
                    case "expenseentryentity":
                    case "clearloanentry":
                    case "writeoffmoney":
                        stream = entry.stream();
                        break;
                    case "tripentry":
                        if (!ErEntityTypeUtils.isTripReqBill(model.getDataEntityType().getName())) {
                            // Detail rows with settlement type "2" are dropped; if every row is
                            // dropped, the stream is empty and the result is true, not the
                            // default.
                            List<DynamicObject> detailRows = entry.stream()
                                    .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                                    .filter(x -> !"2".equals(x.getString("settlementtype")))
                                    .collect(Collectors.toList());
                            stream = detailRows.stream();
                        } else {
                            stream = entry.stream();
                        }
                        break;
                    default:
                        return false;
            }
            return !stream.anyMatch(v -> {
                // The comparison follows accEle's type. Strings compare null-safely, and decimals
                // use compareTo, so scale is ignored. Currencies compare by id, and a row with no
                // currency does not count as different. A null or other-typed accEle never
                // differs, so the result is then true.
                if (accEle instanceof String) {
                    return !StringUtils.equals((String)accEle, v.getString(eleName));
                } else if(accEle instanceof BigDecimal){
                    return v.getBigDecimal(eleName).compareTo((BigDecimal)accEle)!=0;
                } else if(accEle instanceof DynamicObject){
                    DynamicObject entryCurrency = v.getDynamicObject(eleName);
                    return entryCurrency != null && entryCurrency.getLong("id") !=ErCommonUtils.getPk(accEle);
                }
                return false;
            });
        }
        return  defaultFlag;
    }

    /**
     * 已作废
     * @param model 数据模型
     * @param entryName 分录标识
     * @param rateName 汇率字段
     * @param accRate 结算汇率
     * @param defaultFlag 无分录或字段时的返回值
     * @return 分录汇率是否均为结算汇率
     */
    @Deprecated
    public boolean entryAllRateIsAccRate(IDataModel model,String entryName,String rateName,BigDecimal accRate,Boolean defaultFlag){
        // Delegates to the generic check with the rate as the reference value.
        return checkAllCurrencyEleIsAccCurrency(model,entryName,rateName,accRate,defaultFlag);
    }



    /**
     * 借款单币别、汇率、报价方式与结算依据一致
     * @param accCurrency 结算币别
     * @param accQuoteType 结算报价方式
     * @param exchangeRate 结算汇率
     * @return 费用明细的币别、汇率、报价方式是否均与结算依据一致
     */
    private boolean allCurrencyEleSame(DynamicObject accCurrency,String accQuoteType, BigDecimal exchangeRate){
        // The default names fit the expense detail entry, and the trip names replace them when the
        // model has no expense detail. All three checks default to false, so a missing or empty
        // entry sends refreshOriAmount to the rate-conversion path.
        String entryName = "expenseentryentity";
        String accQuoteName = "expquotetype";
        String rateName = "exchangerate";
        String currencyName = "entrycurrency";
        // 无费用明细分录时按行程分录判断
        if(getValueModel.getProperty("expenseentryentity")==null){
            entryName="tripentry";
            // Trip request bills keep these fields on the trip rows themselves; other bills keep
            // them on the nested detail rows.
            if (ErEntityTypeUtils.isTripReqBill(getValueModel.getDataEntityType().getName())) {
                currencyName="tripcurrency";
                accQuoteName ="tripquotetype";
                rateName ="tripexchangerate";
            } else {
                accQuoteName ="detailquotetype";
                rateName ="exchangerate";
                currencyName="entrycurrency";
            }
        }
        // 1、费用明细币别也为借款币别
        boolean currencyFlag = checkAllCurrencyEleIsAccCurrency(getValueModel,entryName,currencyName,accCurrency, false);
        // 2、类型或交易汇率为借款汇率
        boolean rateTypeFlag = checkAllCurrencyEleIsAccCurrency(getValueModel,entryName,rateName,exchangeRate, false);
        // 3、原结算报价方式为借款报价方式
        boolean QuoteTypeFlag = checkAllCurrencyEleIsAccCurrency(getValueModel,entryName,accQuoteName,accQuoteType, false);
        // 费用类型 币种均为借款币且汇率均为借款汇率时 金额=原币
        return currencyFlag && QuoteTypeFlag && rateTypeFlag;
    }

    /**
     * 核销借款金额=结算本位币且核销借款/还款借款币种与借款金额=结算本位币
     * @param accCurrency 结算币别
     * @return 核销/还款分录是否满足金额=原币的条件
     */
    private boolean loanEntryEleSame(DynamicObject accCurrency){
        // Returns true when there is nothing to clear or when the clearing rows use the settlement
        // currency.
        boolean writeOffFlag =true;
        // 标志先记录是否无核销/还款金额；有金额且类型为"1"时再校验币别
        if(getValueModel.getProperty("expenseentryentity")!=null
                && getValueModel.getProperty("writeofftype")!=null
                && !(writeOffFlag = getValueModel.getDataEntity(true).getDynamicObjectCollection("writeoffmoney").size()==0||getValueModel.getDataEntity(true).getDynamicObjectCollection("writeoffmoney").stream().allMatch(row -> row.getBigDecimal("accloanamount").compareTo(BigDecimal.ZERO) == 0))
                && StringUtils.equals((String)getValueModel.getValue("writeofftype"), "1")){
            // Example: a write-off row of 500 with type "1" compares that row's loan currency with
            // row 0's settlement currency. With any other type the flag stays false, unless the
            // model also has loanchecktype, in which case the second branch reassigns it.
            writeOffFlag = checkAllCurrencyEleIsAccCurrency(getValueModel,"writeoffmoney","loancurrency",accCurrency,true);
        }else if(getValueModel.getProperty("loanchecktype")!=null
                && !(writeOffFlag = getValueModel.getDataEntity(true).getDynamicObjectCollection("clearloanentry").size()==0||getValueModel.getDataEntity(true).getDynamicObjectCollection("clearloanentry").stream().allMatch(row -> row.getBigDecimal("loanclearoriamount").compareTo(BigDecimal.ZERO) == 0))
                && StringUtils.equals((String)getValueModel.getValue("loanchecktype"), "1")){
            // Same rule for repayment entries under loanchecktype; a row with no loan currency
            // counts as matching.
            writeOffFlag = checkAllCurrencyEleIsAccCurrency(getValueModel,"clearloanentry","loancurrency",accCurrency,true);
        }
        return writeOffFlag;
    }


    /**
     * Public form of the full currency match: the detail rows are checked first, and the loan
     * entries only if the detail rows match.
     */
    public boolean pubAllCurrencyEleSame(DynamicObject accCurrency,String accQuoteType, BigDecimal exchangeRate){
        return allCurrencyEleSame(accCurrency,accQuoteType,exchangeRate) && loanEntryEleSame(accCurrency);
    }

 }
