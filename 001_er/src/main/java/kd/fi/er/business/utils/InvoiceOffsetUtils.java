/*
 * Decides whether the input VAT on expense detail rows of reimbursement bills can be deducted,
 * then writes the results back into the rows and the invoice entry: the offset flag, deductible
 * tax, transferred-out amount, special-invoice flag and untaxed price. deductibleOfTaxPayer gives
 * the company-level permission by combining two company settings under a configured mode.
 * getItemsOffset and setItemsOffset combine that permission with the expense item's own flag and
 * with the offset flags of the linked invoice items. The linked items are found through an
 * automatic or a manual mapping, chosen by the bill's automapinvoice flag. The
 * refreshInvoiceOffsetAndOutAmount methods then carry row results onto invoice rows according to
 * one-to-one, one-to-many or many-to-one linkage, and total offsetamount into the header. Each
 * invoice-item test reads invoiceitemoffset or invoicecloudoffset, depending on
 * ErStdConfig.getInvoicesCredits.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;

/**
 * @Description 费用明细分录是否发票抵扣
 */
public class InvoiceOffsetUtils {
    private static final Log logger = LogFactory.getLog(InvoiceOffsetUtils.class);

    /**
     * Returns whether the bill may deduct input tax, given the applying company id and the cost
     * company id. A null id leaves that side's flag at true, and the configured mode decides which
     * flags count. For example, with mode "applyCompany", companyOffset false and
     * costCompanyOffset true, the result is false. Any mode other than "all", "applyCompany" or
     * "costCompany" (including null) returns true whatever the two flags are.
     */
    public static boolean deductibleOfTaxPayer(Long companyId, Long costCompanyId) {
        boolean costCompanyOffset = true;
        if (costCompanyId != null) {
            // The cost company flag comes from the invoice cloud configuration, while the applying
            // company flag at the next step comes from a system parameter, so the two sides are
            // set in different places.
            costCompanyOffset = KingdeeInvoiceCloudConfig.getDeductibleOfTaxPayer(costCompanyId);
        }
        boolean companyOffset = true;
        if (companyId != null) {
            companyOffset = SystemParamterUtil.getDeductibleOfTaxpayer(companyId);
        }
        // StringUtils.equals is null-tolerant, so an unset mode falls through to the final branch
        // instead of throwing.
        String deductibleOfTaxPayerType = ErStdConfig.getDeductibleOfTaxPayerType();
        logger.info(String.format("InvoiceOffsetUtils.deductibleOfTaxPayer:companyId=%s,costCompanyId=%s,costCompanyOffset=%s,companyOffset=%s,deductibleOfTaxPayerType=%s",
                companyId, costCompanyId, costCompanyOffset, companyOffset, deductibleOfTaxPayerType));
        // 根据增值税纳税人参数判断是否应该为一般纳税人，是否拥有进项抵扣的权限
        if (StringUtils.equals(deductibleOfTaxPayerType, "all")) {
            return costCompanyOffset && companyOffset;
        } else if (StringUtils.equals(deductibleOfTaxPayerType, "applyCompany")) {
            return companyOffset;
        } else if (StringUtils.equals(deductibleOfTaxPayerType, "costCompany")) {
            return costCompanyOffset;
        } else {
            // 不用控制，默认所有的税都能进项抵扣
            return true;
        }
    }

    /**
     * Delegates through the model's data entity, so the result depends only on the bill's company
     * and costcompany values.
     */
    public static boolean deductibleOfTaxPayer(IDataModel modle) {
        return deductibleOfTaxPayer(modle.getDataEntity());
    }

