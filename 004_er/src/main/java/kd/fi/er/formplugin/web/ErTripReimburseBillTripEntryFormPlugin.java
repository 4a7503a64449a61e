/*
 * Keeps a travel reimbursement bill's derived amounts in step when fields change in its two-level
 * entry grid: trip rows in "tripentry", each holding expense detail rows in "entryentity".
 * propertyChanged checks the changed field name against a series of independent if-blocks. Each
 * block writes dependent fields through model.setValue, which can fire propertyChanged again for
 * those fields, so one edit may cascade: a currency change sets the rate, and the rate sets prices
 * and amounts. The arithmetic itself is delegated to AmountChangeUtil, AmountUtils, OffsetUtils,
 * InvoiceOffsetUtils and ReimburseUtils. Row deletion and data binding refresh totals, labels and
 * currency display, and a ThreadCache counter, when present, tallies handler calls.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单分录监听事件类
 */
public class ErTripReimburseBillTripEntryFormPlugin extends AbstractFormPlugin {

    /**
     * Used for the offset diagnostic in the expense-item branch and for printing the per-thread
     * call count.
     */
    private static final Log log = LogFactory.getLog(ErTripReimburseBillTripEntryFormPlugin.class);

    /**
     * 包月方式标志
     */
    public static final String MONTHLY_TYPE = "2";


