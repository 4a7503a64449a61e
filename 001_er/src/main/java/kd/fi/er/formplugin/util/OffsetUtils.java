/*
 * Keeps the deductibility of expense detail rows and the invoice entry rows of a reimbursement
 * form in step. When a detail's offset flag, tax or transfer-out value changes, its deductible tax
 * is recalculated. When the invoice-cloud deductible config is on, the matching invoice rows then
 * receive an offset flag, offset amount, transfer-out amount or reason. gainInvoiceCount finds the
 * invoice ids linked to one detail row and its split parent, using thread-cached mapping maps or
 * the form's link entries, and merges ids found in a parent page's model. The itemIsOne2One,
 * itemIsN2One and itemIsOne2N checks classify how details and invoices are linked. That class
 * decides whether an invoice row copies summed detail values or recomputes from its own item tax.
 */
package kd.fi.er.formplugin.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 发票联动拟抵扣服务
 */
public class OffsetUtils {

	/**
	 * Shared logger; most methods log the amounts they compute at info level so linkage results
	 * can be traced.
	 */
	private static final Log log = LogFactory.getLog(OffsetUtils.class);


	/**
	 * 日常费用单 出差费用单获取发票联动拟抵扣信息（各个明细行之间可能有相同发票）
	 * @param dataEntity
	 * @param expenseItemRowIndex
	 */
	public static boolean isInvoiceOffsetForDailyReimBill(DynamicObject dataEntity,int expenseItemRowIndex) {
		// 费用明细id
		Long expenseEntryId = (Long) dataEntity.getDynamicObjectCollection("expenseentryentity").get(expenseItemRowIndex).getPkValue();
		//能使用的所有发票id
		Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSet(dataEntity, expenseEntryId);
		// Only invoices linked to this detail are checked, and all of them must have
		// offset_invoice set. If none of the linked ids matches an invoice row, allMatch on the
		// empty stream returns true, so a detail with no invoices counts as deductible. The row
		// index must lie inside expenseentryentity, or the earlier get throws.
		return dataEntity.getDynamicObjectCollection("invoiceentry").stream()
				.filter(invoiceEntry -> invoiceHeadIds.contains(invoiceEntry.getPkValue()))
				// 所有发票都拟抵扣才能让明细可抵扣
				.allMatch(invoiceEntry -> invoiceEntry.getBoolean("offset_invoice"));
	}
	/**
	 * 差旅费用单与对公费用单获取发票联动拟抵扣信息（各个明细行之间可能有相同发票）
	 * @param valueSet
	 * @param dataEntity
	 * @param model
	 * @param view
	 */
	public static void setInvoiceOffset(ChangeData[] valueSet ,DynamicObject dataEntity, IDataModel model, IFormView view){
		// Only the first change in the array is read, and its new value is unboxed, so it must be
		// a non-null Boolean.
		boolean offsetNewValue = (Boolean)valueSet[0].getNewValue();
		int index = valueSet[0].getRowIndex();
		int parentIndex = valueSet[0].getParentRowIndex();
		// 发票总数
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, index,parentIndex, model, view);
		// The set is used only for its size here. With zero linked invoices, invoiceOffset keeps
		// its default of true and the detail flag alone decides.
		int invoicCount = invoiceHeadIds.size();
		//默认拟抵扣
		boolean invoiceOffset = true;
		// Unlike the daily-bill check above, this uses anyMatch. Example: a detail linked to
		// invoices A and B where only B has offset_invoice set still yields true here.
		if(invoicCount > 0){
			// 费用明细行有关联的发票，重新计算拟抵扣
			invoiceOffset = isInvoiceOffsetForBill(dataEntity,index,parentIndex,model,view);
		}
		// 开启联动拟抵扣金额至发票时以明细可抵扣为准
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		// With the linkage config on, the invoice side is ignored. The condition below then
		// reduces to offsetNewValue alone.
		invoiceOffset = invoiceCloudDeductible ? offsetNewValue : invoiceOffset;
		// The head company must be filled in; its value is cast to DynamicObject and its pk read
		// without a null check.
		boolean amountToDeductibletax = SystemParamterUtil.isAmountToDeductibletax((Long) ((DynamicObject) model.getValue("company")).getPkValue());
		BigDecimal deductibletax = BigDecimal.ZERO;
		// Example: offset on, invoices deductible and the company parameter on gives deductibletax
		// = approvetax (say 10.00). With the parameter off it is taxamount (say 13.00). If either
		// flag is false the value stays zero.
		if(offsetNewValue && invoiceOffset) {
			if(amountToDeductibletax){
				deductibletax = (BigDecimal)model.getValue("approvetax",index,parentIndex);
			}else{
				deductibletax = (BigDecimal) model.getValue("taxamount",index,parentIndex);
			}
		}
		// Always written, so switching offset off resets the detail's deductible tax to zero.
		model.setValue("deductibletax", deductibletax,index,parentIndex);
		log.info("差旅/费用明细可抵扣修改联动发票抵扣，offsetNewValue： "+offsetNewValue+"， 抵扣税额 deductibletax："+model.getValue("deductibletax", index));

	}
	/**
	 * 其他支出明细（单张发票）联动发票的拟抵扣
	 * @param offSet
	 * @param dataEntity
	 * @param rowIndex
	 * @param parentIndex
	 * @param model
	 * @param view
	 */
	public static void setInvoiceOffset(boolean offSet ,DynamicObject dataEntity,int rowIndex,int parentIndex, IDataModel model, IFormView view){
		// Same decision as the ChangeData overload, but the flag is passed in directly and invoice
		// rows are updated afterwards.
		boolean offsetNewValue = offSet;
		// 发票总数
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, rowIndex,parentIndex, model, view);
		int invoiceCount = invoiceHeadIds.size();
		boolean invoiceOffset = true;
		if(invoiceCount > 0){
			// 费用明细行有关联的发票，重新计算拟抵扣
			invoiceOffset = isInvoiceOffsetForBill(dataEntity,rowIndex,parentIndex,model,view);
		}
		// 开启联动拟抵扣金额至发票时以明细可抵扣为准
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		if(invoiceCloudDeductible){
			invoiceOffset = offsetNewValue;
		}
		boolean amountToDeductibletax = SystemParamterUtil.isAmountToDeductibletax((Long) ((DynamicObject) model.getValue("company")).getPkValue());
		BigDecimal deductibletax = BigDecimal.ZERO;
		if(offsetNewValue && invoiceOffset) {
			if(amountToDeductibletax){
				deductibletax = (BigDecimal)model.getValue("approvetax",rowIndex,parentIndex);
			}else{
				deductibletax = (BigDecimal) model.getValue("taxamount",rowIndex,parentIndex);
			}
		}
		// The detail's deductibletax must be written before the invoice linkage below. In the
		// one-to-one and many-to-one cases, changeInvoiceOffsetForReimBill reads the detail rows'
		// deductibletax to fill the invoice offset amount.
		model.setValue("deductibletax", deductibletax,rowIndex,parentIndex);
		// 联动拟抵扣金额至发票开关 关闭的情况 不执行
		if(invoiceCloudDeductible) {
			// Pushes the new flag onto every invoice row linked to this detail, choosing the rule
			// by how details and invoices are mapped.
			changeInvoiceOffsetForReimBill(dataEntity,rowIndex,parentIndex,offsetNewValue,model,view);
		}
	}
	/**
	 *  修改抵扣税额或抵扣时，
	 * 		更新差旅费用的抵扣税额和费用支出的抵扣税额
	 * 		offset = true，deductibletax= taxAmount, taxAmount != deductibletax
	 * @param view
	 * @param index
	 * @param parentIndex
	 */
	public static void updateDeductibleTax(IFormView view,int index,int parentIndex,boolean taxAmountChange){
		// Returns without change on forms that lack any of offset, approvetax or deductibletax, so
		// it can be called from bill types without these fields.
		IDataModel model = view.getModel();
		if(model.getProperty("offset") == null || model.getProperty("approvetax") == null
				|| model.getProperty("deductibletax") == null) {
			return;
		}
		// The flag is unboxed in the next check, so the row must hold a non-null offset value.
		Boolean offset = (Boolean) model.getValue("offset",index,parentIndex);
		BigDecimal deductibletax = BigDecimal.ZERO;
		if(offset) {
			boolean amountToDeductibletax = SystemParamterUtil.isAmountToDeductibletax((Long) ((DynamicObject) model.getValue("company")).getPkValue());
			BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount",index,parentIndex);
			// Example with taxamount 13: a tax change always gives 13. Otherwise, with the company
			// parameter on, approvetax is used but capped at the tax amount, so approvetax 15
			// gives 13 and approvetax 10 gives 10. With the parameter off the result is 13.
			if(taxAmountChange){
				deductibletax = taxAmount;
			}else if(amountToDeductibletax){
				deductibletax = (BigDecimal) model.getValue("approvetax", index, parentIndex);
				if(deductibletax.compareTo(taxAmount) > 0){
					deductibletax = taxAmount;
				}
			}else{
				deductibletax = taxAmount;
			}
		}
		log.info("updateDeductibleTax deductibletax："+deductibletax +" taxAmountChange："+taxAmountChange);
		// When offset is off the row's deductible tax is set to zero.
		model.setValue("deductibletax",deductibletax,index,parentIndex);
	}
	/**
	 * 差旅与日常明细中，更新抵扣行的转出进项税额
	 * @param value
	 * @param model
	 * @param view
	 */
	@Deprecated
	public static void updateOutAmount(ChangeData value, IDataModel model, IFormView view){
		// The branch is chosen by the bill's entity type: travel bills have tripentry with nested
		// entryentity rows, other bills have expenseentryentity. If neither exists, outAmount
		// stays zero and is still written.
		DynamicObject dataEntity = model.getDataEntity(true);
		int index = value.getRowIndex();
		int parentIndex = value.getParentRowIndex();
		// Value "1" (case-insensitive) means transfer-out = taxamount − deductibletax. Any other
		// value, including an absent one, uses approvetax − deductibletax.
		String transferOutTaxFormula = ErStdConfig.get("transferouttax.formula");
		BigDecimal outAmount = BigDecimal.ZERO;
		// 计算是否转出？金额是否与行上原有金额一致？
		if (model.getDataEntity(true).getDynamicObjectType().getProperty("tripentry") != null) {
			DynamicObject mainItem = dataEntity.getDynamicObjectCollection("tripentry").get(parentIndex);
			DynamicObject item = mainItem.getDynamicObjectCollection("entryentity").get(index);
			boolean offset = item.getBoolean("offset");
			BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
			BigDecimal taxAmount = item.getBigDecimal("taxamount");
			BigDecimal approveTax = item.getBigDecimal("approvetax");
			// 明细页面修改抵扣金额大于税额，自动计算转出金额为0后，抵扣金额自动填充为税额
			log.info("明细抵扣税额联动转出金额，抵扣金额大于税额时自动填充为税额。 offsetAmount： "+offsetAmount+"， taxAmount:"+taxAmount );
			// The absolute deductible amount is compared, so a large negative value also triggers
			// the clamp. Example: taxamount 13 and deductibletax −20 give abs 20 > 13, so
			// deductibletax becomes 13 when offset is on and transfer-out stays zero. The write
			// sits inside beginInit/endInit and the field is refreshed explicitly with updateView.
			if (offsetAmount.abs().compareTo(taxAmount) > 0) {
				model.beginInit();
				if (offset) {
					model.setValue("deductibletax", taxAmount, index, parentIndex);
				}
				model.endInit();
				log.info("update view deductibletax, index {}， parentIndex {}", index, parentIndex);
				view.updateView("deductibletax", index, parentIndex);
			} else {
				if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
					outAmount = taxAmount.subtract(offsetAmount);
				} else {
					outAmount = approveTax.subtract(offsetAmount);
				}
			}
			// A negative transfer-out is floored at zero. Example: approvetax 10, deductibletax 12
			// and a formula other than "1" give −2, which becomes 0.
			if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
				outAmount = BigDecimal.ZERO;
			}
		} else if (model.getDataEntity(true).getDynamicObjectType().getProperty("expenseentryentity") != null) {
			DynamicObject item = dataEntity.getDynamicObjectCollection("expenseentryentity")
					.get(index);
			boolean offset = item.getBoolean("offset");
			BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
			BigDecimal taxAmount = item.getBigDecimal("taxamount");
			BigDecimal approveTax = item.getBigDecimal("approvetax");
			// 明细页面修改抵扣金额大于税额，自动计算转出金额为0后，抵扣金额自动填充为税额
			log.info("明细抵扣税额联动转出金额，抵扣金额大于税额时自动填充为税额。 offsetAmount： "+offsetAmount+"， taxAmount:"+taxAmount );
			if (offsetAmount.abs().compareTo(taxAmount) > 0) {
				model.beginInit();
				if (offset) {
					// Non-travel detail rows are single level, so only the row index is passed.
					model.setValue("deductibletax", taxAmount, index);
				}
				model.endInit();
				view.updateView("deductibletax", index);
			} else {
				if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
					outAmount = taxAmount.subtract(offsetAmount);
				} else {
					outAmount = approveTax.subtract(offsetAmount);
				}
			}
			if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
				outAmount = BigDecimal.ZERO;
			}
		}
		// Written with parentIndex in both branches, after any clamping of deductibletax above.
		model.setValue("iteminoutamount", outAmount, index, parentIndex);
	}

	@Deprecated
	public static void updateOutAmount(IDataModel model, IFormView view,int index,int parentIndex){
		// Same computation as the ChangeData overload, with row and parent indices passed in; only
		// the log text differs.
		DynamicObject dataEntity = model.getDataEntity(true);
		String transferOutTaxFormula = ErStdConfig.get("transferouttax.formula");
		BigDecimal outAmount = BigDecimal.ZERO;
		// 计算是否转出？金额是否与行上原有金额一致？
		if (model.getDataEntity(true).getDynamicObjectType().getProperty("tripentry") != null) {
			DynamicObject mainItem = dataEntity.getDynamicObjectCollection("tripentry").get(parentIndex);
			DynamicObject item = mainItem.getDynamicObjectCollection("entryentity").get(index);
			boolean offset = item.getBoolean("offset");
			BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
			BigDecimal taxAmount = item.getBigDecimal("taxamount");
			BigDecimal approveTax = item.getBigDecimal("approvetax");
			log.info("差旅明细可抵扣修改联动联动发票可抵扣-联动更新进项转出金额，offsetAmount: "+offsetAmount+"， taxAmount: "+taxAmount);
			if (offsetAmount.abs().compareTo(taxAmount) > 0) {
				model.beginInit();
				if (offset) {
					model.setValue("deductibletax", taxAmount, index, parentIndex);
				}
				model.endInit();
				log.info("update view deductibletax, index {}， parentIndex {}", index, parentIndex);
				view.updateView("deductibletax", index, parentIndex);
			} else {
				if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
					outAmount = taxAmount.subtract(offsetAmount);
				} else {
					outAmount = approveTax.subtract(offsetAmount);
				}
			}
			if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
				outAmount = BigDecimal.ZERO;
			}
		} else if (model.getDataEntity(true).getDynamicObjectType().getProperty("expenseentryentity") != null) {
			DynamicObject item = dataEntity.getDynamicObjectCollection("expenseentryentity")
					.get(index);
			boolean offset = item.getBoolean("offset");
			BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
			BigDecimal taxAmount = item.getBigDecimal("taxamount");
			BigDecimal approveTax = item.getBigDecimal("approvetax");
			log.info("费用明细可抵扣修改联动联动发票可抵扣-联动更新进项转出金额，offsetAmount: "+offsetAmount+"， taxAmount: "+taxAmount);
			if (offsetAmount.abs().compareTo(taxAmount) > 0) {
				model.beginInit();
				if (offset) {
					model.setValue("deductibletax", taxAmount, index);
				}
				model.endInit();
				view.updateView("deductibletax", index);
			} else {
				if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
					outAmount = taxAmount.subtract(offsetAmount);
				} else {
					outAmount = approveTax.subtract(offsetAmount);
				}
			}
			if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
				outAmount = BigDecimal.ZERO;
			}
		}
		model.setValue("iteminoutamount", outAmount, index, parentIndex);
	}

	@Deprecated
	public static void updateInvoiceOffsetAmount(
			int expenseItemRowIndex, int parentIndex,
			boolean offset, BigDecimal deductibleTax, IFormView view) {
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		// Nothing is linked to invoices unless the invoice-cloud deductible config is on.
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		if(!invoiceCloudDeductible) {
			return;
		}
		// （费用明细与抵扣行映射，一对一）关联的发票id （从发票分录的明细关联信息中获取）
		Long pkValue = gainExpenseEntryId(dataEntity, expenseItemRowIndex, parentIndex, model);
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model,view);
		log.info("pkValue"+pkValue+": "+invoiceHeadIds);
		// The amount is copied only when the detail is linked to exactly one invoice; with several
		// invoices there is no single row to take the whole amount.
		if (invoiceHeadIds.size() != 1) {
			log.info(pkValue + " 明细关联的发票行 != 1   ,不更新");
			return;
		}else{
			Long invoiceHeadId = invoiceHeadIds.stream().findFirst().get();
			// 单张发票对应明细
			Set<Long> itemIds = InvoiceUtils.autoMapItemMappingInfo(dataEntity).get(invoiceHeadId);
			if (itemIds == null) {
				itemIds = InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity).get(invoiceHeadId);
			} else {
				itemIds.remove(0L); // 防止匹配
				Set<Long> itemOtherIds = InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity).get(invoiceHeadId);
				if (itemOtherIds != null) {
					itemIds.addAll(itemOtherIds);
				}
			}
			// Only an invoice that maps to exactly one detail receives the detail's deductible
			// tax. A null or larger set leaves the invoice rows untouched.
			if (itemIds != null && itemIds.size() == 1) {
				// 是否为一对一
				boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);
				DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
				for (int i = 0; i < invoiceEntry.size(); i++) {
					Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
					if (invoiceHeadIds.contains(invoiceObjID)) {
						model.setValue("islinkagedetail", isOne2One, i);
						model.setValue("offsetamount", deductibleTax, i);
						// Every invoice row whose pk equals the linked id gets the amount and the
						// linkage flag.
						log.info("费用抵扣税额联动发票抵扣税额，第 "+i+" 行 deductibleTax："+deductibleTax+" invoiceOffsetAmount: "+model.getValue("offsetamount",i));
					}
				}
				// The head total is recomputed after the rows change, so it matches the sum of the
				// offsetamount values.
				setHeadSumOffsetAmount(model);
			} else {
				log.info("明细行<1不更新");
			}
		}

	}

	/**
	 * 加载费用时设置默认发票可抵扣
	 * @param view
	 * @param model
	 */
	public static void updateInvoiceOffsetBeforeOpe(IFormView view,IDataModel model) {
		//日常费用单可抵扣开关
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		// With the linkage config off, invoice rows keep their loaded offset values.
		if(!invoiceCloudDeductible) {
			return;
		}
		DynamicObject  dataEntity = model.getDataEntity(true);
		// The property collection is passed on so each helper can check whether the bill type has
		// its entry before reading it.
		DataEntityPropertyCollection propertyColl = dataEntity.getDynamicObjectType().getProperties();
		// 1. 费用明细与拟抵扣情况匹配
		Map<Long,Boolean> expenseItemOffsetMap = tripOrDailyExpenseItemOffset(dataEntity,propertyColl);
		// 2. 费用明细与发票的对应关系
		Map<Long,Set<Long>> expenseItemInvoiceMap = expenseItemMapInvoice(dataEntity,propertyColl);
		// 3. 获取发票id与发票分录行的对应关系
		Map<Long,Integer> invocieIndexMap = invoiceIdAndIndex(dataEntity,propertyColl);
		//4. 根据满足条件修改
		updateInvoiceEntry(view,model, expenseItemOffsetMap, expenseItemInvoiceMap, invocieIndexMap);
		//5. 刷新html 抵扣金额总和
		setHeadSumOffsetAmount(model);
	}

	/**
	 * For each detail in expenseItemInvoiceMap, its offset flag is copied onto each linked invoice
	 * row, but only when itemIsOne2One holds for that detail's invoice set. Details absent from
	 * expenseItemOffsetMap and invoice ids without a row index are skipped. Example: a detail
	 * linked to two invoices is not one-to-one, so neither invoice row changes. islinkagedetail is
	 * therefore written as true only.
	 */
	public static void updateInvoiceEntry(IFormView view,IDataModel model, Map<Long, Boolean> expenseItemOffsetMap,
										  Map<Long, Set<Long>> expenseItemInvoiceMap, Map<Long, Integer> invocieIndexMap) {
		for(Map.Entry<Long,Set<Long>> entry:  expenseItemInvoiceMap.entrySet() ) {
			Long itemId = entry.getKey();
			Set<Long> invoiceSet = entry.getValue();
			// 有且仅有一张发票，有且仅有一个费用明细
			boolean isOne2One = itemIsOne2One(view,model, invoiceSet);
			Boolean itemOffset = expenseItemOffsetMap.get(itemId);
			if(itemOffset != null) {
				for(Long invoiceId: invoiceSet) {
					Integer invoiceIndex = invocieIndexMap.get(invoiceId);
					if(invoiceIndex != null && isOne2One) {
						model.setValue("islinkagedetail", isOne2One, invoiceIndex);
						model.setValue("offset_invoice", itemOffset, invoiceIndex);
					}
				}
			}
		}
	}

	/**
	 * 获取发票分录行 与key是发票id何分录下标的对应关系
	 * @param propertyColl
	 * @return
	 */
	public static Map<Long,Integer> invoiceIdAndIndex(DynamicObject dataEntity,DataEntityPropertyCollection propertyColl){
		// Maps each invoice entry pk to its row position. The map is empty when the bill type has
		// no invoiceentry, and a repeated pk keeps the last index.
		Map<Long,Integer> itemIdOfinvoiceId = Maps.newHashMap();
		if(propertyColl.get("invoiceentry") != null) {
			DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
			for (int index = 0;index<invoiceEntry.size();index++){
				DynamicObject invoiceItem = invoiceEntry.get(index);
				// 获取发票id
				itemIdOfinvoiceId.put((Long)invoiceItem.getPkValue(),index);
			}
		}
		return itemIdOfinvoiceId;
	}

	/**
	 * Groups invoiceitementry rows by itementryid into sets of invoiceheadentryid. Several item
	 * rows of one invoice collapse into one id in the set, and bill types without the entry give
	 * an empty map.
	 */
	public static Map<Long,Set<Long>> expenseItemMapInvoice(DynamicObject dataEntity,DataEntityPropertyCollection propertyColl){
		Map<Long,Set<Long>> itemIdOfinvoiceId = Maps.newHashMap();
		if(propertyColl.get("invoiceitementry") != null) {
			DynamicObjectCollection invoiceItemEntry = dataEntity.getDynamicObjectCollection("invoiceitementry");
			invoiceItemEntry.stream().forEach( item  ->{
				Long itemId = item.getLong("itementryid");
				Long invoiceId  = item.getLong("invoiceheadentryid");
				Set<Long> invocieIdSet = itemIdOfinvoiceId.get(itemId);
				if(invocieIdSet == null) {
					invocieIdSet = Sets.newHashSet();
					itemIdOfinvoiceId.put(itemId, invocieIdSet);
				}
				invocieIdSet.add(invoiceId);
			});
		}
		return itemIdOfinvoiceId;
	}

	/**
	 * Travel detail rows of all trips are flattened into one map keyed by detail pk. The else-if
	 * means a type with tripentry never reads expenseentryentity.
	 */
	public static Map<Long,Boolean> tripOrDailyExpenseItemOffset(DynamicObject dataEntity,DataEntityPropertyCollection propertyColl){
		Map<Long,Boolean> entryIDOfOffsetMap  = Maps.newHashMap();
		// 1. 获取开关信息
		if(propertyColl.get("tripentry") != null) {
			DynamicObjectCollection tripEntryColl = dataEntity.getDynamicObjectCollection("tripentry");
			for(DynamicObject tripEntry : tripEntryColl){
				// 获取明细
				DynamicObjectCollection entryEntityColl = tripEntry.getDynamicObjectCollection("entryentity");
				entryEntityColl.stream().forEach(item->{
					entryIDOfOffsetMap.put((Long)item.getPkValue(), item.getBoolean("offset"));// 获取明细行
				});
			}
		}else if(propertyColl.get("expenseentryentity") != null) {
			DynamicObjectCollection expenseEntryColl = dataEntity.getDynamicObjectCollection("expenseentryentity");
			expenseEntryColl.stream().forEach(item->{
				entryIDOfOffsetMap.put((Long)item.getPkValue(), item.getBoolean("offset"));// 获取明细行
			});
		}
		return entryIDOfOffsetMap;
	}


	/**
	 * 修改可抵扣后设置发票抵扣金额
	 * @param valueSet
	 * @param rowIndex
	 * @param model
	 */
	public static void updateInvoiceEntry(ChangeData[] valueSet , int rowIndex,IDataModel model){
		// rowIndex here is an invoice entry row, not a detail row. Example: turning offset on for
		// an invoice whose taxamount_invoice is 6.00 sets offsetamount 6.00; turning it off sets
		// 0.
		DynamicObject dataEntity = model.getDataEntity(true);
		boolean offsetNewValue  = (Boolean)valueSet[0].getNewValue();
		BigDecimal offsetAmount = BigDecimal.ZERO;
		if(offsetNewValue){
			offsetAmount = dataEntity.getDynamicObjectCollection("invoiceentry").get(rowIndex).getBigDecimal("taxamount_invoice");
		}
		model.setValue("offsetamount", offsetAmount, rowIndex );
	}

	/**
	 * 单张发票下，查询发票是否本次拟抵扣
	 * @param dataEntity
	 * @param expenseItemRowIndex
	 * @param parentIndex
	 * @param model
	 * @param view
	 * @return
	 */
	public static boolean isInvoiceOffsetForBill(DynamicObject dataEntity,int expenseItemRowIndex,int parentIndex, IDataModel model, IFormView view) {
		// 发票id
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model,view);
		// anyMatch means a single deductible linked invoice is enough. With no linked invoices it
		// returns false, which is why callers only use it when the count is above zero.
		return dataEntity.getDynamicObjectCollection("invoiceentry").stream()
				.filter(invoiceEntry -> invoiceHeadIds.contains(invoiceEntry.getPkValue()))
				.anyMatch(invoiceEntry-> invoiceEntry.getBoolean("offset_invoice"));
	}
	/**
	 * 日常与差旅是否联动发票拟抵扣
	 * @param dataEntity
	 * @param expenseItemRowIndex
	 * @param parentIndex
	 * @param offset
	 * @param model
	 * @param view
	 */
	public static void changeInvoiceOffsetForReimBill(DynamicObject dataEntity, int expenseItemRowIndex,int parentIndex, boolean offset, IDataModel model, IFormView view){
		// 发票id
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);
		// A detail with no linked invoices leaves every invoice row unchanged.
		if (invoiceHeadIds.size() < 1) {
			log.info("当前费用明细关联发票行<1不更新");
			return;
		}
		String entityId = view.getModel().getDataEntityType().getName();
		// The bill type is used below to choose the travel or expense entry when summing detail
		// values.
		BillExpenseInfoFildKeyType type = ErEntityTypeUtils.getBillType(entityId);
		// 是否为一对一
		boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);
		boolean isN2One = false;
		boolean isOne2N = false;
		if (!isOne2One) {
			// 是否为多对一
			 isN2One = itemIsN2One(view, model, invoiceHeadIds);
			if (!isN2One) {
				// 是否为一对多
				isOne2N = itemIsOne2N(view, model, invoiceHeadIds);
			}
		}
		// 遍历发票分录，更新当前明细关联发票的拟抵扣信息
		int invoiceDownCount = model.getEntryRowCount("invoiceentry");
		for (int i = 0; i < invoiceDownCount; i++) {
			Long invoiceObjID = (Long) ((DynamicObjectCollection) model.getValue("invoiceentry")).get(i).getPkValue();
			// 当前明细关联的发票行
			if (invoiceHeadIds.contains(invoiceObjID)) {
				// 当前发票是否拟抵扣
				boolean invoiceOffset = isInvoiceOffset(dataEntity, invoiceObjID);
				// Written on every linked row, so rows linked in any mapping other than one-to-one
				// are marked false.
				model.setValue("islinkagedetail", isOne2One, i);
				if(isOne2One || isN2One){
					// 明细与抵扣行的关系是1对1， 与动态单据映射关系一致 获取
					Long invoiceHeadId = invoiceHeadIds.stream().findFirst().get();
					Set<Long> itemIds = InvoiceUtils.getInvoiceMappingItemRelation(view, model).get(invoiceHeadId);
					Map<String, Object> valueMap = getExpenseItemsOffsetInfoMap(model, itemIds, type);
					if(!MapUtils.isEmpty(valueMap)) {
						model.setValue("offset_invoice", valueMap.get("offset"), i);
						model.setValue("offsetamount", valueMap.get("deductibletax"), i);
						model.setValue("inoutamount", valueMap.get("iteminoutamount"), i);
					}
				}else{
					if (isOne2N) {
						// 明细与抵扣行的关系是1对多
						boolean offsetValue = offset && invoiceOffset;
						BigDecimal offsetAmount = offsetValue ? invoiceOffsetAmount(dataEntity, invoiceObjID) : BigDecimal.ZERO;
						model.setValue("offset_invoice", offsetValue, i);
						model.setValue("offsetamount", offsetAmount, i);
					} else {
						// 明细与抵扣行的关系是多对多
						boolean offsetValue = false;
						// Many-to-many: switching the detail on behaves like the one-to-many case.
						// Switching it off keeps the invoice deductible if any other detail mapped
						// to it still has offset on. Example: details 1 and 2 share an invoice,
						// detail 1 is turned off and detail 2 is still on, so the invoice stays
						// deductible.
						if(offset) {
							offsetValue = offset && invoiceOffset;
						} else {
							boolean existItemOffset = isExistItemOffset(dataEntity, getInvoiceItems(model, invoiceObjID),model,view);
							offsetValue = existItemOffset && invoiceOffset;
						}
						// 设置可抵扣
						BigDecimal offsetAmount = offsetValue ? invoiceOffsetAmount(dataEntity, invoiceObjID) : BigDecimal.ZERO;
						model.setValue("offset_invoice", offsetValue, i);
						model.setValue("offsetamount", offsetAmount, i);
					}
				}

			}
		}
	}
	// 某张发票是否拟抵扣
	private static boolean isInvoiceOffset(DynamicObject bill,Long invoiceHeadId){
		// Only item rows of the given invoice are passed to InvoiceOffsetUtils, which decides from
		// them whether the invoice is deductible.
		return InvoiceOffsetUtils.getInvoiceOffset(bill.getDynamicObjectCollection("invoiceitementry").stream()
				.filter(v -> Objects.equals(invoiceHeadId, v.getLong("invoiceheadentryid"))));
	}

	/**
	 * 获取明细行
	 * 某些明细是否该拟抵扣
	 * @return
	 */
	public static boolean isExistItemOffset(DynamicObject bill, Set<Long> itemIds,IDataModel model,IFormView view){
		// On travel bills only the currently focused trip row is searched, so details with offset
		// on in other trips do not count.
		DynamicProperty tripEntries = bill.getDynamicObjectType().getProperty("tripentry");
		Stream<DynamicObject> stream;
		if(tripEntries != null){
			int curTrip = model.getEntryCurrentRowIndex("tripentry");
			DynamicObject tripEntry = bill.getDynamicObjectCollection("tripentry").get(curTrip);
			stream = tripEntry.getDynamicObjectCollection("entryentity").stream()
					.filter(v -> itemIds.contains(v.getPkValue()));
		}else{
			stream = bill.getDynamicObjectCollection("expenseentryentity").stream()
					.filter(v -> itemIds.contains(v.getPkValue()));
		}
		return stream.anyMatch(v -> v.getBoolean("offset"));
	}
	/**
	 * Same check reading entries through the data model. The focused trip index still comes from
	 * the second model argument.
	 */
	public static boolean isExistItemOffset(IDataModel dataModel, Set<Long> itemIds,IDataModel model,IFormView view){
		DynamicProperty tripEntries = dataModel.getDataEntity().getDynamicObjectType().getProperty("tripentry");
		Stream<DynamicObject> stream;
		if(tripEntries != null){
			int curTrip = model.getEntryCurrentRowIndex("tripentry");
			DynamicObject tripEntry = dataModel.getEntryEntity("tripentry").get(curTrip);
			stream = tripEntry.getDynamicObjectCollection("entryentity").stream()
					.filter(v -> itemIds.contains(v.getPkValue()));
		}else{
			stream = dataModel.getEntryEntity("expenseentryentity").stream()
					.filter(v -> itemIds.contains(v.getPkValue()));
		}
		return stream.anyMatch(v -> v.getBoolean("offset"));
	}

	/**
	 * 获取当前明细关联的发票id
	 * （支持父子明细）
	 * @return
	 */
	public static Set<Long> gainInvoiceCount(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model, IFormView view) {
		// The parent page is looked up by the show parameter's parent page id. pModel stays null
		// when there is none, and the merge step at the end is then skipped.
		IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		IDataModel pModel = null;
		if (parentView != null) {
			pModel = parentView.getModel();
		}
		Set<Long> expenseIdSet = new HashSet<>();
		//  费用明细行id
		Long expenseEntryId = gainExpenseEntryId(dataEntity, expenseItemRowIndex, parentIndex, model);
		// 是否自动匹配或者手工匹配
		Boolean autoInvoice = true;
		if (model.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) model.getValue("automapinvoice");
		} else if (pModel != null && pModel.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) pModel.getValue("automapinvoice");
		}
		// splitline holds the source detail id as text for a split row. Example: row pk 101 with
		// splitline "100" searches ids {101, 100}, so invoices linked to the source row also
		// count. A non-numeric value would make parseLong throw.
		String parentId = (String) model.getValue("splitline", expenseItemRowIndex, parentIndex);
		expenseIdSet.add(expenseEntryId);
		if (StringUtils.isNotEmpty(parentId)) {
			expenseIdSet.add(Long.parseLong(parentId));
		}
		Set<Long> invoiceHeadIds = new HashSet<>();
		// Mapping maps placed in ThreadCache take priority. Only when a map is absent or empty is
		// the entry scanned directly.
		if (autoInvoice) {
			// 关联自动匹配的发票id
			Map<Long, Set<Long>> autoMapInvoiceMappingInfo = (Map<Long, Set<Long>>) ThreadCache.get("autoMapInvoiceMappingInfo");
			if (autoMapInvoiceMappingInfo != null && !autoMapInvoiceMappingInfo.isEmpty()) {
				for (Long id : expenseIdSet) {
					Set<Long> ids = autoMapInvoiceMappingInfo.get(id);
					if (CollectionUtils.isNotEmpty(ids)) {
						invoiceHeadIds.addAll(ids);
					}
				}
			} else {
				invoiceHeadIds = model.getEntryEntity("invoiceitementry").stream()
						.filter(invoiceItemEntry -> expenseIdSet.contains(invoiceItemEntry.getLong("itementryid")))
						.map(invoiceItemEntry -> invoiceItemEntry.getLong("invoiceheadentryid"))
						.collect(Collectors.toSet());
			}
		} else {
			// 关联非自动匹配的发票id
			Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo = (Map<Long, Set<Long>>) ThreadCache.get("nonAutoMapInvoiceMappingInfo");
			if (nonAutoMapInvoiceMappingInfo != null && !nonAutoMapInvoiceMappingInfo.isEmpty()) {
				for (Long id : expenseIdSet) {
					Set<Long> ids = nonAutoMapInvoiceMappingInfo.get(id);
					if (CollectionUtils.isNotEmpty(ids)) {
						invoiceHeadIds.addAll(ids);
					}
				}
			} else {
				// In this fallback only the row's own detail id is matched through
				// invoiceandexpense, not the split parent id.
				Set<Long> invoiceHeadIdsForInvoiceAndExpense = gainInvoiceCountForInvoiceandExpense(dataEntity, expenseItemRowIndex, parentIndex, model);
				for (Long invoiceHeadId : invoiceHeadIdsForInvoiceAndExpense) {
					invoiceHeadIds.add(invoiceHeadId);
				}
			}
		}
		// 合并父页面单据中关联的发票id
		if (pModel != null) {
			IDataEntityProperty tripEntry = pModel.getProperty("tripentry");
			IDataEntityProperty invoiceEntryProp = pModel.getProperty("invoiceitementry");
			if (invoiceEntryProp != null) {
				// Travel bills use the same row index. Other bills take the index from the custom
				// parameter "index", and without it the parent merge is skipped.
				Integer index = tripEntry != null ? Integer.valueOf(expenseItemRowIndex) : (Integer) view.getFormShowParameter().getCustomParam("index");
				if (index != null) {
					if (autoInvoice) {
						// 关联自动匹配的发票id
						Set<Long> pInvoiceHeadIds = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceitementry")
								.stream()
								.filter(invoiceItemEntry -> expenseIdSet.contains(invoiceItemEntry.getLong("itementryid")))
								.map(invoiceItemEntry -> invoiceItemEntry.getLong("invoiceheadentryid"))
								.collect(Collectors.toSet());
						if (pInvoiceHeadIds != null && !pInvoiceHeadIds.isEmpty()) {
							invoiceHeadIds.addAll(pInvoiceHeadIds);
						}
					} else {
						// 关联非自动匹配的发票id
						Set<Long> pInvoiceHeadIdsForInvoiceAndExpense = gainInvoiceCountForInvoiceandExpense(pModel.getDataEntity(true), index, parentIndex, pModel);
						if (pInvoiceHeadIdsForInvoiceAndExpense != null && !pInvoiceHeadIdsForInvoiceAndExpense.isEmpty()) {
							invoiceHeadIds.addAll(pInvoiceHeadIdsForInvoiceAndExpense);
						}
					}
				}
			}
		}
		// The returned set may mix ids from this page and the parent page, and is empty when
		// nothing matches.
		return invoiceHeadIds;
	}

	/**
	 * 非自动匹配情况获取明细关联的发票id
	 * @return
	 */
	public static Set<Long> gainInvoiceCountForInvoiceandExpense(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model) {
		// A detail id that cannot be resolved, such as an out-of-range travel row, gives an empty
		// set.
		Long expenseEntryId = gainExpenseEntryId(dataEntity, expenseItemRowIndex, parentIndex, model);
		if (expenseEntryId == null) {
			return Collections.emptySet();
		}
		return model.getEntryEntity("invoiceandexpense").stream()
				.filter(invoiceItemEntry -> Objects.equals(expenseEntryId, invoiceItemEntry.getLong("expenseentryid")))
				.map(invoiceItemEntry -> invoiceItemEntry.getLong("invoiceentryid"))
				.collect(Collectors.toSet());
	}

	/**
	 * 发票关联的商品的税额
	 * @param dataEntity
	 * @param invoiceHeadId
	 * @return
	 */
	public static BigDecimal invoiceOffsetAmount(DynamicObject dataEntity, Long invoiceHeadId) {
		// Sums invoiceitemtaxamout over the invoice's item rows that InvoiceOffsetUtils keeps as
		// deductible. Zero when no item rows remain.
		return InvoiceOffsetUtils.getOffsetInvoiceItem(dataEntity.getDynamicObjectCollection("invoiceitementry")
				.stream()
				.filter(invoiceItemEntry -> Objects.equals(invoiceHeadId, invoiceItemEntry.getLong("invoiceheadentryid"))))
				.map(invoiceItemEntry -> invoiceItemEntry.getBigDecimal("invoiceitemtaxamout"))
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
	}

	/**
	 * Same sum, read through the data model's entry instead of a DynamicObject.
	 */
	public static BigDecimal invoiceOffsetAmount(IDataModel dataModel, Long invoiceHeadId) {
		return InvoiceOffsetUtils.getOffsetInvoiceItem(dataModel.getEntryEntity("invoiceitementry")
				.stream()
				.filter(invoiceItemEntry -> Objects.equals(invoiceHeadId, invoiceItemEntry.getLong("invoiceheadentryid"))))
				.map(invoiceItemEntry -> invoiceItemEntry.getBigDecimal("invoiceitemtaxamout"))
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
	}

	/**
	 * Unlike invoiceOffsetAmount, every item row of the invoice is summed with no deductible
	 * filter, giving the invoice's full tax.
	 */
	public static BigDecimal invoiceTaxAmount(IDataModel dataModel, Long invoiceHeadId) {
		return dataModel.getEntryEntity("invoiceitementry")
				.stream()
				.filter(invoiceItemEntry -> Objects.equals(invoiceHeadId, invoiceItemEntry.getLong("invoiceheadentryid")))
				.map(invoiceItemEntry -> invoiceItemEntry.getBigDecimal("invoiceitemtaxamout"))
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
	}

	/**
	 * 获取费用明细行信息
	 * @return
	 */
	public static Map<String,Object> getExpenseItemsOffsetInfoMap(IDataModel model, Set<Long> expenseItemIds,BillExpenseInfoFildKeyType type){
		// An empty map tells callers to skip the update; they check it with MapUtils.isEmpty.
		if(expenseItemIds == null || expenseItemIds.isEmpty()) {
			return new HashMap<>();
		}
		Map<String,Object> offsetMap = new HashMap<>();
		boolean offset = false;
		BigDecimal deductibleTax  = BigDecimal.ZERO,itemInOutAmount = BigDecimal.ZERO;
		if(type == BillExpenseInfoFildKeyType.TripReimburse) {
			DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
			for(int tripIndex = 0 ; tripIndex < tripEntry.size();tripIndex++){
				DynamicObjectCollection entryEntity = tripEntry.get(tripIndex).getDynamicObjectCollection("entryentity");
				for(int expenseIndex = 0 ; expenseIndex<entryEntity.size();expenseIndex++){
					DynamicObject expenseItem = entryEntity.get(expenseIndex);
					Long pkValue = (Long) expenseItem.getPkValue();
					String splitline = expenseItem.getString("splitline");
					Long pattentId = StringUtils.isEmpty(splitline) ? null : Long.parseLong(splitline);
					// A row matches by its own pk or by its split source id, so split children of
					// a mapped detail are included in the sums. On travel bills every trip is
					// searched.
					if(expenseItemIds.contains(pkValue) || expenseItemIds.contains(pattentId)  ) {
						offset |= expenseItem.getBoolean("offset");
						deductibleTax = deductibleTax.add(expenseItem.getBigDecimal("deductibletax"));
						itemInOutAmount = itemInOutAmount.add(expenseItem.getBigDecimal("iteminoutamount"));
					}
				}
			}
		}else {
			DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
			for(int expenseIndex = 0 ; expenseIndex<entryEntity.size();expenseIndex++){
				DynamicObject expenseItem = entryEntity.get(expenseIndex);
				Long pkValue = (Long) expenseItem.getPkValue();
				String splitline = expenseItem.getString("splitline");
				Long pattentId = StringUtils.isEmpty(splitline) ? null : Long.parseLong(splitline);
				if(expenseItemIds.contains(pkValue) || expenseItemIds.contains(pattentId)  ) {
					offset |= expenseItem.getBoolean("offset");
					deductibleTax = deductibleTax.add(expenseItem.getBigDecimal("deductibletax"));
					itemInOutAmount = itemInOutAmount.add(expenseItem.getBigDecimal("iteminoutamount"));
				}
			}
		}
		// Example: matched rows with offset false/true, deductibletax 2 and 4, and iteminoutamount
		// 1 and 0 give offset true, deductibletax 6 and iteminoutamount 1.
		offsetMap.put("offset", offset);
		offsetMap.put("deductibletax", deductibleTax);
		offsetMap.put("iteminoutamount", itemInOutAmount);
		return offsetMap;
	}
	/**
	 * 通过明细行下标获取明细行id
	 * @param dataEntity
	 * @param expenseItemRowIndex
	 * @param parentIndex
	 * @param model
	 * @return
	 */
	public static Long gainExpenseEntryId(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model){
		// Travel rows are addressed by trip (parentIndex) and then row index. parentIndex must
		// exist in tripentry, because only an empty trip list returns null before the get.
		boolean isTrip = model.getDataEntity(true).getDynamicObjectType().getProperty("tripentry") != null;
		if (isTrip) {
			DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection("tripentry");
			if(CollectionUtils.isEmpty(tripEntries)){
				return null;
			}
			DynamicObject tripEntry = tripEntries.get(parentIndex);
			DynamicObjectCollection entryEntity = tripEntry.getDynamicObjectCollection("entryentity");
			if(entryEntity == null || entryEntity.isEmpty()){
				return null;
			}
			// 差旅：取行程下的费用明细行
			Long expenseEntryId = null;
			// A row index past the end of the trip's details returns null rather than throwing.
			if(entryEntity.size() > expenseItemRowIndex){
				expenseEntryId = (Long) entryEntity.get(expenseItemRowIndex).getPkValue();
			}
			return expenseEntryId;
		} else {
			// 日常：取费用明细分录行
			return (Long) dataEntity.getDynamicObjectCollection("expenseentryentity").get(expenseItemRowIndex).getPkValue();
		}
	}

	/**
	 * 费用明细关联发票时更新发票进项转出金额
	 * @param expenseItemRowIndex
	 * @param parentIndex
	 * @param inoutAmount 费用转出金额
	 * @param view
	 */
	@Deprecated
	public static void updateInvoiceOutAmount(int expenseItemRowIndex,int parentIndex, BigDecimal inoutAmount, IFormView view) {
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		if(!invoiceCloudDeductible) {
			return;
		}
		// （费用明细与抵扣行映射，一对一）关联的发票id （从发票分录的明细关联信息中获取）
		boolean deductibleOfTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(view.getModel());
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex,parentIndex, model,view);
		if (invoiceHeadIds.size() < 1) {
			log.info("当前费用明细未关联发票");
			return;
		} else {
			// The first linked invoice id selects the mapped detail set; a detail without mapped
			// details stops here.
			Long invoiceHeadId = invoiceHeadIds.stream().findFirst().get();
			// 单张发票对应明细
			Set<Long> itemIds = InvoiceUtils.getInvoiceMappingItemRelation(view, model).get(invoiceHeadId);
			if (itemIds == null || itemIds.size()<1) {
				log.info("发票未关联明细");
				return ;
			}
			boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);
			boolean isN2One = false;
			if (!isOne2One) {
				isN2One = itemIsN2One(view, model, invoiceHeadIds);
			}
			String entityId = view.getModel().getDataEntityType().getName();
			BillExpenseInfoFildKeyType type = ErEntityTypeUtils.getBillType(entityId);
			// Bill types that ErEntityTypeUtils cannot classify leave invoice rows unchanged.
			if(type == null) {
				log.info(entityId+"未匹配到合适的类型,不联动发票信息分录.");
				return ;
			}
			DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
			boolean isexportLog = ErStdConfig.isExportLog();
			for (int i = 0; i < invoiceEntry.size(); i++) {
				Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
				// 当前明细关联的发票行
				if (invoiceHeadIds.contains(invoiceObjID)) {
					// One-to-one or many-to-one: a general taxpayer copies the summed
					// iteminoutamount of the mapped details, and a small-scale taxpayer always
					// gets zero.
					if(isOne2One || isN2One){
						if(deductibleOfTaxPayer) {// 一般纳税人
							Map<String,Object> valueMap = getExpenseItemsOffsetInfoMap(model, itemIds,type);
							if(MapUtils.isEmpty(valueMap)) {
								continue;
							}
							log.info("1 for 1 updateInvoiceOutAmount deductibleOfTaxPayer true "+valueMap.get("iteminoutamount"));
							model.setValue("inoutamount", valueMap.get("iteminoutamount"), i);
						}else {// 小规模纳税人
							log.info("1 for 1 updateInvoiceOutAmount deductibleOfTaxPayer false 0");
							model.setValue("inoutamount", BigDecimal.ZERO, i);
						}
					}else{
						// 转出金额 = 发票税额 - 抵扣金额
						BigDecimal taxAmount = invoiceEntry.get(i).getBigDecimal("taxamount_invoice");
						BigDecimal offsetAmount = invoiceEntry.get(i).getBigDecimal("offsetamount");
						BigDecimal outAmount = BigDecimal.ZERO;
						// Example: invoice tax 13 and offset 5 give transfer-out 8. An offset of
						// 15 or 13 gives 0, because the difference is only taken when offset is
						// below tax.
						if (offsetAmount.compareTo(taxAmount) < 0) {
							outAmount = taxAmount.subtract(offsetAmount);
						}
						if (deductibleOfTaxPayer) {
							if(isexportLog) {
								log.info("updateInvoiceOutAmount deductibleOfTaxPayer true "+inoutAmount);
							}
							model.setValue("inoutamount", outAmount, i);
						} else {
							if(isexportLog) {
								log.info("updateInvoiceOutAmount deductibleOfTaxPayer false 0");
							}
							model.setValue("inoutamount", BigDecimal.ZERO, i);
						}
					}
					// Set after the amount so every linked row records whether the link is
					// one-to-one.
					model.setValue("islinkagedetail", isOne2One, i);
				}
			}
		}
	}

	/**
	 * 更新发票分录后台转出原因
	 * @param expenseItemRowIndex
	 * @param parentIndex
	 * @param reasonfortransferout   转出原因
	 * @param view
	 */
	public static void updateInvoiceOutReason(int expenseItemRowIndex,int parentIndex, String reasonfortransferout, IFormView view){
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		if(!invoiceCloudDeductible) {
			return;
		}
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex,parentIndex, model, view);
		// A detail linked to several invoices leaves the reason unchanged. With no linked invoice
		// the loop below finds no row to write.
		if(invoiceHeadIds.size() > 1){
			return;
		}
		// 是否为一对一
		boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);
		DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
		for(int i = 0 ;i<invoiceEntry.size();i++){
			Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
			// 当前明细关联的发票行
			if(invoiceHeadIds.contains(invoiceObjID)){
				model.setValue("islinkagedetail", isOne2One, i);
				model.setValue("reasonfortransferout", reasonfortransferout, i);
			}
		}
	}

	/**
	 * 本次单据总拟抵扣金额
	 */
	public static void setHeadSumOffsetAmount(IDataModel model){
		if(model.getProperty("invoiceoffsetamount") != null){
			// Sums offsetamount over every invoice row, giving zero when there are no rows. It
			// runs only on forms that have the head total field.
			BigDecimal invoiceOffsetAmount = model.getDataEntity(true)
					.getDynamicObjectCollection("invoiceentry")
					.stream()
					.map(v-> v.getBigDecimal("offsetamount"))
					.reduce((left, right)-> left.add(right))
					.orElse(BigDecimal.ZERO);
			model.setValue("invoiceOffsetAmount", invoiceOffsetAmount);
		}
	}

	public static void setWithholdingOffset(IDataModel model,ChangeData[] valueSet) {
		// Only the first change is used. The rows are single level, so no parent index is passed.
		int rowIndex = valueSet[0].getRowIndex();
		boolean offset = (Boolean)valueSet[0].getNewValue();
		if(offset) {
			model.setValue("deductibletax", model.getValue("taxamount", rowIndex), rowIndex);
		}else {
			model.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
		}
	}

	/**
	 * 明细与抵扣行是否为一对一
	 * @param invoiceHeadIds
	 * @return
	 */
	public static boolean itemIsOne2One(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
		// True only when there is exactly one invoice and its mapped detail set has exactly one
		// id. automapinvoice defaults to false here, with no parent-page fallback, unlike
		// gainInvoiceCount.
		boolean isOne2One = false;
		if (invoiceHeadIds.size() == 1) {
			// 一对一的情况 - 发票一对一费用明细
			Long invoiceEntryId = invoiceHeadIds.stream().findFirst().get();
			Boolean autoInvoice = false;
			if (model.getProperty("automapinvoice") != null) {
				autoInvoice = (Boolean) model.getValue("automapinvoice");
			}
			Map<Long, Set<Long>> mapItemMapping;
			if (autoInvoice) {
				mapItemMapping  = InvoiceUtils.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
			} else {
				mapItemMapping  = InvoiceUtils.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
			}
			Set<Long> itemIds = mapItemMapping.get(invoiceEntryId);
			if (itemIds != null && itemIds.size() == 1) {
				isOne2One = true;
			}
		}
		return isOne2One;
	}

	/**
	 * 一张发票对应多个明细，且这些明细关联的发票只有本张发票
	 * @param invoiceHeadIds
	 * @return
	 */
	public static boolean itemIsN2One(IFormView view, IDataModel model, Set<Long> invoiceHeadIds){
		// True only for one invoice mapped to at least two details, where those details link to no
		// other invoice. Example: invoice A maps to details 1 and 2, which link only to A, gives
		// true; if detail 2 also links to B it gives false.
		DynamicObject dataEntity = model.getDataEntity(true);
		if(invoiceHeadIds.size() != 1){
			return false;
		}
		// 1. 当前发票对应的明细
		Long invoiceEntryId = invoiceHeadIds.stream().findFirst().get();
		Boolean autoInvoice = false;
		if (model.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) model.getValue("automapinvoice");
		}
		Map<Long, Set<Long>> mapItemMapping;
		if (autoInvoice) {
			mapItemMapping  = InvoiceUtils.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
		} else {
			mapItemMapping  = InvoiceUtils.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
		}
		Set<Long> itemIds = mapItemMapping.get(invoiceEntryId);
		if (itemIds != null && itemIds.size() <=1) {
			return false;
		}
		// 2. 这些明细关联的发票只有本张发票
		Set<Long> invoiceIds = InvoiceUtils.getInvoiceIdsOfItems(dataEntity,itemIds);
		if(invoiceIds.size() == 1 && invoiceIds.contains(invoiceEntryId) ){
			return true;
		}
		return false;
	}

	public static boolean itemIsOne2N(IFormView view, IDataModel model, Set<Long> invoiceHeadIds){
		// True when at least two invoices map to the same single detail once 0 and null ids are
		// dropped. Example: invoices A and B both mapped only to detail 100 gives true.
		if (invoiceHeadIds.size() <= 1) {
			return false;
		}
		Set<Long> itemIds = new HashSet<>();
		Boolean autoInvoice = false;
		if (model.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) model.getValue("automapinvoice");
		}
		for (Long invoiceEntryId : invoiceHeadIds) {
			if (autoInvoice) {
				Set<Long> auto = InvoiceUtils
						.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo").get(invoiceEntryId);
				if(auto != null) {
					itemIds.addAll(auto);
				}
			} else {
				Set<Long> nonAuto = InvoiceUtils
						.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo").get(invoiceEntryId);
				if(nonAuto != null) {
					itemIds.addAll(nonAuto);
				}
			}
		}
		itemIds.remove(0L);
		itemIds.remove(null);
		if (itemIds.size() == 1) {
			return true;
		}
		return false;
	}

	public static ItemInvoiceRelationEnum getItemInvoiceRelation(IFormView view, IDataModel model, Set<Long> invoiceHeadIds){
		// One-to-one is tried first. The other two checks need one invoice versus two or more, so
		// they cannot both hold and their order does not change the result.
		if(itemIsOne2One(view,model,invoiceHeadIds)){
			return ItemInvoiceRelationEnum.IsOneForOne;
		}
		if(itemIsOne2N(view,model,invoiceHeadIds)){
			return ItemInvoiceRelationEnum.IsOneForN;
		}
		if(itemIsN2One(view,model,invoiceHeadIds)){
			return ItemInvoiceRelationEnum.IsNForOne;
		}
		return ItemInvoiceRelationEnum.IsNForN;
	}

	/**
	 * 获取发票对应的所有明细行
	 * @param model
	 * @return
	 */
	public static Set<Long> getInvoiceItems(IDataModel model,Long invoiceEntryId) {
		// Same merge as in updateInvoiceOffsetAmount: auto-matched details without 0L plus
		// non-auto ones. The result is null when neither mapping lists the invoice.
		Set<Long> itemIds;
		DynamicObject dataEntity = model.getDataEntity(true);
		itemIds = InvoiceUtils.autoMapItemMappingInfo(dataEntity).get(invoiceEntryId);
		if (itemIds == null) {
			itemIds = InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity).get(invoiceEntryId);
		} else {
			itemIds.remove(0L); // 防止匹配
			Set<Long> itemOtherIds = InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity).get(invoiceEntryId);
			if (itemOtherIds != null) {
				itemIds.addAll(itemOtherIds);
			}
		}
		return itemIds;
	}

	/**
	 * 计算明细行的税额、不含税金额及抵扣税额
	 * @param rowIndex  明细行index
	 * @param needRecalculate 是否需要重新计算税额
	 * @param dataModel
	 * @param view
	 */
	@Deprecated
	public static void calculateOffset(int rowIndex, boolean needRecalculate, IDataModel dataModel, IFormView view) {
		BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
		BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
		// The rate is stored as a percentage and converted to a fraction with four decimals.
		// Example: 13 becomes 0.1300.
		expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
		DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);
		// The entry currency's amount precision sets the scale of the computed tax.
		int precision = expenseCurrencyDO.getInt("amtprecision");

		BigDecimal taxAmount;
		if (needRecalculate) {
			// 计算税额
			BigDecimal airportConstructionAmount = (BigDecimal) dataModel.getValue("airportconstructionfee", rowIndex);
			// Tax is backed out of a tax-inclusive amount, excluding the airport construction fee.
			// Example: amount 163, fee 50 and rate 0.13 give 113 × 0.13 / 1.13 = 13.00.
			taxAmount = expenseAmount.subtract(airportConstructionAmount)
					 .multiply(expenseTaxrate)
					 .divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
		} else {
			taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
		}

		// Computed from the new tax amount; it is used only when editing is allowed or the row was
		// imported.
		BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);

		// Writes up to endInit are grouped in an init block. The changed fields are then refreshed
		// explicitly at the end.
		dataModel.beginInit();

		String itemFrom = (String) dataModel.getValue("itemfrom",rowIndex);
		Boolean automapinvoice = (Boolean) dataModel.getValue("automapinvoice");
		boolean isFromInCloud = StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue());
		// Tax edits are blocked only when automatic matching is on, the row came from the invoice
		// cloud and the company does not allow editing tax and tax rate.
		boolean notAllowEdit = automapinvoice && isFromInCloud  && !ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(dataModel.getValue("company")));
		if(!notAllowEdit){
			dataModel.setValue("taxamount", taxAmount, rowIndex);
			dataModel.setValue("approvetax", taxAmount, rowIndex);
			dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
			// 可抵扣时抵扣税额填为税额
			if ((Boolean) dataModel.getValue("offset",rowIndex) ) {
				dataModel.setValue("deductibletax", taxAmount,rowIndex);
			} else {
				dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
			}
			if (dataModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity").getDynamicObjectType()
					.getProperties().get("iteminoutamount") != null) {
				AmountChangeUtil.updateInOutAmount(dataModel, rowIndex, -1, ChangeField.DEDUCTIBLE_TAX);
			}
			AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount", rowIndex, -1, "currency", ChangeField.All);
		}else{
			// 不允许修改税额时按原税额重新计算不含税金额
			BigDecimal oldtaxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
			BigDecimal newTaxAmount = expenseAmount.subtract(oldtaxAmount);
			dataModel.setValue("orientryamount", newTaxAmount, rowIndex);
		}
		// 分录引入的明细按计算后的税额更新
		if (StringUtils.equals(itemFrom, ItemFrom.EntryImport.getValue())) {
			dataModel.setValue("taxamount", taxAmount, rowIndex);
			dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
			// Only a positive rate fills the deductible tax; a zero-rate row keeps the value set
			// above. Transfer-out is cleared when that field exists.
			if ((Boolean) dataModel.getValue("offset",rowIndex)  && expenseTaxrate.compareTo(BigDecimal.ZERO) > 0) {
				// 有税率自动填满
				dataModel.setValue("deductibletax", taxAmount,rowIndex);
				if (dataModel.getDataEntityType().getProperties().get("iteminoutamount") != null) {
					dataModel.setValue("iteminoutamount", BigDecimal.ZERO,rowIndex);
				}
				AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount", rowIndex, -1, "currency", ChangeField.All);
			}
		}
		// Invoice offset and transfer-out values are refreshed for this row before the init block
		// closes. Non-travel rows have no parent, so parent index 0 is passed.
		InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, 0);
		dataModel.endInit();
		// 刷新界面
		view.updateView("taxamount", rowIndex);
		view.updateView("orientryamount", rowIndex);
		view.updateView("approvetax", rowIndex);
		view.updateView("deductibletax", rowIndex);
		view.updateView("iteminoutamount", rowIndex);
		view.updateView("price", rowIndex);
	}

	/**
	 * 根据核定金额、抵扣税额和核定税额更新不含税金额
	 */
	@Deprecated
	public static void updatePrice(IDataModel dataModel, IFormView view, int rowIndex) {
		BigDecimal expeApproveAmount = (BigDecimal) dataModel.getValue("expeapproveamount", rowIndex);
		BigDecimal deductibletax = (BigDecimal) dataModel.getValue("deductibletax", rowIndex);
		BigDecimal approveTax = (BigDecimal) dataModel.getValue("approvetax", rowIndex);
		// The tax-exclusive price is derived by AmountChangeUtil from the approved amount,
		// deductible tax and approved tax.
		BigDecimal price = AmountChangeUtil.getNoTaxAmount(expeApproveAmount, deductibletax, approveTax);
		setPrice(dataModel, view, price, rowIndex);
	}
	/**
	 * 设置不含税和本币
	 */
	@Deprecated
	public static void setPrice(IDataModel dataModel, IFormView view, BigDecimal price, int rowIndex) {
		// The local-currency price is always recalculated right after the price so the two stay
		// consistent.
		dataModel.setValue("price", price, rowIndex);
		setCurPrice(dataModel, view, price, rowIndex);
	}
	/**
	 * 设置本币
	 */
	@Deprecated
	public static void setCurPrice(IDataModel dataModel, IFormView view, BigDecimal price, int rowIndex) {
		IDataEntityProperty curPriceProp = dataModel.getProperty("curprice");
		// Does nothing when the price is null or the form has no curprice field.
		if (price != null && curPriceProp != null) {
			BigDecimal exchangeRate = (BigDecimal) dataModel.getValue("exchangerate", rowIndex);
			// A missing or zero exchange rate is treated as 1, which also avoids dividing by zero
			// below.
			if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
				exchangeRate = BigDecimal.ONE;
			}
			// The quote type is "0" when the field is absent or its value is null.
			String quoteType = StringUtils.isEmpty("expquotetype")
					|| dataModel.getProperty("expquotetype") == null ? "0" :
					ObjectUtils.defaultIfNull((String) dataModel.getValue("expquotetype", rowIndex), "0");
			BigDecimal curPrice;
			// Quote type "1" divides and any other value multiplies, both at the head currency
			// precision with HALF_UP. Example: price 100 and rate 0.5 give 200 with "1" and 50
			// otherwise.
			if (StringUtils.equals("1", quoteType)) {
				// 外币 = 本币 / 汇率
				curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(dataModel, "currency"), RoundingMode.HALF_UP);
			} else {
				// 本币 = 单价 * 汇率
				curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(dataModel, "currency"), RoundingMode.HALF_UP);
			}
			dataModel.setValue("curprice", curPrice, rowIndex);
			// The value was set directly on the model, so the field is refreshed to show it.
			view.updateView("curprice", rowIndex);
		}
	}

}
