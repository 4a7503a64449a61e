/*
 * Keeps a bill's contract entry in step with its expense entry, pairing rows whose expense
 * supplier (entrywlunit) and contract party (contractpartb) share the same primary key. The static
 * methods share no state and each reads and writes only through the passed IDataModel. Two of them
 * act only on framework-contract bills that were not pushed: one drops contract rows left without
 * a matching supplier, the other writes approved expense totals onto the contract rows as
 * write-off amounts. The rest convert a typed original write-off amount to local currency for one
 * row, or copy contract code and name back onto matching expense rows.
 */
package kd.fi.er.business.pub;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.ObjectUtils;

public class CostestimateBillUtil {


    /**
     * Each supplier's approved local-currency expense total goes to the first contract row of that
     * supplier only; other rows with the same party keep their values. Example: expense rows of 30
     * and 70 for supplier 100 give contractcurrwriteoff 100 on that row, and contractwriteoff is
     * 100 converted with the row's rate and quote type.
     */
    public static void writeOffContract(IDataModel model) {
        Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
        boolean ispush = (Boolean) model.getValue("ispush");
        if (frameworkcontract && !ispush) {
            if (model.getEntryRowCount("contractentry") > 0) {
                DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
                DynamicObjectCollection contractcoll = model.getEntryEntity("contractentry");
                if (expcoll == null || expcoll.size() <= 0) {
                    return;
                }
                // Rows with no supplier or no contract party are left out of the grouping, so they
                // are never matched or written.
                Map<Long, List<DynamicObject>> expenseGroupByWlunit = expcoll.stream().filter(t -> t.get("entrywlunit") != null).collect(Collectors.groupingBy(v -> (Long) v.getDynamicObject("entrywlunit").getPkValue()));
                Map<Long, List<DynamicObject>> contracGroupByPart = contractcoll.stream().filter(t -> t.get("contractpartb") != null).collect(Collectors.groupingBy(v -> (Long) v.getDynamicObject("contractpartb").getPkValue()));
                // 通过报销单分分录供应商计算
                Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = expenseGroupByWlunit.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, List<DynamicObject>> entry = iterator.next();
                    List<DynamicObject> expenseEntryList = entry.getValue();
                    Long key = entry.getKey();
                    BigDecimal expeapprovecurramount = expenseEntryList.stream().map(e->(BigDecimal)e.get("expeapprovecurramount")).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO);
                    Iterator<Map.Entry<Long, List<DynamicObject>>> contractIterator = contracGroupByPart.entrySet().iterator();
                    while (contractIterator.hasNext()) {
                        Map.Entry<Long, List<DynamicObject>> contractentry = contractIterator.next();
                        if (contractentry != null && contractentry.getKey().compareTo(key) == 0) {
                            List<DynamicObject> contractEntryList = contractentry.getValue();
                            if (contractEntryList != null && contractEntryList.size() > 0) {
                                DynamicObject contractEntry = contractEntryList.get(0);
                                // Falls back to 4 decimals when the contract row has no currency.
                                int amtprecision = 4;
                                DynamicObject contractexpcurrency = contractEntry.getDynamicObject("contractexpcurrency");
                                if (contractexpcurrency != null) {
                                    amtprecision = contractexpcurrency.getInt("amtprecision");
                                }
                                BigDecimal expeapproveamount = AmountUtils.getOriAmount(expeapprovecurramount, contractEntry.getBigDecimal("contractexpchangerate"), amtprecision, contractEntry.getString("contractexpquotetype"));
                                // 设置核销本位币金额与核销原币金额
                                contractEntry.set("contractcurrwriteoff", expeapprovecurramount);
                                contractEntry.set("contractwriteoff", expeapproveamount);
                            }
                        }
                    }
                }
            }
        }

    }

    //刷新合同分录（存在就保留，不存在就删除）
    public static void refreshContractEntry(IDataModel model) {
        Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
        boolean ispush = (Boolean) model.getValue("ispush");
        // Only framework-contract bills that were not pushed are refreshed; other bills keep their
        // contract rows as they are.
        if (frameworkcontract && !ispush) {
            if (model.getEntryRowCount("contractentry") > 0) {
                model.updateCache();
                DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
                DynamicObjectCollection contractcoll = model.getEntryEntity("contractentry");
                if (expcoll == null || expcoll.size() <= 0) {
                    // With no expense rows left, no contract row can match, so the whole contract
                    // entry is cleared.
                    model.deleteEntryData("contractentry");
                } else {
                    List<Integer> deleteRows = Lists.newArrayList();
                    // 获取报销单费用承担方组合 维度为供应商 不按照合同
                    Set itemset = (Set) expcoll.stream().map(v -> (((DynamicObject) v.get("entrywlunit")) != null ? ((DynamicObject) v.get("entrywlunit")).getPkValue() : null)).collect(Collectors.toSet());
                    if (itemset != null && !itemset.isEmpty()) {
                        for (int i = 0; i < contractcoll.size(); i++) {
                            // 合同分录为供应商 与 报销单承担方为供应商 对应不上，记住需要删除的行号
                            DynamicObject contractpartb = (DynamicObject) contractcoll.get(i).get("contractpartb");
                            // Contract rows with no party are kept.
                            if (contractpartb != null && !itemset.contains(contractpartb.getPkValue())) {
                                deleteRows.add(i);
                            }
                        }
                    }
                    // 如果报销单分录被删除，合同分录行不存在，直接删除
                    if (!deleteRows.isEmpty() && contractcoll != null && contractcoll.size() > 0) {
                        // Indices are gathered in ascending order from the unchanged collection
                        // and removed in one call, so each still points at its original row.
                        model.deleteEntryRows("contractentry", deleteRows.stream().mapToInt(i -> i).toArray());
                    }
                }
            }

        }
    }

    /**
     * Converts an original-currency write-off on contract row rowIndex to local currency and
     * writes contractcurrwriteoff. A missing rate counts as zero and a missing quote type as "0";
     * with no currency on the row nothing is written. Precision comes from the currency's own
     * setting, not a default.
     */
    public static void refreshContractCurrWriteAmount(IDataModel model, BigDecimal oriAmount, int rowIndex) {
        BigDecimal changeRate = model.getValue("contractexpchangerate", rowIndex) == null ? BigDecimal.ZERO : (BigDecimal) model.getValue("contractexpchangerate", rowIndex);
        String quoteType = ObjectUtils.defaultIfNull((String) model.getValue("contractexpquotetype", rowIndex), "0");
        DynamicObject expCurrency = (DynamicObject) model.getValue("contractexpcurrency", rowIndex);
        if (null == expCurrency) {
            return;
        }
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(expCurrency));
        BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(oriAmount, changeRate, precision, quoteType);
        model.setValue("contractcurrwriteoff", currencyAmount, rowIndex);
    }


    /**
     * Unlike the methods above, this one does not check the framework-contract or push flags.
     */
    public static void refreshExpenseContractInfo(IDataModel model) {
        DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
        DynamicObjectCollection contractEntry = model.getEntryEntity("contractentry");
        if (expenseEntry == null || expenseEntry.size() <= 0) {
            return;
        }
        // When several contract rows share a supplier, the one visited last sets the code and
        // name. Expense rows with no matching contract row keep whatever they already held.
        for (DynamicObject contract : contractEntry) {
            for (int i = 0; i < expenseEntry.size(); i++) {
                DynamicObject wlunit = contract.getDynamicObject("contractpartb");
                DynamicObject entryWlunit = expenseEntry.get(i).getDynamicObject("entrywlunit");
                if (wlunit != null && entryWlunit != null && Objects.equals(wlunit.getPkValue(), entryWlunit.getPkValue())) {
                    String contractcode = contract.getString("contractcode");
                    String contractname = contract.getString("contractname");
                    model.setValue("entrycontractno", contractcode, i);
                    model.setValue("entrycontractname", contractname, i);
                }
            }
        }

    }


}
