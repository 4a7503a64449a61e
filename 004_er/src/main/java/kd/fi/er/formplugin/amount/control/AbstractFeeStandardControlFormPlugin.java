/*
 * Attaches fee standards to the rows of an expense bill's "expenseentryentity" entry and works out
 * each row's control amount. Subclasses call the common* hooks from their bill events. New bills
 * get a business item and a default reimbursement level. Binding or changing data starts a refresh
 * that first writes placeholders, then queues a client callback; the matching, description and
 * control-amount formula run when that callback comes back. Per-instance caches hold the business
 * item's dimensions, the fee-standard switch, the default level and the rule info; they are read
 * through lazy getters.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class AbstractFeeStandardControlFormPlugin extends AbstractBillPlugIn {

	/**
	 * Shared by all instances; used to record JSON parse failures and unmatched F7 filters.
	 */
	private static Log logger = LogFactory.getLog(AbstractFeeStandardControlFormPlugin.class);

	// 缓存一些公共数据
	private List<String> dimensions = null;
	/**
	 * Boxed so that null means "not yet computed"; setOpenFeeStandNull forces the next
	 * getOpenFeeStand call to query again.
	 */
	private Boolean openFeeStand = null;
	/**
	 * Holds the primary key of the applier's level, not the object; initreimburselevel clears it
	 * before reading so a new bill queries afresh.
	 */
	private Object defaultReimlevel = null;
	protected BillSettingRuleInfo ruleInfo = null;

	protected static final String APPLY = "申请单";
	protected static final String REIM = "报销单";
    protected static final String OTHEREXPENSES = "otherexpenses";
    protected static final String MEETTING = "meetting";
	protected static final String REFRESHFEE = "refreshFee:";

	/**
	 * Lazily loads the bill setting rules from the current model and keeps them for the life of
	 * this plugin instance.
	 */
	protected BillSettingRuleInfo getBillSettingRuleInfo() {
		if (ruleInfo == null) {
			ruleInfo = BillSettingRuleUtil.getBillSettingRuleInfo(this.getModel());
		}
		return ruleInfo;
	}

	protected DynamicObject getBizItem() {
		return (DynamicObject) getModel().getValue("bizitem");
	}

	protected List<String> getCurDimensions() {
		if (dimensions == null) {
			dimensions = FeeStandardHelper.collectDimension(getBizItem());
		}
		return dimensions;
	}	
	
	/**
	 * The company field must hold a value, since its primary key is read without a null check; the
	 * result is cached until setOpenFeeStandNull is called.
	 */
	protected boolean getOpenFeeStand() {
		if (openFeeStand == null) {
			openFeeStand = FeeStandardHelper.isOpenFeeStand(getBizItem(),
					(Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
		}
		return openFeeStand;
	}

	protected void setOpenFeeStandNull() {
		openFeeStand = null;
	}
	
	/**
	 * The business item number comes from the form's "bizitem" custom parameter, then
	 * "reimbursetype", then the bill's own reimbursetype field, then the literal "expense". The
	 * order matters: bizitem must be set before initreimburselevel, because getOpenFeeStand reads
	 * it.
	 */
	protected void commonAfterCreateNewData() {
		String bizitemNum = (String) this.getView().getFormShowParameter().getCustomParam("bizitem");
        if (StringUtils.isBlank(bizitemNum)) {
            bizitemNum = (String) this.getView().getFormShowParameter().getCustomParam("reimbursetype");
        }
        if (StringUtils.isNotBlank(bizitemNum)) {
            getModel().setValue("reimbursetype", bizitemNum);
        } else {
            String reimbursetype = (String) getModel().getValue("reimbursetype");
            bizitemNum = reimbursetype == null ? "expense" : reimbursetype;
        }
		getModel().setValue("bizitem", FeeStandardHelper.queryBizItem(bizitemNum));
		initreimburselevel();
	}

	/**
	 * 设置新建单据的默认差旅报销标准
	 */
	protected void initreimburselevel() {
		// Does nothing when fee standards are off. A configured field default wins over the
		// applier-based level from getDefaultReimlevel.
		if (getOpenFeeStand()) {
			Object reimburselevelHasDefaultVal = reimburselevelHasDefaultVal();
			if (reimburselevelHasDefaultVal != null) {
				getModel().setValue("reimburselevel_bill", reimburselevelHasDefaultVal);
				changeEntryReimburseLevel(reimburselevelHasDefaultVal);
			} else {
				// Clears the cached level so that the applier and company on this new bill are
				// used, not a value left from earlier.
				defaultReimlevel = null;
				getModel().setValue("reimburselevel_bill", getDefaultReimlevel());
				changeEntryReimburseLevel(getDefaultReimlevel());
			}
		}
	}

	/**
	 * 更改报销明细行上的差旅标准
	 * 
	 * @param reimburselevel
	 */
	protected void changeEntryReimburseLevel(Object reimburselevel) {
		// Overwrites the level on every existing entry row, including rows that already had one.
		int entryRowCount = getModel().getEntryRowCount("expenseentryentity");
		for (int i = 0; i < entryRowCount; i++) {
			getModel().setValue("reimburselevel", reimburselevel, i);
		}
	}

	/**
	 * 判断参数中是否有设置默认值
	 * 1、取出明细中的差旅标准字段，看该字段的属性中是否有设默认值 2、若有设默认值，则返回默认值
	 * ；若明细中的差旅报销标准无默认值，则取表头字段的默认值，都没有则返回null
	 */
	protected Object reimburselevelHasDefaultVal() {
		// The entry-row field's default is checked first and the header field's default second;
		// the first one that is set wins.
		EntryProp property = (EntryProp) getModel().getDataEntityType().getProperty("expenseentryentity");
		BasedataProp reimburselevelProp = (BasedataProp) property.getDynamicCollectionItemPropertyType()
				.getProperty("reimburselevel");
		if (reimburselevelProp.getDefValue2() != null) {
			return getBasedataid(reimburselevelProp.getDefValue2());
		} else {
			BasedataProp reimburselevelBillProp = (BasedataProp) this.getModel().getDataEntityType()
					.getProperty("reimburselevel_bill");
			if (reimburselevelBillProp.getDefValue2() != null) {
				return getBasedataid(reimburselevelBillProp.getDefValue2());
			}
		}
		return null;
	}

	/**
	 * The default's function parameter is read as a JSON object and its "id" entry is returned. A
	 * parse failure is logged and yields null, which callers treat as "no default".
	 */
	private Object getBasedataid(FieldDefValue defValue) {
		try {
			Map<String, Object> basedataMap = (Map<String, Object>) SerializationUtils
					.fromJsonString(defValue.getFuncParameter(), Map.class);

			return basedataMap.get("id");
		} catch (Exception e) {
			logger.error("getBasedataid failed", e);
		}
		return null;
	}

	
	/**
	 * 设置明细差标默认值
	 * 
	 * @param e
	 */
	protected void setDefaultReimburselevel(AfterAddRowEventArgs e) {
		// Only rows added to the expense entry are handled. A row keeps a level it already has; an
		// empty one gets the header's level.
		if ("expenseentryentity".equals(e.getEntryProp().getName())) {
			for (RowDataEntity row : e.getRowDataEntities()) {
				if (getOpenFeeStand()
						&& this.getModel().getValue("reimburselevel", row.getRowIndex()) == null) {
					this.getModel().setValue("reimburselevel", this.getModel().getValue("reimburselevel_bill"),
							row.getRowIndex());
				}
			}
		}
	}

	protected void commonAfterBindData() {
		getModel().setValue("openfeestand", getOpenFeeStand());
		if (getOpenFeeStand()) {
			// A full refresh runs only when the entity state reports it was push-changed. An
			// ordinary reopened bill keeps its stored standards.
			if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
				// 调用刷新，批量取标准并计算
				fireRefreshFeeStandard();
			}
		}

		setReimburseTypeCombo();
	}

	/**
	 * -1 is the marker for "all rows", used here and in the callback name, varInCalcExpr and
	 * commonCallBack.
	 */
	protected void fireRefreshFeeStandard() {
		fireRefreshFeeStandard(-1);
	}

	protected void fireRefreshFeeStandard(int rowIndex) {
		// When the helper reports the refresh as already fired for this index, nothing is written
		// and no callback is queued.
		if (FeeStandardHelper.firedRefreshEvent(rowIndex)) {
			return;
		}
		if (!getOpenFeeStand()) {
			return;
		}
		
		// The real lookup is deferred: the client sends back a callback named, for example,
		// "refreshFee:3" or "refreshFee:-1", and commonCallBack handles it by calling
		// refreshFeeStand.
		this.getView().addClientCallBack(REFRESHFEE.concat(String.valueOf(rowIndex)));

		// 费用标准
		if (rowIndex == -1) {
			// For a full refresh, every row gets the "..." placeholder and a zero amount while the
			// model is in init mode. updateView then pushes each changed cell to the client
			// explicitly.
			this.getModel().beginInit();
			for (int i = 0; i < this.getModel().getEntryRowCount("expenseentryentity"); i++) {
				this.getModel().setValue("feestandarddesc", "...", i);
				this.getModel().setValue("feestandardamt", BigDecimal.ZERO, i);
				this.getView().updateView("feestandarddesc", i);
				this.getView().updateView("feestandardamt", i);
			}
			this.getModel().endInit();
		} else {
			this.getModel().setValue("feestandarddesc", "...", rowIndex);
			this.getModel().setValue("feestandardamt", BigDecimal.ZERO, rowIndex);
		}
	}

	/**
	 * 公式中是否包含某变量名
	 * 
	 * @param rowIndex
	 * @param propName
	 */
	protected List<Integer> varInCalcExpr(int rowIndex, String propName) {
		// For -1 every row is checked; otherwise only the given row. Rows without a fee standard
		// never appear in the result.
		List<Integer> indexs = null;
		if (rowIndex == -1) {
			int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
			indexs = Lists.newArrayListWithExpectedSize(entryRowCount);

			for (int i = 0; i < entryRowCount; i++) {
				collectIndex(i, propName, indexs);
			}
		} else {
			indexs = Lists.newArrayListWithExpectedSize(1);
			collectIndex(rowIndex, propName, indexs);
		}
		return indexs;
	}

	private void collectIndex(int rowIndex, String propName, List<Integer> indexs) {
		DynamicObject feeStand = (DynamicObject) this.getModel().getValue("feestandid", rowIndex);
		if (feeStand != null) {
			String calcExpr = feeStand.getString("calcexpr");
			// The row's standard formula is parsed to list its variable names. The row index is
			// added for each name equal to propName.
			BOSExpression bosExpression = new BOSExpression(calcExpr);
			for (String varName : bosExpression.getVars()) {
				if (varName.equals(propName)) {
					indexs.add(rowIndex);
				}
			}
		}
	}

	/**
	 * 按费用标准的计算公式计算指定行的控制金额
	 */
	protected void calcControlAmt(int rowIndex) {
		// A row without a standard gets a control amount of zero instead of keeping a stale value.
		DynamicObject feeStand = (DynamicObject) this.getModel().getValue("feestandid", rowIndex);
		if (feeStand != null) {
			String expr = feeStand.getString("calcexpr");
			this.getModel().setValue("controlamt", calcControlAmtByExpr(rowIndex, expr), rowIndex);
		} else {
			this.getModel().setValue("controlamt", BigDecimal.ZERO, rowIndex);
		}
	}

	private Object calcControlAmtByExpr(int rowIndex, String expr) {
		// The row model is bound to the expense entry and the active row is set, so field names in
		// the formula resolve to that row's values. No custom function manager is passed.
		final RowDataModel rowModel = new RowDataModel("expenseentryentity", this.getModel());
		final ExpressionParameter calcParameter = new ExpressionParameter(expr, rowModel, (FunctionManage) null);
		calcParameter.setActiveRow(this.getModel().getEntryRowEntity("expenseentryentity", rowIndex));
		return CalcExprParser.getExpressionValue(calcParameter);
	}

	/**
	 * 维度名是否在给定的维度列表中
	 * 
	 * @param name
	 * @param queryDimensions
	 * @return
	 */
	protected boolean matchDimensions(String name, List<String> queryDimensions) {
		// Plain linear search using exact, case-sensitive string equality.
		for (String dimension : queryDimensions) {

			if (dimension.equals(name)) {
				return true;
			}
		}
		return false;
	}

	protected void commonCallBack(ClientCallBackEvent e) {
		if (e.getName().startsWith(REFRESHFEE)) {

			int rowIndex = -1;
			// The prefix is stripped and the remainder is parsed only if it is all digits. For
			// "refreshFee:-1" the minus sign makes isNumeric false, so rowIndex stays -1 and every
			// row is refreshed, which is the intended result.
			String rowIndexStr = e.getName().replace(REFRESHFEE, "");
			if (StringUtils.isNumeric(rowIndexStr)) {
				rowIndex = Integer.parseInt(rowIndexStr);
			}
			if (rowIndex == -1) {
				// 全部更新
				for (int i = 0; i < getModel().getEntryRowCount("expenseentryentity"); i++) {
					refreshFeeStand(i);
				}
			} else {
				// 更新单行
				refreshFeeStand(rowIndex);
			}
		}
	}

	protected void refreshFeeStand(int rowIndex) {
		// With no entry rows there is nothing to refresh, whatever rowIndex says.
		if (getModel().getEntryRowCount("expenseentryentity") == 0) {
			return;
		}

		// 费用项目的isreimburseamountctl不为"3"时不进行标准管理，并清空标准
		DynamicObject expenseitem = (DynamicObject) this.getModel().getValue("expenseitem", rowIndex);
		// When the item's isreimburseamountctl value is anything other than "3", the row is
		// cleared and marked "not fee-standard controlled". A null expense item skips this branch
		// and goes on to the query.
		if (expenseitem != null && !"3".equals(expenseitem.get("isreimburseamountctl"))) {
			this.getModel().setValue("feestandid", null, rowIndex);
			this.getModel().setValue("feestandardamt", BigDecimal.ZERO, rowIndex);
			this.getModel().setValue("controlamt", BigDecimal.ZERO, rowIndex);
			this.getModel().setValue("feestandarddesc", ResManager.loadKDString("非费用标准控制", "FeeStandardControlFormPlugin_nofeestandcontrol", "fi-er-formplugin", new Object[0]), rowIndex);
			this.getModel().setValue("isover", false, rowIndex);
			return;
		}

		DynamicObject company = (DynamicObject) this.getModel().getValue("company");
		// 差旅标准
		DynamicObject reimburselevel = bizItemPanelVisible()
				? (DynamicObject) this.getModel().getValue("reimburselevel_bill")
				: (DynamicObject) this.getModel().getValue("reimburselevel", rowIndex);
		// 币别
		DynamicObject currency = (DynamicObject) this.getModel().getValue("entrycurrency", rowIndex);
		// 报账类型
		DynamicObject bizItem = this.getBizItem();

        // The database query narrows the candidates by company, level, currency, expense item and
        // business item. The row's dimension values then pick one of them in memory.
        Collection<DynamicObject> feeStandList = FeeStandardHelper.queryFeeStandard(company, reimburselevel, currency,
                expenseitem, bizItem);
		if (!feeStandList.isEmpty()) {
			List<String> matchDimensions = getCurDimensions();
			// 取当前工作条件的费用标准
			Map<String, Object> dimensionMap = buildDimensionMap(matchDimensions, rowIndex);
			// 内存匹配
			DynamicObject feeStand = FeeStandardHelper.matchFeeStandardInMemory(feeStandList, dimensionMap,
					(Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
			// On a match the row gets the standard, its amount and a readable description. It
			// returns early, so neither the control amount nor the over-standard flag is
			// recomputed here.
			if (feeStand != null) {
				String standDesc = getDesc(feeStand);
				this.getModel().setValue("feestandid", feeStand, rowIndex);
				this.getModel().setValue("feestandardamt", feeStand.get("standardamount"), rowIndex);
				this.getModel().setValue("feestandarddesc", standDesc, rowIndex);
				return;
			}
		}
		// When no candidates or no match are found, the row is reset to "no standard set" and the
		// over-standard check runs again against the cleared values.
		this.getModel().setValue("feestandid", null, rowIndex);
		this.getModel().setValue("feestandardamt", BigDecimal.ZERO, rowIndex);
		this.getModel().setValue("controlamt", BigDecimal.ZERO, rowIndex);
		this.getModel().setValue("feestandarddesc", ResManager.loadKDString("未设置标准", "FeeStandardControlFormPlugin_nofeestandsetting", "fi-er-formplugin", new Object[0]), rowIndex);
		calcIsOverStd(rowIndex);
	}

	/**
	 * 计算超标
	 * 
	 * @param rowIndex
	 */
	protected void calcIsOverStd(int rowIndex) {
		FeeStandardHelper.calcIsOverStd(rowIndex, getModel());
	}

	/**
	 * With a positive control count the text has three parts: the formatted amount per occurrence,
	 * the allowed count and the period label. With a count of zero or less only the per-occurrence
	 * amount is shown.
	 */
	private static String getDesc(DynamicObject feeStand) {
		DynamicObject currency = feeStand.getDynamicObject("currency");
		BigDecimal standAmt = feeStand.getBigDecimal("standardamount");
		String ctrlPeriod = feeStand.getString("ctlperiod");
		int ctrlNum = feeStand.getInt("ctlnumber");
		if (ctrlNum > 0) {
			// The amount is formatted for the current user with the standard's currency sign and
			// amount precision.
			return String.format(ResManager.loadKDString("%1s/次;%2s次/%s", "FeeStandardControlFormPlugin_1", "fi-er-formplugin", new Object[0]),
					AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(),
							currency.getString("sign"), currency.getInt("amtprecision"), standAmt),
					ctrlNum, getperiodStr(ctrlPeriod));
		} else {
			return String.format(ResManager.loadKDString("%1s/次", "FeeStandardControlFormPlugin_2", "fi-er-formplugin", new Object[0]),
					AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(),
							currency.getString("sign"), currency.getInt("amtprecision"), standAmt));
		}
	}

	/**
	 * Known period codes map to localized labels; any other code is returned unchanged as the
	 * label.
	 */
	private static String getperiodStr(String ctrlPeriod) {
		switch (ctrlPeriod) {
		case "year":
			return ResManager.loadKDString("年", "FeeStandard_period_year", "fi-er-formplugin", new Object[0]);
		case "season":
			return ResManager.loadKDString("季", "FeeStandard_period_season", "fi-er-formplugin", new Object[0]);
		case "month":
			return ResManager.loadKDString("月", "FeeStandard_period_month", "fi-er-formplugin", new Object[0]);
		case "week":
			return ResManager.loadKDString("周", "FeeStandard_period_week", "fi-er-formplugin", new Object[0]);
		default:
			break;
		}
		return ctrlPeriod;
	}

	/**
	 * Builds dimension name to current value, which FeeStandardHelper uses for in-memory matching.
	 * Properties that have a parent are read at the given row; the rest are read without a row
	 * index.
	 */
	private Map<String, Object> buildDimensionMap(List<String> matchDimensions, int rowIndex) {
		Map<String, Object> dimensionMap = Maps.newHashMapWithExpectedSize(matchDimensions.size());
		// 收集当前工作条件值
		for (String dimension : matchDimensions) {

			IDataEntityProperty property = this.getModel().getProperty(dimension);
			if (property != null) {
				if (property.getParent() != null) {
					dimensionMap.put(dimension, this.getModel().getValue(dimension, rowIndex));
				} else {
					dimensionMap.put(dimension, this.getModel().getValue(dimension));
				}
			} else {
				// A dimension that is not a field on this bill stops the refresh with a business
				// exception instead of matching on a missing value.
				throw new KDBizException(dimension + "is not exist in billfield");
			}
		}

		return dimensionMap;
	}

	/**
	 * Requires both applier and company to be set, since their keys are read directly. The third
	 * query argument is passed as null.
	 */
	protected Object getDefaultReimlevel() {
		if (defaultReimlevel == null) {
			ErTripStdServiceImp tripStdService = new ErTripStdServiceImp();
			DynamicObject reimburseLevel = tripStdService
					.queryReimburseLevel((Long) ((DynamicObject) this.getModel().getValue("applier")).getPkValue(),
							(Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue(),
							null);

			// Stays null if the service finds no reimbursement level for the applier and company.
			defaultReimlevel = reimburseLevel == null ? null : reimburseLevel.getPkValue();
		}
		return defaultReimlevel;
	}

	/**
	 * 按报账类型的标准类型过滤费用项目
	 * @param e
	 */
	protected void expenseItemFilterByStandType(final BeforeF7SelectEvent e) {
		// Only business items that yield a non-empty set of expense item numbers change the F7
		// list; otherwise the lookup keeps its original filters.
		DynamicObject bizItem = this.getBizItem();
		if (bizItem != null) {
			Set<String> nums = FeeStandardHelper.getStandardTypeFilterInExpenseItem(this.getBizItem());
			if (!nums.isEmpty()) {
				final ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();

				List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
				// 获取基础资料过滤条件
				QFilter basedDataQFilter = getBasedDataQFilter(qFilters);
				if (basedDataQFilter == null) {// 没找到，使用默认值
					basedDataQFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit",
							ErCommonUtils.getPk(this.getModel().getValue("entrycostcompany", e.getRow())));
				}
				formShowParameter.getListFilterParameter().getQFilters().clear();
				if (basedDataQFilter != null) {
					formShowParameter.getListFilterParameter().getQFilters().add(basedDataQFilter);
				}
				// 设置费用类型标准类型过滤
				formShowParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("number", "in", nums));
				//增加部门控制过滤
				DynamicObject entrycostdept = (DynamicObject)getModel().getValue("entrycostdept", e.getRow());
				if(entrycostdept != null){
					// When the row has a cost department, items are further limited to those
					// related to that department.
					formShowParameter.getListFilterParameter().getQFilters().add(ExpenseItemServiceHelper.getRelDeptFilter((Long)entrycostdept.getPkValue()));
				}
				// 树的过滤值与f7保持一致
				formShowParameter.getTreeFilterParameter().getQFilters().clear();
				formShowParameter.getTreeFilterParameter().getQFilters()
						.addAll(formShowParameter.getListFilterParameter().getQFilters());
			}
		}
	}

	/**
	 * Returns the first filter on the "ctrlstrategy" property. When none is found, all filters are
	 * logged in one line and null is returned.
	 */
	private QFilter getBasedDataQFilter(List<QFilter> qFilters) {
		for (int i = 0; i < qFilters.size(); i++) {
			if ("ctrlstrategy".equals(qFilters.get(i).getProperty())) {
				return qFilters.get(i);
			}
		}
		StringBuilder sb = new StringBuilder("match_ctrlstrategy_fail:qfilters:");
		qFilters.forEach(qf -> sb.append(qf.toString()).append(";"));
		logger.info(sb.toString());
		return null;
	}

	protected void calcOtherStandAmt(int rowIndex) {
		// Only standards flagged with "otherstand" fill the secondary amount and description.
		// Otherwise the secondary amount, the other fee amount and the description are all set to
		// null.
		DynamicObject feeStand = (DynamicObject) this.getModel().getValue("feestandid", rowIndex);
		if (feeStand != null && feeStand.getBoolean("otherstand")) {
			getModel().setValue("otherstandamount", feeStand.get("otherstandamount"), rowIndex);
			getModel().setValue("otherstandarddesc", getOtherDesc(feeStand), rowIndex);
		} else {
			getModel().setValue("otherstandamount", null, rowIndex);
            getModel().setValue("otherfeeamount", null, rowIndex);
			getModel().setValue("otherstandarddesc", null, rowIndex);
		}
	}

	/**
	 * Uses the same "per occurrence" resource text as getDesc, with the secondary amount instead
	 * of the standard amount.
	 */
	private static String getOtherDesc(DynamicObject feeStand) {
		BigDecimal otherstandAmt = feeStand.getBigDecimal("otherstandamount");
		DynamicObject currency = feeStand.getDynamicObject("currency");

		return String.format(ResManager.loadKDString("%1s/次", "FeeStandardControlFormPlugin_2", "fi-er-formplugin", new Object[0]),
				AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(),
						currency.getString("sign"), currency.getInt("amtprecision"), otherstandAmt));
	}

	/**
	 * 根据单据维度，处理界面分支,一张单据上，不能同时出现维度和单据差旅标准
	 */
	protected void bizItemPanelPageRules() {
		// When a header-level dimension exists, the panel is shown and the row-level level column
		// is hidden, so a bill never shows both.
		boolean bizitemPanelVisible = bizItemPanelVisible();
		getView().setVisible(bizitemPanelVisible, "biziteminfopanelap");
		if (bizitemPanelVisible) {
			this.getView().setVisible(false, "reimburselevel");
		}
	}

	/**
	 * 获取单据维度值（根据是否有_bill结尾的维度值来决定是否显示单据维度信息），若有_bill结尾的维度，则返回true，否则返回false
	 * 
	 * @return
	 */
	protected boolean bizItemPanelVisible() {
		// Scans the business item's multi-basedata "dimension" collection and stops at the first
		// entry whose number ends with "_bill". For example, the numbers "city" and "level_bill"
		// give true; "city" alone gives false. A bizitem that is not a DynamicObject gives false.
		boolean bizitemPanelVisible = false;
		Object value = getModel().getValue("bizitem");
		if (value instanceof DynamicObject) {
			DynamicObject bizitem = (DynamicObject) value;
			MulBasedataDynamicObjectCollection dimensions = (MulBasedataDynamicObjectCollection) bizitem
					.get("dimension");

			for (int i = 0; i < dimensions.size(); i++) {
				Object dimension = dimensions.get(i).get("fbasedataid");
				if (dimension instanceof DynamicObject
						&& ((DynamicObject) dimension).getString("number").endsWith("_bill")) {
					bizitemPanelVisible = true;
					break;
				}
			}
		}
		return bizitemPanelVisible;
	}
	
	/**
	 * 计算“控制金额”
	 * 
	 * @param rowIndex
	 * @param propName
	 */
	protected void calcControlAmt(String propName, int rowIndex) {
		// A change to the standard amount recomputes only the given row. Any other field
		// recomputes every row whose formula names that field, and -1 covers all rows for a header
		// field.
		if ("feestandardamt".equals(propName)) {
			calcControlAmt(rowIndex);
		} else {
			List<Integer> changeRowIndexs = varInCalcExpr(rowIndex, propName);
			if (!changeRowIndexs.isEmpty()) {
				for (Integer changeRowIndex : changeRowIndexs) {
					calcControlAmt(changeRowIndex);
				}
			}
		}
	}

	/**
	 * 设置单据业务类型combo值
	 */
	private void setReimburseTypeCombo() {
		// The combo is limited to one item, the current business item's localized name and number.
		// Nothing changes if the control or the business item is missing.
		ComboEdit comboEdit = this.getControl("reimbursetype");
		DynamicObject bizItem = getBizItem();
		if (comboEdit != null && bizItem != null) {
			List<ComboItem> comboItems = new ArrayList<ComboItem>(1);
			ComboItem comboitem = new ComboItem();
			comboitem.setCaption(new LocaleString(bizItem.getLocaleString("name").getLocaleValue()));
			comboitem.setValue(bizItem.getString("number"));
			comboItems.add(comboitem);
			comboEdit.setComboItems(comboItems);
		}
	}

	/**
	 * 该字段是否是单据头字段
	 *
	 * @param propName
	 * @return
	 */
	protected boolean headProp(String propName) {
		// True only when the property exists and its parent is the bill entity type itself, i.e. a
		// header field; entry fields and unknown names give false.
		IDataEntityProperty property = this.getModel().getProperty(propName);
		return property != null && property.getParent() != null && property.getParent() instanceof BillEntityType;
	}

}
