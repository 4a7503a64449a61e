/*
 * Static helpers for reimbursement bills that link expense detail rows to invoice rows and keep
 * amounts and taxes consistent between them. Links come from two relation entries:
 * invoiceitementry rows carry an expense id and an invoice head id and are used when
 * automapinvoice is on, and invoiceandexpense rows pair an expense id with an invoice id. The
 * mapping methods fold either entry into a Map from one id to a set of the other; some also add
 * split detail rows that take their invoices from a parent row, and some merge the parent form's
 * links. The check methods sum linked expense and invoice values through these maps and return
 * messages, while the refresh and share methods write tax rates and tax amounts back through the
 * data model. Several lookups keep their maps in the thread cache under fixed keys, so
 * clearCacheRelation must run after the relation entries change within the same thread.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceTitleTax;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Objects;

public class InvoiceUtils {

    /**
     * Invoice type values that checkBuyerNameAndTaxNo compares against the configured buyer names
     * and tax numbers; rows of any other type are skipped there. Built in the static block and
     * wrapped as unmodifiable, so callers can read it but not add to it.
     */
    public static final Set<String> VATINVOICE;
    /**
     * Half-width and full-width round brackets; removeSign strips every one of them from a name.
     */
    public static final Set<String> SIGNS;
    /**
     * Left brackets in both widths; repeatSign rewrites each of them to LEFTSIGN.
     */
    public static final Set<String> LEFTSIGNS;
    /**
     * Right brackets in both widths; repeatSign rewrites each of them to RIGHTSIGN.
     */
    public static final Set<String> RIGHTSIGNS;
    public static final String LEFTSIGN = "(";
    public static final String RIGHTSIGN = ")";
    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

    /**
     * Keys of the keyMap that clearDiffernce fills for each bill type; refreshTaxAmount looks up
     * the real field names through them, and a keyMap without ITEM_APPROVE_AMOUNT sends
     * refreshTaxAmount down its shorter path.
     */
    private static final String ITEM_TAX_AMOUNT = "item_tax_amount";
    private static final String ITEM_NOT_TAX_AMOUNT = "item_not_tax_amount";
    private static final String ITEM_APPROVE_AMOUNT = "item_approve_amount";

    static {
        // The type set is filled from InvoiceTypeEnum values before being frozen; adding a type
        // here widens the buyer name and tax number check to invoices of that type.
        Set<String> sets = Sets.newHashSet();
        sets.add(InvoiceTypeEnum.key_1.getValue());
        sets.add(InvoiceTypeEnum.key_2.getValue());
        sets.add(InvoiceTypeEnum.key_3.getValue());
        sets.add(InvoiceTypeEnum.key_4.getValue());
        sets.add(InvoiceTypeEnum.key_5.getValue());
        sets.add(InvoiceTypeEnum.key_12.getValue());
        sets.add(InvoiceTypeEnum.key_13.getValue());
        sets.add(InvoiceTypeEnum.key_15.getValue());
        VATINVOICE = Collections.unmodifiableSet(sets);

        Set<String> sets1 = Sets.newHashSet();
        sets1.add("(");
        sets1.add(")");
        sets1.add("（");
        sets1.add("）");
        SIGNS = Collections.unmodifiableSet(sets1);

        Set<String> leftSigns = Sets.newHashSet();
        leftSigns.add("(");
        leftSigns.add("（");
        LEFTSIGNS = Collections.unmodifiableSet(leftSigns);

        Set<String> rightSigns = Sets.newHashSet();
        rightSigns.add(")");
        rightSigns.add("）");
        RIGHTSIGNS = Collections.unmodifiableSet(rightSigns);
    }

    /**
     * Ties each bill form to the entity id, the entry key of its expense detail rows and the field
     * holding each row's amount. For TripReimburse the detail entry sits inside every tripentry
     * row, so getItemValue, getAllItem and clearDiffernce loop over the trip rows instead of
     * reading the key from the bill header.
     */
    public enum BillEntityType {
        TripReimburse("er_tripreimbursebill", "entryentity", "orientryamount"), DailyReimburse("er_dailyreimbursebill", "expenseentryentity", "expenseamount"),
        PublicReimburse("er_publicreimbursebill", "expenseentryentity", "expenseamount"),
        CheckingPayBill("er_checkingpaybill", "entryentity", "actentryamount");

        private String entityId;
        private String itemKey;
        private String amountKey;

        private BillEntityType(String entityId, String itemKey, String amountKey) {
            this.entityId = entityId;
            this.itemKey = itemKey;
            this.amountKey = amountKey;
        }

        public String getEntityId() {
            return entityId;
        }

        public String getItemKey() {
            return itemKey;
        }

        public String getAmountKey() {
            return amountKey;
        }

    }

    /**
     * Cuts a string to at most len characters and marks the cut with three dots. Example: a
     * 20-character string with len 10 keeps its first 7 characters and appends "...", giving
     * exactly 10. Null, empty, negative len or a string already within len come back unchanged,
     * and len 0 gives an empty string.
     */
    public static String getLimitedLenStr(String rawStr, int len) {
        if (len < 0 || rawStr == null || rawStr.length() == 0 || rawStr.length() <= len) {
            return rawStr;
        }
        if (len == 0) {
            return "";
        }
        String result = rawStr.substring(0, len);
        // The dots are only used when the cut prefix is longer than 3 characters; with len 1 to 3
        // the plain prefix is returned, so "abcdef" with len 3 yields "abc".
        if (result.length() > 3) {
            result = result.substring(0, len - 3) + "...";
        }
        return result;
    }

    /**
     * Deletes every bracket in SIGNS, whatever its width. Example: "A（B）" becomes "AB". A null
     * name stays null because StringUtils.replace returns null for null input.
     */
    public static String removeSign(String name) {
        for (String sign : SIGNS) {
            name = StringUtils.replace(name, sign, "");
        }
        return name;
    }

    /**
     * Normalises brackets to half width: right brackets first, then left ones. Example: "A（B）"
     * becomes "A(B)"; half-width brackets are replaced by themselves and stay as they were.
     */
    public static String repeatSign(String name) {
        for (String sign : RIGHTSIGNS) {
            name = StringUtils.replace(name, sign, RIGHTSIGN);
        }
        for (String sign : LEFTSIGNS) {
            name = StringUtils.replace(name, sign, LEFTSIGN);
        }
        return name;
    }

    /**
     * Limits an invoice number to 255 characters through getLimitedLenStr, so a longer number ends
     * in "...".
     */
    public static String getLimitedInvoiceNo(String rawInvoiceNo) {
        return getLimitedLenStr(rawInvoiceNo, 255);
    }

    /**
     * Limits an invoice code to 129 characters through getLimitedLenStr, with the same ellipsis
     * rule.
     */
    public static String getLimitedInvoiceCode(String rawInvoiceCode) {
        return getLimitedLenStr(rawInvoiceCode, 129);
    }

    /**
     * Limits a validation message to 255 characters through getLimitedLenStr.
     */
    public static String getLimitedValidateMessage(String validateMessage) {
        return getLimitedLenStr(validateMessage, 255);
    }

    /**
     * Keeps the rows of entrys whose primary key is contained in entryIds, in entry order; the
     * rows are compared by their boxed primary key, so entryIds must hold Long values for rows to
     * match.
     */
    public static List<DynamicObject> getEntryEntityByEntryIds(DynamicObjectCollection entrys, Collection<Long> entryIds) {
        return entrys.stream().filter(entry -> entryIds.contains(entry.getPkValue())).collect(Collectors.toList());
    }

    /**
     * isMustSameInvoiceTypeInRelatingInvoice=true时：选中的发票与分录已关联的发票必须是同一种类型。
     */
    public static boolean isSameInvoiceType(DynamicObject dataEntity, Set<Long> itemIds, List<InvoiceVO> invoiceVOs) {
        // 是否必须相同类型
        boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
        // When the configuration does not demand a single invoice type, every selection passes
        // without looking at any invoice.
        if (!isMustSameType) {
            return true;
        }

        // Collects the distinct invoice types of the invoices being selected and of those already
        // linked to the given expense rows, through either relation.
        Set<Object> types = Sets.newHashSet();
        // 选中的发票类型
        if (invoiceVOs != null && !invoiceVOs.isEmpty()) {
            types.addAll(invoiceVOs.stream().map(v -> v.getInvoiceType()).collect(Collectors.toSet()));
        }
        // 费用明细已关联的发票类型
        Map<String, Map<Long, Object>> invocieInfoMap = getInvoiceInfoOfItems(dataEntity, Sets.newHashSet("invoicetype"), itemIds);
        // getInvoiceInfo only creates the "invoicetype" entry when at least one linked invoice row
        // is found, so the map can lack it and the null check is needed.
        Map<Long, Object> invoiceTypeKey = invocieInfoMap.get("invoicetype");
        if (invoiceTypeKey != null) {
            types.addAll(invoiceTypeKey.values().stream().collect(Collectors.toSet()));
        }

        // 已关联的发票类型 和选中的发票类型是否一样
        if (types.size() == 1) {
            return true;
        }

        return false;
    }

    /**
     * Fills in the tax rate and tax amount of an expense row that has no rate yet, from the
     * invoice item rows linked to it through invoiceitementry. The row's fields are set directly
     * on the DynamicObject, not through a data model.
     */
    public static void refresh(DynamicObject dataEntity, DynamicObject expenseItem, List<DynamicObject> invoiceList) {
        //只会对未输入税率的做特殊处理
        if (BigDecimal.ZERO.compareTo(expenseItem.getBigDecimal("taxrate")) == 0) {
            // autoMapInvoiceItemMappingInfo maps an expense row id to the ids of invoice item rows
            // (their own "id"), not to invoice head ids, so the filter below matches invoice item
            // primary keys.
            Set<Long> invoiceItemIdOfInvoiceItemEntry = autoMapInvoiceItemMappingInfo(dataEntity).get(expenseItem.getPkValue());
            List<DynamicObject> invoiceItemList = Lists.newArrayList();
            if (invoiceItemIdOfInvoiceItemEntry != null) {
                invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(invoiceItem.getPkValue()))
                        .collect(Collectors.toList());
            }
            if (!invoiceItemList.isEmpty()) {
                BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");
                // The rate is only written when every linked invoice item has the same rate; with
                // mixed rates the expense row keeps a zero rate and its tax amount.
                if (invoiceItemList.stream().allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0)) {
                    // Sums the linked invoice items' tax amounts, counting a null amount as zero,
                    // so a row set with one null tax still yields a total.
                    BigDecimal taxAmount = invoiceItemList.stream().map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO)).reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                    // Invoice item rates are held as fractions while the expense row holds a
                    // percentage, so 0.13 is written as 13.
                    expenseItem.set("taxrate", tax.multiply(BigDecimal.valueOf(100)));
                    expenseItem.set("taxamount", taxAmount);
                }
            }
        }
    }

    /**
     * 查找未关联的发票号码
     */
    public static List<String> checkUnbindInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // Collects the invoice numbers of invoice rows that no expense row is linked to through
        // either relation, and returns at most one message naming them all; an empty list means
        // every checked invoice is linked.
        List<String> resultList = Lists.newArrayList();

        DynamicObjectCollection invoiceEntrys = bill.getDynamicObjectCollection("invoiceentry");
        List<String> noMapInoviceNo = Lists.newArrayListWithExpectedSize(invoiceEntrys.size());
        for (DynamicObject invoiceEntry : invoiceEntrys) {
            String invoiceFrom = invoiceEntry.getString("invoicefrom");
            // Invoices whose invoicefrom equals InvoiceFrom.ORC or InvoiceFrom.TripBusiness are
            // never reported, whether linked or not.
            if (StringUtils.equals(invoiceFrom, InvoiceFrom.ORC.getValue())
                    || StringUtils.equals(invoiceFrom, InvoiceFrom.TripBusiness.getValue())) {
                continue; // ORC、商旅发票不做校验
            }
            BigDecimal totalAmount = invoiceEntry.getBigDecimal("totalamount");
            // When the configuration returns "0" for zero-amount invoices, an invoice whose total
            // amount compares equal to zero is not reported either.
            if (StringUtils.equals(ErStdConfig.getInvoiceZeroAmountCreateItem(), "0")
                    && BigDecimal.ZERO.compareTo(totalAmount) == 0) {
                continue; //校验金额为0不生成明细时，不校验金额为0的发票
            }
            // getExpenseEntryByInvoiceEntryId unions the auto and non-auto relations and drops
            // expense id 0, so an invoice whose only links were cleared to 0 counts as unlinked.
            if (!getExpenseEntryByInvoiceEntryId(bill, (Long) invoiceEntry.getPkValue()).isEmpty()) {
                continue;
            }
            String invoiceNo = invoiceEntry.getString("invoiceno");
            noMapInoviceNo.add(invoiceNo);
        }

        if (!noMapInoviceNo.isEmpty()) {
            // All unlinked numbers go into one comma-joined string, e.g. "001,002", formatted into
            // a single message.
            String noMap = StringUtils.join(noMapInoviceNo, ",");
            String fmt = ResManager.loadKDString("发票号码：%s 未关联费用，请关联后再提交！", "InvoiceUtils_0",
                    "fi-er-business");
            resultList.add(String.format(fmt, noMap));
            return resultList;
        }

        return resultList;
    }

    /**
     * 校验关联发票的费用金额不超过发票金额
     *
     * @param keyName 报销金额
     */
    public static List<String> checkKeyAmount(DynamicObject bill, BillEntityType type, String key, String keyName) {
        // Checks that the summed amount field of the expense rows linked to any invoice does not
        // exceed the summed total amount of the invoices linked to any expense, and returns one
        // message with the excess when it does.
        List<String> resultList = Lists.newArrayList();
        Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet(key));
        Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("totalamount"));
        // Neither get returns null, because getItemValue and getInvoiceValue put every requested
        // key into their result, defaulting to zero.
        BigDecimal itemAmout = itemMap.get(key);
        BigDecimal invoiceAmout = invoiceMap.get("totalamount");
        log.info("单据编号：" + bill.getString("billno") + "， 费用" + key + "总和： " + itemAmout + "， 发票报销金额总和：" + invoiceAmout);
        // Example: linked expense rows totalling 1050.456 against linked invoices totalling 1000
        // give a difference of 50.456; a difference of zero or below produces no message.
        BigDecimal differAmount = itemAmout.subtract(invoiceAmout);
        // The sign and amount precision for the message come from the bd_currency record with id
        // 1, read through the cache, not from the bill's own currency.
        QFilter queryFilter = new QFilter("id", "=", 1);
        String selectPropties = "id,sign,amtprecision";
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectPropties, new QFilter[]{queryFilter});
        String sign = currency.getString("sign");
        int amtprecision = currency.getInt("amtprecision");

        // keyName is put in front of the localised format text, whose %s later receives the sign
        // and the rounded excess.
        StringBuilder sb = new StringBuilder(keyName).append(ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1",
                "fi-er-business"));
        if (differAmount.compareTo(BigDecimal.ZERO) > 0) {
            // The excess is rounded to the currency precision with HALF_EVEN; with precision 2,
            // 50.456 becomes 50.46 and is shown after the currency sign.
            resultList.add(String.format(sb.toString(), sign + differAmount.setScale(amtprecision, RoundingMode.HALF_EVEN)));
        }
        return resultList;
    }

    /**
     * 校验关联发票的费用金额不超过发票金额
     *
     * @param keyName 报销金额
     */
    public static List<String> checkKeyAmount(IDataModel model, BillEntityType type, String key, String keyName) {
        // Same excess check as the DynamicObject overload, but the relations and rows are read
        // through the data model, which is the path refreshTaxAmountShare takes.
        List<String> resultList = Lists.newArrayList();
        Map<String, BigDecimal> itemMap = itemOfInvoice(model, type, Sets.newHashSet(key));
        Map<String, BigDecimal> invoiceMap = invoiceInfo(model, type, Sets.newHashSet("totalamount"));
        BigDecimal itemAmout = itemMap.get(key);
        BigDecimal invoiceAmout = invoiceMap.get("totalamount");
        // The bill number is taken from the model for the log only; it does not affect the result.
        log.info("单据编号：" + model.getValue("billno") + "， 费用" + key + "总和： " + itemAmout + "， 发票报销金额总和：" + invoiceAmout);
        BigDecimal differAmount = itemAmout.subtract(invoiceAmout);
        QFilter queryFilter = new QFilter("id", "=", 1);
        String selectPropties = "id,sign,amtprecision";
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectPropties, new QFilter[]{queryFilter});
        String sign = currency.getString("sign");
        int amtprecision = currency.getInt("amtprecision");

        StringBuilder sb = new StringBuilder(keyName).append(ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1",
                "fi-er-business"));
        if (differAmount.compareTo(BigDecimal.ZERO) > 0) {
            resultList.add(String.format(sb.toString(), sign + differAmount.setScale(amtprecision, RoundingMode.HALF_EVEN)));
        }
        return resultList;
    }

    /**
     * 费用信息不大于发票信息
     */
    public static <T> List<String> checkAmount(T bill, BillEntityType type) {
        // IDataModel is tested before DynamicObject, so a model goes to the model overload; an
        // argument of any other type produces an empty list, which callers read as passing.
        if (bill instanceof IDataModel) {
            return checkKeyAmount((IDataModel) bill, type, type.getAmountKey(), ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business"));
        }
        if (bill instanceof DynamicObject) {
            return checkKeyAmount((DynamicObject) bill, type, type.getAmountKey(), ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business"));
        }

        return new ArrayList<>();
    }

    /**
     * 校验税额差值
     */
    public static List<String> checkTaxAmount(DynamicObject bill, BillEntityType type) {
        // Compares the summed tax of the linked expense rows with the summed invoice tax; when
        // expenses carry more tax, it reports the difference and tries to remove it from the
        // expense rows, changing the bill in place.
        List<String> resultList = Lists.newArrayList();

        BigDecimal stdDifference = BigDecimal.ZERO;
        // If the configured difference limit cannot be read, the error is logged and the check
        // returns no messages, so the bill passes.
        try {
            stdDifference = ErStdConfig.taxDifferenceClear();
        } catch (Exception e) {
            log.error("获取税额差值失败", e);
            return resultList;
        }

        log.info("单据id: 尾差：%s , ");

        // A configured limit of zero switches the check off entirely.
        if (BigDecimal.ZERO.compareTo(stdDifference) == 0) { //忽略配置为空或0不做校验
            return resultList;
        }

        // Both sums cover the rows linked through either relation, built by itemOfInvoice and
        // invoiceInfo from the current bill contents.
        Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet("taxamount"));
        Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("taxamount_invoice"));
        BigDecimal itemTaxAmout = itemMap.get("taxamount");
        BigDecimal invoiceTaxAmout = invoiceMap.get("taxamount_invoice");
        log.info("单据编号：" + bill.getString("billno") + "， 费用税额总和： " + itemTaxAmout + "， 发票税额总和：" + invoiceTaxAmout);
        // 发票税额总和小于费用税额总和时
        if (invoiceTaxAmout.compareTo(itemTaxAmout) < 0) {
            BigDecimal difference = itemTaxAmout.subtract(invoiceTaxAmout);
            // 尾差不大于尾差配置时，进入尾差清理
            Set<Long> itemIds = Sets.newHashSet();
            Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(bill);
            Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(bill);
            itemIds.addAll(invoiceItemMap.keySet());
            itemIds.addAll(invoiceAndItemMap.keySet());
            String fmt = ResManager.loadKDString("单据编号：%1$s， 费用税额总和 - 发票税额总和 = %2$s", "InvoiceUtils_15",
                    "fi-er-business");
            log.info(String.format("单据编号：%s， 费用税额总和 - 发票税额总和 = %s", bill.getString("billno"), difference));
            // The message is added before clearing and regardless of its outcome; clearDifference
            // leaves the rows unchanged when the difference exceeds the configured limit.
            resultList.add(String.format(fmt, bill.getString("billno"), difference));
            // Lowers the tax of linked expense rows in order until the difference is used up, then
            // recalculates their dependent amounts.
            clearDiffernce(bill, difference, itemIds, type);
        }
        return resultList;
    }

    /**
     * 校验可抵扣税额一致
     */
    public static List<String> checkOffsetTaxAmount(DynamicObject bill, BillEntityType type) {

        // Reports when the deductible tax of the linked expense rows adds up to more than the tax
        // on the linked invoices; unlike checkTaxAmount it only reports and changes nothing.
        List<String> resultList = Lists.newArrayList();

        // The check only runs when the tax difference validation switch is on.
        if (!ErStdConfig.isTaxDifferenceValidate()) {
            return resultList;
        }

        Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet("deductibletax"));
        Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("taxamount_invoice"));
        BigDecimal itemOffsetTaxAmout = itemMap.get("deductibletax");
        BigDecimal invoiceOffsetTaxAmout = invoiceMap.get("taxamount_invoice");
        log.info("单据编号：" + bill.getString("billno") + "， 费用可抵扣税额总和： " + itemOffsetTaxAmout + "， 发票可抵扣税额总和：" + invoiceOffsetTaxAmout);
        // 费用可抵扣税额总和大于发票可抵扣税额 校验不通过
        if (invoiceOffsetTaxAmout.compareTo(itemOffsetTaxAmout) < 0) {
            BigDecimal difference = itemOffsetTaxAmout.subtract(invoiceOffsetTaxAmout);

            String fmt = ResManager.loadKDString("单据编号：%1$s， 费用可抵扣税额总和 - 发票可抵扣税额总和 = %2$s", "InvoiceUtils_18",
                    "fi-er-business");

            log.info(String.format("单据编号：%s， 费用可抵扣税额总和 - 发票可抵扣税额总和 = %s", bill.getString("billno"), difference));

            resultList.add(String.format(fmt, bill.getString("billno"), difference));
        }

        return resultList;
    }

    /* 与发票汇总数据有关联的费用信息 */
    public static Map<String, BigDecimal> itemOfInvoice(DynamicObject bill, BillEntityType type, Set<String> keys) {
        // Sums the requested expense fields over every expense row that appears as a key in either
        // relation, regardless of the automapinvoice flag, so rows linked both ways are counted
        // once.
        Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(bill);
        Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(bill);
        Set<Long> itemIds = Sets.newHashSet();
        itemIds.addAll(invoiceItemMap.keySet());
        itemIds.addAll(invoiceAndItemMap.keySet());

        // Rows not linked through either relation are left out of the sums; with no links at all
        // each requested key sums to zero.
        Map<String, BigDecimal> itemMap = getItemValue(bill, itemIds, type, keys);

        return itemMap;
    }

    public static Map<String, BigDecimal> itemOfInvoice(IDataModel model, BillEntityType type, Set<String> keys) {
        // Model counterpart of the method above with the same union of linked expense rows.
        Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(model);
        Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
        Set<Long> itemIds = Sets.newHashSet();
        itemIds.addAll(invoiceItemMap.keySet());
        itemIds.addAll(invoiceAndItemMap.keySet());

        Map<String, BigDecimal> itemMap = getItemValue(model, itemIds, type, keys);

        return itemMap;
    }

    public static Map<String, BigDecimal> invoiceInfo(DynamicObject bill, BillEntityType type, Set<String> keys) {
        // Sums the requested invoice fields over every invoice linked to any expense row through
        // either relation. The auto relation yields invoiceheadentryid and the non-auto relation
        // invoiceentryid, and both identify invoiceentry rows, which getInvoiceValue selects by
        // primary key.
        Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(bill);
        Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(bill);
        Set<Long> invoiceItemEntryIds = Sets.newHashSet();
        invoiceItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
        invoiceAndItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
        Map<String, BigDecimal> invoiceMap = getInvoiceValue(bill, invoiceItemEntryIds, keys);

        return invoiceMap;
    }

    public static Map<String, BigDecimal> invoiceInfo(IDataModel model, BillEntityType type, Set<String> keys) {
        // Model counterpart of the method above with the same union of linked invoices.
        Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(model);
        Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
        Set<Long> invoiceItemEntryIds = Sets.newHashSet();
        invoiceItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
        invoiceAndItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
        Map<String, BigDecimal> invoiceMap = getInvoiceValue(model, invoiceItemEntryIds, keys);

        return invoiceMap;
    }

    /**
     * 费用关联的发票分录IDs
     */
    public static Set<Long> mapInvoiceSet(DynamicObject bill, Long expenseId) {
        // Returns the invoice rows linked to one expense row, reading only the relation the
        // automapinvoice flag selects, unlike itemOfInvoice which reads both; an unlinked expense
        // row gives an empty set.
        Set<Long> invoiceSet = Sets.newHashSet();
        Boolean isAutoMapInvoice = bill.getBoolean("automapinvoice");
        // With automapinvoice on, the links come from invoiceitementry including any split rows
        // that inherit invoices; otherwise they come from invoiceandexpense.
        if (isAutoMapInvoice) {
            Set<Long> autoInvoiceSet = autoMapInvoiceMappingInfo(bill).get(expenseId);
            if (autoInvoiceSet != null) {
                invoiceSet.addAll(autoInvoiceSet);
            }
        } else {
            Set<Long> nonAutoInvoiceSet = nonAutoMapInvoiceMappingInfo(bill).get(expenseId);
            if (nonAutoInvoiceSet != null) {
                invoiceSet.addAll(nonAutoInvoiceSet);
            }
        }
        return invoiceSet;
    }

    /**
     * Cached counterpart of mapInvoiceSet. Its cache keys are shared with getInvoiceIdsOfItems, so
     * both see the same maps within a thread until clearCacheRelation runs.
     */
    public static Set<Long> mapInvoiceSetCache(IDataModel dataModel, Long expenseId) {
        Set<Long> invoiceSet = Sets.newHashSet();
        Boolean isAutoInvoice = (Boolean) dataModel.getValue("automapinvoice");
        if (isAutoInvoice) {
            Set<Long> autoInvoiceSet = autoMapInvoiceMappingInfoCache(dataModel, "autoMapInvoiceMappingInfo").get(expenseId);
            if (autoInvoiceSet != null) {
                invoiceSet.addAll(autoInvoiceSet);
            }
        } else {
            Set<Long> nonAutoInvoiceSet = nonAutoMapInvoiceMappingInfoCache(dataModel, "nonAutoMapInvoiceMappingInfo").get(expenseId);
            if (nonAutoInvoiceSet != null) {
                invoiceSet.addAll(nonAutoInvoiceSet);
            }
        }
        return invoiceSet;

    }

    /**
     * 自动分组的费用分录关联的发票分录
     */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(DynamicObject bill) {
        // Builds expense row id to invoice head ids from invoiceitementry, then gives every split
        // detail row that takes its invoices from its source row the same invoice set as that
        // source. Example: expense 10 linked to invoices {100}, and detail row 20 flagged
        // invoicefromparent with splitline "10", end as 10 → {100} and 20 → {100}.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "itementryid", "invoiceheadentryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }

        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 begin */
        IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        // 校验发票从父单过滤出费用-父单关系
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            // billkind为1时取第一条行程的明细分录
            if ("1".equals(bill.getString("billkind"))) {
                // Only the first trip row's details are searched, and only when billkind is "1";
                // get(0) requires the bill to have at least one trip row.
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        }
        // splitline不为空，则父单拆分出来的费用
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            DynamicObjectCollection finalEntryEntity = entryEntity;
            // Every flagged detail row must carry a numeric splitline, because Long.parseLong
            // throws NumberFormatException on an empty or non-numeric value.
            invoiceItemMap.forEach((key, value) -> {
                finalEntryEntity.stream()
                        .filter(obj -> obj.getBoolean("invoicefromparent") && key.longValue() == Long.parseLong(obj.getString("splitline")))
                        .map(obj -> (Long) obj.getPkValue()).forEach(pkValue -> {
                            // Split rows are first gathered in splitLine because adding keys to
                            // invoiceItemMap while its forEach runs would throw
                            // ConcurrentModificationException. The same Set object is stored under
                            // the source and the split row, so adding to one changes the other.
                            Set<Long> set = splitLine.put(pkValue, value);
                        });
            });

            if (!splitLine.isEmpty()) {
                invoiceItemMap.putAll(splitLine);
            }
        }
        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 end */

        return invoiceItemMap;
    }

    /**
     * 自动分组的费用分录关联的发票分录
     */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(IDataModel model) {
        // Model counterpart: billkind comes from model.getValue, and the detail rows are taken
        // through model.getEntryEntity("entryentity") instead of the first trip row of the data
        // entity.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(model, "invoiceitementry", "itementryid", "invoiceheadentryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }

        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 begin */
        IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        // 校验发票从父单过滤出费用-父单关系
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            // billkind为1时取行程明细分录
            if ("1".equals(model.getValue("billkind"))) {
                entryEntity = model.getEntryEntity("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = model.getEntryEntity("expenseentryentity");
        }
        // splitline不为空，则父单拆分出来的费用
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            DynamicObjectCollection finalEntryEntity = entryEntity;
            invoiceItemMap.forEach((key, value) -> {
                finalEntryEntity.stream()
                        .filter(obj -> obj.getBoolean("invoicefromparent") && key.longValue() == Long.parseLong(obj.getString("splitline")))
                        .map(obj -> (Long) obj.getPkValue()).forEach(pkValue -> {
                            Set<Long> set = splitLine.put(pkValue, value);
                        });
            });

            if (!splitLine.isEmpty()) {
                invoiceItemMap.putAll(splitLine);
            }
        }
        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 end */

        return invoiceItemMap;
    }

    /**
     * 自动分组的费用分录关联的发票分录（带线程缓存）
     */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfoCache(IDataModel model, String cacheKey) {
        // Cached counterpart: the base map may be the one already held in the thread cache, and
        // the split rows are then put into that same map, so the cached map keeps them for later
        // calls under the same key.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(model, "invoiceitementry", "itementryid", "invoiceheadentryid", cacheKey);
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }

        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 begin */
        IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        // 校验发票从父单过滤出费用-父单关系
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            // billkind为1时取行程明细分录
            if ("1".equals(model.getValue("billkind"))) {
                entryEntity = model.getEntryEntity("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = model.getEntryEntity("expenseentryentity");
        }
        // splitline不为空，则父单拆分出来的费用
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            DynamicObjectCollection finalEntryEntity = entryEntity;
            invoiceItemMap.forEach((key, value) -> {
                finalEntryEntity.stream()
                        .filter(obj -> obj.getBoolean("invoicefromparent") && key.longValue() == Long.parseLong(obj.getString("splitline")))
                        .map(obj -> (Long) obj.getPkValue()).forEach(pkValue -> {
                            Set<Long> set = splitLine.put(pkValue, value);
                        });
            });

            if (!splitLine.isEmpty()) {
                invoiceItemMap.putAll(splitLine);
            }
        }
        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 end */

        return invoiceItemMap;
    }

    /**
     * Maps each expense row id to the ids of its invoice item rows (the "id" field) rather than to
     * invoice heads; split rows receive their source row's set by the same rule as
     * autoMapInvoiceMappingInfo. refresh relies on this to find the invoice items of one expense
     * row.
     */
    public static Map<Long, Set<Long>> autoMapInvoiceItemMappingInfo(IDataModel model) {
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(model, "invoiceitementry", "itementryid", "id");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }

        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 begin */
        IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        // 校验发票从父单过滤出费用-父单关系
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            // billkind为1时取行程明细分录
            if ("1".equals(model.getValue("billkind"))) {
                entryEntity = model.getEntryEntity("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = model.getEntryEntity("expenseentryentity");
        }
        // splitline不为空，则父单拆分出来的费用
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            DynamicObjectCollection finalEntryEntity = entryEntity;
            invoiceItemMap.forEach((key, value) -> {
                finalEntryEntity.stream()
                        .filter(obj -> obj.getBoolean("invoicefromparent") && key.longValue() == Long.parseLong(obj.getString("splitline")))
                        .map(obj -> (Long) obj.getPkValue()).forEach(pkValue -> {
                            Set<Long> set = splitLine.put(pkValue, value);
                        });
            });

            if (!splitLine.isEmpty()) {
                invoiceItemMap.putAll(splitLine);
            }
        }
        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 end */

        return invoiceItemMap;
    }

    /**
     * 自动分组的费用分录关联的发票明细分录
     */
    public static Map<Long, Set<Long>> autoMapInvoiceItemMappingInfo(DynamicObject bill) {
        // DynamicObject counterpart of the method above; like
        // autoMapInvoiceMappingInfo(DynamicObject) it only searches the first trip row's details
        // when billkind is "1".
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "itementryid", "id");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }

        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 begin */
        IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        // 校验发票从父单过滤出费用-父单关系
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            // billkind为1时取第一条行程的明细分录
            if ("1".equals(bill.getString("billkind"))) {
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        }
        // splitline不为空，则父单拆分出来的费用
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            DynamicObjectCollection finalEntryEntity = entryEntity;
            invoiceItemMap.forEach((key, value) -> {
                finalEntryEntity.stream()
                        .filter(obj -> obj.getBoolean("invoicefromparent") && key.longValue() == Long.parseLong(obj.getString("splitline")))
                        .map(obj -> (Long) obj.getPkValue()).forEach(pkValue -> {
                            Set<Long> set = splitLine.put(pkValue, value);
                        });
            });

            if (!splitLine.isEmpty()) {
                invoiceItemMap.putAll(splitLine);
            }
        }
        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 end */

        return invoiceItemMap;
    }

    /**
     * 自动分组的发票分录关联的费用分录
     */
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(DynamicObject bill) {
        // Reverse direction: invoice head id to the expense row ids linked through
        // invoiceitementry. A split row whose splitline source is already in an invoice's set is
        // added to that set, e.g. invoice 100 → {10} becomes {10, 20} when row 20 is split from
        // 10. The sets are changed in place, which is allowed during forEach because no map key is
        // added.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "invoiceheadentryid", "itementryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 begin */
        IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("expenseentryentity");
        // 校验发票从父单过滤出费用-父单关系
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            // billkind为1时取第一条行程的明细分录
            if ("1".equals(bill.getString("billkind"))) {
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        }
        // splitline不为空，则父单拆分出来的费用
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            DynamicObjectCollection finalEntryEntity = entryEntity;
            invoiceItemMap.forEach((key, value) -> {
                finalEntryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent") && value.contains(Long.parseLong(obj.getString("splitline"))))
                        .map(obj -> (Long) obj.getPkValue()).forEach(pkValue -> {
                            value.add(pkValue);
                        });
            });
        }
        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 end */

        return invoiceItemMap;
    }

    /**
     * 自动分组的发票分录关联的费用分录（带线程缓存，含父单的关联）
     */
    public static Map<Long, Set<Long>> autoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        // Cached reverse mapping with split rows added, followed by the parent form's links; used
        // by getInvoiceMappingItemRelation when automapinvoice is on.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(model, "invoiceitementry", "invoiceheadentryid", "itementryid", cacheKey);
        if (!invoiceItemMap.isEmpty()) {
            // 只处理当前传入的分录的费用明细
            invoiceItemMap = getSplitInvoiceMapping(model, invoiceItemMap, "autoMapItemSplitMappingInfo");
        }
        // The parent merge writes into the map it receives, which here can be the cached map, so
        // parent links persist in the thread cache until clearCacheRelation runs.
        invoiceItemMap = getParentInvoiceMapping(view, invoiceItemMap);

        return invoiceItemMap;
    }

    /**
     * 自动分组的发票分录关联的费用分录，合并父单视图中的关联关系
     */
    @Deprecated
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(IFormView view, DynamicObject bill) {
        // The child map shares the cache key of the other invoice-to-expense lookups, and the
        // parent map is read directly from the parent model.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(view.getModel(), "invoiceitementry", "invoiceheadentryid", "itementryid", "autoMapItemMappingInfo");
        // The parent view is looked up by the parent page id of the current form; when the form
        // was not opened from a parent the result is null and the bill's own links are returned.
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            if (pModel != null) {
                IDataEntityProperty invoiceEntryProp = pModel.getProperty("invoiceitementry");
                if (invoiceEntryProp != null) {
                    // The parent's links are built fresh from its model on every call and are not
                    // cached.
                    Map<Long, Set<Long>> pInvoiceItemMap = getInvoiceItemColl(pModel, "invoiceitementry", "invoiceheadentryid", "itementryid");
                    // Parent sets are added into an existing child set for the same invoice, or
                    // inserted as they are when the child has none.
                    pInvoiceItemMap.forEach((invoiceHeadId, set) -> {
                        if (invoiceItemMap.get(invoiceHeadId) != null) {
                            invoiceItemMap.get(invoiceHeadId).addAll(set);
                        } else {
                            invoiceItemMap.put(invoiceHeadId, set);
                        }
                    });
                }
            }
        }
        return invoiceItemMap;
    }

    /**
     * Invoice head id to linked expense row ids for the form in view, with the parent form's links
     * merged when the parent has invoiceitementry; otherwise split rows of this form are added to
     * the sets of their source rows.
     */
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(IFormView view) {
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(view.getModel(), "invoiceitementry", "invoiceheadentryid", "itementryid", "autoMapItemMappingInfo");
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            if (pModel != null) {
                IDataEntityProperty invoiceEntryProp = pModel.getProperty("invoiceitementry");
                if (invoiceEntryProp != null) {
                    Map<Long, Set<Long>> pInvoiceItemMap = getInvoiceItemColl(pModel, "invoiceitementry", "invoiceheadentryid", "itementryid");
                    // 拿到父单的分录后就不再进行拆分费用的过滤
                    pInvoiceItemMap.forEach((invoiceHeadId, set) -> {
                        if (invoiceItemMap.get(invoiceHeadId) != null) {
                            invoiceItemMap.get(invoiceHeadId).addAll(set);
                        } else {
                            invoiceItemMap.put(invoiceHeadId, set);
                        }
                    });

                    return invoiceItemMap;
                }
            }
        }

        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 begin */
        IDataEntityProperty tripEntryProp = view.getModel().getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = view.getModel().getDataEntityType().getProperties().get("expenseentryentity");
        // 校验发票从父单过滤出费用-父单关系
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            // billkind为1时取行程明细分录
            if ("1".equals(view.getModel().getValue("billkind"))) {
                entryEntity = view.getModel().getEntryEntity("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = view.getModel().getEntryEntity("expenseentryentity");
        }

        // splitline不为空，则父单拆分出来的费用
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            DynamicObjectCollection finalEntryEntity = entryEntity;
            invoiceItemMap.forEach((key, value) -> {
                // Split row ids are added into the sets of the cached map, so later calls under
                // "autoMapItemMappingInfo" in the same thread already contain them.
                finalEntryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent") && value.contains(Long.parseLong(obj.getString("splitline"))))
                        .map(obj -> (Long) obj.getPkValue()).forEach(pkValue -> {
                            value.add(pkValue);
                        });
            });

        }
        /* 仅对拆分生成的费用明细过滤能从父单获取发票信息的费用明细 end */

        return invoiceItemMap;
    }

    /**
     * 非自动分组的费用分录关联的发票分录
     */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(DynamicObject bill) {
        // Expense row id to invoice row ids from invoiceandexpense; rows whose expenseentryid is 0
        // are left out.
        return getInvoiceItemColl(bill, "invoiceandexpense", "expenseentryid", "invoiceentryid");
    }

    /**
     * 非自动分组的费用分录关联的发票分录
     */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(IDataModel model) {
        // Model counterpart of the method above, read through getEntryEntity.
        return getInvoiceItemColl(model, "invoiceandexpense", "expenseentryid", "invoiceentryid");
    }

    /**
     * 非自动分组的费用分录关联的发票分录（带线程缓存）
     */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfoCache(IDataModel dataModel, String cacheKey) {
        // Same mapping kept in the thread cache under the caller's key; an empty result is not
        // cached.
        return getInvoiceItemCollCache(dataModel, "invoiceandexpense", "expenseentryid", "invoiceentryid", cacheKey);
    }

    /**
     * 非自动分组的发票分录关联的费用分录
     */
    public static Map<Long, Set<Long>> nonAutoMapItemMapingInfo(DynamicObject bill) {
        // Invoice row id to expense row ids from invoiceandexpense; the sets may contain 0 when a
        // relation row has no expense id, which callers such as refreshTaxAmountShare remove.
        return getInvoiceItemColl(bill, "invoiceandexpense", "invoiceentryid", "expenseentryid");
    }

    /**
     * 非自动分组的发票分录关联的费用分录（带线程缓存）
     */
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        // Cached counterpart of the method above, read from the given model; the view argument is
        // not consulted.
        return getInvoiceItemCollCache(model, "invoiceandexpense", "invoiceentryid", "expenseentryid", cacheKey);
    }

    /**
     * 非自动分组的发票分录关联的费用分录，父单存在发票明细分录时合并关联关系
     */
    @Deprecated
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfo(IFormView view, DynamicObject bill) {
        // The parent map is read from the parent model and merged into the bill's own links.
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemColl(bill, "invoiceandexpense", "invoiceentryid", "expenseentryid");
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            if (pModel != null) {
                IDataEntityProperty invoiceEntryProp = pModel.getProperty("invoiceitementry");
                // The parent's invoiceandexpense links are only merged when the parent model has
                // an invoiceitementry property.
                if (invoiceEntryProp != null) {
                    Map<Long, Set<Long>> pInvoiceItemMap = getInvoiceItemColl(pModel, "invoiceandexpense", "invoiceentryid", "expenseentryid");
                    pInvoiceItemMap.forEach((invoiceHeadId, set) -> {
                        if (invoiceAndItemMap.get(invoiceHeadId) != null) {
                            invoiceAndItemMap.get(invoiceHeadId).addAll(set);
                        } else {
                            invoiceAndItemMap.put(invoiceHeadId, set);
                        }
                    });
                }
            }
        }
        return invoiceAndItemMap;
    }

    /**
     * Child links come from the thread cache under "nonAutoMapItemMappingInfo", and parent links
     * are merged into that cached map, so they remain there for later calls in the same thread.
     */
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfo(IFormView view) {
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemCollCache(view.getModel(), "invoiceandexpense", "invoiceentryid", "expenseentryid", "nonAutoMapItemMappingInfo");
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            if (pModel != null) {
                IDataEntityProperty invoiceEntryProp = pModel.getProperty("invoiceitementry");
                if (invoiceEntryProp != null) {
                    // This reads the parent model directly, without the thread cache.
                    Map<Long, Set<Long>> pInvoiceItemMap = getInvoiceItemColl(pModel, "invoiceandexpense", "invoiceentryid", "expenseentryid");
                    pInvoiceItemMap.forEach((invoiceHeadId, set) -> {
                        if (invoiceAndItemMap.get(invoiceHeadId) != null) {
                            invoiceAndItemMap.get(invoiceHeadId).addAll(set);
                        } else {
                            invoiceAndItemMap.put(invoiceHeadId, set);
                        }
                    });
                }
            }
        }
        return invoiceAndItemMap;
    }

    /**
     * Returns the invoice item rows whose itementryid equals itemId; Objects.equal compares the
     * boxed values, so a null itemId matches nothing.
     */
    public static List<DynamicObject> getAutoInvoiceItemByItemId(DynamicObject bill, Long itemId) {
        return bill.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> Objects.equal(itemId, v.getLong("itementryid")))
                .collect(Collectors.toList());
    }

    /**
     * Looks up the invoices linked to the expense row through invoiceandexpense and returns their
     * invoice item rows; an unlinked expense row yields an empty list.
     */
    public static List<DynamicObject> getNonAutoInvoiceItemByItemId(DynamicObject bill, Long itemId) {
        Set<Long> invoiceIdsSet = nonAutoMapInvoiceMappingInfo(bill).get(itemId);
        return getInvoiceItemByInvoiceHeadIds(bill, invoiceIdsSet);
    }

    /**
     * A null id set returns an immutable empty list; otherwise the invoice item rows whose head id
     * is in the set are returned in entry order.
     */
    public static List<DynamicObject> getInvoiceItemByInvoiceHeadIds(DynamicObject bill, Set<Long> invoiceIdsSet) {
        if (invoiceIdsSet == null) {
            return Collections.emptyList();
        }
        return bill.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> invoiceIdsSet.contains(v.getLong("invoiceheadentryid")))
                .collect(Collectors.toList());
    }

    /**
     * Returns the expense row ids linked through invoiceitementry to the given invoice heads, as a
     * list that can repeat an id when an expense row has several invoice items, followed by the
     * split rows in entryKey whose splitline points at one of them.
     */
    public static List<Long> getAutoItemIdByInvoiceHeadIds(IDataModel model, Set<Long> invoiceIdsSet, String entryKey) {
        if (invoiceIdsSet == null) {
            return Collections.emptyList();
        }
        List<Long> expenseItemId = model.getEntryEntity("invoiceitementry").stream().filter(v -> invoiceIdsSet.contains(v.getLong("invoiceheadentryid")))
                .map(invoiceItem -> invoiceItem.getLong("itementryid")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(expenseItemId)) {
            // The split search only runs when at least one expense row was found, and every row of
            // entryKey must carry invoicefromparent and, when flagged, a numeric splitline.
            List<Long> invoiceFromParentPkValue = model.getEntryEntity(entryKey).stream()
                    .filter(v -> v.getBoolean("invoicefromparent") && expenseItemId.contains(Long.parseLong(v.getString("splitline"))))
                    .map(v -> (Long) v.getPkValue()).collect(Collectors.toList());
            expenseItemId.addAll(invoiceFromParentPkValue);
        }
        return expenseItemId;
    }

    /**
     * Returns the expense row ids paired with the given invoice rows in invoiceandexpense, one
     * entry per relation row; a null id set yields an empty list.
     */
    public static List<Long> getNonAutoItemIdByInvoiceHeadIds(IDataModel model, Set<Long> invoiceIdsSet) {
        if (invoiceIdsSet == null) {
            return Collections.emptyList();
        }
        return model.getEntryEntity("invoiceandexpense").stream().filter(v -> invoiceIdsSet.contains(v.getLong("invoiceentryid")))
                .map(invoiceItem -> invoiceItem.getLong("expenseentryid")).collect(Collectors.toList());
    }

    /**
     * Finds the invoice heads that would be left without any expense once rows missing from
     * existItemEntryIds are gone. Example: expense 10 → {100}, expense 11 → {100, 101}, existing
     * {11}: 10 is deleted, invoice 100 is a candidate, but 11 still uses it, so nothing is
     * returned; with existing {} both invoices are returned.
     */
    public static Set<Long> needDeleteInvoiceIndex(DynamicObject bill, Set<Long> existItemEntryIds) {
        Set<Long> needDeleteInvocieIdSet = Sets.newHashSet();
        Map<Long, Set<Long>> itemInvoiceMap = autoMapInvoiceMappingInfo(bill);
        Set<Long> deletedItemIds =
                itemInvoiceMap.keySet().stream().filter(itemid -> !existItemEntryIds.contains(itemid)).collect(Collectors.toSet());
        Set<Long> preDeleteInvocieIdSet = Sets.newHashSet();
        for (Map.Entry<Long, Set<Long>> map : itemInvoiceMap.entrySet()) {
            if (deletedItemIds.contains(map.getKey())) {
                preDeleteInvocieIdSet.addAll(map.getValue());
            }
        }

        // The reverse map has to be built before setInvoiceItemExpenseId zeroes the links, because
        // zeroed rows would no longer point to the deleted expense rows.
        Map<Long, Set<Long>> invoiceItemMap = autoMapItemMappingInfo(bill);
        for (Map.Entry<Long, Set<Long>> map : invoiceItemMap.entrySet()) {
            Long key = map.getKey();
            if (preDeleteInvocieIdSet.contains(key)) {
                // Expense id 0 marks an invoice item already detached, so it does not keep an
                // invoice alive.
                Set<Long> otherItemIds = map.getValue().stream().filter(itemid -> itemid != 0L && !deletedItemIds.contains(itemid))
                        .collect(Collectors.toSet());
                if (otherItemIds.isEmpty()) {
                    needDeleteInvocieIdSet.add(key);
                }
            }
        }

        // Detaches the invoice item rows of the deleted expense rows by setting their expense id
        // to 0, changing the bill in place before the result is returned.
        setInvoiceItemExpenseId(bill, deletedItemIds);
        return needDeleteInvocieIdSet;
    }

    /**
     * Sets itementryid to 0 on every invoice item row linked to a deleted expense row;
     * getInvoiceItemColl skips key 0, so these rows then drop out of the expense-keyed mappings.
     */
    public static void setInvoiceItemExpenseId(DynamicObject bill, Set<Long> deletedItemIds) {
        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceitementry");
        for (DynamicObject entry : invoiceItemColl) {
            Long itemId = entry.getLong("itementryid");
            if (deletedItemIds.contains(itemId)) {
                entry.set("itementryid", 0L);
            }
        }
    }

    /**
     * Groups the rows of entryKey by the id in field key and collects the ids in field value.
     * Example: rows (10, 100), (10, 101), (0, 102), (11, 100) give 10 → {100, 101} and 11 → {100}.
     * Key 0 is skipped, value 0 is kept, and duplicate pairs collapse in the set.
     */
    public static Map<Long, Set<Long>> getInvoiceItemColl(DynamicObject bill, String entryKey, String key, String value) {
        Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMap();

        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : invoiceItemColl) {
            Long keyId = entry.getLong(key);
            if (keyId == 0L) {
                continue;
            }
            Long valueId = entry.getLong(value);
            Set<Long> valueIds = invoiceItemMap.get(keyId);
            if (valueIds == null) {
                valueIds = Sets.newHashSet();
                invoiceItemMap.put(keyId, valueIds);
            }
            valueIds.add(valueId);
        }

        return invoiceItemMap;
    }

    /**
     * 按分录字段key汇总value，非空结果放入线程缓存
     */
    public static Map<Long, Set<Long>> getInvoiceItemCollCache(IDataModel dataModel, String entryKey, String key, String value, String cacheKey) {
        // The cache is looked up by cacheKey alone, not by entryKey, key or value, so each cache
        // key must always be used with the same field combination or callers receive a map built
        // from other fields.
        Map<Long, Set<Long>> invoiceItemMap = (Map<Long, Set<Long>>) ThreadCache.get(cacheKey);
        if (invoiceItemMap != null) {
            return invoiceItemMap;
        }
        invoiceItemMap = Maps.newHashMap();
        DynamicObjectCollection invoiceItemColl = dataModel.getEntryEntity(entryKey);
        for (DynamicObject entry : invoiceItemColl) {
            Long keyId = entry.getLong(key);
            if (keyId == 0L) {
                continue;
            }
            Long valueId = entry.getLong(value);
            Set<Long> valueIds = invoiceItemMap.get(keyId);
            if (valueIds == null) {
                valueIds = Sets.newHashSet();
                invoiceItemMap.put(keyId, valueIds);
            }
            valueIds.add(valueId);
        }

        // An empty map is not cached, so a bill without links is read again on every call.
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }

        // The stored map is returned by reference; callers that add to it or its sets change what
        // later calls in the same thread receive.
        ThreadCache.put(cacheKey, invoiceItemMap);

        return invoiceItemMap;
    }

    /**
     * Uncached model counterpart of getInvoiceItemColl with the same grouping rules.
     */
    public static Map<Long, Set<Long>> getInvoiceItemColl(IDataModel bill, String entryKey, String key, String value) {
        Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMap();

        DynamicObjectCollection invoiceItemColl = bill.getEntryEntity(entryKey);
        for (DynamicObject entry : invoiceItemColl) {
            Long keyId = entry.getLong(key);
            if (keyId == 0L) {
                continue;
            }
            Long valueId = entry.getLong(value);
            Set<Long> valueIds = invoiceItemMap.get(keyId);
            if (valueIds == null) {
                valueIds = Sets.newHashSet();
                invoiceItemMap.put(keyId, valueIds);
            }
            valueIds.add(valueId);
        }

        return invoiceItemMap;
    }

    /**
     * Sums each requested field over the invoiceentry rows whose primary key is in idSet; a null
     * idSet sums all rows, an empty one gives zero for every key.
     */
    public static Map<String, BigDecimal> getInvoiceValue(IDataModel model, Set<Long> idSet, Set<String> keys) {
        Map<String, BigDecimal> invoiceValueMap = Maps.newHashMapWithExpectedSize(keys.size());
        DynamicObjectCollection invoiceItemColl = model.getEntryEntity("invoiceentry");
        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(invoiceItemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            invoiceValueMap.put(key, value);
        }
        return invoiceValueMap;
    }

    /**
     * DynamicObject counterpart of the method above with the same rules.
     */
    public static Map<String, BigDecimal> getInvoiceValue(DynamicObject bill, Set<Long> idSet, Set<String> keys) {
        Map<String, BigDecimal> invoiceValueMap = Maps.newHashMapWithExpectedSize(keys.size());
        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");
        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(invoiceItemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            invoiceValueMap.put(key, value);
        }
        return invoiceValueMap;
    }

    @Deprecated
    public static Map<String, BigDecimal> getExpenseItemValue(DynamicObject pEntry, Set<Long> idSet, String entryKey, String key) {
        return Maps.newHashMap();
    }

    /**
     * Sums field key over the rows whose primary key is in idSet, or over every row when idSet is
     * null. Example: rows (1, 5.00), (2, 3.50), (3, 1.25) with idSet {1, 3} give 6.25; no matching
     * rows give BigDecimal.ZERO, never null.
     */
    public static BigDecimal getAddBigDecimalValue(List<DynamicObject> itemColl, Set<Long> idSet, String key) {
        return itemColl.stream().filter(itemEnty -> idSet == null ? true : idSet.contains(itemEnty.getPkValue()))
                .map(itemEnty -> itemEnty.getBigDecimal(key)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }

    /**
     * 直接返回空集合
     */
    @Deprecated
    public static Map<String, BigDecimal> getTripItemValue(DynamicObject bill, Set<Long> idSet) {
        // Deprecated and ignores its arguments, always returning a new empty map.
        return Maps.newHashMap();
    }

    /**
     * Sums each requested field over the expense rows in idSet; trip bills gather the detail rows
     * of every trip row first, other bills read the type's item entry directly.
     */
    public static Map<String, BigDecimal> getItemValue(DynamicObject bill, Set<Long> idSet, BillEntityType type, Set<String> keys) {
        Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
        List<DynamicObject> itemColl = Lists.newArrayList();

        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripItem : tripColl) {
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    itemColl.addAll(items.stream().collect(Collectors.toList()));
                }
            }
        } else {
            itemColl = bill.getDynamicObjectCollection(type.getItemKey()).stream().collect(Collectors.toList());
        }

        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            itemMap.put(key, value);
        }
        return itemMap;
    }

    /**
     * Model counterpart of the method above; for trip bills it reads tripentry through the model
     * and each trip row's details from that row.
     */
    public static Map<String, BigDecimal> getItemValue(IDataModel model, Set<Long> idSet, BillEntityType type, Set<String> keys) {
        Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
        List<DynamicObject> itemColl = Lists.newArrayList();

        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = model.getEntryEntity("tripentry");
            for (DynamicObject tripItem : tripColl) {
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    itemColl.addAll(items.stream().collect(Collectors.toList()));
                }
            }
        } else {
            itemColl = model.getEntryEntity(type.getItemKey()).stream().collect(Collectors.toList());
        }

        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            itemMap.put(key, value);
        }
        return itemMap;
    }

    /**
     * 费用明细未输入税率时，按关联的发票明细刷新税率和税额
     */
    public static void refresh(DynamicObject dataEntity, DynamicObject expenseItem, IDataModel model, List<DynamicObject> invoiceList,
            int itemIndex, int parentIndex) {
        if (BigDecimal.ZERO.compareTo(expenseItem.getBigDecimal("taxrate")) == 0) {
            Set<Long> invoiceItemIdOfInvoiceItemEntry = autoMapInvoiceItemMappingInfo(dataEntity).get(expenseItem.getPkValue());
            List<DynamicObject> invoiceItemList = Lists.newArrayList();
            if (invoiceItemIdOfInvoiceItemEntry != null) {
                invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(invoiceItem.getPkValue()))
                        .collect(Collectors.toList());
            }
            if (!invoiceItemList.isEmpty()) {
                BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");
                if (invoiceItemList.stream().allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0)) {
                    BigDecimal taxAmount = invoiceItemList.stream().map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO)).reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                    model.setValue("taxrate", tax.multiply(BigDecimal.valueOf(100)), itemIndex, parentIndex);
                    model.setValue("taxamount", taxAmount, itemIndex, parentIndex);
                }
            }
        }
    }

    /**
     * 按选中的发票和费用明细分摊税额，校验不通过时返回提示信息，成功时返回空串。
     */
    public static String refreshTaxAmountShare(IDataModel model, long costCompanyId, List<Long> invoiceEntryIds, List<Long> selectedItemIds, BillEntityType type) {

        log.info("选中的发票信息分录ids:" + invoiceEntryIds + ", 选中的费用明细分录ids:" + selectedItemIds);

        DynamicObject bill = model.getDataEntity();

        // Any excess of linked expense amounts over linked invoice totals aborts the share before
        // anything is written.
        List<String> result = checkAmount(model, type);

        if (!result.isEmpty()) {
            log.info("超额报销检查:" + result);
            return ResManager.loadKDString("整单报销合计金额超出发票总额。", "InvoiceUtils_5", "fi-er-business");
        }

        String shareType = ErStdConfig.taxShareType();
        // Share types "2" and "3" allow the selected expense rows to total a different amount than
        // the selected invoices; any other type requires the totals to be equal, e.g. 1000 against
        // 1000 proceeds while 900 against 1000 returns the rule message.
        boolean shareTax4ItemTatalAmountLessThaninvoice = StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2");

        BigDecimal selectedInvoiceTotalAmount = getInvoiceValue(bill, invoiceEntryIds.stream().collect(Collectors.toSet()), Sets.newHashSet("totalamount")).get("totalamount");
        if (selectedInvoiceTotalAmount == null) {
            selectedInvoiceTotalAmount = BigDecimal.ZERO;
        }
        BigDecimal selectedItemTotalAmount = getItemValue(bill, selectedItemIds.stream().collect(Collectors.toSet()), type, Sets.newHashSet(type.getAmountKey())).get(type.getAmountKey());
        if (selectedItemTotalAmount == null) {
            selectedItemTotalAmount = BigDecimal.ZERO;
        }
        if (!shareTax4ItemTatalAmountLessThaninvoice && selectedItemTotalAmount.compareTo(selectedInvoiceTotalAmount) != 0) {
            log.info("税额分摊规则检查 selectedItemTotalAmount:" + selectedItemTotalAmount + ", selectedInvoiceTotalAmount:" + selectedInvoiceTotalAmount + ", shareType:" + shareType);
            return ResManager.loadKDString("税额分摊规则检查不通过。", "InvoiceUtils_12", "fi-er-business");
        }

        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");
        // The rates are compared as strings, so the selected invoices must carry exactly one
        // distinct alltaxrate value; two invoices with different rate strings stop the share.
        Set<String> rateSet = invoiceItemColl.stream().filter(item -> invoiceEntryIds.contains(item.getPkValue())).map(item -> item.getString("alltaxrate")).collect(Collectors.toSet());

        log.info("发票信息税率rateSet: " + rateSet);

        if (rateSet.size() != 1) {
            log.info("发票信息存在多税率，不计算税额税额。");
            return ResManager.loadKDString("发票信息存在多税率，不计算税额税额。", "InvoiceUtils_13", "fi-er-business");
        }

        String tax = rateSet.iterator().next();
        // The rate string is later passed to new BigDecimal, so only a non-blank value without a
        // comma proceeds; anything else returns the format message.
        if (!StringUtils.isBlank(tax) && !StringUtils.contains(tax, ",")) {
            // 是否导入不可抵扣发票税额
            boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(costCompanyId);
            log.info("costCompanyId:" + costCompanyId + "   " + "是否导入不可抵扣发票的税额 isImportNonDeductionTaxAmount: " + isImportNonDeductionTaxAmount);

            boolean isOne2One = false;
            // A single invoice paired with a single expense row always keeps the invoice rate.
            if (invoiceEntryIds.size() == 1 && selectedItemIds.size() == 1) {
                isOne2One = true;
            }

            // When non-deductible tax is not imported for the company and the pairing is not
            // one-to-one, the rate drops to "0" unless every invoice item of the selected invoices
            // is deductible.
            if (!isImportNonDeductionTaxAmount && !isOne2One) {
                boolean isAllOffset = InvoiceOffsetUtils.isInvoiceItemAllOffset(bill.getDynamicObjectCollection("invoiceitementry"), invoiceEntryIds);
                log.info("costCompanyId:" + costCompanyId + "   " + "isAllOffset:" + isAllOffset);

                if (!isAllOffset) {
                    tax = "0";
                }
            }

            // The non-auto relation is rebuilt here, so removing expense id 0 from its sets
            // affects no other map; only the selected invoices are kept, but each keeps all its
            // linked expense rows, not only the selected ones.
            Map<Long, Set<Long>> allInvoiceItemMap = nonAutoMapItemMapingInfo(bill);
            Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMapWithExpectedSize(allInvoiceItemMap.size());
            for (Map.Entry<Long, Set<Long>> entry : allInvoiceItemMap.entrySet()) {
                Set<Long> value = entry.getValue();
                value.remove(0L);
                Long key = entry.getKey();
                if (invoiceEntryIds.contains(key)) {
                    invoiceItemMap.put(key, value);
                }
            }

            // Each expense row's share is accumulated across invoices, so a row linked to two
            // invoices receives the sum of both shares.
            Map<Long, BigDecimal> itemIdAndTaxAmount = Maps.newHashMap();

            for (Map.Entry<Long, Set<Long>> entry : invoiceItemMap.entrySet()) {
                computeTaxAmountShare(bill, itemIdAndTaxAmount, entry.getKey(), entry.getValue(), selectedInvoiceTotalAmount, type, costCompanyId);
            }
            log.info("关联税率 tax:" + tax);
            // Each trip row becomes the current row while its details are written, and the
            // original current row is restored afterwards.
            if (type == BillEntityType.TripReimburse) {
                DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
                int currParentIndex = model.getEntryCurrentRowIndex("tripentry");
                for (int p = 0; p < tripColl.size(); p++) {
                    model.setEntryCurrentRowIndex("tripentry", p);
                    setTax(tripColl.get(p), type, model, new BigDecimal(tax), itemIdAndTaxAmount, p);
                }
                model.setEntryCurrentRowIndex("tripentry", currParentIndex);
            } else {
                // Bills without trip rows pass the bill itself as the parent and 0 as parent
                // index.
                setTax(bill, type, model, new BigDecimal(tax), itemIdAndTaxAmount, 0);
            }
        } else {
            log.info("税率格式错误。");
            return ResManager.loadKDString("税率格式错误。", "InvoiceUtils_14", "fi-er-business");
        }
        return "";
    }

    /**
     * Writes the common rate and each expense row's accumulated share for the detail rows under
     * one parent; rows without a share or with a zero amount keep their values.
     */
    private static void setTax(DynamicObject bill, BillEntityType type, IDataModel model, BigDecimal tax, Map<Long, BigDecimal> itemIdAndTaxAmount, int parentIndex) {

        DynamicObjectCollection items = bill.getDynamicObjectCollection(type.getItemKey());
        for (int j = 0; j < items.size(); j++) {
            DynamicObject item = items.get(j);
            Long id = (Long) item.getPkValue();
            BigDecimal taxAmount = itemIdAndTaxAmount.get(id);
            BigDecimal amount = item.getBigDecimal(type.getAmountKey());
            log.info(id + "  " + "金额amount:" + amount + "  " + "税额taxAmount:" + taxAmount);
            if (taxAmount != null && BigDecimal.ZERO.compareTo(amount) != 0) {
                model.setValue("taxrate", tax, j, parentIndex);
                model.setValue("taxamount", taxAmount, j, parentIndex);
                log.info("parentIndex: " + parentIndex + ", " + "itemIndex : " + j + ", " + "taxrate" + tax + ", " + "taxamount" + taxAmount);
            }

        }
    }

    /**
     * Splits one invoice's tax over its linked expense rows in proportion to their amounts and
     * adds the shares to itemIdAndTaxAmount. If any row fails a condition, the whole invoice is
     * abandoned and none of its shares is recorded.
     */
    private static void computeTaxAmountShare(DynamicObject bill, Map<Long, BigDecimal> itemIdAndTaxAmount, Long invoiceId, Set<Long> itemIdSets,
            BigDecimal selectedInvoiceTotalAmount, BillEntityType type, long costCompanyId) {
        Set<Long> ids = Sets.newHashSet(invoiceId);
        Set<String> keys = Sets.newHashSet("taxamount_invoice");
        String shareType = ErStdConfig.taxShareType();
        log.info("分摊类型shareType: " + shareType);
        // Share type "2" scales the invoice tax to the part of the invoice the rows cover; types
        // "2" and "3" overwrite existing row tax, while other types only fill rows whose tax is
        // still zero.
        boolean shouldComputeShareTax = StringUtils.equals(shareType, "2");
        boolean shouldClearOldTaxData = StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2");
        Map<String, BigDecimal> invoiceInfo = getInvoiceValue(bill, ids, keys);
        BigDecimal invoiceTaxAmout = invoiceInfo.get("taxamount_invoice");

        // Without import of non-deductible tax, only the tax of this invoice's deductible items is
        // shared, replacing the invoice-level tax.
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(costCompanyId);

        if (!isImportNonDeductionTaxAmout) {
            DynamicObjectCollection invoiceItems = bill.getDynamicObjectCollection("invoiceitementry");
            invoiceTaxAmout = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems, invoiceId).map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
        }

        Map<Long, DynamicObject> allItemAmountMap = getAllItem(bill, type, itemIdSets);

        // For types other than "2" and "3" the invoice is shared only when every linked row has
        // zero tax; one row with tax already set leaves the whole invoice unshared.
        boolean write = allItemAmountMap.values().stream().allMatch(item -> BigDecimal.ZERO.compareTo(item.getBigDecimal("taxamount")) == 0);
        if (shouldClearOldTaxData || (!allItemAmountMap.isEmpty() && write)) {

            BigDecimal amountTotal = allItemAmountMap.values().stream().map(item -> item.getBigDecimal(type.getAmountKey())).reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            // A zero amount total returns before dividing, so nothing is shared.
            if (amountTotal == null || amountTotal.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            if (shouldComputeShareTax) {
                // Example: invoice tax 12, rows totalling 300, selected invoices totalling 600
                // give 12 × 300 / 600 = 6 at scale 8. A zero selected invoice total would make
                // divide throw ArithmeticException, so this path requires a non-zero total.
                invoiceTaxAmout =
                        invoiceTaxAmout.multiply(amountTotal).divide(selectedInvoiceTotalAmount, 8, BigDecimal.ROUND_HALF_UP);// 分摊后的税额
            }
            // size counts down so that the last row visited receives the remainder, which keeps
            // the shares adding up exactly to the invoice tax despite rounding.
            int size = allItemAmountMap.size();
            BigDecimal amountTemp = BigDecimal.ZERO;
            Map<Long, BigDecimal> allItemTaxAmountMap = Maps.newHashMapWithExpectedSize(size);
            for (Map.Entry<Long, DynamicObject> entry : allItemAmountMap.entrySet()) {
                DynamicObject item = entry.getValue();
                BigDecimal oldTaxAmount = item.getBigDecimal("taxamount");
                BigDecimal amount = item.getBigDecimal(type.getAmountKey());
                log.info(entry.getKey() + "报销金额amount:" + amount + " " + "分摊前税额oldTaxAmount:" + oldTaxAmount);
                if (shouldClearOldTaxData || (oldTaxAmount != null && BigDecimal.ZERO.compareTo(oldTaxAmount) == 0)) {
                    DynamicObject currency = item.getDynamicObject("entrycurrency");
                    // Row shares use the row currency's precision, or 4 places when the row has no
                    // currency.
                    int amtprecision = 4;
                    if (currency != null) {
                        amtprecision = currency.getInt("amtprecision");
                    }
                    // Example: tax 12 over rows of 100 and 200 (total 300) gives 12 × 100 / 300 =
                    // 4.00 for the first row visited; HashMap order decides which row is first.
                    BigDecimal taxAmount = invoiceTaxAmout.multiply(amount).divide(amountTotal, amtprecision, BigDecimal.ROUND_HALF_UP);
                    log.info(entry.getKey() + "报销金额amount:" + amount + " " + "分摊后税额taxAmount:" + taxAmount);
                    // A share larger than the row's amount abandons this invoice, leaving earlier
                    // invoices' shares untouched.
                    if (taxAmount.compareTo(amount) > 0) {
                        log.info(entry.getKey() + "amount:" + amount + "< " + "taxAmount:" + taxAmount + "不分摊");
                        return;
                    }

                    if (size == 1) {
                        // The last row takes invoice tax minus the shares already given; in the
                        // example above the 200 row receives 12 − 4 = 8.
                        taxAmount = invoiceTaxAmout.subtract(amountTemp);
                        allItemTaxAmountMap.put(entry.getKey(), taxAmount);
                        log.info("一行明细 allItemTaxAmountMap key:" + entry.getKey() + " value:" + taxAmount);
                    } else {
                        amountTemp = amountTemp.add(taxAmount);
                        allItemTaxAmountMap.put(entry.getKey(), taxAmount);
                        size--;

                        log.info("多行明细 allItemTaxAmountMap key:" + entry.getKey() + " value:" + taxAmount);
                    }
                } else {
                    log.info(entry.getKey() + "关联后的单据税额不为空不分摊,且分摊方式不为2或3   不分摊");
                    return;
                }
            }
            log.info("allItemTaxAmountMap:" + allItemTaxAmountMap);
            // Adds this invoice's shares to any shares the same rows received from invoices
            // processed earlier.
            allItemTaxAmountMap.forEach((key, value) -> {
                BigDecimal taxAmount = itemIdAndTaxAmount.get(key);
                if (taxAmount == null) {
                    taxAmount = BigDecimal.ZERO;
                }
                taxAmount = taxAmount.add(value);
                itemIdAndTaxAmount.put(key, taxAmount);
                log.info("itemIdAndTaxAmount key:" + key + " taxAmount:" + taxAmount);
            });
        } else {
            return;
        }
    }

    /**
     * Returns the expense rows whose primary key is in itemIdSet, keyed by that key; trip bills
     * search the details of every trip row.
     */
    private static Map<Long, DynamicObject> getAllItem(DynamicObject bill, BillEntityType type, Set<Long> itemIdSet) {
        Map<Long, DynamicObject> allItem = Maps.newHashMap();

        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripItem : tripColl) {
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    allItem.putAll(items.stream().filter(item -> itemIdSet.contains(item.getPkValue()))
                            .collect(Collectors.toMap(item -> (Long) item.getPkValue(), item -> item)));
                }
            }
        } else {
            allItem = bill.getDynamicObjectCollection(type.getItemKey()).stream().filter(item -> itemIdSet.contains(item.getPkValue()))
                    .collect(Collectors.toMap(item -> (Long) item.getPkValue(), item -> item));
        }

        // Key 0 is removed so an unlinked id can never take part in a share.
        allItem.remove(0L);

        return allItem;
    }

    /**
     * Unions the expense rows linked to one invoice through both relations and drops id 0, which
     * marks invoice items detached by setInvoiceItemExpenseId or relation rows without an expense.
     */
    public static Set<Long> getExpenseEntryByInvoiceEntryId(DynamicObject dataEntity, Long invoiceEntryId) {
        Map<Long, Set<Long>> invoiceItemMap = autoMapItemMappingInfo(dataEntity);
        Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapItemMapingInfo(dataEntity);
        Set<Long> invoiceEntryIds = Sets.newHashSet();
        if (invoiceItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceItemMap.get(invoiceEntryId));
        }
        if (invoiceAndItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceAndItemMap.get(invoiceEntryId));
        }
        return invoiceEntryIds.stream().filter(item -> !Objects.equal(item, 0L)).collect(Collectors.toSet());
    }

    /**
     * Removes a tax difference from the linked expense rows of the bill, choosing the tax, net and
     * approved amount field names by bill type before handing the rows to clearDifference.
     */
    private static void clearDiffernce(DynamicObject bill, BigDecimal difference, Set<Long> itemIds, BillEntityType type) {
        Map<String, String> keyMap = Maps.newHashMap();

        DynamicObject company = bill.getDynamicObject("company");

        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            DynamicObject currency = bill.getDynamicObject("currency");
            for (DynamicObject tripEntry : tripColl) {
                // Once the difference is used up, the remaining trip rows are left untouched.
                if (difference.compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
                DynamicObjectCollection detailEntry = tripEntry.getDynamicObjectCollection("entryentity");
                // Trip details store the net amount in notaxamount and the approved amount in
                // orientryappamount.
                keyMap.put(ITEM_TAX_AMOUNT, "taxamount");
                keyMap.put(ITEM_NOT_TAX_AMOUNT, "notaxamount");
                keyMap.put(ITEM_APPROVE_AMOUNT, "orientryappamount");
                DynamicObject costcompany = bill.getDynamicObject("costcompany");
                // The difference left after one trip row carries over to the next; clearDifference
                // also returns zero when the difference exceeds the configured limit, which ends
                // the loop without changes.
                difference = clearDifference(detailEntry, keyMap, difference, itemIds, currency, "detailquotetype", costcompany, company);
                // Only for billkind "0" are the trip row totals recalculated from its details
                // after clearing.
                if (StringUtils.equals("0", bill.getString("billkind"))) {
                    refreshTrip(tripEntry);
                }
            }
        } else {
            // Checking pay bills get no approved amount key, so refreshTaxAmount recomputes only
            // their net amount from actentryamount.
            if (type == BillEntityType.CheckingPayBill) {
                keyMap.put(ITEM_TAX_AMOUNT, "taxamount");
                keyMap.put(ITEM_NOT_TAX_AMOUNT, "notaxoriamount");
            } else {
                keyMap.put(ITEM_TAX_AMOUNT, "taxamount");
                keyMap.put(ITEM_NOT_TAX_AMOUNT, "orientryamount");
                keyMap.put(ITEM_APPROVE_AMOUNT, "expeapproveamount");
            }
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(type.getItemKey());
            DynamicObject currency = bill.getDynamicObject("currency");
            // Non-trip bills have one detail entry, so the remaining difference is not needed
            // afterwards.
            clearDifference(detailEntry, keyMap, difference, itemIds, currency, "expquotetype", null, company);
        }
    }

    /**
     * Lowers the tax of linked rows, in entry order, until difference is used up and returns what
     * is left. Example: difference 0.03 with linked rows taxed 0.02 and 5.00 sets the first to 0
     * (0.01 left) and the second to 4.99, returning 0.
     */
    private static BigDecimal clearDifference(DynamicObjectCollection entry, Map<String, String> keyMap, BigDecimal difference, Set<Long> itemIds, DynamicObject currency,
            String quoteTypeFieldName, DynamicObject costcompany, DynamicObject company) {
        BigDecimal stdDifference = BigDecimal.ZERO;
        String key = keyMap.get(ITEM_TAX_AMOUNT);
        try {
            // The limit is read again here, and a read failure returns zero without changing any
            // row.
            stdDifference = ErStdConfig.taxDifferenceClear();
        } catch (Exception e) {
            log.error("获取税额差值失败", e);
            return BigDecimal.ZERO;
        }
        log.info("单据id: 尾差：%s , ");
        // A difference larger than the configured limit is left alone and zero is returned, so
        // callers stop clearing.
        if (difference.compareTo(stdDifference) > 0) {
            return BigDecimal.ZERO;
        }
        for (int index = 0; index < entry.size(); index++) {
            DynamicObject item = entry.get(index);
            if (difference.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
            if (itemIds.contains(item.getPkValue())) {
                BigDecimal taxAmount = item.getBigDecimal(key);
                // A row that can absorb the whole remainder takes it and ends the clearing; a
                // smaller tax is zeroed and its value subtracted from the remainder.
                if (taxAmount.compareTo(difference) >= 0) {
                    item.set(key, taxAmount.subtract(difference));
                    difference = BigDecimal.ZERO;
                } else {
                    difference = difference.subtract(taxAmount);
                    item.set(key, BigDecimal.ZERO);
                }
                // Each touched row's dependent amounts are recalculated immediately, so net amount
                // and price match the lowered tax.
                refreshTaxAmount(item, keyMap, currency, quoteTypeFieldName, costcompany, company);
            }
        }

        return difference;
    }

    /**
     * 尾差清理后刷新费用明细的相关金额
     */
    private static void refreshTaxAmount(DynamicObject item, Map<String, String> keyMap, DynamicObject currency, String quoteType,
            DynamicObject costcompany, DynamicObject company) {
        // 无申请金额字段时：不含税金额 = 实际金额 - 税额
        if (keyMap.get(ITEM_APPROVE_AMOUNT) == null) {
            BigDecimal taxAmount = item.getBigDecimal("taxamount");
            BigDecimal actentryamount = item.getBigDecimal("actentryamount");
            BigDecimal orientryamount = actentryamount.subtract(taxAmount);
            item.set(keyMap.get(ITEM_NOT_TAX_AMOUNT), orientryamount);
            return;
        }
        // The precision of the bill currency is used when converting price into the local currency
        // below.
        int precision = currency.getInt("amtprecision");
        BigDecimal offsetAmount = item.getBigDecimal("deductibletax"); // 可抵扣税额
        BigDecimal taxAmount = item.getBigDecimal("taxamount");
        BigDecimal approveTax = item.getBigDecimal("approvetax");
        BigDecimal expenseAmountAppOri = item.getBigDecimal(keyMap.get(ITEM_APPROVE_AMOUNT));
        boolean offset = item.getBoolean("offset");

        // Example: approved amount 106 and tax 6 give a net amount of 100.
        BigDecimal orientryamount = expenseAmountAppOri.subtract(taxAmount); // 不含税金额 = 申请原币金额-税额

        // An offset row treats its whole tax as deductible, so deductibletax follows the lowered
        // tax.
        if (offset) {
            offsetAmount = taxAmount;
            item.set("deductibletax", taxAmount);
        }

        // 更新联动金额
        AmountChangeUtil.updateInOutAmount(item, costcompany, company, ChangeField.All);

        // Formula type "1" derives price from deductible tax, any other value from approvetax.
        // Example: approved 106 with deductible tax 6 gives price 100 under type "1"; with
        // approvetax 4 the other type gives 102.
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
        BigDecimal price;
        if (StringUtils.equals(approveTaxFormulaType, "1")) {
            price = expenseAmountAppOri.subtract(offsetAmount); // price = 申请原币金额 - 可抵扣税额
        } else {
            price = expenseAmountAppOri.subtract(approveTax); // price = 申请原币金额 - 申请抵扣税额
        }

        BigDecimal changeRate = item.getBigDecimal("exchangerate");

        String detailQuoteType = ObjectUtils.defaultIfNull(item.getString(quoteType), "0");
        // curprice is price converted with the row's exchange rate, treating a missing quote type
        // as "0".
        BigDecimal curprice = AmountUtils.getCurrencyAmount(price, changeRate, precision, detailQuoteType);
        item.set("curprice", curprice);

        item.set(keyMap.get(ITEM_NOT_TAX_AMOUNT), orientryamount);
        item.set("price", price);
    }

    /**
     * Recomputes a trip row's net, tax and price totals as sums over all its detail rows, since
     * getAddBigDecimalValue with a null id set includes every row.
     */
    private static void refreshTrip(DynamicObject tripEntry) {
        List<DynamicObject> itemColl = tripEntry.getDynamicObjectCollection(BillEntityType.TripReimburse.getItemKey()).stream().collect(Collectors.toList());
        Map<String, String> keyMap = Maps.newHashMapWithExpectedSize(3);
        keyMap.put("notaxamounttotalori", "notaxamount");
        keyMap.put("taxamounttotalori", "taxamount");
        keyMap.put("pricetotal", "price");
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            BigDecimal value = getAddBigDecimalValue(itemColl, null, entry.getValue());
            tripEntry.set(entry.getKey(), value);
        }
    }

    /**
     * Returns, for each requested invoiceentry field, a map from invoice id to its raw value,
     * covering the invoices linked to the given expense rows through either relation.
     */
    public static Map<String, Map<Long, Object>> getInvoiceInfoOfItems(DynamicObject dataEntity, Set<String> keys, Set<Long> itemIds) {
        Set<Long> invoiceIds = getInvoiceIdsOfItems(dataEntity, itemIds);
        return getInvoiceInfo(dataEntity, keys, invoiceIds);
    }

    /**
     * Cached lookup of all invoice ids linked to the given expense rows through either relation; a
     * null id set returns an empty set without touching the cache.
     */
    public static Set<Long> getInvoiceIdsOfItems(IDataModel model, Set<Long> itemIds) {
        Set<Long> invoiceIds = Sets.newHashSet();
        if (itemIds == null) {
            return invoiceIds;
        }
        Map<Long, Set<Long>> invoiceIdsOfInvoiceItemEntry = autoMapInvoiceMappingInfoCache(model, "autoMapInvoiceMappingInfo");
        Map<Long, Set<Long>> invoiceIdsOfExpenseAndInvoiceEntry = nonAutoMapInvoiceMappingInfoCache(model, "nonAutoMapInvoiceMappingInfo");
        for (Long itemId : itemIds) {
            if (invoiceIdsOfInvoiceItemEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry.get(itemId));
            }
            if (invoiceIdsOfExpenseAndInvoiceEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfExpenseAndInvoiceEntry.get(itemId));
            }
        }
        return invoiceIds;
    }

    /**
     * Uncached DynamicObject counterpart of the method above with the same null handling.
     */
    public static Set<Long> getInvoiceIdsOfItems(DynamicObject dataEntity, Set<Long> itemIds) {
        Set<Long> invoiceIds = Sets.newHashSet();
        if (itemIds == null) {
            return invoiceIds;
        }
        Map<Long, Set<Long>> invoiceIdsOfInvoiceItemEntry = autoMapInvoiceMappingInfo(dataEntity);
        Map<Long, Set<Long>> invoiceIdsOfExpenseAndInvoiceEntry = nonAutoMapInvoiceMappingInfo(dataEntity);
        for (Long itemId : itemIds) {
            if (invoiceIdsOfInvoiceItemEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry.get(itemId));
            }
            if (invoiceIdsOfExpenseAndInvoiceEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfExpenseAndInvoiceEntry.get(itemId));
            }
        }
        return invoiceIds;
    }

    /**
     * Example: keys {"invoicetype"} and invoice ids {100, 101} give {"invoicetype" → {100 → type
     * of 100, 101 → type of 101}}. A key only appears when at least one invoice row matches, so
     * callers must allow a missing key.
     */
    public static Map<String, Map<Long, Object>> getInvoiceInfo(DynamicObject dataEntity, Set<String> keys, Set<Long> invoiceIds) {
        Map<String, Map<Long, Object>> invocieInfoMap = Maps.newHashMapWithExpectedSize(keys.size());
        DynamicObjectCollection invoiceColl = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject invoice : invoiceColl) {
            Long invoiceId = ErCommonUtils.getPk(invoice);
            if (invoiceIds.contains(invoiceId)) {
                for (String key : keys) {
                    Map<Long, Object> valueMap = invocieInfoMap.get(key);
                    if (valueMap == null) {
                        valueMap = Maps.newHashMapWithExpectedSize(invoiceIds.size());
                        invocieInfoMap.put(key, valueMap);
                    }
                    Object value = invoice.get(key);
                    valueMap.put(invoiceId, value);
                }
            }
        }
        return invocieInfoMap;
    }

    /**
     * Reports VAT invoices whose buyer name or tax number matches none of the configured company
     * titles, personal invoices, and invoices whose check status is NOT_OK, as up to five messages
     * grouped by kind. Without an invoice cloud configuration for orgId it reports nothing.
     */
    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, boolean isTipsBeforeSubmit) {
        List<String> resultList = Lists.newArrayList();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        if (config == null) {
            return resultList;
        }
        DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
        String nameTips =
                ResManager.loadKDString("发票：%1$s抬头与企业名称不一致%2$s", "InvoiceUtils_19", "fi-er-business");
        String taxTips =
                ResManager.loadKDString("发票：%1$s税号与企业税号不一致%2$s", "InvoiceUtils_21", "fi-er-business");
        String personTips =
                ResManager.loadKDString("个人发票：%1$s抬头与企业名称不一致%2$s", "InvoiceUtils_20", "fi-er-business");
        String allTips =
                ResManager.loadKDString("发票：%1$s的抬头税号与企业的名称税号不一致%2$s", "InvoiceUtils_16", "fi-er-business");
        String checkNotPassTips = ResManager.loadKDString("发票：%1$s查验不通过%2$s", "InvoiceUtils_17", "fi-er-business");
        // At submit every message ends with the suffix forbidding submission; before submit the
        // suffix is dropped so the messages only warn.
        String submitTips = ResManager.loadKDString("，不允许提交。", "InvoiceUtils_10", "fi-er-business");
        if (isTipsBeforeSubmit) {
            submitTips = "";
        }
        // 提交前提示取开关值，提交校验取开关的反值
        boolean isShowTaxNo = isTipsBeforeSubmit ? config.getTaxNumNotMatchCi().booleanValue() : !config.getTaxNumNotMatchCi().booleanValue();
        // Before submit each kind is reported when its switch is on; at submit, when it is off. So
        // a switch set to true gives a warning before submit and no block at submit, and false the
        // reverse.
        boolean isShowName = isTipsBeforeSubmit ? config.getNameNotMatchCi().booleanValue() : !config.getNameNotMatchCi().booleanValue();
        boolean isShowPerson = isTipsBeforeSubmit ? config.getBuyerNameLessEqual5Ci().booleanValue() : !config.getBuyerNameLessEqual5Ci().booleanValue();
        // 取开关的反值
        Boolean checkNotPassCi = !config.getCheckNotPassCi();

        // Sets collect invoice numbers, so an invoice number that appears on several rows is
        // listed once per message.
        Set<String> invoiceCodePersonList = Sets.newHashSetWithExpectedSize(invoiceEntry.size());
        Set<String> invoiceCodeNameList = Sets.newHashSetWithExpectedSize(invoiceEntry.size());
        Set<String> invoiceCodeTaxList = Sets.newHashSetWithExpectedSize(invoiceEntry.size());
        Set<String> invoiceCodeNameTaxList = Sets.newHashSetWithExpectedSize(invoiceEntry.size());
        Set<String> checkNotPassList = Sets.newHashSetWithExpectedSize(invoiceEntry.size());

        DynamicObjectType invoiceEntryType = invoiceEntry.getDynamicObjectType();
        // Bills whose invoice entry lacks ie_validatest never report failed checks.
        boolean hasValidatestProp = invoiceEntryType.getProperty("ie_validatest") != null;

        for (DynamicObject invoice : invoiceEntry) {
            boolean buyerNameFlag = false;
            boolean buyerTaxFlag = false;
            String invoiceType = invoice.getString("invoicetype");
            // Invoices of types outside VATINVOICE are skipped for every check, including the
            // check-status one.
            if (!VATINVOICE.contains(invoiceType)) {
                continue;
            }
            String personalInvoice = invoice.getString("personalinvoice");
            String invoiceCode = invoice.getString("invoiceno");
            // 个人发票拥有单独的提示信息
            if (StringUtils.equals(personalInvoice, "1")) {
                // Before submit isShowPerson equals the switch, and at submit it is the switch's
                // inverse.
                if (isShowPerson) {
                    invoiceCodePersonList.add(invoiceCode);
                }
            } else {
                // Brackets of both widths are stripped from both sides before comparing names, so
                // "A（B）" on the invoice matches "A(B)" in the configuration. A null buyer name
                // would throw here.
                String passBuyerName = invoice.getString("buyerorgname").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("（", "").replaceAll("）", "");
                // 验证发票上购买方抬头与企业抬头是否一致，发票上税号与企业税号是否一致
                String passBuyerTaxNo = invoice.getString("buyertaxno");
                List<InvoiceTitleTax> titleTaxList = config.getTitleTaxList();
                boolean titleEqual = titleTaxList.stream().anyMatch(titleTax -> {
                    String firmName = titleTax.getFirmName().replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("（", "").replaceAll("）", "");
                    return StringUtils.equals(passBuyerName, firmName);
                });
                // Name and tax number are matched separately, each against any configured title,
                // so a name from one title and a tax number from another both count as matching.
                boolean taxEqual = titleTaxList.stream().anyMatch(titleTax -> StringUtils.equals(passBuyerTaxNo, titleTax.getTaxRegNum()));
                if (!titleEqual && isShowName) {
                    buyerNameFlag = true;
                }
                if (!taxEqual && isShowTaxNo) {

                    buyerTaxFlag = true;
                }
                // An invoice failing both checks appears only in the combined message, not in the
                // separate name and tax messages.
                if (buyerTaxFlag && buyerNameFlag) {
                    invoiceCodeNameTaxList.add(invoiceCode);
                } else {
                    if (buyerTaxFlag) {
                        invoiceCodeTaxList.add(invoiceCode);
                    }
                    if (buyerNameFlag) {
                        invoiceCodeNameList.add(invoiceCode);
                    }
                }
            }

            if (hasValidatestProp) {
                if (checkNotPassCi && StringUtils.equals(invoice.getString("ie_validatest"), InvoiceVO.CheckStatus.NOT_OK.getValue())) {
                    checkNotPassList.add(invoiceCode);
                }
            }
        }

        // Messages are added in a fixed order: combined, name, tax number, personal, failed check;
        // each joins its invoice numbers with a full-width comma.
        if (!invoiceCodeNameTaxList.isEmpty()) {
            resultList.add(String.format(allTips, String.join("，", invoiceCodeNameTaxList), submitTips));
        }
        if (!invoiceCodeNameList.isEmpty()) {
            resultList.add(String.format(nameTips, String.join("，", invoiceCodeNameList), submitTips));
        }

        if (!invoiceCodeTaxList.isEmpty()) {
            resultList.add(String.format(taxTips, String.join("，", invoiceCodeTaxList), submitTips));
        }
        if (!invoiceCodePersonList.isEmpty()) {
            resultList.add(String.format(personTips, String.join("，", invoiceCodePersonList), submitTips));
        }
        if (!checkNotPassList.isEmpty()) {
            resultList.add(String.format(checkNotPassTips, String.join("，", checkNotPassList), submitTips));
        }

        return resultList;
    }

    /**
     * Logs a stack trace and the row indexes being deleted from entryName when the bill status is
     * neither "A" nor "D", so row deletions on bills in other states can be traced.
     */
    public static void outLog(IDataModel model, String entryName, int[] indexs) {
        String billStatus = (String) model.getValue("billstatus");
        if (StringUtils.equals(billStatus, "A") || StringUtils.equals(billStatus, "D")) { //暂存或重新提交
            return;
        } else {
            // A new exception is created only to capture the current call stack for the log; it is
            // never thrown.
            log.info(ExceptionUtils.getExceptionStackTraceMessage(new Exception("非暂存状态输出删除分录的堆栈日志")));
            log.info(ExceptionUtils.getExceptionStackTraceMessage(new Exception("非暂存状态输出删除分录的堆栈日志")));
            log.info("分录标识：" + entryName + "，待删除的分录index：" + SerializationUtils.toJsonString(indexs));
            return;
        }
    }

    /**
     * beforeDeleteRow输出删除的分录信息
     */
    public static void outLogInfo(BeforeDeleteRowEventArgs e, IDataModel model) {
        // Runs before rows are deleted, so the primary keys of the rows about to go can still be
        // read and logged along with their indexes.
        String billStatus = (String) model.getValue("billstatus");
        if (StringUtils.equals(billStatus, "A") || StringUtils.equals(billStatus, "D")) { //暂存或重新提交不输出日志
            return;
        } else {
            log.info(ExceptionUtils.getExceptionStackTraceMessage(new Exception("非暂存状态输出删除分录的堆栈日志")));
            log.info(ExceptionUtils.getExceptionStackTraceMessage(new Exception("非暂存状态输出删除分录的堆栈日志")));
            int[] selectedRowIndex = e.getRowIndexs();
            String entityName = e.getEntryProp().getName();
            // An event without row indexes logs only the stack traces.
            if (selectedRowIndex.length <= 0) {
                return;
            }
            List<Long> pkList = Lists.newArrayListWithExpectedSize(selectedRowIndex.length);
            DynamicObjectCollection entityNameColl = (DynamicObjectCollection) model.getValue(entityName);
            // 记录删除的分录id
            for (int i = 0; i < selectedRowIndex.length; i++) {
                pkList.add(ErCommonUtils.getPk(entityNameColl.get(selectedRowIndex[i])));
            }
            log.info("分录标识：" + entityName + "，待删除的分录行id：" + pkList + "，待删除的分录index：" + SerializationUtils.toJsonString(selectedRowIndex));
        }
    }

    /**
     * afterDeleteRow输出删除的分录信息
     */
    public static void outLogInfo(AfterDeleteRowEventArgs e, IDataModel model) {
        String billStatus = (String) model.getValue("billstatus");
        if (StringUtils.equals(billStatus, "A") || StringUtils.equals(billStatus, "D")) { //暂存或重新提交不输出日志
            return;
        } else {
            log.info(ExceptionUtils.getExceptionStackTraceMessage(new Exception("非暂存状态输出删除分录的堆栈日志")));
            log.info(ExceptionUtils.getExceptionStackTraceMessage(new Exception("非暂存状态输出删除分录的堆栈日志")));
            // After deletion the rows no longer exist, so only their former indexes are logged.
            int[] selectedRowIndex = e.getRowIndexs();
            String entityName = e.getEntryProp().getName();
            if (selectedRowIndex.length <= 0) {
                return;
            }
            log.info("分录标识：" + entityName + "，已删除的分录index：" + SerializationUtils.toJsonString(selectedRowIndex));
        }
    }

    /**
     * 输出单据各分录的行数
     */
    public static void outLogInfo(DynamicObject dataEntity) {
        // Logs the row counts of the bill's entries before saving; daily and public bills report
        // detail, invoice and receipt rows, trip bills also the detail count of every trip row,
        // and other bill types log an empty line.
        String entityId = dataEntity.getDataEntityType().getName();
        StringBuilder sb = new StringBuilder();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            // 日常报销单和对公报销单
            DynamicObjectCollection expenseentryentity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            sb.append("单据调用保存前的数据，明细分录：");
            sb.append(expenseentryentity.size());
            DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
            sb.append("，发票分录：");
            sb.append(invoiceentry.size());
            DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
            sb.append("，收款分录：");
            sb.append(accountentry.size());
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            // 差旅报销单
            DynamicObjectCollection tripentry = dataEntity.getDynamicObjectCollection("tripentry");
            sb.append("单据调用保存前的数据，行程分录：");
            sb.append(tripentry.size());
            StringBuilder sbEntity = new StringBuilder();
            sbEntity.append("单据调用保存前的数据，行程明细分录：");
            for (int i = 0; i < tripentry.size(); i++) {
                sbEntity.append("index：");
                sbEntity.append(i);
                sbEntity.append("，");
                sbEntity.append(tripentry.get(i).getDynamicObjectCollection("entryentity").size());
            }
            log.info(sbEntity.toString());
            DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
            sb.append("单据调用保存前的数据，发票分录：");
            sb.append(invoiceentry.size());
            DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
            sb.append("单据调用保存前的数据，收款分录：");
            sb.append(accountentry.size());
        }
        log.info(sb.toString());
    }

    /**
     * 输出数据库中已存在的单据数据行数
     */
    public static void outLogInfo(Set<Object> pkSet, MainEntityType billEntityType) {
        // Queries the stored bills with the given ids together with their entry ids and logs how
        // many rows the query returns; bill types other than daily, public and trip log nothing.
        String entityId = billEntityType.getName();
        QFilter[] queryFilters = {new QFilter("id", "in", pkSet)};
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            // 日常报销单和对公报销单
            String selectClumn = "id,invoiceentry.id,expenseentryentity.id,accountentry.id";
            DynamicObjectCollection oldBillEntitys = QueryServiceHelper.query(entityId, selectClumn, queryFilters);
            log.info("数据中存在的数据：" + oldBillEntitys.size());
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            // 差旅报销单
            String selectClumn = "id,invoiceentry.id,tripentry.id,tripentry.entryentity.id,accountentry.id";
            DynamicObjectCollection oldBillEntitys = QueryServiceHelper.query(entityId, selectClumn, queryFilters);
            log.info("数据中存在的数据：" + oldBillEntitys.size());
        }

    }

    /**
     * 购方主体切换后 刷新 费用明细税额和税率
     */
    public static void costChageRefreshItemTaxAmount(IDataModel model, long costCompanyId) {
        // Refreshes expense row tax by bill type and then invoice tax; other bill types, checking
        // pay bills included, only get the invoice refresh.
        String entityId = model.getDataEntity(true).getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.DailyReimburse);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.PublicReimburse);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.TripReimburse);
        }

        costChangeRefreshInvoiceTaxAmount(model, costCompanyId);

    }

    /**
     * After the cost company changes, recomputes the rate and tax of every non-deductible invoice
     * row according to whether the new company imports non-deductible tax; deductible invoices
     * keep their values.
     */
    private static void costChangeRefreshInvoiceTaxAmount(IDataModel model, long costCompanyId) {
        boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(costCompanyId);

        DynamicObjectCollection invoiceEntries = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceItemEntries = model.getDataEntity(true).getDynamicObjectCollection("invoiceitementry");

        // Without invoice rows or invoice item rows there is nothing to recompute.
        if (invoiceEntries.isEmpty() || invoiceItemEntries.isEmpty()) {
            log.info("发票信息或发票明细分录为空!");
            return;
        } else {
            int length = invoiceEntries.size();
            for (int index = 0; index < length; index++) {
                DynamicObject invoiceEntry = invoiceEntries.get(index);
                Long pkValue = (Long) invoiceEntry.getPkValue();
                // Only the first invoice item row of each invoice is consulted for deductibility,
                // rate and tax.
                Optional<DynamicObject> first = invoiceItemEntries.stream().filter(item -> pkValue.compareTo(item.getLong("invoiceheadentryid")) == 0).findFirst();

                DynamicObject invoiceItemEntry = null;

                if (first.isPresent()) {
                    invoiceItemEntry = first.get();
                }

                if (invoiceItemEntry == null) {
                    log.info("fentryid :" + pkValue + " 不存在对应的发票明细");
                    continue;
                }

                boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceItemOffset(invoiceItemEntry);

                if (!invoiceOffset) {
                    BigDecimal allTaxRate = BigDecimal.ZERO;
                    BigDecimal invoiceTaxAmount = BigDecimal.ZERO;
                    // Non-deductible invoices get rate and tax 0 unless the company imports
                    // non-deductible tax, in which case the first item's values are restored.
                    if (isImportNonDeductionTaxAmount) {
                        allTaxRate = invoiceItemEntry.getBigDecimal("invoiceitemtaxrate");
                        invoiceTaxAmount = invoiceItemEntry.getBigDecimal("invoiceitemtaxamout");
                    }

                    // The item rate is a fraction and the invoice rate a percentage, so 0.06 is
                    // written as 6 on invoice row index.
                    model.setValue("alltaxrate", allTaxRate.multiply(BigDecimal.valueOf(100)), index);
                    model.setValue("taxamount_invoice", invoiceTaxAmount, index);
                }

            }
        }

    }

    /**
     * Recomputes expense row tax from linked invoices: rows linked through invoiceitementry get
     * their invoices' tax directly, while invoices linked through invoiceandexpense are grouped by
     * identical expense row sets and shared over them.
     */
    public static void costChageRefreshItemTaxAmount(IDataModel model, long costCompanyId, BillEntityType type) {
        DynamicObject bill = model.getDataEntity(true);
        Map<Long, Set<Long>> itemAutoMapInvoice = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
        if (!itemAutoMapInvoice.isEmpty()) {
            refreshItem(model, costCompanyId, itemAutoMapInvoice, type);
        }
        Map<Long, Set<Long>> ivoiceNonAutoMapItem = InvoiceUtils.nonAutoMapItemMapingInfo(bill);
        if (!ivoiceNonAutoMapItem.isEmpty()) {
            // Example: invoices 1 and 2 both linked to expenses {10, 11} form one group "10,11" →
            // [1, 2], which is shared as one selection; invoice 3 linked to {12} forms its own
            // group.
            Map<String, List<Long>> itemsAndInvoices = Maps.newHashMap();
            for (Map.Entry<Long, Set<Long>> entry : ivoiceNonAutoMapItem.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                // The joined string serves as the group key; invoices with the same expense set
                // join the same group when their sets iterate in the same order.
                String itemIds = StringUtils.join(entry.getValue(), ",");
                List<Long> invoices = itemsAndInvoices.get(itemIds);
                if (invoices == null) {
                    invoices = Lists.newArrayList();
                    itemsAndInvoices.put(itemIds, invoices);
                }
                invoices.add(entry.getKey());
            }

            for (Map.Entry<String, List<Long>> entry : itemsAndInvoices.entrySet()) {
                String itemIds = entry.getKey();
                List<Long> items = null;
                // The key is parsed back into expense ids, e.g. "10,11" into [10, 11], and "12"
                // into [12].
                if (itemIds.contains(",")) {
                    items = Arrays.stream(itemIds.split(",")).map(v -> Long.parseLong(v)).collect(Collectors.toList());
                } else {
                    items = Lists.newArrayList(Long.parseLong(itemIds));
                }
                refreshTaxAmountShare(model, costCompanyId, entry.getValue(), items, type);
            }
        }

    }

    /**
     * Applies refreshItemTaxAndTaxAmount to every expense row, deciding once per call whether
     * non-deductible tax is imported for the company.
     */
    public static void refreshItem(IDataModel model, long costCompanyId, Map<Long, Set<Long>> itemMapInvoice, BillEntityType type) {
        DynamicObject bill = model.getDataEntity(true);
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(costCompanyId);
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            // For trip bills each trip row becomes the current row while its details are written,
            // and the original current row is restored afterwards.
            int currParentIndex = model.getEntryCurrentRowIndex("tripentry");
            for (int p = 0; p < tripColl.size(); p++) {
                model.setEntryCurrentRowIndex("tripentry", p);
                DynamicObject tripEntry = tripColl.get(p);
                refreshItemTaxAndTaxAmount(bill, tripEntry, type, itemMapInvoice, model, isImportNonDeductionTaxAmout, p);
            }
            model.setEntryCurrentRowIndex("tripentry", currParentIndex);
        } else {
            refreshItemTaxAndTaxAmount(bill, bill, type, itemMapInvoice, model, isImportNonDeductionTaxAmout, 0);
        }
    }

    /**
     * Loops over the detail rows under one parent and refreshes each by its index.
     */
    private static void refreshItemTaxAndTaxAmount(DynamicObject bill, DynamicObject entryParent, BillEntityType type,
                                                   Map<Long, Set<Long>> itemMapInvoice, IDataModel model, boolean isImportNonDeductionTaxAmout, int parentIndex) {

        DynamicObjectCollection items = entryParent.getDynamicObjectCollection(type.getItemKey());
        // 逐行刷新费用明细的税率和税额
        for (int j = 0; j < items.size(); j++) {
            refreshItemTaxAndTaxAmount(bill, entryParent, type, itemMapInvoice, model, isImportNonDeductionTaxAmout, parentIndex, j);
        }
    }

    /**
     * Sets one expense row's rate and tax from the invoice items of its linked invoice heads; rows
     * without links keep their values.
     */
    public static void refreshItemTaxAndTaxAmount(DynamicObject bill, DynamicObject entryParent, BillEntityType type,
                                                  Map<Long, Set<Long>> itemMapInvoice, IDataModel model, boolean isImportNonDeductionTaxAmout, int parentIndex, int itemIndex) {
        DynamicObjectCollection items = entryParent.getDynamicObjectCollection(type.getItemKey());
        DynamicObject item = items.get(itemIndex);
        if (item == null) {
            return;
        }
        Set<Long> invoiceHeadIds = itemMapInvoice.get(item.getPkValue());
        if (invoiceHeadIds == null) {
            return;
        }
        // Sums the tax of all invoice items whose head is linked to this row, deductible or not.
        BigDecimal invoiceTaxAmout = bill.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal taxRate = BigDecimal.ZERO;

        Set<BigDecimal> taxRates = bill.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                .map(v -> v.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
        // A rate is only taken when all linked items share one; otherwise the row rate becomes 0.
        if (taxRates.size() == 1) {
            taxRate = taxRates.iterator().next();
        }

        if (!isImportNonDeductionTaxAmout) {
            Stream<DynamicObject> offsetInvoiceItem =
                    InvoiceOffsetUtils.getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds);
            BigDecimal reInvoiceTaxAmount =
                    offsetInvoiceItem.map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Without import of non-deductible tax, the row receives only the deductible tax, and
            // keeps a rate only when all linked tax is deductible and non-zero. Example: total tax
            // 10 fully deductible keeps the rate with tax 10; 6 of 10 deductible writes rate 0 and
            // tax 6.
            if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                taxRate = BigDecimal.ZERO;
            }
            invoiceTaxAmout = reInvoiceTaxAmount;
        }
        model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100)), itemIndex, parentIndex);
        model.setValue("taxamount", invoiceTaxAmout, itemIndex, parentIndex);
    }

    /**
     * Same rules as the per-row refresh but over every invoice item of the bill, writing rate and
     * tax through setValue without row indexes.
     */
    public static void refresh(IDataModel model, Long costCompanyId) {
        DynamicObject bill = model.getDataEntity(true);
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(costCompanyId);
        BigDecimal invoiceTaxAmout =
                bill.getDynamicObjectCollection("invoiceitementry").stream().map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal taxRate = BigDecimal.ZERO;

        Set<BigDecimal> taxRates =
                bill.getDynamicObjectCollection("invoiceitementry").stream().map(v -> v.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
        if (taxRates.size() == 1) {
            taxRate = taxRates.iterator().next();
        }

        if (!isImportNonDeductionTaxAmout) {
            BigDecimal reInvoiceTaxAmount =
                    InvoiceOffsetUtils.getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry")).map(v -> v.getBigDecimal("invoiceitemtaxamout"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                taxRate = BigDecimal.ZERO;
            }
            invoiceTaxAmout = reInvoiceTaxAmount;
        }

        model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100)));
        model.setValue("taxamount", invoiceTaxAmout);
    }

    /**
     * Refreshes one expense row from its linked invoices and, when the form has a parent whose
     * model has invoiceitementry, also from the parent's invoice items for the same invoices; only
     * rows whose offset flag is set are changed.
     */
    public static void refreshItemTaxAndTaxAmount(IFormView view, DynamicObject item, Map<Long, Set<Long>> itemMapInvoice, boolean isImportNonDeductionTaxAmout, int parentIndex,
                                                  int itemIndex) {
        if (item == null) {
            return;
        }
        Set<Long> invoiceHeadIds = itemMapInvoice.get(item.getPkValue());
        if (invoiceHeadIds == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject bill = view.getModel().getDataEntity(true);
        Boolean itemOffset = (Boolean) model.getValue("offset", itemIndex, parentIndex);
        // Rows not marked as offset keep their rate and tax.
        if (itemOffset) {
            BigDecimal invoiceTaxAmout =
                    bill.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                            .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal taxRate = BigDecimal.ZERO;

            Set<BigDecimal> taxRates =
                    bill.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                            .map(v -> v.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());

            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            // Parent invoice items for the same heads add to the tax, and their rates join the
            // set, so a rate differing between parent and child leaves the row rate 0.
            if (parentView != null && parentView.getModel().getProperty("invoiceitementry") != null) {
                // 父单有发票分录 需要累加父单金额
                DynamicObject headBill = parentView.getModel().getDataEntity(true);
                if (parentView.getModel().getDataEntityType().getProperty("invoiceitementry") != null) {
                    // 累加可抵扣税额
                    invoiceTaxAmout = invoiceTaxAmout.add(headBill.getDynamicObjectCollection("invoiceitementry").stream()
                            .filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid"))).map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO));
                    // 累加税率（父单有，但子单没有）
                    taxRates.addAll(headBill.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                            .map(v -> v.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet()));
                }

            }

            // 父单和自己都就一个税率时才赋值
            if (taxRates.size() == 1) {
                taxRate = taxRates.iterator().next();
            }

            // Without import of non-deductible tax, the deductible tax of child and parent is
            // summed and replaces the total; the rate survives only when all linked tax is
            // deductible and non-zero.
            if (!isImportNonDeductionTaxAmout) {
                BigDecimal reInvoiceTaxAmount = InvoiceOffsetUtils.getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds)
                        .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                if (parentView != null) {
                    // 父单有发票分录 需要累加父单金额
                    DynamicObject headBill = parentView.getModel().getDataEntity(true);
                    if (parentView.getModel().getDataEntityType().getProperty("invoiceitementry") != null) {
                        // 累加可抵扣税额
                        reInvoiceTaxAmount = reInvoiceTaxAmount.add(InvoiceOffsetUtils.getOffsetInvoiceItem(headBill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds)
                                .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                    }
                }
                if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                    taxRate = BigDecimal.ZERO;
                }
                invoiceTaxAmout = reInvoiceTaxAmount;
            }
            model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100)), itemIndex, parentIndex);
            model.setValue("taxamount", invoiceTaxAmout, itemIndex, parentIndex);
        }
    }

    /**
     * Shows the invoice count and total amount of the invoice entry in two labels, formatted with
     * the invoice currency configured for the bill's company.
     */
    public static void updateInvoiceLabel(IFormView view) {

        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // The count is the sum of each invoice row's count field, not the number of rows.
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        BigDecimal invoiceTotalAmount =
                invoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        Object company = view.getModel().getValue("company");
        DynamicObject currency = null;
        if (company != null) {
            Long currencyId = SystemParamterUtil.getInvoiceEntryCurrency(ErCommonUtils.getPk(company));
            QFilter[] qFilters = {new QFilter("id", "=", currencyId)};
            currency = QueryServiceHelper.queryOne("bd_currency", "sign, amtprecision", qFilters);
        }

        // Without a company or a currency record, 4 decimals and the ￥ sign are used.
        Integer amtprecision = 4;
        String sign = "￥";
        if (currency != null) {
            sign = currency.getString("sign");
            amtprecision = currency.getInt("amtprecision");
        }

        Label countLab = (Label) view.getControl("lbl_invoicecount");
        Label amountLab = (Label) view.getControl("lbl_totalamount");
        // Either label may be missing from the form, and a missing one is skipped.
        if (countLab != null) {
            countLab.setText(String.valueOf(invoiceCount));
        }
        if (amountLab != null) {
            String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceTotalAmount);
            amountLab.setText(formatMoneyByUser);
        }
    }

    /**
     * Sets the row's tax rate only when its tax amount is zero, so a row that already carries tax
     * keeps its rate.
     */
    public static void updateIfTaxAmountZero(IDataModel dataModel, BigDecimal taxRate, int rowIndex) {
        BigDecimal rowTaxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
        boolean zero = BigDecimal.ZERO.compareTo(rowTaxAmount) == 0;
        if (zero) {
            dataModel.setValue("taxrate", taxRate, rowIndex);
        }
    }

    /**
     * 自动更新 发票自动生成费用分录 值
     */
    public static void changeAutoInvoice(IDataModel model, IFormView view, Long costCompanyId) {
        // 购方主体对应的配置信息
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // Does nothing when the bill has no automapinvoice field or the form has no control for
        // it.
        if (model.getProperty("automapinvoice") != null) {
            FieldEdit control = (FieldEdit) view.getControl("automapinvoice");
            if (control != null) {
                // 单据字段默认值
                BooleanProp property = (BooleanProp) control.getProperty();
                Object defaultValue = property.getDefaultValue();
                // Without an invoice cloud configuration for the cost company the flag is forced
                // off; otherwise it returns to the field's default value.
                model.setValue("automapinvoice", config == null ? false : defaultValue);
            }
        }
    }

    /**
     * 发票导入时的入参
     *
     * @param plugin      插件
     * @param costCompany 费用承担公司，购买方
     * @param serialNos   发票的流水号
     * @return 导入发票参数
     */
    public static QueryInvoiceDetailParam buildQueryInvoiceDetailParam(AbstractFormPlugin plugin, DynamicObject costCompany, Collection<String> serialNos) {
        // Builds the import request for the given serial numbers: the bill identity, the cost
        // company as buyer, and one company entry per configured title. Returns null after showing
        // a tip when the company has no invoice cloud configuration.
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        DynamicObject dataEntity = plugin.getView().getModel().getDataEntity();
        String entityName = dataEntity.getDataEntityType().getName();
        param.setBillType(entityName);
        param.setEntityId(entityName);
        param.setBillId(String.valueOf(dataEntity.getPkValue()));

        // orgId 购买方主体，承担公司
        Long invoiceOrgId = ErCommonUtils.getPk(costCompany);
        param.setOrgId(String.valueOf(invoiceOrgId));
        param.setSerialNos(new ArrayList<>(serialNos));

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云, 请先启用!",
                    "AbstractImportInvoicePlugin_10", "fi-er-formplugin"));
            return null;
        }
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // Tax numbers and names are stored as "="-separated lists and paired by position, and the
        // shorter list sets the count. Example: tax numbers "T1=T2=T3" and names "N1=N2" give two
        // entries, (T1, N1) and (T2, N2).
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<QueryInvoiceDetailParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            QueryInvoiceDetailParam.CompanyInfo companyInfo = new QueryInvoiceDetailParam.CompanyInfo();
            companyInfo.setTaxNo(taxNoList.get(i));
            companyInfo.setName(companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        param.setCompanyInfo(companyInfos);
        return param;
    }

    /**
     * 查找从指定费用明细拆分出、且发票来自父单的费用明细
     */
    public static List<DynamicObject> getInvoiceFromThis(IDataModel model, Long expenseEntryId) {
        // Returns the detail rows split from the given expense row that take their invoices from
        // it, matching splitline against the id's text; a bill with neither detail entry gives an
        // empty list.
        List<DynamicObject> splitLine = new ArrayList<>();
        IDataEntityProperty tripEntry = model.getDataEntityType().getProperties().get("entryentity");
        IDataEntityProperty expenseEntry = model.getDataEntityType().getProperties().get("expenseentryentity");

        DynamicObjectCollection expenseEntryCollection = null;
        // The trip details are only used when the header type has an entryentity property and
        // billkind is "1"; otherwise expenseentryentity is used if present.
        if (tripEntry != null && "1".equals(model.getValue("billkind"))) {
            expenseEntryCollection = model.getEntryEntity("entryentity");
        } else if (expenseEntry != null) {
            expenseEntryCollection = model.getEntryEntity("expenseentryentity");
        }
        if (expenseEntryCollection != null) {
            splitLine = expenseEntryCollection.stream().filter(
                            entry -> entry.getBoolean("invoicefromparent") && StringUtils.equals(entry.getString("splitline"), expenseEntryId.toString()))
                    .collect(Collectors.toList());
        }

        return splitLine;
    }

    /**
     * 删除费用对应的发票-费用关联分录行
     */
    public static void deleteNonAutoInvoice(IDataModel model, Set<Long> expenseEntryId) {
        DynamicObjectCollection nonAutoRelations = model.getEntryEntity("invoiceandexpense");
        // 查询下标记待删除行
        int[] collectIndex = nonAutoRelations.stream().filter(dynamicObject -> expenseEntryId.contains(dynamicObject.getLong("expenseentryid")))
                .map(obj -> obj.getInt("seq") - 1).mapToInt(Integer::intValue).toArray();
        // Relation rows are located by seq minus one, so seq must be the one-based position in the
        // entry. Thread-cached relation maps built earlier do not see the deletion until
        // clearCacheRelation runs.
        model.beginInit();
        model.deleteEntryRows("invoiceandexpense", collectIndex);
        model.endInit();
    }

    /**
     * 对费用和发票号进行表单赋值
     *
     * @param expenseEntryId 费用id
     * @param invoiceHeadIdSet 发票id合集（需要赋值的）
     */
    public static void createNonAutoInvoice(IDataModel model, Long expenseEntryId, Set<Long> invoiceHeadIdSet) {
        // Creates one invoiceandexpense row per invoice head, before init starts, then fills each
        // with the expense id and one head id; cached relation maps need clearCacheRelation to see
        // the new rows.
        int[] indexArr = model.batchCreateNewEntryRow("invoiceandexpense", invoiceHeadIdSet.size());
        int index = 0;
        model.beginInit();
        for (Long invoiceHeadId : invoiceHeadIdSet) {
            model.setValue("expenseentryid", expenseEntryId, indexArr[index]);
            model.setValue("invoiceentryid", invoiceHeadId, indexArr[index]);
            index++;
        }
        model.endInit();
    }

    /**
     * 获取当前单据的发票和费用的关联关系（发票分录id -> 费用分录ids）
     */
    public static Map<Long, Set<Long>> getInvoiceMappingItemRelation(IFormView view, IDataModel model) {
        // Returns invoice id to expense row ids for the form, using the relation selected by
        // automapinvoice; bills without that field get an empty map.
        Map<Long, Set<Long>> relationMap = new HashMap<>();
        IDataEntityProperty autoMapInvoiceProp = model.getDataEntityType().getProperties().get("automapinvoice");
        if (autoMapInvoiceProp == null) {
            return relationMap;
        }
        // 是否自动建立发票与费用的关联关系
        Boolean autoMapInvoice = (Boolean) model.getValue("automapinvoice");
        if (autoMapInvoice) {
            relationMap = autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
        } else {
            relationMap = nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
        }
        return relationMap;
    }

    /**
     * Merges the parent form's invoiceitementry links, with the parent's split rows added, into
     * the given map and returns it; the map passed in is changed in place.
     */
    public static Map<Long, Set<Long>> getParentInvoiceMapping(IFormView view, Map<Long, Set<Long>> invoiceItemMap) {
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            if (pModel != null) {
                IDataEntityProperty invoiceEntryProp =
                        pModel.getProperty("invoiceitementry");
                if (invoiceEntryProp != null) {
                    // The parent's base links and its split result are cached under their own
                    // keys, apart from the child's keys, so both stay until clearCacheRelation
                    // runs.
                    Map<Long, Set<Long>> pInvoiceItemMap = getInvoiceItemCollCache(pModel, "invoiceitementry", "invoiceheadentryid", "itementryid",
                            "autoMapInvoiceMappingInfoParent");
                    if (!pInvoiceItemMap.isEmpty()) {
                        // 获取父单明细拆分出来的费用所关联的发票
                        pInvoiceItemMap = getSplitInvoiceMapping(pModel, pInvoiceItemMap, "autoMapItemSplitParentMappingInfo");
                    }
                    // A parent set is inserted as the same object when the child has no entry for
                    // that invoice, so later additions to the merged map also change the parent's
                    // cached set.
                    pInvoiceItemMap.forEach((invoiceHeadId, set) -> {
                        if (invoiceItemMap.get(invoiceHeadId) != null) {
                            invoiceItemMap.get(invoiceHeadId).addAll(set);
                        } else {
                            invoiceItemMap.put(invoiceHeadId, set);
                        }
                    });
                    return invoiceItemMap;
                }
            }
        }
        return invoiceItemMap;
    }

    /**
     * 获取拆分出来的费用对应的发票情况
     */
    public static Map<Long, Set<Long>> getSplitInvoiceMapping(IDataModel model, Map<Long, Set<Long>> invoiceItemMap, String cacheKey) {
        // Once a result is cached under cacheKey, it is returned without looking at the map passed
        // in, so the first call in a thread decides the result for the rest of that thread.
        Map<Long, Set<Long>> splitInvoiceMapping = (Map<Long, Set<Long>>) ThreadCache.get(cacheKey);
        if (splitInvoiceMapping != null) {
            return splitInvoiceMapping;
        }
        IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("expenseentryentity");
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            if ("1".equals(model.getValue("billkind"))) {
                entryEntity = model.getEntryEntity("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = model.getEntryEntity("expenseentryentity");
        }

        // Split rows whose source is already in an invoice's set are added to that set, e.g.
        // invoice 100 → {10} becomes {10, 20} for row 20 split from 10; flagged rows need a
        // numeric splitline.
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            DynamicObjectCollection finalEntryEntity = entryEntity;
            invoiceItemMap.forEach((key, value) -> finalEntryEntity.stream()
                    .filter(obj -> obj.getBoolean("invoicefromparent") && value.contains(Long.parseLong(obj.getString("splitline"))))
                    .map(obj -> (Long) obj.getPkValue()).forEach(value::add));
        }
        // The map passed in, now holding the split rows, is itself stored in the cache, so callers
        // and the cache share it.
        ThreadCache.put(cacheKey, invoiceItemMap);
        return invoiceItemMap;
    }

    /**
     * 清除关联关系
     */
    public static void clearCacheRelation() {
        // Removes every thread cache key the mapping methods here use, so the next lookups rebuild
        // their maps from the current entries; needed after relation rows are added, deleted or
        // relinked.
        ThreadCache.remove("autoMapInvoiceMappingInfo");
        ThreadCache.remove("autoMapItemMappingInfo");
        ThreadCache.remove("nonAutoMapInvoiceMappingInfo");
        ThreadCache.remove("nonAutoMapItemMappingInfo");
        ThreadCache.remove("autoMapInvoiceMappingInfoParent");
        ThreadCache.remove("autoMapItemSplitParentMappingInfo");
        ThreadCache.remove("autoMapItemSplitMappingInfo");
        ThreadCache.remove("autoMapInvoiceMappingInfoParent");
    }

    /**
     * <p>
     * 存在来自发票云的发票时，指定字段不可编辑
     * </p>
     *
     * @param fields 需要控制可编辑性的字段
     */
    public static void updateAutomapinvoiceEnable(IFormView view, String... fields) {
        // Disables the given fields when any invoice row came from the invoice cloud and enables
        // them otherwise; forms without an invoice entry are left unchanged.
        if (view.getModel().getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntrys = view.getModel().getEntryEntity("invoiceentry");
            boolean hasInvoice = (invoiceEntrys != null && invoiceEntrys.stream()
                    .anyMatch(invoiceEntry -> StringUtils.equals(invoiceEntry.getString("invoicefrom"), InvoiceFrom.InvoiceCloud.getValue())));
            view.setEnable(!hasInvoice, fields);
        }
    }
}
