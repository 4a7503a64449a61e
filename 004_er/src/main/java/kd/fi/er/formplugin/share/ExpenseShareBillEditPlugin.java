/*
 * Drives the expense share bill edit form. On load it wires cost-center and expense-item F7
 * filters, fills the default company, department, currency and cost center without marking the
 * bill as changed, and computes the shareable rate from the pending-share rows. Field edits
 * recompute base-currency, tax-exclusive and approval amounts on expense rows. Before
 * confirm-share it validates the share rule, rebuilds the expense rows from the bill and may
 * prepare budget fields, and before save or submit it rolls entry totals up into the head amounts.
 * After a successful operation it resets the collapse and enable state of the two share panels,
 * and after cancel-share it empties the expense rows.
 */
package kd.fi.er.formplugin.share;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.share.ErVerifyShareRuleHelper;
import kd.fi.er.business.share.ShareBillService;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;

import org.apache.commons.lang3.StringUtils;

/** 
 * <p>费用分摊单新增/编辑页面  
 */
public class ExpenseShareBillEditPlugin extends AbstractExpenseBaseBillPlugin {

    private static final String BAR_CONFIRMSHARE = "confirmshare";
    private static final String BAR_CANCELSHARE = "cancelshare";
    private static final String TODO_ADVCONAP_CONTROL = "todo_advconap";
    private static final String DOING_ADVCONAP_CONTROL = "doing_advconap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // When pending-share rows exist, the expense-item F7 filter uses the srcbilltype value at
        // row 0 instead of this form's entity name.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("expenseentryentity_wait");//待处理分摊
        String number = this.getModel().getDataEntityType().getName();
        if(!dynamicObjectCollection.isEmpty()){
            number= (String)this.getModel().getValue("srcbilltype",0);
        }

