/*
 * Keeps the expense entry rows of expense bills consistent with the bill header and with one
 * another while a user edits them, as a form plugin. On new data and on adding rows it copies the
 * header currency and cost bearer into the rows. On copy it rebuilds the approved amounts. On each
 * field change it picks a recalculation by field name and bill type: exchange rate, tax, amount
 * without tax, approved amount, deductible tax, price and invoice write-offs. beforeDoOperation
 * leaves the page cache flag "isentrycopy" for a row copy, and afterAddRow reads and removes it,
 * so the two must run in that order. Many writes are wrapped in beginInit/endInit and followed by
 * updateView so the grid shows values written in init mode.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.constant.BasePageConstant;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 费用分录插件
 */
public class ExpenseEntryPlugin extends AbstractFormPlugin {

	/**
	 * Used only to trace the invoice offset result when the expense item of an invoice cloud row
	 * changes.
	 */
	private static Log logger = LogFactory.getLog(ExpenseEntryPlugin.class);

	/**
	 * Only rows that already exist when the bill is created (for example rows passed in with the
	 * bill) are filled; with zero rows nothing is done.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount("expenseentryentity");
		if (entryRowCount > 0) {
			DynamicObject currency = (DynamicObject) model.getValue("currency");
			// The header must be filled before the rows can copy from it. Data comes from the
			// invoice package parameters when the custom param "package_import_pc" is non-empty,
			// otherwise from the current user's defaults; the currency is then read again.
			if (currency == null) {
				// 单据币种为空先初始化，应对分录带入带单据
				Map<String, Object> billMap;
				if (StringUtils
						.isNotEmpty((String) this.getView().getFormShowParameter().getCustomParam("package_import_pc"))) {
					billMap = InvoicePackageUtil
							.createNewData(this.getView().getFormShowParameter().getCustomParams());
				} else {
					billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
				}
				CoreBaseBillServiceHelper.extService(this.getView(), billMap);
				CoreBaseBillServiceHelper.initObjByMap(model, billMap);
				ErCostCenterUtil.initHeadCostCenter(this.getView(), false);

				currency = (DynamicObject) model.getValue("currency");
			}
			DynamicObject company = (DynamicObject) this.getModel().getValue("company");
			// 报销类业务单据分录上的承担部门是必录的
			String mode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
			// Cost org mode decides which entry fields are mandatory: mode "2" leaves cost company
			// and department optional, mode "0" leaves the cost center optional, and mode "1"
			// makes all three mandatory.
			if (!"2".equals(mode)) {
				((BasedataEdit) this.getControl("entrycostcompany")).setMustInput(true);
				((BasedataEdit) this.getControl("entrycostdept")).setMustInput(true);
			}
			if (!"0".equals(mode)) {
				// 成本中心mode不为0时，分录承担成本中心必录，二开字段兼容
				String entryCenterProp = "std_entrycostcenter";
				// Uses the "std_entrycostcenter" control when the form has it, otherwise falls
				// back to "entrycostcenter".
				if (this.getControl(entryCenterProp) == null) {
					entryCenterProp = "entrycostcenter";
				}
				((BasedataEdit) this.getControl(entryCenterProp)).setMustInput(true);
			}
			DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
			DynamicObject costDept = (DynamicObject) model.getValue("costdept");
			DynamicObject costCenter = (DynamicObject) model.getValue("std_costcenter");
			// Every row gets the header currency, cost company, cost department and cost center
			// ids; a null header value clears the row field. Only one of the two cost center
			// fields is written, the std one first.
			for (int i = 0; i < entryRowCount; i++) {
				model.setValue("entrycurrency", currency == null ? null : currency.getPkValue(), i);
				model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(), i);
				model.setValue("entrycostdept", costDept == null ? null : costDept.getPkValue(), i);
				if (model.getProperty("std_entrycostcenter") != null) {
					model.setValue("std_entrycostcenter", costCenter == null ? null : costCenter.getPkValue(),
							i);
				} else if (model.getProperty("entrycostcenter") != null) {
					model.setValue("entrycostcenter", costCenter == null ? null : costCenter.getPkValue(), i);
				}
			}
		}
	}

	/**
	 * For reimburse bills only. Each copied row's approved amount is reset to its expense amount
	 * before the deductible tax is recomputed, because appAmountToDeductibletax reads the approved
	 * amount. The approve and in/out amounts are then rebuilt for all fields.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		if (this.isReimburseBill()) {
			DynamicObjectCollection collection = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("expenseentryentity");
			for (int i = 0; i < collection.size(); i++) {
				this.getModel().setValue("expeapproveamount", this.getModel().getValue("expenseamount", i), i);
				this.appAmountToDeductibletax(i);
				// 处理拆分、冲销相关字段
				BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", i);
				// A non-zero tax rate tells updateApproveInfo to recalculate tax; a zero rate does
				// not.
				AmountChangeUtil.updateApproveInfo(getModel(), i, taxRate.compareTo(BigDecimal.ZERO) != 0);
				AmountChangeUtil.updateInOutAmount(getModel(), i, -1, ChangeField.All);
			}
		}
	}

	/**
	 * True only when the company parameter "isamounttodeductibletax" reads as the string "1" and
	 * the bill is a reimburse or withholding bill. A null company is looked up with id 0.
	 */
	private boolean isNeedCalculateDeductibletax() {
		DynamicObject company = (DynamicObject) this.getModel().getValue("company");
		long companyId = company == null ? 0L : ErCommonUtils.getPk(company).longValue();
		Object isamounttodeductibletax = ErCommonUtils.getEMParameter(companyId, "isamounttodeductibletax");
		return StringUtils.equals("1", String.valueOf(isamounttodeductibletax))
				&& (this.isReimburseBill()
						|| ErEntityTypeUtils.isWithholdingBill(this.getModel().getDataEntityType().getName()));
	}

