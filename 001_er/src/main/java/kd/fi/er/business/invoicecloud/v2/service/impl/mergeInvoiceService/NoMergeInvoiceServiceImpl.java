/*
 * Turns the invoice items held in an InvoiceContext into expense entries, giving each item its own
 * ExpenseEntryBO in process(). The exception is when the standard config enables merging negative
 * items: every item whose key (goods code, invoice type, expense item, tax rate, invoice serial
 * number) matches a non-positive item's key is pooled with it into one entry.
 * genExpenseEntryBOByInvoiceItemBO builds each entry from a group of items and then calls
 * setOffset, which must run after the tax amount is set because it reads it. Each resulting entry
 * is linked back to its items and appended to the context's expense entry list.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class NoMergeInvoiceServiceImpl extends MergeInvoiceService {


	/**
	 * Entity whose id sequence supplies the entry id of every generated expense entry.
	 */
	private String entityName;

	/**
	 * Reads the expense-date switch from the context's invoice config, while the deprecated
	 * overload takes it as an argument instead. The model is kept so the document's bizdate can
	 * serve as the happen date.
	 */
	public NoMergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model) {
		super(invoiceContext);
		this.entityName = entityNameForExpenseItem;
		setModel(model);
		setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
	}

	@Deprecated
	public NoMergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model, boolean useExpenseDate) {
		super(invoiceContext);
		this.entityName = entityNameForExpenseItem;
		setModel(model);
		setUseExpenseDate(useExpenseDate);
	}


	@Override
	public void process() {
		List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();

		Set<String> goodCodeSet = invoiceItemEntryBOs
				.stream()
				.map(invoiceItemEntry -> invoiceItemEntry.getGoodsCode())
				.collect(Collectors.toSet());

		// Tax class codes whose mergecode equals one of the items' goods codes. Their ids become
		// each entry's tax class code id, and 0 is used below when a goods code has no match.
		Map<Object, DynamicObject> taxClassCodeDOs = BusinessDataServiceHelper.loadFromCache("er_taxclasscode", "id, mergecode"
				, new QFilter[]{new QFilter("mergecode", "in", goodCodeSet)});
		HashMap<String, Long> mergeCodeToIds = new HashMap<>();
		// If two loaded records share a mergecode, the one put later wins.
		taxClassCodeDOs.forEach((k, v) -> mergeCodeToIds.put(v.getString("mergecode"), Long.valueOf(k.toString())));

		// Empty when merging negative items is disabled in the standard config, so then every item
		// falls through to its own entry. Zero counts as negative here, so an item with
		// excluded-tax amount 0 also starts a group.
		Set<NegtiveInvoiceItemKey> negtiveInvoiceItemKeys = invoiceItemEntryBOs
				.stream()
				.filter(invoiceItemBO -> ErStdConfig.isMergeNegtiveInvoiceItem()
						&& invoiceItemBO.getExcludedTaxAmount().compareTo(BigDecimal.ZERO) <= 0)
				.map(invoiceItemBO -> genNegtiveGroupBy(invoiceItemBO))
				.collect(Collectors.toSet());


		List<InvoiceItemEntryBO> negtiveInvoiceItemEntryBO = Lists.newArrayList();
		for (InvoiceItemEntryBO invoiceItemBO : invoiceItemEntryBOs) {
			NegtiveInvoiceItemKey groupKey = genNegtiveGroupBy(invoiceItemBO);

			// A positive item whose key equals a negative item's key is held back too, so it is
			// netted with that line; for example, totals 100 and -20 on the same key yield one
			// entry with total 80.
			if (negtiveInvoiceItemKeys.contains(groupKey)) {
				negtiveInvoiceItemEntryBO.add(invoiceItemBO);
				continue;
			}

			Long taxCodeId = mergeCodeToIds.getOrDefault(groupKey.getGoodCode(), 0L);
			ExpenseEntryBO expenseEntryBO = genExpenseEntryBOByInvoiceItemBO(groupKey, Collections.singletonList(invoiceItemBO), taxCodeId);
			invoiceItemBO.setExpenseEntryBO(expenseEntryBO);

			invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
		}
		if (!negtiveInvoiceItemEntryBO.isEmpty()) {
			// Every group holds at least one item, which the builder needs because it reads the
			// first item of the list.
			Map<NegtiveInvoiceItemKey, List<InvoiceItemEntryBO>> keyToInvoiceItemEntryBOs = negtiveInvoiceItemEntryBO.stream().collect(Collectors.groupingBy(invoiceItemBO -> genNegtiveGroupBy(invoiceItemBO)));

			keyToInvoiceItemEntryBOs.forEach((groupKey, invoiceItems) -> {
				Long taxCodeId = mergeCodeToIds.getOrDefault(groupKey.getGoodCode(), 0L);
				ExpenseEntryBO expenseEntryBO = genExpenseEntryBOByInvoiceItemBO(groupKey, invoiceItems, taxCodeId);
				invoiceItems.forEach(invoiceItem -> invoiceItem.setExpenseEntryBO(expenseEntryBO));
				invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
			});
		}
	}

	/**
	 * 生成负数发票行分组字段
	 */
	private NegtiveInvoiceItemKey genNegtiveGroupBy(InvoiceItemEntryBO invoiceItemBO) {
		NegtiveInvoiceItemKey groupKey = new NegtiveInvoiceItemKey();
		InvoiceEntryBO invoiceHeadBO = invoiceItemBO.getInvoiceEntryBO();
		groupKey.setGoodCode(invoiceItemBO.getGoodsCode());
		groupKey.setInvoiceType(invoiceHeadBO.getInvoiceType());
		groupKey.setItemId(invoiceItemBO.getExpenseItemId());
		groupKey.setTaxRate(invoiceItemBO.getTaxRate());
		groupKey.setSerialNo(invoiceHeadBO.getSerialNo());
		return groupKey;
	}

	/**
	 * Builds one expense entry from a non-empty group of items sharing groupKey. Amounts are
	 * summed over the group, while rate, invoice type and expense item come from the key.
	 */
	private ExpenseEntryBO genExpenseEntryBOByInvoiceItemBO(GroupKey groupKey, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs,
			Long taxClassCodeId) {

		// 是否使用发票抵减行数
		boolean invoicesCredits = invoiceContext.getInvoiceConfig().isInvoicesCredits();
		// A fresh id from the entity's sequence is drawn for every entry, including single-item
		// ones.
		long entryId = ORM.create().genLongId(entityName);

		ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
		expenseEntryBO.setEntryId(entryId);
		expenseEntryBO.setExpenseItemId(groupKey.getItemId());

		// The document's bizdate is used only when the config picks the head date and the
		// expense-date switch is on. Otherwise the first item's invoice date stands for the whole
		// group.
		if (Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(), StdConfigConstant.EXPENSE_DATE_VALUE_HEAD) && getUseExpenseDate()) {
			expenseEntryBO.setHappenDate((Date) getModel().getValue("bizdate"));
		} else {
			expenseEntryBO.setHappenDate(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceDate());
		}

		// distinct() over the invoice heads counts each invoice's airport construction fee once,
		// even when several of its items are in the group; a null fee counts as zero.
		BigDecimal airportConstructionFeeAmount = groupedInvoiceItemEntryBOs.stream()
				.map(itemBo -> itemBo.getInvoiceEntryBO()).distinct()
				.map(invoiceBo -> ObjectUtils.defaultIfNull(invoiceBo.getAirportConstructionFee(), BigDecimal.ZERO))
				.reduce(BigDecimal::add)
				.orElse(BigDecimal.ZERO);
		expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);

		// 发票行是否冲销
		Boolean isOffset;
		// With invoice credits on, the item's own offset flag decides; otherwise the invoice
		// cloud's flag does. Both values set here are provisional, since setOffset overwrites them
		// later.
		if (invoicesCredits) {
			isOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getIsOffset());
		} else {
			isOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceCloudOffset());
		}
		expenseEntryBO.setInvoiceIsOffset(isOffset);
		expenseEntryBO.setIsOffset(isOffset);


		Set<String> specialInvoiceTypes = InvoiceTypeComboBoxUtil.loadSpecialInvoiceTypes();
		// True only if every item's invoice type is in the special set.
		boolean isSpecialInvoice = groupedInvoiceItemEntryBOs.stream().allMatch(invoiceItem -> specialInvoiceTypes.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType()));
		expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);


		expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);
		expenseEntryBO.setTaxClassCodeId(taxClassCodeId);
		Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP = groupedInvoiceItemEntryBOs.stream()
				.filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGootsName()))
				.findFirst();
		// 只要有一张发票有商品名称，则商品名称默认为这值
		if (invoiceItemBOWithGoodNameOP.isPresent()) {
			expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGootsName());
		} else {
			expenseEntryBO.setGoodName("");
		}
		// Sets drop repeated numbers and codes before they are joined with commas, and their order
		// is not fixed.
		Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
		Set<String> invoiceCodeList =
				groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());
		expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
		expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));


		expenseEntryBO.setTaxRate(groupKey.getTaxRate());
		BigDecimal taxAmount = groupedInvoiceItemEntryBOs.stream()
				.map(invoiceItem -> invoiceItem.getTaxAmount())
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

		// When non-deductible tax is not imported, only tax of offset items counts, and the rate
		// is cleared if that sum differs from the full sum or is zero. For example, offset tax 13
		// plus other tax 6 gives 19 versus 13, so the rate becomes 0 and the tax amount 13.
		if (!isImportNonDeductionTaxAmount()) {
			Stream<InvoiceItemEntryBO> entryBOStream;
			if (invoicesCredits) {
				entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getIsOffset());
			} else {
				entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
			}
			BigDecimal reComputTaxAmount = entryBOStream
					.map(invoiceItem -> invoiceItem.getTaxAmount())
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			if (taxAmount.compareTo(reComputTaxAmount) != 0
					|| reComputTaxAmount.compareTo(BigDecimal.ZERO) == 0
			) {
				expenseEntryBO.setTaxRate(BigDecimal.ZERO);
			}
			taxAmount = reComputTaxAmount;
		}

		expenseEntryBO.setTaxAmount(taxAmount);

		// Must follow setTaxAmount, because the offset amount is derived from it.
		setOffset(groupedInvoiceItemEntryBOs, expenseEntryBO);

		BigDecimal totalAmount = groupedInvoiceItemEntryBOs.stream()
				.map(invoiceItem -> invoiceItem.getTotalAmount())
				.reduce(BigDecimal::add)
				.orElse(BigDecimal.ZERO);
		expenseEntryBO.setTotalAmount(totalAmount);

		BigDecimal notIncludeTaxAmount;
		// Net amount is the total minus the possibly reduced tax, so in the example above a total
		// of 119 gives 106. Otherwise it is the items' own excluded-tax sum.
		if (!isImportNonDeductionTaxAmount()) {
			notIncludeTaxAmount = totalAmount.subtract(taxAmount);
		} else {
			notIncludeTaxAmount = groupedInvoiceItemEntryBOs.stream()
					.map(invoiceItem -> invoiceItem.getExcludedTaxAmount())
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
		}
		expenseEntryBO.setNotIncludeTaxAmount(notIncludeTaxAmount);

		expenseEntryBO.setInvoiceType(groupKey.getInvoiceType());
		// The entry's currency is taken from the first item's invoice.
		expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());

		return expenseEntryBO;
	}

	/**
	 * 设置费用明细是否冲销及冲销金额
	 */
	private void setOffset(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs, ExpenseEntryBO expenseEntryBO) {
		// Defaults to true so an entry without an expense item (null or 0 id) is not blocked by
		// the item check.
		Boolean isItemOffset = true;
		Boolean isInvoiceOffset;
		if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
			isInvoiceOffset = groupedInvoiceItemEntryBOs.stream()
					.anyMatch(invoiceItem -> invoiceItem.getIsOffset());
		} else {
			isInvoiceOffset = groupedInvoiceItemEntryBOs.stream()
					.anyMatch(invoiceItem -> invoiceItem.getInvoiceCloudOffset());
		}
		if (expenseEntryBO.getExpenseItemId() != null && expenseEntryBO.getExpenseItemId() != 0L) {
			ItemEnum item = groupedInvoiceItemEntryBOs.get(0).getItemEnum();
			// The first item's ItemEnum names both the entity to load and the boolean field to
			// read.
			DynamicObject expenseItem = BusinessDataServiceHelper.loadSingle(expenseEntryBO.getExpenseItemId(), item.getEntityName());
			isItemOffset = expenseItem.getBoolean(item.getOffsetName());
		}
		expenseEntryBO.setInvoiceIsOffset(isInvoiceOffset);
		boolean orgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
		expenseEntryBO.setIsOffset(isInvoiceOffset && isItemOffset && orgOffset);
		//冲销金额初始化
		if (expenseEntryBO.getIsOffset()) {
			expenseEntryBO.setOffsetAmount(expenseEntryBO.getTaxAmount());
		} else {
			expenseEntryBO.setOffsetAmount(BigDecimal.ZERO);
		}
		expenseEntryBO.setItemInOutAmount(expenseEntryBO.getTaxAmount().subtract(expenseEntryBO.getOffsetAmount()));
	}


	/**
	 * Key for pooling negative items. It adds the invoice serial number to the inherited fields,
	 * so items with different serial numbers are never pooled.
	 */
	static class NegtiveInvoiceItemKey extends GroupKey {
		private String serialNo;

		@Override
		public int hashCode() {
			// Hashes the same five fields that equals compares, so equal keys land in the same set
			// and map buckets.
			final int prime = 31;
			int result = 1;
			result = prime * result + (goodCode == null ? 0 : goodCode.hashCode());
			result = prime * result + (invoiceType == null ? 0 : invoiceType.hashCode());
			result = prime * result + (itemId == null ? 0 : itemId.hashCode());
			result = prime * result + (serialNo == null ? 0 : serialNo.hashCode());
			// 与 equals 中 compareTo 一致，忽略精度差异
			result = prime * result + (taxRate == null ? 0 : taxRate.stripTrailingZeros().hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires an exact class match, so a plain GroupKey never equals this key.
			if (getClass() != obj.getClass())
				return false;
			NegtiveInvoiceItemKey other = (NegtiveInvoiceItemKey) obj;
			if (goodCode == null) {
				if (other.goodCode != null)
					return false;
			} else if (!goodCode.equals(other.goodCode))
				return false;
			if (invoiceType == null) {
				if (other.invoiceType != null)
					return false;
			} else if (!invoiceType.equals(other.invoiceType))
				return false;
			if (itemId == null) {
				if (other.itemId != null)
					return false;
			} else if (!itemId.equals(other.itemId))
				return false;
			if (serialNo == null) {
				if (other.serialNo != null)
					return false;
			} else if (!serialNo.equals(other.serialNo))
				return false;
			// Rates are compared by value, so 0.13 and 0.130 form one key.
			if (taxRate == null) {
				if (other.taxRate != null)
					return false;
			} else if (taxRate.compareTo(other.taxRate) != 0)
				return false;
			return true;
		}

		public String getSerialNo() {
			return serialNo;
		}

		public void setSerialNo(String serialNo) {
			this.serialNo = serialNo;
		}
	}
}
