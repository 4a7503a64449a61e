/*
 * Runs the mobile travel-reimbursement bill form. It handles form lifecycle events to show or hide
 * buttons, fill default currency, payee and cost-bearing fields, and recompute amounts as trip
 * rows and their expense-detail rows change. Trip editing and applier changes happen in child
 * pages opened from click, entryRowClick and ShowPageUtils. Their results come back through
 * closedCallBack, which writes company, applier, trip and invoice data into the model and then
 * refreshes amounts and labels. Amounts roll upward in three steps: detail rows (entryentity under
 * each tripentry row), then trip totals such as tripamount, then the header amount and
 * approveamount. The page cache carries keys such as billPageId, consignorId, isoverstd and
 * viewTripIndex between events and pages.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.enums.CreateAssignOtherNoEnum;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.formplugin.daily.mobile.common.ExpenseBaseMobPlugin;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.fi.er.formplugin.web.ErTripReimAutoWriteDescription;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang3.StringUtils;

//差旅报销单表单插件
public class TripReimburseBill extends CoreBaseBillEdit {

	/**
	 * Used only for informational traces: the base-currency lookup, loan-entry deletion results
	 * and detail rows that have no exchange rate.
	 */
	private static Log logger = LogFactory.getLog(TripReimburseBill.class);

	/**
	 * Application id given to the floating mobile list, the applier-info page and the trip page
	 * opened on row click, so each of them opens under the same application.
	 */
	private static final String ER_APP_ID = "18XD+/5EDN8X";

	@Override
	public void initialize() {
		super.initialize();

		// Stores this bill's page id under billPageId in the parent view's page cache. A form
		// opened without a parent view writes nothing.
		IFormView view = this.getView();
		if (null != view.getParentView()) {
			String billPageId = view.getPageId();
			IPageCache parentPageCache = view.getParentView().getService(IPageCache.class);
			parentPageCache.put("billPageId", billPageId);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Every key registered here is handled in click. Row clicks on the tripentry card grid go
		// to entryRowClick.
		this.addClickListeners(
				new String[] { "btn_addsection", "btn_change", "labelap_addpayer", "next", "labelap_edit", "labelap_done","imageap_delete" });
		// The cast needs the tripentry control to exist and to be an AbstractGrid. Otherwise
		// registration fails with an exception.
		AbstractGrid tripgrid = (AbstractGrid) this.getView().getControl("tripentry");
		tripgrid.addRowClickListener(this);
	}

	/**
	 * 这是一个系列接口，建单、浏览、数据加载构成一个的过程 加载默认值
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only the presence of the invoiceReimburse key matters; its value is never read.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams != null && customParams.containsKey("invoiceReimburse")) {
			this.getView().setVisible(Boolean.FALSE, "unsubmit", "checkloanamount", "flexpanel_mytrip", "next");
		} else {
			// 如果是差旅一步流程需要隐藏控件
			Control next = this.getControl("next");
			if (next != null) {
				this.getView().setVisible(Boolean.FALSE, "save", "submit", "unsubmit", "checkloanamount",
						"flexpanel_mytrip", "btn_addsection");
			}
		}

		IDataModel model = this.getModel();
		// editentry is the card-entry mode: 0 is the initial state, and click switches it to 1 for
		// edit, 2 for delete and 3 for done.
		model.setValue("editentry", "0");// 编辑行，第三个编辑按钮
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		// A loaded bill repeats the payee-entry check and the trip-panel setup that a new bill
		// gets only after trips are added.
		ishaveAccountEntry(model, this.getView());
		initTripEntry(model);
		model.setValue("editentry", "0");// 编辑行，第三个编辑按钮
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// Each link of the parent chain is checked because a form opened standalone has no parent
		// view or parent form id.
		if (view != null && view.getParentView() != null && view.getParentView().getFormShowParameter() != null
				&& view.getParentView().getFormShowParameter().getFormId() != null) {
			FormShowParameter pbillShowParameter = view.getParentView().getFormShowParameter();
			String pFormId = pbillShowParameter.getFormId();
			// Bills opened from the trip-request list, the unconfirmed-bill page or the mobile
			// trip request already carry trips. So the trip panel is shown at once, and unsubmit
			// and next are hidden.
			if ("er_tripreqlisttemplate".equalsIgnoreCase(pFormId)
					|| "er_unconfirmbillinfo".equalsIgnoreCase(pFormId)
					|| "er_tripreqbill_mob".equalsIgnoreCase(pFormId)) {// 提交申请单过来的，
				ishaveAccountEntry(model, getView());
				initTripEntry(model);
				view.setVisible(Boolean.FALSE, "unsubmit", "next");// 申请单由于前几步已经填了，就不出现反提交了

			}
			if ("er_expense_list_card_mb".equalsIgnoreCase(pFormId)) {// 从悬浮报销单过来+下一步时
				view.setVisible(Boolean.FALSE, "next");
			}
		}

		if (view != null && view.getFormShowParameter() != null) {
			// The cast assumes the form was opened with a BillShowParameter. Only bills not in
			// add-new status reach the billstatus switch.
			BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
			if (billShowParameter.getStatus() != null && billShowParameter.getStatus() != OperationStatus.ADDNEW) {
                String status = (String) getModel().getValue("billstatus");
                // billstatus must be non-null here, because a switch on a null String throws
                // NullPointerException. Only status A changes visibility; every other status keeps
                // the buttons as they are.
                switch (status) {
				case "A":
					// 隐藏反提交、下一步按钮
					view.setVisible(Boolean.FALSE, "unsubmit","next");
					// 显示保存、提交按钮
					view.setVisible(Boolean.TRUE, "save", "submit");
					break;
				default:
					break;
				}
			}
		}

		if (view != null) {
			getModel().getEntryRowCount("tripentry");
		}

		DynamicObject targetBill = model.getDataEntity();
		DynamicObject company = targetBill.getDynamicObject("company");
		// A bill without a company passes id 0 to the alter-cost-bearing check.
		Long companyId = (company == null ? Long.valueOf(0L) : (Long) company.getPkValue());
		boolean alterFlag = CoreBaseBillServiceHelper.isEnableAlterCostOrgInfoFromSrcBill(companyId, targetBill);// 是否允许切换承担信息
		model.setValue("enablealtercostbear", alterFlag);

		// 初始化差旅行程币别
		DynamicObjectCollection tripEntries = model.getEntryEntity("tripentry");
		for (int i = 0; i < tripEntries.size(); i++) {
			final DynamicObject tripEntry = tripEntries.get(i);
			// For each trip row, the first detail row with settlementtype 2 gives the trip
			// currency. For example, details of types 1, 2, 2 take the currency of the second
			// detail. Trips without such a detail keep their current tripcurrency.
			Optional<DynamicObject> findFirst = tripEntry.getDynamicObjectCollection("entryentity")
					.stream().filter(v -> "2".equals(v.getString("settlementtype")))
					.findFirst();
			if (findFirst.isPresent()) {
				model.setValue("tripcurrency", ErCommonUtils.getPk(findFirst.get().get("entrycurrency")), i);
			}
		}

		// Visibility of unsubmit is set by the shared helper and can override the earlier
		// visibility steps above.
		CommonServiceHelper.setUnsubmitToVisible(model, view, "unsubmit");
		refreshLoanClearLabel();

		// 【应该只能操作明细】控制借款核销人、核销金额不可操作
		// 只可以操作单据头上的 核销明细
		ErReimburseUpRequestMobPlugin.hiddenOrShow(model, view, false,
				"clearloanentry", "lab_done_writeoff", "lab_delete_writeoff", "image_delete_writeoff");

		// 设置vhc
		CoreBaseBillServiceHelper.setValueVhc(model);
		// 刷新出差人数
		CoreBaseBillServiceHelper.refreshTrip2TravelersCount(model);

		// 报销单头上 费用类型、费用承担部门、费用承担公司默认值
		TripReimburseServiceHelper.handleExpenseFieldDefaultValue(model);

		// 默认币别为本位币
		Object currencyDO = model.getValue("currency");
		// The currency is filled only when it is still empty. The base currency is looked up from
		// both the company and the cost-bearing company.
		if (currencyDO == null) {
			companyId = ErCommonUtils.getPk(model.getValue("company"));
			Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
			Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
			logger.info("再次获取本位币，companyId={}, costCompanyId={}, currencyId={}", companyId, costCompanyId, currencyId);
			model.setValue("currency", currencyId);
		}
		// Payee entries are initialised only when initAccount() allows it. Afterwards the
		// payee-entry check runs again so the form reflects the new rows.
		if (initAccount()) {
			// 初始化收款信息明细分录
			CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
			ishaveAccountEntry(model, this.getView());
			//是否支持多币别设置默认值
			 String isgetaccountcurrency="0";
			if(getModel().getValue("company")!=null) {
				isgetaccountcurrency=SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
			}
			// With multi-currency support, the exchange data is set on the payee info and
			// iscurrency is forced to true. Otherwise iscurrency is taken from refreshIsCurrency.
			if("1".equals(isgetaccountcurrency)) {//支持多币别
				Map<String, Object> exchangeMap=AmountChangeUtil.getCurrencyByParamentForInit(getView(),model,isgetaccountcurrency);
				AmountChangeUtil.iscurrencyChangeSetAccInfo(model,getView(),exchangeMap,isgetaccountcurrency);
				model.setValue("iscurrency", true);
			}else {
				Boolean isCurrency = refreshIsCurrency(model);
				model.setValue("iscurrency", isCurrency);
			}
			
			

		}
	}

	/**
	 * 删除行程行后重算月结金额和汇总金额
	 * 
	 * @param e
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);

		// Only deletions from tripentry trigger recalculation; deleting rows from other entries
		// does nothing extra here.
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		switch (entryName) {
		case "tripentry": {
			// Marks the current action as one that removed entry rows, for code that reads the
			// same ActionLocalCache key.
			ActionLocalCache.get().put("isDeleteEntryEntity", true);
			DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection(entryName);
			// Adds entryappamount over the detail rows with settlementtype 2 in all remaining
			// trips. For example, remaining details of 100 (type 2), 40 (type 1) and 50 (type 2)
			// give 150. The reduce starts from zero, so a bill without trips yields 0.
			BigDecimal monthSettleAmount = tripEntry.stream()
					.flatMap(row -> row.getDynamicObjectCollection("entryentity").stream())
					.filter(row -> StringUtils.equals(row.getString("settlementtype"), "2"))
					.map(row -> row.getBigDecimal("entryappamount"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			model.setValue("monthsettleamount", monthSettleAmount == null?BigDecimal.ZERO:monthSettleAmount);
			// After the monthly figure is set, trip totals in tripamount are rolled into the
			// header amount.
			refreshTotalAmount(model, "tripentry", "tripamount", "amount");
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		IDataModel model = this.getModel();
		// Only the first entry of the change set is read, so its row and parent-row indexes drive
		// the row-level branches.
		ChangeData changeData = e.getChangeSet()[0];
		IFormView view = getView();
		switch (propName) {
		// This case has no break, so after removing expense items that the new company does not
		// allow, control falls through into the costcompany handling.
		case "company": {
			DynamicObject company = (DynamicObject) model.getValue("company");
			if (company != null) {

				ChangeData[] valueSet = e.getChangeSet();
				delTripItemByCompanyChange(model, valueSet, company);
			}

		}
		case "costcompany":
			DailyBillServiceHelper.refreshCurrency(getView(), e.getChangeSet());
			// When the loan draw range for the company is 1, every clearloanentry row is removed.
			// Row 0 is deleted until the count reaches zero, so later rows shift down each time.
			if (StringUtils.equals("1", SystemParamterUtil.getLoanDrawRange(
					ErCommonUtils.getPk(this.getModel().getValue("company"))))) {
				while (this.getModel().getEntryRowCount("clearloanentry") > 0) {
					model.deleteEntryRow("clearloanentry", 0);
				}
			}
			// Skipped when the field is cleared, since there is no new value to use.
			if (changeData.getNewValue() != null) {
				// The new value is cast to DynamicObject, and its primary key is passed as Long to
				// the automatic-invoice update.
				InvoiceUtils.changeAutoInvoice(getModel(), getView(),
						(Long) ((DynamicObject) changeData.getNewValue()).getPkValue());
			}
			break;
		case "applier":
			// A new applier clears all loan write-off rows and resets the write-off amount to
			// zero, so no loan of the previous applier stays attached.
			model.deleteEntryData("clearloanentry");
			this.getModel().setValue("checkloanamount", BigDecimal.ZERO);
			break;
		case "org":
			// The loan draw range is read from the header company. Only range 2 clears the loan
			// rows when the department changes.
			Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
			String range = SystemParamterUtil.getLoanDrawRange(companyId);
			if (StringUtils.equals(range, "2")) { // 公司和部门
				model.deleteEntryData("clearloanentry");
				this.getModel().setValue("checkloanamount", BigDecimal.ZERO);

			}
			break;
		case "checkloanamount":// 核销金额 ---加减号
			refreshLoanClearLabel();
			break;
		case "headexpenseitem":

			// The double negative means the description is filled automatically only while it is
			// blank, so text the user typed is kept.
			if (!StringUtils.isNotBlank((String) this.getModel().getValue("description"))) {
				ErTripReimAutoWriteDescription.setDiscription(getView());
			}
			break;
		case "orientryamount":

			// This is the order for a changed original detail amount. First the detail and its
			// trip totals are converted. Then the trip summary row, the trip approval info and the
			// unit price are recomputed from that result.
			detailEntryReimburseAmountChange(changeData.getNewValue(), changeData.getRowIndex(),
					changeData.getParentRowIndex());//明细重算明细和费用项目头
			AmountChangeUtil.recalcReimburseAmountField(view, model, changeData.getParentRowIndex(),
					Collections.singletonList(changeData.getRowIndex()), true);//明细重算行程汇总行
			AmountChangeUtil.updateTripApproveInfo(model, getView(), changeData.getParentRowIndex(),changeData.getRowIndex(), true);
			AmountChangeUtil.setTripReimPrice(model, changeData.getRowIndex(), changeData.getParentRowIndex());//主币别原币重算单价
			break;
		case "tripamount":
			// 行程汇总重算汇总报销金额
			sumAllReimburseAmount();
			break;
		case "price":
			// The unit price is converted using the header currency field for the row given by the
			// change.
			AmountChangeUtil.setCurPrice(model, view, (BigDecimal) changeData.getNewValue(), changeData.getRowIndex(), "currency");
			break;
		case "entryappamount":
			//明细金额改变后重算行程汇总
			CalculateTripSumUtil.calculate(getModel().getDataEntity(true), getView());
			break;
		case "curprice":
			//不含税金额重算
			CalculateTripSumUtil.calculateAppnotaxamount(getView(), changeData.getParentRowIndex());
			break;
		case "orientryappamount":
			AmountChangeUtil.updateTripApproveInfo(model, getView(), changeData.getParentRowIndex(),changeData.getRowIndex(), true);
			break;
			case "expenseitem":
				//日常费用变化后，更新缩略图标
				if(model.getProperty("pic") == null || changeData.getNewValue() == null){
					break;
				}
				model.setValue("pic",((DynamicObject) changeData.getNewValue()).getString("expenseitemicon"), changeData.getRowIndex(), changeData.getParentRowIndex());
				break;
		default:
			break;
		}

	}
	/**
	 *  某一行程 该行某一报销明细原币金额改变，程序自动填报销金额本币，步骤如下
	 * @param newValue(明细行原币字段)
	 * @param currentIndex (哪一行明细)
	 * @param parentIndex  (哪一行行程) 
	 */
	private void detailEntryReimburseAmountChange(Object newValue, int currentIndex, int parentIndex) {
		// A cleared original amount leaves all derived amounts unchanged.
		if (newValue == null){
			return;
		}
		// 某一行明细原币金额修改
		
		DynamicObjectCollection tripEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
		// Indexes outside the current trip or detail collections are ignored, so nothing is
		// written.
		if ((parentIndex < tripEntryColl.size())) {
			DynamicObject tripEntry = tripEntryColl.get(parentIndex); // 行程分录行
			DynamicObjectCollection detailEntryColl = tripEntry.getDynamicObjectCollection("entryentity");
			if (currentIndex < detailEntryColl.size()) {
				IDataModel model = getModel();
				String detailquotetype = detailEntryColl.get(currentIndex).getString("detailquotetype");// 报价方式
				DynamicObject entrycurrency = detailEntryColl.get(currentIndex).getDynamicObject("entrycurrency"); // 明细币别
				int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(entrycurrency));
				BigDecimal exchangerate = detailEntryColl.get(currentIndex).getBigDecimal("exchangerate");// 明细汇率
				BigDecimal amount;
				// Quote type 1 divides by the rate, and a zero rate counts as 1. The result is
				// rounded HALF_UP to the detail currency precision. For example, 100 at rate 0.5
				// with precision 2 gives 200.00.
				if ("1".equals(detailquotetype)) {// 间接
					amount = ((BigDecimal)newValue).divide(exchangerate.compareTo(BigDecimal.ZERO) == 0 ? 
							BigDecimal.ONE : exchangerate, amountPrecision, RoundingMode.HALF_UP);
				} else {// 直接
					// Any other quote type multiplies by the rate without rounding. For example,
					// 100 at rate 6.5 gives 650.0.
					amount = ((BigDecimal)newValue).multiply(detailEntryColl.get(currentIndex).getBigDecimal("exchangerate"));
				}
				// The reimbursed and approved figures are both set to the new values, so the
				// approval amounts start equal to the claim.
				model.setValue("entryamount", amount, currentIndex, parentIndex);
				model.setValue("orientryappamount", newValue, currentIndex, parentIndex);
				model.setValue("entryappamount", amount, currentIndex, parentIndex);
				// Sums original amounts across all details of this trip; a trip without details
				// yields 0.
				BigDecimal triporiamount = detailEntryColl.stream()
						.map(entryentity -> entryentity.getBigDecimal("orientryamount")).reduce((a, b) -> a.add(b))
						.orElse(BigDecimal.ZERO);
				BigDecimal tripamount = detailEntryColl.stream()
						.map(entryentity -> entryentity.getBigDecimal("entryamount")).reduce((a, b) -> a.add(b))
						.orElse(BigDecimal.ZERO);
				// The reimbursed and approved trip totals are given the same sums, one set for the
				// local amount and one for the original amount.
				model.setValue("tripamount", tripamount, parentIndex);
				model.setValue("triporiamount", triporiamount, parentIndex);
				model.setValue("tripapporiamount", triporiamount, parentIndex);
				model.setValue("tripappamount", tripamount, parentIndex);
				// After the trip totals change, the trip edit helper runs, and then all trip sums
				// are recomputed without a view.
				TripReimburseFormPluginUtil.afterEditTrip(this, this.getModel());
				CalculateTripSumUtil.calculate(getModel().getDataEntity(true), null);
			}
		}
	}
	/**
	 * 行程汇总行报销金额总和赋值头上报销总金额和审批总金额【金额字段】
	 */
	private void sumAllReimburseAmount() {
		DynamicObjectCollection tripentrys = getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry");
		// The header total is the sum of tripamount over every trip row, and 0 when there are
		// none. The same value goes into approveamount.
		BigDecimal amount = tripentrys.stream()
				.map(entryentity -> entryentity.getBigDecimal("tripamount")).reduce((a, b) -> a.add(b))
				.orElse(BigDecimal.ZERO);
		getModel().setValue("amount", amount);
		getModel().setValue("approveamount", amount);
	}

	/**
	 * 设置本次核销金额
	 */
	private void refreshLoanClearLabel() {
		BigDecimal clearLoanAmount = (BigDecimal) this.getModel().getValue("checkloanamount");
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		String sign = "";
		// Without a header currency, the label uses no currency sign and 4 decimals.
		Integer amtprecision = 4;
		if (currency != null) {
			sign = currency.getString("sign");
			amtprecision = currency.getInt("amtprecision");
		}
		clearLoanAmount = (clearLoanAmount == null) ? BigDecimal.ZERO : clearLoanAmount;
		// A missing amount shows as zero. Rounding is HALF_UP to the currency precision; for
		// example, 12.3456 with precision 2 shows as 12.35.
		clearLoanAmount = clearLoanAmount.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
		Label loanClearLabel = this.getControl("label_writeoff_account");
		// If the layout has no write-off label, the amount is computed but not shown.
		if (loanClearLabel != null) {
			loanClearLabel.setText(AmountFormatsUtil.getLabelAmountAfterFormat(sign, clearLoanAmount, amtprecision));
		}
	}

	// 保存、提交前校验收款信息
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IDataModel model = this.getModel();
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		switch (key) {
		case "save":
		case "submit":
			Object value = this.getModel().getValue("payer");
			Object payerName = this.getModel().getValue("payername");
			// Save and submit both need a payer or a payer name, otherwise the operation is
			// cancelled.
			if ((value == null && payerName == null)) {
				this.getView().showTipNotification(ResManager.loadKDString("请添加收款明细。", "TripReimburseBill_0",
						"fi-er-formplugin", new Object[0]));
				args.cancel = true;
				
			}
			
			DynamicObjectCollection accountentrys = (DynamicObjectCollection) model.getDataEntity(true).get("accountentry");
			// Only submit also requires at least one payee row, so a bill without payee rows can
			// still be saved. When both checks fail, the same tip is shown twice.
			if (accountentrys.isEmpty() && key.equals("submit")) {
				this.getView().showTipNotification(ResManager.loadKDString("请添加收款明细。", "TripReimburseBill_0",
						"fi-er-formplugin", new Object[0]));
				args.cancel = true;
				
			}
			
			
			break;
		case "unsubmit":
			// The change button is enabled before unsubmit runs. afterDoOperation enables it again
			// only when unsubmit succeeds.
			this.getView().setEnable(Boolean.TRUE, "btn_change");
			break;
		default:
			break;
		}

	}

	// 提交成功后关闭并刷新列表，反提交成功后启用更改按钮
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		this.getModel();
		// Only a successful submit closes pages. A failed submit leaves this form open and does
		// nothing else.
		if ("submit".equalsIgnoreCase(afterDoOperationEventArgs.getObjectId())) {
			IOperationResult result = afterDoOperationEventArgs.getOperationResult();
			if (result.isSuccess()) {
				String billKind = (String) this.getModel().getValue("billkind");// 单据类型，1-浮动，2-列表
				IFormView view = getView();
				IFormView parentView = view.getParentView();
				if (parentView != null) {
					// When opened from the approval record, the parent view is refreshed and only
					// this bill closes; no list is reopened.
					if (StringUtils.equals(parentView.getEntityId(), "er_approvalrecord")) {
						parentView.updateView();
						view.sendFormAction(parentView);
						view.close();
						return;
					} else {
						// For other parents, the parent closes and a floating bill list is opened
						// in its place.
						parentView.close();
					}
					// 发送前端动作,主页刷新
					view.sendFormAction(parentView);

					// A floating bill (billkind 1) lists by the form id this view was opened with;
					// other bills list by entity id.
					String formId = StringUtils.equals(billKind, "1") ? this.getView().getFormShowParameter().getFormId()
							: this.getView().getEntityId();
					showMobList(formId, "er_tripreimbilltemplate", null,
							ResManager.loadKDString("差旅报销单", "TripReimburseBill_1", "fi-er-formplugin",
									new Object[0]));
				}
				// This bill closes after a successful submit even when it has no parent view.
				view.close();
			}
			return;
		} else if ("unsubmit".equalsIgnoreCase(afterDoOperationEventArgs.getObjectId())) {
			IOperationResult result = afterDoOperationEventArgs.getOperationResult();
			if (result.isSuccess()) {
				this.getView().setEnable(Boolean.TRUE, "btn_change");
			}
		}

	}

	/**
	 * Opens a floating mobile list for the given bill form with list rights granted. A null
	 * caption or parameter map is simply not set.
	 */
	private void showMobList(String billFormId, String formId, Map<String, Object> paraMap, String Caption) {
		MobileListShowParameter showParameter = new MobileListShowParameter();
		showParameter.setBillFormId(billFormId);
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setAppId(ER_APP_ID);
		if (null != Caption) {
			showParameter.setCaption(Caption);
		}
		if (paraMap != null) {
			showParameter.setCustomParams(paraMap);
		}
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// 关闭标识 0表示默认情况，如果是从我的行程过来，则点+报销，进入行程信息界面，如果点保存，则要从此保存联动回该页面的行程分录的字段值
		// 1表示卡片模式，点击行程分录的某一行某字段时，进入行程信息界面，如果点保存，仅保存在内存里，不存入数据库
		Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(5);
		// paramMap describes the page to open for ShowPageUtils, and mapCustomParam is handed to
		// that page as its custom parameters.
		Map<String, Object> mapCustomParam = new HashMap<>();
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject applier=(DynamicObject)this.getModel().getValue("applier");//申请人
		switch (key) {
		case "btn_addsection":
			paramMap.put("formId", getTripEntryEditForm());
			paramMap.put("formName", ResManager.loadKDString("行程信息", "TripReimburseBill_2", "fi-er-formplugin",
					new Object[0]));
			paramMap.put("formType", "6");
			// Status 0 tells the trip page that a new trip is being added. Status 1, used on row
			// click, opens an existing trip.
			mapCustomParam.put("status", 0);
			if (currency != null) {
				mapCustomParam.put("currency", currency.getPkValue());
			}
			mapCustomParam.put("isquerybudget", (Boolean) this.getModel().getValue("isquerybudget"));
			paramMap.put("customParam", mapCustomParam);
			paramMap.put("needCallBack", Boolean.TRUE);
			// 新增上一程数据传递
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tripentry");
			// The destination and end date of the last trip are passed so the new trip can start
			// where the previous one ended.
			if (null != entryEntity && !entryEntity.isEmpty()) {
				DynamicObject dynamicObject = entryEntity.get(entryEntity.size() - 1);
				Long to = dynamicObject.getLong("to_id");
				Object enddate = dynamicObject.get("enddate");
				mapCustomParam.put("to", to);
				mapCustomParam.put("enddate", enddate);
			}
			ShowPageUtils.showPage(paramMap, this);
			break;
		case "btn_change":// change 更改申请人
		case "labelap_addpayer":
			paramMap.put("formId", "er_tripreimappilerinfo");
			paramMap.put("formName", ResManager.loadKDString("基础信息", "TripReimburseBill_3",
					"fi-er-formplugin", new Object[0]));
			paramMap.put("formType", "6");
			paramMap.put("needCallBack", Boolean.TRUE);
			paramMap.put("appId", ER_APP_ID);
			// The applier page is told which bill entity type is asking, so the same page can
			// serve different bill types.
			mapCustomParam.put("billtype", getModel().getDataEntity().getDataEntityType().getName());
			paramMap.put("customParam", mapCustomParam);
			ShowPageUtils.showPage(paramMap, this);
			break;
		case "next":
			paramMap.put("formId", getTripEntryEditForm());
			paramMap.put("formName", ResManager.loadKDString("行程信息", "TripReimburseBill_2", "fi-er-formplugin",
					new Object[0]));
			paramMap.put("formType", "6");
			// The form's numeric status value is passed on, so the trip page gets the same edit
			// state as this bill.
			int status = this.getView().getFormShowParameter().getStatusValue();// 注意枚举出现的数字
			mapCustomParam.put("status", status);
			if (applier != null) {
				mapCustomParam.put("applier", applier.getPkValue());
			}
			if(currency!=null){
				mapCustomParam.put("currency", currency.getPkValue());
			}
			mapCustomParam.put("isquerybudget", (Boolean) this.getModel().getValue("isquerybudget"));
			paramMap.put("customParam", mapCustomParam);
			paramMap.put("needCallBack", Boolean.TRUE);
			ShowPageUtils.showPage(paramMap, this);
			break;
		case "labelap_edit":// 编辑
			// Only the card-entry mode changes here; the cards themselves react to editentry.
			this.getModel().setValue("editentry", "1");// 编辑
			break;
		case "imageap_delete":// 删除模式
			this.getModel().setValue("editentry", "2");// 删除
			break;
		case "labelap_done":// 编辑完成
			this.getModel().setValue("editentry", "3");
			break;
		default:
			break;
		}
		// Every click, including keys not handled above, sets the deletion flag and refreshes the
		// whole view.
		ActionLocalCache.get().put("isDeleteEntryEntity", true);
		this.getView().updateView();

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 获取返回值
		HashMap<String, Object> returnMap = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
		if (returnMap == null || returnMap.size() == 0) {
			return;
		}
		IDataModel model = this.getModel();
		if ("er_payeer_mob".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (closedCallBackEvent.getReturnData() != null) {
				returnMap = (HashMap) closedCallBackEvent.getReturnData();
				// The payer page must return payeraccount02; its text is shown, and the add-payer
				// label gives way to the change button.
				String payeraccount02 = returnMap.get("payeraccount02").toString();
				((Label) getControl("lable_payeraccount02")).setText(payeraccount02);
				this.getView().setVisible(Boolean.TRUE, "btn_change", "lable_payeraccount02");
				this.getView().setVisible(Boolean.FALSE, "labelap_addpayer");
			}

		} else if ("er_tripreimappilerinfo".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			
			// Extensions registered for the super-closed-callback point can return false from
			// beforeClosedCallBack to skip the default applier-change handling. If no extension
			// runs, the flag stays true.
			PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class,
					"FI_ER_SUPERCLOSEDCALLBACK", null);
			AtomicBoolean doDefaultChange = new AtomicBoolean(true);
			pluginProxy.callReplace((superCallBack) -> {
				doDefaultChange.set(superCallBack.beforeClosedCallBack(TripReimburseBill.class, "er_changeapplier", Boolean.TRUE,
						new Object[] { this.getView(), closedCallBackEvent.getReturnData() }));
				return null;
			});
			if (doDefaultChange.get()) {
				
				if (closedCallBackEvent.getReturnData() != null) {
					returnMap = (HashMap) closedCallBackEvent.getReturnData();
					// 更新公司、申请人、部门
					if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
						Long companyId = ErCommonUtils.getPk(returnMap.get("company"));
						Long userId = ErCommonUtils.getPk(returnMap.get("applier"));
						Long deptId = ErCommonUtils.getPk(returnMap.get("org"));
						Long oldCompanyId = ErCommonUtils.getPk(getModel().getValue("company"));
						// If the new applier and company call for a different kind of trip bill, a
						// UserCurrentDeptInfo is returned to the parent and this bill closes.
						// beforeClosed then skips the unsaved-data prompt, and the
						// afterClosedCallBack extension call below is skipped.
						if (!TripReimOpenTypeUtils.isSameType(this.getView(), userId, oldCompanyId, companyId)) {
							UserCurrentDeptInfo ucdi = new UserCurrentDeptInfo(userId, deptId, companyId, oldCompanyId);
							this.getView().returnDataToParent(ucdi);
							this.getView().setReturnData(ucdi);
							this.getView().sendFormAction(this.getView().getParentView());
							this.getView().close();
							return;
						}
					}
					// 承担部门、承担公司不进行新老值校验了，若有准备当申请人、公司改变时进行默认值设置
					IPageCache pageCache = this.getView().getService(IPageCache.class);
					// The old applier id is read before setChangeAppilerInfo writes the new one,
					// so the comparison further down can see whether the applier changed.
					Long oldApplierId = ErCommonUtils.getPk(model.getValue("applier"));
                    DynamicObject applier = (DynamicObject) returnMap.get("applier");
                    Long newApplierId = ErCommonUtils.getPk(applier);
					if (applier != null) {
						// The new applier's id is kept in the page cache under consignorId.
						pageCache.put("consignorId", applier.getPkValue().toString());
					}

					setChangeAppilerInfo(model, returnMap);

					// 公司改变时清空冲借款
					Object returnCompany = returnMap.get("company");
					Object company = model.getValue("company");
					// Compares by primary key, so an equal company in a different object keeps
					// the loan rows.
					if (!Objects.equals(ErCommonUtils.getPk(returnCompany), ErCommonUtils.getPk(company))) {
						// A failure to clear loan rows is only logged, and the applier change
						// continues.
						try {
							model.deleteEntryData("clearloanentry");
							logger.info("kd.fi.er.formplugin.mobile.TripReimburseBill>>>>>冲借款删除成功");
						} catch (Exception e) {
							logger.info("kd.fi.er.formplugin.mobile.TripReimburseBill>>>>>冲借款删除失败");
						}
					}
					// 回填是否是经营场景
					orgChanged(model, returnMap);
					// 设置是否参展人员分录
					initUserInfo(this.getModel());

					// 重新设置币别字段 是否借款分摊， 核销单申请单 不可编辑
					ishaveAccountEntry(this.getModel(), getView());
					// When the applier actually changed, the write-off apply rows are checked
					// again. A row stays only if its request bill lists the new applier as applier
					// or traveler.
					if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())
							&& !newApplierId.equals(oldApplierId)) { // 申请人改变后职员查找不到后
						DynamicObjectCollection writeOffApply = model.getDataEntity(true)
								.getDynamicObjectCollection("writeoffapply");
						if (writeOffApply != null && !writeOffApply.isEmpty()) {
							Set<String> applyBillNo = writeOffApply.stream()
									.map(v -> v.getString("applybillno")).collect(Collectors.toSet());
							// The query filters on a traveler or applier matching the new id and
							// on the bill numbers already listed in writeoffapply.
							QFilter qFilter = new QFilter("tripentry.travelers.fbasedataid_id", "=", newApplierId);
							qFilter.or("applier.id", "=", newApplierId);
							qFilter.and("billno", "in", applyBillNo);
							DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill",
									"billno", new QFilter[] { qFilter });
							// If no request matches, every write-off apply row is removed.
							if (bills == null || bills.size() == 0) {
								model.deleteEntryData("writeoffapply");
							} else {
								// 当前出差人是否在行程申请单信息里
								Set<String> billno = bills.stream().map(v -> v.getString("billno"))
										.collect(Collectors.toSet());
								// Indexes of rows whose bill number did not come back are
								// collected in order. For example, with rows A, B and C where only
								// B matches, indexes 0 and 2 are deleted. copyOf trims the array
								// to the filled count.
								int index = 0;
								int[] deleteIndex = new int[writeOffApply.size()];
								for (int i = 0; i < writeOffApply.size(); i++) {
									DynamicObject row = writeOffApply.get(i);
									if (!billno.contains(row.getString("applybillno"))) {// 不包含
										deleteIndex[index++] = i;
									}
								}
								model.deleteEntryRows("writeoffapply", Arrays.copyOf(deleteIndex, index));
							}
						}
					}
					ExpenseBaseMobPlugin.changeAppilerinfoAndAccInfo(model, getView());
					this.getView().updateView();
				}
			}
			// The after-hook runs whether or not the default handling ran, but not after the early
			// close for a different trip bill type.
			pluginProxy.callReplace((superCallBack) -> {
				superCallBack.afterClosedCallBack(TripReimburseBill.class, "er_changeapplier", Boolean.TRUE,
						new Object[] { this.getView(), closedCallBackEvent.getReturnData() });
				return null;
			});
			

		}
		// The trip edit page is matched by its form id, which is also the action id set when it
		// was opened.
		if (getTripEntryEditForm().equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			this.getView().setVisible(Boolean.FALSE, "btn_next");
			this.getView().setVisible(Boolean.TRUE, "tbmain", "bar_save", "bar_submit", "tripentry",
					"flexpanel_mytrip", "listcard_tripentry", "listcardviewap", "btn_addsection");
			this.getView().setVisible(Boolean.TRUE, "save", "submit");
			this.getView().setVisible(Boolean.FALSE, "next");
			// 若单据的行程部门和公司为空，自动带上 单据的部门和公司
			setTripEntryCompanyAndDept();
			// 保存后刷新票据
			updateInvoiceLabel();
			// isoverstd is saved to the page cache. It is written to the returned trip row only
			// when present.
			String isoverstd = (String) returnMap.get("isoverstd");
			pageCache.put("isoverstd", isoverstd);
			// The trip page must return tripcurrentRowIndex, because unboxing a missing value
			// throws NullPointerException.
			int tripcurrentRowIndex = (Integer) returnMap.get("tripcurrentRowIndex");
			if (isoverstd != null) {
				model.setValue("isoverstd", isoverstd, tripcurrentRowIndex);
			}
			Object tripentryarea=returnMap.get("tripentryarea");
			if (tripentryarea != null) {
				model.setValue("tripentryarea",tripentryarea ,tripcurrentRowIndex);
			}
			
			// 汇总表头冲销金额
			OffsetUtils.setHeadSumOffsetAmount(model);

			this.getView().updateView("tripentry");
			// Returning from the trip page puts the cards into done mode.
			this.getModel().setValue("editentry", "3");// 选择完成的时候后变成编辑完成
			returnMap = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
			if (returnMap.get("tripcurrentRowIndex") != null) {
				// Amounts of the returned trip are refreshed first. Then every trip is
				// recalculated by updateMobReimBurseAmount.
				refreshTripEntrysAmout(getView(), model, tripcurrentRowIndex);
			}
			//刷新有误差处理的金额
			updateMobReimBurseAmount(model);
			//刷新税额计算
			TripReimburseFormPluginUtil.afterEditTrip(this, this.getModel());
			// 自动填写描述
			if (!StringUtils.isNotBlank((String) this.getModel().getValue("description"))) {
				ErTripReimAutoWriteDescription.setDiscription(getView());
			}

			// 普通单据编辑完行程分录刷新vhc
			CoreBaseBillServiceHelper.setValueVhc(model);

			// 普通单据编辑完行程分录刷新收款金额标签
			DynamicObject currency = (DynamicObject) model.getValue("currency");
			// The payee amount label is refreshed with the header currency after the trip amounts
			// changed.
			CommonViewControlUtil.setAmountToLabel(model, this.getView(), "accountentry", "receiveamount",
					"label_account_amount", currency);
		}

	}

	/**
	 * 差旅报销单，行程分录编辑页名称
	 *
	 * @return 返回er_tripreimconsumer_mb
	 */
	protected String getTripEntryEditForm() {
		// Protected so a subclass can use a different trip page. The same id opens the page and
		// recognises its close callback.
		return "er_tripreimconsumer_mb";
	}
	/**
	 * 重新计算行程的报销含税金额，报销本币金额等有误差处理后的金额
	 * @param model
	 */
	private void updateMobReimBurseAmount(IDataModel model) {// 根据单据头的币别重新刷新本位币的金额
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
		String quoteType = "0";
		// These defaults are overwritten for each detail row whose quote type is 0 or 1.
		BigDecimal exchangeRate = BigDecimal.ONE;
		BigDecimal entryamount = BigDecimal.ONE;
		BigDecimal entryappamount = BigDecimal.ONE;
		if (tripEntrys == null) {
			return;
		}
		// The loop moves the current tripentry row so the per-trip helpers act on the trip being
		// processed. The original row is restored at the end.
		int oldIndex = model.getEntryCurrentRowIndex("tripentry");// 缓存当前索引
		// 遍历行程分录 的 报销费用明细
		for (int tripEntryRowIndex = 0; tripEntryRowIndex < tripEntrys.size(); tripEntryRowIndex++) {
			// 重算报销金额之后重新设置管控金额
			model.setEntryCurrentRowIndex("tripentry", tripEntryRowIndex);
			DynamicObjectCollection entryItemEntrys = tripEntrys.get(tripEntryRowIndex)
					.getDynamicObjectCollection("entryentity");
			 DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry").get(tripEntryRowIndex).getDynamicObjectCollection("entryentity");
			for (int i = 0; i < entryItemEntrys.size(); i++) {
				DynamicObject reimburseDetail = reimburseDetails.get(i);
				BigDecimal reimburseAmountOri = reimburseDetail.getBigDecimal("orientryamount");//报销原币金额
				BigDecimal reimburseAppAmountOri = reimburseDetail.getBigDecimal("orientryappamount");//审批原币金额
                DynamicObject entrycurrency = (DynamicObject) entryItemEntrys.get(i).get("entrycurrency");
				// A missing rate is logged with the detail currency id and treated as 1.
				exchangeRate = (BigDecimal) entryItemEntrys.get(i).get("exchangeRate");
				quoteType = (String) entryItemEntrys.get(i).get("detailquotetype");
				if (exchangeRate == null) {
					logger.info(String.format("币别id:%s 未设置汇率", entrycurrency.getPkValue()));
					exchangeRate = BigDecimal.ONE;
				}
				// Quote type 0 multiplies by the rate, and type 1 divides by it with a zero rate
				// counted as 1. Both round HALF_UP, since rounding mode 4 is HALF_UP, to the
				// entrycurrency precision. For example, 100 at 7.1 gives 710.00, and 100 at 0.14
				// indirect gives 714.29.
				if (StringUtils.equals("0", quoteType)) {
					entryamount = reimburseAmountOri.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, "entrycurrency"), RoundingMode.HALF_UP);
					entryappamount=reimburseAppAmountOri.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, "entrycurrency"), RoundingMode.HALF_UP);
				} else if (StringUtils.equals("1", quoteType)) {
					exchangeRate=exchangeRate.compareTo(BigDecimal.ZERO)==0?BigDecimal.ONE:exchangeRate;
					entryamount = reimburseAmountOri.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, "entrycurrency"), 4);
					entryappamount=reimburseAppAmountOri.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, "entrycurrency"), 4);
				}
				model.setValue("entryamount", entryamount, i, tripEntryRowIndex); // 报销本币金额
				model.setValue("entryappamount", entryappamount, i, tripEntryRowIndex); // 	审批本币金额
				// The view is refreshed for the tax and amount fields of detail row i.
				ErCommonUtils.updateView(getView(), i, "entryamount", "entryappamount","taxrate", "notaxamount", "taxamount","deductibletax");
			}
			// 更新第N个行程中报销差旅行程汇总行的 的报销金额- 汇总值，和 审批含税金额
			AmountChangeUtil.updateTripEntryAndHeadAmount(getView(), model, tripEntryRowIndex);
		}
		model.setEntryCurrentRowIndex("tripentry", oldIndex);
	}

	private void refreshTripEntrysAmout(IFormView view, IDataModel model, int tripcurrentRowIndex) {
		DynamicObjectCollection tripEntrys = model.getDataEntity(true)
				.getDynamicObjectCollection("tripentry");
		// The index must point to an existing trip row, or get throws.
		DynamicObject curTripentry = tripEntrys.get(tripcurrentRowIndex);

		// 非新版差旅报销且开启行程分录显示币别参数时，按行程分录币别刷新金额
		boolean isCurrencyShowinTripentry = !DailyBillServiceHelper.isNewTripReim(this.getModel())
				&& SystemParamterUtil.getIsCurrencyShowinTripentry(
						ErCommonUtils.getPk(this.getModel().getValue("company")));
		if (isCurrencyShowinTripentry) {
			AmountChangeUtil.refreshCurrencyShowInTripEntryAmount(view, model, curTripentry);
		} else {
			AmountChangeUtil.refreshCurrencyShowInExpenseEntryAmount(view, model, curTripentry, null);
		}
	}

	private void setTripEntryCompanyAndDept() {
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount("tripentry");
		// Walks rows from last to first. Only empty cost department or company fields take the
		// header values; filled rows keep theirs.
		while (rowCount > 0) {
			int index = --rowCount;
			DynamicObject tempDept = (DynamicObject) model.getValue("entrycostdept", index);
			if (tempDept == null) {
				model.setValue("entrycostdept", ErCommonUtils.getPk(model.getValue("costdept")), index);
			}
			DynamicObject tempCompany = (DynamicObject) model.getValue("entrycostcompany", index);
			if (tempCompany == null) {
				model.setValue("entrycostcompany", ErCommonUtils.getPk(model.getValue("costcompany")), index);
			}
		}
	}

	@Override
	public void entryRowClick(RowClickEvent rowClickEvent) {
		CardEntry source = (CardEntry) rowClickEvent.getSource();
		String key = source.getKey();
		// Only tripentry cards open the trip page; clicks on other card entries are ignored.
		switch (key) {
		case "tripentry":
			choooseTripEntryRow();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击行程分录的每一行选择行程
	 *
	 */
	private void choooseTripEntryRow() {
		// Entry ids are assigned before the page opens, so the trip page can find existing trips
		// and details by id.
		setAllTripInfoId();
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("tripentry");
		int index = grid.getEntryState().getFocusRow();
		MobileBillShowParameter showParameter = new MobileBillShowParameter();
		showParameter.setFormId(this.getTripEntryEditForm());
		Map<String, Object> mapCustomParam = new HashMap<>();
		mapCustomParam.put("index", index);
		// The clicked row index goes both to the page parameters and to the page cache under
		// viewTripIndex.
		pageCache.put("viewTripIndex", String.valueOf(index));
		// Status 1 is the card mode: the trip page edits the row in memory and saves nothing to
		// the database.
		mapCustomParam.put("status", 1);
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		if (currency != null) {
			mapCustomParam.put("currency", currency.getPkValue());
		}
		mapCustomParam.put("isquerybudget", (Boolean) this.getModel().getValue("isquerybudget"));
		ShowPageUtils.setFormStatusToCustomParam(mapCustomParam, this.getView());
		showParameter.setCustomParams(mapCustomParam);
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setAppId(ER_APP_ID);
		showParameter.setHasRight(true);
		// The callback action id is the form id, which closedCallBack compares with
		// getTripEntryEditForm.
		showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
		this.getView().showForm(showParameter);
	}

	/**
	 * 设置所有的行程信息、行程内费用明细行id，以备搜索
	 */
	private void setAllTripInfoId() {
		final DynamicObjectCollection tripEntry = this.getModel().getEntryEntity("tripentry");
		// Every trip row and every detail row inside it gets an id if it lacks one. The collection
		// is then written back to the model.
		tripEntry.stream().forEach(tripItem -> {
			setAndGetSelectedRowEntryId(tripItem);
			DynamicObjectCollection expenseEntry = tripItem.getDynamicObjectCollection("entryentity");
			expenseEntry.stream().forEach(expenseItem -> {
				setAndGetSelectedRowEntryId(expenseItem);
			});
		});
		this.getModel().setValue("tripentry", tripEntry);
	}

	/**
	 * 获取选中行的EntryId，为空时生成新的id
	 */
	private Long setAndGetSelectedRowEntryId(DynamicObject entryEntity) {
		Long entryId = (Long) entryEntity.getPkValue();
		// An id of 0 marks a row never given an id. Such a row gets a new long id generated for
		// the bill's entity; rows with ids keep theirs.
		if (Objects.equals(entryId, 0L)) {
			entryId = ORM.create().genLongId(this.getView().getEntityId());
			entryEntity.set("id", entryId);
		}
		return entryId;
	}

	/**
	 * 判断行程分录有无值 初始行程信息浮动面板+
	 */
	private void initTripEntry(IDataModel model) {
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dataEntity
				.get("tripentry");
		// The trip panel is shown only when at least one trip exists. An empty entry hides
		// nothing.
		if (!dynamicObjectCollection.isEmpty()) {
			DynamicObject tripEntity = dynamicObjectCollection.get(0);
			if (tripEntity != null) {
				this.getView().setVisible(Boolean.TRUE, "flexpanel_mytrip", "btn_addsection", "tbmain");

			}
		}

	}

	/**
	 * 选择完成后刷新票据
	 */
	private void updateInvoiceLabel() {
		DynamicObjectCollection invoiceHeadEntryDOs = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("invoiceentry");
		// The invoice count is the number of invoice rows, and the amount is the sum of their
		// totalamount, 0 when there are none.
		BigDecimal invoiceAmount = invoiceHeadEntryDOs.stream()
				.map(invoiceHeadDO -> invoiceHeadDO.getBigDecimal("totalamount"))
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		Label invoiceCountLab = this.getControl("lbl_invoicecount");
		Label invoiceAmountLab = this.getControl("lbl_totalamount");
		invoiceCountLab.setText(String.valueOf(invoiceHeadEntryDOs.size()));
		Integer amtprecision = 4;
		String sign = "￥";
		// 币别通过公司取票据币别并且取币别的精度
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject company = (DynamicObject) this.getModel().getValue("company");
		// Both company and currency must be set here, because their primary keys are read without
		// a null check.
		Long invoiceEntryCurrency = SystemParamterUtil.getInvoiceEntryCurrency((Long) company.getPkValue());
		// If the company sets an invoice currency that differs from the header currency, that
		// currency's sign and precision format the label and iscurrency becomes true. Otherwise
		// the header currency is used.
		if (invoiceEntryCurrency != null && !currency.getPkValue().equals(invoiceEntryCurrency)) {
			String selectPropties = "id,createorg,number,name,enable,sign,amtprecision";
			DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency,
					"bd_currency", selectPropties);
			this.getModel().setValue("iscurrency", true);
			sign = invoiceCurrency.getString("sign");
			amtprecision = invoiceCurrency.getInt("amtprecision");
		} else {
			sign = currency.getString("sign");
			amtprecision = currency.getInt("amtprecision");
		}
		// The total is formatted for the current user with the chosen sign and precision.
		String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign,
				amtprecision, invoiceAmount);
		invoiceAmountLab.setText(formatMoneyByUser);
	}

	/**
	 * 删除行程中含有的非当前选取公司的的费用项目
	 * 
	 * @param model
	 * @param valueSet
	 * @param company
	 */
	private void delTripItemByCompanyChange(IDataModel model, ChangeData[] valueSet, DynamicObject company) {
		if (company.getPkValue() != null) {
			// Only the first change entry is compared, and nothing happens when the company's new
			// and old values are equal.
			if (!Objects.equals(valueSet[0].getNewValue(), valueSet[0].getOldValue())) {
				// 获取当前选取公司的费用项目
				QFilter qEnable = new QFilter("enable", "=", Boolean.TRUE);
				QFilter bdFilter = null;
				Object companyId = company.getPkValue();
				// The company key may be Integer or Long, and both become a long for the base-data
				// filter. Any other key type leaves that filter null.
				if ( companyId instanceof Integer) {
					Integer compId = (Integer)companyId;
					bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem",
							compId.longValue());
				}
				else if(companyId instanceof Long){
					bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem",
							(Long)companyId);
				}
				QFilter[] qFilters = { qEnable, bdFilter };
				String selectExpensePros = "id,number,longnumber,expenseitemicon,isdefault,isvactax";
				// Loads the enabled trip expense items visible to the new company and keeps their
				// ids in a set for lookups.
				Map<Object, DynamicObject> tripExpenseitem = BusinessDataServiceHelper.loadFromCache("er_tripexpenseitem",
						selectExpensePros, qFilters);
				// 收集可用费用项目id，便于后续查找
				Set<Entry<Object, DynamicObject>> tripExpenseitemEntries = tripExpenseitem.entrySet();
				int length = tripExpenseitemEntries.size();

				Set<Long> itemIdSet = Sets.newHashSetWithExpectedSize(length);
				Iterator<Entry<Object, DynamicObject>> tripExpenseitemEntryItre = tripExpenseitemEntries.iterator();
				while (tripExpenseitemEntryItre.hasNext()) {
					Entry<Object, DynamicObject> tripExpenseitemEntrie = tripExpenseitemEntryItre.next();
					DynamicObject tripExpenseitemObj = tripExpenseitemEntrie.getValue();
					itemIdSet.add((Long)tripExpenseitemObj.getPkValue());
				}
				// 循环行程，删除不符合的费用项目

				// 获取当前所选中行程行
				int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
				DynamicObject dataEntity = model.getDataEntity(true);
				int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();
				//标识行程中明细有没有改变,为了控制标准超支那几行,有改变的话才更新明细,影响品明细值跟头汇总有误差的问题
				boolean isEntryChange=false;
				if(tripEntrySize>0){
					for (int i = 0; i < tripEntrySize; i++) {
						DynamicObjectCollection reimburseDetails = dataEntity
								.getDynamicObjectCollection("tripentry").get(i).getDynamicObjectCollection("entryentity");
						if(reimburseDetails.size()>0){
							List<Integer> needRemoveRows = Lists.newArrayList();
							DynamicObjectCollection needRemoveObs = new DynamicObjectCollection();
							// Details without an expense item are kept; only items missing from
							// the allowed set are removed.
							for (int j = 0; j < reimburseDetails.size(); j++) {
								DynamicObject reimburseDetail = reimburseDetails.get(j);
								DynamicObject tripItemDO = reimburseDetail.getDynamicObject("expenseitem");
								if(tripItemDO!=null){
									Long tripItemId = (Long)tripItemDO.getPkValue();
									if (!itemIdSet.contains(tripItemId)) {
										if (tripEntryIndex == i) {
											needRemoveRows.add(j);
										} else {
											needRemoveObs.add(reimburseDetail);
										}
									}
								}
							}
							if (!needRemoveRows.isEmpty()){
								model.deleteEntryRows("entryentity", needRemoveRows.stream().mapToInt(Integer::intValue).toArray());
								isEntryChange=true;
							}
							if(!needRemoveObs.isEmpty()) {
								reimburseDetails.removeAll(needRemoveObs);
								isEntryChange=true;
							}
							
						}
					}
				//行程改变后进行重新更新明细金额	
				if(isEntryChange) {
				  updateMobReimBurseAmount(model);
				  if (tripEntrySize>0){
					for (int i = 0; i < tripEntrySize; i++) {
						DynamicObjectCollection reimburseDetails = dataEntity
								.getDynamicObjectCollection("tripentry").get(i).getDynamicObjectCollection("entryentity");
						if(reimburseDetails == null || reimburseDetails.size()==0){
							getModel().setValue("isoverstd", false, i);
						}
					}
				 }
			   }	
			 }
		  }
				
        }
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// A close that carries a UserCurrentDeptInfo return, set when the applier change requires
		// another bill type, skips the check for unsaved changes.
		if (e.getSource() instanceof BillView
				&& ((BillView) e.getSource()).getReturnData() instanceof UserCurrentDeptInfo) {
			e.setCheckDataChange(false);
		}
	}
	@Override
    public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// Sets the TRIPSTD_GRID_MOB flag in the action-local cache to true for the current action
		// when a bill is copied.
		ActionLocalCache.get().put(CreateAssignOtherNoEnum.TRIPSTD_GRID_MOB.getVal(), true);
    }
}
