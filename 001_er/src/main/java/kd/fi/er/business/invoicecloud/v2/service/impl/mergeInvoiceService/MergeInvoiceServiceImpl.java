/*
 * Turns the invoices held in the shared InvoiceContext into expense entry lines, following the
 * merge rule stored for each invoice type. process groups invoices by type and loads the
 * er_invoicemergerule for each type, falling back to the "other" type rule when a type has none.
 * It then either makes one entry per invoice item, or groups items by a key built from the rule's
 * ticked equality fields, optionally splitting them further with a JavaScript condition run
 * through Rhino. genExpenseEntryBO builds each entry: it sums amounts and taxes, decides the
 * offset through setOffset, and derives route, dates and seat grades. The entries are appended to
 * the context and then given ids; if setCurSelectedItem was called first, the selected row's id
 * goes to the first non-zero entry.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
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

import javax.script.ScriptException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.mergerule.EqualFiledCalc;
import kd.fi.er.business.js.ErContextFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * describe: 根据发票合并规则合并发票
 *
 */
public class MergeInvoiceServiceImpl extends MergeInvoiceService {
	/**
	 * Entity name of the expense entry, used both to generate entry ids and to give the selected
	 * row a fresh id.
	 */
	private String entityName;
	private static final Log log = LogFactory.getLog(MergeInvoiceServiceImpl.class);
	/**
	 * Boolean field names on the merge rule; each ticked one adds that field to the grouping key
	 * in this list's order, so items merge only when all ticked fields match.
	 */
	private static final List<String> equalFieldNames = Lists.newArrayList(new String[]{"goodcodeequal",
			"goodnameequal", "taxrateequal", "taxnumequal", "buyernameequal", "salernameequal", "passengerequal",
			"itemequal", "invoicedateequal", "invoicedatedetailequal", "offsetequal", "fromequal", "toequal",
			"amountequal", "seatgradequal"});
	/**
	 * Shared by all instances; executeJs makes and enters a new context from it for every item
	 * evaluated.
	 */
	private static final ErContextFactory contextFactory = new ErContextFactory();
	/**
	 * Formats the invoice date handed to the merge script as yyyy-MM-dd.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Leaves the model and the use-expense-date flag unset, so genExpenseEntryBO computes the
	 * happen date from the invoices unless they are set later.
	 */
	public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem) {
		super(invoiceContext);
		this.entityName = entityNameForExpenseItem;
	}

	/**
	 * Takes the use-expense-date flag from the invoice configuration held in the context.
	 */
	public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model) {
		super(invoiceContext);
		this.entityName = entityNameForExpenseItem;
		this.setModel(model);
		this.setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
	}


	/**
	 * Same as the previous constructor, except that the caller supplies the use-expense-date flag
	 * instead of the configuration.
	 */
	@Deprecated
	public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model,
			boolean useExpenseDate) {
		super(invoiceContext);
		this.entityName = entityNameForExpenseItem;
		this.setModel(model);
		this.setUseExpenseDate(useExpenseDate);

	}

	/**
	 * Row selected on the form; when set, process gives its id to the first merged entry with a
	 * non-zero total.
	 */
	private DynamicObject curSelectedItem = null;

	@Override
	public void process() {
		log.info("开始处理合并服务MergeInvoiceServiceImpl");
		List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
		// Each invoice type is handled with its own rule, so items of different types never merge
		// into one entry.
		Map<String, List<InvoiceEntryBO>> invoiceTypeMap = invoiceEntryBOs.stream()
				.collect(Collectors.groupingBy(InvoiceEntryBO::getInvoiceType));
		List<ExpenseEntryBO> expenseEntryBOs = Lists.newLinkedList();
		for (Map.Entry<String, List<InvoiceEntryBO>> entry : invoiceTypeMap.entrySet()) {

			String invoiceType = entry.getKey();
			List<InvoiceEntryBO> invoiceEntryBOByType = entry.getValue();
			QFilter invoiceTypeQF = QFilter.of("invoicetype=?", invoiceType);
			Map<Object, DynamicObject> mergeRules = BusinessDataServiceHelper.loadFromCache(
					"er_invoicemergerule", new QFilter[] {
							invoiceTypeQF});
			if (mergeRules.isEmpty()) {
				// 如果当前发票类型没有合并规则，默认取其它。
				invoiceType = InvoiceTypeEnum.key_11.getValue();
				QFilter otherFilter = QFilter.of("invoicetype=?", invoiceType);
				mergeRules = BusinessDataServiceHelper.loadFromCache(
						"er_invoicemergerule", new QFilter[] {
								otherFilter});
			}
			// Only the first rule loaded is used; if a type has several rules, the choice follows
			// the map's iteration order.
			DynamicObject mergeRuleDO = mergeRules.values().iterator().next();
			//获取合并类型，1:不合并
			String mergeType = mergeRuleDO.getString("mergetype");
			//不合并，则不同发票明细生成不同的费用明细行
			if (StringUtils.equals(mergeType, "1")) {
				// With mergetype "1", each invoice item becomes its own single-item entry.
				invoiceEntryBOByType.stream().flatMap(invoiceEntry -> invoiceEntry.getInvoiceItemEntryBOs().stream())
						.forEach(invoiceItem -> expenseEntryBOs.add(genExpenseEntryBO(Collections.singletonList(invoiceItem))));
			} else {
				List<String> equalFields = Lists.newArrayList();
				// Mergetype "2" puts the invoice-level equality field at the front of the key,
				// ahead of the ticked fields.
				if (StringUtils.equals(mergeType, "2")) {
					equalFields.add("invoiceequal");
				}
				equalFields.addAll(equalFieldNames.stream().filter(name -> mergeRuleDO.getBoolean(name)).collect(Collectors.toList()));
				//相同发票类型下按合并规则中需相等的字段分组
				Map<String, List<InvoiceItemEntryBO>> euqalKeyToInvoiceItem = new HashMap<>();
				invoiceEntryBOByType.stream().flatMap(invoiceEntry -> invoiceEntry.getInvoiceItemEntryBOs().stream())
						.forEach(invoiceItem -> {
							// Items with identical keys share a list, so every list holds at least
							// one item, which genExpenseEntryBO relies on when it reads the first
							// item.
							String key = getGroupKey(invoiceItem, equalFields);
							if (!euqalKeyToInvoiceItem.containsKey(key)) {
								euqalKeyToInvoiceItem.put(key, Lists.newLinkedList());
							}
							euqalKeyToInvoiceItem.get(key).add(invoiceItem);

						});
				String js = mergeRuleDO.getString("js");
				//无自定义条件
				if (StringUtils.isBlank(js)) {
					euqalKeyToInvoiceItem.forEach((k, v) -> expenseEntryBOs.add(genExpenseEntryBO(v)));
				} else {
					// Items for which the script returns true are regrouped under their equality
					// key together with the script; each rejected item becomes its own entry.
					Map<EqualKeyAndJs, List<InvoiceItemEntryBO>> euqalKeyAndJsToInvoiceItems = new HashMap<>();
					euqalKeyToInvoiceItem.forEach((key, items) -> {
						for (InvoiceItemEntryBO item : items) {
							try {
								Boolean jsResult = executeJs(js, item);
								if (jsResult) {
									EqualKeyAndJs equalAndJs = new EqualKeyAndJs();
									equalAndJs.key = key;
									equalAndJs.js = js;
									if (!euqalKeyAndJsToInvoiceItems.containsKey(equalAndJs)) {
										euqalKeyAndJsToInvoiceItems.put(equalAndJs, Lists.newArrayList());
									}
									euqalKeyAndJsToInvoiceItems.get(equalAndJs).add(item);
								} else {
									expenseEntryBOs.add(genExpenseEntryBO(Collections.singletonList(item)));
								}
							} catch (Exception e) {
								// Any failure in the script or in its lookups stops the whole
								// merge with a runtime exception wrapping the cause.
								throw new RuntimeException(ResManager.loadKDString("发票合并自定义条件解析异常异常",
										"MergeInvoiceServiceImpl_0",
										"fi-er-business", new Object[0]), e);
							}
						}
					});
					// Passing groups become entries only after all keys are processed, so they
					// follow any single-item entries made from rejected items.
					euqalKeyAndJsToInvoiceItems.forEach((k, items) -> expenseEntryBOs.add(genExpenseEntryBO(items)));
				}
			}
		}

		// The same entry objects go into the context now, so the ids assigned below are visible
		// there as well.
		this.invoiceContext.getExpenseEntryBOs().addAll(expenseEntryBOs);

		if (curSelectedItem != null && !expenseEntryBOs.isEmpty()) {
			// 第一条金额不为零的费用明细使用当前选中行的主键
			List<ExpenseEntryBO> expenseEntryExcludeZeroBOs = expenseEntryBOs.stream().filter( /*剔除金额为零的数据*/
					entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0
			).collect(Collectors.toList());
			if (!expenseEntryExcludeZeroBOs.isEmpty()) {
				Long curSelectPk = ErCommonUtils.getPk(curSelectedItem);
				// A selected row with a null or 0 id gets a newly generated id written back to it,
				// so the row and the entry share one key.
				if (curSelectPk == null || curSelectPk == 0) {
					curSelectPk = ORM.create().genLongId(this.entityName);
					curSelectedItem.set("id", curSelectPk);
				}
				expenseEntryExcludeZeroBOs.get(0).setEntryId(curSelectPk);
			}
		}


		// One id is generated per entry in a single batch; an entry takes the id at its own
		// position only if its id is still null or 0.
		long[] expenseEntryIds = createEntryIds(entityName, expenseEntryBOs.size());
		for (int i = 0; i < expenseEntryIds.length; i++) {
			ExpenseEntryBO expenseEntryBO = expenseEntryBOs.get(i);
			if (expenseEntryBO != null && (expenseEntryBO.getEntryId() == null || expenseEntryBO.getEntryId() == 0)) {
				expenseEntryBO.setEntryId(expenseEntryIds[i]);
			}
		}

		log.info("创建费用明细分录共 " + expenseEntryBOs.size() + " 行。分录ID为：" + expenseEntryBOs.stream()
				.map(v -> v.getEntryId().toString())
				.collect(Collectors.joining(",")));
	}


	/**
	 * Evaluates the rule's script for one item and returns the result as a Boolean; the script
	 * sees goods, tax, amount, buyer, seller, remark, expense item number, invoice date and
	 * passenger as global variables.
	 */
	private Boolean executeJs(String js, InvoiceItemEntryBO item) throws ScriptException {
		// Context.exit in the finally block balances this enterContext call, even when evaluation
		// throws.
		Context context = contextFactory.makeContext();
		contextFactory.enterContext(context);
		try {
		ScriptableObject prototype = context.initStandardObjects();
		// Standard objects form a top-level prototype, and the variables go on a new object that
		// inherits from it, so each evaluation starts with fresh globals.
		prototype.setParentScope(null);
		Scriptable scope = context.newObject(prototype);
		scope.setPrototype(prototype);
		scope.put("goodsname", scope, item.getGootsName());
		scope.put("goodscode", scope, item.getGoodsCode());
		// The tax rate is passed as a whole percent: 0.13 × 100 = 13.00, rounded half-even to 13,
		// giving 13.0.
		scope.put("taxrate", scope, item.getTaxRate().multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_EVEN).doubleValue());
		scope.put("detailamount", scope, item.getTotalAmount().doubleValue());
		scope.put("taxamount", scope, item.getTaxAmount().doubleValue());
		scope.put("buyertaxno", scope, item.getInvoiceEntryBO().getBuyerTaxNo());
		scope.put("buyername", scope, item.getInvoiceEntryBO().getBuyerOrgName());
		scope.put("salername", scope, item.getInvoiceEntryBO().getMakeOutCompanyName());
		scope.put("remark", scope, item.getInvoiceEntryBO().getRemarkInvoice());

		Long expenseItemId = item.getExpenseItemId();
		String expenseNumber = "";
		ItemEnum expenseItemEnum = item.getItemEnum();
		// The expense item number is read from the cached expense item only when the item has a
		// non-zero id; otherwise the script gets an empty string under both names.
		if (expenseItemId != null && !expenseItemId.equals(0L)) {
			DynamicObject expenseItemDO = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId, expenseItemEnum.getEntityName());
			expenseNumber = expenseItemDO.getString(expenseItemEnum.getNumberName());
		}
		scope.put("tripitemnumber", scope, expenseNumber);
		scope.put("expenseitemnumber", scope, expenseNumber);
		Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();
		String invoiceDateStr = "";
		// With no invoice date, the script receives an empty string.
		if (invoiceDate != null) {
			invoiceDateStr = df.format(invoiceDate);
		}
		scope.put("invoicedate", scope, invoiceDateStr);
		scope.put("passengername", scope, item.getInvoiceEntryBO().getPassengerName());


		Object result = context.evaluateString(scope, js, null, -1, null);
		return (Boolean) result;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Builds the key by joining "field:value$$" for each field in order, with blank values turned
	 * into empty text; e.g. fields taxrateequal and buyernameequal with values 0.13 and blank give
	 * "taxrateequal:0.13$$buyernameequal:$$".
	 */
	private String getGroupKey(InvoiceItemEntryBO invoiceItem, List<String> euqalFields) {
		StringBuilder sb = new StringBuilder();
		for (String fieldName : euqalFields) {
			String value = EqualFiledCalc.of(fieldName).getFiledValue(invoiceItem);
			value = StringUtils.defaultIfBlank(value, "");
			String appendStr = fieldName + ":" + value + "$$";
			sb.append(appendStr);
		}
		return sb.toString();
	}

	/**
	 * Lets subclasses build an entry from a group through the same logic as process.
	 */
	protected ExpenseEntryBO expenseEntryBO(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
		return genExpenseEntryBO(groupedInvoiceItemEntryBOs);
	}

	/**
	 * Builds one expense entry from a non-empty group of invoice items and links every item back
	 * to it.
	 */
	private ExpenseEntryBO genExpenseEntryBO(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
		// 设值之前，重新生成一次id
		long entryId = ORM.create().genLongId(this.entityName);
		ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();

		InvoiceItemEntryBO firstInvoiceItemEntryBO = groupedInvoiceItemEntryBOs.get(0);
		expenseEntryBO.setEntryId(entryId);
		expenseEntryBO.setExpenseItemId(firstInvoiceItemEntryBO.getExpenseItemId());
		// The happen date comes from the form's bizdate only when the configuration takes the
		// expense date from the header and use-expense-date is on; otherwise getEarliestDate
		// computes it from the items.
		if ( Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(), StdConfigConstant.EXPENSE_DATE_VALUE_HEAD )
				&& getUseExpenseDate()) {
			expenseEntryBO.setHappenDate((Date) getModel().getValue("bizdate"));
		} else {
			expenseEntryBO.setHappenDate(getEarliestDate(groupedInvoiceItemEntryBOs));
		}

		// Invoices are made distinct before summing, so an invoice with several items adds its
		// airport construction fee once; a missing fee counts as zero.
		BigDecimal airportConstructionFeeAmount = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO()).distinct().map(
				invoiceBo -> ObjectUtils.defaultIfNull(invoiceBo.getAirportConstructionFee(), BigDecimal.ZERO)
		).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);

		Set<String> specialInvoiceTypes = InvoiceTypeComboBoxUtil.loadSpecialInvoiceTypes();
		// The entry counts as special only when every item's invoice type is in the special set.
		boolean isSpecialInvoice = groupedInvoiceItemEntryBOs.stream().allMatch(invoiceItem -> specialInvoiceTypes.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType()));
		expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);


		expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);
		expenseEntryBO.setTaxClassCodeId(firstInvoiceItemEntryBO.getGoodsCodeId());


		// 取第一个商品名称不为空的发票明细的商品名称
		Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP = groupedInvoiceItemEntryBOs.stream().filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGootsName())).findFirst();
		if (invoiceItemBOWithGoodNameOP.isPresent()) {
			expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGootsName());
		} else {
			expenseEntryBO.setGoodName("");
		}

		// Sets drop repeats, so two items from invoice 001 and one from 002 give "001,002", in no
		// fixed order.
		Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
		Set<String> invoiceCodeList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());
		expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
		expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));


		// Mixed rates leave the entry's rate at zero and list the rates as whole percents in the
		// remark; e.g. 0.06 and 0.13 give "6, 13" in set order.
		Set<BigDecimal> taxRates = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTaxRate).collect(Collectors.toSet());
		if (taxRates.size() == 1) {
			expenseEntryBO.setTaxRate(taxRates.iterator().next());
		} else {
			expenseEntryBO.setTaxRate(BigDecimal.ZERO);
			expenseEntryBO.setRemark(taxRates.stream().map(r -> r.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_EVEN).toString()).collect(Collectors.joining(", ")));
		}

		BigDecimal taxAmount = groupedInvoiceItemEntryBOs.stream().map(invoiceItem -> invoiceItem.getTaxAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

		// Unless non-deductible tax is imported, only items flagged as offset contribute tax,
		// using either the invoice-credit flag or the invoice-cloud flag depending on
		// configuration.
		if (!isImportNonDeductionTaxAmount()) {
			Stream<InvoiceItemEntryBO> entryBOStream;
			if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
				entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getIsOffset());
			} else {
				entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
			}
			BigDecimal reComputTaxAmount = entryBOStream.map(invoiceItem -> invoiceItem.getTaxAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			// The rate is zeroed when some tax was dropped or none remains; e.g. item taxes 6
			// (offset) and 4 (not) give 10 against 6, so the rate becomes zero and the entry's tax
			// is 6.
			if (taxAmount.compareTo(reComputTaxAmount) != 0 || reComputTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
				expenseEntryBO.setTaxRate(BigDecimal.ZERO);
			}
			taxAmount = reComputTaxAmount;
		}
		expenseEntryBO.setTaxAmount(taxAmount);

		// Must run after setTaxAmount, because it derives the offset amount from the entry's tax
		// amount.
		setOffset(groupedInvoiceItemEntryBOs, expenseEntryBO);

		BigDecimal totalAmount = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTotalAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		expenseEntryBO.setTotalAmount(totalAmount);

		// The net amount uses the possibly reduced tax; e.g. a total of 113 with tax 13 gives 100.
		expenseEntryBO.setNotIncludeTaxAmount(totalAmount.subtract(expenseEntryBO.getTaxAmount()));

		expenseEntryBO.setInvoiceType(firstInvoiceItemEntryBO.getInvoiceEntryBO().getInvoiceType());

		List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(
				item -> item.getInvoiceEntryBO()
		).collect(Collectors.toList());

		// 乘客名称集合
		List<String> passengers = invoiceEntryBOs.stream().filter(
				invoice -> StringUtils.isNotBlank(invoice.getPassengerName())
		).map(
				invoice -> invoice.getPassengerName()
		).collect(Collectors.toList());

		Set<String> vehicleInvoiceTypes = InvoiceTypeComboBoxUtil.loadVehicleInvoiceTypes();
		// Only vehicle-type invoices with both cities and a date feed the route.
		List<InvoiceEntryBO> vehicleInvoiceEntryBOs = invoiceEntryBOs.stream().filter(invoice ->
				vehicleInvoiceTypes.contains(invoice.getInvoiceType())
						&& StringUtils.isNotBlank(invoice.getStartCity())
						&& StringUtils.isNotBlank(invoice.getDestCity())
						&& invoice.getInvoiceDate() != null
		).collect(Collectors.toList());

		// Sorting by trip date makes the route run from the earliest invoice's start city to the
		// latest invoice's destination.
		vehicleInvoiceEntryBOs.sort((a, b) -> a.getInvoiceDateForSort().compareTo(b.getInvoiceDateForSort()));

		if (!vehicleInvoiceEntryBOs.isEmpty()) {
			InvoiceEntryBO firstInvoice = vehicleInvoiceEntryBOs.get(0);
			InvoiceEntryBO lastInvoice = vehicleInvoiceEntryBOs.get(vehicleInvoiceEntryBOs.size() - 1);
			String startCity = firstInvoice.getStartCity();
			String destCity = lastInvoice.getDestCity();
			//如果出发地以“市”结尾
			startCity = startCity.endsWith(ResManager.loadKDString("市", "MergeInvoiceServiceImpl_1", "fi-er-business", new Object[0])) ? startCity.substring(0, startCity.length() - 1) : startCity;
			destCity = destCity.endsWith(ResManager.loadKDString("市", "MergeInvoiceServiceImpl_1", "fi-er-business", new Object[0])) ? destCity.substring(0, destCity.length() - 1) : destCity;
			startCity = startCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoiceServiceImpl_2", "fi-er-business", new Object[0]), "");
			destCity = destCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoiceServiceImpl_2", "fi-er-business", new Object[0]), "");

			expenseEntryBO.setStartCity(startCity);
			expenseEntryBO.setEndCity(destCity);
			// Passengers come from every invoice in the group, not only vehicle ones, and are set
			// only when a route was found.
			expenseEntryBO.setPassengers(passengers);

		}

		List<Date> invoiceDateLst = invoiceEntryBOs.stream().filter(v -> v.getInvoiceDate() != null).map(v -> v.getInvoiceDate()).collect(Collectors.toList());

		// 如果发票里面没有找到合适的时间，取当前时间
		if (invoiceDateLst.isEmpty()) {
			Date d = new Date();
			expenseEntryBO.setStartDate(d);
			expenseEntryBO.setEndDate(d);
		} else {
			// Start and end dates are the earliest and latest invoice dates; with no dates at all,
			// both become the current time.
			invoiceDateLst.sort((a, b) -> a.compareTo(b));
			expenseEntryBO.setStartDate(invoiceDateLst.get(0));
			expenseEntryBO.setEndDate(invoiceDateLst.get(invoiceDateLst.size() - 1));
		}

		seatGrade(expenseEntryBO, groupedInvoiceItemEntryBOs);

		groupedInvoiceItemEntryBOs.forEach(item -> item.setExpenseEntryBO(expenseEntryBO));

		// 赋值费用明细行币种
		expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());

		return expenseEntryBO;
	}


	/**
	 * Stores seat grades per transport type under keys "2", "4" and "7" for invoice types key_10,
	 * key_9 and key_20; a key holds an empty set when the group has no invoice of that type.
	 */
	private void seatGrade(ExpenseEntryBO expenseEntryBO, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {

		List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(v -> v.getInvoiceEntryBO()).collect(Collectors.toList());

		// 创建舱等map保存数据
		Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);

		//航空舱等
		Set<String> airSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_10.getValue())).map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
		seatGrades.put("2", airSeatGrade);
		//火车舱等
		Set<String> trainSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_9.getValue())).map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
		seatGrades.put("4", trainSeatGrade);
		//船票舱等
		Set<String> shipSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_20.getValue())).map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
		seatGrades.put("7", shipSeatGrade);

		expenseEntryBO.setSeatGrades(seatGrades);
	}


	/**
	 * Must be called before process for the selected row's id to be reused.
	 */
	public void setCurSelectedItem(DynamicObject curSelectedItem) {
		this.curSelectedItem = curSelectedItem;
	}

	private long[] createEntryIds(String entryName, int length) {
		return ORM.create().genLongIds(entryName, length);
	}

	/**
	 * The entry is offset only when at least one item is offset, the expense item allows it (taken
	 * as true when the entry has no expense item) and the organisation allows it.
	 */
	private void setOffset(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs, ExpenseEntryBO expenseEntryBO) {
		Boolean isItemOffset = true;
		Boolean isInvoiceOffset;
		if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
			isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getIsOffset());
		} else {
			isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceCloudOffset());
		}

		if (expenseEntryBO.getExpenseItemId() != null && expenseEntryBO.getExpenseItemId() != 0) {
			ItemEnum item = groupedInvoiceItemEntryBOs.get(0).getItemEnum();
			DynamicObject expenseItem = BusinessDataServiceHelper.loadSingle(expenseEntryBO.getExpenseItemId(), item.getEntityName());
			isItemOffset = expenseItem.getBoolean(item.getOffsetName());
		}
		expenseEntryBO.setInvoiceIsOffset(isInvoiceOffset);
		boolean orgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();

		expenseEntryBO.setIsOffset(isInvoiceOffset && isItemOffset && orgOffset);

		// An offset entry moves all of its tax to the offset amount: tax 13 gives offset 13 and
		// in/out amount 0; otherwise offset 0 and in/out 13.
		if (expenseEntryBO.getIsOffset()) {
			expenseEntryBO.setOffsetAmount(expenseEntryBO.getTaxAmount());
		} else {
			expenseEntryBO.setOffsetAmount(BigDecimal.ZERO);
		}

		expenseEntryBO.setItemInOutAmount(expenseEntryBO.getTaxAmount().subtract(expenseEntryBO.getOffsetAmount()));
	}
}
