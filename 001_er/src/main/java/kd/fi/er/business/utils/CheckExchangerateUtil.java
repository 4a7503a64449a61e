/*
 * Checks that bill entry lines whose currency differs from the bill's base currency do not carry a
 * zero exchange rate. It also offers a separate check for whether any rate exists from one
 * currency to a company's local currency. The static map, filled once in the static block, lists
 * for each bill type the entries to scan and the rate and currency fields each entry holds. A
 * dotted entry name such as tripentry.entryentity means a sub-entry inside each row of the outer
 * entry. checkExchangetate walks those entries and passes each collection to the private
 * checkExchangerate, merges the returned currency-name sets through ErrorMsgMap, and getErrorMsg
 * turns them into one message.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.common.EntityTypeEnum;

public class CheckExchangerateUtil {

    /**
     * 校验明细币种到本位币的汇率
     * 汇率不存在或为0时返回true
     */
    public static boolean checkExchangerate(DynamicObject costCompanyO, DynamicObject costCompany, DynamicObject localCurrencyO, Object currenIdO) {
        // Any missing input yields false, so the caller treats the rate as present and reports
        // nothing.
        if (currenIdO == null || localCurrencyO == null || costCompanyO == null) {
            return false;
        }
        Long localCurrency = (Long) localCurrencyO.getPkValue();
        Long exchangeTable = BaseCurrencyServiceHelper
                .getExrateTableId(costCompanyO.getPkValue(), costCompany);
        // This empty map is used when no exchange-rate table is found for the company, so the
        // lookup below finds no rate and the method returns true.
        Map<String, Object> map = new HashMap<String, Object>(2);
        if (exchangeTable != null) {
            map = BaseDataServiceHelper
                    .getExchangeRateMap(ErCommonUtils.getPk(currenIdO), localCurrency, exchangeTable,
                            new Date());
        }
        BigDecimal exchangeRate = (BigDecimal) map.get("exchangeRate");
        // compareTo ignores scale, so a stored rate of 0.00 also counts as zero and gives true.
        return exchangeRate == null || BigDecimal.ZERO.compareTo(exchangeRate) == 0;
    }

    public static List<String> checkExchangetate(DynamicObject dynamicObject) {
        // The list is empty when the bill has no currency field or no value in it. Otherwise it
        // holds at most one message, naming every non-local currency found with a zero rate across
        // all configured entries.
        List<String> messages = new ArrayList<>(1);

        IDataEntityProperty currency = dynamicObject.getDataEntityType().getProperties()
                .get("currency");
        if (currency == null) {
            return messages;
        }
        Long localCurrency = ErCommonUtils.getPk(currency.getValueFast(dynamicObject));
        if (localCurrency == null) {
            return messages;
        }

        // ErrorMsgMap merges sets under the same key, so names found in several entries accumulate
        // instead of replacing each other.
        Map<Integer, Set<String>> errorMsgs = new ErrorMsgMap(4);
        List<ExchangerateEntry> list = getExchangerate(dynamicObject.getDataEntityType().getName());
        for (ExchangerateEntry exchangerateEntry : list) {
            // On a trip reimbursement bill whose billkind is "1", only the top-level tripentry is
            // skipped. Its nested tripentry.entryentity is still checked because that entry name
            // differs.
            if (ErEntityTypeUtils.isTripReimburseBill(dynamicObject.getDataEntityType().getName())) {
                if ("1".equals(dynamicObject.getString("billkind")) && exchangerateEntry.getEntryName().equals("tripentry")) {
                    continue;
                }
            }
            // "tripentry.entryentity" splits into ["tripentry", "entryentity"], while a plain name
            // gives one element.
            String[] entryNames = exchangerateEntry.getEntryName().split("\\.");
            DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection(entryNames[0]);
            // Empty entries are skipped because the field metadata is read from the first row.
            if (entryCollection.size() == 0) {
                continue;
            }
            // The nested path is taken only when the outer entry's row type has some entry-typed
            // property. Otherwise only the first name is scanned, in the else branch, even for a
            // dotted name.
            if (entryNames.length > 1 && entryCollection.get(0).getDataEntityType().getProperties().stream()
                    .filter(p -> p instanceof EntryProp).findFirst().isPresent()) {

                for (DynamicObject dynamicObject1 : entryCollection) {
                    DynamicObjectCollection collection = dynamicObject1.getDynamicObjectCollection(entryNames[1]);
                    if (collection.size() == 0) {
                        continue;
                    }
                    // Field metadata is looked up for each outer row from its first sub-entry row,
                    // which is why an outer row with an empty sub-entry is skipped above.
                    IDataEntityProperty dataEntityProperty = collection.get(0).getDataEntityType()
                            .getProperties().get(exchangerateEntry.getPropertyName());
                    IDataEntityProperty loanCurrency = collection.get(0).getDataEntityType()
                            .getProperties().get(exchangerateEntry.getEntryCurrency());
                    RefObject<String> refObject = new RefObject<>();
                    Map<Integer, Set<String>> result = checkExchangerate(localCurrency,
                            dynamicObject1.getDynamicObjectCollection(entryNames[1]), dataEntityProperty, loanCurrency,
                            refObject);
                    for (Map.Entry<Integer, Set<String>> entry : result.entrySet()) {
                        errorMsgs.put(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                IDataEntityProperty dataEntityProperty = entryCollection.get(0)
                        .getDataEntityType().getProperties().get(exchangerateEntry.getPropertyName());
                IDataEntityProperty loanCurrency = entryCollection.get(0).getDataEntityType()
                        .getProperties().get(exchangerateEntry.getEntryCurrency());
                RefObject<String> refObject = new RefObject<>();
                Map<Integer, Set<String>> result = checkExchangerate(localCurrency, entryCollection, dataEntityProperty,
                        loanCurrency, refObject);
                for (Map.Entry<Integer, Set<String>> entry : result.entrySet()) {
                    errorMsgs.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Zero-rate currencies A and B, for example, give "A、B" followed by the rate text, and the
        // cannot-submit text is appended here.
        StringBuilder sb = getErrorMsg(errorMsgs);
        if (sb.length() > 0) {
            sb.append(ResManager.loadKDString("不能提交。", "CheckExchangerateUtil_1", "fi-er-business",
                    new Object[0]));
            messages.add(sb.toString());
        }
        return messages;
    }

    // 拼接汇率为0的币种提示信息
    private static StringBuilder getErrorMsg(Map<Integer, Set<String>> result) {
        // Each non-empty key adds its names joined by "、", followed by the rate text formatted
        // with the key itself as the rate shown. Key 0 therefore reads as a rate of 0.
        StringBuilder sb = new StringBuilder();
        if (result.get(0) != null && result.get(0).size() > 0) {
            sb.append(String.join("、", result.get(0).toArray(new String[] {})));
            String mes = ResManager.loadKDString("汇率为%s，", "CheckExchangerateUtil_2", "fi-er-business",
                    new Object[0]);
            sb.append(String.format(mes, 0));
        }
        if (result.get(1) != null && result.get(1).size() > 0) {
            sb.append(String.join("、", result.get(1).toArray(new String[] {})));
            String mes = ResManager.loadKDString("汇率为%s，", "CheckExchangerateUtil_2", "fi-er-business",
                     new Object[0]);
            sb.append(String.format(mes, 1));
        }
        return sb;
    }

    /**
     * @param localCurrency：本位币币种
     * @param collection：这是一个单据体
     * @param rateProperty：汇率字段
     * @param currencyProperty：币种字段
     * @return 0：汇率为0的币种名称集合
     */
    private static Map<Integer, Set<String>> checkExchangerate(Long localCurrency,
            DynamicObjectCollection collection, IDataEntityProperty rateProperty, IDataEntityProperty currencyProperty,
            RefObject refObject) {
        // The map binds key 0 to the names of currencies that differ from localCurrency and have a
        // rate of exactly zero. It is empty when either field is absent from the row type or no
        // row matches. Rows with no currency or no rate are ignored.
        Map<Integer, Set<String>> result = new ErrorMsgMap(2);
        if (rateProperty == null || currencyProperty == null) {
            return result;
        }
        Set<String> zero = new HashSet<>(2);
        for (DynamicObject dynamicObject : collection) {
            Object rate = rateProperty.getValueFast(dynamicObject);
            Long entryCurrency = ErCommonUtils.getPk(currencyProperty.getValueFast(dynamicObject));
            if (entryCurrency != null && !entryCurrency.equals(localCurrency) && rate != null
                    && BigDecimal.ZERO.compareTo((BigDecimal) rate) == 0) {
                // The set drops duplicate names when several rows share a currency, but each
                // matching row still runs its own name query.
                zero.add(getCurrencyName(entryCurrency));
            }
        }
        if (zero.size() > 0) {
            result.put(0, zero);
        }
        return result;
    }

    private static String getCurrencyName(Long entryCurrency) {
        // Reads the name of the bd_currency record with this id. An unknown id yields an empty
        // string, which then appears as a blank name in the message.
        DynamicObject entryCur = QueryServiceHelper
                .queryOne("bd_currency", "name", new QFilter[] { new QFilter("id", "=", entryCurrency) });
        if (entryCur != null) {
            return entryCur.getString("name");
        }
        return "";
    }

    public static List<ExchangerateEntry> getExchangerate(String entityId) {
        EntityTypeEnum entityTypeEnum = ErEntityTypeUtils.getEntityType(entityId);
        // Bill types with no entry in the map get a fresh empty list, so no check runs for them.
        return map.get(entityTypeEnum) == null ? new ArrayList<>() : map.get(entityTypeEnum);
    }

    /**
     * Describes one entry to check: the entry name, dotted for a sub-entry, the field holding the
     * rate, and the field holding the entry currency.
     */
    static class ExchangerateEntry {
        private String entryName;
        private String propertyName;
        private String entryCurrency;

        public ExchangerateEntry(String entryName, String propertyName, String entryCurrency) {
            this.entryName = entryName;
            this.propertyName = propertyName;
            this.entryCurrency = entryCurrency;
        }

        public String getEntryName() {
            return entryName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getEntryCurrency() {
            return entryCurrency;
        }
    }

    /**
     * Keyed by EntityTypeEnum. Several bill types map to the same list instances, so a change to
     * one shared list affects every type that maps to it.
     */
    private static final HashMap<Object, List<ExchangerateEntry>> map = new HashMap<>(18);
    static {
        ExchangerateEntry accountentry = new ExchangerateEntry("accountentry", "accexchangerate", "accountcurrency");
        ExchangerateEntry tripentry = new ExchangerateEntry("tripentry", "tripexchangerate", "tripcurrency");
        ExchangerateEntry expenseentryentity = new ExchangerateEntry("expenseentryentity",
                "exchangerate", "entrycurrency");

        ExchangerateEntry entry = new ExchangerateEntry("tripentry.entryentity", "exchangerate",
                "entrycurrency");
        //差旅申请单
        List<ExchangerateEntry> tripList = new ArrayList<>(2);
        tripList.add(accountentry);
        tripList.add(tripentry);
        map.put(EntityTypeEnum.TRIPREQBILL, tripList);
        //差旅报销单
        List<ExchangerateEntry> tripreimburseList = new ArrayList<>(3);
        tripreimburseList.add(accountentry);
        tripreimburseList.add(tripentry);
        tripreimburseList.add(entry);
        map.put(EntityTypeEnum.TRIPREIMBURSEBILL, tripreimburseList);
        //日常费用申请单
        map.put(EntityTypeEnum.DAILYAPPLYBILL, Collections.singletonList(expenseentryentity));
        //借款单、日常费用报销单
        List<ExchangerateEntry> dailyLoanBill = new ArrayList<>(2);
        dailyLoanBill.add(accountentry);
        dailyLoanBill.add(expenseentryentity);
        map.put(EntityTypeEnum.DAILYLOANBILL, dailyLoanBill);
        map.put(EntityTypeEnum.DAILYREIMBURSEBILL, dailyLoanBill);
        //对公报销单
        ExchangerateEntry assetentry = new ExchangerateEntry("assetentry", "assetexchangerate", "assetcurrency");
        List<ExchangerateEntry> list = new ArrayList<>(3);
        // Public reimbursement bills check the same entries as daily loan bills, plus assetentry.
        list.addAll(dailyLoanBill);
        list.add(assetentry);
        map.put(EntityTypeEnum.PUBLICREIMBURSEBILL, list);
        //还款单
        List<ExchangerateEntry> repaymentList = new ArrayList<>(2);
        // Repayment entries pair repayexchangerate with the accountcurrency field.
        repaymentList.add(new ExchangerateEntry("repaymententry", "repayexchangerate", "accountcurrency"));
        map.put(EntityTypeEnum.REPAYMENTBILL, repaymentList);
        map.put(EntityTypeEnum.PREPAYBILL, dailyLoanBill);
        map.put(EntityTypeEnum.APPLYPROJECTBILL, Collections.singletonList(expenseentryentity));
        map.put(EntityTypeEnum.WITHHOLDINGBILL, Collections.singletonList(expenseentryentity));
        map.put(EntityTypeEnum.ER_APPLYPAYBILL, dailyLoanBill);
        map.put(EntityTypeEnum.COSTESTIMATEBILL, Collections.singletonList(expenseentryentity));
        map.put(EntityTypeEnum.EXPENSESHAREBILL, Collections.singletonList(expenseentryentity));
    }

    /**
     * A raw HashMap, so that it can be assigned to the typed Map<Integer, Set<String>> variables
     * above.
     */
    private static class ErrorMsgMap extends HashMap {
        public ErrorMsgMap(int c) {
            super(c);
        }

        @Override
        public Object put(Object key, Object value) {
            Object v = this.get(key);
            // When the key already holds a Set and the new value is a HashSet, the new names are
            // added into the existing set instead of replacing it. For example, {USD} and then
            // {EUR} under key 0 leaves {USD, EUR}. Unlike HashMap.put, this returns the given
            // value rather than the previous one.
            if (v instanceof Set && value instanceof HashSet) {
                ((Set) v).addAll((Collection) value);
            } else {
                super.put(key, value);
            }
            return value;
        }
    }

}
