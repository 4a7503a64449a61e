/*
 * Works out, for each invoice in the shared context, whether each item line and the invoice head
 * can be deducted, and how much tax that covers. The constructor loads a field mapping and the
 * list of rule fields, and indexes the getter methods of the item and head objects. process then
 * looks up the invoice type rule and may run the rule's script on each item through executeJs,
 * which binds each rule field to a getter value. Item amounts are summed into the head, and the
 * head's in/out amount is its tax minus that sum. Messages go into an InvoiceProcessResult that is
 * registered under the class name.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.js.ErContextFactory;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 可抵扣服务：按发票类型的抵扣规则计算发票及明细的可抵扣税额
 */
public class OffsetAmountInvoiceServiceImpl extends AbstractInvoiceService {
	private static final Log logger = LogFactory.getLog(OffsetAmountInvoiceServiceImpl.class);
	/**
	 * This format is used only for its pattern, and executeJs formats each Date with a new
	 * SimpleDateFormat built from that pattern.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final ErContextFactory contextFactory = new ErContextFactory();
	/**
	 * Maps a rule field name (metafield) to an object property name (codefield), taken from the
	 * "default" mapping config; if a metafield repeats, the later entry wins.
	 */
	private Map<String, String> fieldMapping = new HashMap<>();

	/**
	 * Holds every field key of the offset rule entity, and each key becomes a variable in the
	 * script.
	 */
	private List<String> offsetFields = new ArrayList<>();

	/**
	 * Keys are lower-cased method names, for example "gettaxamount", so lookups ignore case.
	 */
	private Map<String, Method> getItemMethods;

	private Map<String, Method> getHeadMethods;

	/**
	 * Comes from the invoice config; when it is false, no invoice head is ever marked deductible.
	 */
	private boolean isOrgOffset;