        BasedataEdit entryexpenseitemF7 = this.getControl("entryexpenseitem");
        //费用项目
        if(null != entryexpenseitemF7){
            entryexpenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(getView(),number,"entrycostdept_orgrule"));
        }

        BasedataEdit std_entrycostcenter_crule = this.getControl("std_entrycostcenter_crule");
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
        if(std_entrycostcenter_crule!=null){
            std_entrycostcenter_crule.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        //费用承担成本中心F7处理
        costCenterF7Filter();

    }

    /**
     * 成本中心F7过滤
     */
    private void costCenterF7Filter() {
        // All three cost-center F7 fields get one listener instance built on the current view; a
        // field absent from the form is skipped.
        BasedataEdit costCenterF7 = this.getControl("std_costcenter");
        BasedataEdit entryCostCenterF7 = this.getControl("std_entrycostcenter");
        BasedataEdit std_entrycostcenter_crule = this.getControl("std_entrycostcenter_crule");
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
        if(costCenterF7 != null){
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if(entryCostCenterF7 != null){
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if(std_entrycostcenter_crule != null){
            std_entrycostcenter_crule.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // This runs before binding, so the cost-org use mode is on the model before the form shows
        // data.
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel());
    }

	
    @Override
    public void afterBindData(EventObject e) {
		super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = getModel();
        // Everything up to endInit is written in init mode, and the dirty flag read on the next
        // line is restored at the end, so defaults filled on open do not mark the bill as changed.
        model.beginInit();
        boolean dataChanged = model.getDataChanged();
        DynamicObject costdept = (DynamicObject)model.getValue("costdept");
        DynamicObject costcompany = (DynamicObject)model.getValue("costcompany");
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        ShowUserInfoUtils.initUserInfo(model, view);    //初始化用户信息
        // Department and company are read before initUserInfo and written back by primary key
        // afterwards, so the bill's own values replace whatever user-info initialisation put
        // there.
        if(costdept != null){
            model.setValue("costdept",costdept.getPkValue());
        }
        if(costcompany != null){
            model.setValue("costcompany",costcompany.getPkValue());
        }
        DynamicObjectCollection rule_entry = model.getEntryEntity("expenseentryentity_rule");
        // Only a single rule row without a company gets the head company as default; with zero or
        // several rule rows nothing is filled.
        if (costcompany != null && rule_entry != null && rule_entry.size() == 1){
            if (rule_entry.get(0).getDynamicObject("entrycostcompany_orgrule") == null){
                model.setValue("entrycostcompany_orgrule",costcompany.getPkValue(),0);
            }
        }
        if(currency != null){
            model.setValue("currency",currency.getPkValue());
        }
        ErCostCenterUtil.initHeadCostCenter(this.getView(), false);//初始化成本中心
        model.endInit();
        // The values were set in init mode, so the company field and the first rule row's company
        // are refreshed explicitly.
        view.updateView("company");
        // 分录更新
        if (rule_entry != null && rule_entry.size() == 1){
            if (rule_entry.get(0).getDynamicObject("entrycostcompany_orgrule") != null){
                view.updateView("entrycostcompany_orgrule",0);
            }
        }
        // 新增/编辑页面 初始化可分摊率
        // 可分摊率= （待处理分摊申请行之和 - 分摊单已使用待处理金额）/ 待处理分摊申请行之和
        // 分摊单已使用待处理金额 按来源行分组累计
        DynamicObjectCollection waitEntrys  = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity_wait");
        if (waitEntrys != null && waitEntrys.size() > 0) {
            // 待审批金额
            BigDecimal totalWaitApproveAmount = BigDecimal.ZERO;
            BigDecimal totalSharedAmount = BigDecimal.ZERO;
            // The ids are tracked so that each source row's shared amount is added once, even when
            // several pending rows come from the same source row.
            Set<String> souceEntryIds = new HashSet<String>(4);
            boolean flag;
            for (int i = 0 ; i < waitEntrys.size() ; i++){
                DynamicObject entry = waitEntrys.get(i);
                totalWaitApproveAmount = totalWaitApproveAmount.add(entry.getBigDecimal("expeapprovecurramount_w"));

                String souceEntryId = entry.getString("sourceentryid") ;
                // 同一个来源候审行 均摊金额相同
                flag = souceEntryIds.add(souceEntryId);
                if (flag){
                    totalSharedAmount = totalSharedAmount.add(entry.getBigDecimal("entrysharedamount"));
                }
            }
            // Example: pending approve amounts of 600 and 400 (total 1000), one source row with
            // 250 shared and precision 2 give (1000 - 250) * 100 / 1000 = 75.00. A zero total
            // skips the division and leaves cansharerate unchanged.
            if (totalWaitApproveAmount.compareTo(BigDecimal.ZERO)!=0){
                // 可分摊率根据待审批金额计算
                int precision = AmountUtils.getCurrencyPrecision(model, "currency");
                BigDecimal totalWaitRate = (totalWaitApproveAmount.subtract(totalSharedAmount))
                        .multiply(BigDecimal.valueOf(100))
                        .divide(totalWaitApproveAmount, precision, RoundingMode.HALF_EVEN);
                model.setValue("cansharerate",totalWaitRate);
            }
        }
        // The share panels are set on every load as well as after each successful operation.
        controlTodoFlexEnable();
        // The flag is restored after all defaults and the rate are written, so opening the bill
        // does not count as an edit.
        model.setDataChanged(dataChanged);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first ChangeData is read; rowIndex and parentIndex come from that row.
        Object propNewValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentIndex = valueSet[0].getParentRowIndex();
        IDataModel dataModel = this.getModel();
        switch (propName){
            // Example: an expense amount of 113 with a tax of 13 gives orientryamount 100. The
            // approve amount is also set to 113, and both base-currency amounts are refreshed
            // through exchangerate and expquotetype.
            case "expenseamount":
                // 报销金额 公司本位币汇率，报销金额
                //更新报销金额本位币
                AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue, "currexpenseamount",
                        "exchangerate", "expquotetype", rowIndex);
                //计算不含税金额
                BigDecimal noTaxAmount = ((BigDecimal) propNewValue).subtract(
                        (BigDecimal) dataModel.getValue("taxamount", rowIndex));
                //更新不含税金额
                dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
                //更新费用申请金额
                dataModel.setValue("expeapproveamount", propNewValue, rowIndex);
                // 费用申请金额本位币
                AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue, "expeapprovecurramount",
                        "exchangerate", "expquotetype", rowIndex);
                break;

            // The tax-exclusive amount is the row's current expense amount minus the new tax, e.g.
            // 113 - 10 = 103.
            case "taxamount":
                // 更新不含税金额
                BigDecimal currNoTaxAmount = ((BigDecimal) dataModel.getValue("expenseamount", rowIndex)).subtract(
                        ((BigDecimal) propNewValue));
                dataModel.setValue("orientryamount", currNoTaxAmount, rowIndex);
                break;
            case "expeapproveamount":
                // 费用审批金额本位币
                AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue,
                    "expeapprovecurramount", "exchangerate", "expquotetype",rowIndex);
                // 判断税率是否为零
                BigDecimal taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
                // 税率不为零才修改价税合计，否则修改完审批金额后，会把价税合计置为0
                AmountChangeUtil.updateApproveInfo(dataModel, rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
                break;
            case "approvetax":
            // Both tax fields share one price update, and ChangeField.DEDUCTIBLE_TAX is passed
            // even when approvetax changed.
            case "deductibletax":
                AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "expenseentryentity", "expeapproveamount",
                        rowIndex, parentIndex, "currency", ChangeField.DEDUCTIBLE_TAX);
                break;
            case "std_costcenter":
                // A non-leaf cost center shows a tip and clears the field, and the inner break
                // skips headCostCenterChange; a null new value skips the whole block.
                if(propNewValue != null && propNewValue != ""){
                    //判断所选成本中心是否为非叶子节点
                    if(!ErCostCenterUtil.isLeafCostCenter(propNewValue)){
                        this.getView().showTipNotification(ResManager.loadKDString("所选成本中心为非叶子几点，请重新选择。","ExpenseBaseMobPlugin_4", "fi-er-formplugin"));
                        getModel().setValue("std_costcenter", null);
                        break;
                    }
                    // Only a leaf cost center reaches the head change handler.
                    ErCostCenterUtil.headCostCenterChange(getView(), propNewValue, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
        FormOperate operate = (FormOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        // A non-blank validation message cancels the operation before any data is touched.
        // Otherwise the expense rows are cleared and rebuilt from the whole bill, and budget
        // fields are built only when the page-cache flag is set.
        if (operateKey.equalsIgnoreCase(BAR_CONFIRMSHARE)){
            String msg = ErVerifyShareRuleHelper.getVerifyShareRuleMsg(this.getModel().getDataEntity(true));
            if (StringUtils.isNotBlank(msg)){
                this.getView().showTipNotification(msg);
                evt.setCancel(true);
                return;
            }
            // The entry is cleared first, so buildDoneEntry starts from an empty expense entry.
            delDoneEntry();
            IDataModel model = getModel();
            DynamicObject bill = model.getDataEntity(true);
            ShareBillService.buildDoneEntry(bill);
            Boolean isQueryBudgetFlag = BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache());
            if(isQueryBudgetFlag){
                BudgetCommonUtil.buildBudgetAmountField(getView());
            }
        }
        // Head totals are refreshed only for save and submit, and are summed from the rows as they
        // stand at that point.
        if (operate instanceof Save || operate instanceof Submit) {
            refreshBillHeadAmount();
        }
        // Runs for every operation except a confirm-share that failed validation, which returns
        // early above.
        AttachmentCountUtils.setAttachmentCount(operate, this.getModel(), this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
        IOperationResult result = evt.getOperationResult();
        // A null or failed result leaves the panels and rows as they were.
        if (result == null || !result.isSuccess()) {
            return;
        }
        controlTodoFlexEnable();
        String operateKey = evt.getOperateKey();
        // 取消分摊后清空已分摊费用行
        if (operateKey.equalsIgnoreCase(BAR_CANCELSHARE)){
            // The expense rows are emptied only after cancel-share has succeeded.
            delDoneEntry();
        }
    }
	
	//清空已分摊费用分录
    private void delDoneEntry() {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        // The collection is cleared directly on the data entity, so no model row-delete events
        // fire.
        entrys.clear();
    }

    /**
     * 分摊状态flex控制
     */
    private void controlTodoFlexEnable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Container todo_advconap = this.getControl(TODO_ADVCONAP_CONTROL);
        Container doing_advconap = this.getControl(DOING_ADVCONAP_CONTROL);
        String sharestatus = (String)model.getValue("sharestatus");
        String billstatus = (String)model.getValue("billstatus");
        // Both panels collapse only when sharestatus equals "C" (case ignored) and billstatus
        // equals ErBillStatusEnum.A's string; in every other case both expand.
        if (todo_advconap != null){
            // 分摊状态为C且单据为暂存状态时折叠
            if ("C".equalsIgnoreCase(sharestatus)
                    && ErBillStatusEnum.A.toString().equals(billstatus) ){
                todo_advconap.setCollapse(true);
            }else{
                todo_advconap.setCollapse(false);
            }
        }
        if (doing_advconap != null){
            if ("C".equalsIgnoreCase(sharestatus)
                    && ErBillStatusEnum.A.toString().equals(billstatus) ){
                doing_advconap.setCollapse(true);
                view.setEnable(Boolean.FALSE,DOING_ADVCONAP_CONTROL);
            }else{
                doing_advconap.setCollapse(false);
                view.setEnable(Boolean.TRUE,DOING_ADVCONAP_CONTROL);
            }
        }
    }

    /**
     * 表体各金额变化，金额表头字段置为对应的金额之和
     * 保存、提交时会触发
     */
    private void refreshBillHeadAmount(){
        IDataModel dataModel = getModel();
        // Expense rows supply the reimburse and approve totals, and pending-share rows supply the
        // wait totals; all four sums use base-currency fields.
        BigDecimal totalReimAmount = AmountUtils.getEntryAmount(dataModel,"expenseentryentity","currexpenseamount");
        BigDecimal totalApproveAmount = AmountUtils.getEntryAmount(dataModel,"expenseentryentity","expeapprovecurramount");
        BigDecimal totalWaitAmount = AmountUtils.getEntryAmount(dataModel,"expenseentryentity_wait","currexpenseamount_wait");
        BigDecimal totalWaitApproveAmount = AmountUtils.getEntryAmount(dataModel,"expenseentryentity_wait","expeapprovecurramount_w");

        // The head fields are written in init mode, so these totals are not seen as user edits.
        dataModel.beginInit();
        dataModel.setValue("reimburseamount",totalReimAmount);
        dataModel.setValue("approveamount",totalApproveAmount);
        dataModel.setValue("waitamount",totalWaitAmount);
        dataModel.setValue("waitapproveamount",totalWaitApproveAmount);
        dataModel.endInit();
    }

}