    /**
     * The counter is increased on entry and printed at the end, but the monthly-settlement return
     * in the orientryamount branch leaves before the print runs. More than one block can match
     * only for entryamount-style fields that share a label refresh; every other field name is
     * handled by exactly one branch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 自增propertyChanged执行次数
        propertyChangedCountIncrease();

        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read. Its row index and parent row index locate the edited
        // cell, with the parent being the trip row when the field sits in a detail row.
        ChangeData changeValue = changeSet[0];
        Object propValue = changeValue.getNewValue();
        // Passing true asks the model for the bill together with its entry rows, which the trip
        // and detail lookups below navigate.
        DynamicObject dataEntity = model.getDataEntity(true);

        Integer entryRowIndex = null;
        // 受票公司
        DynamicObject costcompany = null;
        // Both header lookups are guarded by a property check so the handler also runs on bill
        // layouts without these fields; the values then stay null. They are only consumed by the
        // invoice-cloud deductibility check in the expense-item branch.
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            costcompany = dataEntity.getDynamicObject("costcompany");
        }
        DynamicObject company = null;
        if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
            company = dataEntity.getDynamicObject("company");
        }

        // Detail-row currency and rate share one branch because both change the converted amounts
        // of the same row.
        if (StringUtils.equalsIgnoreCase(propertyName, "entrycurrency")
                || StringUtils.equalsIgnoreCase(propertyName, "exchangerate")) {
            if(StringUtils.equalsIgnoreCase(propertyName, "entrycurrency")) {
                // An emptied currency is not accepted: the old value is written back and then used
                // for the rate lookup.
                if (propValue == null) {
                    propValue = propValue == null ? changeValue.getOldValue() : propValue;
                    model.setValue("entrycurrency", propValue, changeValue.getRowIndex(), changeValue.getParentRowIndex());
                }
                // Quote type and rate for the chosen currency are read from the returned map.
                // Missing entries fall back to quote type "0" and rate 1, so a currency without a
                // configured rate converts one-to-one.
                Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(propValue), model);
                String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                // The quote-type field is optional on the entity, so it is written only when the
                // model defines it.
                if (model.getProperty("detailquotetype") != null) {
                    model.setValue("detailquotetype", quoteType, changeValue.getRowIndex(), changeValue.getParentRowIndex());
                }
                // Writing exchangerate fires this handler again with propertyName exchangerate,
                // which is the pass that recalculates curprice below.
                model.setValue("exchangerate", exchangeRate, changeValue.getRowIndex(), changeValue.getParentRowIndex());
            }

            // Refreshes the currency-grouped amount display for the affected trip row or detail
            // row before the amounts are recalculated.
            getPropEntryCurrencyExchangeRate(this.getView(), model, changeValue);
            entryRowIndex = changeSet[0].getRowIndex();
            // The false flag together with the single-row list limits the recalculation to the
            // edited detail row; the trip-currency branch passes true with every detail row of the
            // trip.
            AmountChangeUtil.recalcReimburseAmountField(this.getView(), model, changeSet[0].getParentRowIndex(),
                    Lists.newArrayList(entryRowIndex), false);
            AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), changeSet[0].getParentRowIndex(),
                    entryRowIndex, false);
            // 当汇率有变更，重算报销明细金额
            if (StringUtils.equalsIgnoreCase(propertyName, "exchangerate") && propValue != null){
                // 单价重算报销单本位币金额
                BigDecimal price = (BigDecimal) model.getValue("price",
                        changeValue.getRowIndex(), changeValue.getParentRowIndex());
                // The precision for curprice comes from the bill-level currency, while the price
                // branch further down takes it from the detail row's currency.
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                String detailquotetype = (String) model.getValue("detailquotetype", changeValue.getRowIndex(), changeValue.getParentRowIndex());
                model.setValue("curprice", AmountUtils.getCurrencyAmount(price, (BigDecimal) propValue, AmountUtils.getCurrencyPrecision(currency.getPkValue()), detailquotetype),
                        changeValue.getRowIndex(), changeValue.getParentRowIndex());
            }
        }
        // This branch handles the trip-row currency and rate; tripentry is top-level, so its
        // setValue calls pass only a row index.
        if (StringUtils.equalsIgnoreCase(propertyName, "tripcurrency")
                || StringUtils.equalsIgnoreCase(propertyName, "tripexchangerate")) {
            // 行程部分币别汇率
            if(StringUtils.equalsIgnoreCase(propertyName, "tripcurrency")){
                if (propValue == null) {
                    // 币别为空时回退为原值
                    propValue = propValue == null ? changeValue.getOldValue() : propValue;
                    // An emptied trip currency is restored from the old value, as for detail rows.
                    model.setValue("tripcurrency", propValue, changeValue.getRowIndex());
                }

                // Same lookup and defaults as the detail branch: quote type "0" and rate 1 when
                // the map lacks them.
                Map<String, Object> currentEntryExchangeRate = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(propValue), model);
                String tripQuoteType = (String) ObjectUtils.defaultIfNull(currentEntryExchangeRate.get("quoteType"), "0");
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(currentEntryExchangeRate.get("exchangeRate"), BigDecimal.ONE);
                if (model.getProperty("tripquotetype") != null) {
                    model.setValue("tripquotetype", tripQuoteType, changeValue.getRowIndex());
                }
                model.setValue("tripexchangerate", exchangeRate, changeValue.getRowIndex());
            }

            getPropEntryCurrencyExchangeRate(this.getView(), model, changeValue);
            // Here the change row index is the trip row itself, so it selects the trip whose
            // detail rows must be re-priced.
            DynamicObjectCollection entryItemEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(changeSet[0].getRowIndex())
                    .getDynamicObjectCollection("entryentity");
            if (entryItemEntrys != null && !entryItemEntrys.isEmpty()){
                // Builds the list of all detail indices of the trip; for three detail rows it
                // yields [0, 1, 2].
                List<Integer> entryItemRows = Stream.iterate(0, i -> i + 1).limit(entryItemEntrys.size())
                        .collect(Collectors.toList());
                // 更新费用明细报销单金额
                AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), changeSet[0].getRowIndex(), entryItemRows, true);
                // Approval info is refreshed row by row, with the true flag for each detail row
                // under the changed trip.
                entryItemRows.forEach(rowIndex -> AmountChangeUtil.updateTripApproveInfo(this.getModel(),
                        this.getView(), changeSet[0].getRowIndex(), rowIndex, true));
            }
        }
        // A new claimed amount in original currency drives the local amount, the approved amount,
        // tax and the trip totals.
        if (StringUtils.equalsIgnoreCase(propertyName, "orientryamount")) {
            // 原币报销总金额
            BigDecimal exchangeRate = (BigDecimal) this.getModel()
                    .getValue("exchangerate", changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex());
            String detailQuoteType =(String) ObjectUtils.defaultIfNull(this.getModel()
                    .getValue("detailquotetype", changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex()), "0");
            // The converted amount is rounded to the precision of the bill-level currency.
            int precision = AmountUtils.getCurrencyPrecision(model,"currency");
            BigDecimal currencyAmount = AmountUtils.getCurrencyAmount((BigDecimal) changeSet[0].getNewValue(), exchangeRate, precision, detailQuoteType);
            model.setValue("entryamount", currencyAmount, changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex());
            // The approved original amount is reset to the full claimed amount; this write fires
            // the orientryappamount branch, which converts it and refreshes the approval info.
            model.setValue("orientryappamount", changeSet[0].getNewValue(), changeSet[0].getRowIndex(),
                    changeSet[0].getParentRowIndex());
            entryRowIndex = changeSet[0].getRowIndex();
            int parentEntryIndex = changeSet[0].getParentRowIndex();
            DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry")
                    .get(parentEntryIndex).getDynamicObjectCollection("entryentity");
            DynamicObject curEntry = reimburseDetails.get(entryRowIndex);
            // Monthly-settlement rows stop here, so their tax is not recalculated and the trip and
            // header totals are not refreshed by this edit.
            if(MONTHLY_TYPE.equals(curEntry.getString("settlementtype"))){
                // 包月结算不重算税额
                return;
            }

            BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex());
            // The last argument tells the tax update whether the row has a non-zero tax rate.
            AmountChangeUtil.updateTaxAmount(getView(), changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex(), taxRate.compareTo(BigDecimal.ZERO) != 0);
            // 更新行程头和行程明细本位币金额和订单行程金额合计
            AmountChangeUtil.updateTripEntryAndHeadAmount(getView(), getModel(), changeSet[0].getParentRowIndex());
        }
        // Any change to a detail's local claimed or approved amount refreshes the amount label in
        // the trip entry title.
        if (Arrays.asList("entryamount", "entryappamount").contains(propertyName)){
            AmountChangeUtil.updateTripEntryTitleAmountLabel(getView(), getModel());
        }
        // A new local unit price recalculates the approved amount without tax for the trip row
        // that owns the detail.
        if("curprice".equals(propertyName)){
            CalculateTripSumUtil.calculateAppnotaxamount(getView(), changeSet[0].getParentRowIndex());
        }
        // Tax rate and airport construction fee both feed the tax amount, so either one triggers a
        // full tax recalculation and a refresh of the trip and header totals.
        if (StringUtils.equalsIgnoreCase(propertyName, "taxrate")
                || StringUtils.equalsIgnoreCase(propertyName, "airportconstructionfee")) {
            AmountChangeUtil.updateTaxAmount(getView(), changeSet[0].getRowIndex(),
                    changeSet[0].getParentRowIndex(), true);
            // 更新行程头和行程明细本位币金额和订单行程金额合计
            AmountChangeUtil.updateTripEntryAndHeadAmount(getView(), getModel(), changeSet[0].getParentRowIndex());
        }
        // 原币核定金额变更
        if (StringUtils.equalsIgnoreCase(propertyName, "orientryappamount")) {
            // An approved amount in original currency may not exceed the claimed amount.
            entryRowIndex = changeSet[0].getRowIndex();
            int parentEntryIndex = changeSet[0].getParentRowIndex();
            BigDecimal reimburseAppAmountOri = (BigDecimal) changeSet[0].getNewValue();
            BigDecimal oriEntryAmount = (BigDecimal) this.getModel().getValue("orientryamount", changeSet[0].getRowIndex(),
                    changeSet[0].getParentRowIndex());
            // For example, an approved amount of 120 against a claim of 100 is cut to 100. Writing
            // it back fires this branch again, and on that pass the comparison no longer holds.
            if (reimburseAppAmountOri.compareTo(oriEntryAmount) > 0) {
                reimburseAppAmountOri = oriEntryAmount;
                model.setValue("orientryappamount", reimburseAppAmountOri, entryRowIndex.intValue(), parentEntryIndex);
            }

            BigDecimal exchangeRate = (BigDecimal) this.getModel()
                    .getValue("exchangerate", changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex());
            // Rates that are null or whose absolute value is below 0.000001 are treated as 1; a
            // rate of 0.0000005 therefore converts one-to-one.
            exchangeRate = exchangeRate != null && exchangeRate.abs().compareTo(BigDecimal.valueOf(1e-6)) >= 0
                    ? exchangeRate
                    : BigDecimal.ONE;
            String detailquotetype = (String)model.getValue("detailquotetype", entryRowIndex, parentEntryIndex);
            DynamicObject entrycurrency = (DynamicObject)model.getValue("entrycurrency", entryRowIndex, parentEntryIndex);
            // The local approved amount uses the precision of the detail row's own currency.
            model.setValue("entryappamount", AmountUtils.getCurrencyAmount(reimburseAppAmountOri, exchangeRate, AmountUtils.getCurrencyPrecision(entrycurrency.getPkValue()), detailquotetype),
                    entryRowIndex, parentEntryIndex);
            BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", entryRowIndex, parentEntryIndex);
            // The flag passed on is whether the row's tax rate is non-zero.
            AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), parentEntryIndex, entryRowIndex, (BigDecimal.ZERO.compareTo(taxRate) != 0));
            // 更新进销均抵扣、费用抵扣字段
            OffsetUtils.updateDeductibleTax(getView(), entryRowIndex, parentEntryIndex, false);
            // 更新行程头和行程明细本位币金额和订单行程金额合计
            AmountChangeUtil.updateTripEntryAndHeadAmount(getView(), getModel(), changeSet[0].getParentRowIndex());
        }

        // A manually changed tax amount is propagated in order: tax fields first, then approvetax,
        // then deductible tax, then the in/out amounts, then the totals.
        if (StringUtils.equalsIgnoreCase(propertyName, "taxamount")) {
            // The false flag differs from the tax-rate branch, which passes true.
            AmountChangeUtil.updateTaxAmount(getView(), changeSet[0].getRowIndex(),
                    changeSet[0].getParentRowIndex(), false);
            // 默认可报销税额
            setDefaultApproveTax(changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex());
            // 默认进项可抵扣税额
            OffsetUtils.updateDeductibleTax(getView(), changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex(), true);
            // 更新进销项金额
            AmountChangeUtil.updateInOutAmount(getModel(), changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex(), ChangeField.TAX_AMOUNT);
            // 更新行程头和行程明细本位币金额和订单行程金额合计
            AmountChangeUtil.updateTripEntryAndHeadAmount(getView(), getModel(), changeSet[0].getParentRowIndex());
        }
        // Monthly-settlement rows keep their expense item data untouched by this branch.
        if (StringUtils.equalsIgnoreCase(propertyName, "expenseitem")) {
            if(!MONTHLY_TYPE.equals(getModel().getValue("settlementtype",changeValue.getRowIndex(),changeValue.getParentRowIndex()))){
                DynamicObject tripItemDO = (DynamicObject) changeSet[0].getNewValue();
                int rowIndex = changeSet[0].getRowIndex();
                int tripRowIndex = changeSet[0].getParentRowIndex();
                // 如果费用项目为空回退为原值
                if (tripItemDO == null && changeSet[0].getOldValue() != null) {
                    // An emptied expense item is restored from the old value; when there is no old
                    // value the field stays empty and nothing further runs.
                    model.setValue("expenseitem", changeSet[0].getOldValue(), rowIndex, tripRowIndex);
                }
                if (tripItemDO != null) {
                    // The item source decides which defaults apply: manual items take their fields
                    // from the expense item, while invoice-cloud items recompute the offset flag.
                    String itemFrom = (String) this.getModel().getValue("itemfrom", rowIndex);
                    // 差旅费用项目带出字段
                    if (StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {
                        // 当费用来源=手工
                        TripReimburseServiceHelper.whenTripItemChanged(model, tripItemDO, rowIndex);
                    } else if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
                        // 当费用来源=发票云
                        // 受票方为纳税主体
                        boolean deductibleOfTaxPayer = InvoiceOffsetUtils
                                .deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany));

                        if (deductibleOfTaxPayer) {

                            boolean tripItemOffset = tripItemDO.getBoolean("isoffset");
                            // 关联发票均抵扣才能为true
                            Long tripItemEntryId = (Long)dataEntity.getDynamicObjectCollection("tripentry")
                                    .get(changeSet[0].getParentRowIndex())
                                    .getDynamicObjectCollection("entryentity")
                                    .get(rowIndex).getPkValue();
                            boolean invoiceOffset = InvoiceOffsetUtils
                                    .getExpenseRowMapInvoicesOffset(dataEntity, tripItemEntryId, this
                                            .getView());
                            log.info("rowIndex:" + rowIndex + ", tripItemOffset:" + tripItemOffset + ", invoiceOffset:"
                                    + invoiceOffset);

                            // The row is marked as offsettable only when the expense item allows
                            // it and all linked invoices do too.
                            boolean isOffset = tripItemOffset && invoiceOffset;
                            // 费用项目可抵扣且关联发票均可抵扣时，进项均抵扣为是，否则为否
                            model.setValue("offset", isOffset, rowIndex);
                            // 默认进项可抵扣税额=0
                            if (!isOffset) {
                                // When the row is not offsettable, its deductible tax is forced to
                                // zero.
                                model.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
                            }
                        }
                    }
                    // 航空建设费
                    String attribute = tripItemDO.getString("attribute");
                    // For any expense item attribute other than "2", the airport construction fee
                    // is cleared to zero.
                    if (!StringUtils.equals(attribute, "2")) {
                        model.setValue("airportconstructionfee", BigDecimal.ZERO, rowIndex);
                    }

                }
            }
        }
        // 关联费用金额合计赋值到报销总额
        if (StringUtils.equalsIgnoreCase(propertyName, "offsetamount")) {
            // The header total is re-summed from all offset amounts rather than adjusted by the
            // difference.
            BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, this.getView());
            model.setValue("totaloffsetamount", totalOffsetAmount);
        }
        // 当进项税可抵扣变更后，重新合计可抵扣金额
        if (StringUtils.equalsIgnoreCase(propertyName, "deductibletax")) {
            // Deductible tax changes refresh the trip's deductible sum first, then the row's
            // in/out amounts, then its offset flags.
            int rowIndex = changeSet[0].getRowIndex();
            int tripRowIndex = changeSet[0].getParentRowIndex();

            // 更新行程可抵扣金额
            ReimburseUtils.sumTripDeduxibleAmount(this.getModel(), tripRowIndex);
            // 更新进销均金额
            AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, tripRowIndex, ChangeField.DEDUCTIBLE_TAX);
            // 重新计算进销均抵扣和费用抵扣
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(getView(), rowIndex, tripRowIndex);
        }
        // The local unit price follows the original price. A cleared price counts as zero, so
        // curprice becomes zero too.
        if (StringUtils.equals("price", propertyName)) {
            entryRowIndex = changeSet[0].getRowIndex();
            int parentEntryIndex = changeSet[0].getParentRowIndex();
            BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate", entryRowIndex, parentEntryIndex);
            BigDecimal price = propValue != null ? (BigDecimal)propValue : BigDecimal.ZERO;
            String detailQuoteType = (String) model.getValue("detailquotetype", entryRowIndex, parentEntryIndex);
            DynamicObject entryCurrency = (DynamicObject) model.getValue("entrycurrency", entryRowIndex, parentEntryIndex);
            // The converted price uses the detail currency's precision and the row's quote type.
            model.setValue("curprice",AmountUtils.getCurrencyAmount(price, exchangerate,
                            AmountUtils.getCurrencyPrecision(entryCurrency.getPkValue()), detailQuoteType),
                    entryRowIndex, parentEntryIndex);
        }
        // 核定税额变更，重算单价及进销项金额
        if (StringUtils.equals("approvetax", propertyName)) {
            // A new approved tax recalculates the row's unit price from orientryappamount, then
            // its in/out amounts.
            AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity", "orientryappamount",
                    changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex(), "entrycurrency",
                    ChangeField.APPROVE_TAX);
            AmountChangeUtil.updateInOutAmount(this.getModel(), changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex(),
                    ChangeField.APPROVE_TAX);
        }
        // 更新进销均抵扣和费用抵扣
        if (StringUtils.equals("offset", propertyName)) {
            // 默认可抵扣数
            OffsetUtils.updateDeductibleTax(getView(), changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex(), false);
            // 重新计算进销均抵扣和费用抵扣
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(getView(), changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex());

        }
        // A changed in/out amount only triggers a refresh of the offset flags for that row.
        if (StringUtils.equals("iteminoutamount", propertyName)) {
            // 重新计算进销均抵扣和费用抵扣
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(getView(), changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex());
        }
        // 打印propertyChanged执行次数
        propertyChangedCountPrint();
    }

    /**
     * 自增 propertyChanged 执行次数
     */
    private void propertyChangedCountIncrease() {
        // Counting happens only when a caller has placed the control map in ThreadCache. The map
        // must then also hold an AtomicInteger under reimPropertyChangedInvokeCount, because the
        // code reads it without a check.
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map<String, AtomicInteger>) ThreadCache.get("reimIsPushVar");
            AtomicInteger propertyChangedCountAtomic = controlMap.get("reimPropertyChangedInvokeCount");
            propertyChangedCountAtomic.incrementAndGet();
        }
    }

    /**
     * 打印 propertyChanged 执行次数
     */
    private void propertyChangedCountPrint() {
        // Logs the running total for the current thread with the same preconditions as the
        // increment.
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map<String, AtomicInteger>) ThreadCache.get("reimIsPushVar");
            AtomicInteger propertyChangedCountAtomic = controlMap.get("reimPropertyChangedInvokeCount");
            log.info(" propertyTimes " + propertyChangedCountAtomic);
        }
    }

    /**
     * propertyChanged币别和汇率等处理逻辑
     */
    private void getPropEntryCurrencyExchangeRate(IFormView view, IDataModel model, ChangeData changeValue) {
        // Nothing is refreshed when there is no change data or the bill has no trip entries.
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (changeValue == null || tripEntrys == null) {
            return;
        }
        // The helper map always holds a trip index, so this null check does not filter any case.
        Map<String, Object> changeValueEntryIndexMap = getChangeValueEntryIndex(changeValue);
        if (changeValueEntryIndexMap.get("tripcurrentRowIndex") != null) {
            int tripcurrentRowIndex = (int) changeValueEntryIndexMap.get("tripcurrentRowIndex");
            // 参数控制币别及汇率合计金额是否在行程分录中显示
            boolean isCurrencyShowinTripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(getModel().getValue("company")));
            // 非新版差旅报销单时，根据参数开关在行程分录中展示
            if (isCurrencyShowinTripentry && !DailyBillServiceHelper.isNewTripReim(model)) {
                DynamicObject curTripentry = tripEntrys.get(tripcurrentRowIndex);
                AmountChangeUtil.refreshCurrencyShowInTripEntryAmount(view, model, curTripentry);
            } else {
                DynamicObject curTripEntry = tripEntrys.get(tripcurrentRowIndex);
                DynamicObjectCollection curEntrys = curTripEntry.getDynamicObjectCollection("entryentity");
                // A trip row without detail rows has nothing to refresh on the detail level.
                if (curEntrys == null || curEntrys.isEmpty()){
                    return;
                }
                if (changeValueEntryIndexMap.get("curEntryIndex") != null) {
                    int curEntryIndex = (int) changeValueEntryIndexMap.get("curEntryIndex");
                    DynamicObject curEntry = curEntrys.get(curEntryIndex);
                    AmountChangeUtil.refreshCurrencyShowInExpenseEntryAmount(view, model, curTripEntry, curEntry);
                } else {
                    AmountChangeUtil.refreshCurrencyShowInExpenseEntryAmount(view, model, curTripEntry, null);
                }
            }
        }
    }

    /**
     * 计算changeValue映射的行程/明细行索引
     */
    private Map<String, Object> getChangeValueEntryIndex(ChangeData changeValue) {
        // Maps the change to indices. A detail change at row 2 under trip 1 gives curEntryIndex 2
        // and tripcurrentRowIndex 1. A parent index of -1 becomes trip 0. A change in any other
        // entity yields trip 0 and no detail index.
        Map<String, Object> changeValueEntryIndexMap = new HashMap<>();
        int tripcurrentRowIndex = 0;
        String entryName = changeValue.getDataEntity().getDataEntityType().getName();
        if (StringUtils.equalsIgnoreCase(entryName, "tripentry")) {
            // 无父级分录索引，直接从当前变更行取行程索引
            tripcurrentRowIndex = changeValue.getRowIndex();
        } else if (StringUtils.equalsIgnoreCase(entryName, "entryentity")) {
            int curEntryIndex = changeValue.getRowIndex();
            tripcurrentRowIndex = changeValue.getParentRowIndex() == -1 ? 0 : changeValue.getParentRowIndex();
            // 明细行索引暂存，子级根据需要使用
            changeValueEntryIndexMap.put("curEntryIndex",curEntryIndex);
        }
        changeValueEntryIndexMap.put("tripcurrentRowIndex", tripcurrentRowIndex);
        return changeValueEntryIndexMap;
    }

    // 默认可报销税额
    private void setDefaultApproveTax(int rowIndex, int parentIndex) {
        // approvetax is optional on the entity; when present it is reset to the current tax
        // amount, and that write fires the approvetax branch.
        if (this.getModel().getProperty("approvetax") != null) {
            BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex, parentIndex);
            this.getModel().setValue("approvetax", taxAmount, rowIndex, parentIndex);
        }
    }


    /**
     * After rows are deleted, the amounts they contributed are removed from the totals, and
     * loan-related data is cleared according to the header's loan check type.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(entityName, "entryentity")) {
            // 删除明细行
            // 更新行程头和行程明细本位币金额和订单行程金额合计
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(),this.getModel().getEntryCurrentRowIndex("tripentry"));
            String loanType = (String) this.getModel().getValue("loanchecktype");
            AmountChangeUtil.loanClearEntryChange(getView(), getModel(), loanType);
        } else if (StringUtils.equalsIgnoreCase(entityName, "tripentry")) {
            // 更新总额
            AmountChangeUtil.updateTitleAmountTotal(this.getModel());
            String loanType = (String) this.getModel().getValue("loanchecktype");
            AmountChangeUtil.loanClearEntryChange(getView(), getModel(), loanType);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        // The dirty flag is saved because the display flag written below would otherwise mark an
        // untouched bill as changed.
        boolean ischanged = model.getDataChanged();

        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // 参数控制币别及汇率合计金额是否在行程分录中显示
        boolean iscurrencyshowintripentry = !DailyBillServiceHelper.isNewTripReim(this.getModel()) && companyId != null
                && SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
        // The flag is true only for bills that are not the new trip reimbursement type, have a
        // company set and have the company parameter enabled.
        model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);

        model.setDataChanged(ischanged);
        AmountChangeUtil.updateTripEntryTitleAmountLabel(this.getView(), this.getModel());
        // Only bills created by a push are adjusted here. Each trip row containing a
        // monthly-settlement detail takes the currency of the first such detail.
        if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()){
            // 下推时，包月结算的行程币别取明细币别
            DynamicObjectCollection tripEntries = model.getEntryEntity("tripentry");
            for (int i = 0; i < tripEntries.size(); i++) {
                DynamicObject tripEntry = tripEntries.get(i);
                Optional<DynamicObject> findFirst = tripEntry.getDynamicObjectCollection("entryentity").stream()
                        .filter(v -> MONTHLY_TYPE.equals(v.getString("settlementtype"))).findFirst();
                if(findFirst.isPresent()){
                    // 先静默清空，再赋值以触发联动
                    model.beginInit();
                    model.setValue("tripcurrency", null, i);
                    model.endInit();
                    // The currency's primary key is passed as the new value for the trip row at
                    // index i.
                    model.setValue("tripcurrency", ErCommonUtils.getPk(findFirst.get().get("entrycurrency")), i);
                }
             }
        }

        // 如果有调整金额，更改label显示，否则不显示
        BigDecimal encashAmount = (BigDecimal) model.getValue("encashamount");
        // The encashment label is shown only for positive amounts, and the dirty flag is then
        // cleared so opening the bill does not prompt about changed data.
        if (encashAmount.compareTo(BigDecimal.ZERO) > 0){
            AmountChangeUtil.showPayAmountLable(model, this.<Label>getControl("totalencashamountlabel"), "encashamount");
            // 清除修改状态，避免提示数据改变
            model.setDataChanged(false);
        }
    }

    /**
     * 获取用车订单的订单号，费用项目为指定项目时返回null
     */
    private String getOrderNumFromReimburseDetail(DynamicObject reimburseDetail, Long feeId) {
        // Only detail rows whose order form is er_vehiclebill carry an order number worth
        // returning.
        String orderFormId = reimburseDetail.getString("orderformid");
        if (!StringUtils.equals("er_vehiclebill", orderFormId)) {
            return null;
        }
        Long pk = ErCommonUtils.getPk(reimburseDetail.get("expenseitem"));
        // Rows whose expense item equals feeId are excluded and also give null.
        if (pk != null && pk.equals(feeId)) {
            return null;
        }
        return reimburseDetail.getString("ordernum");
    }

    /**
     * 按开票设置计算用车订单服务费税额，并回写到报销明细
     */
    private static void calcServiceFee(List<DynamicObject> vehicleBills, String entryOrderNum, DynamicObject entry
            , Map<String, List<DynamicObject>> invoiceSettingObjectMap) {

        // Picks the vehicle orders whose order number matches the detail row; null entries in the
        // list are skipped.
        List<DynamicObject> vehicleBill = vehicleBills.stream().filter(dynamicObject -> dynamicObject != null && dynamicObject.getString("ordernum").equals(entryOrderNum)).collect(
                Collectors.toList());
        for (DynamicObject orderBill : vehicleBill) {
            List<Map<String, String>> invoiceSetting = new ArrayList<>();
            String server = orderBill.getString("server");
            // Invoice settings are looked up by the order's server value, and only the first
            // setting found for that server is used. Without a setting the list stays empty.
            List<DynamicObject> invoiceSettingLst = invoiceSettingObjectMap.get(server);
            if(invoiceSettingLst != null && !invoiceSettingLst.isEmpty()){
                invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(invoiceSettingLst.get(0), server);
            }

            // Settings are grouped by operation type so the order's own operation type selects its
            // subset. That subset is null when no setting matches.
            Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(
                    Collectors.groupingBy(v ->
                            v.get("operationtype")));
            List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(orderBill.getString(
                    "operationtype"));

            BigDecimal totalTax = BigDecimal.ZERO;
            BigDecimal ticketAmount = BigDecimal.ZERO;
            String producttype = orderBill.getString("producttype");
            // Only product type "1" gets a ticket amount, computed as total minus service fee;
            // total 50 with fee 5 gives 45. Other types pass zero.
            if (producttype.equals("1")) {
                ticketAmount = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
            }
            Map<String, Object> invoiceSetMap = TripReimCreateOrderEntrysUtil.calculateInvoiceSet(orderBill,
                    invoiceSetByOperation, ticketAmount, totalTax, Serviceitem.SERVICE);

            BigDecimal taxamount = BigDecimal.ZERO;
            BigDecimal totalamount = entry.getBigDecimal("orientryamount");
            // A missing serviceamounttax in the result means zero tax.
            BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", BigDecimal.ZERO);
            taxamount = serviceamounttax;
            // The same tax value is written to the tax, approved tax and deductible tax fields.
            // When several orders match, the last one's values remain.
            entry.set("taxamount", taxamount);
            entry.set("approvetax", taxamount);
            entry.set("deductibletax",taxamount);
            // Net amount and price are the claimed original amount minus the tax: a claim of 106
            // with a tax of 6 gives 100 for both.
            entry.set("notaxamount", totalamount.subtract(taxamount));
            entry.set("price", totalamount.subtract(taxamount));
        }
    }



}
