/*
 * Mobile form plugin for the bill's first page that ties bill setting rules and fee standard
 * checks to form events. After data is bound, it applies the BillSettingRuleUtil rules for form
 * title, field names, required fields, locks and hidden fields, then runs bizItemPanelPageRules.
 * On each field change it first applies expression-based locks. It then handles changes to
 * company, applier and the header reimburse level. Last, while getOpenFeeStand is true, it picks
 * one of the superclass's recalculations from the field name.
 */
package kd.fi.er.formplugin.amount.control.mob;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.formplugin.amount.control.AbstractFeeStandardControlFormPlugin;

/**
 * @Description: 移动端费用标准控制插件（单据首页）
 */
public class FeeStandardControlFormPluginFirstPageMob extends AbstractFeeStandardControlFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		commonAfterCreateNewData();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		commonAfterBindData();
		//移动端单据规则
		BillSettingRuleUtil.setFormTitleForMob(getBillSettingRuleInfo(), getView()); //下拉面板里的表单名称 设置
		BillSettingRuleUtil.setFieldNameForMob(getBillSettingRuleInfo(), getView()); //设置字段标题
		BillSettingRuleUtil.setFieldMustInput(getBillSettingRuleInfo(), getView()); //设置字段是否必填
		BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), getView()); //锁字段
		BillSettingRuleUtil.setFieldHidden(getBillSettingRuleInfo(), getView()); //隐藏字段
		bizItemPanelPageRules();
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		initreimburselevel();
		fireRefreshFeeStandard();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only the first entry of the change set is read, so every later branch works on that
		// entry's row.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		BillSettingRuleUtil.setFieldLockByExprWhenPropertyChange(getBillSettingRuleInfo(), getView(), propName, rowIndex);
		if ("company".equals(propName)) {
			// setOpenFeeStandNull runs before getOpenFeeStand is read, and the result is written
			// to the openfeestand field before it is tested.
			setOpenFeeStandNull();
			getModel().setValue("openfeestand", getOpenFeeStand());
			//如果是开启标准
			if (getOpenFeeStand()) {
				initreimburselevel();
				fireRefreshFeeStandard();
			}
		} else if("applier".equals(propName)) {
			// A new applier only reinitialises the reimburse level; no fee standard refresh is
			// started in this branch.
			initreimburselevel();
		} else if ("reimburselevel_bill".equals(propName)) {
			// 为单据头设置的报销标准同步到分录中
			int entryRowCount = getModel().getEntryRowCount("expenseentryentity");
			// Copies the new header level into every expenseentryentity row; with zero rows
			// nothing is written.
			for (int i = 0; i < entryRowCount; i++) {
				getModel().setValue("reimburselevel", e.getChangeSet()[0].getNewValue(), i);
			}
		}
		// Runs for every property, including the company, applier and header level cases above,
		// and after them.
		if (getOpenFeeStand()) {
			calcControlAmt(propName, rowIndex); // 设置超标信息
			// Amount fields only re-check over-standard for their row; they do not refresh the
			// standard itself.
			if ("expeapproveamount".equals(propName) || "controlamt".equals(propName) || "otherfeeamount".equals(propName) || "otherstandamount".equals(propName)) {// 一级审批/实报
						// 变化，需要重新计算是否超标
				calcIsOverStd(rowIndex);
			} else if ("reimburselevel".equals(propName) || "currency".equals(propName) || matchDimensions(propName, getCurDimensions())) {// 报销级别、币种或标准维度变化，需要重新刷新费用标准
				// Refreshes all rows only when rowIndex is not -1 and headProp is true; any other
				// case refreshes just rowIndex.
				if (rowIndex != -1 && headProp(propName)) {// 单据头属性变化，需要刷新所有行
					fireRefreshFeeStandard();// 需要刷新费用标准
				} else {// 行级
					fireRefreshFeeStandard(rowIndex);// 需要刷新费用标准
				}
			} else if ("feestandid".equals(propName)) {// 费用标准
				calcOtherStandAmt(rowIndex);
			}
		}
	}


	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		// commonCallBack runs after the superclass's handler.
		commonCallBack(e);
	}
}