    /**
     * Reads company and costcompany only when the bill's type declares that property. For a bill
     * type without one of them, the id stays null, and the two-argument overload then treats that
     * side as permitted.
     */
    public static boolean deductibleOfTaxPayer(DynamicObject dataEntity) {
        Long companyId = null;
        Long costCompanyId = null;
        if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
            companyId = ErCommonUtils.getPk(dataEntity.get("company"));
        }
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            costCompanyId = ErCommonUtils.getPk(dataEntity.get("costcompany"));
        }
        return deductibleOfTaxPayer(companyId, costCompanyId);
    }

    /**
     * Computes the offset values for one expense row and sets them straight onto the row object,
     * bypassing IDataModel.setValue. Unlike setModelValue, it does not go through the model's
     * change handling. getItemsOffset may also already have rewritten the row's taxrate and
     * taxamount through refresh before these keys are set.
     */
    public static void refreshItemsOffset(DynamicObject dataEntity, BillExpenseInfoFildKeyType type, int currentIndex, int parentIndex) {
        DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataEntity, parentIndex);
        // With no expense rows for this parent there is nothing to compute, so the method returns
        // without touching the bill.
        if (expenseEntry.isEmpty()) {
            logger.info("费用明细分录为空");
            return;
        }
        // currentIndex must be a valid index into the collection for the given parent row; the
        // collection's get is not guarded here.
        DynamicObject itemEntity = expenseEntry.get(currentIndex);
        Map<String, Object> keyValueMap = getItemsOffset(dataEntity, type, currentIndex, parentIndex);
        for (Map.Entry<String, Object> entry : keyValueMap.entrySet()) {
            // Every returned key is set as a property name on the row, including the
            // special-invoice key from the field key type, so each key must exist on the row's
            // type.
            itemEntity.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 明细行税率为0时，按关联的发票明细刷新明细行的税率和税额。
     *
     * @param dataEntity    单据数据包
     * @param itemEntity    明细行
     * @param invoiceList   关联发票
     */
    public static void refresh(DynamicObject dataEntity, DynamicObject itemEntity, List<DynamicObject> invoiceList, int itemIndex, int parentIndex) {
        // When the cost company's configuration says non-deductible tax is imported, the row's tax
        // amount is the sum over all linked invoice items. Otherwise it is the sum over the
        // deductible items only.
        boolean isNonOffsetImportTaxAmout = false;
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            isNonOffsetImportTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(dataEntity.getDynamicObject("costcompany")));
        }
        final BigDecimal taxRate = itemEntity.getBigDecimal("taxrate");
        logger.info("当前明细行taxRate:" + taxRate);
        // Only rows whose tax rate is numerically zero are refilled; compareTo makes 0.00 count as
        // zero. A row with a non-zero rate keeps its rate and tax amount untouched.
        if (BigDecimal.ZERO.compareTo(taxRate) == 0) {
            // The automatic mapping is looked up by the row's primary key. Its values are compared
            // below against invoiceitementry primary keys, so the set holds invoice-item entry ids
            // for this expense row.
            Set<Long> invoiceItemIdOfInvoiceItemEntry = InvoiceUtils.autoMapInvoiceItemMappingInfo(dataEntity).get(ErCommonUtils.getPk(itemEntity));

            List<DynamicObject> invoiceItemList = Lists.newArrayList();
            if (invoiceItemIdOfInvoiceItemEntry != null) {
                invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                        .filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(ErCommonUtils.getPk(invoiceItem)))
                        .collect(Collectors.toList());
            }
            // With no linked invoice items, the row is left as it was.
            if (!invoiceItemList.isEmpty()) {
                // The first linked item's rate is the reference rate. It is multiplied by 100 when
                // copied into the row, so an item rate of 0.06 becomes a row rate of 6.
                BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");

                // Null item tax amounts are counted as zero, so one missing amount does not break
                // the sum.
                BigDecimal taxAmount = invoiceItemList.stream().map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                if (!isNonOffsetImportTaxAmout) {
                    // Replaces the full sum with the sum over deductible items only. For example,
                    // items with tax 6 (deductible) and 3 (not deductible) give 6 instead of 9.
                    taxAmount = getOffsetInvoiceItem(invoiceItemList).map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
                // The rate is copied only when every linked item has the same rate as the first.
                // With mixed rates the row rate stays zero, but the tax amount below is still
                // written.
                if (invoiceItemList.stream().allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0)) {
                    // Even with a single common rate, the row keeps rate zero unless
                    // non-deductible tax is imported or every linked item is deductible.
                    if (isNonOffsetImportTaxAmout || isInvoiceItemAllOffset(invoiceItemList)) {
                        itemEntity.set("taxrate", tax.multiply(BigDecimal.valueOf(100)));
                    } else {
                        itemEntity.set("taxrate", BigDecimal.ZERO);
                    }
                }
                itemEntity.set("taxamount", taxAmount);
            }
        }
    }

    /**
     * 明细行税率为0时，按关联的发票明细刷新明细行的税率和税额。
     *
     * @param dataModel     数据模型
     * @param itemEntity    明细行
     * @param invoiceList   关联发票
     */
    public static void refresh(IDataModel dataModel, DynamicObject itemEntity, List<DynamicObject> invoiceList, int itemIndex, int parentIndex) {
        // Same steps as the data-entity overload, but it reads the item mapping through
        // InvoiceUtils.getInvoiceItemColl on the model's invoiceitementry (keyed by itementryid,
        // giving id sets), and takes entries from the model. setItemsOffset uses this form. The
        // rate and amount are still set directly on itemEntity, not through the model.
        DynamicObject dataEntity = dataModel.getDataEntity();
        boolean isNonOffsetImportTaxAmout = false;
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            isNonOffsetImportTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(dataEntity.getDynamicObject("costcompany")));
        }
        final BigDecimal taxRate = itemEntity.getBigDecimal("taxrate");
        logger.info("当前明细行taxRate:" + taxRate);
        if (BigDecimal.ZERO.compareTo(taxRate) == 0) {
            Set<Long> invoiceItemIdOfInvoiceItemEntry = InvoiceUtils.getInvoiceItemColl(dataModel, "invoiceitementry", "itementryid", "id").get(ErCommonUtils.getPk(itemEntity));

            List<DynamicObject> invoiceItemList = Lists.newArrayList();
            if (invoiceItemIdOfInvoiceItemEntry != null) {
                invoiceItemList = dataModel.getEntryEntity("invoiceitementry").stream()
                        .filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(ErCommonUtils.getPk(invoiceItem)))
                        .collect(Collectors.toList());
            }
            if (!invoiceItemList.isEmpty()) {
                BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");

                BigDecimal taxAmount = invoiceItemList.stream().map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                if (!isNonOffsetImportTaxAmout) {
                    taxAmount = getOffsetInvoiceItem(invoiceItemList).map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
                if (invoiceItemList.stream().allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0)) {
                    if (isNonOffsetImportTaxAmout || isInvoiceItemAllOffset(invoiceItemList)) {
                        itemEntity.set("taxrate", tax.multiply(BigDecimal.valueOf(100)));
                    } else {
                        itemEntity.set("taxrate", BigDecimal.ZERO);
                    }
                }
                itemEntity.set("taxamount", taxAmount);
            }
        }
    }

    /**
     * 按日常报销刷新所有费用明细行的抵扣信息
     * @param model 数据模型
     */
    public static void refreshPage(IDataModel model) {
        // Runs the single-row path for every expenseentryentity row as a daily reimbursement, with
        // parent index 0. Each row is written through setValue, so change handlers run once per
        // row. Bills without that entry property are skipped.
        DynamicObject dataEntity = model.getDataEntity(true);
        if (model.getProperty("expenseentryentity") != null) {
            DynamicObjectCollection expenseEntry = dataEntity.getDynamicObjectCollection("expenseentryentity");
            for (int currentIndex = 0; currentIndex < expenseEntry.size(); currentIndex++) {
                setModelValue(model, BillExpenseInfoFildKeyType.DailyReimburse, currentIndex, 0);
            }
        }
    }

    /**
     * Writes each computed key through model.setValue so that normal change handling runs. Keys
     * missing from the map leave the model's value untouched; for example, taxrate is absent when
     * the company may deduct. The map is a hash map, so the write order between keys is not fixed.
     */
    private static void setValue(IDataModel model, Map<String, Object> keyValueMap, int currentIndex, int parentIndex) {
        for (Map.Entry<String, Object> entry : keyValueMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                // 先静默写入相反值，保证随后的赋值会触发值变更
                model.beginInit();
                // The cast assumes a Boolean; the opposite value is written only inside the init
                // block, so only the real write below is treated as a change.
                model.setValue(entry.getKey(),!(boolean)value, currentIndex, parentIndex);
                model.endInit();
            }

            model.setValue(entry.getKey(), value, currentIndex, parentIndex);
        }
    }

    /**
     * Batch writer used by setItemsOffset. Each map carries its own currentIndex, and only
     * non-null values are written. The special-invoice flag is written only when its key is
     * "isvactax" or "is_special_invoice"; any other special key in the map is ignored here.
     */
    private static void setListValue(IDataModel model, List<Map<String, Object>> keyValueList, int parentIndex) {
        for (Map<String, Object> keyValueMap : keyValueList) {
            // setItemsOffset puts currentIndex into every map it adds to the list, so the cast
            // here relies on that key being present.
            int currentIndex = (int) keyValueMap.get("currentIndex");
            BigDecimal taxRate = (BigDecimal) keyValueMap.get("taxrate");
            BigDecimal taxAmount = (BigDecimal) keyValueMap.get("taxamount");
            Boolean offset = (Boolean) keyValueMap.get("offset");
            BigDecimal deductibleTax = (BigDecimal) keyValueMap.get("deductibletax");
            BigDecimal itemInOutAmount = (BigDecimal) keyValueMap.get("iteminoutamount");
            BigDecimal price = (BigDecimal) keyValueMap.get("price");
            // The key stays empty only when neither special key is present, and then
            // isSpecialInvoice stays null, so the empty key is never written.
            String isSpecialInvoiceKey = "";
            Boolean isSpecialInvoice = null;
            if (keyValueMap.containsKey("isvactax")) {
                isSpecialInvoiceKey = "isvactax";
                isSpecialInvoice = (Boolean) keyValueMap.get(isSpecialInvoiceKey);
            } else if (keyValueMap.containsKey("is_special_invoice")) {
                isSpecialInvoiceKey = "is_special_invoice";
                isSpecialInvoice = (Boolean) keyValueMap.get(isSpecialInvoiceKey);
            }

            // These writes sit inside beginInit/endInit, so they land in the model without
            // triggering per-field change handling for each of the many rows.
            model.beginInit();
            if (taxRate != null) {
                model.setValue("taxrate", taxRate, currentIndex, parentIndex);
            }
            if (taxAmount != null) {
                model.setValue("taxamount", taxAmount, currentIndex, parentIndex);
                // approvetax mirrors taxamount, so the approved tax follows the refreshed or
                // zeroed tax amount.
                model.setValue("approvetax", taxAmount, currentIndex, parentIndex);
            }
            if (offset != null) {
                model.setValue("offset", offset, currentIndex, parentIndex);
            }
            if (deductibleTax != null) {
                model.setValue("deductibletax", deductibleTax, currentIndex, parentIndex);
            }
            if (itemInOutAmount != null) {
                model.setValue("iteminoutamount", itemInOutAmount, currentIndex, parentIndex);
            }
            if (isSpecialInvoice != null) {
                model.setValue(isSpecialInvoiceKey, isSpecialInvoice, currentIndex, parentIndex);
            }
            // price is written after endInit, so its change handling runs once the tax and offset
            // values of the row are already in place.
            model.endInit();
            if (price != null) {
                // 不含税金额
                model.setValue("price", price, currentIndex, parentIndex);
            }
        }
    }

    /**
     * 计算所有行程下费用明细行关联的发票信息，并设置明细行抵扣、是否特殊发票的属性。
     * @param model IDataModel
     */
    public static void computeAllItemOffsetAndSpecial(IDataModel model) {
        // Walks every trip entry and every expense row under it, running the single-row trip path
        // on each. Each row's result, including its relation lookups, is computed separately.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection("tripentry");
        logger.info("开始循环");
        for (int parentIndex = 0; parentIndex < tripEntries.size(); parentIndex++) {
            DynamicObjectCollection expenItem = tripEntries.get(parentIndex).getDynamicObjectCollection("entryentity");
            for (int index = 0; index < expenItem.size(); index++) {
                setModelValue(model, BillExpenseInfoFildKeyType.TripReimburse, index, parentIndex);
            }
        }
        logger.info("结束循环");
    }

    /**
     * 刷新单据费用明细当前选中行
     * @param model 数据模型
     */
    public static void refreshSingle(IDataModel model) {
        // Picks the field key type from the bill's entity name. Daily and public bills use the
        // current expenseentryentity row with parent index 0. Trip bills use the current rows of
        // both tripentry and entryentity. Bills of any other type are left unchanged.
        DynamicObject dataEntity = model.getDataEntity(true);
        String entityId = dataEntity.getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            int parentIndex = 0;
            int currentIndex = model.getEntryCurrentRowIndex("expenseentryentity");
            setModelValue(model, BillExpenseInfoFildKeyType.DailyReimburse, currentIndex, parentIndex);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            int parentIndex = 0;
            int currentIndex = model.getEntryCurrentRowIndex("expenseentryentity");
            setModelValue(model, BillExpenseInfoFildKeyType.PublicReimburse, currentIndex, parentIndex);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            int parentIndex = model.getEntryCurrentRowIndex("tripentry");
            int currentIndex = model.getEntryCurrentRowIndex("entryentity");
            setModelValue(model, BillExpenseInfoFildKeyType.TripReimburse, currentIndex, parentIndex);
        }
    }

    /**
     * 刷新单据从表指定单行
     * @param model 数据模型
     */
    public static void refreshSingle(IDataModel model, int currentIndex, int parentIndex) {
        // Same dispatch as the no-index overload, but with caller-given indexes. parentIndex is
        // passed on unchanged even for daily and public bills.
        DynamicObject dataEntity = model.getDataEntity(true);
        String entityId = dataEntity.getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            setModelValue(model, BillExpenseInfoFildKeyType.DailyReimburse, currentIndex, parentIndex);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            setModelValue(model, BillExpenseInfoFildKeyType.PublicReimburse, currentIndex, parentIndex);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            setModelValue(model, BillExpenseInfoFildKeyType.TripReimburse, currentIndex, parentIndex);
        }
    }

    /**
     * 刷新单据
     * @param model 数据模型
     * @param parentIndex 父表选中行
     */
    public static void refreshAll(IDataModel model, int parentIndex) {
        // Dispatches to the batch path, which computes all rows under parentIndex and writes them
        // in one init block. Bills of other types are left unchanged.
        DynamicObject dataEntity = model.getDataEntity(true);
        String entityId = dataEntity.getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            setModelAllValue(model, BillExpenseInfoFildKeyType.DailyReimburse, parentIndex);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            setModelAllValue(model, BillExpenseInfoFildKeyType.PublicReimburse, parentIndex);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            setModelAllValue(model, BillExpenseInfoFildKeyType.TripReimburse, parentIndex);
        }
    }

    public static void setModelAllValue(IDataModel model, BillExpenseInfoFildKeyType type, int parentIndex) {
        setItemsOffset(model, type, parentIndex);
    }

    /**
     * Single-row path: computes from the model's data entity and writes through setValue, so that
     * change handling runs for each key.
     */
    public static void setModelValue(IDataModel model, BillExpenseInfoFildKeyType type, int currentIndex, int parentIndex) {
        DynamicObject dataEntity = model.getDataEntity(true);
        Map<String, Object> keyValueMap = getItemsOffset(dataEntity, type, currentIndex, parentIndex);
        setValue(model, keyValueMap, currentIndex, parentIndex);
    }

    /**
     * Computes one row in model and, when both indexes are given, one row in pModel, using the
     * same type and parentIndex. It merges the two results and writes them only into model. The
     * special flag stays true only if both sides agree or only one side is present. The offset
     * flag is true if either side is true. The deductible tax is summed. A null currentIndex means
     * row 0 of model, with no parent result.
     */
    public static void setModelValue(IDataModel model, IDataModel pModel, BillExpenseInfoFildKeyType type, Integer currentIndex, Integer pCurrentIndex, Integer parentIndex) {
        // String.format prints a null Integer argument as "null" for %d, so null indexes can be
        // logged.
        logger.info(String.format("setModelValue 入参 currentIndex: %d, pCurrentIndex： %d, parentIndex: %d", currentIndex, pCurrentIndex, parentIndex));
        Map<String, Object> keyValueMap = getItemsOffset(model.getDataEntity(true), type, currentIndex == null ? 0 : currentIndex, parentIndex);

        Map<String, Object> keyValueMapParent = currentIndex == null || pCurrentIndex == null ? null : getItemsOffset(pModel.getDataEntity(true), type, pCurrentIndex, parentIndex);

        Boolean special = (Boolean) keyValueMap.get(type.getSpecialKey());
        Boolean specialParent = keyValueMapParent == null ? null : (Boolean) keyValueMapParent.get(type.getSpecialKey());
        // Special merge, tracing row/parent: null/true gives true, true/true gives true,
        // true/false gives false, true/null gives true, false/null gives false, and null/null
        // gives false.
        if (special == null && specialParent != null) {
            keyValueMap.put(type.getSpecialKey(), specialParent);
        } else if (special != null && specialParent != null && special && specialParent) {
            keyValueMap.put(type.getSpecialKey(), true);
        } else if (special != null && specialParent == null) {
            keyValueMap.put(type.getSpecialKey(), special);
        } else {
            keyValueMap.put(type.getSpecialKey(), false);
        }

        Boolean offset = (Boolean) keyValueMap.get("offset");
        Boolean offsetParent = keyValueMapParent == null ? null : (Boolean) keyValueMapParent.get("offset");
        // Offset merge, tracing row/parent: false/true gives true, null/true gives true,
        // false/false gives false, false/null gives false, and null/null gives false.
        if (offset == null && offsetParent != null) {
            keyValueMap.put("offset", offsetParent);
        } else if (offset != null && offsetParent != null && (offset || offsetParent)) {
            keyValueMap.put("offset", true);
        } else if (offset != null && offsetParent == null) {
            keyValueMap.put("offset", offset);
        } else {
            keyValueMap.put("offset", false);
        }

        BigDecimal deductibletax = (BigDecimal) keyValueMap.get("deductibletax");
        BigDecimal deductibletaxParent = keyValueMapParent == null ? null : (BigDecimal) keyValueMapParent.get("deductibletax");
        // Deductible tax: row 6 and parent 4 give 10. A missing row value takes the parent's. When
        // the parent value is null, the row's own value, or its absence, is kept.
        if (deductibletax == null && deductibletaxParent != null) {
            keyValueMap.put("deductibletax", deductibletaxParent);
        } else if (deductibletax != null && deductibletaxParent != null) {
            keyValueMap.put("deductibletax", deductibletaxParent.add(deductibletax));
        }

        // Only model is written; pModel's rows are read but never changed.
        setValue(model, keyValueMap, currentIndex == null ? 0 :currentIndex, parentIndex);
    }

    /**
     * 按给定数据包计算明细行抵扣信息，并写入数据模型
     * @param model 数据模型
     * @param dataEntity 数据包
     * @param type 单据类型
     * @param currentIndex 明细行
     * @param parentIndex 父分录行
     */
    public static void setDmoValue(IDataModel model, DynamicObject dataEntity, BillExpenseInfoFildKeyType type, int currentIndex, int parentIndex) {
        // Like setModelValue, but the computation reads a data package chosen by the caller, while
        // the writes go to model at the same indexes. The package's rows and model's rows must
        // therefore line up by index.
        Map<String, Object> keyValueMap = getItemsOffset(dataEntity, type, currentIndex, parentIndex);
        setValue(model, keyValueMap, currentIndex, parentIndex);
    }

    /**
     * 计算费用明细行是否抵扣、是否特殊发票
     * @param dataEntity 数据包
     * @param type 单据类型
     * @param currentIndex 明细选中行
     * @param parentIndex 父分录选中行
     */
    private static Map<String, Object> getItemsOffset(final DynamicObject dataEntity, BillExpenseInfoFildKeyType type, int currentIndex, int parentIndex) {
        // Core per-row calculation. The returned map holds offset, deductibletax, the
        // special-invoice key and price, plus taxrate and taxamount set to zero when invoices are
        // linked but the company may not deduct. It is left empty when there are no rows, the row
        // comes from trip business, or the mapped invoice ids match no invoiceentry row; callers
        // then write nothing.
        Map<String, Object> keyValueMap = Maps.newHashMapWithExpectedSize(4);
        DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataEntity, parentIndex);
        if (expenseEntry.isEmpty()) {
            logger.info("费用明细分录为空");
            return keyValueMap;
        }
        logger.info(String.format("费用明细行 size: %d, currentIndex: %d, parentIndex: %d", expenseEntry.size(), currentIndex, parentIndex));
        // currentIndex must be within the rows of the given parent; the collection is not
        // bounds-checked here.
        DynamicObject itemEntity = expenseEntry.get(currentIndex);

        String itemfrom = itemEntity.getString("itemfrom");
        // Rows that came from trip business are excluded from invoice linkage, and the empty map
        // leaves them unchanged.
        if (ItemFrom.TripBusiness.getValue().equals(itemfrom)) {
            logger.info("商旅不做关联");
            return keyValueMap;
        }
        // The expense item referenced by the field key type. It may be null, and then only the
        // defaults below apply.
        DynamicObject item = itemEntity.getDynamicObject(type.getItemKey());

        Set<Long> invoiceIds = Sets.newHashSet();
        // In both mapping modes the set found for the row is compared below with invoiceentry
        // primary keys, so it holds invoice header ids for this expense row.
        Boolean isAutomapinvoice = dataEntity.getBoolean("automapinvoice");
        if (isAutomapinvoice) {
            Map<Long, Set<Long>> autoMapInvoiceMappingInfo = InvoiceUtils.autoMapInvoiceMappingInfo(dataEntity);
            Set<Long> invoiceIdsOfInvoiceItemEntry = autoMapInvoiceMappingInfo.get(ErCommonUtils.getPk(itemEntity));
            if (invoiceIdsOfInvoiceItemEntry != null) {
                invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry);
            }
        } else {
            Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo = InvoiceUtils.nonAutoMapInvoiceMappingInfo(dataEntity);

            Set<Long> invoiceIdsOfExpenseAndInvoiceEntry = nonAutoMapInvoiceMappingInfo.get(ErCommonUtils.getPk(itemEntity));
            if (invoiceIdsOfExpenseAndInvoiceEntry != null) {
                invoiceIds.addAll(invoiceIdsOfExpenseAndInvoiceEntry);
            }
        }
        logger.info("当前选中行：" + currentIndex + "，关联的发票id：" + invoiceIds);

        boolean itemInfoOffset = false;
        // Company permission is evaluated before branching, because it gates the result in both
        // the no-invoice case and the linked-invoice case.
        boolean isOrgOffset = deductibleOfTaxPayer(dataEntity); // 必须先判断是不是增值税纳税人，且明细有抵扣权限，且发票有抵扣权利的情况下，该费用可能才有抵扣

        boolean isSpecialInvoice = false;
        boolean itemOffset = true;
        // With no linked invoices, deduction needs both the company parameter that allows offset
        // on manually added expenses and the expense item's own offset flag. If the bill has no
        // company field, or the company is null, only the item flag counts. The special flag stays
        // false.
        if (invoiceIds.isEmpty()) {
            if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
                DynamicObject company = dataEntity.getDynamicObject("company");
                if (company != null) {
                    itemOffset = SystemParamterUtil.manuallyaddexpenseoffset((Long) company.getPkValue());
                }
            }
            if (itemOffset && item != null) {
                itemInfoOffset = item.getBoolean(type.getItem().getIsOffsetKey());
            }
        } else {
            // With linked invoices, the company parameter for manually added expenses is not
            // consulted; only the item's flag combines with the invoices' flags.
            if (item != null) {
                itemOffset = item.getBoolean(type.getItem().getIsOffsetKey());
            }
            // 关联的发票
            List<DynamicObject> invoiceList = dataEntity.getDynamicObjectCollection("invoiceentry").stream().filter(invoiceItem -> invoiceIds.contains(invoiceItem.getPkValue())).collect(Collectors.toList());
            // Mapped ids that match no invoiceentry row return the map still empty, so the row
            // keeps its current values.
            if (invoiceList.isEmpty()) {
                return keyValueMap;
            }
            // Invoice items are tied to their invoice through invoiceheadentryid, so these are the
            // detail lines of the linked invoices.
            List<DynamicObject> invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(invoiceItem -> invoiceIds.contains(invoiceItem.get("invoiceheadentryid"))).collect(Collectors.toList());

            // 特殊发票类型
            Set<String> set = InvoiceTypeComboBoxUtil.loadSpecialInvoiceTypes();

            // 该明细关联的发票都属于特殊发票
            isSpecialInvoice = invoiceList.stream().allMatch(invoiceItem -> set.contains(invoiceItem.getString("invoicetype")));
            // 关联发票是否可抵扣
            boolean isInvoiceOffset = isInvoiceOffset(invoiceItemList);
            // 刷新明细税率、费用明细税额
            refresh(dataEntity, itemEntity, invoiceList, currentIndex, parentIndex);

            itemInfoOffset = isInvoiceOffset && itemOffset;
            // A company without deduction rights gets zero rate and zero tax amount in the map.
            // These reach the model only when the caller writes the map.
            if (!isOrgOffset) {
                keyValueMap.put("taxrate", BigDecimal.ZERO);
                keyValueMap.put("taxamount", BigDecimal.ZERO);
            }
        }
        // 最终是否可以抵扣的结果，当前费用明细是否发票可以抵扣且所属公司有权限抵扣
        itemInfoOffset = itemInfoOffset && isOrgOffset;

        keyValueMap.put("offset", itemInfoOffset);

        logger.info("设置明细的属性，offset：" + itemInfoOffset + "，isSpecialInvoice" + isSpecialInvoice);

        if (!itemInfoOffset) {
            // 其中不可抵扣税金、费用发票抵扣税额
            keyValueMap.put("deductibletax", BigDecimal.ZERO);
        } else {
            // The deductible tax equals the row's current tax amount, which may just have been
            // refreshed from the linked invoice items.
            keyValueMap.put("deductibletax", itemEntity.getBigDecimal("taxamount"));
        }
        keyValueMap.put(type.getSpecialKey(), isSpecialInvoice);
        BigDecimal expeapproveAmount = itemEntity.getBigDecimal(type.getApproveAmountKey());

        // The untaxed price is computed by AmountChangeUtil.getNoTaxAmount from the approved
        // amount, the deductible tax chosen above (zero when not deductible) and the row's
        // approved tax.
        BigDecimal price = AmountChangeUtil.getNoTaxAmount(expeapproveAmount, (BigDecimal) keyValueMap.get("deductibletax"), itemEntity.getBigDecimal("approvetax"));
        logger.info("核定金额:" + expeapproveAmount + ",核定税额:" + itemEntity.getBigDecimal("approvetax") + ",抵扣税额:" + keyValueMap.get("deductibletax"));
        keyValueMap.put("price", price);


        logger.info("getItemsOffset: " + keyValueMap);
        return keyValueMap;
    }

    /**
     * Batch form of getItemsOffset for every row under parentIndex. It reads the auto-mapping flag
     * from ThreadCache instead of the bill, and loads both mappings and the special invoice types
     * once for all rows. Unlike getItemsOffset, it also sets iteminoutamount and tags each map
     * with its row index. All writes then go through setListValue in one init block.
     */
    private static void setItemsOffset(IDataModel dataModel, BillExpenseInfoFildKeyType type, int parentIndex) {
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataModel, parentIndex);
        if (expenseEntry.isEmpty()) {
            logger.info("费用明细分录为空");
            return;
        }
        logger.info(String.format("费用明细行 size: %d, parentIndex: %d", expenseEntry.size(), parentIndex));
        List<Map<String, Object>> valueList = new ArrayList<>(expenseEntry.size());
        // 组织是否拥有抵扣权
        boolean isOrgOffset = deductibleOfTaxPayer(dataModel);

        // The flag must have been put into ThreadCache by a caller on the same thread before this
        // runs, since it is unboxed in the loop.
        Boolean isAutoMapInvoice = (Boolean) ThreadCache.get("isAutomapinvoice");

        // 缓存费用关联发票
        Map<Long, Set<Long>> autoMapInvoiceMappingInfo = InvoiceUtils.getInvoiceItemCollCache(dataModel, "invoiceitementry", "itementryid", "invoiceheadentryid", "autoMapInvoiceMappingInfo");
        Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo = InvoiceUtils.getInvoiceItemCollCache(dataModel, "invoiceandexpense", "expenseentryid", "invoiceentryid", "nonAutoMapInvoiceMappingInfo");
        Set<String> set = InvoiceTypeComboBoxUtil.loadSpecialInvoiceTypes();

        // 遍历费用明细，计算每行的抵扣信息，最后统一赋值
        for (int currentIndex = 0; currentIndex < expenseEntry.size(); currentIndex++) {
            Map<String, Object> keyValueMap = Maps.newHashMapWithExpectedSize(4);
            DynamicObject itemEntity = expenseEntry.get(currentIndex);

            // 判断是否 商旅数据
            String itemfrom = itemEntity.getString("itemfrom");
            if (ItemFrom.TripBusiness.getValue().equals(itemfrom)) {
                logger.info("商旅不做关联");
                // Skipped rows add no map, so setListValue leaves them unchanged.
                continue;
            }
            DynamicObject item = itemEntity.getDynamicObject(type.getItemKey());

            Set<Long> invoiceIds = Sets.newHashSet();
            if (isAutoMapInvoice) {
                Set<Long> invoiceIdsOfInvoiceItemEntry = autoMapInvoiceMappingInfo.get(ErCommonUtils.getPk(itemEntity));
                if (invoiceIdsOfInvoiceItemEntry != null) {
                    invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry);
                }
            } else {
                Set<Long> invoiceIdsOfExpenseAndInvoiceEntry = nonAutoMapInvoiceMappingInfo.get(ErCommonUtils.getPk(itemEntity));
                if (invoiceIdsOfExpenseAndInvoiceEntry != null) {
                    invoiceIds.addAll(invoiceIdsOfExpenseAndInvoiceEntry);
                }
            }
            logger.info("当前选中行：" + currentIndex + "，关联的发票id：" + invoiceIds);

            boolean itemInfoOffset = false;

            boolean isSpecialInvoice;
            boolean itemOffset = true;
            if (invoiceIds.isEmpty()) {
                if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
                    DynamicObject company = dataEntity.getDynamicObject("company");
                    if (company != null) {
                        itemOffset = SystemParamterUtil.manuallyaddexpenseoffset((Long) company.getPkValue());
                    }
                }
                if (itemOffset && item != null) {
                    itemInfoOffset = item.getBoolean(type.getItem().getIsOffsetKey());
                }
                // 明细关联的发票为空，则默认都是不属于特殊发票
                isSpecialInvoice = false;
            } else {
                if (item != null) {
                    itemOffset = item.getBoolean(type.getItem().getIsOffsetKey());
                }
                // 关联的发票
                List<DynamicObject> invoiceList = dataModel.getEntryEntity("invoiceentry").stream().filter(invoiceItem -> invoiceIds.contains(invoiceItem.getPkValue())).collect(Collectors.toList());
                if (invoiceList.isEmpty()) {
                    // Mapped ids with no matching invoiceentry row add no map, so the row is
                    // unchanged.
                    continue;
                }
                List<DynamicObject> invoiceItemList = dataModel.getEntryEntity("invoiceitementry").stream().filter(invoiceItem -> invoiceIds.contains(invoiceItem.get("invoiceheadentryid"))).collect(Collectors.toList());

                // 该明细关联的发票都属于特殊发票
                isSpecialInvoice = invoiceList.stream().allMatch(invoiceItem -> set.contains(invoiceItem.getString("invoicetype")));
                // 关联发票是否可抵扣
                boolean isInvoiceOffset = isInvoiceOffset(invoiceItemList);
                // 刷新明细税率、费用明细税额
                refresh(dataModel, itemEntity, invoiceList, currentIndex, parentIndex);

                itemInfoOffset = isInvoiceOffset && itemOffset;
                if (!isOrgOffset) {
                    keyValueMap.put("taxrate", BigDecimal.ZERO);
                    keyValueMap.put("taxamount", BigDecimal.ZERO);
                }
            }
            // 最终是否可以抵扣的结果，当前费用明细是否发票可以抵扣且所属公司有权限抵扣
            itemInfoOffset = itemInfoOffset && isOrgOffset;

            keyValueMap.put("offset", itemInfoOffset);

            logger.info("设置明细的属性，offset：" + itemInfoOffset + "，isSpecialInvoice" + isSpecialInvoice);

            // Tax goes either to deduction or to transfer-out. With taxamount 6, a deductible row
            // gets deductibletax 6 and iteminoutamount 0, and a non-deductible row gets 0 and 6.
            if (!itemInfoOffset) {
                // 其中不可抵扣税金、费用发票抵扣税额
                keyValueMap.put("deductibletax", BigDecimal.ZERO);
                keyValueMap.put("iteminoutamount", itemEntity.getBigDecimal("taxamount"));
            } else {
                keyValueMap.put("deductibletax", itemEntity.getBigDecimal("taxamount"));
                keyValueMap.put("iteminoutamount", BigDecimal.ZERO);
            }
            keyValueMap.put(type.getSpecialKey(), isSpecialInvoice);
            BigDecimal expeapproveAmount = itemEntity.getBigDecimal(type.getApproveAmountKey());

            BigDecimal price = AmountChangeUtil.getNoTaxAmount(expeapproveAmount, (BigDecimal) keyValueMap.get("deductibletax"), itemEntity.getBigDecimal("approvetax"));
            logger.info("核定金额:" + expeapproveAmount + ",核定税额:" + itemEntity.getBigDecimal("approvetax") + ",抵扣税额:" + keyValueMap.get("deductibletax"));
            keyValueMap.put("price", price);

            // The row index is stored in the map because rows are written later, after the loop.
            keyValueMap.put("currentIndex", currentIndex);

            logger.info("getItemsOffset: " + keyValueMap);
            valueList.add(keyValueMap);
        }
        long startTime = System.currentTimeMillis();
        setListValue(dataModel, valueList, parentIndex);
        long endTime = System.currentTimeMillis();
        logger.info("【发票】关联赋值耗时" + (endTime - startTime));
    }

    /**
     * Dispatches on the bill's entity name to the typed overload; bills of other types are left
     * unchanged.
     */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, int index, int parentIndex) {
        String entityId = view.getModel().getDataEntity(true).getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            refreshInvoiceOffsetAndOutAmount(view, index,parentIndex, BillExpenseInfoFildKeyType.DailyReimburse);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            refreshInvoiceOffsetAndOutAmount(view, index, parentIndex,BillExpenseInfoFildKeyType.PublicReimburse);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            refreshInvoiceOffsetAndOutAmount(view, index, parentIndex, BillExpenseInfoFildKeyType.TripReimburse);
        }
    }

    /**
     * Same dispatch as the single-row form, but for every row under parentIndex.
     */
    public static void refreshAllInvoiceOffsetAndOutAmount(IFormView view, int parentIndex) {
        String entityId = view.getModel().getDataEntity(true).getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            refreshAllInvoiceOffsetAndOutAmount(view, parentIndex,BillExpenseInfoFildKeyType.DailyReimburse);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            refreshAllInvoiceOffsetAndOutAmount(view, parentIndex,BillExpenseInfoFildKeyType.PublicReimburse);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            refreshAllInvoiceOffsetAndOutAmount(view, parentIndex, BillExpenseInfoFildKeyType.TripReimburse);
        }
    }

    /**
     * 刷新转入金额、转出金额、允许抵扣标识
     */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, int index, int parentIndex, BillExpenseInfoFildKeyType type) {
        // Pushes one expense row's deduction results onto the invoiceentry rows of its linked
        // invoices. It sets offset_invoice, offsetamount and inoutamount, and islinkagedetail for
        // one-to-one links. Each touched invoice row is refreshed in the view, and the header
        // total is recomputed at the end. It returns early when there are no rows, the
        // invoice-cloud deduction setting is off, or the row has no linked invoices.
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataEntity, parentIndex);
        if (expenseEntry.isEmpty()) {
            logger.info("费用明细分录为空");
            return;
        }
        DynamicObject itemEntity = expenseEntry.get(index);
        // 发票抵扣引入台账
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        if (!invoiceCloudDeductible) {
            logger.info("不联动发票信息分录");
            return;
        }
        Long pkValue = (Long) itemEntity.getPkValue();
        Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSetCache(model, pkValue);
        logger.info("明细" + pkValue + "关联发票: " + invoiceHeadIds);
        if (invoiceHeadIds.size() < 1) {
            logger.info(pkValue + "发票行<1不更新");
            return;
        }

        // The checks run in order: one-to-one first, then one-to-many, then many-to-one. At most
        // one flag ends up true. When none is true, no amounts are written for the invoices, but
        // their view fields are still refreshed.
        boolean isOne2One = OffsetUtils.itemIsOne2One(view, model, invoiceHeadIds);//一对一
        boolean isN2One = false;
        boolean isOne2N = false;
        if (!isOne2One) {
            isOne2N = OffsetUtils.itemIsOne2N(view, model, invoiceHeadIds);//一对多
            if (!isOne2N) {
                isN2One = OffsetUtils.itemIsN2One(view, model, invoiceHeadIds);//多对一
            }
        }

        DynamicObject costcompany = null;
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            costcompany = model.getDataEntity(true).getDynamicObject("costcompany");
        }
        DynamicObject company = null;
        if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
            company = model.getDataEntity(true).getDynamicObject("company");
        }

        boolean isOrgOffset = deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany));
        // The automapinvoice value is unboxed, so the bill must carry that field with a value.
        Boolean isAutoInvoice = (Boolean) model.getValue("automapinvoice");
        // 明细行抵扣标识
        Boolean itemOffset = itemEntity.getBoolean("offset");
        boolean isexportLog = ErStdConfig.isExportLog();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        for (int i = 0; i < invoiceEntry.size(); i++) {
            Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
            if (invoiceHeadIds.contains(invoiceObjID)) {
                Map<Long, Set<Long>> autoMapItem;
                if (isAutoInvoice) {
                    autoMapItem = InvoiceUtils.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
                } else {
                    autoMapItem = InvoiceUtils.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
                }
                // This mapping goes the other way, from invoice id to the expense row ids linked
                // to that invoice.
                Set<Long> itemIds = autoMapItem.get(invoiceObjID);
                // 费用明细行关联信息map
                Map<String, Object> itemsOffsetInfoMap = OffsetUtils.getExpenseItemsOffsetInfoMap(model, itemIds, type);
                if (MapUtils.isEmpty(itemsOffsetInfoMap)) continue;
                boolean curInvoiceOffset = isInvoiceOffset(model, invoiceObjID);//当前发票是否允许抵扣
                // For many-to-one, the flag becomes true when any linked row allows offset. The
                // reassigned value carries over to later invoices in this loop.
                if (isN2One) {//多条明细关联一张发票
                    itemOffset = offset(model, parentIndex, itemIds, type);
                }
                // An invoice is deductible only when the row or rows, the invoice's own items and
                // the company all allow it.
                boolean invoiceOffset = itemOffset && curInvoiceOffset && isOrgOffset;//重新获取当前发票抵扣标识
                if (invoiceOffset) {//允许抵扣
                    // One-to-one and many-to-one copy the row totals. One-to-many uses the
                    // invoice's own deductible tax sum and zero transfer-out, because one row's
                    // figures do not fit a single invoice.
                    if (isOne2One || isN2One) {//一对一或多对一
                        model.setValue("offset_invoice", true, i);
                        model.setValue("offsetamount", itemsOffsetInfoMap.get("deductibletax"), i);
                        model.setValue("inoutamount", itemsOffsetInfoMap.get("iteminoutamount"), i);
                    } else if (isOne2N) {
                        model.setValue("offset_invoice", true, i);
                        model.setValue("offsetamount", OffsetUtils.invoiceOffsetAmount(model, invoiceObjID), i);//一对多发票抵扣是发票抵扣税额总和
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    }
                } else {//不允许抵扣
                    // The row is not deductible but the company is. A transfer-out amount is
                    // recorded only if the invoice itself is deductible or the cost company
                    // imports non-deductible tax; otherwise all three fields are zero.
                    if (isOrgOffset) {
                        if (curInvoiceOffset || KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(costcompany))) {
                            if (isOne2One || isN2One) {//一对一或多对一
                                model.setValue("offset_invoice", false, i);
                                model.setValue("offsetamount", BigDecimal.ZERO, i);
                                model.setValue("inoutamount", itemsOffsetInfoMap.get("iteminoutamount"), i);
                            } else if (isOne2N) {//一对多
                                model.setValue("offset_invoice", false, i);
                                model.setValue("offsetamount", BigDecimal.ZERO, i);
                                // For one-to-many, the non-deductible amount is the invoice's full
                                // tax amount.
                                model.setValue("inoutamount", OffsetUtils.invoiceTaxAmount(model, invoiceObjID), i);//一对多发票不可抵扣金额=发票税额


                            }
                        } else {
                            model.setValue("offset_invoice", false, i);
                            model.setValue("offsetamount", BigDecimal.ZERO, i);
                            model.setValue("inoutamount", BigDecimal.ZERO, i);
                        }
                    } else {//公司不允许抵扣
                        model.setValue("offset_invoice", false, i);
                        model.setValue("offsetamount", BigDecimal.ZERO, i);
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    }
                }
                if (isexportLog) {
                    logger.info("发票信息，offset: " + invoiceOffset + ", offsetAmount：" + model.getValue("offsetamount", i));
                }
                // 是一对一
                if (isOne2One) {
                    model.setValue("islinkagedetail", true, i);
                }

                // Pushes the four invoice fields of this row to the view.
                updateInvoiceOffset(view, i);
            }
        }
        setHeadSumOffsetAmount(model);
    }

    /**
     * 刷新全部转入金额、转出金额、允许抵扣标识
     */
    public static void refreshAllInvoiceOffsetAndOutAmount(IFormView view, int parentIndex, BillExpenseInfoFildKeyType type) {
        // Recomputes every expense row under parentIndex. Each row first gets its in/out amounts
        // updated through AmountChangeUtil. Then, if the invoice-cloud deduction setting is on,
        // the results are pushed onto its linked invoices, much as in the single-row form. For
        // manual mapping, invoices with no linked row are then set from their own items. Model
        // writes happen inside one init block, while the view is refreshed row by row and the
        // header total is set after endInit.
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataEntity, parentIndex);
        if (expenseEntry.isEmpty()) {
            logger.info("费用明细分录为空");
            return;
        }
        DynamicObject costcompany = null;
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            costcompany = (DynamicObject) model.getValue("costcompany");
        }
        DynamicObject company = null;
        if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
            company = (DynamicObject) model.getValue("company");
        }
        boolean isOrgOffset = deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany));
        KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(costcompany));

        Boolean autoInvoice = (Boolean) model.getValue("automapinvoice");
        // 发票与明细的关联关系 Map<发票id,Set<明细id>>
        Map<Long, Set<Long>> relationMapping;
        // The invoice-to-rows mapping is fetched once for the whole pass, not per invoice.
        if (autoInvoice) {
            relationMapping = InvoiceUtils.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
        } else {
            relationMapping = InvoiceUtils.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
        }

        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        // 日志开关
        boolean isexportLog = ErStdConfig.isExportLog();
        // 发票抵扣引入台账
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        model.beginInit();
        //第一步处理明细行转入、转出金额
        //第二步处理发票转入、转出金额、抵扣标记
        for (int index = 0; index < expenseEntry.size(); index++) {
            DynamicObject itemEntity = expenseEntry.get(index);
            //1、更新该明细转入金额、转入税额、转出金额、转出税额、可抵扣税额
            AmountChangeUtil.updateInOutAmount(model, index, parentIndex, ChangeField.All);
            //2、更新关联发票的转入金额、转入税额、转出金额、转出税额、可抵扣税额、抵扣标识、关联明细（一对一：true）
            // 指定了按发票抵扣引入台账，才需要更新发票
            if (!invoiceCloudDeductible) {
                logger.info("不联动发票信息分录");
                continue;
            }
            //首先判断此时的明细行关联的发票数量
            Long pkValue = (Long) itemEntity.getPkValue();
            Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSetCache(model, pkValue);
            logger.info("明细" + pkValue + "关联发票: " + invoiceHeadIds);
            if (invoiceHeadIds.size() < 1) {
                logger.info(pkValue + "发票行<1不更新");
                continue;
            }

            //是一对一的
            boolean isOne2One = OffsetUtils.itemIsOne2One(view, model, invoiceHeadIds);//一对一
            boolean isN2One = false;
            boolean isOne2N = false;
            if (!isOne2One) {
                //不是一对一
                //判断是不是一对多
                isOne2N = OffsetUtils.itemIsOne2N(view, model, invoiceHeadIds);//一对多
                if (!isOne2N) {
                    //既不是一对多，也不是一对一，那只能是多对一
                    isN2One = OffsetUtils.itemIsN2One(view, model, invoiceHeadIds);//多对一
                }
            }
            // A row whose linkage fits none of the three patterns leaves its invoices unchanged.
            if (!isOne2One && !isN2One && !isOne2N) {
                continue;
            }

            //发票维度控制是否能抵扣
            Boolean offset = itemEntity.getBoolean("offset");

            //找到关联的每一张发票，一对一、多对一进行赋值时数值一样；一对多的数值单独计算
            for (int i = 0; i < invoiceEntry.size(); i++) {
                Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
                if (!invoiceHeadIds.contains(invoiceObjID)) {
                    continue;
                }

                Set<Long> itemIds = relationMapping.get(invoiceObjID);
                // 一个发票找到所关联的明细行集合
                if (CollectionUtils.isEmpty(itemIds)) {
                    continue;
                }
                Map<String, Object> itemsOffsetInfoMap = OffsetUtils.getExpenseItemsOffsetInfoMap(model, itemIds, type);
                if (MapUtils.isEmpty(itemsOffsetInfoMap)) continue;
                boolean curInvoiceOffset = isInvoiceOffset(model, invoiceObjID);//当前发票是否允许抵扣
                if (isN2One) {//多条明细关联一张发票
                    offset = offset(model, parentIndex, itemIds, type);
                }
                boolean invoiceOffset = offset && curInvoiceOffset && isOrgOffset;//重新获取当前发票抵扣标识

                //赋值
                //发票是允许抵扣的
                if (invoiceOffset) {
                    if (isOne2One || isN2One) {//一对一或多对一
                        model.setValue("offset_invoice", true, i);
                        model.setValue("offsetamount", itemsOffsetInfoMap.get("deductibletax"), i);
                        model.setValue("inoutamount", itemsOffsetInfoMap.get("iteminoutamount"), i);
                    } else if (isOne2N) {
                        model.setValue("offset_invoice", true, i);
                        model.setValue("offsetamount", OffsetUtils.invoiceOffsetAmount(model, invoiceObjID), i);//一对多发票抵扣是发票抵扣税额总和
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    }
                } else {//发票不允许抵扣
                    //进一步判断公司是否允许抵扣
                    if (isOrgOffset) {//公司允许抵扣
                        // Unlike the single-row form, a non-deductible one-to-one or many-to-one
                        // invoice here takes the rows' deductibletax as offsetamount instead of
                        // zero.
                        if (curInvoiceOffset || KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(costcompany))) {//过滤掉发票不被抵扣且不转出的情况
                            if (isOne2One || isN2One) {//一对一或多对一
                                model.setValue("offset_invoice", false, i);
                                model.setValue("offsetamount", itemsOffsetInfoMap.get("deductibletax"), i);
                                model.setValue("inoutamount", itemsOffsetInfoMap.get("iteminoutamount"), i);
                            } else if (isOne2N && !offset) {//一对多
                                model.setValue("offset_invoice", false, i);
                                model.setValue("offsetamount", BigDecimal.ZERO, i);
                                model.setValue("inoutamount", OffsetUtils.invoiceTaxAmount(model, invoiceObjID), i);//一对多发票不可抵扣金额=发票税额
                            }
                        } else {
                            model.setValue("offset_invoice", false, i);
                            model.setValue("offsetamount", BigDecimal.ZERO, i);
                            model.setValue("inoutamount", BigDecimal.ZERO, i);
                        }
                    } else {//公司不允许抵扣
                        model.setValue("offset_invoice", false, i);
                        model.setValue("offsetamount", BigDecimal.ZERO, i);
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    }
                }
                if (isOne2One) {
                    model.setValue("islinkagedetail", true, i);
                }
                if (isexportLog) {
                    logger.info("发票信息，offset: " + invoiceOffset + ", offsetAmount：" + model.getValue("offsetamount", i));
                }
                updateInvoiceOffset(view, i);
            }
        }
        boolean isNonOffsetImportTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(costcompany));
        // Only for manual mapping, invoices absent from the mapping are handled on their own,
        // using their own items.
        if (!autoInvoice) {
            //处理未关联明细行的
            for (int i = 0; i < invoiceEntry.size(); i++) {
                DynamicObject invoiceInfo = invoiceEntry.get(i);
                Long invoiceHeadId = (Long) invoiceInfo.getPkValue();
                if (!relationMapping.containsKey(invoiceHeadId)) {
                    boolean invoiceOffset = isInvoiceOffset(model, invoiceHeadId);
                    BigDecimal invoiceTaxAmount = OffsetUtils.invoiceTaxAmount(model, invoiceHeadId);//发票税额
                    BigDecimal offsetAmount = OffsetUtils.invoiceOffsetAmount(model, invoiceHeadId);//发票可抵扣税额

                    // For a company that may deduct, an invoice with tax 13 and deductible tax 10
                    // gets inoutamount 3. This holds when the invoice is deductible or
                    // non-deductible tax is imported; otherwise inoutamount is 0.
                    if (isOrgOffset) {//公司是一般纳税人企业
                        model.setValue("offset_invoice", invoiceOffset, i);
                        model.setValue("offsetamount", offsetAmount, i);//发票可抵扣
                        if (isNonOffsetImportTaxAmout || invoiceOffset) {
                            model.setValue("inoutamount", invoiceTaxAmount.subtract(offsetAmount), i);//不可抵金额=发票税额-可抵扣税额
                        } else {
                            model.setValue("inoutamount", BigDecimal.ZERO, i);//不可抵金额=0
                        }
                    } else {//不是一般纳税人企业
                        model.setValue("offset_invoice", false, i);
                        model.setValue("offsetamount", BigDecimal.ZERO, i);
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    }
                    updateInvoiceOffset(view, i);
                }
            }
        }
        // Ends the init block before the header total is written, so that the total write is
        // handled normally.
        model.endInit();
        //设定整个页面的可抵扣总额
        setHeadSumOffsetAmount(model);
    }

    /**
     * True when any invoiceitementry line whose invoiceheadentryid equals the id is deductible. No
     * matching lines gives false, because anyMatch on an empty stream is false.
     */
    public static boolean isInvoiceOffset(DynamicObject bill, Long invoiceHeadId) {
        Stream<DynamicObject> objectStream = bill.getDynamicObjectCollection("invoiceitementry").stream()
                .filter(v -> Objects.equals(invoiceHeadId, v.getLong("invoiceheadentryid")));
        return isInvoiceOffset(objectStream);
    }

    public static boolean isInvoiceOffset(IDataModel model, Long invoiceHeadId) {
        Stream<DynamicObject> objectStream = model.getEntryEntity("invoiceitementry").stream().filter(v -> Objects.equals(invoiceHeadId, v.getLong("invoiceheadentryid")));
        return isInvoiceOffset(objectStream);
    }

    /**
     * Same any-match test over the lines of several invoices together, so one deductible line in
     * any of them gives true.
     */
    public static boolean isInvoiceOffset(IDataModel model, Set<Long> invoiceHeadIds) {
        Stream<DynamicObject> objectStream = model.getEntryEntity("invoiceitementry").stream().filter(v -> invoiceHeadIds.contains(v.getLong("invoiceheadentryid")));
        return isInvoiceOffset(objectStream);
    }

    /**
     * Pushes the four invoice-entry fields of one row to the view. It is needed where the values
     * were written inside an init block or without view updates.
     */
    public static void updateInvoiceOffset(IFormView view, int rowIndex) {
        view.updateView("offset_invoice", rowIndex);
        view.updateView("inoutamount", rowIndex);
        view.updateView("offsetamount", rowIndex);
        view.updateView("islinkagedetail", rowIndex);
    }


    /**
     * Sums offsetamount over all invoiceentry rows into the header. With no rows the total is
     * zero. Bills without the header property are skipped.
     */
    public static void setHeadSumOffsetAmount(IDataModel model) {


            if (model.getProperty("invoiceoffsetamount") != null) {
                BigDecimal invoiceOffsetAmount = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry").stream()
                        .map(v -> v.getBigDecimal("offsetamount"))
                        .reduce((a1, a2) -> a1.add(a2))
                        .orElse(BigDecimal.ZERO);
                model.setValue("invoiceOffsetAmount", invoiceOffsetAmount);
            }

    }

    /**
     * 刷新允许抵扣标记
     */
    public static void updateItemOffset(IFormView view) {
        // Refreshes the offset, deductible tax and transfer-out fields in the view for each
        // expense row. Trip bills use the rows under the currently selected tripentry row.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        String entityId = dataEntity.getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            DynamicObjectCollection coll = BillExpenseInfoFildKeyType.DailyReimburse.getExpenseEntryEntities(dataEntity, 0);
            updateItemOffset(view, coll.size());
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            DynamicObjectCollection coll = BillExpenseInfoFildKeyType.PublicReimburse.getExpenseEntryEntities(dataEntity, 0);
            updateItemOffset(view, coll.size());
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            int index = view.getModel().getEntryCurrentRowIndex("tripentry");
            DynamicObjectCollection coll = BillExpenseInfoFildKeyType.TripReimburse.getExpenseEntryEntities(dataEntity, index);
            updateItemOffset(view, coll.size());
        }
    }

    /**
     * Refreshes rows 0 to size-1; the caller passes the row count of the matching expense
     * collection.
     */
    public static void updateItemOffset(IFormView view, int size) {
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            view.updateView("offset", rowIndex);
            view.updateView("deductibletax", rowIndex);
            view.updateView("iteminoutamount", rowIndex);
        }
    }

    /**
     * Tells whether the invoices behind one expense row are deductible. Under automatic mapping, a
     * row flagged invoicefromparent uses the row id stored in its splitline, so a split row is
     * judged by its source row's invoice items. Under manual mapping, the invoice headers come
     * from the mapping, and error notifications are shown when data is missing.
     */
    public static boolean getExpenseRowMapInvoicesOffset(DynamicObject bill, Long entryId, IFormView view) {
        DynamicObjectCollection invoiceItemEntry = bill.getDynamicObjectCollection("invoiceitementry");
        if (bill.getBoolean("automapinvoice")) {
            String entryKey;
            // Trip bills keep expense rows in entryentity; the other bills use expenseentryentity.
            if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                entryKey =  "entryentity";
            } else {
                entryKey =  "expenseentryentity";
            }
            DynamicObjectCollection expenseEntry = view.getModel().getEntryEntity(entryKey);
            // splitline is parsed with Long.valueOf, so for flagged rows it must hold a numeric id
            // string; otherwise a NumberFormatException is thrown.
            List<Long> parentPkValues = expenseEntry.stream()
                    .filter(item -> item.getBoolean("invoicefromparent") && entryId.equals(item.getPkValue()))
                    .map(item -> Long.valueOf(item.getString("splitline"))).collect(Collectors.toList());
            Long pkValue = CollectionUtils.isEmpty(parentPkValues) ? entryId : parentPkValues.get(0);
            Stream<DynamicObject> objectStream = invoiceItemEntry.stream().filter(v -> Objects.equals(pkValue, v.getLong("itementryid")));
            return isInvoiceOffset(objectStream);
        }
        Set<Long> invoiceIds = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill).get(entryId);
        logger.info("getExpenseRowMapInvoicesOffset invoiceIds:" + invoiceIds + "  invoiceItemEntry:" + invoiceItemEntry.size());
        // The notification does not stop the check. With no invoice items, the stream below is
        // empty and the result is false.
        if (invoiceItemEntry.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("存在发票来源为发票云而不存在关联发票的明细数据，请检查。", "InvoiceOffsetUtils_0", "fi-er-business"));
        }
        if (invoiceIds == null) {
            view.showErrorNotification(ResManager.loadKDString("未找到费用明细关联的发票明细。", "InvoiceOffsetUtils_1", "fi-er-business"));
            return false;
        }
        Stream<DynamicObject> objectStream = invoiceItemEntry.stream().filter(v -> invoiceIds.contains(v.getLong("invoiceheadentryid")));
        return isInvoiceOffset(objectStream);
    }

    /**
     * A null collection counts as not deductible; otherwise it uses the stream form's any-match
     * rule.
     */
    public static boolean isInvoiceOffset(Collection<DynamicObject> invoiceItemCollection) {
        if (invoiceItemCollection == null) {
            return false;
        }
        return isInvoiceOffset(invoiceItemCollection.stream());
    }

    /**
     * The configuration chooses the flag: when invoicesCredits is true the invoiceitemoffset field
     * is read, otherwise invoicecloudoffset. One deductible item makes the result true, and an
     * empty stream gives false. The stream is consumed.
     */
    public static boolean isInvoiceOffset(Stream<DynamicObject> invoiceItemStream) {
        if (invoiceItemStream == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemStream.anyMatch(item -> item.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemStream.anyMatch(item -> item.getBoolean("invoicecloudoffset"));
    }

    /**
     * Single-item form of the same configured flag choice; null gives false.
     */
    public static boolean isInvoiceItemOffset(DynamicObject invoiceItem) {
        if (invoiceItem == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItem.getBoolean("invoiceitemoffset");
        }
        return invoiceItem.getBoolean("invoicecloudoffset");
    }

    /**
     * Every item must carry the configured offset flag. An empty collection gives true, because
     * allMatch on an empty stream is true.
     */
    public static boolean isInvoiceItemAllOffset(Collection<DynamicObject> invoiceItemCollection) {
        if (invoiceItemCollection == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().allMatch(item -> item.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemCollection.stream().allMatch(item -> item.getBoolean("invoicecloudoffset"));
    }

    /**
     * Every item must both belong to one of the given invoices and be deductible, so any item from
     * another invoice makes the result false.
     */
    public static boolean isInvoiceItemAllOffset(Collection<DynamicObject> invoiceItemCollection, Collection<Long> invoiceEntryIds) {
        if (invoiceItemCollection == null || invoiceEntryIds == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().allMatch(item -> invoiceEntryIds.contains(item.get("invoiceheadentryid")) && item.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemCollection.stream().allMatch(item -> invoiceEntryIds.contains(item.get("invoiceheadentryid")) && item.getBoolean("invoicecloudoffset"));
    }

    /**
     * Unlike the previous method, items of other invoices are filtered out before the test. When
     * no item belongs to the given invoices, the result is true.
     */
    public static boolean isInvoiceAllOffset(Collection<DynamicObject> invoiceItemCollection, Collection<Long> invoiceEntryIds) {
        if (invoiceItemCollection == null || invoiceEntryIds == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(item -> invoiceEntryIds.contains(item.get("invoiceheadentryid"))).allMatch(item -> item.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemCollection.stream().filter(item -> invoiceEntryIds.contains(item.get("invoiceheadentryid"))).allMatch(item -> item.getBoolean("invoicecloudoffset"));
    }

    /**
     * Same rule as isInvoiceOffset for a stream: any item with the configured flag gives true.
     */
    public static boolean getInvoiceOffset(Stream<DynamicObject> invoiceItemStream) {
        if (invoiceItemStream == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemStream.anyMatch(item -> item.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemStream.anyMatch(item -> item.getBoolean("invoicecloudoffset"));
    }

    /**
     * Same rule as isInvoiceItemOffset for one item.
     */
    public static boolean getInvoiceItemOffset(DynamicObject invoiceItem) {
        if (invoiceItem == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItem.getBoolean("invoiceitemoffset");
        }
        return invoiceItem.getBoolean("invoicecloudoffset");
    }

    /**
     * Returns a lazy filtered stream. The configuration is read when this is called, and the
     * filter runs only when the caller consumes the stream.
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(Collection<DynamicObject> invoiceItemCollection) {
        if (invoiceItemCollection == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(v -> v.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemCollection.stream().filter(v -> v.getBoolean("invoicecloudoffset"));
    }

    /**
     * Header ids are compared with Objects.equals, so a null id matches only items whose header id
     * is also null.
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(Collection<DynamicObject> invoiceItemCollection, Long invoiceHeadId) {
        if (invoiceItemCollection == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(v -> Objects.equals(invoiceHeadId, v.get("invoiceheadentryid")) && v.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemCollection.stream().filter(v -> Objects.equals(invoiceHeadId, v.get("invoiceheadentryid")) && v.getBoolean("invoicecloudoffset"));
    }

    /**
     * Keeps items that belong to any of the given invoices and carry the configured offset flag.
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(Collection<DynamicObject> invoiceItemCollection, Collection<Long> invoiceHeadIds) {
        if (invoiceItemCollection == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")) && v.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemCollection.stream().filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")) && v.getBoolean("invoicecloudoffset"));
    }

    /**
     * Inverse filter: keeps the items whose configured offset flag is false.
     */
    public static Stream<DynamicObject> getNotOffsetInvoiceItem(Collection<DynamicObject> invoiceItemCollection) {
        if (invoiceItemCollection == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(v -> !v.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemCollection.stream().filter(v -> !v.getBoolean("invoicecloudoffset"));
    }

    /**
     * Stream form of the deductible filter; it wraps the caller's stream, so that stream must not
     * be consumed elsewhere.
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(Stream<DynamicObject> invoiceItemStream) {
        if (invoiceItemStream == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemStream.filter(v -> v.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemStream.filter(v -> v.getBoolean("invoicecloudoffset"));
    }

    /**
     * Stream form of the non-deductible filter, with the same single-use rule for the incoming
     * stream.
     */
    public static Stream<DynamicObject> getNotOffsetInvoiceItem(Stream<DynamicObject> invoiceItemStream) {
        if (invoiceItemStream == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemStream.filter(v -> !v.getBoolean("invoiceitemoffset"));
        }
        return invoiceItemStream.filter(v -> !v.getBoolean("invoicecloudoffset"));
    }


    /**
     * True when any expense row under parentIndex whose primary key is in ids has offset set. A
     * many-to-one invoice therefore counts as deductible when at least one of its linked rows is.
     */
    private static boolean offset(IDataModel dataModel, int parentIndex, Set<Long> ids, BillExpenseInfoFildKeyType type) {
        DynamicObjectCollection collection = type.getExpenseEntryEntities(dataModel, parentIndex);
        return collection.stream().anyMatch(m -> ids.contains(m.getPkValue()) && m.getBoolean("offset"));
    }

}
