/*
 * Drives the editing form of a travel reimbursement bill, where each trip row (tripentry) owns
 * expense detail rows (entryentity) and the header also carries account, loan-clearing, invoice
 * and write-off entries. Framework events arrive here and delegate to helper classes: row adds and
 * deletes renumber rows, recompute totals and prune matching invoice rows; property changes
 * propagate currency, offset and company effects; closed dialogs write the chosen expense item and
 * copy trip fields into detail rows. State shared across events lives in the page cache ("flag"
 * and "allowdeleteinvoice") and in the loanClearFlag field. afterLoadData runs before
 * afterBindData, and the F7 and list dialogs opened from click are finished in closedCallBack by
 * matching the action id.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.fi.er.model.FormModel;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.StringUtils;

/**
 * Adds travel-reimbursement behaviour on top of the base trip editor for both the card and grid
 * form ids in tripReimTypeByFormId; every override calls super before its own work except
 * afterDoOperation and preOpenForm.
 */
public class TripReimburseBillEdit extends TripBaseBillEdit implements UploadListener {
	private static Log logger = LogFactory.getLog(TripReimburseBillEdit.class);

	/**
	 * Keys of the controls registered for clicks; ADD_EXPENSE is also the target key of the
	 * floating expense picker, and both tips keys are routed to the UPDATE_EXPENSE button.
	 */
	public static final String ADD_EXPENSE = "addexpense";
	public static final String UPDATE_EXPENSE = "updateexpense";
	public static final String EXPENSE_ENTRY_FLEX = "expenseentryflex";
	public static final String TRIPITEM_TIPS_CARD = "tripitemtipscard";
	public static final String TRIPITEM_TIPS_LABEL = "trip_expense_tips";
	/**
	 * Starts true for each plugin instance and is set to false in afterDeleteRow whenever a trip
	 * row or expense detail row is removed.
	 */
	private boolean loanClearFlag = true;

	/**
	 * 审批后的单据状态
	 */
	private static String[] afterApproveStatus = {ErBillStatusEnum.E.toString(), ErBillStatusEnum.F.toString(),
			ErBillStatusEnum.G.toString(), ErBillStatusEnum.H.toString(), ErBillStatusEnum.I.toString()};
	/**
	 * 票务的账单类型
	 */
	private static String[] orderType = {"er_planebill", "er_trainbill", "er_vehiclebill", "er_hotelbill"};
	// 表单标识对应的差旅报销类型（卡片式/表格式）
	private static final Map<String, String> tripReimTypeByFormId = new HashMap<>(16);

	static {
		// preOpenForm compares these values with the user's configured reimbursement type; a form
		// id missing from this map is never cancelled there.
		tripReimTypeByFormId.put("er_tripreimbursebill", "card");
		tripReimTypeByFormId.put("er_tripreimbill_grid", "grid");
	}

