/*
 * Mobile edit-form plugin for a repayment bill. After data binding it shows the applier's details,
 * sums the repayment entry amounts into the header amount, and applies the bill-setting rules for
 * title, field names, hidden, mandatory and locked fields. Clicks and entry-row clicks open
 * floating mobile sub-forms for payment info or entry editing. Each sub-form gets a close callback
 * whose action id equals its form id, and closedCallBack writes the values it returns back into
 * the model. Property changes keep the header amount in step with entry edits and recompute the
 * cost company when the cost department changes. A successful submit closes the parent view and
 * opens the mobile bill list.
 */
package kd.fi.er.formplugin.daily.mobile.repayment;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 还款单编辑态
 */
public class RepaymentBillEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * Key of the label that starts the change-applier flow in click.
     */
    private static final String LB_CHANGE = "lb_change";
    /**
     * Filled on the first call to getBillSettingRuleInfo and reused by every later call on this
     * plugin instance.
     */
    protected BillSettingRuleInfo ruleInfo = null;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CommonViewControlUtil.initViewUserInfo(this.getModel(), this.getView());
        OrmLocaleValue applierpositionstr = (OrmLocaleValue) this.getModel().getValue("applierpositionstr");
        // The position label is only overwritten when the model holds a localized position value;
        // otherwise it keeps its designed text.
        if (applierpositionstr != null) {
            Label positionLabel = (Label) getView().getControl("lb_position");
            positionLabel.setText(applierpositionstr.getLocaleValue());
        }
        setViewStatus();
        //获取分录合计金额
        IDataModel model = this.getModel();
        // The header amount is rebuilt from scratch as the sum of the non-null repayamount values,
        // e.g. rows of 100, null and 50 give 150. propertyChanged later adjusts this total step by
        // step, so it must start correct here.
        BigDecimal amount = new BigDecimal(0);
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection("repaymententry");
        for (DynamicObject row : rows) {
            BigDecimal repayamount = row.getBigDecimal("repayamount");
            if (repayamount != null) {
                amount = amount.add(repayamount);
            }
        }
        model.setValue("amount", amount);
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);

        // All five rule calls go through the cached getter, so the rule info is looked up at most
        // once.
        BillSettingRuleUtil.setFormTitleForMob(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldNameForMob(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldHidden(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldMustInput(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), getView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are the cases handled by the switch in click; a control missing from this
        // list never reaches that switch.
        this.addClickListeners(new String[]{LB_CHANGE, "tips", "amountcard", "idcard", "pay_label", "in", "in1", "in2", "bar_submit"});
        AbstractGrid entryentity = this.getControl("repaymententry");
        if (entryentity != null) {
            // Row clicks on the repayment entry grid are routed to entryRowClick.
            entryentity.addRowClickListener(this);
        }
        // 添加费用承担部门过滤
        setCostDeptF7Filter();
        // 添加成本归属公司过滤
        setCostCompanyF7Filter();
    }
    /**
     * 费用承担部门过滤
     */
    protected void setCostDeptF7Filter(){
        BasedataEdit costDeptF7 = this.getControl("costdept");
        if (costDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }
    /**
     * 成本归属公司过滤
     */
    protected void setCostCompanyF7Filter(){
        BasedataEdit costCompanyF7 = this.getControl("costcompany");
        Object costDept = getModel().getValue("costdept");
        Object company = getModel().getValue("company");
        // The filter is attached only when cost department and company both have values at the
        // time this method runs; otherwise the cost company field gets no filter listener here.
        if (costCompanyF7 != null && costDept != null && company != null) {
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept),ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化表头成本中心
        ErCostCenterUtil.initHeadCostCenter(this.getView(), true);
    }

    @Override
    public void afterLoadData(EventObject e) {
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals("repaymententry", key)) {
            FormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setFormId("er_repayentryedit_mb");
            // The action id equals the form id so closedCallBack can recognise the result and
            // write it into the current entry row.
            showParameter.setCloseCallBack(new CloseCallBack(this, "er_repayentryedit_mb"));
            // The sub-form receives the same operation status as this bill.
            showParameter.setCustomParam("billstatus", ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus());
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // One floating show parameter carrying the bill status is built on every click, but only
        // the branches that call showForm use it.
        FormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("billstatus", ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus());
        switch (key) {
            case LB_CHANGE:
                CommonViewControlUtil.changeApplier(this.getView().getEntityId(), this, this.getView());
                break;
            case "tips":
            case "pay_label":
            case "in2":
            case "in":
                showParameter.setFormId("er_payinfo_mb");
                showParameter.setCloseCallBack(new CloseCallBack(this, "er_payinfo_mb"));
                this.getView().showForm(showParameter);
                break;
            case "amountcard":
            case "idcard":
            case "in1":
                showParameter.setFormId("er_repayentryedit_mb");
                showParameter.setCloseCallBack(new CloseCallBack(this, "er_repayentryedit_mb"));
                this.getView().showForm(showParameter);
                break;
            case "bar_submit":
                // Clicking the submit bar reveals the unsubmit bar.
                this.getView().setVisible(true, new String[]{"bar_unsubmit"});
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read for both values.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (key) {
            case "repayamount":
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
                // The total is adjusted by the difference instead of re-summing, e.g. total 150
                // with a row changed from 50 to 80 gives 150 - 50 + 80 = 180. The same figure is
                // then written to amount, totalnotactrecamt and approveamount.
                amount = amount.subtract((BigDecimal) oldValue).add((BigDecimal) newValue);
                this.getModel().setValue("amount", amount);
                this.getModel().setValue("totalnotactrecamt", amount);
                this.getModel().setValue("approveamount", amount);
                this.getModel().setValue("approveamount", amount);
                break;
            case "costdept":
                // A cleared department is put back to its old value, so costdept is not left
                // empty.
                if (newValue == null){
                    newValue = oldValue;
                    this.getModel().setValue("costdept",ErCommonUtils.getPk(newValue));
                }
                IDataModel model = this.getModel();
                DynamicObject company = (DynamicObject) model.getValue("company");
                DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
                // 参数依次为 是否修改单据默认值， 费用承担部门，成本归属公司，单据上的公司
                CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, getModel().getValue("costdept"),costCompany, company);
                // The change parameter reads costdept again, so a restored value is the one used;
                // the resolved account org id becomes the new cost company.
                Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
                model.setValue("costcompany", costCompanyId);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Failed operations stop here, while a null result is handled like a success.
        if (result != null && !result.isSuccess()) {
            return;
        }
        String key = afterDoOperationEventArgs.getOperateKey();
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        switch (key) {
            case "submit":
                // The parent is closed only when this form was opened from another view.
                if (parentView != null) {
                    parentView.close();
                    view.sendFormAction(getView().getParentView());
                }
                BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
                // After a submit made from add, submit or edit status, the mobile list of this
                // entity opens with the fixed mobile template.
                if(billShowParameter.getBillStatus() == BillOperationStatus.ADDNEW ||
                        billShowParameter.getBillStatus() == BillOperationStatus.SUBMIT ||
                        BillOperationStatus.EDIT == billShowParameter.getBillStatus()){
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("formId", view.getEntityId());
                    paramMap.put("templateId", "er_repaybill__mobtemplate");
                    ShowPageUtils.showMobileBillList(paramMap, this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        HashMap<String, Object> returnData = (HashMap<String, Object>) event.getReturnData();
        // Stays -1 for any action other than entry editing; for entry editing it becomes the
        // current repaymententry row so the returned values go into that row.
        int currentRowIndex = -1;
        if (StringUtils.equals(actionId, "er_repayentryedit_mb")) {
            currentRowIndex = this.getModel().getEntryCurrentRowIndex("repaymententry");
        }
        for (Map.Entry<String, Object> entry : returnData.entrySet()) {
            // Each returned key is used directly as a field name in this model.
            this.getModel().setValue(entry.getKey(), entry.getValue(), currentRowIndex);
        }
        if (StringUtils.equals(actionId, "er_payinfo_mb")) {
            IFormView view = this.getView();
            String payername = (String) this.getModel().getValue("payername");
            // A non-blank payer name shows pay_label and hides tips; a blank or null one does the
            // reverse, the same outcome as setViewStatus.
            boolean visibleFlag = !(payername == null || StringUtils.isBlank(payername));
            view.setVisible(visibleFlag, new String[]{"pay_label"});
            view.setVisible(!visibleFlag, new String[]{"tips"});
        }
    }

    private void setViewStatus() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The header amount is locked because it is derived from the entry rows.
        view.setEnable(false, new String[]{"amount"});
        String payername = (String) this.getModel().getValue("payername");
        // Here the flag means no payer is set, the inverse of the flag in closedCallBack, which is
        // why the two setVisible calls are swapped.
        boolean visibleFlag = (payername == null || StringUtils.isBlank(payername));
        view.setVisible(!visibleFlag, new String[]{"pay_label"});
        view.setVisible(visibleFlag, new String[]{"tips"});
    }

    protected BillSettingRuleInfo getBillSettingRuleInfo() {

        // Computed lazily from the current model and then kept for the life of the plugin.
        if (ruleInfo == null) {
            ruleInfo = BillSettingRuleUtil.getBillSettingRuleInfo(getModel());
        }
        return ruleInfo;
    }
}
