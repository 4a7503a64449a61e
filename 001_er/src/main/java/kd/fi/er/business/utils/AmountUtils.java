/*
 * Collects, converts and formats money amounts on expense documents held in an IDataModel or in
 * DynamicObject collections. Summing helpers add one amount field over entry rows, and the
 * grouping helpers build per-currency totals keyed by the string form of the currency primary key;
 * the sub-entry variants fold each parent row's totals into one running map. Conversion between
 * original and local currency depends on a quote type: "0" multiplies by the rate and "1" divides
 * by it. The refreshCurrAmount overloads apply that rule to model fields and write the result
 * back. Precision comes from a currency's amtprecision value, defaulting to 10 on the entity-based
 * lookups and to 4 on the bd_currency lookups, and the formatting helpers build display strings
 * from that precision and the user's format settings.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.NumberFormat;
import kd.bos.entity.property.AmountProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.er.business.daily.reimburse.AmountObject;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AmountUtils {
    private static Log logger = LogFactory.getLog(AmountUtils.class);
    // 金额默认精度
    private static final int DEFAULT_AMOUNT_PRECISION = 10;
    /**
     * Region name passed to ActionLocalCache by getMoneyFormatter, under which formatters are
     * stored per user, symbol and precision key.
     */
    private static final String AMOUNT_FORMATTER = "kd.fi.er.business.utils.AmountUtils.AMOUNT_FORMATTER";

    /**
     * 汇总分录金额字段
     *
     * @param model
     * @param entryName
     * @param prop
     * @return
     */
    public static BigDecimal getEntryAmount(IDataModel model, String entryName, String prop) {
        // Reads the named entry rows from the model and delegates to the collection overload, so
        // an absent or empty entry gives zero.
        DynamicObjectCollection entrys = model.getEntryEntity(entryName);
        return getEntryAmount(entrys, prop);
    }

    public static BigDecimal getEntryAmount(DynamicObjectCollection entrys, String prop) {
        if (entrys == null || entrys.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Sums the field over every row; reduce yields an Optional that is empty only for an empty
        // stream, so orElse only backs up the early return. Example: rows of 10.50 and 2.25 give
        // 12.75, which keeps the larger scale of the two addends.
        return entrys.stream().map(v -> v.getBigDecimal(prop)).reduce((b1, b2) -> b1.add(b2)).orElse(BigDecimal.ZERO);
    }

    /**
     * 获取本位币 = 原币 * 汇率
     *
     * @param oriAmount
     * @param exchangeRate
     * @param currencyPrecision 本位币精度
     * @param quoteType 1：间接汇率    0：直接汇率
     * @return
     */
    public static BigDecimal getCurrencyAmount(BigDecimal oriAmount, BigDecimal exchangeRate, int currencyPrecision, String quoteType) {
        // Direct quote: multiply, then round half-up to the local precision. Example: 100 at rate
        // 6.5 with precision 2 gives 650.00.
        if (StringUtils.equals("0", quoteType)) {
            return oriAmount.multiply(exchangeRate).setScale(currencyPrecision, BigDecimal.ROUND_HALF_UP);
        } else if (StringUtils.equals("1", quoteType)) {
            // An indirect rate of zero is replaced by 1 so the division cannot throw
            // ArithmeticException; the amount then passes through unchanged apart from scale.
            // Example: 100 at rate 6.5 with precision 2 gives 15.3846… rounded to 15.38.
            exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
            return oriAmount.divide(exchangeRate, currencyPrecision, BigDecimal.ROUND_HALF_UP);
        } else {
            // Any other quote type, null included, yields zero rather than an error.
            return BigDecimal.ZERO;
        }
    }

    /**
     * 本位币 转 原币
     * @param currencyAmount
     * @param exchangeRate
     * @param currencyPrecision
     * @param quoteType 1：间接汇率    0：直接汇率
     * @return
     */
    public static BigDecimal getOriAmount(BigDecimal currencyAmount, BigDecimal exchangeRate, int currencyPrecision, String quoteType) {
        // Going back inverts the operation, so the quote type is flipped: "0" becomes "1" (divide)
        // and every other value, null or unknown included, becomes "0" (multiply). Example: local
        // 650 with direct rate 6.5 is divided back to 100.00 at precision 2.
        quoteType = StringUtils.equals("0", quoteType) ? "1" : "0";
        return getCurrencyAmount(currencyAmount, exchangeRate, currencyPrecision, quoteType);
    }

    /**
     * 获取币别ID集合
     *
     * @param model
     * @param entryName
     * @param currencyFieldName
     * @return
     */
    public static Set<Long> getCurrencyIdSet(IDataModel model, String entryName,
                                             String currencyFieldName) {
        DynamicObject dynamicObject = model.getDataEntity(true);
        DynamicObjectCollection entrys = dynamicObject
                .getDynamicObjectCollection(entryName);
        if (entrys == null || entrys.isEmpty()) {
            return Sets.newHashSet();
        }

        // A row with no currency contributes 0L, so the set can hold 0 alongside real ids; a
        // currency used on several rows appears once.
        return entrys.stream().map(v -> v.getDynamicObject(currencyFieldName) == null ? 0L :
                (Long) v.getDynamicObject(currencyFieldName).getPkValue()).collect(Collectors.toSet());
    }

    /**
     * 获取汇率集合
     *
     * @param model
     * @param entryName
     * @param exchangeRateField 汇率字段
     * @return
     */
    public static Set<BigDecimal> getExchangeRateSet(IDataModel model,
                                                     String entryName, String exchangeRateField) {
        DynamicObject dynamicObject = model.getDataEntity(true);
        DynamicObjectCollection entrys = dynamicObject
                .getDynamicObjectCollection(entryName);
        // An empty set is returned when the model has no property by that name, so a document type
        // without a rate field is read as having no rates.
        if (model.getProperty(exchangeRateField) == null || entrys == null || entrys.isEmpty()) {
            return Sets.newHashSet();
        }

        // A null rate counts as 1. BigDecimal equality is scale-sensitive, so 6.5 and 6.50 stay as
        // two members of the set.
        return entrys.stream().map(v -> v.getBigDecimal(exchangeRateField) == null ? BigDecimal.ONE : v.getBigDecimal(exchangeRateField))
                .collect(Collectors.toSet());
    }

    /**
     * 获取指定币别的汇率
     *
     * @param model
     * @param entryName
     * @param subEntryPropName   子分录
     * @param subCurrencyName    币别字段
     * @param currency           行币别
     * @param subExchangeRateName 汇率字段
     * @return
     */
    public static BigDecimal getExchangeRate(IDataModel model,
                                             String entryName, String subEntryPropName, String subCurrencyName, Long currency, String subExchangeRateName) {
        // Scans parent rows in order and, within each, its sub-entry rows, returning the rate of
        // the first qualifying sub-row for the given currency; later matches are never read.
        DynamicObjectCollection collection = model
                .getDataEntity(true).getDynamicObjectCollection(entryName);
        for (int j = 0; j < collection.size(); j++) {
            DynamicObjectCollection subEntrys = collection.get(j)
                    .getDynamicObjectCollection(subEntryPropName);
            // If the sub-entry type has an orientryamount property, only rows with a positive
            // original amount qualify; if it has none, the currency match alone decides.
            for (int i = 0; i < subEntrys.size(); i++) {
                // 原币金额大于0 ，币别相同
                // 如果orientryamount是金额，不为空
                if ((subEntrys.getDynamicObjectType().getProperty("orientryamount") == null
                        || (subEntrys.getDynamicObjectType().getProperty("orientryamount") != null
                        && subEntrys.get(i)
                        .getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) > 0))
                        && currency.compareTo((Long) (subEntrys.get(i)
                        .getDynamicObject(subCurrencyName)).getPkValue()) == 0) {
                    return subEntrys.get(i).getBigDecimal(subExchangeRateName);
                }
            }
        }
        // No qualifying row gives a rate of 1.
        return BigDecimal.ONE;
    }

    /**
     * Collects currency ids from the sub-entry rows of every parent row. The parameter order puts
     * the currency field before the sub-entry name, the reverse of getExchangeRate.
     */
    @SuppressWarnings({"deprecation"})
    public static Set<Long> getCurrencyIdSet(IDataModel model,
                                             String entryName, String subCurrencyName, String subEntryPropName) {
        DynamicObjectCollection collection = model
                .getDataEntity(true).getDynamicObjectCollection(entryName);
        Set<Long> set = new HashSet<Long>();
        for (int j = 0; j < collection.size(); j++) {
            DynamicObjectCollection subEntrys = collection.get(j)
                    .getDynamicObjectCollection(subEntryPropName);

            for (int i = 0; i < subEntrys.size(); i++) {
                // 原币金额大于0
                // 如果orientryamount是金额，不为空
                if (subEntrys.getDynamicObjectType().getProperty(
                        "orientryamount") == null
                        || (subEntrys.getDynamicObjectType().getProperty(
                        "orientryamount") != null && subEntrys.get(i)
                        .getBigDecimal("orientryamount").compareTo(
                                BigDecimal.ZERO) > 0)) {
                    // The id is whatever ErCommonUtils.getPk returns for the row's currency
                    // object. Rows that fail the positive-amount test add nothing, so a currency
                    // used only on zero-amount rows is missing from the set.
                    Long subCurrencyId = ErCommonUtils
                            .getPk(subEntrys.get(i).getDynamicObject(
                                    subCurrencyName));
                    set.add(subCurrencyId);
                }
            }
        }
        return set;
    }

    /**
     * 按币别分组金额，返回币别ID与金额合计
     *
     * @param collection
     * @param currencyPropName
     * @param amountPropName
     * @return
     */
    public static Map<String, BigDecimal> groupByCurrency(DynamicObjectCollection collection, String currencyPropName, String amountPropName) {
        // Totals live in a HashMap keyed by the currency primary key as a string. Rows whose
        // currency is null are skipped, so their amounts are counted nowhere.
        Map<String, BigDecimal> currencyAmount = Maps.newHashMap();
        if (collection == null || collection.isEmpty()) return currencyAmount;
        collection.stream().forEach(v -> {
            DynamicObject currency = (DynamicObject) v.get(currencyPropName);
            if (currency != null) {
                String currencyId = currency.getPkValue().toString();
                BigDecimal amount = currencyAmount.get(currencyId);
                if (amount != null) {
                    // Example: rows (currency 1, 100), (currency 1, 50), (currency 2, 20) give
                    // {"1"=150, "2"=20}.
                    currencyAmount.put(currencyId, amount.add(v.getBigDecimal(amountPropName)));
                } else {
                    currencyAmount.put(currencyId, v.getBigDecimal(amountPropName));

                }
            }
        });
        return currencyAmount;
    }

    /**
     * 返回DynamicObjectCollection 子分录按币别分组后，根据某个字段的求和结果
     */
    public static Map<String, BigDecimal> groupByCurrency(DynamicObjectCollection collection, String subEntryPropName, String currencyPropName, String amountPropName) {
        // 分币别，金额汇总
        Map<String, BigDecimal> tempmap = Maps.newHashMap();
        // Each parent row's sub-entries are grouped on their own and then merged into tempmap. The
        // running total for a currency already in tempmap is added in before putAll overwrites the
        // entry, so tempmap ends with the sum over all parent rows.
        collection.stream().forEach(v -> {
            DynamicObjectCollection entrys = v.getDynamicObjectCollection(subEntryPropName);
            DynamicObjectCollection entrysClone = new DynamicObjectCollection();
            // For the sub-entry property "entryentity", monthly-settled rows are left out of
            // entrysClone. For any other property, all sub-entry rows are grouped.
            if (StringUtils.equals("entryentity", subEntryPropName)) {
                // 报销冲借款，扣减月结金额，过滤掉月结费用
                List<DynamicObject> tripNotOrderEntrys = entrys.stream().filter(entry -> !"2".equals(entry.getString("settlementtype"))).collect(Collectors.toList());
                entrysClone.addAll(tripNotOrderEntrys);
                logger.info("报销冲借款，扣减月结金额，费用明细按币别分组entrys：" + SerializationUtils.toJsonString(entrysClone));
            } else {
                entrysClone.addAll(entrys);
            }
            // 按币别分组的数据结果
            Map<String, BigDecimal> currencyAmountMap = groupByCurrency(entrysClone, currencyPropName, amountPropName);
            // 循环处理，上一条分录
            for (String subCurrency : currencyAmountMap.keySet()) {
                // Example: parent A yields {"1"=100} and parent B yields {"1"=30, "2"=5}; merging
                // B turns 30 into 130, and putAll leaves {"1"=130, "2"=5}.
                if (tempmap.get(subCurrency) != null) {
                    BigDecimal subCurrencyAmount = currencyAmountMap.get(subCurrency).add(tempmap.get(subCurrency));
                    currencyAmountMap.put(subCurrency, subCurrencyAmount);
                }
            }
            tempmap.putAll(currencyAmountMap);
        });
        return tempmap;
    }

    /**
     * 按币别分组金额，实体化返回 当前值、原币值、币别、汇率值
     * 默认报销币别与借款币别使用直接汇率
     *
     * @param collection
     * @param oriAmountProp      原币金额字段
     * @param curAmountProp      本位币金额字段
     * @param entryCurrencyKey   币别字段
     * @param entryExchangerateProp 汇率字段
     * @return
     */
    @Deprecated
    public static Map<String, AmountObject> groupByCurrencyToObject(DynamicObjectCollection collection, String oriAmountProp, String curAmountProp, String entryCurrencyKey, String entryExchangerateProp) {
        // A null quote-type field gives every group the quote type "0".
        return groupByCurrencyToObject(null, collection, oriAmountProp, curAmountProp, entryCurrencyKey, entryExchangerateProp);
    }
    /**
     * The first row of a currency creates its AmountObject with that row's original amount, rate
     * and quote type. Later rows only add to the original amount and, when curAmountProp is given,
     * to the local amount, so the first row's rate and quote type stand for the whole group.
     */
    public static Map<String, AmountObject> groupByCurrencyToObject(String quoteTypeProp, DynamicObjectCollection collection, String oriAmountProp, String curAmountProp, String entryCurrencyKey, String entryExchangerateProp) {
        Map<String, AmountObject> currencyAmount = Maps.newHashMap();

        collection.stream().forEach(v -> {
            // The quote type falls back to "0" when no field name is given or the row's value is
            // null.
            String quoteType = quoteTypeProp == null ? "0"
                    : ObjectUtils.defaultIfNull(v.getString(quoteTypeProp), "0");
            DynamicObject currency = (DynamicObject) v.get(entryCurrencyKey);
            if (currency != null) {
                String currencyId = currency.getPkValue().toString();
                if (currencyAmount.get(currencyId) != null) {
                    AmountObject amount = currencyAmount.get(currencyId);
                    amount.setOrgiAmount(amount.getOrgiAmount().add(v.getBigDecimal(oriAmountProp)));
                    if (curAmountProp != null) {
                        amount.setCurrAmount(amount.getCurrAmount().add(v.getBigDecimal(curAmountProp)));
                    }
                    currencyAmount.put(currencyId, amount);
                } else {
                    AmountObject amount = new AmountObject(currencyId, v.getBigDecimal(oriAmountProp), v.getBigDecimal(entryExchangerateProp), quoteType);
                    if (curAmountProp != null) {
                        amount.setCurrAmount(v.getBigDecimal(curAmountProp));
                    }
                    currencyAmount.put(currencyId, amount);
                }
            }
        });
        return currencyAmount;
    }

    /**
     * 按币别分组金额，实体化返回 当前值、原币值、币别、汇率值
     * 默认报销币别与借款币别使用直接汇率
     * @param collection
     * @param subEntryPropName   子分录
     * @param oriAmountProp      原币金额字段
     * @param curAmountProp      本位币金额字段
     * @param entryCurrencyKey   币别字段
     * @param entryExchangerateProp 汇率字段
     * @return
     */
    @SuppressWarnings({"deprecation"})
    @Deprecated
    public static Map<String, AmountObject> groupByCurrencyToObject(DynamicObjectCollection collection, String subEntryPropName, String oriAmountProp, String curAmountProp, String entryCurrencyKey, String entryExchangerateProp) {
        // Delegates with a null quote-type field, so every group uses quote type "0".
        return groupByCurrencyToObject(collection, subEntryPropName, oriAmountProp, curAmountProp, entryCurrencyKey, entryExchangerateProp, null);
    }
    public static Map<String, AmountObject> groupByCurrencyToObject(DynamicObjectCollection collection, String subEntryPropName, String oriAmountProp, String curAmountProp, String entryCurrencyProp, String entryExchangerateProp, String quoteTypeProp) {

        Map<String, AmountObject> tempmap = Maps.newHashMap();

        logger.info("开始循环");
        // Same merge pattern as the string-valued groupByCurrency: each parent row's sub-entries
        // are grouped by the single-level overload, and amounts for a currency seen under an
        // earlier parent are added in before putAll.
        collection.stream().forEach(v -> {
            // collection按币别分类求和
            DynamicObjectCollection entrys = v.getDynamicObjectCollection(subEntryPropName);

            // 按币别分组的数据结果
            Map<String, AmountObject> subCurrencyAmountMap = groupByCurrencyToObject(quoteTypeProp, entrys, oriAmountProp, curAmountProp, entryCurrencyProp, entryExchangerateProp);
            // 循环处理，上一条分录
            for (String subCurrency : subCurrencyAmountMap.keySet()) {
                if (tempmap.get(subCurrency) != null) {
                    AmountObject subCurrencyAmountObj = subCurrencyAmountMap.get(subCurrency);
                    AmountObject tempObj = tempmap.get(subCurrency);
                    // The object kept is the later parent's, so its rate and quote type replace
                    // those already in tempmap; only the local and original amounts are summed.
                    if (subCurrencyAmountObj != null && tempObj != null && tempObj.getCurrcyId().compareTo(subCurrencyAmountObj.getCurrcyId()) == 0) {
                        subCurrencyAmountObj.setCurrAmount(tempObj.getCurrAmount().add(subCurrencyAmountObj.getCurrAmount()));
                        subCurrencyAmountObj.setOrgiAmount(tempObj.getOrgiAmount().add(subCurrencyAmountObj.getOrgiAmount()));
                    }
                    subCurrencyAmountMap.put(subCurrency, subCurrencyAmountObj);
                }
            }
            tempmap.putAll(subCurrencyAmountMap);
        });
        logger.info("结束循环");
        return tempmap;
    }

    /**
     * 刷新本位币金额
     *
     * @param model
     * @param orgiAmount
     * @param currAmountField
     * @param exchangerateField 若为空则本位币=原币
     * @param index
     */
    @Deprecated
    public static void refreshCurrAmount(IDataModel model, BigDecimal orgiAmount,
                                         String currAmountField, String exchangerateField, int index) {
        // Always multiplies and ignores any quote type. An empty field name or a null model value
        // gives a rate of 1, so the local amount equals the original rounded half-up to the
        // precision of the "currency" field.
        BigDecimal exchangerate = null;
        if (StringUtils.isEmpty(exchangerateField)) {
            exchangerate = BigDecimal.ONE;
        } else {
            exchangerate = (BigDecimal) model.getValue(exchangerateField, index);
        }
        if (exchangerate == null) {
            exchangerate = BigDecimal.ONE;
            logger.warn(exchangerateField + "的汇率为空");
        }
        //精度用本位币精度
        BigDecimal currAmount = orgiAmount.multiply(exchangerate).setScale(getCurrencyPrecision(model, "currency"), RoundingMode.HALF_UP);
        logger.info("refreshCurrAmount5 " + currAmountField + " " + currAmount);
        model.setValue(currAmountField, currAmount, index);
    }
    public static void refreshCurrAmount(IDataModel model, BigDecimal orgiAmount, String currAmountField,
                                         String exchangerateField, String quoteTypeField, int index) {
        refreshCurrAmount(model, orgiAmount, currAmountField, exchangerateField, quoteTypeField, index, -1);
    }
    public static void refreshCurrAmount(IDataModel model, BigDecimal orgiAmount, String currAmountField,
                                         String exchangerateField, String quoteTypeField, int index, int parentIndex) {
        // The rate becomes 1 when the field name is empty, the model has no such property, or the
        // value is null. The quote type falls back to "0" in the same cases. Checking getProperty
        // first keeps a missing field from being read.
        BigDecimal exchangerate = !StringUtils.isEmpty(exchangerateField) && model.getProperty(exchangerateField) != null
                ? (BigDecimal) ObjectUtils.defaultIfNull(model.getValue(exchangerateField, index, parentIndex), BigDecimal.ONE) : BigDecimal.ONE;
        String quoteType = !StringUtils.isEmpty(quoteTypeField) && model.getProperty(quoteTypeField) != null
                ? (String) ObjectUtils.defaultIfNull(model.getValue(quoteTypeField, index, parentIndex), "0") : "0";

        // 本位币金额
        BigDecimal currAmount = BigDecimal.ZERO;
        // Quote "0" multiplies; every other value, not only "1", divides, whereas
        // getCurrencyAmount returns zero for unknown types. This overload always takes precision
        // from the "currency" field. Example: 200 at indirect rate 0.8 with precision 2 gives
        // 250.00.
        if (StringUtils.equals("0", quoteType)) {
            //精度用本位币精度
            currAmount = orgiAmount.multiply(exchangerate).setScale(getCurrencyPrecision(model, "currency"), RoundingMode.HALF_UP);
        } else {
            exchangerate = exchangerate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangerate;
            currAmount = orgiAmount.divide(exchangerate, getCurrencyPrecision(model, "currency"), RoundingMode.HALF_UP);
        }
        logger.info("refreshCurrAmount7 " + currAmountField + " " + currAmount);
        model.setValue(currAmountField, currAmount, index, parentIndex);
    }
    /**
     * 刷新本位币金额
     *
     * @param model
     * @param orgiAmount
     * @param currAmountField
     * @param exchangerateField 若为空则本位币=原币
     * @param index
     */
    public static void refreshCurrAmount(IDataModel model, BigDecimal orgiAmount,
                                         String currAmountField, String exchangerateField, String currencyField, String quoteTypeField, int index) {
        // Same rule as the parentIndex overload, but values are read and written at one row index,
        // and precision comes from the caller's currencyField.
        BigDecimal exchangerate = !StringUtils.isEmpty(exchangerateField) && model.getProperty(exchangerateField) != null
                ? (BigDecimal) ObjectUtils.defaultIfNull(model.getValue(exchangerateField, index), BigDecimal.ONE) : BigDecimal.ONE;
        String quoteType = !StringUtils.isEmpty(quoteTypeField) && model.getProperty(quoteTypeField) != null
                ? (String) ObjectUtils.defaultIfNull(model.getValue(quoteTypeField, index), "0") : "0";

        // 本位币金额
        BigDecimal currAmount = BigDecimal.ZERO;
        if (StringUtils.equals("0", quoteType)) {
            //精度用本位币精度
            currAmount = orgiAmount.multiply(exchangerate).setScale(getCurrencyPrecision(model, currencyField), RoundingMode.HALF_UP);
        } else {
            exchangerate = exchangerate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangerate;
            currAmount = orgiAmount.divide(exchangerate, getCurrencyPrecision(model, currencyField), RoundingMode.HALF_UP);
        }
        logger.info("refreshCurrAmount7 " + currAmountField + " " + currAmount);
        model.setValue(currAmountField, currAmount, index);
    }
    /**
     * 刷新本位币金额
     *
     * @param model
     * @param orgiAmount
     * @param currAmountField
     * @param exchangerateField 若为空则本位币=原币
     */
    public static void refreshCurrAmount(IDataModel model, BigDecimal orgiAmount,
                                         String currAmountField, String exchangerateField, String currencyField, String quoteTypeField) {
        // Header-level variant: the rate, quote type and result are read and written without a row
        // index.
        BigDecimal exchangerate = !StringUtils.isEmpty(exchangerateField) && model.getProperty(exchangerateField) != null
                ? (BigDecimal) ObjectUtils.defaultIfNull(model.getValue(exchangerateField), BigDecimal.ONE) : BigDecimal.ONE;
        String quoteType = !StringUtils.isEmpty(quoteTypeField) && model.getProperty(quoteTypeField) != null
                ? (String) ObjectUtils.defaultIfNull(model.getValue(quoteTypeField), "0") : "0";
        // 本位币金额
        BigDecimal currAmount = BigDecimal.ZERO;
        // Example: 100 at direct rate 7.1234 with precision 2 gives 712.34; with quote "1" and a
        // rate of 0 the rate becomes 1 and the result is 100.00.
        if (StringUtils.equals("0", quoteType)) {
            //精度用本位币精度
            currAmount = orgiAmount.multiply(exchangerate).setScale(getCurrencyPrecision(model, currencyField), RoundingMode.HALF_UP);
        } else {
            exchangerate = exchangerate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangerate;
            currAmount = orgiAmount.divide(exchangerate, getCurrencyPrecision(model, currencyField), RoundingMode.HALF_UP);
        }
        logger.info("refreshCurrAmount6 " + currAmountField + " " + currAmount);
        model.setValue(currAmountField, currAmount);
    }

    /**
     * 按照用户习惯处理金额显示格式
     *
     * @param userId
     * @param currencyBOSymbol 货币符号前缀
     * @param precision        精度
     * @param money
     * @return
     */
    public static String formatMoneyByUser(Long userId, String currencyBOSymbol, int precision, BigDecimal money) {
        // The formatter comes from getMoneyFormatter, so calls with the same user, symbol and
        // precision go through the same ActionLocalCache key.
        Format format = getMoneyFormatter(userId, currencyBOSymbol, precision);
        return format.format(money);
    }

    public static Format getMoneyFormatter(Long userId, String currencyBOSymbol, int precision) {
        // Precisions outside 0 to 10 are replaced by 2 before the key is built, so -1 and 11 both
        // use the key for 2.
        if (precision < 0 || precision > 10) {
            precision = 2;
        }
        // Example key: user 42, symbol "$", precision 2 gives "42,$,2"; a null user or symbol is
        // written as "null".
        String key = String.format("%s,%s,%s", userId, currencyBOSymbol, precision);
        // A separate final copy is needed because precision is reassigned above, and a lambda may
        // capture only effectively final locals.
        final int precision2 = precision;
        Format format = ActionLocalCache.get().get(AMOUNT_FORMATTER, key, () -> {
            // The supplier takes the user's format settings, sets the symbol and minimum fraction
            // digits on their currency format, and builds a currency formatter from them.
            FormatObject fobj = InteServiceHelper.getUserFormat(userId);
            fobj.getCurrencyFormat().setCurrencySymbols(currencyBOSymbol);
            fobj.getCurrencyFormat().setMinimumFractionDigits(precision2);
            return FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
        });
        return format;
    }

    /**
     * 获取币别精度
     *
     * @param model
     * @param currencyCode
     * @return
     */
    public static int getCurrencyPrecision(IDataModel model, String currencyCode) {
        // The lookup runs against the model's data entity, so currencyCode must name a field on
        // that entity.
        DynamicObject dataEntity = model.getDataEntity();
        return getCurrencyPrecision(dataEntity, currencyCode);
    }

    public static int getCurrencyPrecision(DynamicObject dataEntity, String currencyCode) {
        IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Checking the entity type first means an unknown field name gives the default 10 instead
        // of failing in getDynamicObject. An empty currency value also gives 10.
        IDataEntityProperty currencyProp = properties.get(currencyCode);
        int amtprecision = DEFAULT_AMOUNT_PRECISION;
        if (currencyProp != null) {
            DynamicObject currency = dataEntity.getDynamicObject(currencyCode);
            if (currency != null) {
                amtprecision = currency.getInt("amtprecision");
            }
        }
        return amtprecision;
    }

    public static int getAmountFieldPrecision(DynamicObject entity, String amountFieldName) {
        DataEntityPropertyCollection properties = entity.getDataEntityType().getProperties();
        // The cast requires the named property to be an AmountProp; its control property names the
        // currency field that governs it. That field is looked up on this entity and then up
        // through its parents, so an entry-row amount can take a header-level currency.
        AmountProp amoutProp = (AmountProp) properties.get(amountFieldName);
        String currencyFieldName = amoutProp.getControlPropName();
        DynamicObject currencyDO = (DynamicObject) getValueByRecursive(entity, currencyFieldName);
        // If no currency is found anywhere up the chain, the precision is 10.
        return currencyDO != null ? currencyDO.getInt("amtprecision") : DEFAULT_AMOUNT_PRECISION;
    }

    // 在当前实体及其上级实体中逐级查找字段值
    private static Object getValueByRecursive(DynamicObject entity, String fieldName) {
        // The walk stops when a parent is null, so a field name found on no level returns null.
        if (entity == null) {
            return null;
        }
        if (entity.getDataEntityType().getProperties().containsKey(fieldName)) {
            return entity.get(fieldName);
        }
        return getValueByRecursive((DynamicObject) entity.getParent(), fieldName);
    }

    /**
     * 根据币种编码获取币种精度
     *
     * @param currencyNumber
     * @return
     */
    public static int getCurrencyPrecision(String currencyNumber) {
        // Loads the bd_currency record by number through loadSingleFromCache. A missing record, or
        // one without amtprecision, gives 4, unlike the entity-based overloads, which default to
        // 10.
        DynamicObject currency = BusinessDataServiceHelper
                .loadSingleFromCache("bd_currency",
                        "number, amtprecision",
                        new QFilter("number", "=", currencyNumber).toArray());
        int amtprecision = 4;
        if (currency != null) {
            DataEntityPropertyCollection currencyProps = currency.getDataEntityType().getProperties();
            if (currencyProps.get("amtprecision") != null) {
                amtprecision = currency.getInt("amtprecision");
            }
        }
        return amtprecision;
    }

    /**
     * 根据币种id获取币种精度
     * @param currencyId
     * @return
     */
    public static int getCurrencyPrecision(Object currencyId) {
        // Same lookup by primary key instead of by number, with the same default of 4.
        DynamicObject currency = BusinessDataServiceHelper
                .loadSingleFromCache(currencyId,"bd_currency",
                        "number, amtprecision");
        int amtprecision = 4;
        if (currency != null) {
            DataEntityPropertyCollection currencyProps = currency.getDataEntityType().getProperties();
            if (currencyProps.get("amtprecision") != null) {
                amtprecision = currency.getInt("amtprecision");
            }
        }
        return amtprecision;
    }

    public static String getFormattedAmount(Long currencyId, BigDecimal amount) {
        // Rounds half-even: 2.345 at precision 2 becomes 2.34, where the half-up rounding used for
        // conversions gives 2.35. The result carries no grouping and no symbol.
        return amount.setScale(getCurrencyPrecision(currencyId), RoundingMode.HALF_EVEN).toString();
    }

    public static String getThousandthFormat(Long userId, int roundingMode, BigDecimal amount) {
        // The roundingMode argument sets the minimum fraction digits of the user's number format,
        // so 2 renders 1234567.5 with the user's separators and at least two decimals.
        FormatObject userFormat = InteServiceHelper.getUserFormat(userId);
        userFormat.getNumberFormat().setMinimumFractionDigits(roundingMode);
        return new NumberFormat().getFormat(userFormat).format(amount);
    }

    /**
     * 根据币种id 取币种精度以及符号
     */
    public static String getFormattedAmountWithSymbol(Long currencyId, BigDecimal amount) {

        // Looks the currency up by id and reads its sign along with its precision. Without a
        // record, the amount gets 4 decimals and no sign.
        DynamicObject currency = BusinessDataServiceHelper
                .loadSingleFromCache("bd_currency",
                        "number, amtprecision, sign",
                        new QFilter("id", "=", currencyId).toArray());
        int amtprecision = 4;
        String sign = "";
        if (currency != null) {
            DataEntityPropertyCollection currencyProps = currency.getDataEntityType().getProperties();
            if (currencyProps.get("amtprecision") != null) {
                amtprecision = currency.getInt("amtprecision");
            }
            sign = currency.getString("sign");
        }

        // The sign is prefixed with no space. Example: sign "¥", precision 2 and amount 1234.565
        // give "¥1234.56", since half-even keeps the even digit 6.
        return sign + amount.setScale(amtprecision, RoundingMode.HALF_EVEN).toString();
    }
}