	public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext) {
		super(invoiceContext);

		this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();

		initFieldMapping();
	}

	/**
	 * The isOrgOffset argument is ignored, and the flag is still read from the config.
	 */
	@Deprecated
	public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext, boolean isOrgOffset) {
		this(invoiceContext);
	}

	private void initFieldMapping() {
		// 字段映射
		QFilter qFilter = QFilter.of("entitykey = ?", "default");
		DynamicObject fieldMappingConfig =
				BusinessDataServiceHelper.loadSingleFromCache("er_invoicefieldmapping", new QFilter[]{qFilter});
		DynamicObjectCollection mapping = fieldMappingConfig.getDynamicObjectCollection("entryentity");

		for (DynamicObject mappingEntry : mapping) {
			String metaField = mappingEntry.getString("metafield");
			String codeField = mappingEntry.getString("codefield");

			fieldMapping.put(metaField, codeField);
		}

		// 可抵扣条件
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_invoiceoffsetrulefield");
		offsetFields = new ArrayList<>(entityType.getAllFields().keySet());

		// Only methods whose name contains "get" are kept; Collectors.toMap throws
		// IllegalStateException if two methods lower-case to the same key.
		getItemMethods = Arrays.stream(InvoiceItemEntryBO.class.getDeclaredMethods())
				.filter(method -> method.getName().contains("get"))
				.collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method));
		getHeadMethods = Arrays.stream(InvoiceEntryBO.class.getDeclaredMethods())
				.filter(method -> method.getName().contains("get"))
				.collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method));
	}


	@Override
	public void process() {
		logger.info("可抵扣服务处理开始");
		List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
		// When true, an item's deductibility comes from the type rule or its script; when false,
		// it comes from the invoice's canBeDeduction flag.
		boolean invoicesCredits = invoiceContext.getInvoiceConfig().isInvoicesCredits();

		InvoiceProcessResult ipr = new InvoiceProcessResult();

		// The result is registered before the loop, so messages added during the loop show up
		// under this class name.
		invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
		ipr.setServiceName(this.getClass().getName());
		// 处理是否可抵扣
		invoiceEntryBOs.forEach(invoiceEntryBO -> {
			boolean canBeDeduction = invoiceEntryBO.isCanBeDeduction();

			List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();
			// A null or blank type becomes "", and queryInvoiceType falls back to key_11 when no
			// type matches.
			String type = StringUtils.defaultIfBlank(invoiceEntryBO.getInvoiceType(),"");
			// 发票类型查询
			Map<Object, DynamicObject> invoiceTypes = queryInvoiceType(type); // 查询可用的发票类型

			String js = "";
			boolean isOffset;
			if (CollectionUtils.isEmpty(invoiceTypes)) {
				String deleteInfo = "找不到合适的发票类型，type + " + type + "。";
				logger.info(deleteInfo);
				ipr.getProcessResult().add(new InvoiceProcessMessage(deleteInfo,"level"));
				isOffset = false;
			} else {
				// If several types match, only the rule of the first one returned is used.
				DynamicObject offsetRuleDO = invoiceTypes.values().iterator().next();
				isOffset = offsetRuleDO.getBoolean("isoffset");
				if (isOffset) {
					js = offsetRuleDO.getString("js");
				}
			}

			String finalJs = js;
			invoiceItemEntryBOs.forEach(invoiceItemEntryBO -> {
				// The type's isoffset flag is the default result, and a non-blank script overrides
				// it for each item separately.
				boolean result = isOffset;
				if (StringUtils.isNotBlank(finalJs)) {
					// 对发票明细依次做判断
					try {
						result = executeJs(finalJs, invoiceItemEntryBO);
					} catch (Exception e) {
						logger.error("【发票导入】发票抵扣自定义条件解析异常：", e);
						// Any script failure stops the whole run, and invoices already handled
						// keep their updated values.
						throw new RuntimeException(ResManager.loadKDString("发票抵扣自定义条件解析异常","OffsetAmountInvoiceServiceImpl_1","fi-er-business"), e);
					}
				}

				invoiceItemEntryBO.setIsOffset(result);
				invoiceItemEntryBO.setInvoiceCloudOffset(canBeDeduction);
				// 重新计算可抵扣税额
				BigDecimal itemOffsetAmount;
				// For example, an item with tax 13 gets 13 when its flag is true and 0 when it is
				// false.
				if (invoicesCredits) {
					itemOffsetAmount = result ? invoiceItemEntryBO.getTaxAmount() : BigDecimal.ZERO;
				} else {
					itemOffsetAmount = canBeDeduction ? invoiceItemEntryBO.getTaxAmount() : BigDecimal.ZERO;
				}
				invoiceItemEntryBO.setOffsetAmount(itemOffsetAmount);
			});

			Boolean isHeadOffset;
			if (invoicesCredits) {
				// The head is deductible if at least one item is deductible under the same mode,
				// and it is false when there are no items.
				isHeadOffset = invoiceItemEntryBOs.stream().anyMatch(invoiceItemEntryBO -> invoiceItemEntryBO.getIsOffset());
			} else {
				isHeadOffset = invoiceItemEntryBOs.stream().anyMatch(invoiceItemEntryBO -> invoiceItemEntryBO.getInvoiceCloudOffset());
			}
			// 组织未开启可抵扣时，发票不可抵扣
			if (!isOrgOffset) {
				isHeadOffset = false;
			}
			// 处理抵扣
			invoiceEntryBO.setIsOffset(isHeadOffset);
			// 抵扣金额
			BigDecimal offsetAmount = BigDecimal.ZERO;

			// Only items flagged under the active mode are summed; for example, items with 13
			// (true) and 6 (false) give 13, and an empty stream gives ZERO.
			if (isHeadOffset) {
				Stream<InvoiceItemEntryBO> itemEntryBOStream;
				if (invoicesCredits) {
					itemEntryBOStream = invoiceItemEntryBOs.stream()
							.filter(invoiceItemEntryBO -> invoiceItemEntryBO.getIsOffset());
				} else {
					itemEntryBOStream = invoiceItemEntryBOs.stream()
							.filter(invoiceItemEntryBO -> invoiceItemEntryBO.getInvoiceCloudOffset());
				}
				offsetAmount = itemEntryBOStream
						.map(invoiceItemEntryBO -> invoiceItemEntryBO.getOffsetAmount())
						.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			}
			invoiceEntryBO.setOffsetAmount(offsetAmount);

			// E.g. tax 100, offset 30 gives in/out 70; when equal, in/out is zero; a null tax stays
			// null.
			if (invoiceEntryBO.getTaxAmount() != null) {
				invoiceEntryBO.setInOutAmount(invoiceEntryBO.getTaxAmount().subtract(offsetAmount));
			} else {
				invoiceEntryBO.setInOutAmount(invoiceEntryBO.getTaxAmount());
			}
			logger.info("【发票云】发票序列号:" + invoiceEntryBO.getSerialNo() + ",发票号码:" + invoiceEntryBO.getInvoiceNo() + "  可抵扣服务发票信息 " + invoiceEntryBO);
		});
		logger.info("【发票云】可抵扣服务处理结束");
	}

	/**
	 * Evaluates the script for one item in a new scope whose variables are the rule fields, and
	 * returns the script's last value.
	 */
	private Boolean executeJs(String js, InvoiceItemEntryBO item) throws InvocationTargetException, IllegalAccessException {
		logger.info("可抵扣条件判断 js：{}, 发票明细：{} ", js, item);
		Context context = contextFactory.makeContext();
		// Entering here is paired with Context.exit in the finally block, so the context is
		// released even when the script throws.
		contextFactory.enterContext(context);
		try {

		// Standard objects are built fresh on each call, so variables set for one item never carry
		// over to the next.
		ScriptableObject prototype = context.initStandardObjects();
		prototype.setParentScope(null);
		Scriptable scope = context.newObject(prototype);
		scope.setPrototype(prototype);

		// Each rule field is turned into a property name through fieldMapping, or kept as it is
		// when unmapped, then lower-cased; the item getter is tried first, then the head getter.
		// For example, a field mapped to "TaxAmount" looks up "gettaxamount".
		for (String offsetField : offsetFields) {
			String codeField = fieldMapping.get(offsetField);
			if (StringUtils.isEmpty(codeField)) {
				codeField = offsetField;
			}

			codeField = codeField.toLowerCase();
			Method method = getItemMethods.get("get" + codeField);
			Object codeFieldValue;
			if (method != null) {
				codeFieldValue = method.invoke(item);
			} else {
				method = getHeadMethods.get("get" + codeField);
				if (method != null) {
					codeFieldValue = method.invoke(item.getInvoiceEntryBO());
				} else {
					// If neither the item nor the head has a matching getter, the variable is set
					// to an empty string.
					codeFieldValue = "";
				}
			}

			// Dates become yyyy-MM-dd strings, and null or the literal string "null" becomes "".
			if (codeFieldValue instanceof Date) {
				codeFieldValue = new SimpleDateFormat(dateFormat.toPattern()).format(codeFieldValue);
			} else if ("null".equals(codeFieldValue) || codeFieldValue == null) {
				codeFieldValue = "";
			}
			// The value is bound under the rule field name, not the mapped property name, so
			// scripts use the rule's field names.
			scope.put(offsetField, scope, codeFieldValue);
		}

		// A result that is not a Boolean makes the cast throw, and process turns that into its
		// RuntimeException.
		return (Boolean) context.evaluateString(scope, js, null, -1, null);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Loads enabled invoice types whose number equals type; if none match, it loads the enabled
	 * key_11 type instead, and the result can still be empty.
	 */
	private Map<Object, DynamicObject> queryInvoiceType(String type) {
		QFilter filter = QFilter.of("enable=? and number=?", "1", type); // 可用的发票类型
		Map<Object, DynamicObject> invoiceTypes = BusinessDataServiceHelper.loadFromCache("er_invoicetype", new QFilter[] {filter});
		// 找不到合适的发票类型时，默认采用 key_11 发票类型的规则
		if (CollectionUtils.isEmpty(invoiceTypes)) {
			filter = QFilter.of("enable=? and number=?", "1", InvoiceTypeEnum.key_11.getValue()); // 可用的发票类型
			invoiceTypes = BusinessDataServiceHelper.loadFromCache("er_invoicetype", new QFilter[] {filter});
		}
		return invoiceTypes;
	}
}
