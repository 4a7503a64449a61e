/*
 * Imports invoices into a trip reimbursement bill on PC without creating expense items, and lets
 * the user link invoice rows to trip detail rows by hand. Links are stored as rows of the
 * "invoiceandexpense" entry, each holding one invoiceentryid and one expenseentryid. For bill kind
 * "0", beforeItemClick validates the selection, itemClick assigns ids and opens the
 * "er_tripexpensemapinvoice" modal, and closedCallBack rewrites the links and refreshes link
 * fields, display text and tax shares; bill kind "1" hands linking to
 * RelateExpenseOrTripItemAndInvoiceUtil. Row and entry deletions prune links whose invoice or
 * detail row no longer exists, and processInvoiceVO builds the import service chain.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 差旅报销单 不带费用项功能的PC端发票导入插件。
 */
public class ImportInvoiceForTripReimPCWithoutExpenseItem extends AbstractImportInvoiceForReimPCPlugin
		implements RowClickEventListener {

	private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimPCWithoutExpenseItem.class);

	/**
	 * Key of the import toolbar item; itemClick compares against it to open the invoice selection
	 * page.
	 */
	@Override
	protected String getItemEntryEntityKey() {
		return "importnotcreateitem";
	}

	/**
	 * Registers clicks for toolbar "advcontoolbarap31" and row clicks on the trip expense entry
	 * grid, so entryRowClick fires; the control is cast to AbstractGrid.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "advcontoolbarap31" });
		AbstractGrid expenseEntryGrid = (AbstractGrid) this.getView()
				.getControl(BillOfInvoice.TripReimburseBill.getExpenseEntryEntityName());
		expenseEntryGrid.addRowClickListener(this);
	}

	/**
	 * The link text built by updateIsMapExpense contains the expense item name, so it is rebuilt
	 * when expenseitem changes, but only for bill kind "0" with automatic mapping off.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// 手动关联发票时，费用项目变化后需要更新关联费用信息
		if (StringUtils.equals(name, "expenseitem")
				&& StringUtils.equals((String) this.getModel().getValue("billkind"), "0")) {
			Boolean isAutoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
			if (!isAutoMapInvoice) {
				this.updateIsMapExpense();
			}
		}
	}

	/**
	 * Guards the "mapinvoice" item. Each failed check shows a tip and cancels the event so
	 * itemClick does not run. Checks run in order: trips, trip details, invoice rows, a selection
	 * (bill kind "0" only), no invoicefrom "3" rows, then the inherited same-type check.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		IDataModel model = this.getModel();
		// 关联费用
		if (StringUtils.equals(itemKey, "mapinvoice")) {
			DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
			int tripEntryCount = tripEntry.size();
			if (tripEntryCount < 1) {
				log.info("差旅报销单的行程分录数量为0, 不能关联发票");
				this.getView().showTipNotification(ResManager.loadKDString("请先添加行程！",
						"ImportInvoiceForTripReimPCWithoutExpenseItem_0", "fi-er-formplugin"));
				evt.setCancel(true);
				return;
			}

			// Detail rows are summed across all trips; two trips with 0 and 3 details give 3 and
			// pass.
			int tripInfoEntry = 0;
			for (int i = 0; i < tripEntry.size(); i++) {
				DynamicObjectCollection expenseEntry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
				tripInfoEntry += expenseEntry.size();
			}

			if (tripInfoEntry < 1) {
				log.info("差旅报销单的差旅明细数量为0, 不能关联发票");
				this.getView().showTipNotification(ResManager.loadKDString("请先添加差旅明细！",
						"ImportInvoiceForTripReimPCWithoutExpenseItem_1", "fi-er-formplugin"));
				evt.setCancel(true);
				return;
			}

			int invoiceEntryCount = this.getModel().getEntryRowCount("invoiceentry");
			if (invoiceEntryCount < 1) {
				log.info("差旅报销单的发票信息分录数量为0, 不能关联费用");
				this.getView().showTipNotification(ResManager.loadKDString("请先导入发票信息！",
						"ImportInvoiceForTripReimPCWithoutExpenseItem_2", "fi-er-formplugin"));
				evt.setCancel(true);
				return;
			}

			EntryGrid invoiceEntry = this.getControl("invoiceentry");
			int[] selected = invoiceEntry.getSelectRows();

			DynamicObjectCollection invoiceDobjEntry = model.getEntryEntity("invoiceentry");

			String billKind = (String) this.getModel().getValue("billkind");
			// For bill kind other than "0" an empty selection is allowed, and the loops below then
			// run over zero rows.
			if (selected.length < 1 && StringUtils.equals(billKind, "0")) {
				log.info("当前选中发票信息分录为0行, 不能关联费用");
				this.getView().showTipNotification(ResManager.loadKDString("请先选择发票信息，再关联费用。",
						"ImportInvoiceForTripReimPCWithoutExpenseItem_3", "fi-er-formplugin"));
				evt.setCancel(true);
				return;
			}

			// Any selected invoice row with invoicefrom "3" blocks linking; the tip asks the user
			// to deselect it.
			for (int i = 0; i < selected.length; i++) {
				String invoicefrom = invoiceDobjEntry.get(selected[i]).getString("invoicefrom");
				if (StringUtils.equals(invoicefrom, "3")) {
					log.info("当前选中的发票中包含商旅发票, 不能关联费用：selected[i]");
					this.getView().showTipNotification(ResManager.loadKDString("选中发票中包含商旅发票，不能关联费用！请先取消选择商旅发票，再关联费用",
							"ImportInvoiceForTripReimPCWithoutExpenseItem_4", "fi-er-formplugin"));
					evt.setCancel(true);
					return;
				}
			}

			// Selected grid indices become invoice entry primary keys for the inherited
			// checkIsAllowMapTripOrExpenseEntry, which per its tip requires one invoice type.
			List<Long> invoiceEntryIds = Arrays.stream(selected)
					.mapToObj((index) -> (Long) invoiceDobjEntry.get(index).getPkValue()).collect(Collectors.toList());
			if (!this.checkIsAllowMapTripOrExpenseEntry(invoiceEntryIds)) {
				this.getView().showTipNotification(ResManager.loadKDString("所选中的发票必须是同一种类型。",
						"ImportInvoiceForTripReimPCWithoutExpenseItem_5", "fi-er-formplugin"));
				evt.setCancel(true);
			}

		}
	}

	/**
	 * The import item opens the invoice selection page. "mapinvoice" first gives every trip and
	 * detail row a real id, because link rows store ids and a new row's id is 0. Bill kind "0"
	 * opens the modal; bill kind "1" maps through the util and recomputes offsets at once.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (StringUtils.equalsIgnoreCase(itemKey, this.getItemEntryEntityKey())) {
			showSelectedInvoicePage(this.getExtView());
		} else if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoice")) {
			setAllTripInfoId();
			String billKind = (String) this.getModel().getValue("billkind");
			if (StringUtils.equals(billKind, "0")) {
				showTripMapInvoice();
			} else if (StringUtils.equals(billKind, "1")) {
				RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(this.getView(),
						BillOfInvoice.TripReimburseBill);
				InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(this.getModel());
			}
		}

	}

	/**
	 * Handles only the modal's action id with non-null return data. The map carries a list of trip
	 * item ids and a comma-joined invoice id string, e.g. "101, 102" becomes [101, 102] after
	 * trimming. Links are rewritten first, then display text, container state, tax shares and
	 * view, in that order.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData != null && StringUtils.equals("er_tripexpensemapinvoice", actionId)) {
			Map<String, Object> returnMap = (Map<String, Object>) returnData;
			List<Long> selectedTripItemIds = (List<Long>) returnMap.get("selectedTripItemIds");
			String selectedInvoiceIdStr = (String) returnMap.get("selectedInvoiceIds");

			List<Long> selectedInvoiceIds = Arrays.asList(StringUtils.split(selectedInvoiceIdStr, ",")).stream()
					.map((invoiceIdStr) -> {
						return Long.parseLong(invoiceIdStr.trim());
					}).collect(Collectors.toList());

			updateInvoiceEntryAndExpenseEntry(selectedTripItemIds, selectedInvoiceIds, true);
			updateIsMapExpense();
			updateInvoiceContainerCollapse();

			// refreshTaxAmountShare returns a message; a non-blank one is logged and shown as a
			// tip.
			String info = InvoiceUtils.refreshTaxAmountShare(this.getModel(),
					ErCommonUtils.getPk(this.getCostCompanyDO()), selectedInvoiceIds, selectedTripItemIds,
					InvoiceUtils.BillEntityType.TripReimburse);

			// Refreshes taxamount on the current detail row and the whole tripentry so recomputed
			// values appear.
			this.getView().updateView("taxamount",
					this.getModel().getEntryCurrentRowIndex("entryentity"));
			this.getView().updateView("tripentry");

			if (StringUtils.isNotBlank(info)) {
				log.info("差旅发票手动关联" + info);
				this.getView().showTipNotification(info);
			}
		}
	}

	/**
	 * Expands the invoice container when invoice rows exist; it never collapses it.
	 */
	private void updateInvoiceContainerCollapse() {
		int entryRowCount = this.getModel().getEntryRowCount("invoiceentry");
		AdvContainer invoiceAdvContainer = this.getControl("invoice_entry_container");
		if (entryRowCount > 0) {
			invoiceAdvContainer.setCollapse(false);
		}
	}

	/**
	 * Replaces the links of the given invoices with every invoice-by-trip-item pair, then
	 * recomputes each detail row's link fields. Example: invoices [A, B], items [x]: rows holding
	 * A or B are deleted, then (A, x) and (B, x) are created. With an empty item list only the
	 * deletion happens, which is how clearDirtExpenseAndInvoiceEntry unlinks invoices.
	 */
	private void updateInvoiceEntryAndExpenseEntry(List<Long> selectedTripItemIds, List<Long> selectedInvoiceIds,
			boolean needRefresh) {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);

		DynamicObjectCollection invoiceAndExpense = dataEntity.getDynamicObjectCollection("invoiceandexpense");
		DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
		DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");

		// Indices are collected first and deleted in one call, so deleting does not shift indices
		// still to be visited.
		List<Integer> needDelIndexs = Lists.newArrayList();
		for (int i = 0; i < invoiceAndExpense.size(); i++) {
			DynamicObject relation = invoiceAndExpense.get(i);
			Long invoiceId = relation.getLong("invoiceentryid");
			if (selectedInvoiceIds.contains(invoiceId)) {
				needDelIndexs.add(i);
			}
		}
		log.info((String.format("delete InvoiceAndExpense Entry lines : %s", needDelIndexs.toString())));
		model.deleteEntryRows("invoiceandexpense", needDelIndexs.stream().mapToInt((index) -> index).toArray());

		selectedInvoiceIds.stream()
				.forEach((selectedInvoiceId) -> selectedTripItemIds.stream().forEach((tripItemId) -> {
					// createNewEntryRow returns the new row's index, which the two setValue calls
					// target.
					int newIndex = model.createNewEntryRow("invoiceandexpense");
					log.info(String.format(
							"Create InvoiceAndExpense Entry line : %d , invoiceentryid : %d , tripItemId : %d",
							newIndex, selectedInvoiceId, tripItemId));
					model.setValue("invoiceentryid", selectedInvoiceId, newIndex);
					model.setValue("expenseentryid", tripItemId, newIndex);
				}));

		log.info("开始执行非智能关联发票循环");
		// Visits every detail row in every trip; setValue(field, value, j, i) addresses detail row
		// j under trip row i.
		for (int i = 0; i < tripEntry.size(); i++) {
			DynamicObjectCollection expenseEntry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
			for (int j = 0; j < expenseEntry.size(); j++) {
				DynamicObject itemExpense = expenseEntry.get(j);
				String itemfrom = itemExpense.getString("itemfrom");
				Long curExpenseItemId = (Long) itemExpense.getPkValue();

				// Detail rows with itemfrom "3" are left untouched; per the log they come from
				// business travel.
				if (StringUtils.equals(itemfrom, "3")) {
					log.info("来源为商旅的不处理非智能发票关联" + curExpenseItemId);
					continue;
				}
				// Invoice ids linked to this detail row; the matching invoice rows' numbers and
				// codes are comma-joined in invoice entry order, and are empty when nothing is
				// linked.
				Set<Long> currentSelectedInvoiceIds = invoiceAndExpense.stream()
						.filter((entry) -> curExpenseItemId == entry.getLong("expenseentryid"))
						.map((entry) -> entry.getLong("invoiceentryid")).collect(Collectors.toSet());
				String invoiceNo = invoiceEntry.stream()
						.filter((invoiceItem) -> currentSelectedInvoiceIds.contains(invoiceItem.getPkValue()))
						.map((invoiceItem) -> invoiceItem.getString("invoiceno")).collect(Collectors.joining(","));
				String invoiceCode = invoiceEntry.stream()
						.filter((invoiceItem) -> currentSelectedInvoiceIds.contains(invoiceItem.getPkValue()))
						.map((invoiceItem) -> invoiceItem.getString("invoicecode")).collect(Collectors.joining(","));
				log.info(curExpenseItemId + "关联的发票分录id： " + currentSelectedInvoiceIds + "，关联的发票号码： " + invoiceNo
						+ "，关联的发票代码： " + invoiceCode);
				// Only sources "1" and "0" are switched: no linked invoice gives Manual, any link
				// gives InvoiceCloud; other sources keep their value.
				if (StringUtils.equals(itemfrom, "1") || StringUtils.equals(itemfrom, "0")) {
					ItemFrom itemFrom = (currentSelectedInvoiceIds.isEmpty() ? ItemFrom.Manual
							: ItemFrom.InvoiceCloud);
					model.setValue("itemfrom", itemFrom.getValue(), j, i);
				}
				// The joined codes and numbers are stored through the InvoiceUtils getLimited
				// helpers, so an empty join clears both fields.
				model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceCode), j, i);
				model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceNo), j, i);

				// needRefresh false skips offset and out-amount recomputation;
				// clearDirtExpenseAndInvoiceEntry passes the negation of needsuppleinvoice.
				if (needRefresh) {
					// 更新发票抵销金额
					InvoiceOffsetUtils.setModelValue(this.getModel(), BillExpenseInfoFildKeyType.TripReimburse, j, i);
					InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), j, i);
				}

			}
		}
		log.info("结束执行非智能关联发票循环");

	}

	/**
	 * Rebuilds mapexpenseinfo and ismapexpense on every invoice row; bill kind "1" returns early
	 * because that mode uses the util instead. Details without an expense item get no text, so an
	 * invoice linked only to such rows gets "0". Example: invoice A linked to x ("P-Q：Hotel") and
	 * y (no item) gets "P-Q：Hotel" and "1".
	 */
	private void updateIsMapExpense() {
		IDataModel model = this.getModel();
		String billKind = (String) model.getValue("billkind");
		if (StringUtils.equals(billKind, "1")) {
			return;
		}
		DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
		DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
		DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");

		Map<Long, String> relationMap = Maps.newHashMap();
		tripEntry.stream().forEach((tripEntryItem) -> {
			DynamicObjectCollection expenseEntry = tripEntryItem.getDynamicObjectCollection("entryentity");
			expenseEntry.stream()
					.filter((expenseItem) -> expenseItem.getDynamicObject("expenseitem")
							/** 只关联有费用项目的 */
							!= null)
					.forEach((expenseItem) -> {
						// The trip row's from and to may be unset, and then they read as empty
						// text. The text reads like "from-to：item name".
						DynamicObject fromDO = tripEntryItem.getDynamicObject("from");
						DynamicObject toDO = tripEntryItem.getDynamicObject("to");
						String from = fromDO == null ? "" : fromDO.getLocaleString("name").toString();
						String to = toDO == null ? "" : toDO.getLocaleString("name").toString();
						String relationText = from + "-" + to + "：";
						String expenseitem = expenseItem.getDynamicObject("expenseitem")
								.getString("name");
						relationText += expenseitem;
						relationMap.put((Long) expenseItem.getPkValue(), relationText);
					});
		});

		// Invoice id to the texts of its linked details; a link whose detail has no text adds
		// nothing and creates no entry.
		Map<Long, List<String>> map = Maps.newHashMap();
		for (DynamicObject relation : invoiceAndExpense) {
			Long invoiceId = relation.getLong("invoiceentryid");
			Long expenseId = relation.getLong("expenseentryid");
			List<String> expenseText = map.get(invoiceId);
			if (expenseText == null) {
				expenseText = Lists.newArrayList();
			}
			String tripInfo = relationMap.get(expenseId);
			if (tripInfo != null) {
				expenseText.add(relationMap.get(expenseId));
				map.put(invoiceId, expenseText);
			}
		}

		log.info("开始循环");
		// Each invoice row gets its texts joined with "；" and flag "1", or empty text and "0".
		for (int i = 0; i < invoiceEntry.size(); i++) {
			Long invoiceId = (Long) invoiceEntry.get(i).getPkValue();

			// 拼接显示字符串
			if (map.containsKey(invoiceId)) {
				List<String> expenseText = map.get(invoiceId);
				String text = expenseText.stream().filter((relationText) -> StringUtils.isNotBlank(relationText))
						.collect(Collectors.joining("；"));
				model.setValue("mapexpenseinfo", text, i);
				model.setValue("ismapexpense", "1", i);
			} else {
				model.setValue("mapexpenseinfo", "", i);
				model.setValue("ismapexpense", "0", i);
			}
		}
		log.info("结束循环");
	}

	/**
	 * Opens the modal linking form for the selected invoice rows. It sends a display string of
	 * type key plus number joined with ", ", and the ids joined with "," (e.g. "11,12"), which
	 * closedCallBack splits again. The callback action id equals the form id so closedCallBack can
	 * recognise the return.
	 */
	private void showTripMapInvoice() {
		Map<String, Object> param = new HashMap<>();
		param.put("formId", "er_tripexpensemapinvoice");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
		EntryGrid invoiceEntry = this.getControl("invoiceentry");
		int[] selected = invoiceEntry.getSelectRows();
		DynamicObjectCollection invoiceItemEntrys = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("invoiceentry");
		// 所选发票信息
		StringBuilder selectedInvoiceInfoSb = new StringBuilder();

		// 所选发票id
		StringBuilder selectedInvoiceIdsSb = new StringBuilder();

		for (int i = 0; i < selected.length; i++) {
			DynamicObject invoiceItem = invoiceItemEntrys.get(selected[i]);
			String invoiceType = InvoiceTypeEnum.getByValue(invoiceItem.getString("invoicetype")).getKey();
			String invoiceNo = invoiceItem.getString("invoiceno");

			selectedInvoiceInfoSb.append(invoiceType);
			selectedInvoiceInfoSb.append(invoiceNo);
			selectedInvoiceInfoSb.append(", ");

			selectedInvoiceIdsSb.append(invoiceItem.getPkValue());
			selectedInvoiceIdsSb.append(",");
		}

		String showSelectedInvoice = selectedInvoiceInfoSb.toString();
		// Trailing separators are stripped; with no selection both strings stay empty.
		if (showSelectedInvoice.endsWith(", ")) {
			showSelectedInvoice = showSelectedInvoice.substring(0, showSelectedInvoice.length() - 2);
		}
		String selectedInvoiceIds = selectedInvoiceIdsSb.toString();
		if (selectedInvoiceIds.endsWith(",")) {
			selectedInvoiceIds = selectedInvoiceIds.substring(0, selectedInvoiceIds.length() - 1);
		}
		log.info(String.format("Send selectedInvoiceIds : %s ", selectedInvoiceIds));
		showParameter.setCustomParam("showselectedinvoice", showSelectedInvoice);
		showParameter.setCustomParam("selectedInvoiceIds", selectedInvoiceIds);
		OpenStyle openStyle = showParameter.getOpenStyle();
		openStyle.setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "er_tripexpensemapinvoice"));
		Map<String, Object> params = showParameter.getCustomParams();
		showParameter.setCustomParams(params);
		this.getView().showForm(showParameter);
	}

	/**
	 * Adding an invoice row refreshes the inherited enable state of automapinvoice.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String name = e.getEntryProp().getName();
		if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
			updateAutomapinvoiceEnable();
		}
	}

	/**
	 * needsuppleinvoice is read only when the entity has that property, otherwise it counts as
	 * false and needRefresh is true. Deleting a whole trip, detail or invoice entry with automatic
	 * mapping off prunes stale links.
	 */
	@Override
	public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
		String name = e.getEntryProp().getName();
		if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
			updateAutomapinvoiceEnable();
		}
		IDataEntityProperty needSuppleInvoiceProp = this.getModel().getProperty("needsuppleinvoice");
		Boolean isSuppleInvoice = false;
		if (needSuppleInvoiceProp != null) {
			isSuppleInvoice = (Boolean) this.getModel().getValue("needsuppleinvoice");
		}
		boolean autoMapInvoice = (boolean) this.getModel().getValue("automapinvoice");
		if (Arrays.asList("tripentry", "entryentity", "invoiceentry").contains(name) && !autoMapInvoice) {
			clearDirtExpenseAndInvoiceEntry(!isSuppleInvoice);
		}
	}

	/**
	 * Same pruning as afterDeleteEntry for single rows, followed by the util's link text refresh,
	 * a redraw of the current trip row, and reselecting its card when the control is a CardEntry.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String name = e.getEntryProp().getName();
		if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
			updateAutomapinvoiceEnable();
		}
		IDataEntityProperty needSuppleInvoiceProp = this.getModel().getProperty("needsuppleinvoice");
		Boolean isSuppleInvoice = false;
		if (needSuppleInvoiceProp != null) {
			isSuppleInvoice = (Boolean) this.getModel().getValue("needsuppleinvoice");
		}
		boolean autoMapInvoice = (boolean) this.getModel().getValue("automapinvoice");

		// 如果不是自动关联，需要清除脏的费用条目和发票条目
		if (Arrays.asList("tripentry", "entryentity", "invoiceentry").contains(name) && !autoMapInvoice) {
			clearDirtExpenseAndInvoiceEntry(!isSuppleInvoice);
			RelateExpenseOrTripItemAndInvoiceUtil.updateIsMapExpense(this.getView(),
					this.getModel().getDataEntity(true));

			int curTripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
			this.getView().updateView("tripentry", curTripIndex);
			Control tripEntry = this.getView().getControl("tripentry");
			if (tripEntry instanceof CardEntry) {
				((CardEntry) tripEntry).selectCard(curTripIndex);
			}

		}
	}

	/**
	 * Finds links whose detail id is not among current detail rows, or whose invoice id is not
	 * among current invoice rows, and removes them. Example: links (A, x) and (B, y), y deleted:
	 * the detail set is {y}, the invoice set is empty, and only (B, y) is deleted at the end.
	 */
	private void clearDirtExpenseAndInvoiceEntry(boolean needRefresh) {
		List<Long> selectedTripItemIds = Lists.newArrayList();
		List<Long> selectedInvoiceIds = Lists.newArrayList();
		IDataModel model = this.getModel();
		DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
		DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
		DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");

		// Starts with every linked detail id and removes each existing one, leaving only ids of
		// deleted details.
		Set<Long> expenseRelationSet = invoiceAndExpense.stream().map((entry) -> entry.getLong("expenseentryid"))
				.collect(Collectors.toSet());
		tripEntry.stream().forEach((tripInfo) -> {
			DynamicObjectCollection expenseEntry = tripInfo.getDynamicObjectCollection("entryentity");
			expenseEntry.stream().forEach((expenseItem) -> {
				Long expenseItemId = (Long) expenseItem.getPkValue();
				expenseRelationSet.remove(expenseItemId);
			});
		});

		// Stale detail ids have no entry in updateIsMapExpense's text map, so they add no text
		// even before their links are deleted.
		if (!expenseRelationSet.isEmpty()) {
			log.info("更新 [关联费用] 字段");
			this.updateIsMapExpense();
		}

		Set<Long> invoiceSet = invoiceEntry.stream().map((invoiceInfo) -> (Long) invoiceInfo.getPkValue())
				.collect(Collectors.toSet());
		Set<Long> invoiceRelationSet = invoiceAndExpense.stream()
				.filter((entry) -> !invoiceSet.contains(entry.getLong("invoiceentryid")))
				.map((entry) -> entry.getLong("invoiceentryid")).collect(Collectors.toSet());
		log.info("invoiceRelationSet:" + invoiceRelationSet);
		// Stale invoices go through updateInvoiceEntryAndExpenseEntry with an empty trip item
		// list, which deletes their links and recomputes detail link fields.
		if (!invoiceRelationSet.isEmpty()) {
			selectedInvoiceIds = invoiceRelationSet.stream().collect(Collectors.toList());
			log.info("selectedTripItemIds:" + selectedTripItemIds + ", selectedInvoiceIds:" + selectedInvoiceIds);
			updateInvoiceEntryAndExpenseEntry(selectedTripItemIds, selectedInvoiceIds, needRefresh);
		}

		// Every link matching either stale set is marked; indices are collected first and deleted
		// in one call.
		List<Integer> delIndexs = Lists.newArrayList();
		for (int i = 0; i < invoiceAndExpense.size(); i++) {
			DynamicObject relation = invoiceAndExpense.get(i);
			Long invoiceId = relation.getLong("invoiceentryid");
			Long expenseId = relation.getLong("expenseentryid");
			if (invoiceRelationSet.contains(invoiceId) || expenseRelationSet.contains(expenseId)) {
				delIndexs.add(i);
			}
		}

		this.getModel().deleteEntryRows("invoiceandexpense",
				delIndexs.stream().mapToInt((index) -> index.intValue()).toArray());
	}

	/**
	 * Without a cost company nothing happens; the automapinvoice enable state is refreshed only
	 * when invoice cloud is enabled for that company.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		Object costCompany = this.getModel().getValue("costcompany");
		if (costCompany == null) {
			return;
		}
		Long costCompanyId = ErCommonUtils.getPk(costCompany);
		boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
		if (invoiceIsEnabled) {
			updateAutomapinvoiceEnable();
		}
	}

	/**
	 * Registers the import services in this order: before-import, duplicate removal, pre-handling,
	 * copy into invoice entries (with the invoice currency and expense item mapping turned off),
	 * offset amounts, then invoice entry creation.
	 */
	@Override
	public void processInvoiceVO(InvoiceContext invoiceContext) {
		IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext);
		IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
		IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);

		IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(
				invoiceContext, getView().getEntityId());
		((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService)
				.setInvoiceCurrencyId(getInvoiceCurrency());
		((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setMapExpenseItem(false);
		IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
		CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);

		this.addProcessServices(beforeImportServiceImpl);
		this.addProcessServices(removeDuplicateInvoiceService);
		this.addProcessServices(addInvoiceItemService);
		this.addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
		this.addProcessServices(offsetAmountInvoiceService);
		this.addProcessServices(createInvoiceEntryServiceImpl);
	}

	/**
	 * Gives every trip row and its detail rows a real id, then writes tripentry back to the model.
	 */
	private void setAllTripInfoId() {
		DynamicObjectCollection tripEntry = this.getModel().getEntryEntity("tripentry");
		tripEntry.stream().forEach((tripItem) -> {
			setAndGetSelectedRowEntryId(tripItem);
			DynamicObjectCollection expenseEntry = tripItem.getDynamicObjectCollection("entryentity");
			expenseEntry.stream().forEach((expenseItem) -> setAndGetSelectedRowEntryId(expenseItem));
		});
		this.getModel().setValue("tripentry", tripEntry);
	}

	/**
	 * Returns the row's id, or when it is 0, generates one with ORM keyed by the form's entity id
	 * and stores it on the row.
	 */
	private Long setAndGetSelectedRowEntryId(DynamicObject entryEntity) {
		Long entryId = (Long) entryEntity.getPkValue();
		if (Objects.equals(entryId, 0L)) {
			entryId = ORM.create().genLongId(this.getView().getEntityId());
			entryEntity.set("id", entryId);
		}
		return entryId;
	}

	@Override
	protected Collection<DynamicObject> getAllItemEntryDOs() {
		/**
		 * 不需要处理
		 * 
		 */
		return null;
	}

	/**
	 * Tells the inherited mapping service that items are trip items.
	 */
	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
	}

	/**
	 * Returns null; processInvoiceVO here registers no item creation service.
	 */
	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		return null;
	}

	@Override
	public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {

	}

	@Override
	public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {

	}

	/**
	 * Marks this plugin as the PC variant.
	 */
	@Override
	public boolean isPc() {

		return true;
	}

	@Override
	public String getCustomeEventName() {
		return null;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

	}

	/**
	 * Only bill kind "1" reacts, and only to clicks on the trip expense entry grid that report
	 * selected rows; the util then selects the linked invoice rows.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// 费用分录点击时，选中与之关联的发票分录行

		Object source = evt.getSource();
		if (source instanceof EntryGrid) {
			EntryGrid grid = (EntryGrid) source;
			String entryKey = grid.getEntryKey();
			int[] rowIndexs = grid.getSelectRows();
			String billKind = (String) getModel().getValue("billkind");
			if (StringUtils.equals(billKind, "1")
					&& StringUtils.equals(entryKey, BillOfInvoice.TripReimburseBill.getExpenseEntryEntityName())
					&& rowIndexs != null) {
				RelateExpenseOrTripItemAndInvoiceUtil.selectedRelateInvoiceEntryByClickExpenseEntry(this.getView(),
						BillOfInvoice.TripReimburseBill);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}
}
