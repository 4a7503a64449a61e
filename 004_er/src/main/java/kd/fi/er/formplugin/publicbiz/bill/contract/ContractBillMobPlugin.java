/*
 * Drives the mobile contract bill form. Registered buttons and card-entry row taps open child
 * pages through ContractUtil.addContractPartByHand, each with its own form id. closedCallBack
 * matches that id as the action id and refreshes the entry, amount labels and page rules for it.
 * propertyChanged keeps derived amounts in step, such as each expense row's expenseamount from
 * prorataamount and paypercent, plus the write-off and not-paid totals. The delete and operation
 * hooks block some row deletions and recompute totals before save and submit. After a successful
 * submit the parent view is closed and the mobile bill list is shown.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.component.ApprovalRecord;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Implements both listener interfaces so that registerListener can register this plugin itself on
 * the buttons and on the four card entries.
 */
public class ContractBillMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
	/**
	 * Key of the invoice toolbar, shown or hidden together with the two attach panels by
	 * showIfInvoiceAttachToolbar.
	 */
	private static final String INVOICE_ATTACH_TOOLBAR = "invoicecloudtoolbar";
	private static Log logger = LogFactory.getLog(ContractBillMobPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only keys registered here reach click(), so a new button needs both an entry in this
		// list and a case in that switch.
		addClickListeners(new String[] { "btn_contractpart_add", "label_sign_delete",
				"label_sign_done",
				"image_sign_delete","btn_plan_add", "btn_contractitem_add", "label_item_delete",
				"label_item_done",
				"btn_contractproject_add", "label_project_delete", "label_project_done",
				"label_exp_delete", "label_exp_done",
				"relationconpanelapl","flex_addcontractpart","addcontractpart" });
		// Row taps on these four card entries go to entryRowClick, which reopens the tapped row in
		// its own edit page.
		AbstractGrid exp_abstractGrid = this.getView().getControl("expenseentryentity");
		exp_abstractGrid.addRowClickListener(this);
		AbstractGrid sign_abstractGrid = this.getView().getControl("contractpartyentry");
		sign_abstractGrid.addRowClickListener(this);
		AbstractGrid item_abstractGrid = this.getView().getControl("termentry");
		item_abstractGrid.addRowClickListener(this);
		AbstractGrid project_abstractGrid = this.getView().getControl("projectentryentity");
		project_abstractGrid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new bill gets its currency, default party and write-off type before any expense rows
		// are cleared, so it starts with an empty expense plan entry.
		ContractUtil.setCurrency(getModel());
		ContractUtil.setDefaultParty(getView());
		ContractUtil.setWriteOffType(this.getModel());
		if (this.getModel().getEntryRowCount("expenseentryentity") > 0) {
			this.getModel().deleteEntryData("expenseentryentity");
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		CommonViewControlUtil.initViewUserInfo(getModel(), getView());
		CoreBaseBillServiceHelper.setFromStatus(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel dataModel = getModel();
		IFormView formView = getView();
		// Standalone pages have no parent cache, so the page id is only published when a parent
		// view exists.
		if (formView.getParentView() != null) {
			String billPageId = formView.getPageId();
			IPageCache parentPageCache = formView.getParentView().getService(IPageCache.class);
			parentPageCache.put("billPageId", billPageId);// let the parent page know this bill's page id
		}

		ContractUtil.setPartyEntry(formView);
		ContractUtil.refreshHeadContacts(formView, e);
		// End dates are bounded by their start: enddate by startdate and changedate by signdate;
		// propertyChanged re-applies the first pair when startdate changes.
		ContractUtil.controlEndDate(dataModel, dataModel.getValue("startdate"), (DateEdit) this.getControl("enddate"));
		ContractUtil.controlEndDate(dataModel, dataModel.getValue("signdate"), (DateEdit) this.getControl("changedate"));
		ContractUtil.setMobFrameworkcontractChange(dataModel, formView,(Boolean) dataModel.getValue("frameworkcontract"));
		DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
		CommonViewControlUtil.setAmountToLabel(dataModel, formView, "expenseentryentity", "currexpenseamount",
				"label_exp_amount", currency);
		CommonViewControlUtil.setAmountToLabel(dataModel, formView, "projectentryentity", "projectwriteoffamount",
				"label_project_amount", currency);
		// Passing false puts each entry in its normal display state; the delete labels in click
		// pass true and the done labels pass false again.
		ContractUtil.contractPageRules(dataModel, formView, "contractpartyentry", false);
		ContractUtil.contractPageRules(dataModel, formView, "termentry", false);
		ContractUtil.contractPageRules(dataModel, formView, "projectentryentity", false);
		// An empty "company" yields a null id here.
		Long company = dataModel.getValue("company") == null ? null
				: (Long) ((DynamicObject) dataModel.getValue("company")).getPkValue();
		// A zero id is treated like an empty company and falls back to the org of the current
		// request.
		if (company == null || company.compareTo(0L) == 0) {
			company = RequestContext.get().getOrgId();
		}
		// The budgeMsgControl parameter and the budget visibility flag are both read for the same
		// company, then applied together; closedCallBack repeats this after a plan page returns.
		String budgeMsgValue = (String) ErCommonUtils.getEMParameter(company, "budgeMsgControl");
		boolean showBudget = BudgetCommonUtil.isShowBudget(formView.getEntityId(), company);
		ContractUtil.setBudgetShow(dataModel, formView, showBudget, budgeMsgValue, -1);
		ContractUtil.setFirstFiledLockAndVisible((String) dataModel.getValue("detailtype"),
				(String) dataModel.getValue("changetype"), dataModel, formView);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		IDataModel dataModel = getModel();
		IFormView formView = getView();
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Every registered click is refused with a localized error while company or costcompany is
		// empty, so no child page opens without both companies.
		if (this.getModel().getValue("company") == null) {
			formView.showErrorNotification(
					ResManager.loadKDString("\u7533\u8bf7\u4eba\u516c\u53f8\u4e3a\u7a7a\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8bbe\u7f6e\u3002", "ExpenseEntryMobPlugin_0", "fi-er-formplugin"));
			return;
		}
		if (this.getModel().getValue("costcompany") == null) {
			formView.showErrorNotification(
					ResManager.loadKDString("\u8d39\u7528\u627f\u62c5\u516c\u53f8\u4e3a\u7a7a\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8bbe\u7f6e\u3002", "ExpenseEntryMobPlugin_1", "fi-er-formplugin"));
			return;
		}
		// Delete and done labels toggle an entry into and out of delete mode; add buttons open the
		// page with -1 instead of the row index that entryRowClick passes for an existing row.
		switch (key) {
		case "label_sign_delete":
			ContractUtil.contractPageRules(dataModel, formView, "contractpartyentry", true);
			break;
		case "label_sign_done":
			ContractUtil.contractPageRules(dataModel, formView, "contractpartyentry", false);
			break;
		case "btn_contractpart_add":
		case "flex_addcontractpart":
		case "addcontractpart":
			ContractUtil.addContractPartByHand(dataModel, formView, this, -1, "er_contractpart_mb");
			break;
		case "label_item_delete":
			ContractUtil.contractPageRules(dataModel, formView, "termentry", true);
			break;
		case "label_item_done":
			ContractUtil.contractPageRules(dataModel, formView, "termentry", false);
			break;
		case "btn_contractitem_add":
			ContractUtil.addContractPartByHand(dataModel, formView, this, -1, "er_contractitem_mb");
			break;
		case "label_project_delete":
			ContractUtil.contractPageRules(dataModel, formView, "projectentryentity", true);
			break;
		case "label_project_done":
			ContractUtil.contractPageRules(dataModel, formView, "projectentryentity", false);
			break;
		case "btn_contractproject_add":
			// Project selection is refused only when partb is empty and the supplier filter
			// parameter of the bill's company is on; the cancel only applies when the event is a
			// BeforeClickEvent.
			if (dataModel.getValue("partb") == null && SystemParamterUtil.getIsPublicUpFilterBySupplier(ErCommonUtils.getPk(dataModel.getValue("company")))) {
				formView.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e59\u65b9\u3002", "ContractBillEdit_2", "fi-er-formplugin"));
				if (evt instanceof BeforeClickEvent) {
					((BeforeClickEvent) evt).setCancel(true);
				}
				return;
			} else {
				ContractUtil.addContractPartByHand(dataModel, formView, this, -1, "er_projectfromcontract_mb");
			}
			break;
		case "label_exp_delete":
			ContractUtil.contractPageRules(dataModel, formView, "expenseentryentity", true);
			break;
		case "label_exp_done":
			ContractUtil.contractPageRules(dataModel, formView, "expenseentryentity", false);
			break;
		case "btn_plan_add":
			// Change bills (detailtype biztype_changebill) use the change plan page; entryRowClick
			// makes the same choice and closedCallBack handles both ids alike.
			if ("biztype_changebill".equals(dataModel.getValue("detailtype"))) {
				ContractUtil.addContractPartByHand(dataModel, formView, this, -1, "er_contractplan_change_mb");
			} else {
				ContractUtil.addContractPartByHand(dataModel, formView, this, -1, "er_contractplan_mb");
			}
			break;
		case "relationconpanelapl":
			ContractUtil.addContractPartByHand(dataModel, formView, this, -1, "er_draw_concontract_mb");
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Action ids are matched case-insensitively against the form ids used when the child pages
		// were opened.
		String actionId = closedCallBackEvent.getActionId();
		IDataModel dataModel = getModel();
		IFormView formView = getView();
		if ("er_contractpart_mb".equalsIgnoreCase(actionId)) {
			formView.updateView("contractpartyentry");
			// After the party entry is redrawn, the head party fields are set from the returned
			// data before the entry goes back to its normal display state.
			ContractUtil.setMobHeadPart(dataModel, formView, closedCallBackEvent);
			ContractUtil.contractPageRules(dataModel, formView, "contractpartyentry", false);
		} else if ("er_contractitem_mb".equalsIgnoreCase(actionId)) {
			formView.updateView("termentry");
			ContractUtil.contractPageRules(dataModel, formView, "termentry", false);
		} else if ("er_projectfromcontract_mb".equalsIgnoreCase(actionId)) {
			// The rows picked on the project page are handed to callRleAfterClosedCallBack with
			// er_applyprojectbill as the source entity and a fixed rule id.
			ListSelectedRowCollection selectBill = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			String botpId = "1463763069426522112";
			ContractUtil.callRleAfterClosedCallBack(dataModel, formView, selectBill, "er_applyprojectbill",
					botpId, "er_projectfromcontract_mb");
		} else if ("er_contract_project_entry".equalsIgnoreCase(actionId)) {
			// Returning from a project row edit resets the entry's page rules, redraws it and
			// refreshes the project write-off label.
			ContractUtil.contractPageRules(dataModel, formView, "projectentryentity", false);
			formView.updateView("projectentryentity");
			ContractUtil.setAmountToLabel(dataModel, formView, "projectentryentity", "projectwriteoffamount",
					"label_project_amount", (DynamicObject) dataModel.getValue("currency"));
		} else if ("er_contractplan_mb".equalsIgnoreCase(actionId)
				|| "er_contractplan_change_mb".equalsIgnoreCase(actionId)) {
			// Totals are recomputed before the entry and labels are redrawn, so the labels show
			// the new sums rather than the ones from before the plan page opened.
			ContractUtil.calBillSumAmount(dataModel, formView);
			formView.updateView("expenseentryentity");
			ContractUtil.setAmountToLabel(dataModel, formView, "expenseentryentity", "currexpenseamount",
					"label_exp_amount", (DynamicObject) dataModel.getValue("currency"));
			ContractUtil.setAmountToLabel(dataModel, formView, "projectentryentity", "projectwriteoffamount",
					"label_project_amount", (DynamicObject) dataModel.getValue("currency"));

			ContractUtil.contractPageRules(dataModel, formView, "expenseentryentity", false);
			// click refuses to open a plan page while company is empty, and this branch depends on
			// that by reading the company id directly.
			Long company = (Long) ((DynamicObject) dataModel.getValue("company")).getPkValue();
			if (company == null || company.compareTo(0L) == 0) {
				company = RequestContext.get().getOrgId();
			}
			String budgeMsgValue = (String) ErCommonUtils.getEMParameter(company, "budgeMsgControl");
			boolean showBudget = BudgetCommonUtil.isShowBudget(formView.getEntityId(), company);
			ContractUtil.setBudgetShow(dataModel, formView, showBudget, budgeMsgValue, -1);
			ContractUtil.setFirstFiledLockAndVisible((String) dataModel.getValue("detailtype"),
					(String) dataModel.getValue("changetype"), dataModel, formView);
			formView.updateView("costcompany");
			// Invoice toolbar and attach panels are re-evaluated here because a returned plan can
			// change the bill's state.
			this.showIfInvoiceAttachToolbar();
		} else if ("er_draw_concontract_mb".equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection selectBill = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			String botpId = "1443529768774768640";
			ContractUtil.callRleAfterClosedCallBack(dataModel, formView, selectBill, "er_contractbill", botpId,
					"er_draw_concontract_mb");
		}
	}

	private void showIfInvoiceAttachToolbar() {
		// Visibility follows the bill's isenableinvoice flag for all three controls at once.
		Boolean enable = (Boolean) this.getModel().getValue("isenableinvoice");
		this.getView().setVisible(enable, new String[] { INVOICE_ATTACH_TOOLBAR, "attachflexleft", "attachflexright" });
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Only the first selected row, rowIndexs[0], is inspected for both entries.
		String entryName = e.getEntryProp().getName();
		int[] rowIndexs = e.getRowIndexs();
		IDataModel model = getModel();
		IFormView view = getView();
		switch (entryName) {
		case "expenseentryentity":
			// Framework contracts allow any expense row to be deleted without further checks.
			if ((Boolean)model.getValue("frameworkcontract")) {
				return;
			}
			// In change bills, expense rows whose itemfrom is "1" cannot be deleted; cancelling
			// the event stops the deletion.
			if (model.getValue("detailtype").equals("biztype_changebill")) {
				Object itemFrom = model.getValue("itemfrom", rowIndexs[0]);
				if (itemFrom.equals("1")) {
					view.showTipNotification(ResManager.loadKDString("\u5173\u8054\u751f\u6210\u7684\u5206\u5f55\u884c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "ContractBillEdit_1", "fi-er-formplugin"));
					e.setCancel(true);
					return;
				}
			}
			break;
		case "contractpartyentry":
			// Party rows whose signcontract is "0" or "1" cannot be deleted; rows with any other
			// value can.
			String signcontract = (String) model.getValue("signcontract", rowIndexs[0]);
			if ("0".equals(signcontract) || "1".equals(signcontract)) {
				view.showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u5220\u9664\u7532\u65b9/\u4e59\u65b9\u3002", "ContractBillEdit_0", "fi-er-formplugin"));
				e.setCancel(true);
				return;
			}
			break;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Write-off type is set again before binding, as afterCreateNewData does for new bills, so
		// loaded bills get it too.
		ContractUtil.setWriteOffType(this.getModel());
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// The source is cast to CardEntry because only the four card entries registered in
		// registerListener call this method.
		CardEntry cardEntry = (CardEntry) evt.getSource();
		String key = cardEntry.getEntryKey();
		IDataModel model = getModel();
		IFormView view = getView();
		switch (key) {
		case "contractpartyentry":
			// The selected row's entry id is recorded first, then the edit page opens on the
			// tapped row.
			ContractUtil.setAndGetSelectedRowEntryId(model, view, "contractpartyentry");
			ContractUtil.addContractPartByHand(model, view, this, evt.getRow(), "er_contractpart_mb");

			break;
		case "termentry":
			ContractUtil.setAndGetSelectedRowEntryId(model, view, "termentry");
			ContractUtil.addContractPartByHand(model, view, this, evt.getRow(), "er_contractitem_mb");
			break;
		case "projectentryentity":
			ContractUtil.setAndGetSelectedRowEntryId(model, view, "projectentryentity");
			ContractUtil.addContractPartByHand(model, view, this, evt.getRow(),"er_contract_project_entry");
			break;
		case "expenseentryentity":
			ContractUtil.setAndGetSelectedRowEntryId(model, view, "expenseentryentity");
			if ("biztype_changebill".equals(model.getValue("detailtype"))) {
				ContractUtil.addContractPartByHand(model, view, this, evt.getRow(), "er_contractplan_change_mb");
			} else {
				ContractUtil.addContractPartByHand(model, view, this, evt.getRow(), "er_contractplan_mb");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first element of the change set is used, so rowIndex and newValue come from the
		// first changed row.
		int rowIndex = valueSet[0].getRowIndex();
		Object newValue = valueSet[0].getNewValue();
		IDataModel model = getModel();
		IFormView view = getView();
		BigDecimal paypercent = BigDecimal.ZERO;
		BigDecimal expenseamount = BigDecimal.ZERO;
		// Write-off type and currency are read once up front for the cases that need them.
		String writeType = (String) this.getModel().getValue("writeofftype");
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		switch (propName) {
		case "startdate":
			ContractUtil.controlEndDate(model, newValue, (DateEdit) this.getControl("enddate"));
			break;
		case "frameworkcontract":
			ContractUtil.setMobFrameworkcontractChange(model, view,(Boolean) newValue);
			break;
		case "contractsconn":
			// Clearing contractsconn removes every row of the contractrelation entry.
			if (StringUtils.isEmpty((String) newValue)) {
				model.deleteEntryData("contractrelation");
			}
			break;
		case "contractamount":
			ContractUtil.refreshWriteOffAmount(model, ContractProjectWriteOffFields.getInstance());
			ContractUtil.refreshOriginalAmount(model, view);
			break;
		case "signdate":
			if (newValue != null) {
				// A non-null sign date is copied to bizdate; clearing the sign date leaves bizdate
				// as it was.
				model.setValue("bizdate", newValue);
			}
			break;
		case "paybyrata":
			// Toggling paybyrata resets both head prorata amounts and every expense row's
			// paypercent to zero.
			model.setValue("prorataamount", BigDecimal.ZERO);
			model.setValue("proratataxamount", BigDecimal.ZERO);
			DynamicObjectCollection entryEntitys = model.getEntryEntity("expenseentryentity");
			if (entryEntitys.size() == 0) {
				return;
			}
			for (int i = 0; i < entryEntitys.size(); i++) {
				model.setValue("paypercent", BigDecimal.ZERO, i);
			}
			break;
		case "paypercent": // expense amount = prorata amount * pay percent / 100
			// Scale comes from the contract currency's amtprecision; e.g. prorataamount 1000.05 at
			// 50 percent and precision 2 gives 500.025, rounded HALF_EVEN to 500.02.
			int entryPrecision = ((DynamicObject) model.getValue("contractcurrency")).getInt("amtprecision");
			paypercent = (BigDecimal) newValue;
			BigDecimal prorataamount = (BigDecimal) model.getValue("prorataamount");
			expenseamount = prorataamount.multiply(paypercent).divide(BigDecimal.valueOf(100),
					entryPrecision, RoundingMode.HALF_EVEN);
			model.setValue("expenseamount", expenseamount, rowIndex);
			break;
		case "prorataamount": // recalculate every row's expense amount from its pay percent
			DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
			if (entryEntity.size() == 0) {
				return;
			}
			int precision = ((DynamicObject) model.getValue("contractcurrency")).getInt("amtprecision");
			// Each row keeps its own paypercent against the new head amount; e.g. 1000 with rows
			// at 30 and 70 percent gives 300.00 and 700.00 at precision 2.
			for (int i = 0; i < entryEntity.size(); i++) {
				paypercent = (BigDecimal) (entryEntity.get(i)).get("paypercent");
				expenseamount = ((BigDecimal) model.getValue("prorataamount")).multiply(paypercent)
						.divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_EVEN);
				model.setValue("expenseamount", expenseamount, i);
			}
			break;
		case "iscurrency":
			// The bill currency is copied into contractcurrency, which the percent calculations
			// above read for their precision.
			model.setValue("contractcurrency", model.getValue("currency"));
			break;
		case "projectwriteoffamount":
			// Only write-off type "2" passes the new amount and its row to
			// changeOriWriteOffAmount; the project label is refreshed for every type.
			if (writeType.equals("2")) {
				ContractUtil.changeOriWriteOffAmount((BigDecimal) newValue, rowIndex, model);
			}
			CommonViewControlUtil.setAmountToLabel(model, view, "projectentryentity", "projectwriteoffamount",
					"label_project_amount", currency);
			break;
		case "expnotpayamount":
			// notpayamount is rebuilt by getEntryAmount from the expnotpayamount of the expense
			// entry rows rather than adjusted by the changed row's delta.
			model.setValue("notpayamount", AmountUtils.getEntryAmount(model, "expenseentryentity", "expnotpayamount"));
			break;
		case "oriprojectwriteoffamount":
			ContractUtil.refreshWriteOffCurrAmount(model, rowIndex, view);
			break;
		case "expenseamount":
			ContractUtil.refreshWriteOffAmount(model, ContractProjectWriteOffFields.getInstance());
			// Write-off totals are refreshed, then the row's new expense amount is copied into its
			// oriexpnotpayamount.
			model.setValue("oriexpnotpayamount", newValue, rowIndex);
			break;
		case "billtaxamount":
			ContractUtil.refreshOriginalAmount(model, view);
			break;
		case "currexpenseamount":
			// The row's expnotpayamount follows its currexpenseamount, then write-off totals and
			// the expense label are refreshed.
			model.setValue("expnotpayamount", newValue, rowIndex);
			ContractUtil.refreshWriteOffAmount(model, ContractProjectWriteOffFields.getInstance());
			CommonViewControlUtil.setAmountToLabel(model, view, "expenseentryentity", "currexpenseamount",
					"label_exp_amount", currency);
			break;
		case "orinotpayamount":
			// notpayamount is derived from the new original amount using changerate, quotetype and
			// the bill currency's amtprecision.
			model.setValue("notpayamount", AmountUtils.getCurrencyAmount((BigDecimal) newValue,
					(BigDecimal) model.getValue("changerate"), currency.getInt("amtprecision"),
					(String) model.getValue("quotetype")));
			break;
		case "changedate":
			Date signdate = (Date) model.getValue("signdate");
			Date changedate = (Date) newValue;
			// A change date earlier than the sign date only raises a tip; the value is kept.
			// Either date being null skips the check.
			if (signdate != null && changedate != null && changedate.before(signdate)) {
				view.showTipNotification(ResManager.loadKDString("\u53d8\u66f4\u65e5\u671f\u4e0d\u80fd\u65e9\u4e8e\u7b7e\u8ba2\u65e5\u671f\u3002",
						"ContractUtil_1", "fi-er-business"));
			}
			break;
		case "currency":
			ContractUtil.setAmountToLabel(model, view, "expenseentryentity", "currexpenseamount",
					"label_exp_amount", (DynamicObject) model.getValue("currency"));
			ContractUtil.setAmountToLabel(model, view, "projectentryentity", "projectwriteoffamount",
					"label_project_amount", (DynamicObject) model.getValue("currency"));
			break;
		case "contractparty":
			ContractUtil.setHeadPart(model, rowIndex, valueSet[0].getNewValue());
			ContractUtil.setTel(model, rowIndex);
			// Only a change on the second party row (index 1) removes project entries tied to the
			// old party value.
			if (rowIndex == 1) {
				ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), model);
			}
			view.updateView("partb");
			break;
		case "partytype":
			// A party type change re-derives the head party from the row's current contractparty
			// and calls clearTel for that row.
			ContractUtil.setHeadPart(model, rowIndex, model.getValue("contractparty", rowIndex));
			ContractUtil.clearTel(model, rowIndex);
			if (rowIndex == 1) {
				ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), model);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		IDataModel dataModel = getModel();
		IFormView formView = getView();
		DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
		switch (entryName) {
		case "projectentryentity":
			// Deleting project rows refreshes write-off totals and the label; once the entry is
			// empty its page rules are reset.
			ContractUtil.refreshWriteOffAmount(dataModel, ContractProjectWriteOffFields.getInstance());
			CommonViewControlUtil.setAmountToLabel(dataModel, formView, "projectentryentity", "projectwriteoffamount",
					"label_project_amount", currency);
			if (dataModel.getEntryRowCount("projectentryentity") == 0) {
				ContractUtil.contractPageRules(dataModel, formView, "projectentryentity", false);
			}
			break;
		case "expenseentryentity":
			// Deleting expense rows recomputes the bill totals before both labels are refreshed,
			// then resets page rules when no rows remain.
			ContractUtil.calBillSumAmount(dataModel, formView);
			ContractUtil.setAmountToLabel(dataModel, formView, "expenseentryentity", "currexpenseamount",
					"label_exp_amount", (DynamicObject) dataModel.getValue("currency"));
			ContractUtil.setAmountToLabel(dataModel, formView, "projectentryentity", "projectwriteoffamount",
					"label_project_amount", (DynamicObject) dataModel.getValue("currency"));
			if (dataModel.getEntryRowCount("expenseentryentity") == 0) {
				ContractUtil.contractPageRules(dataModel, formView, "expenseentryentity", false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
		super.afterDeleteEntry(e);
		String entryName = e.getEntryProp().getName();
		IDataModel dataModel = getModel();
		IFormView view = getView();
		switch (entryName) {
		case "projectentryentity":
			// Clearing the whole project entry resets its page rules, matching the empty-entry
			// case in afterDeleteRow.
			ContractUtil.contractPageRules(dataModel, view, "projectentryentity", false);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		IDataModel dataModel = getModel();
		IFormView view = getView();
		switch (operateKey) {
		case "save":
			// Save and submit both recompute totals before contractPaybyrataCheckAmount, which
			// receives args and so can cancel the operation.
			ContractUtil.calBillSumAmount(dataModel, view);
			ContractUtil.contractPaybyrataCheckAmount(args, getModel(), getView());
			break;
		case "submit":
			Object projecttype = dataModel.getValue("projecttype");
			boolean frameworkcontract = (boolean)dataModel.getValue("frameworkcontract");
			// A non-framework contract without projecttype cancels submit, yet the totals are
			// still recomputed and checked afterwards.
			if (projecttype == null && !frameworkcontract) {
				view.showTipNotification(ResManager.loadKDString("\u8bf7\u6309\u8981\u6c42\u586b\u5199\u201c\u4e1a\u52a1\u5206\u7c7b\u201d\u3002", "ERContractExpenseMobPlugin_1",
						"fi-er-formplugin"));
				args.setCancel(true);
			}
			ContractUtil.calBillSumAmount(dataModel, view);
			ContractUtil.contractPaybyrataCheckAmount(args, getModel(), getView());
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		IOperationResult result = afterDoOperationEventArgs.getOperationResult();
		// A missing or failed operation result leaves the page unchanged.
		if (result == null || !result.isSuccess()) {
			return;
		}
		String key = afterDoOperationEventArgs.getOperateKey();
		IFormView view = getView();
		IFormView parentView = view.getParentView();
		switch (key) {
		case "submit":
			// After a successful submit the parent view is closed and its action sent to the
			// client, so the closing takes effect there.
			if (parentView != null) {
				view.getParentView().close();
				view.sendFormAction(view.getParentView());
			}
			BillShowParameter p = (BillShowParameter) view.getFormShowParameter();
			// For bills shown as new, submitted or edited, the mobile list of this entity opens
			// with the bos_moblist template; statuses are compared by their values.
			if (p != null && (p.getBillStatus().getValue() == BillOperationStatus.ADDNEW.getValue()
					|| p.getBillStatus().getValue() == BillOperationStatus.SUBMIT.getValue()
					|| p.getBillStatus().getValue() == BillOperationStatus.EDIT.getValue())) {
				Map<String, Object> paramMap = new HashMap<>(2);
				paramMap.put("formId", view.getEntityId());
				paramMap.put("templateId", "bos_moblist");
				ShowPageUtils.showMobileBillList(paramMap, this);	
			}
			break;
		 case "copy":
			 // A successful copy inside an er_dlbill_tabap parent clears that parent's approval
			 // record control and pushes the change to the client.
			 if (parentView != null && StringUtils.equalsIgnoreCase(parentView.getEntityId(), "er_dlbill_tabap")) {
				 ApprovalRecord approvalRecord = (ApprovalRecord)parentView.getControl("approvalrecordap");
				 approvalRecord.setArData(null);
				 parentView.updateView("approvalrecordap");
				 view.sendFormAction(parentView);
			 }
		}
	}
}