	/**
	 * Counts the two shared-service entity numbers as reimburse bills, as well as whatever the
	 * daily and public reimburse checks accept.
	 */
	private boolean isReimburseBill() {
		String entityNumber = this.getModel().getDataEntityType().getName();
		return StringUtils.equals(entityNumber, "er_dailyreimbursebil_ssc")
				|| StringUtils.equals(entityNumber, "er_publicreimburse_ssc")
				|| ErEntityTypeUtils.isDailyReimburseBill(entityNumber)
				|| ErEntityTypeUtils.isPublicReimburseBill(entityNumber);
	}

	/**
	 * Only the first entry of the change set is used, so its row and parent row indexes apply to
	 * every case below.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propNewValue = valueSet[0].getNewValue();
		Object propOldValue = valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		int parentRowIndex = valueSet[0].getParentRowIndex();
		IDataModel dataModel = this.getModel();
		IFormView view = this.getView();
		String entityId = this.getView().getEntityId();
		switch (propName) {
		case "entrycurrency":
			// The entry currency may not be cleared. An empty value is put back to the old
			// currency, and the exchange rate is computed from the currency that stays on the row.
			if (propNewValue == null) {
				// 币别不可清空，还原问题
				dataModel.setValue("entrycurrency", propOldValue, rowIndex);
				this.refreshExchangeRate(dataModel, (DynamicObject) propOldValue, "exchangerate", "expquotetype",
						rowIndex);
			} else {
				this.refreshExchangeRate(dataModel, (DynamicObject) propNewValue, "exchangerate", "expquotetype",
						rowIndex);
			}
			break;
		// Approved tax is defaulted first. For the listed bill types the amount without tax and
		// the deductible tax follow, then the reimburse in/out amounts, and for all bills the
		// invoice offset and transferred-out amounts.
		case "taxamount":
			// 默认填充认可税额
			this.setDefaultApproveTax(rowIndex);
			// 差异处理：日常报销单、对公报销单、费用申请单、代扣代缴单、成本预算
			if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
					|| ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isWithholdingBill(entityId)
					|| ErEntityTypeUtils.isCostEstimateBill(entityId)) {
				this.whenTaxAmountChanged(rowIndex);
			}
			if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
				AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, -1, ChangeField.TAX_AMOUNT);
			}
			// 更新冲销金额和已转出
			InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, -1);
			break;
		// Converts the new amount to the book currency first. For reimburse bills it recalculates
		// the offset and copies the amount into the approved amount. For withholding bills it
		// recalculates tax only when the rate is non-zero; with a zero rate the stored tax is kept
		// and only the amount without tax is redone.
		case "expenseamount":
			AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue, "currexpenseamount", "exchangerate",
					"expquotetype", rowIndex);
			IDataEntityProperty taxRateProp = dataModel.getProperty("taxrate");
			if (taxRateProp != null) {
				BigDecimal taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
				if (ErEntityTypeUtils.isDailyReimburseBill(entityId)
						|| ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
					// taxRate若不为0则计算抵扣税额
					OffsetUtils.calculateOffset(rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0, dataModel, view);
				}
				if (ErEntityTypeUtils.isWithholdingBill(entityId)) {
					this.changeTaxAmount(rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
				}
			}
			// 差异处理：日常报销、对公报销，申请金额改变后认可金额默认带出
			if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
				Object expenseAmountOri = dataModel.getValue("expenseamount", rowIndex);
				this.getModel().setValue("expeapproveamount", expenseAmountOri, rowIndex);
			}
			break;
		// A change in the book currency amount copies the original currency expense amount, not
		// the book amount, into the approved amount.
		case "currexpenseamount":
			// 账本币申请金额改变后认可金额默认带出申请金额
			dataModel.setValue("expeapproveamount", dataModel.getValue("expenseamount", rowIndex), rowIndex);
			break;
		case "expeapproveamount":
			// An approved amount that fails the check has already been reset to the expense amount
			// inside the check, so the rest of this case is skipped.
			if (!this.validateExpeCurrAmount(rowIndex)) {
				return;
			}
			// 刷新认可账本币金额
			IPageCache pageCache = this.getView().getPageCache();
			String traceId = RequestContext.get().getTraceId();
			// The page cache marks, keyed with the request trace id, that the approved book amount
			// is being written by code. The mark lasts only while refreshCurrAmount runs and is
			// removed right after it.
			pageCache.put("isByCode", traceId + "modifyByCode");
			AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue, "expeapprovecurramount", "exchangerate",
					"expquotetype", rowIndex);
			pageCache.remove("isByCode");
			// 还款，审批过程中修改冲借款金额+认可金额
			if (ErEntityTypeUtils.isDailyLoanBill(dataModel.getDataEntityType().getName())
					|| dataModel.getDataEntityType().getName().equalsIgnoreCase("er_dailyloanbill_ssc")
					|| ErEntityTypeUtils.isPrePayBill(dataModel.getDataEntityType().getName())) {
				// Loan and prepay bills keep their balance amounts equal to the new approved
				// amounts.
				this.modifyExpeBalanceRelAmount(dataModel, rowIndex);
			}
			taxRateProp = dataModel.getProperty("taxrate");
			if (taxRateProp != null) {
				BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
				// 差异处理：费用申请单、成本预算
				if (ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId)) {
					this.changeTaxAmount(rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
				}
				// 触发认可金额联动编辑
				AmountChangeUtil.updateApproveInfo(getModel(), rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
			}
			// 按参数由认可金额带出可抵扣税额
			if (this.isNeedCalculateDeductibletax()) {
				this.appAmountToDeductibletax(rowIndex);
			}
			// 联动编辑成本预算认可差旅价
			AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount", rowIndex,
					parentRowIndex, "currency", ChangeField.EXPEAPPROVE_AMOUNT);
			break;
		case "proxyamt":
			this.proxyamtchange(rowIndex, dataModel);
			break;
		// Write-off, received grant amount and the payable label are refreshed in that order,
		// using the "writeOffType" held in the page cache.
		case "curproxyamt":
			// 拨款原币金额
			WriteOffMoneyUtils.writeOffMoney(dataModel, this.getPageCache().get("writeOffType"), view);
			// 处理已领用拨款金额
			WriteOffMoneyUtils.refreshReceiveAmount(dataModel, this.getPageCache().get("writeOffType"), this.getView());
			// 刷新待支付金额
			WriteOffMoneyUtils.showPayAmount(dataModel, (Label) this.getControl("totalencashamountlabel"));
			BigDecimal totalNotPayAmount = (BigDecimal) dataModel.getValue("payamount");
			// The not-yet-paid amount is copied from the pay amount in init mode, so that write
			// does not start further change handling.
			dataModel.beginInit();
			// 暂存实付金额同时更新
			dataModel.setValue("notpayamount", totalNotPayAmount);
			dataModel.endInit();
			break;
		// A new rate is pushed into every converted amount on the row: trip order book amount and
		// the month settlement total (when both fields exist), expense amount, proxy amount, loan
		// balance amounts and unit price.
		case "exchangerate":
			// 差旅订单汇率改变,同步刷新订单账本币金额、月度结算金额
			if (dataModel.getProperty("tripbookamount") != null
					&& dataModel.getProperty("tripbookcuramount") != null) {
				BigDecimal oriorderamt = (BigDecimal) dataModel.getValue("tripbookamount", rowIndex);
				AmountUtils.refreshCurrAmount(dataModel, oriorderamt, "tripbookcuramount", "exchangerate",
						"expquotetype", rowIndex);
				// The month settlement amount is recomputed from "tripbookcuramount" over the
				// whole expense entry, not only from this row.
				BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity",
						"tripbookcuramount");
				dataModel.setValue("monthsettleamount", monthSettleAmount);
			}
			BigDecimal orgiReimAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
			AmountUtils.refreshCurrAmount(dataModel, orgiReimAmount, "currexpenseamount", "exchangerate", "expquotetype",
					rowIndex);
			// 代理金额汇率转账本币
			this.proxyamtchange(rowIndex, dataModel);
			// 费用分录汇率改变，还款触发冲借款+认可金额
			if (ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)
					|| dataModel.getDataEntityType().getName().equalsIgnoreCase("er_dailyloanbill_ssc")) {
				this.modifyExpeBalanceRelAmount(dataModel, rowIndex);
			}
			// 费用分录汇率改变，触发单价重新计算
			IDataEntityProperty curPriceProp = dataModel.getProperty("curprice");
			if (curPriceProp != null) {
				BigDecimal price = (BigDecimal) dataModel.getValue("price", rowIndex);
				AmountUtils.refreshCurrAmount(dataModel, price, "curprice", "exchangerate", "entrycurrency",
						"expquotetype", rowIndex);
			}
			break;
		// Reimburse bills are in the first list, so a null expense item has already left the
		// switch before the offset lookup below.
		case "expenseitem":
			DynamicObject expenseItemDO = (DynamicObject) dataModel.getValue("expenseitem", rowIndex);
			if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
					|| ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isWithholdingBill(entityId)
					|| ErEntityTypeUtils.isCostEstimateBill(entityId)
					|| ErEntityTypeUtils.isDailyReimburseBillShare(entityId)
					|| ErEntityTypeUtils.isPublicReimburseBillShare(entityId)) {
				if (expenseItemDO == null) {
					break;
				}
				BigDecimal taxRateFromExpenseItem = expenseItemDO.getBigDecimal("taxrate");
				// 默认带出抵扣税额时，才需操作
				boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(dataModel);
				String itemFrom = ItemFrom.Manual.getValue();
				if (dataModel.getProperty("itemfrom") != null) {
					itemFrom = (String) dataModel.getValue("itemfrom", rowIndex);
				}
				// Tax is defaulted from the item's rate only when the taxpayer may deduct and the
				// row was not brought in by invoice cloud or entry import.
				if (isOrgOffset && !(StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())
						|| StringUtils.equals(itemFrom, ItemFrom.EntryImport.getValue()))) {
					// 费用报销相关操作(排除发票云带入和导入导入情况)
					InvoiceUtils.updateIfTaxAmountZero(dataModel, taxRateFromExpenseItem, rowIndex);
				}
				// 差异化处理：代扣代缴需单独处理
				if (ErEntityTypeUtils.isWithholdingBill(entityId)) {
					DynamicObject company = (DynamicObject) dataModel.getValue("company");
					Long companyId = ErCommonUtils.getPk(company);
					Boolean offsetOfExpense = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
					Boolean isOffset = false;
					if (offsetOfExpense) {
						isOffset = expenseItemDO.getBoolean("offset");
					}
					dataModel.setValue("offset", isOffset, rowIndex);
					dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
				}
			}
			// Only daily and public reimburse bills go on to set the offset flag and deductible
			// tax.
			if (!ErEntityTypeUtils.isDailyReimburseBill(entityId) && !ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
				break;
			}
			// 差异处理：企业报销单、对公报销单，费用项目改变默认带出是否可抵扣金额
			boolean offset = expenseItemDO.getBoolean("offset");
			DynamicObject company = (DynamicObject) dataModel.getValue("company");
			Long companyId = ErCommonUtils.getPk(company);
			boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(dataModel);
			String itemFrom = (String) dataModel.getValue("itemfrom", rowIndex);
			// For invoice cloud rows the offset needs all three: the item allows it, the invoices
			// mapped to the row allow it, and the taxpayer may deduct. The invoices are found by
			// the row's "splitline" when automapinvoice is on and the split line is non-empty,
			// otherwise by the row's primary key.
			if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
				boolean expenseItemOffset = offset;
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				boolean invoiceOffset;
				if (dataEntity.getBoolean("automapinvoice")
						&& this.getModel().getProperty("splitline") != null
						&& valueSet[0].getDataEntity().get("splitline") != null
						&& !"".equals(valueSet[0].getDataEntity().get("splitline"))) {
					invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(dataEntity,
							Long.parseLong(valueSet[0].getDataEntity().getString("splitline")), this.getView());
				} else {
					invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(dataEntity,
							ErCommonUtils.getPk(valueSet[0].getDataEntity()), this.getView());
				}
				logger.info("rowIndex:" + rowIndex + ", invoiceOffset:" + invoiceOffset);
				boolean isOffset = expenseItemOffset && invoiceOffset;
				isOffset = isOffset && isOrgOffset;
				this.getModel().setValue("offset", isOffset, rowIndex);
				break;
			}
			// For other rows the company parameter and the taxpayer must both allow offsets. Then
			// the deductible tax equals the row's tax amount when the item's offset flag is set;
			// for example tax 13 gives deductible 13, otherwise 0.
			Boolean offsetOfExpense = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
			offsetOfExpense = offsetOfExpense && isOrgOffset;
			if (offsetOfExpense) {
				dataModel.setValue("offset", offset, rowIndex);
				// 可抵扣金额默认带出税额
				if (offset) {
					dataModel.setValue("deductibletax", dataModel.getValue("taxamount", rowIndex), rowIndex);
				} else {
					dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
				}
			} else {
				dataModel.setValue("offset", Boolean.FALSE, rowIndex);
				dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
			}
			break;
		// On reimburse bills and their share bills, the offset and approve info are always
		// recalculated. Apply, withholding and cost estimate bills instead recalculate tax and
		// amount without tax from the new rate.
		case "taxrate":
			// 差异处理：报销单及其分摊单，税率改变税额、认可税额和认可含税金额变化
			if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
					|| ErEntityTypeUtils.isDailyReimburseBillShare(entityId)
					|| ErEntityTypeUtils.isPublicReimburseBillShare(entityId)) {
				// 重新计算抵扣税额
				OffsetUtils.calculateOffset(rowIndex, true, dataModel, view);
				// 触发认可字段联动编辑
				AmountChangeUtil.updateApproveInfo(getModel(), rowIndex, true);
				break;
			}
			if (ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isWithholdingBill(entityId)
					|| ErEntityTypeUtils.isCostEstimateBill(entityId)) {
				this.changeTaxAmount(rowIndex, true);
				// 触发认可字段联动编辑
				AmountChangeUtil.updateApproveInfo(getModel(), rowIndex, true);
			}
			break;
		// The airport construction fee is excluded from the taxable base, so the offset and
		// approve info are recalculated with the row's current rate.
		case "airportconstructionfee":
			// 机场建设费改变，重算抵扣税额和认可信息
			BigDecimal taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
			OffsetUtils.calculateOffset(rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0, dataModel, view);
			AmountChangeUtil.updateApproveInfo(getModel(), rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
			break;
		// Withholding bills use their own offset handling. All other bills update the invoice
		// offset from the whole change set and the bill data.
		case "offset":
			// 差异处理：代扣代缴单另外处理税额和可抵扣金额
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			if (!ErEntityTypeUtils.isWithholdingBill(entityId)) {
				// 如果entityId是代扣代缴就不走这个方法了
				OffsetUtils.setInvoiceOffset(valueSet, dataEntity, getModel(), this.getView());
				break;
			}
			OffsetUtils.setWithholdingOffset(getModel(), valueSet);
			break;
		// Withholding bills skip the transferred-out update; reimburse bills also recompute their
		// split and write-off amounts.
		case "deductibletax":
			// 差异处理：对未转出金额有影响的单据
			if (!ErEntityTypeUtils.isWithholdingBill(entityId)) {
				OffsetUtils.updateOutAmount(valueSet[0], getModel(), this.getView());
			}
			// 触发拆分、冲销相关逻辑重算
			if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
				AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, -1, ChangeField.DEDUCTIBLE_TAX);
			}
			break;
		// Both transfer-out fields use the parent row index because they sit in a child entry
		// shown in the transfer-out dialog.
		case "itemreasonfortransferout":
			// 发票转出录入弹窗呈现数据
			OffsetUtils.updateInvoiceOutReason(valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
					(String) valueSet[0].getNewValue(), this.getView());
			break;
		case "iteminoutamount":
			// 发票转出录入弹窗呈现数据
			OffsetUtils.updateInvoiceOutAmount(valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
					(BigDecimal) valueSet[0].getNewValue(), this.getView());
			break;
		case "offset_invoice":
			// 更新冲销金额善意提示弹窗的数据
			OffsetUtils.updateInvoiceEntry(valueSet, rowIndex, this.getModel());
			break;
		// The reimburser can be changed but not cleared; an empty value gets the old one back.
		case "reimburser":
			if (propNewValue == null && propOldValue != null) {
				this.getModel().setValue("reimburser", propOldValue, rowIndex);
			}
			break;
		case "price":
			AmountChangeUtil.setCurPrice(dataModel, this.getView(), (BigDecimal) propNewValue, rowIndex, parentRowIndex,
					"entrycurrency");
			break;
		// The approved tax drives the price update for every bill; only reimburse bills also
		// rebuild in/out amounts, using the parent row index.
		case "approvetax":
			AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount", rowIndex,
					parentRowIndex, "currency", ChangeField.APPROVE_TAX);
			if (!ErEntityTypeUtils.isDailyReimburseBill(entityId) && !ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
				break;
			}
			AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, parentRowIndex, ChangeField.APPROVE_TAX);
			break;
		// A non-empty invoice currency that differs from the header currency locks the currency
		// switch.
		case "invoicecurrency":
			if (propNewValue != null) {
				this.lockCurrency((DynamicObject) propNewValue);
			}
		default:
		}
	}

	/**
	 * When the last invoice row is deleted, lockCurrency is called with the header currency.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		switch (entryName) {
		case "invoiceentry":
			int rowCount = this.getModel().getEntryRowCount("invoiceentry");
			if (rowCount <= 0) {
				lockCurrency((DynamicObject) this.getModel().getValue("currency"));
			}
			break;
		default:
		}
	}

	/**
	 * Only bill types whose data entity has a "proxytax" property convert the proxy amount to the
	 * book currency.
	 */
	protected void proxyamtchange(int rowIndex, IDataModel dataModel) {
		// 含有代扣税额字段则为代理单
		if (dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null) {
			// 代理金额汇率转账本币
			BigDecimal oriproxyamt = (BigDecimal) dataModel.getValue("proxyamt", rowIndex);
			AmountUtils.refreshCurrAmount(dataModel, oriproxyamt, "curproxyamt", "exchangerate", "expquotetype",
					rowIndex);
		}
	}