	/**
	 * Makes the currency and cost-department F7 pickers single-select, routes account entry row
	 * clicks to entryRowClick and attaches the expense item F7 filter; entrycurrency and
	 * entrytravelexpenseitem are null-checked, but accountcurrency, costdept and accountentry are
	 * dereferenced directly, so every form using this plugin must contain them.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{ADD_EXPENSE, UPDATE_EXPENSE, TRIPITEM_TIPS_CARD, TRIPITEM_TIPS_LABEL});
		BasedataEdit entrycurrencyF7 = getControl("entrycurrency");
		if (entrycurrencyF7 != null){
			entrycurrencyF7.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
				ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				// 设置为单选
				formShowParameter.setMultiSelect(Boolean.FALSE);
			});
		}
		BasedataEdit accountcurrencyF7 = getControl("accountcurrency");
		accountcurrencyF7.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
			ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			// 设置为单选
			formShowParameter.setMultiSelect(Boolean.FALSE);
		});
		BasedataEdit costDeptF7 = getControl("costdept");
		costDeptF7.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
			ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			// 设置为单选
			formShowParameter.setMultiSelect(Boolean.FALSE);
		});

		EntryGrid accountentry = this.getControl("accountentry");
		accountentry.addRowClickListener(this);

		// The entity type name is passed, together with the detail cost-department field key, so
		// the expense item F7 listener can filter per bill type and department.
		String number = this.getModel().getDataEntityType().getName();
		BasedataEdit entryexpenseitemF7 = getControl("entrytravelexpenseitem");
		if (null != entryexpenseitemF7) {
			entryexpenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(getView(), number, "entrycostdept"));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The deductible tax display mode is applied for new bills here and again in afterLoadData
		// for loaded bills.
		super.afterCreateNewData(e);
		// 设置可抵扣税额显示方式
		CommonServiceHelper.getDeductibleTaxShowType(this.getModel(),this.getView());
	}

	/**
	 * Renumbers detail rows when an expense row is added; for new account rows it re-applies the
	 * account currency when the company parameter is "1" and multi-currency is on.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		switch (entryName) {
			case "entryentity":
				// 刷新单据体序号
				CoreBaseBillServiceHelper.refreshEntryRowSeq(this.getModel(), false);
				break;
			case "accountentry":
				// Stays "0" when the bill has no company, so the currency re-apply below is
				// skipped.
				String isgetaccountcurrency = "0";
				if(this.getModel().getValue("company") != null) {
					isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
				}
				boolean iscurrency = (Boolean)model.getValue("iscurrency");
				if ("1".equals(isgetaccountcurrency) && iscurrency) {
					RowDataEntity[] rowDataEntities = e.getRowDataEntities();

					for(RowDataEntity row : rowDataEntities) {
						int rowIndex = row.getRowIndex();
						// The currency is read without a row index, then cleared on the new row
						// inside beginInit/endInit so no change event fires; the following
						// setValue then moves the field from null to that currency and is treated
						// as a real change for this row.
						DynamicObject accountcurrency = (DynamicObject)model.getValue("accountcurrency");
						model.beginInit();
						model.setValue("accountcurrency", (Object)null, rowIndex);
						model.endInit();
						model.setValue("accountcurrency", accountcurrency, rowIndex);
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		// Default pay modes are filled in before binding, so rows loaded without a pay mode show
		// one at once.
		super.afterLoadData(e);
		initAccountEntryInfo();
		// 单据状态不为A、D时隐藏行程面板行
		IDataModel model = this.getModel();
		String billStatus = (String) model.getValue("billstatus");
		// The comparison ignores case here, while afterBindData uses an exact match for the same
		// check.
		if (!ErBillStatusEnum.A.toString().equalsIgnoreCase(billStatus)
				&& !ErBillStatusEnum.D.toString().equalsIgnoreCase(billStatus)) {
			this.getView().setVisible(false, new String[]{"cardentryfixrowap1"});
		}

		// 设置可抵扣税额显示方式
		CommonServiceHelper.getDeductibleTaxShowType(model,this.getView());
	}

	/**
	 * Sets panel visibility, mandatory cost fields and display-only defaults after the data is
	 * bound, then selects the first trip row and refreshes invoice, vehicle, sequence, traveller
	 * count and amount labels that depend on it.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		//展示票据信息
		PublicBillUtil.showInvoiceEntry(getView());
		// 财务信息：冲借款分录无数据时收起面板
		Container advconap1 = this.getControl("advconap1");
		Boolean isloan = (Boolean) model.getValue("isloan");
		if (advconap1 != null && isloan.booleanValue()) {
			// The loan-clearing panel is collapsed only when the bill clears loans and has no loan
			// rows, e.g. isloan true with 0 rows gives collapsed, 2 rows gives expanded.
			int entryRowCount = getModel().getEntryRowCount("clearloanentry");
			if (entryRowCount <= 0) {
				advconap1.setCollapse(true);
			} else {
				advconap1.setCollapse(false);
			}
		}
		IFormView view = this.getView();
		// 根据单据状态设置面板显示
		String billStatus = (String) model.getValue("billstatus");
		if (!ErBillStatusEnum.A.toString().equals(billStatus) && !ErBillStatusEnum.D.toString().equals(billStatus)) {
			view.setVisible(false, new String[]{"cardentryfixrowap1"});
		} else {
			// 设置出差费用面板显示
			DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
			// The expense detail panel is shown only when at least one trip row exists; a null or
			// empty collection hides it.
			boolean hideExpenseAdd = tripEntrys == null || tripEntrys.size() == 0;
			view.setVisible(!hideExpenseAdd, new String[]{EXPENSE_ENTRY_FLEX});
			view.setVisible(true, new String[]{"cardentryfixrowap3"});
			view.setVisible(true, new String[]{"cardentryfixrowap1"});
		}

		// 费用承担展示方式及同行人标准类型
		DynamicObject company = (DynamicObject) model.getValue("company");
		// Defaults to 1 when no company is set, which in status A or D makes the cost department
		// and cost company mandatory further down.
		int showType = 1;
		if (company != null) {
			showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
			// 设置值后不标记数据变更
			model.getDataChanged();
			model.setValue("expensesassumeshowtypes", String.valueOf(showType));
			getView().updateView("expensesassumeshowtypes");
			// 同行人标准类型，参数为空时默认max
			String trippartneraccstdtype = (String) ErCommonUtils.getEMParameter(company.getLong("id"), "trippartneraccstd");
			// An empty company parameter falls back to "max", e.g. a blank value stores "max" in
			// trippartneraccstdtype.
			trippartneraccstdtype = StringUtils.isEmpty(trippartneraccstdtype) ? "max" : trippartneraccstdtype;
			model.setValue("trippartneraccstdtype", trippartneraccstdtype);
			// Clearing the dirty flag after the two setValue calls keeps these derived display
			// values from marking an unchanged bill as modified.
			model.setDataChanged(Boolean.FALSE);
		}

		if (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)) {
			DynamicObject targetBill = model.getDataEntity();
			// A missing company is passed as id 0 to the alter-cost-org check.
			Long companyId = company == null ? Long.valueOf(0L) : (Long) company.getPkValue();
			boolean alterFlag = CoreBaseBillServiceHelper.isEnableAlterCostOrgInfoFromSrcBill(companyId, targetBill);
			model.getDataChanged();
			// Written with the dirty flag reset afterwards, like the company defaults above.
			model.setValue("enablealtercostbear", alterFlag);
			model.setDataChanged(Boolean.FALSE);
			if (showType == 1) {
				// 费用承担部门，费用承担公司设置必录
				BasedataEdit costdept = this.getControl("costdept");
				costdept.setMustInput(true);
				BasedataEdit costcompany = this.getControl("costcompany");
				costcompany.setMustInput(true);
			}
		}

		int tripentryrows = this.getModel().getEntryRowCount("tripentry");
		EntryGrid tripentry = this.getControl("tripentry");
		// Selecting the first trip row makes the detail grid and the amount label below show that
		// trip's data.
		if (tripentryrows > 0) {
			tripentry.selectRows(0);
		}
		initInvoiceExt();
		// 设置车辆相关的字段
		CoreBaseBillServiceHelper.setValueVhc(model);

		// 更新冲销申请数量
		updateRelateCount();

		// 刷新单据体序号
		CoreBaseBillServiceHelper.refreshEntryRowSeq(model, true);
		// 刷新出差同行人数
		CoreBaseBillServiceHelper.refreshTrip2TravelersCount(model);
		// 处理报销事由（行程明细）承担部门及承担公司等信息
		TripReimburseServiceHelper.handleExpenseFieldDefaultValue(model);
		//设置报销金额
		CalculateTripSumUtil.setTripSumLabel(this.getView(),this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
	}

	/**
	 * Copies invoiceno_entry into invoiceno_ext for every detail row of every trip, addressed as
	 * (rowIndex, cardIndex); beginInit suppresses propertyChanged, whose invoiceno_ext case would
	 * otherwise write the value straight back to invoiceno_entry.
	 */
	private void initInvoiceExt() {
		IDataModel model = this.getModel();
		model.beginInit();
		DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
		for (int cardIndex = 0; cardIndex < tripEntry.size(); cardIndex++) {
			DynamicObjectCollection entry = tripEntry.get(cardIndex).getDynamicObjectCollection("entryentity");
			for (int rowIndex = 0; rowIndex < entry.size(); rowIndex++) {
				model.setValue("invoiceno_ext", getModel().getValue("invoiceno_entry", rowIndex, cardIndex), rowIndex, cardIndex);
			}
		}
		model.endInit();
		// The grid is refreshed explicitly because values set during init are not pushed to the
		// client.
		getView().updateView("entryentity");

	}

