/*
 * Mobile form plugin for the expense detail entry page, opened from a parent bill view. A new
 * entry copies header fields from the parent's model and, unless the page was opened to edit an
 * existing row, pushes the header reimburse level into the entry. Binding data and adding a row
 * both reapply the lock and hidden rules, and hide the reimburselevel card field when
 * bizItemPanelVisible is true. Field changes follow the first page's fee standard logic, but
 * refresh only the changed row. The plugin also listens for expense item F7 selection to filter
 * items by standard type.
 */
package kd.fi.er.formplugin.amount.control.mob;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.amount.control.AbstractFeeStandardControlFormPlugin;

/**
 * @Description: 移动端费用标准控制插件，用于费用明细分录页
 */
public class FeeStandardControlFormPluginSecondPageMob extends AbstractFeeStandardControlFormPlugin implements BeforeF7SelectListener{

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("expenseitem");
		// The expenseitem control may be absent from this form; without it no F7 filtering is
		// registered.
		if (null != expenseitemF7) {
			expenseitemF7.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The copy must come first: the check below reads reimburselevel_bill, which is only
		// present once it has been copied from the parent.
		copyValue("company", "openfeestand", "reimbursetype", "applier",
				"cityarea_bill", "daysnum_bill", "escortnum_bill",
				"meetgrade_bill", "meettype_bill", "reimburselevel_bill",
				"treatnum_bill", "treattype_bill", "bizitem");
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// The page counts as a fresh entry only when neither entryedit nor index is passed; if
		// either key is present, the row keeps its own level.
		if (!params.containsKey("entryedit")&&!params.containsKey("index")) {
			Object reimburselevel_bill = this.getModel().getValue("reimburselevel_bill");
			if (reimburselevel_bill!=null) {
				changeEntryReimburseLevel(reimburselevel_bill);
			}
		}
	}

	// 从父页面复制字段值
	private void copyValue(String... fields) {
		// With no parent view nothing is copied and the fields keep their defaults; each field is
		// read and written under the same key, so both models must define it.
		IFormView parentView = this.getView().getParentView();
		if(parentView!=null){
			for(String field : fields){
				this.getModel().setValue(field,parentView.getModel().getValue(field));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//移动端单据规则
		BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), getView());// 锁定字段
		BillSettingRuleUtil.setFieldMustInput(getBillSettingRuleInfo(), getView());//设置字段是否必填
		BillSettingRuleUtil.setFieldNameForMob(getBillSettingRuleInfo(), getView());//设置字段标题
		BillSettingRuleUtil.setFieldHidden(this.getBillSettingRuleInfo(), this.getView());//设置字段隐藏
		reimburseLevelPageRules();
	}

	private void reimburseLevelPageRules(){
		if (bizItemPanelVisible()) {
			Control control = this.getView().getControl("expenseentryentity");
			// The control is checked with instanceof, so any other control type is left unchanged;
			// -1 is passed as the row argument.
			if (control instanceof CardEntry) {
				((CardEntry) control).setChildVisible(false,-1,"reimburselevel");
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		BillSettingRuleUtil.setFieldLockByExprWhenPropertyChange(getBillSettingRuleInfo(), getView(), propName, rowIndex);
		if (getOpenFeeStand()) {
			calcControlAmt(propName, rowIndex);// 设置超标信息
			// Unlike the first page, expenseitem and entrycurrency also trigger a refresh, and the
			// refresh is always limited to rowIndex.
			if ("reimburselevel".equals(propName) || "currency".equals(propName)
					|| "expenseitem".equals(propName)
					|| "entrycurrency".equals(propName)
					|| matchDimensions(propName, getCurDimensions())) {// 报销级别、币种、费用项目或标准维度变化，需要重新刷新费用标准
				fireRefreshFeeStandard(rowIndex);// 需要刷新费用标准
			} else if ("controlamt".equals(propName) || "expeapproveamount".equals(propName)
					|| "otherfeeamount".equals(propName)
					|| "otherstandamount".equals(propName)) {// 一级审批/实报变化，需要重新计算是否超标
				calcIsOverStd(rowIndex);
			} else if ("feestandid".equals(propName)) {// 费用标准
				calcOtherStandAmt(rowIndex);
			}
		}
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		commonCallBack(e);
	}
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// The new row gets its default level before the rules are reapplied, so the new card
		// follows the same lock and hidden settings as existing rows.
		setDefaultReimburselevel(e);
		BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), getView());// 锁定字段
		BillSettingRuleUtil.setFieldHidden(this.getBillSettingRuleInfo(), this.getView());//设置字段隐藏
		reimburseLevelPageRules();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		boolean treeViewThroughBill = ErStdConfig.getBoolean("mobile_expenseitem_treeview");
		// When the mobile_expenseitem_treeview setting is true the list is left unfiltered.
		if(!treeViewThroughBill){
			expenseItemFilterByStandType(e);
		}
	}
}