	/**
	 * 申请金额或者认可金额修改触发，冲借款+认可金额
	 *
	 * @param dataModel
	 */
	private void modifyExpeBalanceRelAmount(IDataModel dataModel, int rowIndex) {
		// Loan balance amounts are copied from the approved book and original amounts in init
		// mode, then both cells are redrawn by hand.
		dataModel.beginInit();
		dataModel.setValue("expebalanceamount", dataModel.getValue("expeapprovecurramount", rowIndex), rowIndex);
		dataModel.setValue("orgiexpebalanceamount", dataModel.getValue("expeapproveamount", rowIndex), rowIndex);
		dataModel.endInit();
		this.getView().updateView("expebalanceamount", rowIndex);
		this.getView().updateView("orgiexpebalanceamount", rowIndex);
	}

	/**
	 * 校验认可原币金额
	 *
	 * @param rowIndex
	 * @return
	 */
	private boolean validateExpeCurrAmount(int rowIndex) {
		// Passes when the approved amount is not above the expense amount, or when the row is a
		// red offset and the approved amount is negative. Example: expense -50, approve -30 fails
		// the first test but passes on a red offset row; expense 100, approve 120 fails, so the
		// approved amount is reset to 100 and false is returned.
		IDataModel dataModel = this.getModel();
		BigDecimal expeApproveAmount = (BigDecimal) dataModel.getValue("expeapproveamount", rowIndex);
		BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
		// Bills other than public and daily reimburse have no "expisredoffset" field and are
		// treated as not red offset.
		Boolean expisredoffset = Boolean.FALSE;
		// 可用字段：企业报销单、对公报销单
		if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())
				|| ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())) {
			expisredoffset = (Boolean) dataModel.getValue("expisredoffset", rowIndex);
		}
		// 红冲负金额或认可金额不超过申请金额时往下执行，否则还原为申请金额
		if (expisredoffset && expeApproveAmount.compareTo(BigDecimal.ZERO) < 0
				|| expeApproveAmount.compareTo(expenseAmount) <= 0) {
			return true;
		}
		dataModel.setValue("expeapproveamount", expenseAmount, rowIndex);
		return false;
	}

	/**
	 * Defaults are rate 1 and quote type "0", and these are written when the entry currency,
	 * header currency or company is missing. A lookup that returns no rate writes zero, and a
	 * missing quote type writes "0".
	 */
	private void refreshExchangeRate(IDataModel dataModel, DynamicObject entryCurrency, String exchangeRateProp,
			String quoteTypeProp, int rowIndex) {
		BigDecimal exchangeRate = BigDecimal.ONE;
		String quoteType = "0";
		DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
		DynamicObject company = (DynamicObject) dataModel.getValue("company");
		DynamicObject costCompany = (DynamicObject) dataModel.getValue("costcompany");
		Map<String, Object> exchangeRateAndQuoteType = null;
		if (entryCurrency != null) {
			if (currency != null && company != null) {
				Long srcCurrencyId = (Long) entryCurrency.getPkValue();
				Long targetCurrencyId = (Long) currency.getPkValue();
				exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(
						ErCommonUtils.getPk(company), ErCommonUtils.getPk(costCompany), srcCurrencyId, targetCurrencyId,
						dataModel);
				exchangeRate = ObjectUtils
						.defaultIfNull((BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ZERO);
				quoteType = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
			}
		}
		if (StringUtils.isNotEmpty(quoteType)) {
			dataModel.setValue(quoteTypeProp, quoteType, rowIndex);
		}
		dataModel.setValue(exchangeRateProp, exchangeRate, rowIndex);
		// 存在单价字段时重新计算单价
		if (dataModel.getProperty("price") != null) {
			BigDecimal price = (BigDecimal) dataModel.getValue("price", rowIndex);
			AmountChangeUtil.setCurPrice(dataModel, this.getView(), price, rowIndex, -1, "entrycurrency");
		}
	}

	/**
	 * The copy flag left by beforeDoOperation is read and removed before the rows are handled. A
	 * missing flag reads as false, so rows added by other means take the fill-from-header path.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		Boolean isCopy = Boolean.valueOf(this.getPageCache().get("isentrycopy"));
		boolean isredoffset = Boolean.FALSE;
		// 可用字段：企业报销单、对公报销单
		if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())
				|| ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())) {
			isredoffset = (Boolean) model.getValue("isredoffset");
		}
		this.getPageCache().remove("isentrycopy");
		isCopy = isCopy == null ? Boolean.FALSE : isCopy;
		if ("expenseentryentity".equals(entryName)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			if (rowDataEntities.length > 0) {
				DynamicObject currency = (DynamicObject) model.getValue("currency");
				DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
				DynamicObject costDept = (DynamicObject) model.getValue("costdept");
				DynamicObject costCenter = (DynamicObject) model.getValue("std_costcenter");
				DynamicObject company = (DynamicObject) model.getValue("company");
				for (RowDataEntity rowDataEntity : rowDataEntities) {
					int rowIndex = rowDataEntity.getRowIndex();
					int parentRowIndex = rowDataEntity.getParentRowIndex();
					// Copied rows keep their own cost fields. Only the offset flag is rebuilt from
					// the expense item, and only when the form has both fields.
					if (isCopy) {
						boolean expenseOffset = SystemParamterUtil
								.manuallyaddexpenseoffset((Long) company.getPkValue());
						boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
						if (model.getProperty("offset") != null && model.getProperty("expenseitem") != null) {
							if (expenseOffset && isOrgOffset) {
								DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", rowIndex,
										parentRowIndex);
								if (expenseItem != null) {
									// 根据费用项目带出是否可抵扣金额
									Object offset = expenseItem.get("offset");
									model.setValue("offset", offset, rowIndex, parentRowIndex);
								}
							} else {
								model.setValue("offset", Boolean.FALSE, rowIndex, parentRowIndex);
							}
						}
						// 复制行重新赋值申请金额，触发金额联动
						if (!isredoffset) {
							BigDecimal amount = BigDecimal.ZERO;
							try{
								amount = rowDataEntity.getDataEntity().getBigDecimal("expenseamount");
							} catch (Exception msg) {
								// 异常情况直接赋值0，继续执行
								amount = BigDecimal.ZERO;
							}
							// Writing zero first makes the next write a real change, so the
							// expense amount handler runs for the copied row and rebuilds its
							// converted and approved amounts. Example: a copied row of 100 goes 0
							// then 100.
							this.getModel().setValue("expenseamount", BigDecimal.ZERO, rowIndex);
							this.getModel().setValue("expenseamount", amount, rowIndex);
						}
					} else {
						// New rows take the header cost bearer in init mode, and the cells are
						// redrawn. The currency is then set outside init so its change handler
						// fills the exchange rate.
						model.beginInit();
						String centerKey = "std_entrycostcenter";
						if (model.getProperty(centerKey) == null) {
							centerKey = "entrycostcenter";
						}
						model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(),
								rowIndex);
						model.setValue("entrycostdept", costDept == null ? null : costDept.getPkValue(), rowIndex);
						model.setValue(centerKey, costCenter == null ? null : costCenter.getPkValue(), rowIndex);
						model.endInit();
						this.getView().updateView("entrycostcompany", rowIndex);
						this.getView().updateView("entrycostdept", rowIndex);
						this.getView().updateView(centerKey, rowIndex);

						model.setValue("entrycurrency", currency == null ? null : currency.getPkValue(), rowIndex);
					}
				}
			}
		}
	}

	/**
	 * Before a submit, trip, public and daily reimburse bills refresh their invoice offsets.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object operate = args.getSource();
		// 差异化处理：只适用于差旅报销单、对公报销单、日常报销单
		String entityId = this.getView().getEntityId();
		if (operate instanceof Submit) {
			boolean isReimber = ErEntityTypeUtils.isTripReimburseBill(entityId)
					|| ErEntityTypeUtils.isPublicReimburseBill(entityId)
					|| ErEntityTypeUtils.isDailyReimburseBill(entityId);
			if (isReimber) {
				OffsetUtils.updateInvoiceOffsetBeforeOpe(this.getView(), this.getModel());
			}
		}
		// 差异化处理，支持以下单据的分录复制
		if (operate instanceof CopyEntryRow) {
			boolean isEntryCopy = ErEntityTypeUtils.isPublicReimburseBill(entityId)
					|| ErEntityTypeUtils.isDailyReimburseBill(entityId)
					|| ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isDailyApplyBill(entityId)
					|| ErEntityTypeUtils.isReimCtlApplyBill(entityId);
			String entryId = "expenseentryentity";
			CopyEntryRow copyEntryRow = (CopyEntryRow) args.getSource();
			if (copyEntryRow.getParameter().containsKey("entryId")) {
				entryId = copyEntryRow.getParameter().get("entryId").toString();
			}
			EntryGrid grid = (EntryGrid) this.getView().getControl(entryId);
			int[] rowsIndex = grid.getSelectRows();
			if (isEntryCopy && rowsIndex.length > 0) {
				this.getPageCache().put("isentrycopy", "true");
			}
		}
	}

	/**
	 * 申请金额默认带出抵扣金额
	 * 
	 * @param rowIndex
	 */
	private void appAmountToDeductibletax(int rowIndex) {
		// Deductible tax = (approved amount - airport fee) x rate / (1 + rate), rounded half-even
		// to the entry currency's amount precision. Example: approved 113, fee 13, rate 13% gives
		// 100 x 0.13 / 1.13 = 11.50; it is written only when the row's offset flag is set,
		// otherwise zero.
		BigDecimal expenseAmountAppOri = (BigDecimal) this.getModel().getValue("expeapproveamount", rowIndex);
		BigDecimal expenseTaxrate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
		expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100L), BasePageConstant.TAX_RATE, RoundingMode.HALF_EVEN);
		DynamicObject expenseCurrencyDO = (DynamicObject) this.getModel().getValue("entrycurrency", rowIndex);
		int precision = expenseCurrencyDO.getInt("amtprecision");
		IDataEntityProperty airConstrFeeProp = this.getModel()
				.getDataEntity(true).getDynamicObjectCollection("expenseentryentity").getDynamicObjectType()
				.getProperties().get("airportconstructionfee");
		BigDecimal airportConstructionAmount;
		// The airport fee is looked up on the expense entry's type; forms without that field use
		// zero.
		if (airConstrFeeProp != null) {
			airportConstructionAmount = (BigDecimal) this.getModel().getValue("airportconstructionfee", rowIndex);
		} else {
			airportConstructionAmount = BigDecimal.ZERO;
		}
		BigDecimal taxAmount = expenseAmountAppOri.subtract(airportConstructionAmount).multiply(expenseTaxrate)
				.divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
		if ((Boolean) this.getModel().getValue("offset", rowIndex)) {
			this.getModel().setValue("deductibletax", taxAmount, rowIndex);
		} else {
			this.getModel().setValue("deductibletax", BigDecimal.ZERO, rowIndex);
		}
	}

	/**
	 * 税额修改的时候，计算无税金额
	 * 
	 * @param rowIndex
	 */
	private void whenTaxAmountChanged(int rowIndex) {
		// Amount without tax = expense amount - tax, with a null tax taken as zero; for example
		// 113 - 13 = 100. It is written in init mode and then redrawn.
		IDataModel dataModel = this.getModel();
		BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
		BigDecimal taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
		BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount == null ? BigDecimal.ZERO : taxAmount);
		dataModel.beginInit();
		dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
		dataModel.endInit();
		this.getView().updateView("orientryamount", rowIndex);
		// 无税金额改变，根据是否增值税抵扣金额来带出可抵扣金额
		if (dataModel.getProperty("offset") != null) {
			if ((Boolean) dataModel.getValue("offset", rowIndex)) {
				dataModel.setValue("deductibletax", taxAmount, rowIndex);
			} else {
				dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
			}
		}
		// This works on the passed row index.
		this.updatePrice(rowIndex);
	}

	/**
	 * 联动编辑成本预算认可差旅价 formulaType 是否减可抵扣税额 0 否 、1 是
	 */
	private void updatePrice(int currentRowIndex) {
		// Reads the row entity directly. With approve tax formula "1" on any bill except
		// "er_applyprojectbill", price = approved amount - deductible tax (zero when the row has
		// no such field); otherwise price = approved amount - approved tax. Example: 113 - 13 =
		// 100.
		IDataModel model = this.getModel();
		DynamicObject currentRowEntity = model.getEntryRowEntity("expenseentryentity", currentRowIndex);
		BigDecimal expeapproveAmount = currentRowEntity.getBigDecimal("expeapproveamount");
		String formulaType = ErStdConfig.getApproveTaxFormulaType();
		BigDecimal price;
		if (StringUtils.equals(formulaType, "1")
				&& !this.getView().getEntityId().equals("er_applyprojectbill")) {
			BigDecimal deductibleTax;
			if (Boolean.FALSE.equals(
					currentRowEntity.getDataEntityType().getProperties().containsKey("deductibletax"))) {
				deductibleTax = BigDecimal.ZERO;
			} else {
				deductibleTax = currentRowEntity.getBigDecimal("deductibletax");
			}
			price = expeapproveAmount.subtract(deductibleTax);
		} else {
			BigDecimal approveTax = currentRowEntity.getBigDecimal("approvetax");
			price = expeapproveAmount.subtract(approveTax);
		}
		model.setValue("price", price, currentRowIndex);
	}

	/**
	 * 根据税率重算税额及无税金额
	 * 
	 * @param rowIndex
	 * @param needRecalculate
	 */
	private void changeTaxAmount(int rowIndex, boolean needRecalculate) {
		// With needRecalculate, tax = amount x rate / (1 + rate), rounded half-even to the
		// currency's amount precision; for example 1130 at 13% gives 130.00 and 1000.00 without
		// tax. Otherwise the stored tax is kept and only the amount without tax is recomputed.
		IDataModel dataModel = this.getModel();
		BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
		BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
		expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100L), BasePageConstant.TAX_RATE, RoundingMode.HALF_EVEN);
		DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);
		int precision = expenseCurrencyDO.getInt("amtprecision");
		BigDecimal taxAmount;
		if (needRecalculate) {
			taxAmount = expenseAmount.multiply(expenseTaxrate).divide(BigDecimal.ONE.add(expenseTaxrate), precision,
					RoundingMode.HALF_EVEN);
		} else {
			taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
		}

		BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);

		// Tax and amount without tax are written in init mode and redrawn, so they do not loop
		// back into the taxamount case of propertyChanged.
		dataModel.beginInit();
		dataModel.setValue("taxamount", taxAmount, rowIndex);
		dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
		dataModel.endInit();
		this.getView().updateView("taxamount", rowIndex);
		this.getView().updateView("orientryamount", rowIndex);
	}

	/**
	 * 默认填充认可税额
	 * 
	 * @param rowIndex
	 */
	private void setDefaultApproveTax(int rowIndex) {
		// The approved tax starts equal to the declared tax amount, so the approvetax case of
		// propertyChanged then updates the price.
		BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex);
		this.getModel().setValue("approvetax", taxAmount, rowIndex);
	}

	/**
	 * 多科目发票明细的发票币别跟费用单币别不一致则锁定
	 * 
	 * @param invoiceCurrency
	 */
	private void lockCurrency(DynamicObject invoiceCurrency) {
		// Sets "iscurrency" to true and disables that field only when the given currency's id
		// differs from the header currency's. Equal ids change nothing, and an existing lock is
		// never released here.
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		Object currencyId = currency.getPkValue();
		Object entryCurrencyId = invoiceCurrency.getPkValue();
		boolean isLock = !Objects.equals(currencyId, entryCurrencyId);
		if (isLock) {
			this.getModel().setValue("iscurrency", true);
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "iscurrency" });
		}
	}

}
