/*
 * Adds fee-standard control to an expense bill form on top of the inherited helpers, with
 * getOpenFeeStand as the switch for most of the logic. A new bill with control on is checked for a
 * field per current dimension plus reimburselevel; if any is missing, a confirm is shown and its
 * callback closes the form. On bind, page visibility rules run, then bill-setting rules for title,
 * field names, hidden, must-input and lock. On property changes, the bill-level reimbursement
 * level is pushed to every row, the fee standard is refreshed for one row or the whole bill, and
 * control amounts, over-standard checks and other-standard amounts are recalculated.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用标准管控表单插件
 *
 */
public class FeeStandardControlFormPlugin extends AbstractFeeStandardControlFormPlugin implements BeforeF7SelectListener {
    /**
     * Callback id that links the mismatch confirm to the view close in confirmCallBack.
     */
    private static final String CLOSECONFIRM = "close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("expenseitem");
        if (null != expenseitemF7) {
            // This plugin is its own listener, so beforeF7Select below handles the expense item
            // picker.
            expenseitemF7.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        commonAfterCreateNewData();
        // The dimension field check only runs when fee standard control is switched on for the
        // bill.
        if (getOpenFeeStand()) {
            // 检查分录行动态纬度字段
            checkDimensionFields();
        }
    }

    private void checkDimensionFields() {
        List<String> notExistField = Lists.newArrayListWithExpectedSize(4);
        List<String> curDimensions = getCurDimensions();
        // reimburselevel is checked together with the current dimensions, since the fee standard
        // lookup also needs it on the rows.
        curDimensions.add("reimburselevel");
        for (String field : curDimensions) {
            // 检查是否存在维度字段
            if (this.getControl(field) == null) {
                notExistField.add(field);
            }
        }
        // 不存在维度字段弹出提示窗口
        if (!notExistField.isEmpty()) {
            // Missing keys are joined with "、" into one message; the only option is OK, and its
            // callback id makes confirmCallBack close the form.
            this.getView().showConfirm(String.format(ResManager.loadKDString("当前单据的分录字段与标准类型的业务维度不匹配，请联系管理员设置【%1s】",
                    "FeeStandard_closetips", "fi-er-formplugin"
                    ), StringUtils.join(notExistField, "、")),
                    MessageBoxOptions.OK, new ConfirmCallBackListener(CLOSECONFIRM, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Other callback ids get only the superclass handling.
        if (CLOSECONFIRM.equals((messageBoxClosedEvent.getCallBackId()))) {
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        commonAfterBindData();
        pageRules();
        // The bill-setting rules run after the common binding and page rules, so their title,
        // names, hiding, must-input and locks are applied to the view last.
        BillSettingRuleUtil.setFormTitleForPC(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldNameForPC(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldHidden(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldMustInput(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), getView());
    }

    /**
     * 复制时，刷新明细的费用标准
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The reimbursement level is re-derived before the refresh, so a copied bill's fee
        // standards match the current applicant and company.
        initreimburselevel();
        fireRefreshFeeStandard();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        // The row index of the first change is used both for the field-lock expression rules and
        // for the per-row recalculations below.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        BillSettingRuleUtil.setFieldLockByExprWhenPropertyChange(getBillSettingRuleInfo(), getView(), propName, rowIndex);
        // 公司的变更，重置费用标准开关
        if ("company".equals(propName)) {
            // The open-flag is reset so getOpenFeeStand recomputes it for the new company; the
            // result is written to openfeestand and then gates the refresh.
            setOpenFeeStandNull();
            // 同步更新开关值
            this.getModel().setValue("openfeestand", getOpenFeeStand());
            // 公司修改时，存在开启->不开启，不开启->开启
            if (getOpenFeeStand()) {
                // 初始报销标准
                initreimburselevel();
                // 刷新费用标准
                fireRefreshFeeStandard();
            }
        }
        // 申请人的变更，则刷新报销标准
        else if ("applier".equals(propName)) {
            // 全单同步报销标准
            initreimburselevel();
        }

        // 招待方式
        else if ("treatway".equals(propName)) {
            // 招待方式处理
            treatWayPageRule();
        }
        // 全单更改报销标准
        else if ("reimburselevel_bill".equals(propName)) {
            // 同步更新分录
            int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
            // The bill-level reimbursement level is copied into every expense row, overwriting any
            // row-level choice.
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("reimburselevel", e.getChangeSet()[0].getNewValue(), i);
            }
        }
        // Runs after the branches above, so a company or bill-level change also reaches
        // calcControlAmt when control is on.
        if (getOpenFeeStand()) {
            // 根据变更字段计算管控金额
            calcControlAmt(propName, rowIndex);
            // 报销标准、币别、费用项目或维度的变更，则刷新费用标准
            if ("reimburselevel".equals(propName) || "currency".equals(propName) || "expenseitem".equals(propName) || "entrycurrency".equals(propName) || matchDimensions(propName, getCurDimensions())) {
                // A change with a row index whose name headProp accepts refreshes every row; any
                // other change refreshes only the given row index.
                if (rowIndex != -1 && headProp(propName)) {
                    fireRefreshFeeStandard();
                } else {
                    fireRefreshFeeStandard(rowIndex);
                }
            } else if ("controlamt".equals(propName) || "expeapproveamount".equals(propName)
                    || "otherfeeamount".equals(propName) || "otherstandamount".equals(propName
            )) {
                // Amount changes do not re-fetch the standard; they only re-check whether that row
                // exceeds it.
                calcIsOverStd(rowIndex);
            }
            // 费用标准的变更，则修改其他标准的值
            else if ("feestandid".equals(propName)) {
                calcOtherStandAmt(rowIndex);
                // 费用标准变更后重新设置界面部分元素的可见性
                feeStandPageRules();
            }
        }
    }


    private void pageRules() {
        // 招待方式
        treatWayPageRule();
        // 其他费用费用标准
        feeStandPageRules();
        // 业务维度
        bizItemPanelPageRules();
    }

    /**
     * Shows the other-fee amount and the standard description if at least one row's fee standard
     * has otherstand ticked; the loop stops at the first match.
     */
    private void feeStandPageRules() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("expenseentryentity");
        boolean existOtherStand = false;
        for (DynamicObject entry : entryEntity) {
            DynamicObject feeStand = entry.getDynamicObject("feestandid");
            // 在任意一行选择费用标准且标准有勾选其他标准，显示其他费用及费用标准说明字段，否则隐藏其他费用、费用标准说明字段
            if (null != feeStand && feeStand.getBoolean("otherstand")) {
                existOtherStand = true;
                break;
            }
        }
        getView().setVisible(existOtherStand, "otherfeeamount", "otherstandarddesc");
    }

    private void treatWayPageRule() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("expenseentryentity");
        // A business item numbered "meetting" shows the days field whatever the rows contain; a
        // missing business item counts as an empty number.
        boolean existDays = "meetting".equals(getBizItem() == null ? "" : getBizItem().get("number"));
        boolean existGoods = false;
        for (DynamicObject entry : entryEntity) {
            Object treatway = entry.get("treatway");
            // 任意分录的招待方式为2时，显示天数字段
            if (!existDays && "2".equals(treatway)) {
                existDays = true;
            }
            // 任意分录的招待方式为3时，显示物品数量字段
            if (!existGoods && "3".equals(treatway)) {
                existGoods = true;
            }
            // The scan stops once both flags are true, since further rows cannot change the
            // result.
            if (existGoods && existDays) {
                break;
            }
        }
        getView().setVisible(existGoods, "goodsnum");
        // When the business item panel is visible, the days field is always hidden, overriding
        // existDays.
        if (!bizItemPanelVisible()) {
            getView().setVisible(existDays, "daysnum");
        } else {
            getView().setVisible(false, "daysnum");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        commonCallBack(e);
    }

    /**
     * 复写分录新增行事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // A new row gets its default reimbursement level, then lock rules are re-applied so the
        // row's fields follow them.
        setDefaultReimburselevel(e);
        BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), getView());

    }


    /**
     * 费用项目按标准类型过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        expenseItemFilterByStandType(e);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

}