	/**
	 * After a detail or trip row is removed, recomputes trip and header amounts, refreshes the
	 * account currency from the number of trip currencies and renumbers rows.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		IDataModel model = this.getModel();
		String entryName = e.getEntryProp().getName();

		switch (entryName) {
			case "entryentity":
				// 更新行程明细总金额
				TripReimburseServiceHelper.updateTripEntryAmount(model);
				// The trip currency count lets refreshAccCurrency decide the account currency
				// after a detail row with its own currency disappears.
				refreshAccCurrency(getModel(), this.getTripEntryCurrencyCount());
				loanClearFlag = false;
				// 刷新单据体序号
				CoreBaseBillServiceHelper.refreshEntryRowSeq(model, false);
				break;
			case "tripentry":
				// 更新出差费用总额及金额大写(标签)
				refreshTotalAmount("tripentry", "tripamount", "amount");
				refreshAccCurrency(getModel(), this.getTripEntryCurrencyCount());
				loanClearFlag = false;
				// 无行程时隐藏费用明细面板
				int tripEntrySize = model.getEntryRowCount("tripentry");
				if (tripEntrySize == 0) {
					// Only hides the panel; it is shown again in tripentryEditCloseCallBack when a
					// trip is added.
					getView().setVisible(false, new String[]{EXPENSE_ENTRY_FLEX});
				}
				DynamicObjectCollection tripEntries = getModel().getDataEntity(true)
						.getDynamicObjectCollection("tripentry");
				// Sums tripamount over the remaining trips, 0 when none remain; e.g. trips of 100
				// and 250.5 give a label of 350.5.
				BigDecimal tripAmounts = tripEntries.stream()
						.map(entry -> entry.getBigDecimal("tripamount")).reduce(BigDecimal::add)
						.orElse(BigDecimal.ZERO);
				refreshTripAmountLabel(tripAmounts);

				if (tripEntries.isEmpty()) {
					// 行程全部删除后，币别开关恢复可编辑
					getView().setEnable(Boolean.TRUE, new String[]{"iscurrency"});
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Before trip or detail rows are deleted, finds invoice rows tied to the ticket orders of
	 * those rows and deletes them too, but only when the company shows the invoice entry; deleting
	 * write-off rows instead restores the write-off data.
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);

		IDataModel model = this.getModel();
		String entryName = e.getEntryProp().getName();
		this.getView().getFormShowParameter().getFormId();
		int[] rowIndexs = e.getRowIndexs();

		switch (entryName) {
			case "tripentry":
			case "entryentity":
				// 删除明细时候同步删除发票分录
				Object company = model.getValue("company");
				boolean allowDelete = false;
				DynamicObjectCollection tripEntry = model.getDataEntity(true)
						.getDynamicObjectCollection("tripentry");
				// Stays empty when the invoice entry is hidden, so nothing is queried for that
				// company.
				List<String> planeOrders = Collections.emptyList();
				if (SystemParamterUtil.getIsShowInvoiceEntry(ErCommonUtils.getPk(company))) {
					if (StringUtils.equals("tripentry", entryName)) {
						// Deleting a trip collects the order numbers of all its detail rows whose
						// expense item attribute is "2" and whose ordernum is not blank.
						planeOrders = new ArrayList<>(rowIndexs.length);
						for (final int index : rowIndexs) {
							DynamicObjectCollection entry = tripEntry.get(index)
									.getDynamicObjectCollection("entryentity");
							for (DynamicObject entryRow : entry) {
								DynamicObject expenseItem = (DynamicObject) entryRow
										.get("expenseitem");
								if (expenseItem != null && StringUtils.equals("2",
										expenseItem.getString("attribute"))
										&& StringUtils.isNotBlank(entryRow.getString("ordernum"))) {
									planeOrders.add(entryRow.getString("ordernum"));
								}
							}
						}
					} else if (StringUtils.equals("entryentity", entryName)) {
						List<DynamicObject> deleteEntry = new ArrayList<>(1);
						planeOrders = new LinkedList<>();
						// Detail row indexes are relative to the currently selected trip, so the
						// rows are looked up in that trip's collection.
						int curentTripRowIndex = model.getEntryCurrentRowIndex("tripentry");
						DynamicObjectCollection entry = tripEntry.get(curentTripRowIndex)
								.getDynamicObjectCollection("entryentity");
						for (int index : rowIndexs) {
							DynamicObject entryRow = entry.get(index);
							deleteEntry.add(entryRow);
							DynamicObject expenseItem = (DynamicObject) entryRow.get("expenseitem");
							if (expenseItem != null && StringUtils.equals("2",
									expenseItem.getString("attribute"))
									&& StringUtils.isNotBlank(entryRow.getString("ordernum"))) {
								planeOrders.add(entryRow.getString("ordernum"));
							}
						}
						// True only if every deleted detail row has a settlement type other than
						// "2" or was pulled from a travel order; it stays false when trips are
						// deleted, and an empty selection would give true.
						allowDelete = deleteEntry.stream()
								.allMatch(m -> !"2".equalsIgnoreCase(m.getString("settlementtype"))
										|| m.getBoolean("pulltravelorder"));
					}

					// Leaving the switch here also skips the page cache removal below.
					if (planeOrders.isEmpty()) {
						break;
					}
					DynamicObjectCollection delOrders = QueryServiceHelper.query("er_planebill",
							"ticketnum, ordertype",
							new QFilter[]{new QFilter("ordernum", "in", planeOrders)});
					// Ticket rows are grouped by order type and rows with a blank order type are
					// dropped, so they can never match an invoice.
					Map<String, List<DynamicObject>> map = (Map) delOrders.stream()
							.filter(m -> StringUtils.isNotBlank(m.getString("ordertype")))
							.collect(Collectors.groupingBy(m -> m.getString("ordertype")));

					DynamicObjectCollection invoiceEntry = model.getDataEntity(true)
							.getDynamicObjectCollection("invoiceentry");
					Set<Integer> deleteInvoice = new HashSet<>(12);
					for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
						List<String> tickets = entry.getValue().stream().map(n -> n.getString("ticketnum"))
								.collect(Collectors.toList());
						// An invoice row is removed when its order type equals the group key and
						// its invoice number is one of that group's ticket numbers.
						for (int i = 0; i < invoiceEntry.size(); i++) {
							DynamicObject invoice = invoiceEntry.get(i);
							if (entry.getKey().equals(invoice.getString("ordertype"))
									&& tickets.contains(invoice.getString("invoiceno"))) {
								deleteInvoice.add(i);
							}
						}
					}
					if (deleteInvoice.size() > 0) {
						// Stores "false" only when the deletion is not allowed and the cache does
						// not already hold "true"; e.g. deleting a trip with no earlier key stores
						// "false". The key exists only while the invoice rows are deleted and is
						// removed right after.
						getView().getPageCache().put("allowdeleteinvoice",
								!allowDelete && !Boolean.parseBoolean(getView().getPageCache().get("allowdeleteinvoice"))
										? "false"
										: "true");
						model.deleteEntryRows("invoiceentry",
								deleteInvoice.stream().mapToInt(i -> i).toArray());
					}
					getView().getPageCache().remove("allowdeleteinvoice");
				}
				break;
			case "writeoffapply":
				// Set to "true" before write-off data is restored; this branch does not remove the
				// key afterwards.
				getView().getPageCache().put("allowdeleteinvoice", "true");
				// 还原冲销申请数据
				CommonServiceHelper.tripReimburseDelWriteOffApply(getModel(), getView(), rowIndexs);
				break;
			default:
				break;
		}

	}

	/**
	 * Opens the expense item picker for adding a detail row, the expense item list for changing
	 * one, or forwards the tips controls to the change button.
	 */
	@Override
	public void click(EventObject e) {
		super.click(e);
		String key = ((Control) e.getSource()).getKey();
		IDataModel model = this.getModel();
		DynamicObject company = (DynamicObject) this.getModel().getValue("company");
		switch (key) {
			case ADD_EXPENSE:
				// Floating picker that receives the bill's formid and, if present, the company id;
				// closedCallBack handles a Map result under the action id er_chooseexpenseitem by
				// creating a new detail row.
				FormModel formModel = new FormModel("er_chooseexpenseitem",
						ResManager.loadKDString("费用项目", "TripReimburseBillEdit_0", "fi-er-formplugin"), "1", true);
				formModel.setShowType(ShowType.Floating);
				formModel.setTargetKey(ADD_EXPENSE);
				Map<String, Object> customParam = new HashMap<>();
				customParam.put("formid", model.getValue("formid"));
				if (company == null) {
					logger.info(">>>>>申请人公司异常了哦");
				} else {
					customParam.put("companyid", company.getLong("id"));
				}
				formModel.setCustomParam(customParam);
				ShowPageUtils.showPage(formModel, this);
				break;
			case UPDATE_EXPENSE:
				// Single-select list of trip expense items; without a company only the data
				// permission filters limit the rows.
				ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("er_tripexpenseitem", false);
				List<QFilter> listQF = Lists.newArrayList();
				if (company == null) {
					logger.info(">>>>>申请人公司异常了哦");
				} else {
					QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", (Long) company.getPkValue());
					listQF.add(bdFilter);
				}

				listShowParameter.setListFilterParameter(new ListFilterParameter(listQF, (String) null));
				listShowParameter.setShowUsed(true);
				listShowParameter.setShowApproved(true);
				List<QFilter> buildDataPermissionFilter = FilterUtil.buildDataPermissionFilter("er_tripexpenseitem",
						listShowParameter.isShowUsed(), listShowParameter.isShowApproved());
				// Data permission filters are appended to the list already held by the filter
				// parameter, so they combine with the company base data filter.
				listShowParameter.getListFilterParameter().getQFilters().addAll(buildDataPermissionFilter);
				listShowParameter.setHasRight(true);
				// The action id "er_tripexpenseitem" makes closedCallBack set the chosen item on
				// the current detail row instead of adding one.
				listShowParameter.setCloseCallBack(new CloseCallBack(this, "er_tripexpenseitem"));
				this.getView().showForm(listShowParameter);
				break;
			case TRIPITEM_TIPS_CARD:
			case TRIPITEM_TIPS_LABEL:
				Button updateExpense = this.getControl(UPDATE_EXPENSE);
				// Clicking the button raises a new click event, which goes through the
				// UPDATE_EXPENSE case.
				updateExpense.click();
				break;
			default:
				break;
		}

	}

