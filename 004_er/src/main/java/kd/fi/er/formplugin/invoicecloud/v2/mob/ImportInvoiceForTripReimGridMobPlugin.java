/*
 * Mobile form plugin for a travel reimbursement bill whose trip item rows sit inside each trip
 * row; it supplies trip-specific services to the inherited invoice import flow, adjusts or deletes
 * item rows when invoices go away, and opens invoice lists from clicks. Clicking btn_add_invoice
 * runs importInvoice, which makes sure the bill has an id and opens the import page with the
 * callback key IMPORT_INVOICE_IN_MOB. closedCallBack then parses the returned JSON into
 * SimpleXhInvoiceVO, hands it to handleXhInvoice and saves attachments. Because item rows are
 * nested, methods that change them first make the owning trip row current in the model, then pass
 * item indexes for that trip.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.AdjusetItemEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 报销单导入发票插件
 * </p>
 */
public class ImportInvoiceForTripReimGridMobPlugin extends AbstractImportInvoiceForReimMobPlugin {
	private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimGridMobPlugin.class);
	/**
	 * Key of the item entry nested in every trip row; it is also what getItemEntryEntityKey
	 * returns, so inherited code works on this nested entry.
	 */
	private static final String TRIP_ITEM_ENTRY = "entryentity";
	private static final String TRIP_ENTRY = "tripentry";
	/**
	 * Label controls that entryPageRule shows only while the item entry has rows.
	 */
	private static final String LAB_ENTRY_DELETE = "lab_entry_delete";
	private static final String LAB_ENTRY_DONE = "lab_entry_done";

	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
	}

	@Override
	protected void loadAfterProcessUpdateData(InvoiceContext ctx) {
		super.loadAfterProcessUpdateData(ctx);
		// After the parent has loaded the data, item offsets are recomputed first, then the
		// reimbursement amount fields, then the pay amount using the bill's loanchecktype value.
		InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(this.getModel());
		AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), false);
		AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), (String) this.getModel().getValue("loanchecktype"));
	}

	@Override
	protected void loadAfterProcessUpdateView() {
		super.loadAfterProcessUpdateView();
		InvoiceUtils.updateInvoiceLabel(this.getView());
		entryPageRule();
	}

	protected void entryPageRule() {
		// With no item rows the edit flag editentry is reset to "0" and both labels are hidden;
		// otherwise the labels are shown.
		int index = this.getModel().getEntryRowCount(TRIP_ITEM_ENTRY);
		if (index == 0) {
			this.getModel().setValue("editentry", "0");
			this.getView().setVisible(Boolean.FALSE, LAB_ENTRY_DELETE, LAB_ENTRY_DONE);
		} else {
			this.getView().setVisible(Boolean.TRUE, LAB_ENTRY_DELETE, LAB_ENTRY_DONE);
		}
	}

	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext ctx) {
		// The item-creation service gets the shared context, the model and the org offset flag.
		return new CreateTripItemEntryServiceImpl(ctx, this.getModel(), isOrgOffset());
	}

	@Override
	protected IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext ctx) {
		// Service run before item rows are created.
		return new TripRemoveSameItemServiceImpl(ctx, this.getModel());
	}

	/**
	 * 删除各行程下分录ID在needDelItemEntryId中的差旅项目分录
	 */
	@Override
	public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection tripEntryEntities = dataEntity.getDynamicObjectCollection(TRIP_ENTRY);
		for (int tripIndex = 0; tripIndex < tripEntryEntities.size(); tripIndex++) {
			// Row indexes to delete in this trip; a set, so an index is never collected twice.
			Set<Integer> list = new HashSet<>();
			// Makes this trip row current so the indexes passed to deleteEntryRows for the nested
			// entry refer to this trip's items.
			model.setEntryCurrentRowIndex(TRIP_ENTRY, tripIndex);
			DynamicObject tripEntryDO = tripEntryEntities.get(tripIndex);
			DynamicObjectCollection tripItemEntryEntities = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
			for (int tripItemIndex = 0; tripItemIndex < tripItemEntryEntities.size(); tripItemIndex++) {
				// Rows match on their primary key; an empty input set leaves every trip unchanged.
				if (needDelItemEntryId.contains(tripItemEntryEntities.get(tripItemIndex).getPkValue())) {
					list.add(tripItemIndex);
				}
			}

			// deleteEntryRows is called only for trips that had a match.
			if (!list.isEmpty()) {
				model.deleteEntryRows(TRIP_ITEM_ENTRY, list.stream().mapToInt(Integer::valueOf).toArray());
			}
		}

	}

	@Override
	protected String getCloseCallBackKey() {
		return "";
	}

	@Override
	public boolean isPc() {
		return false;
	}

	@Override
	public String getCustomeEventName() {
		return "alreadyBackFromInvoiceCloud"; // 拉取发票完毕
	}

	@Override
	public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {
		IDataModel model = this.getModel();
		int tripEntryRowCount = model.getEntryRowCount(TRIP_ENTRY);
		// Nothing is adjusted when the bill has no trip rows or the map is empty; both cases only
		// log.
		if (tripEntryRowCount < 1) {
			log.info("差旅报销单无行程分录数据");
			return;
		}

		if (adjuestItemEntryBOs.isEmpty()) {
			log.info("没有需要调整的差旅项目分录");
			return;
		}

		// Only the first key of the map picks the trip row, so only items under that trip are
		// adjusted here; if that id is 0 or not found, the current trip row stays as it was.
		this.selectTripEntryByTripItemId(Lists.newArrayList(adjuestItemEntryBOs.keySet()).get(0));

		int tripEntryIndex = model.getEntryCurrentRowIndex(TRIP_ENTRY);

		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection tripEntryDOs = dataEntity.getDynamicObjectCollection(TRIP_ENTRY);
		DynamicObject tripEntryDO = tripEntryDOs.get(tripEntryIndex);

		DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY);

		// Each item row of the chosen trip whose primary key is a map key is reduced by that
		// entry's amounts.
		for (int index = tripItemEntryDOs.size() - 1; index >= 0; index--) {
			DynamicObject expenseEntryDO = tripItemEntryDOs.get(index);

			if (adjuestItemEntryBOs.containsKey(expenseEntryDO.getPkValue())) {
				AdjusetItemEntryBO adjusetItemEntryBO = adjuestItemEntryBOs.get(expenseEntryDO.getPkValue());

				BigDecimal oldTotalAmount = (BigDecimal) model.getValue("orientryamount", index);
				BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index);
				BigDecimal oldExcludeAmout = (BigDecimal) model.getValue("notaxamount", index);
				BigDecimal oldDeductibleTax = (BigDecimal) model.getValue("deductibletax", index);
				// New values are old minus the removed invoice amounts, e.g. an item total of 300
				// with a removed invoice total of 100 becomes 200.
				BigDecimal newTotalAmount = oldTotalAmount.subtract(adjusetItemEntryBO.getTotalAmount());
				BigDecimal newTaxAmount = oldTaxAmount.subtract(adjusetItemEntryBO.getTaxAmount());
				BigDecimal newExcludeAmount = oldExcludeAmout.subtract(adjusetItemEntryBO.getExcludeTaxAmount());
				// Deductible tax is reduced by the removed tax amount, not by a separate
				// deductible figure.
				BigDecimal newDeductibleTax = oldDeductibleTax.subtract(adjusetItemEntryBO.getTaxAmount());

				// Writes pass both the item index and the trip index; each original-currency
				// amount is followed by refreshing its converted field from the row's exchangerate
				// and expquotetype.
				model.setValue("orientryamount", newTotalAmount, index, tripEntryIndex);
				AmountUtils.refreshCurrAmount(model, newTotalAmount, "entryamount", "exchangerate", "expquotetype", index, tripEntryIndex);

				model.setValue("orientryappamount", newTotalAmount, index, tripEntryIndex);
				AmountUtils.refreshCurrAmount(model, newTotalAmount, "entryappamount", "exchangerate", "expquotetype", index, tripEntryIndex);

				// Airport construction fee is replaced by the entry's value, not reduced.
				model.setValue("airportconstructionfee", adjusetItemEntryBO.getAirportConstructionFee(), index, tripEntryIndex);
				// Tax is clamped at zero: old tax 6 minus removed 9 gives -3, so taxamount becomes
				// 0 and notaxamount takes the whole new total.
				if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
					model.setValue("taxamount", BigDecimal.ZERO, index, tripEntryIndex);
					model.setValue("notaxamount", newTotalAmount, index, tripEntryIndex);
				} else {
					model.setValue("taxamount", newTaxAmount, index, tripEntryIndex);
					model.setValue("notaxamount", newExcludeAmount, index, tripEntryIndex);
				}

				// Deductible tax is clamped at zero in the same way.
				if (newDeductibleTax.compareTo(BigDecimal.ZERO) < 0) {
					model.setValue("deductibletax", BigDecimal.ZERO, index, tripEntryIndex);
				} else {
					model.setValue("deductibletax", newDeductibleTax, index, tripEntryIndex);
				}

				// Invoice code and number are replaced by the entry's combined values, shortened
				// by the InvoiceUtils limits.
				model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(adjusetItemEntryBO.getUnionInvoiceCode()), index, tripEntryIndex);
				model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(adjusetItemEntryBO.getUnionInvoiceNo()), index, tripEntryIndex);
			}

		}

	}

	private void selectTripEntryByTripItemId(Long tripItemEntryId) {
		// An id of 0 only logs and keeps the current trip row.
		if (Objects.equals(tripItemEntryId, 0L)) {
			log.info("需要删除的差旅项目分录entryid为0, 不删除" + tripItemEntryId);
			return;
		}

		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection tripEntryDOs = dataEntity.getDynamicObjectCollection(TRIP_ENTRY);

		// The first trip row containing an item with this primary key becomes current; without a
		// match the current row is unchanged.
		for (int i = 0; i < tripEntryDOs.size(); i++) {
			DynamicObject tripEntryDO = tripEntryDOs.get(i);
			DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
			boolean anyMatch = tripItemEntryDOs.stream().anyMatch(tripItemEntryDO -> {
				return Objects.equals(tripItemEntryDO.getPkValue(), tripItemEntryId);
			});

			if (anyMatch) {
				model.setEntryCurrentRowIndex(TRIP_ENTRY, i);
				break;
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String name = e.getEntryProp().getName();
		// Deleting invoice rows refreshes the invoice count label.
		if (StringUtils.equals(name, "invoiceentry")) {
			InvoiceUtils.updateInvoiceLabel(getView());
		} else if (StringUtils.equals(name, getItemEntryEntityKey())) {
			// From the first reported deleted index to the end every remaining item row is
			// redrawn, e.g. deleting row 2 of 5 leaves 4 rows and redraws rows 2 and 3.
			int rowIndex = e.getRowIndexs()[0];
			int size = this.getModel().getEntryRowCount(getItemEntryEntityKey());
			for (int i = rowIndex; i < size; i++) {
				this.getView().updateView(getItemEntryEntityKey(), i);
			}
		}

	}

	/**
	 * 界面加载。绑定完数据以后
	 * 
	 * @param e 绑定完数据事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 更新单据发票数
		InvoiceUtils.updateInvoiceLabel(this.getView());
		// 对发票云重复发票处理
		ShowInvoiceCloudPageUtil.registCheckback(this);
	}

	/**
	 * 注册事件
	 * 
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The three controls handled in click.
		this.addClickListeners("image_invoice", "lbl_invoicecount", "btn_add_invoice");

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();

		if (!(source instanceof Control)) {
			return;
		}

		Control ctl = (Control) source;
		String key = ctl.getKey();
		if (StringUtils.equals(key, "image_invoice")) {
			IDataModel model = this.getModel();
			DynamicObject dataEntity = model.getDataEntity(true);
			DynamicObjectCollection tripEntryEntities = dataEntity.getDynamicObjectCollection(TRIP_ENTRY);
			// The clicked item is found from the current trip row and the current item row.
			int tripIndex = this.getModel().getEntryCurrentRowIndex(TRIP_ENTRY);
			int rowIndex = this.getModel().getEntryCurrentRowIndex(TRIP_ITEM_ENTRY);
			DynamicObject expenseEntryDO = tripEntryEntities.get(tripIndex).getDynamicObjectCollection(TRIP_ITEM_ENTRY).get(rowIndex);
			Long itemEntryID = (Long) expenseEntryDO.getPkValue();

			// Serial numbers are gathered from three sources into one list in this order, without
			// removing duplicates: the item id lookup, invoice number and code, then linked
			// invoice rows.
			List<String> serialNos = new ArrayList<>();
			// 根据分录ID 从中间表获取发票序列号
			serialNos.addAll(getSerialNosByItemEntryId(itemEntryID));
			// invoiceno_entry, invoicelink 根据发票号码，发票代码获取中间表中的序列号
			String rawInvoiceNo = expenseEntryDO.getString("invoiceno_entry");
			String rawInvoiceCode = expenseEntryDO.getString("invoicelink");

			// The number and code lookup runs only when both fields are non-empty.
			if (StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)) {
				// Splitting "A,B" gives {"A","B"}, and the raw value is added too, giving
				// {"A","B","A,B"}.
				Set<String> invoiceNos = Arrays.stream(rawInvoiceNo.split(",")).collect(Collectors.toSet());
				Set<String> invoiceCodes = Arrays.stream(rawInvoiceCode.split(",")).collect(Collectors.toSet());
				invoiceNos.add(rawInvoiceNo);
				invoiceCodes.add(rawInvoiceCode);

				// 发票号码、代码可能以逗号拼接，拆分后连同原值一起查询序列号
				List<String> serialNosFromInvoiceMergeEntry = getSerialNosByInvoiceNoAndCode(invoiceNos, invoiceCodes);

				serialNos.addAll(serialNosFromInvoiceMergeEntry);
			}

			// 从invoiceandexpense获取发票序列号
			Set<Long> invoiceEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense").stream()
					.filter(entry -> Objects.equals(entry.getLong("expenseentryid"), itemEntryID))
					.map(entry -> entry.getLong("invoiceentryid"))
					.collect(Collectors.toSet());

			// Serial numbers of invoice rows whose primary key is linked to this item in
			// invoiceandexpense.
			List<String> mapSerialNos = dataEntity.getDynamicObjectCollection("invoiceentry")
					.stream()
					.filter(entry -> invoiceEntryIds.contains(entry.getPkValue()))
					.map(entry -> entry.getString("serialno"))
					.collect(Collectors.toList());

			serialNos.addAll(mapSerialNos);

			// showInvoiceList returns without opening anything when no serial number was found.
			showInvoiceList(serialNos);
		} else if (StringUtils.equals(key, "lbl_invoicecount")) {
			// The count label opens every serial number on the bill, using the cost company's
			// invoice cloud config.
			List<String> serialNos = getAllSerialNos();
			ShowInvoiceCloudPageUtil.showAllInvoiceList(
					this,
					KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO())),
					serialNos);
		} else if ("btn_add_invoice".equalsIgnoreCase(key)) {
			// The key is compared ignoring case; after starting the import the click key is
			// recorded.
			importInvoice();
			setMobClicKey("btn_add_invoice");
		}
	}

	@Override
	protected String getItemEntryEntityKey() {
		return TRIP_ITEM_ENTRY;
	}

	@Override
	protected DynamicObjectCollection getAllItemEntryDOs() {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection tripEntryEntities = dataEntity.getDynamicObjectCollection(TRIP_ENTRY);
		// Items of all trips flattened into one new collection, in trip order and then item order.
		return tripEntryEntities.stream()
				.flatMap(tripEntry -> tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY).stream()) // 将每个 TripEntry 的 ItemEntry 集合展平
				.collect(Collectors.toCollection(DynamicObjectCollection::new));
	}

	/**
	 * 显示发票
	 * 
	 * @param serialNos
	 */
	@Override
	public void showInvoiceList(List<String> serialNos) {
		if (serialNos == null || serialNos.isEmpty()) {
			log.info("发票序列号为空, 不需要查看发票");
			return;
		}
		// The config comes from the cost company's primary key.
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO()));
		ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
	}

	/**
	 * 启用星瀚发票云但移动端未启用时，隐藏导入发票区域
	 */
	@Override
	protected void processWhenInvoiceIsEnable() {
		if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloudInMob()) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "flex_importinvoice" });
		}
	}

	/**
	 * 导入发票功能不可见时执行的操作
	 */
	@Override
	protected void processWhenInvoiceIsDisable() {
		// 删除全部发票分录以及来源于发票云的差旅项目分录
		int invoiceHeadCount = this.getModel().getEntryRowCount("invoiceentry");
		// Indexes 0 to count-1, e.g. 3 invoice rows give [0,1,2]; with none the array is empty.
		int[] rowIndexs = IntStream.range(0, invoiceHeadCount).toArray();
		this.getModel().deleteEntryRows("invoiceentry", rowIndexs);// 删除发票分录
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection tripEntryEntities = dataEntity.getDynamicObjectCollection(TRIP_ENTRY);

		for (int tripIndex = 0; tripIndex < tripEntryEntities.size(); tripIndex++) {
			// Makes the trip row current so the indexes given to deleteEntryRows refer to this
			// trip's items.
			model.setEntryCurrentRowIndex(TRIP_ENTRY, tripIndex);
			DynamicObject tripEntryDO = tripEntryEntities.get(tripIndex);
			DynamicObjectCollection tripItemEntryEntities = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY);

			List<Integer> needDelTripItemRowIndexs = Lists.newArrayListWithCapacity(tripItemEntryEntities.size());
			for (int tripItemIndex = 0; tripItemIndex < tripItemEntryEntities.size(); tripItemIndex++) {
				String itemFrom = tripItemEntryEntities.get(tripItemIndex).getString("itemfrom");
				// Only items whose itemfrom equals the invoice cloud value are removed; other
				// items stay.
				if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
					needDelTripItemRowIndexs.add(tripItemIndex);
				}
			}

			if (!needDelTripItemRowIndexs.isEmpty()) {
				int[] deletedIndexs = needDelTripItemRowIndexs.stream().mapToInt(i -> i).toArray();
				this.getModel().deleteEntryRows(getItemEntryEntityKey(), deletedIndexs);
			}
		}
	}

	/**
	 * 导入发票
	 */
	protected void importInvoice() {
		// 费用承担公司
		long orgid = 0L;
		// The cost company decides which org's invoice cloud config is used; without one, the org
		// id of the current request is used.
		Object costCompanyValue = this.getModel().getValue("costcompany");

		if (costCompanyValue == null) {
			RequestContext requestContext = RequestContext.get();
			orgid = requestContext.getOrgId();
		} else {
			orgid = ((DynamicObject) costCompanyValue).getLong("id");
		}

		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgid);
		// Without a config, or with a blank firm name, a tip is shown and the import page is not
		// opened.
		if (config == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置", "ImportInvoiceForTripReimGridMobPlugin_0", "fi-er-formplugin", new Object[0]));
			return;
		}

		String firmName = config.getFirmname();
		if (StringUtils.isBlank(firmName)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能.", "ImportInvoiceForTripReimGridMobPlugin_1", "fi-er-formplugin", new Object[0]));
			return;
		}

		log.info("打开小程序，选择发票");

		DynamicObject dataEntity = this.getModel().getDataEntity();
		Long billId = (Long) dataEntity.getPkValue();
		// A bill with a null or 0 primary key gets a newly generated id, written to the model's id
		// field, so the request always carries a non-zero bill id.
		if (billId == null || Objects.equals(billId, 0L)) {
			billId = ORM.create().genLongId(this.getModel().getDataEntityType());
			this.getModel().setValue("id", billId);
		}

		// The request carries the bill id, invoicing org, tax registration number and entity name.
		ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
		importRequestParam.setBillId(String.valueOf(billId));
		importRequestParam.setInvoiceCompanyId(orgid);
		importRequestParam.setTaxRegNum(config.getTaxRegnum());
		importRequestParam.setEntityName(dataEntity.getDataEntityType().getName());

		// The callback key must match the one checked in closedCallBack.
		InvoiceService.getInstanceService().showImportInvoicePageInMob(this,
				this.getModel(),
				new CloseCallBack(this, "IMPORT_INVOICE_IN_MOB"),
				importRequestParam);
	}

	/**
	 * 页面关闭回调函数
	 *
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// 获取返回的actionId
		String actionId = closedCallBackEvent.getActionId();

		if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
			Object returnData = closedCallBackEvent.getReturnData();

			// JSON return data is converted to SimpleXhInvoiceVO by serialising it and parsing it
			// back.
			if (returnData instanceof JSONObject) {
				JSONObject importInvoiceReturnData = (JSONObject) returnData;
				log.info("星瀚发票云导入发票，returnData: {}", importInvoiceReturnData);

				SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),
						SimpleXhInvoiceVO.class);

				// 处理发票
				if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
					if (!handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())) {
						invoiceDeletePageRule(isDeleting());
						return;
					}
				}

				// Attachments are saved whenever handling did not fail, including when no invoice
				// data came back.
				saveAttachment(this.getView(), simpleXhInvoiceVO.getAttachData());
			} else {
				// Non-JSON return data is passed to mobTest only when both the intranet flag and
				// the MOB simulator setting are on.
				if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
					mobTest(returnData);
				}
			}
			invoiceDeletePageRule(isDeleting());
		}

		// Runs for every closed page, whatever its action id.
		handleDeleteAttachment(closedCallBackEvent);
	}

	/**
	 * 获取按钮点击标识
	 *
	 * @return
	 */
	@Override
	protected String getMobClicKey() {
		// Same key that click records after starting an import.
		return "btn_add_invoice";
	}
	
}
