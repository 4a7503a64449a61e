/*
 * Drives the mobile edit page of an expense reimbursement bill by reacting to page lifecycle
 * events, field edits, expense row additions and deletions, and the save, submit and copy
 * operations. Field edits are routed through a switch in propertyChanged. It recalculates amounts
 * on the edited row, such as the currency amount, deductible tax, price and base-currency price,
 * and keeps the write-off entries (writeoffmoney, writeoffapply) in step with the expense entries.
 * Batches of setValue calls are wrapped in beginInit/endInit so they raise no further change
 * events, and explicit updateView calls then redraw the affected fields. Before save and submit,
 * validata may cancel the operation; otherwise refreshBillAmount rolls the entry totals up into
 * the header fields.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.component.ApprovalRecord;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.daily.mobile.reimburse.propertychange.DailyReimbursePropChange;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Keeps no per-page state in fields apart from the shared static logger; all working state lives
 * in the model, the view and the page caches.
 */
public class ErDailyReimburseBillEditPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
    /**
     * Shared by every page instance; used only for trace output such as the page id and the offset
     * result of invoice-cloud rows.
     */
    private static Log logger = LogFactory.getLog(ErDailyReimburseBillEditPlugin.class);
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        // Each key is registered for click events; the expense grid below also gets a row-click
        // listener, with this plug-in as the listener in both cases.
        addClickListeners(
                new String[]{"btn_expense_add", "btn_next_add_expense", "label_expense_delete", "label_expense_done", "btn_addsection", "lab_delete", "lab_done", "lb_change"});
        AbstractGrid lab_expense_dataGrid = this.getView().getControl("expenseentryentity");
        lab_expense_dataGrid.addRowClickListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//隐藏报销页面上的保存/提交按钮
		getView().setVisible(false,"btn_save","btn_submit");
		IDataModel dataModel = this.getModel();
		// Both checks must hold, so a daily reimbursement bill opened in a non-mobile view keeps
		// whatever origin it already had.
		if (ErEntityTypeUtils.isDailyReimburseBill(getView().getEntityId()) && getView() instanceof IMobileView) {
			//默认为移动端单据
			dataModel.setValue("origin", Integer.valueOf(2));
		}
	}
	
	@Override
	public void afterLoadData(final EventObject e) {
		super.afterLoadData(e);

		Object billstatus = getModel().getValue("billstatus");
		// Only statuses A, B and D show the parent's mtoolbarap toolbar; for any other status the
		// parent toolbar is left as it is, and without a parent view nothing happens.
		if(StringUtils.equals("A", billstatus.toString()) || StringUtils.equals("B", billstatus.toString()) || StringUtils.equals("D", billstatus.toString())){
			IFormView parentView = this.getView().getParentView();
			if(parentView!=null){
				parentView.setVisible(true, new String[]{"mtoolbarap"});
			}
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IDataModel dataModel = this.getModel();
		//初始化用户信息
		CommonViewControlUtil.initViewUserInfo(dataModel,view);
		//费用控制规则与页面锁定规则
		CommonViewControlUtil.expensePageRules(dataModel,view);
		// 对公报销单没有收款分录时，自动填写默认的收款信息（合同类除外）
        String billsStatus = (String) dataModel.getValue("billstatus");
        // A default account row is created only while the bill is in status A or D and still has
        // no account rows, so a saved public bill that already has bank rows is never overwritten.
        if (dataModel.getEntryRowCount("accountentry") < 1 && (StringUtils.equals("A", billsStatus) || StringUtils.equals("D", billsStatus))
                && ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
            Object detailType = dataModel.getValue("detailtype");
            if (!"biztype_contract".equals(detailType)) {
                CoreBaseBillServiceHelper.initDefaultAccountEntry(dataModel);
            }
        }
        // Storing this page's id under billPageId in the parent page cache lets code that holds
        // the parent view find this bill page; without a parent view the step is skipped.
        if(this.getView().getParentView()!=null){
			String pageId = this.getView().getPageId();
			IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
			parentPageCache.put("billPageId",pageId);
			logger.info("pageId:" + pageId + ",view :"+this.getView().getEntityId());
        }
        CoreBaseBillServiceHelper.setFromStatus(this);
        //设置移动端冲销金额的标签标记
		CommonUtilHelper.setWriteOffAmountLable(dataModel,this.getView());
		//冲销方式为空时，取公司参数中的冲销方式，未设置时取默认值
		String loanType = (String)this.getModel().getValue("writeofftype");
		// Resolution order: the bill's own writeofftype, then the company's loan check type, then
		// CURR_WO. For example, a blank field with no company, or a company returning a blank
		// type, ends up with CURR_WO.
		if (loanType.trim().isEmpty()) {
			DynamicObject company = (DynamicObject) this.getModel().getValue("company");
			Object writeOffType = null;
			if (company != null) {
				writeOffType =  ErCommonUtils.getLoanCheckType(Long.parseLong(company.getPkValue().toString()));
			}
			if (writeOffType == null || StringUtils.isBlank(writeOffType.toString())) {
				writeOffType = WriteOffTypeEnum.CURR_WO.getValue();
			}
			//保持当前数据状态，避免setValue之后导致数据变脏，提交操作报告数据已更改
			boolean dataChanged = this.getModel().getDataChanged();
			this.getModel().setValue("writeofftype", writeOffType);
			this.getModel().setDataChanged(dataChanged);//再还原数据状态
		}
	}
	
	/**
	 * Only the first entry of the change set is used, so rowIndex and propValue describe that
	 * single row. writeType is read once before the switch, so later branches see the write-off
	 * type as it was when the event arrived.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		IDataModel dataModel = this.getModel();
		DynamicObject dataEntity = dataModel.getDataEntity(true);
		String writeType = (String) dataModel.getValue("writeofftype");
		switch (key) {
		case "payer":
			if (propValue != null) {
				DynamicObject payer = (DynamicObject) propValue;
				//非对公报销单设置收款人标签
				if (!ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
					CommonViewControlUtil.setPayerLabel(payer, getView());
				}
			}
			break;
		case "expenseamount": // 报销币金额变更，刷新其他金额
			// The write-off entries are sorted before the amounts are refreshed. The offset
			// calculation is told whether this row's tax rate is non-zero, and the four updateView
			// calls then redraw row fields the helpers may have changed.
			BigDecimal taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
			WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
			DailyReimbursePropChange.refreshAfterSetExpeAmount(propValue, rowIndex, dataModel);
			OffsetUtils.calculateOffset(rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0, dataModel,this.getView());
			getView().updateView("currexpenseamount", rowIndex);
			getView().updateView("exchangerate", rowIndex);
			getView().updateView("expeapproveamount", rowIndex);
			getView().updateView("expeapprovecurramount", rowIndex);
			CommonUtilHelper.setWriteOffAmountLable(dataModel,this.getView());
			break;
		case "expeapproveamount": // 审批金额变化，重新核算冲销
			WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
			DailyReimbursePropChange.refreshAfterSetExpeAppoveAmount(propValue, rowIndex, dataModel);
			CommonUtilHelper.setWriteOffAmountLable(dataModel,this.getView());
			break;
		case "accloanamount": // 冲销界面：借款冲销金额，重新计算借款账户本位币
			String writeOffType = (String) dataModel.getValue("writeofftype");
			// Only under original-currency write-off (ORGI_WO) is the account-currency loan amount
			// derived from the edited amount, using the row's loan exchange rate and quote type;
			// other types leave curraccloanamount untouched.
			if(WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)){
			AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propValue, "curraccloanamount", "loanexchangerate",
					"writeoffquotetype", rowIndex);
			}
			break;
		case "reimbursedamount": // 报销人冲销：申请金额，重新计算申请币金额
			// Under ORGI_WO this setValue on reimbursedcurramount re-enters propertyChanged, and
			// that branch returns at once for ORGI_WO, so the two fields never bounce back and
			// forth.
			if (writeType.equals(WriteOffTypeEnum.ORGI_WO.getValue())) {
				AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propValue, "reimbursedcurramount",
						"applyexchangerate", "writeoffapplyquotetype", rowIndex);
			}
			break;
		case "reimbursedcurramount":// 报销人冲销：申请币金额，重新计算申请金额
			// The reverse direction applies only to write-off types other than ORGI_WO, and there
			// the reimbursedamount branch does nothing, so setting reimbursedamount below does not
			// loop.
			if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeType)) {
				return;
			}
			// Missing values fall back to quote type "0" and rate 1. For example, with no rate a
			// currency amount of 100 becomes an original amount of 100, rounded to the precision
			// of applycurrency.
			String quoteType = ObjectUtils
					.defaultIfNull((String) dataModel.getValue("writeoffapplyquotetype", rowIndex), "0");
			BigDecimal exchangeRate = ObjectUtils.defaultIfNull(
					(BigDecimal) dataModel.getValue("applyexchangerate", rowIndex), BigDecimal.ONE);
			BigDecimal currAmount = (BigDecimal) propValue;
			BigDecimal oriAmount = AmountUtils.getOriAmount(currAmount, exchangeRate,
					AmountUtils.getCurrencyPrecision(dataModel, "applycurrency"), quoteType);
			// Only the original amount is recalculated; the write-off money rows are left as they are.
			dataModel.setValue("reimbursedamount", oriAmount, rowIndex);
			break;
		case "applier":// 申请人
		case "company":// 公司
			// A new applier or company invalidates every loan write-off. The amounts on all
			// writeoffmoney rows are zeroed first, the label is refreshed from those zeros, and
			// only then are the rows deleted.
			DynamicObjectCollection writeoffmoneyCols = (DynamicObjectCollection)this.getModel().getDataEntity(true).get("writeoffmoney");
			writeoffmoneyCols.stream().forEach(writeoffmoney -> {
				writeoffmoney.set("curraccloanamount", BigDecimal.ZERO);
				writeoffmoney.set("accloanamount", BigDecimal.ZERO);
			});
			CommonUtilHelper.setWriteOffAmountLable(dataModel,this.getView());
			dataModel.deleteEntryData("writeoffmoney");
			break;
		case "org": {// 按冲销范围参数清空冲销分录
			// Clears the write-off rows only when the company's loan draw range parameter is "2";
			// any other range keeps them after an org change.
			Long companyId = ErCommonUtils.getPk(dataModel.getValue("company"));
			String range = SystemParamterUtil.getLoanDrawRange(companyId);
			if(StringUtils.equals(range, "2")) {
				DynamicObjectCollection writeCols = (DynamicObjectCollection)this.getModel().getDataEntity(true).get("writeoffmoney");
				writeCols.stream().forEach(writeoffmoney -> {
					writeoffmoney.set("curraccloanamount", BigDecimal.ZERO);
					writeoffmoney.set("accloanamount", BigDecimal.ZERO);
				});
				CommonUtilHelper.setWriteOffAmountLable(dataModel,this.getView());
				dataModel.deleteEntryData("writeoffmoney");
			}
		}
			break;
		case "costcompany": // 冲销范围为：提单公司时。改费用承担公司时需要清空冲销分录
			if (org.apache.commons.lang3.StringUtils.equals("1", SystemParamterUtil.getLoanDrawRange(ErCommonUtils.getPk(getModel().getValue("company"))))
					&& !ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
				// Deletes row 0 repeatedly until the count reaches zero. Unlike the applier and
				// org branches, it neither zeroes amounts nor refreshes the write-off label first.
				while (this.getModel().getEntryRowCount("writeoffmoney") > 0) {
					dataModel.deleteEntryRow("writeoffmoney", 0);
				}
			}
			break;
		case "expenseitem":
			String itemFrom = (String) dataModel.getValue("itemfrom", rowIndex);
			DynamicObject expenseItemDO = (DynamicObject) propValue;
			// Clearing the expense item leaves offset and deductibletax unchanged; the branch only
			// logs and returns.
			if (expenseItemDO == null) {
				logger.info("费用项目切换为空了..");
				return;
			}
			boolean expenseItemOffset = expenseItemDO.getBoolean("offset");
			// Invoice-cloud rows are deductible only if both the expense item and the row's linked
			// invoices allow it. Rows whose itemfrom is neither invoice cloud nor manual are left
			// unchanged.
			if (org.apache.commons.lang3.StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
				boolean invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(dataEntity, ErCommonUtils.getPk(valueSet[0].getDataEntity()),this.getView());
				logger.info("rowIndex:"+rowIndex+", invoiceOffset:"+invoiceOffset);
				boolean isOffset = expenseItemOffset && invoiceOffset;
				this.getModel().setValue("offset", isOffset, rowIndex);
			} else if (StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {// 手工录入
				// When the company's switch for manually added expenses is off, a manual row is
				// forced non-deductible whatever the item says. When it is on, offset follows the
				// item; for example, a tax amount of 6.00 with offset true gives deductibletax
				// 6.00, and with offset false gives 0.
				Boolean offsetOfExpense = ReimburseControlUtils
						.manuallyaddexpenseoffset(ErCommonUtils.getPk(dataModel.getValue("company")));
				if (offsetOfExpense) {
					dataModel.setValue("offset", expenseItemOffset, rowIndex);
					//手工录入时费用项目上的勾选作为是否可抵扣的标准
					if (expenseItemOffset) {
						dataModel.setValue("deductibletax", dataModel.getValue("taxamount", rowIndex), rowIndex);
					} else {
						dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
					}
				} else {
					dataModel.setValue("offset", false, rowIndex);
					dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
				}
			}

			break;
		case "currency":
			// Page rules are reapplied first, then the expense amounts and the header amount label
			// are resynced to the new currency, and finally the write-off label is redrawn with
			// the new currency.
			CommonViewControlUtil.expensePageRules(this.getModel(),this.getView());
			//单据币别变化都需要同步更新：费用报销币金额，与左上角报销金额标签
			CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
			this.changeWriteOffLabel();
			break;
		case "taxamount":
			this.whenTaxAmountChanged(rowIndex);// 金额变动
			break;
		case "offset":
			String entityId = getView().getEntityId();
			// Withholding bills skip invoice offset propagation entirely.
			if(!ErEntityTypeUtils.isWithholdingBill(entityId)){
				OffsetUtils.setInvoiceOffset(valueSet,dataEntity,this.getModel(),this.getView());
			}
			break;
		case "price":
			// A price typed by the user only recomputes its base-currency value; orientryamount
			// and deductibletax are not touched here.
			setCurPrice((BigDecimal) propValue, rowIndex);
			break;
		case "iteminoutamount":
			// iteminoutamount sits on a sub-entry, so both its own row index and its parent row
			// index are passed on.
			OffsetUtils.updateInvoiceOutAmount(valueSet[0].getRowIndex(),
					valueSet[0].getParentRowIndex(), (BigDecimal) valueSet[0].getNewValue(), this.getView());
			break;
		case "invoicecurrency":
			this.lockCurrency((DynamicObject) valueSet[0].getNewValue());
			break;
		default:
			break;

		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Only deletions from the expense entry recompute write-offs. The work runs inside
		// beginInit/endInit so the many setValue calls raise no change events back into
		// propertyChanged.
		if ("expenseentryentity".equalsIgnoreCase((e.getEntryProp().getName()))) {
			IDataModel model = this.getModel();
			model.beginInit();

			String writeOffType = (String) model.getValue("writeofftype");
			WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
			WriteOffMoneyUtils.writeOffMoney(model, writeOffType,this.getView());
			// Under ORGI_WO the account-currency amount of every writeoffmoney row and the
			// currency amount of every writeoffapply row are rebuilt from their original amounts,
			// each with that row's own exchange rate and quote type.
			if (WriteOffTypeEnum.ORGI_WO.getValue().equalsIgnoreCase(writeOffType)) {
				if (model.getEntryRowCount("writeoffmoney") > 0) {
					BigDecimal woAmount = BigDecimal.ZERO;
					for (int i = 0; i < model.getEntryRowCount("writeoffmoney"); i++) {
						woAmount = (BigDecimal) model.getValue("accloanamount", i);
						AmountUtils.refreshCurrAmount(model, woAmount,
								"curraccloanamount", "loanexchangerate", "writeoffquotetype", i);
					}
				}
				if (model.getEntryRowCount("writeoffapply") > 0) {
					BigDecimal woApplyAmount = BigDecimal.ZERO;
					for (int i = 0; i < model.getEntryRowCount("writeoffapply"); i++) {
						woApplyAmount = (BigDecimal) model.getValue("reimbursedamount", i);
						AmountUtils.refreshCurrAmount(model, woApplyAmount,
								"reimbursedcurramount", "applyexchangerate", "writeoffapplyquotetype", i);
					}
				}
			}
			// Values set in init mode are not pushed to the client, so after endInit the label is
			// recomputed and each write-off row is redrawn explicitly.
			model.endInit();
			CommonUtilHelper.setWriteOffAmountLable(model,this.getView());
			//冲销币与账户币金额在初始化状态下更新，此处刷新页面显示
			this.refreshLoanCheckEntry();
		}

	}
	/**
	 * @描述：删除费用分录后刷新冲销分录金额显示
	 * @return: void
	 */
	private void refreshLoanCheckEntry() {
		//更新界面账户币、冲销币
		int entryRowCount = this.getModel().getEntryRowCount("writeoffmoney");
		// Redraws both loan amount fields for each current writeoffmoney row; with no rows the
		// loop does nothing.
		for(int i = 0;i < entryRowCount;i++){
			this.getView().updateView("accloanamount",i);
			this.getView().updateView("curraccloanamount", i);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		// A missing cache entry yields false from Boolean.valueOf. The flag is removed at once, so
		// it affects only this one add-row event.
		Boolean isCopy = Boolean.valueOf(this.getPageCache().get("isentrycopy"));
		this.getPageCache().remove("isentrycopy");
		isCopy = isCopy == null ? Boolean.FALSE : isCopy;
		if ("expenseentryentity".equals(entryName)) {

			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			if (rowDataEntities.length > 0) {

				DynamicObject currency = (DynamicObject) model.getValue("currency");// 单据币别
				DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");// 费用承担公司
				DynamicObject costDept = (DynamicObject) model.getValue("costdept"); // 费用承担部门
				for (RowDataEntity rowDataEntity : rowDataEntities) {
					int rowIndex = rowDataEntity.getRowIndex();

					// For copied rows the amount is set to zero and then back to the copied value,
					// so the model sees a real change and the expenseamount branch of
					// propertyChanged recalculates the row. If reading the copied amount fails,
					// the row ends up at zero.
					if (isCopy) {
						BigDecimal amount = BigDecimal.ZERO;
						try {
							amount = rowDataEntity.getDataEntity().getBigDecimal("expenseamount");
						} catch (Exception msg) {
							amount = BigDecimal.ZERO;
						}
						this.getModel().setValue("expenseamount", BigDecimal.ZERO, rowIndex);
						this.getModel().setValue("expenseamount", amount, rowIndex);
					} else {
						// For new rows the header cost company and cost department are copied in
						// init mode, so they raise no change events, and are then redrawn by hand.
						// entrycurrency is set outside init mode, so its change events do fire.
						model.beginInit();
						// 新增行时将单据头的费用承担公司与费用承担部门带入分录行
						model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(),
								rowIndex);// 费用承担公司
						model.setValue("entrycostdept", costDept == null ? null : costDept.getPkValue(), rowIndex);// 费用承担部门
						model.endInit();

						this.getView().updateView("entrycostcompany", rowIndex);
						this.getView().updateView("entrycostdept", rowIndex);

						model.setValue("entrycurrency", currency == null ? null : currency.getPkValue(), rowIndex);
					}
				}

			}

		}

	}

	/**
	 * For save and submit, validata returning true means the operation has already been cancelled,
	 * so the method stops. Otherwise the header totals are refreshed; submit first updates invoice
	 * offsets for trip, public and daily reimbursement bills.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		String entityId = this.getView().getEntityId();
		switch (operateKey) {
		case "save":
			if (validata(args, operateKey)) {
				return;
			}
			refreshBillAmount();
			break;
		case "submit":
			if (validata(args, operateKey)) {
				return;
			}
			boolean isReimber = ErEntityTypeUtils.isTripReimburseBill(entityId)
					|| ErEntityTypeUtils.isPublicReimburseBill(entityId) 
					|| ErEntityTypeUtils.isDailyReimburseBill(entityId);
			if (isReimber) {
				OffsetUtils.updateInvoiceOffsetBeforeOpe(this.getView(), this.getModel());
			}
			refreshBillAmount();
			break;
		}
	}

	/**
	 * Runs in init mode so the header setValue calls trigger no propertyChanged handling.
	 * Reimbursed and approved amounts both take the sum of expeapprovecurramount; for example,
	 * rows of 100 and 50 set both fields to 150.
	 */
	private void refreshBillAmount() {
		IDataModel dataModel = this.getModel();
		dataModel.beginInit();

		// 报销金额、审批金额
		BigDecimal expeAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");
		dataModel.setValue("reimburseamount", expeAmount);
		dataModel.setValue("approveamount", expeAmount);

		// 应付金额（反写）
		BigDecimal notpayamount = AmountUtils.getEntryAmount(dataModel, "accountentry", "accnotpayamount");
		dataModel.setValue("notpayamount", notpayamount);

		// 已付金额（反写）
		BigDecimal totalPayedAmount = AmountUtils.getEntryAmount(dataModel, "accountentry", "oriaccpayedamount");
		dataModel.setValue("payedamount", totalPayedAmount);

		// 冲销金额
		BigDecimal totalWriteOffAmount = AmountUtils.getEntryAmount(dataModel, "writeoffmoney", "curraccloanamount");
		dataModel.setValue("totalaccloanamount", totalWriteOffAmount);

		// 对公报销单：重新计算未付金额
		if (ErEntityTypeUtils.isPublicReimburseBill(dataModel.getDataEntityType().getName())) {
			PublicBillUtil.calNonpayAmount(dataModel);
		}
		dataModel.endInit();
	}

	/**
	 * Checks run in a fixed order and the first failure shows a tip, cancels the operation and
	 * returns true. The order is: proxy-tax bills are blocked on mobile; on submit only, a missing
	 * account row blocks; on submit only, a non-public bill with neither payer nor payer name
	 * blocks; finally the write-off total is checked.
	 */
	private boolean validata(BeforeDoOperationEventArgs args, String operateKey) {
		boolean isCancel = false;
		IDataModel dataModel = this.getModel();
		// Checking that the entity type defines proxytax first lets bill types without that field
		// skip this rule.
		if(dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null
				&& Boolean.TRUE.equals(dataModel.getValue("proxytax"))){
			this.getView().showTipNotification(ResManager.loadKDString("代扣代缴单据请在PC端处理。",
					"ErDailyReimburseBillEditPlugin_0", "fi-er-formplugin"));
			args.setCancel(true);
			return true;
		}
		if ("submit".equals(operateKey)) {
			int accountRowCount = this.getModel().getEntryRowCount("accountentry");
			if (accountRowCount < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请添加银行卡。",
						"ErDailyReimburseBillEditPlugin_1", "fi-er-formplugin"));
				args.setCancel(true);
				return true;
			}
			Object value = this.getModel().getValue("payer");
			Object payername = this.getModel().getValue("payername");
			String entityId = this.getView().getEntityId();
			if (null == value && null == payername && !ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请添加银行卡。",
						"ErDailyReimburseBillEditPlugin_1", "fi-er-formplugin"));
				args.setCancel(true);
				return true;
			} 
		}
		
		// The write-off type here comes from the company parameter, not from the bill's
		// writeofftype field. Unless it is "1", the write-off total may not exceed the expense
		// total; for example, expenses of 300 with write-offs of 350 cancel the operation, and
		// write-offs of 0 skip the comparison.
		String writeOffType = (String) ErCommonUtils.getLoanCheckType(Long.parseLong(((DynamicObject)dataModel.getValue("company")).getPkValue().toString()));
		if (!writeOffType.equals("1")) {// 冲销方式为"1"时不执行冲销校验
			BigDecimal expenseAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity",
					"currexpenseamount");
			BigDecimal writeOffAmount = AmountUtils.getEntryAmount(dataModel, "writeoffmoney",
					"curraccloanamount");
			if (writeOffAmount.compareTo(BigDecimal.ZERO) > 0) {
				if (expenseAmount.compareTo(writeOffAmount) < 0) {
					this.getView().showTipNotification(ResManager.loadKDString("冲销金额不能大于费用报销总计金额。",
							"ErDailyReimburseBillEditPlugin_5", "fi-er-formplugin"));
					args.setCancel(true);
					return true;
				}
			}
		}
		args.setCancel(isCancel);
		return isCancel;
	}

	/**
	 * A failed operation result stops all follow-up. A null result is treated like success.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IOperationResult operationResult = args.getOperationResult();
		if (operationResult != null && !operationResult.isSuccess())
			return;
		String operateKey = args.getOperateKey();
		IFormView currentView = this.getView();
		IFormView parentView = currentView.getParentView();
		switch (operateKey) {
		case "submit":
			// After a successful submit the parent page is closed and the close action is sent to
			// the client. The mobile bill list is then opened when the page was in add-new, submit
			// or edit status.
			if (parentView != null) {
				parentView.close();
				currentView.sendFormAction(this.getView().getParentView());
			}
			BillShowParameter billShowParameter = (BillShowParameter) currentView.getFormShowParameter();
			if (((billShowParameter.getBillStatus() == BillOperationStatus.ADDNEW)
	                || (billShowParameter.getBillStatus() == BillOperationStatus.SUBMIT))
	                || (BillOperationStatus.EDIT ==billShowParameter.getBillStatus())) {
		            Map<String, Object> paramMap = new HashMap<String, Object>(2);
		            paramMap.put("formId", currentView.getEntityId());
		            paramMap.put("templateId", "er_reimbursebill_moblist");
		            ShowPageUtils.showMobileBillList(paramMap, this);
		        }
			break;
		case "copy":// 父页面为单据详情页时，清空其审批记录
			// Clearing the approval record applies only when the parent is the er_dlbill_tabap
			// detail page. The parent control is redrawn and the action is sent so the client
			// shows the empty record.
			if (parentView != null
					&& org.apache.commons.lang3.StringUtils.equalsIgnoreCase(parentView.getEntityId(), "er_dlbill_tabap")) {
				ApprovalRecord approvalRecord = ((ApprovalRecord) parentView.getControl("approvalrecordap"));
				approvalRecord.setArData(null);
				parentView.updateView("approvalrecordap");
				currentView.sendFormAction(parentView);
			}
			break;
		}
	}

	/***
	 * 税额变化后重新计算不含税金额、可抵扣税额与价税合计
	 * 
	 * @param rowIndex
	 */
	private void whenTaxAmountChanged(int rowIndex) {
		// Worked example: approved amount 106 and tax 6 give orientryamount 100. With offset true,
		// deductibletax is 6 and price is 100; with offset false, deductibletax is 0 and price is
		// 106.
		IDataModel dataModel = this.getModel();
		BigDecimal expenseAmountAppOri = (BigDecimal) dataModel.getValue("expeapproveamount", rowIndex);
		
		BigDecimal taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
		BigDecimal noTaxAmount = expenseAmountAppOri.subtract(taxAmount);
		
		dataModel.beginInit();
		/** 不含税金额 =  价税合计-税额。*/
		dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
		// 是否抵扣，影响：可抵扣税额
		refreshDeductibletax(dataModel, taxAmount, rowIndex);
		BigDecimal deductibletax = (BigDecimal) dataModel.getValue("deductibletax", rowIndex);
		/** 费用项目--price金额=  价税合计-可抵扣税额。*/
		BigDecimal price = expenseAmountAppOri.subtract(deductibletax);
		// Price never goes below zero; for example, an approved amount of 5 with a deductible tax
		// of 6 yields a price of 0.
		price = price.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : price;
		this.setPrice(price, rowIndex);
		// The values were set in init mode, so the three fields are redrawn explicitly afterwards;
		// curprice is redrawn inside setCurPrice.
		dataModel.endInit();
		getView().updateView("orientryamount", rowIndex);
		getView().updateView("deductibletax", rowIndex);
		getView().updateView("price", rowIndex);
	}

	/**
	 * @Description 是否抵扣，影响：可抵扣税额
	 * @return: void
	 */
	private void refreshDeductibletax(IDataModel dataModel, BigDecimal taxAmount, int rowIndex) {
		// deductibletax mirrors the row's tax amount only when the row is marked as offset;
		// otherwise it is reset to zero.
		boolean offset = (boolean) dataModel.getValue("offset", rowIndex);
		if (offset) {
			dataModel.setValue("deductibletax", taxAmount, rowIndex);
		} else {
			dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
		}
	}

	/**
	 * @Description 设置价税合计
	 * @return: void
	 */
	private void setPrice(BigDecimal price, int rowIndex) {
		IDataModel dataModel = this.getModel();
		dataModel.setValue("price", price, rowIndex);
		// The price is stored and then converted to its base-currency value, so price and curprice
		// stay consistent for the row.
		setCurPrice(price, rowIndex);
	}

	/**
	 * @Description 价税合本位币计算
	 * @return: void
	 */
	private void setCurPrice(BigDecimal price, int rowIndex) {
		IDataModel dataModel = this.getModel();
		IDataEntityProperty curPriceProp = dataModel.getProperty("curprice");
		// Converts only when a price was given and the entity defines curprice; otherwise curprice
		// is left as it is.
		if (price != null & curPriceProp != null) {
			BigDecimal exchangeRate = (BigDecimal) dataModel.getValue("exchangerate", rowIndex);
			// A zero rate is treated as 1, so the base-currency price then equals the price.
			exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
			// 本位币
			BigDecimal curPrice = BigDecimal.ZERO;
			String quoteType = StringUtils.isEmpty("expquotetype") || dataModel.getProperty("expquotetype") == null
					? "0"
					: ObjectUtils
							.defaultIfNull((String) dataModel.getValue("expquotetype", rowIndex), "0");
			// Quote type "1" divides by the rate and any other value multiplies, both rounded
			// half-up to the header currency precision. For example, price 100 and rate 7 at
			// precision 2 give 700.00 with quote "0" and 14.29 with quote "1".
			if (StringUtils.equals("1", quoteType)) {
				curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(dataModel, "currency"),
						RoundingMode.HALF_UP);
			} else {
				curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(dataModel, "currency"),
						RoundingMode.HALF_UP);
			}
			dataModel.setValue("curprice", curPrice, rowIndex);
			getView().updateView("curprice", rowIndex);
		}
	}

	/**
	 * 
	 * @Description 发票币别与单据币别不一致时，勾选并锁定 iscurrency
	 * @param invoiceCurrency
	 *            : 发票币别
	 */
	private void lockCurrency(DynamicObject invoiceCurrency) {
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");// 报销单上币别
		Object currencyId = currency.getPkValue();
		Object entryCurrencyId = invoiceCurrency.getPkValue();
		// When the invoice currency differs from the bill currency, iscurrency is checked and
		// disabled. When they match, nothing changes, so an earlier lock stays in place.
		boolean isLock = !Objects.equals(currencyId, entryCurrencyId);
		if (isLock) {
			this.getModel().setValue("iscurrency", true);
			this.getView().setEnable(Boolean.FALSE, "iscurrency");
		}
	}
	/**
	 * @Description 根据报销币的币符更改冲销界面
	 * @return: void
	 */
	private void changeWriteOffLabel() {
        // Updates the write-off label only when the model has both write-off fields and the page
        // has the label control, and passes the bill's header currency for the label.
        if(this.getModel().getProperty("writeoffmoney")!=null &&
			this.getModel().getProperty("curraccloanamount") != null &&
        	this.getControl("label_writeoff_account") != null){

        	CommonViewControlUtil.setAmountToLabel(this.getModel(),this.getView(),"writeoffmoney",
        			"curraccloanamount","label_writeoff_account",(DynamicObject)this.getModel().getValue("currency"));
		}
	}
}
