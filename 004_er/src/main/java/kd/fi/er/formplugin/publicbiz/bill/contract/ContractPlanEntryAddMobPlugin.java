/*
 * Drives the mobile page that adds or edits one expense (payment plan) row of a contract opened
 * from a parent contract page. On creation it copies header values from the parent model and
 * either loads the chosen parent row into its own expenseentryentity or presets default cost
 * fields on empty-page rows, then sets up budget display. afterAddRow fills the cost department,
 * company and cost center for new rows, and propertyChanged keeps the row amounts linked:
 * approved, balance and loanable amounts, and proportional payment amounts. The save button hands
 * the edited entry back through ContractUtil.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;

public class ContractPlanEntryAddMobPlugin extends AbstractMobBillPlugIn implements ClickListener,
RowClickEventListener{
	private static Log logger = LogFactory.getLog(ContractPlanEntryAddMobPlugin.class);

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_save is handled in click; addcontractplan is registered but falls to the
        // default branch there.
        this.addClickListeners(new String[] { "btn_save", "addcontractplan"});
        
        BasedataEdit entryCostCenterF7 = (BasedataEdit) this.getControl("entrycostcenter");
		BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
		// The cost-center F7 control may be absent from this layout, so the selection listener is
		// attached only when it exists.
		if(entryCostCenterF7 != null){
			entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}
    }
	
	 @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
		IFormView formView = this.getView();
        // 获得父页面的model
		IDataModel parentModel = formView.getParentView().getModel();
		// Bill status is copied first so that the status the parent is in (new, change,
		// supplement) also governs this page.
		Object billStatus = parentModel.getValue("billstatus");
		//新增，变更，补充继续在接下去填写
		dataModel.setValue("billstatus", billStatus);
		
		// Currency, exchange rate, proportional amount and quote type come from the parent header
		// so row amounts are computed in the contract's terms.
		dataModel.setValue("iscurrency",parentModel.getValue("iscurrency"));
		dataModel.setValue("currency", parentModel.getValue("currency"));
		dataModel.setValue("contractcurrency", parentModel.getValue("contractcurrency"));
		dataModel.setValue("changerate", parentModel.getValue("changerate"));
		dataModel.setValue("prorataamount", parentModel.getValue("prorataamount"));
		dataModel.setValue("paybyrata", parentModel.getValue("paybyrata"));
		dataModel.setValue("quotetype", parentModel.getValue("quotetype"));
		
		//默认付款对象 费用承担公司相关字段从合同取
		DynamicObject costCompany = (DynamicObject) parentModel.getValue("costcompany");
		dataModel.setValue("costcompany", costCompany);
		dataModel.setValue("org", parentModel.getValue("org"));
		dataModel.setValue("company", parentModel.getValue("company"));
		dataModel.setValue("applier", parentModel.getValue("applier"));
		//默认单据日期
		dataModel.setValue("bizdate", parentModel.getValue("bizdate"));
		
		//默认费用承担公司显示类型
    	String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(this.getView().getParentView());
    	// The display type is worked out from the parent view, not from this page's own model.
    	dataModel.setValue("expensesassumeshowtypes", costCompanyshowType);
    	//费用承担组织使用模式
    	if( Objects.nonNull(dataModel.getProperty("costorgusemode")) ) {
    		// Only set when this form defines costorgusemode, since setValue on a field the entity
    		// lacks would not be valid.
    		dataModel.setValue("costorgusemode", parentModel.getValue("costorgusemode"));
    	}
		// 项目类别与项目明细
		dataModel.setValue("projecttype", parentModel.getValue("projecttype"));
		dataModel.setValue("detailtype", parentModel.getValue("detailtype"));
		
		FormShowParameter formShowParameter = formView.getFormShowParameter();
	    // The opener must pass an integer "index": -1 means a new row, any other value is the
	    // position of the parent's expense row being edited.
	    int index = (int)formShowParameter.getCustomParam("index");
	    if(index != -1) {
	    	DynamicObjectCollection expenseColl = parentModel.getEntryEntity("expenseentryentity");
            dataModel.beginInit();
            // The parent row at that index is copied into this model inside beginInit/endInit, and
            // the returned row index is then pushed to the view with updateView.
            int newRowIndex = MobileEntryUtil.addEntryToModel(dataModel, "expenseentryentity", expenseColl.get(index),true);
            dataModel.endInit();
            formView.updateView("expenseentryentity", newRowIndex);
	    }else {
	    	//比较特殊的分录字段默认值
			int entryRowCount = dataModel.getEntryRowCount("expenseentryentity");
			// For a new row, defaults are written only to rows the new model already holds; with
			// zero rows nothing is preset here and afterAddRow covers later rows.
			if (entryRowCount > 0) {
				DynamicObject costDept = (DynamicObject)parentModel.getValue("costdept");
				DynamicObject costCenter = (DynamicObject)parentModel.getValue("std_costcenter");
				for (int i = 0;i < entryRowCount ; i++){
					// Each row gets the primary keys of the parent's cost department, cost company
					// and cost center, or null when the parent field is empty.
					dataModel.setValue("entrycostdept",costDept==null?null:costDept.getPkValue(),i);
					dataModel.setValue("entrycostcompany",costCompany==null?null:costCompany.getPkValue(),i);
					dataModel.setValue("entrycostcenter",costCenter==null?null:costCenter.getPkValue(),i);
				}
				// 币别 汇率 报销类型
				ContractUtil.refreshEntryValue(dataModel, parentModel.getValue("contractcurrency"), "entrycurrency");
				// Entry currency, exchange rate and quote type of every row are overwritten with
				// the parent's contract currency, rate and quote type.
				ContractUtil.refreshEntryValue(dataModel, parentModel.getValue("changerate"), "exchangerate");
				ContractUtil.refreshEntryValue(dataModel, parentModel.getValue("quotetype"), "expquotetype");
			}
	    }
		 
		// 显示预算信息	 
		DynamicObject companyObj = (DynamicObject)dataModel.getValue("company");
		Long company = companyObj == null ? null : (Long)companyObj.getPkValue();
		// A missing company or one whose key is 0 falls back to the current request's
		// organization, so the budget parameter is always looked up for some org.
		if (company == null || company.compareTo(0L) == 0) {
			company = RequestContext.get().getOrgId();
		}
		String budgeMsgValue = (String) ErCommonUtils.getEMParameter(company, "budgeMsgControl");
		// The final -1 is passed as the row argument, unlike afterAddRow which passes the concrete
		// row index.
		ContractUtil.setBudgetShow(dataModel, formView, BudgetCommonUtil.isShowBudget(formView.getEntityId(), company),budgeMsgValue, -1);
	}
	
    @Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView formView = this.getView();
		// 获得父页面的model
		IDataModel parentModel = formView.getParentView().getModel();
		//统一处理视图状态、加锁
		CoreBaseBillServiceHelper.setFromStatus(this);
		ShowPageUtils.setMobilePageFormStatus(formView);
	    //根据变更类型详细信息进行分录字段的显示与隐藏、加锁和解锁
		ContractUtil.setSecondFiledLockAndVisible((String)parentModel.getValue("detailtype"),(String)parentModel.getValue("changetype"), this.getModel(),formView,"expenseentryentity");
	}
    
    @Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turning off the data-change check lets the page close without asking about unsaved
		// edits.
		e.setCheckDataChange(false);
	}
    
    @Override
	public void click(EventObject evt) {
		super.click(evt);
		IDataModel dataModel = this.getModel();
		IFormView formView = this.getView();
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		switch (key) {
			case "btn_save": 
				// The save helper receives this model, the view and the entry name, and does the
				// work of storing the row back.
				ContractUtil.saveContractPartOrItemByHand(dataModel,formView,"expenseentryentity");
				break;
			default:
				break;
		}
	}
    
    @Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
    	IDataModel model = this.getModel();
		if ("expenseentryentity".equals(entryName)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			// Only the first row of the added batch gets defaults; further rows from the same
			// event are left as they are.
			if (rowDataEntities.length > 0) {
				RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
				int rowIndex = rowDataEntity.getRowIndex();
				IFormView pView = this.getView().getParentView();
				IDataModel pModel = pView.getModel();
				DynamicObject costDept = (DynamicObject) pModel.getValue("costdept");
				DynamicObject costCompany = (DynamicObject) pModel.getValue("costcompany");
				
				// Unlike afterCreateNewData, the cost center is not copied from the parent here
				// but set up by ErCostCenterUtil for this row.
				model.setValue("entrycostdept", costDept==null?null:costDept.getPkValue(), rowIndex);
				model.setValue("entrycostcompany", costCompany==null?null:costCompany.getPkValue(), rowIndex);
				// 初始化费用分录的成本中心
				ErCostCenterUtil.initEntryCostCenter(model, "expenseentryentity", rowIndex, -1);
				// 显示预算信息	
				DynamicObject companyObj = (DynamicObject)model.getValue("company");
				Long company = companyObj == null ? null : (Long)companyObj.getPkValue();
				if (company == null || company.compareTo(0L) == 0) {
					company = RequestContext.get().getOrgId();
				}
				String budgeMsgValue = (String) ErCommonUtils.getEMParameter(company, "budgeMsgControl");
				// Budget fields of just this new row are shown or hidden using the same company
				// fallback as in afterCreateNewData.
				ContractUtil.setBudgetVisible(this.getView(),"expenseentryentity", budgeMsgValue,BudgetCommonUtil.isShowBudget(this.getView().getEntityId(), company), rowIndex);
			}
		}
	}
    
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change is read, so rowIndex and newValue describe a single edited cell;
		// for header fields the row index is not used except where noted.
		int rowIndex = changeSet[0].getRowIndex();
		Object newValue = changeSet[0].getNewValue();
		IDataModel dataModel = this.getModel();
		// 比例付款相关
		BigDecimal paypercent = BigDecimal.ZERO;	
		BigDecimal expenseamount = BigDecimal.ZERO;
		switch (propName) {
		case "expeapprovecurramount" ://本次审核通过金额（报销币别）
			// The approved amount is read from the row while the new currency value is the edited
			// one, so the original-currency and reimbursement-currency pairs are set together.
			Object approveAmount = dataModel.getValue("expeapproveamount",rowIndex);	//本次审核通过金额
			//设置余额与原币关系
			dataModel.setValue("orgiexpebalanceamount",approveAmount,rowIndex);
			dataModel.setValue("expebalanceamount",newValue,rowIndex);
			// 可借款金额=本次审核通过金额
			dataModel.setValue("canloanamount", approveAmount, rowIndex);
			dataModel.setValue("canloancurramount", newValue, rowIndex);
			break;
		case "currexpenseamount" ://申请金额(报销币别)
			// 合同币别与费用币别保持一致
			dataModel.setValue("expnotpayamount",newValue,rowIndex);
			// The approved amount in contract currency is taken from the row's expenseamount, and
			// its reimbursement-currency twin gets the new value.
			dataModel.setValue("expeapproveamount",dataModel.getValue("expenseamount",rowIndex),rowIndex);
			dataModel.setValue("expeapprovecurramount",newValue,rowIndex);
			break;
		case "paybyrata":	//是否比例付款
			// 清空按比例总金额
			dataModel.setValue("prorataamount", BigDecimal.ZERO);
			// 取消分录按比例付款
			DynamicObjectCollection entryEntitys = dataModel.getEntryEntity("expenseentryentity");
			// With no rows the handler returns at once after zeroing the proportional total.
			if (entryEntitys.size() == 0) {	// 如果分录行数为0则结束逻辑
				return;
			}
			for (int i = 0; i < entryEntitys.size(); i++) {
				// Every row's payment percent is reset to zero, so switching the proportional flag
				// clears all earlier percentages.
				dataModel.setValue("paypercent", BigDecimal.ZERO, i);
			}
			break;
		case "prorataamount":	//按比例金额
			// 得到分录
			DynamicObjectCollection entryEntity = dataModel.getEntryEntity("expenseentryentity");
			if (entryEntity.size() == 0) {	// 如果分录行数为0则结束逻辑
				return;
			}
			// 获得币别精度
			int precision = ((DynamicObject)dataModel.getValue("contractcurrency")).getInt("amtprecision");
			// The contract currency must be set, its amtprecision decides the scale; each row gets
			// prorataamount × paypercent ÷ 100 rounded HALF_EVEN, e.g. 1000.05 × 33 ÷ 100 =
			// 330.0165, which becomes 330.02 at precision 2.
			for (int i = 0; i < entryEntity.size(); i++) {
				paypercent = (BigDecimal) entryEntity.get(i).get("paypercent");	//付款比例 
				expenseamount = ((BigDecimal) dataModel.getValue("prorataamount")).multiply(paypercent).divide(
						BigDecimal.valueOf(100L),precision,RoundingMode.HALF_EVEN);
				dataModel.setValue("expenseamount", expenseamount, i);
			}
			break;
		case "paypercent":	//付款比例
			 // 金额联动（按比例金额*付款比例）
			// 获得币别精度
		    int entryPrecision = ((DynamicObject)dataModel.getValue("contractcurrency")).getInt("amtprecision");
			// Only the edited row is recomputed: with prorataamount 800 and a new percent of 12.5
			// at precision 2, the row's expenseamount becomes 100.00.
			paypercent = (BigDecimal) newValue;
			BigDecimal prorataamount = (BigDecimal)dataModel.getValue("prorataamount");
			// 计算金额
			expenseamount = prorataamount.multiply(paypercent).divide(
					BigDecimal.valueOf(100L),entryPrecision,RoundingMode.HALF_EVEN);
			dataModel.setValue("expenseamount", expenseamount, rowIndex);
			break;
		case "entrycostcompany"://费用承担公司（分录）
			// 判断费用项目币别是否为空
			int entryRowCount = dataModel.getEntryRowCount("expenseentryentity");
			// When rows exist and the expense item does not pass ContractUtil's check for the new
			// cost company, the row's expense item is cleared.
			if (entryRowCount>0 && !ContractUtil.checkExpenseItem(dataModel, this.getView(), rowIndex)) {
				dataModel.setValue("expenseitem",null,rowIndex);
			}
			break;
		//原币联动
		case "expenseamount"://费用金额(合同币别)
			// The original-currency unpaid amount follows the edited contract-currency expense
			// amount of the same row.
			dataModel.setValue("oriexpnotpayamount",newValue,rowIndex);
			break;
		}
	}
}