	/**
	 * Handles one property change at a time using only the first ChangeData entry; its row and
	 * parent row indexes address detail rows inside a trip.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		int parentIndex = valueSet[0].getParentRowIndex();

		// 从页面缓存恢复flag
		if (null != pageCache && null != pageCache.get("flag")) {
			// The inherited flag field is restored from the page cache because entryRowClick
			// stores it there and a later request sees a fresh field value.
			flag = Boolean.parseBoolean(pageCache.get("flag"));
		}

		IDataModel model = this.getModel();
		switch (propName) {
			// A new applier invalidates the selected loans, so the loan rows are cleared and the
			// payable amount recomputed only when there were any.
			case "applier":
				if (getModel().getEntryRowCount("clearloanentry") > 0) {
					model.deleteEntryData("clearloanentry");
					AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(),
							(String) this.getModel().getValue("loanchecktype"));
				}
				break;
			case "iscurrency":
				entryCurrencyChange((Boolean) propValue);
				break;
			case "offset":
				// 冲抵票据信息状态
				offsetChange(valueSet);
				// offsetChange runs first so the trip-level offset mark is current before the
				// invoice offset and in/out amounts are updated.
				OffsetUtils.setInvoiceOffset(((Boolean) propValue), this.getModel().getDataEntity(true), rowIndex,
						parentIndex, this.getModel(), this.getView());
				AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.All);
				break;
			case "deductibletax":
				AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.DEDUCTIBLE_TAX);
				break;
			case "offset_invoice":
				// 更新发票分录
				OffsetUtils.updateInvoiceEntry(valueSet, rowIndex, this.getModel());
				break;
			case "itemreasonfortransferout":
				OffsetUtils.updateInvoiceOutReason(valueSet[0].getRowIndex(), parentIndex, (String) valueSet[0].getNewValue(), this.getView());
				break;
			case "iteminoutamount":
				InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
				break;
			// Updates the expense-assume display type and mandatory cost fields, drops detail rows
			// whose expense item is not available for the new company, and then clears loan rows
			// in every case.
			case "company":
				DynamicObject company = (DynamicObject) model.getValue("company");
				Long companyId = ErCommonUtils.getPk(company);
				if (company != null) {
					int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
					model.setValue("expensesassumeshowtypes", String.valueOf(showType));
					if (showType == 1) {
						// 费用承担部门，费用承担公司设置必录
						BasedataEdit costdept = getControl("costdept");
						costdept.setMustInput(true);
						BasedataEdit costcompany = getControl("costcompany");
						costcompany.setMustInput(true);
					}
					delTripItemByCompanyChange(model, valueSet, company);
				}
				// 法人集团是否展示出差币别
				boolean iscurrencyshowintripentry = !DailyBillServiceHelper.isNewTripReim(this.getModel())
						&& companyId != null && SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
				model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);
				model.deleteEntryData("clearloanentry");
				AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(),
						(String) this.getModel().getValue("loanchecktype"));
				break;
			case "org":
				// 组织变化时，按借款范围参数清除冲借款分录
				Long companyId1 = ErCommonUtils.getPk(this.getModel().getValue("company"));
				// Loan rows are cleared on an org change only when the company's loan draw range
				// parameter is "2" and rows exist.
				String range = SystemParamterUtil.getLoanDrawRange(companyId1);
				if (StringUtils.equals(range, "2")) {
					if (getModel().getEntryRowCount("clearloanentry") > 0) {
						model.deleteEntryData("clearloanentry");
						AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(),
								(String) this.getModel().getValue("loanchecktype"));
					}
				}
				break;
			case "vehicles":
				CoreBaseBillServiceHelper.refreshVehicleRelateEntry(getModel(), (String) propValue, rowIndex);
				CoreBaseBillServiceHelper.setValueVhc(model);
				break;
			case "tripexpenseitem":
			case "headexpenseitem":
				Object description = getModel().getValue("description");
				logger.info("come in there 1 , description : " + description);
				// The description is filled automatically only while it is null or empty, so text
				// typed by the user is kept.
				if (description == null || description.toString().isEmpty()) {
					logger.info("come in there one , description : " + description);
					ErTripReimAutoWriteDescription.setDiscription(this.getView());
				}
				break;
			case "curprice":
				// The no-tax amount is recalculated for the trip that owns the changed row, while
				// the label shows the selected trip.
				CalculateTripSumUtil.calculateAppnotaxamount(getView(), parentIndex);
				CalculateTripSumUtil.setLabelTripappnottaxamount(this.getView(),this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			case "tripdeductibletax":
				CalculateTripSumUtil.setLabelTripdeductibletax(this.getView(),this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			case "entryappamount":
				//更新分录行的价税信息
				CalculateTripSumUtil.calculate(this.getModel().getDataEntity(true),this.getView());
				//更新出差卡片值
				CalculateTripSumUtil.setTripSumLabel(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			case "invoiceno_ext":
				// Mirrors the edited extension field back into invoiceno_entry, the reverse of the
				// copy in initInvoiceExt.
				getModel().setValue("invoiceno_entry", valueSet[0].getNewValue(), rowIndex, parentIndex);
				break;
			case "costcompany":
				PublicBillUtil.showInvoiceEntry(getView());
				break;
			case "automapinvoice":
				//显示发票信息-自动匹配发票字段修改时触发
				PublicBillUtil.showInvoiceEntry(getView());
				break;
			default:
				break;
		}
	}

	/**
	 * Marks a trip as offset only when it has detail rows and every one of them is offset; e.g. 3
	 * rows with 2 offset gives false, and a trip with 0 rows gives false.
	 */
	private void offsetChange(ChangeData[] valueSet) {
		int parentRowIndex = valueSet[0].getParentRowIndex();
		DynamicObject tripentry = this.getModel().getEntryRowEntity("tripentry", parentRowIndex);
		if (tripentry != null) {
			DynamicObjectCollection dynamicObjectCollection = tripentry.getDynamicObjectCollection("entryentity");
			int offsetCount = 0;
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				boolean offset = dynamicObject.getBoolean("offset");
				if (offset)
					offsetCount++;
			}
			tripentry.set("offset_trip", true);

			if (offsetCount != 0 && offsetCount == dynamicObjectCollection.size()) {
				tripentry.set("offset_trip", true);
			} else {
				tripentry.set("offset_trip", false);
			}
		}
	}

	/**
	 * When multi-currency is switched off and a header currency exists, sets every trip's currency
	 * and every detail row's currency to the header currency; in both directions it then
	 * re-evaluates the exchange rate lock of the selected account row.
	 */
	private void entryCurrencyChange(boolean propValue) {
		IDataModel model = this.getModel();
		model.getEntryRowCount("entryentity");
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		if (!propValue && currency != null) {
			DynamicObjectCollection entryEntity = model.getEntryEntity("tripentry");

			for (int i = 0; i < entryEntity.size(); i++) {
				// Trip index i is the parent row index for the detail rows set in the inner loop.
				model.setValue("tripcurrency", currency.getPkValue(), i);
				DynamicObjectCollection entry = entryEntity.get(i)
						.getDynamicObjectCollection("entryentity");
				for (int j = 0; j < entry.size(); j++) {
					this.getModel().setValue("entrycurrency", currency.getPkValue(), j, i);
				}
			}
		}
		int rowIndex = this.getModel().getEntryCurrentRowIndex("accountentry");
		DynamicObject accountCurrency = (DynamicObject) this.getModel().getValue("accountcurrency", rowIndex);
		isLockAccexchangeByAccCurrency(rowIndex, accountCurrency);
		// Detail values set for non-current trips are only shown after this refresh.
		this.getView().updateView("entryentity");
	}

	/**
	 * 分录行点击：刷新行程金额标签，收款分录点击特定字段时记录flag
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		IDataModel model = this.getModel();
		super.entryRowClick(evt);
		// A non-grid source yields an empty key, which matches neither case below.
		EntryGrid source = evt.getSource() instanceof EntryGrid ? (EntryGrid) evt.getSource() : null;
		String key = source == null ? "" : source.getKey();

		if ("tripentry".equals(key)) {
			// 设置出差相关报销金额
			CalculateTripSumUtil.setTripSumLabel(this.getView(),this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
		}
		String billStatus = (String) model.getValue("billstatus");
		// Bills in a status listed in afterApproveStatus only get the label refresh; the dirty
		// flag is cleared and the method returns before the grid refresh and flag handling.
		if (isArrayContainsThisStr(billStatus, afterApproveStatus)) {
			model.setDataChanged(false);
			return;
		}
		switch (key) {
			case "tripentry":
				this.getView().updateView("entryentity");
				break;
			case "accountentry":
				String focusField = source == null ? "" : source.getEntryState().getFocusField();
				switch (focusField) {
					case "accountcurrency":
					case "accexchangerate":
					case "orireceiveamount":
						// Focus on these account fields records that the user touched the currency
						// or amount, and the value is kept in the page cache so propertyChanged
						// can restore it.
						flag = true;
						pageCache.put("flag", String.valueOf(flag));
						break;

					default:
						break;
				}

		}
	}

	/**
	 * Finishes the expense item dialogs by writing the chosen item and copying the selected trip's
	 * fields into the detail row, and finishes the trip edit form through extension plugins that
	 * may replace the default handling.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		IDataModel model = this.getModel();
		Object returndate = e.getReturnData();
		int rowIndex = 0;
		Long tripexpenseId = 0L;
		if ("er_tripexpenseitem".equals(actionId) || "er_chooseexpenseitem".equals(actionId)) {
			// 出差报销费用项目赋值
			if (returndate instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection selectedRowColl = (ListSelectedRowCollection) returndate;
				// Only the first selected row is used; the list dialog is opened single-select.
				ListSelectedRow listSelectedRow = selectedRowColl.get(0);
				rowIndex = model.getEntryCurrentRowIndex("entryentity");
				tripexpenseId = (Long) listSelectedRow.getPrimaryKeyValue();
			} else if (returndate instanceof Map) {
				Map<String, Object> returnData = (Map<String, Object>) returndate;
				// 添加新行
				rowIndex = model.createNewEntryRow("entryentity");
				tripexpenseId = (Long) returnData.get("tripexpenseId");
			} else {
				return;
			}
			model.setValue("expenseitem", tripexpenseId, rowIndex);
			/**
			 * 明细币别是否默认为 外层的出差币别，参数设置(全单)--出差币别是否显示在行程，等同于 法人-费用申请费用申请单参数设置-出差币别是否显示在行程
			 */
			DynamicObject company = (DynamicObject) model.getValue("company");
			Long companyId = ErCommonUtils.getPk(company);
			boolean isCurrencyShowinTripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
			// 获取行程分录选中行
			int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
			// With the company parameter on, the detail currency follows the selected trip;
			// otherwise only a picker-added row takes the header currency and a list result leaves
			// the currency as it was.
			if (isCurrencyShowinTripentry) {
				// 将行程分录选中行的出差币别带到该条费用明细中
				DynamicObject tripcurrency = (DynamicObject) model.getValue("tripcurrency", tripEntryIndex);
				model.setValue("entrycurrency", tripcurrency.getPkValue(), rowIndex, tripEntryIndex);
			} else if ("er_chooseexpenseitem".equals(actionId)) {
				model.setValue("entrycurrency",
						ErCommonUtils.getPk(model.getValue("currency")), rowIndex);
			}
			// The copied trip fields are set in init mode so none of them raises propertyChanged.
			model.beginInit();
			// 将行程分录选中行的数据带到该费用明细中
			DynamicObject tripEntry = model.getEntryRowEntity("tripentry", tripEntryIndex);

			DynamicObject tripEntryCostcompany = tripEntry.getDynamicObject("entrycostcompany");
			DynamicObject tripEntryCostdept = tripEntry.getDynamicObject("entrycostdept");
			Date tripEntryHappendate = tripEntry.getDate("triphappendate");
			DynamicObject tripEntryExpenseitem = tripEntry.getDynamicObject("tripexpenseitem");

			DynamicObject tripFrom = tripEntry.getDynamicObject("from");
			DynamicObject tripTo = tripEntry.getDynamicObject("to");

			model.setValue("travelcostcompany", tripEntryCostcompany, rowIndex, tripEntryIndex);
			model.setValue("travelcostdept", tripEntryCostdept, rowIndex, tripEntryIndex);
			model.setValue("travelhappendate", tripEntryHappendate, rowIndex, tripEntryIndex);
			model.setValue("travelexpenseitem", tripEntryExpenseitem, rowIndex, tripEntryIndex);
			// The quota control department is derived from the trip's expense item and cost
			// department and stored with the other copied fields.
			Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, model);
			model.setValue("travelquotactldept", quotaDeptId, rowIndex, tripEntryIndex);

			// 行程明细属性带出下游费用明细 from地点、to地点
			model.setValue("trip2from", tripFrom, rowIndex, tripEntryIndex);
			model.setValue("trip2to", tripTo, rowIndex, tripEntryIndex);

			model.endInit();
		} else if (this.getTripEntryEditForm().equals(actionId)) {
			// Extension plugins registered under FI_ER_SUPERCLOSEDCALLBACK can veto the default
			// handling in beforeClosedCallBack; afterClosedCallBack runs whether or not the
			// default ran.
			PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null,
					ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
			AtomicBoolean execute = new AtomicBoolean(true);
			// 扩展插件决定是否执行默认回调逻辑
			pluginProxy.callReplace(callBack -> {
				execute.set(callBack.beforeClosedCallBack(TripReimburseBillEdit.class, this.getTripEntryEditForm(), true, new Object[]{this.getView(), returndate}));
				return null;
			});
			// The default handling also needs return data, so closing the trip form without a
			// result only calls the extensions.
			if (execute.get() && returndate != null) {
				tripentryEditCloseCallBack(e, model);
			}
			pluginProxy.callReplace(callBack -> {
				callBack.afterClosedCallBack(TripReimburseBillEdit.class, this.getTripEntryEditForm(), true, new Object[]{this.getView(), returndate});
				return null;
			});
		}
	}

	/**
	 * After the trip edit form closes, updates the detail panel and account currency, selects a
	 * newly added trip, and copies the selected trip's currency mismatch flag, cost, date, expense
	 * item, quota department and places into all of its detail rows.
	 */
	protected void tripentryEditCloseCallBack(ClosedCallBackEvent e, IDataModel model) {
		int tripentryRowCount = model.getEntryRowCount("tripentry");
		// 有行程时显示费用明细面板
		if (tripentryRowCount > 0) {
			this.getView().setVisible(true, new String[]{EXPENSE_ENTRY_FLEX});
			refreshAccCurrency(getModel(), this.getTripEntryCurrencyCount());
		} else {
			this.getView().setVisible(false, new String[]{EXPENSE_ENTRY_FLEX});
		}
		int tripentryrows = this.getModel().getEntryRowCount("tripentry");
		EntryGrid tripentry = this.getControl("tripentry");
		Map<String, Object> returnParam = (Map) e.getReturnData();
		// 新增行程时选中最后一行
		if (returnParam != null && tripentryrows > 0 && returnParam.get("isUpdate").equals(false)) {
			tripentry.selectRows(tripentryrows - 1);
		}
		int tripIndex = model.getEntryCurrentRowIndex("tripentry");
		DynamicObject trip = model.getEntryRowEntity("tripentry", tripIndex);
		if (trip != null) {
			DynamicObject tripCurrency = trip.getDynamicObject("tripcurrency");
			DynamicObject currency = (DynamicObject) model.getValue("currency");
			// True only when both currencies exist and differ, e.g. trip currency id 2 with header
			// id 1 gives true, and a missing trip currency gives false.
			boolean multiCurrency = !(tripCurrency == null || currency == null
					|| tripCurrency.getPkValue().equals(currency.getPkValue()));
			// 行程明细属性带出下游费用明细 承担公司
			DynamicObject tripEntryCostcompany = trip.getDynamicObject("entrycostcompany");

			// 行程明细属性带出下游费用明细 承担部门
			DynamicObject tripEntryCostdept = trip.getDynamicObject("entrycostdept");

			// 行程明细属性带出下游费用明细 费用日期
			Date tripEntryHappendate = trip.getDate("triphappendate");

			// 行程明细属性带出下游费用明细 费用项目
			DynamicObject tripEntryExpenseitem = trip.getDynamicObject("tripexpenseitem");

			// 行程明细属性带出下游费用明细 from地点、to地点
			DynamicObject tripFrom = trip.getDynamicObject("from");
			DynamicObject tripTo = trip.getDynamicObject("to");
			Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, model);
			// 将多币别标识及行程信息写入费用明细
			trip.getDynamicObjectCollection("entryentity").forEach(v -> {
				v.set("isMulticurrency", multiCurrency);

				v.set("travelcostcompany", tripEntryCostcompany);
				v.set("travelcostdept", tripEntryCostdept);
				v.set("travelhappendate", tripEntryHappendate);
				v.set("travelexpenseitem", tripEntryExpenseitem);
				v.set("travelquotactldept_id", quotaCtrlDeptId);

				v.set("trip2from", tripFrom);
				v.set("trip2to", tripTo);
			});
		}

	}

	/**
	 * The body is empty, so calling it changes nothing.
	 */
	@Deprecated
	public void callBack2SetExpenseItem(IDataModel model, Integer rowIndex, Long tripexpenseId) {

	}

	/**
	 * The body is empty, so calling it changes nothing.
	 */
	@Deprecated
	public void setStandardDays(IDataModel model, Map<String, Object> returnParam) {

	}

	/**
	 * Selects the first trip and refreshes write-off counts after save, draft and submit, and
	 * after unsubmit shows the editing panels again.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		String objectId = eventArgs.getObjectId();

		switch (objectId) {
			case "save":
			case "draft":
				if (eventArgs.getOperationResult().isSuccess()) {
					// 单据行数大于0，选中第一条
					IDataModel model = this.getModel();
					// The first trip is selected only when the save succeeded, while the write-off
					// count is refreshed either way.
					if (model.getEntryRowCount("tripentry") > 0) {
						EntryGrid tripentry = (EntryGrid) this.getView().getControl("tripentry");
						tripentry.selectRows(0);
					}
				}
				// 更新冲销申请数量
				updateRelateCount();
				break;
			case "unsubmit":
				boolean dataChange = this.getModel().getDataChanged();
				// 设置车辆相关的字段
				CoreBaseBillServiceHelper.setValueVhc(this.getModel());
				// The vehicle fields are derived values, so the dirty flag read before them is
				// restored afterwards.
				this.getModel().setDataChanged(dataChange);
				// 设置出差申请面板显示
				this.getView().setVisible(true, new String[]{"addexpense"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"cardentryfixrowap1", "cardentryflexpanelap3"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"cardentryfixrowap3"});
				break;
			case "submit":
				if (this.getModel().getEntryRowCount("tripentry") > 0) {
					EntryGrid tripEntry = (EntryGrid) this.getView().getControl("tripentry");
					tripEntry.selectRows(0);
				}
				// 提交后更新冲销申请数量
				updateRelateCount();
				CalculateTripSumUtil.setTripSumLabel(this.getView(),this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			default:
				break;
		}

	}

	// 表单载入后处理收款信息：付款方式为空时赋默认付款方式
	private void initAccountEntryInfo() {
		DynamicObjectCollection accountEntrys = this.getModel()
				.getEntryEntity("accountentry");
		for (int i = 0; i < accountEntrys.size(); i++) {
			DynamicObject accountEntry = accountEntrys.get(i);
			if (accountEntry.get("paymode") == null) {
				// 赋值默认付款方式
				DynamicObject paymode = PayeeServiceHelper.getDefaultPayMode();
				accountEntry.set("paymode", paymode);
			}
		}
	}

	// 判断某一个字符串是否在数组里面（忽略大小写）
	private boolean isArrayContainsThisStr(String targetStr, final String[] strArray) {
		for (String str : strArray) {
			if (targetStr.equalsIgnoreCase(str)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 操作之前，设置附件数量
	 **/
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();

		if (StringUtils.equalsIgnoreCase(operateKey, "submit")) {
			DynamicObjectCollection tripentrys = getModel().getDataEntity(true)
					.getDynamicObjectCollection("tripentry");
			// The emptiness check is needed because allMatch below is true for a bill with no
			// detail rows.
			boolean isEmpty = tripentrys.stream().flatMap(tripentry -> tripentry
							.getDynamicObjectCollection("entryentity").stream())
					.collect(Collectors.toList()).isEmpty();

			// One zero or negative amount, or one other settlement type, makes this false and
			// leaves the account currencies unchanged.
			boolean isAllMonthly = tripentrys.stream().flatMap(
							tripentry -> tripentry.getDynamicObjectCollection("entryentity").stream())
					.allMatch(entry -> (entry.getBigDecimal("entryamount")).compareTo(BigDecimal.ZERO) > 0
							&& StringUtils.equals("2", entry.getString("settlementtype")));

			if (!isEmpty && isAllMonthly) {
				Object currnecy = getModel().getValue("currency");
				IntStream.range(0, getModel().getEntryRowCount("accountentry"))
						.forEach(idx -> getModel().setValue("accountcurrency", currnecy, idx));
			}

			String entityId = this.getView().getEntityId();
			boolean isReimber = ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
					|| ErEntityTypeUtils.isDailyReimburseBill(entityId);
			if (isReimber) {
				OffsetUtils.updateInvoiceOffsetBeforeOpe(this.getView(), this.getModel());
			}
		} else if (StringUtils.equals(operateKey, "printpreview")) {
			OperateOption printOp = operate.getOption();
			// The same five statuses as afterApproveStatus.
			printOp.setVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", "E,F,G,H,I");
		}

		AttachmentCountUtils.setAttachmentCount(operate, getModel(), getView());
	}

	/**
	 * 更新冲销申请数量
	 */
	private void updateRelateCount() {
		DynamicObjectCollection writeOffApplyEntity = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("writeoffapply");
		List<String> billNumbers = new LinkedList<>();
		for (DynamicObject row : writeOffApplyEntity) {
			billNumbers.add(row.getString("applybillno"));
		}
		CommonServiceHelper.updateRelateCount(billNumbers, writeOffApplyEntity);
		this.getView().updateView("writeoffapply");
	}

	/**
	 * Keeps only detail rows whose expense item belongs to the enabled trip expense items visible
	 * to the new company, removing the rest from every trip, and then refreshes sequence numbers,
	 * amounts and the account currency.
	 */
	private void delTripItemByCompanyChange(IDataModel model, ChangeData[] valueSet, DynamicObject company) {
		// 公司变更后，删除不属于新公司可用范围的出差费用项目明细
		if (company.getPkValue() != null) {
			// Nothing is removed when the company value did not actually change.
			if (!Objects.equals(valueSet[0].getNewValue(), valueSet[0].getOldValue())) {
				QFilter qC = new QFilter("enable", "=", Boolean.TRUE);
				QFilter bdFilter = null;
				Object companyId = company.getPkValue();
				// The primary key may arrive as Integer or Long; for any other type the base data
				// filter stays null.
				if (companyId instanceof Integer) {
					Integer compId = (Integer) companyId;
					bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem",compId.longValue());
				} else if (companyId instanceof Long) {
					bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem",(Long) companyId);
				}
				QFilter[] qFilters = {qC, bdFilter};
				String selectExpensePros = "id,number,longnumber,expenseitemicon,isdefault,isvactax";
				// Only the ids of the loaded items are used, as the allowed set for the check
				// below.
				Map<Object, DynamicObject> tripExpenseitem = BusinessDataServiceHelper.loadFromCache("er_tripexpenseitem", selectExpensePros, qFilters);
				Set<Map.Entry<Object, DynamicObject>> tripExpenseitemEntries = tripExpenseitem.entrySet();
				int length  = tripExpenseitemEntries.size();
				Set<Long> itemIdSet = Sets.newHashSetWithExpectedSize(length);
				for (Map.Entry<Object, DynamicObject> tripExpenseitemEntrie : tripExpenseitemEntries) {
					DynamicObject tripExpenseitemObj = tripExpenseitemEntrie.getValue();
					itemIdSet.add((Long) tripExpenseitemObj.getPkValue());
				}

				int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
				DynamicObject dataEntity = model.getDataEntity(true);
				int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();

				boolean isEntryChange = false;
				if (tripEntrySize > 0) {
					for (int i = 0; i < tripEntrySize; i++) {
						DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry").get(i)
								.getDynamicObjectCollection("entryentity");
						if (reimburseDetails.size() > 0) {
							List<Integer> needRemoveRows = Lists.newArrayList();
							DynamicObjectCollection needRemoveObs = new DynamicObjectCollection();
							for (int j = 0; j < reimburseDetails.size(); j++) {
								DynamicObject reimburseDetail = reimburseDetails.get(j);
								DynamicObject tripItemDO = reimburseDetail.getDynamicObject("expenseitem");
								// Detail rows without an expense item are kept.
								if (tripItemDO != null) {
									Long tripItemId = (Long) tripItemDO.getPkValue();
									if (!itemIdSet.contains(tripItemId)) {
										if (tripEntryIndex == i) {
											// 当前行程行的费用明细需要通过api删除
											needRemoveRows.add(j);
										} else {
											needRemoveObs.add(reimburseDetail);
										}
									}
								}
							}
							if (!needRemoveRows.isEmpty()) {
								model.deleteEntryRows("entryentity",
										needRemoveRows.stream().mapToInt(Integer::intValue).toArray());
								isEntryChange = true;
							}

							if (!needRemoveObs.isEmpty()) {
								// Rows of non-selected trips are removed straight from their
								// collections, so the grid and totals are refreshed explicitly
								// afterwards.
								reimburseDetails.removeAll(needRemoveObs);
								isEntryChange = true;
							}
						}
					}
					if (isEntryChange) {
						this.getView().updateView("tripentry");
						CoreBaseBillServiceHelper.refreshEntryRowSeq(model, true);
						TripReimburseServiceHelper.updateTripEntryAmount(model);
						refreshTotalAmount("tripentry", "tripamount",
								"amount");
						refreshTotalAmount("tripentry", "triporiamount",
								"encashamount");
						refreshAccCurrency(getModel(), this.getTripEntryCurrencyCount());
					}
				}
			}
		}
	}

	/**
	 * Returns true unless a linked travel request already has another downstream travel
	 * reimbursement not in status 'H', in which case it shows an error and returns false; a
	 * positive reqbilltoreimbursecount parameter, no write-off rows or no bill numbers also give
	 * true.
	 */
	private Boolean validatWriteOffApply() {
		int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(
						ErCommonUtils.getPk(getModel().getValue("company")), "reqbilltoreimbursecount");
        if (reqbilltoreimbursecount > 0) {
            return true;
        }

		// 检查冲销申请单是否有被引用
		DynamicObjectCollection writeOffApply = getModel()
				.getDataEntity(true).getDynamicObjectCollection("writeoffapply");
        if (writeOffApply == null || writeOffApply.isEmpty()) {
            return true;
        }

		Set<String> applyBillNo = writeOffApply.stream().map(v -> v.getString("applybillno"))
				.collect(Collectors.toSet());
        if (applyBillNo.isEmpty()) {
            return true;
        }

		DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill", "id",
				new QFilter[]{new QFilter("billno", "in", applyBillNo)});

		// The ids of the request bills are the sources whose downstream bills are looked up
		// through the tracker.
		Set<Long> applyBillId = bills.stream().map(v -> (Long) v.get("id"))
				.collect(Collectors.toSet());

		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill",
				applyBillId.stream().toArray(Long[]::new));

		if (targetBills == null || !targetBills.containsKey("er_tripreimbursebill")) {
            return true;
        }

		// 目标单据中排除当前报销单自身
		HashSet<Long> targetBillId = targetBills.get("er_tripreimbursebill");

		Object id = getModel().getValue("id");
        if (id != null) {
            // The current bill is removed from the set held in the returned map so it does not
            // count as its own downstream bill.
            targetBillId.remove(ErCommonUtils.getPk(id));
        }

		QFilter qFilter = new QFilter("id", "in", targetBillId);
		// Downstream bills in status 'H' are not counted.
		qFilter.and("billstatus", "!=", 'H');
		DynamicObjectCollection targetBill = QueryServiceHelper.query("er_tripreimbursebill",
				"id", new QFilter[]{qFilter});

        if (targetBill.size() > 0) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("冲申请分录关联单据已存在下游单据，请清理后操作",
                            "TripReimburseBillEdit_3", "fi-er-formplugin"));
            return false;
        }
		return true;
	}

	/**
	 * Cancels opening a new, non-copied bill on the card or grid form when the form does not match
	 * the travel reimbursement type configured for the current user, with a message naming the
	 * other form.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs event) {
		FormShowParameter billShowParameter = event.getFormShowParameter();
		OperationStatus status = billShowParameter.getStatus();
		Boolean isCopy = (Boolean)billShowParameter.getCustomParam("iscopy");
		String serviceName = RequestContext.get().getAudit().getServiceName();
		// Report and userInfo openings skip the form type check entirely.
		if (billShowParameter.getCustomParam("showreport") != null) {
            return;
        }
		Object userInfoObj = billShowParameter.getCustomParam("userInfo");
        if (userInfoObj != null) {
            return;
        }
		// 非复制情形处理参数跟显示的form不一致情形
		if (status == OperationStatus.ADDNEW && (isCopy == null || !isCopy)) {
			String tripReimType = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
			String formId = event.getFormShowParameter().getFormId();
			String expectedType = tripReimTypeByFormId.get(formId);
            // A service name containing "unittest" in any case skips the check.
            if (serviceName.toLowerCase().lastIndexOf("unittest") != -1) {
                return;
            }
            // E.g. opening er_tripreimbill_grid, which expects "grid", while the user's type is
            // "card" cancels with the message pointing to the card form; a form id not in the map
            // is never cancelled.
            if (expectedType != null && !StringUtils.equals(tripReimType, expectedType)) {
                event.setCancel(true);
                // 选择参数设置中的差旅报销类型
                if (StringUtils.equals(tripReimType, "card")) {
                    event.setCancelMessage(ResManager.loadKDString("您不在表格式差旅报销单使用范围，请选择“差旅报销”，填报差旅费。","TripReimburseBillEdit_1","fi-er-formplugin"));
                } else {
                    event.setCancelMessage(ResManager.loadKDString("您不在卡片式差旅报销单使用范围，请选择“差旅报销(表)”，填报差旅费。","TripReimburseBillEdit_2","fi-er-formplugin"));
                }
            }
		}
	}
}
