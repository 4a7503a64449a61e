/*
 * Shows or hides the budget-balance controls on an expense bill and keeps its budget amounts
 * refreshed as fields change. After data binding it resolves a company, asks BudgetCommonUtil
 * whether budget query is enabled for this form and company, and sets control visibility from
 * that, the bill status and the "budgeMsgControl" parameter. It then leaves a query flag in the
 * page cache, which propertyChanged reads before rebuilding amounts for the header, one entry row
 * or the whole bill. Whether the form is a grid trip reimbursement form, and the stored
 * "showbudgetposition" value, decide between header display and per-row display.
 */
package kd.fi.er.formplugin.budget;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class BillShowBudget extends AbstractBillPlugIn {

    private static Log logger = LogFactory.getLog(BillShowBudget.class);

    /**
     * Order matters here: the hides run first, the EAS flag may then re-show budgetamount, and the
     * cached query flag is cleared. Only a non-repayment bill that is both enabled and in a listed
     * status sets the flag back to true and builds amounts; in every other case propertyChanged
     * returns early.
     */
    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();


        //获取公司id
        Long companyId = null;
        // The bill's company is used when set; only a null value falls back to the request's org,
        // unlike refreshIsQueryBudget, which also falls back when the id is 0.
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null){
            companyId = (Long) company.getPkValue();
        }
        if (companyId == null) {
            companyId = RequestContext.get().getOrgId();
        }

        String formId = view.getEntityId();
        //判断参数表是否开启预算查询按钮
        boolean isShowBudget = BudgetCommonUtil.isShowBudget(formId,companyId);

        // The raw parameter is copied into the "budgetmsgcontrol" field, but only for trip bills
        // (see setBudgetMsgControl).
        String budgeMsgValue = (String)ErCommonUtils.getEMParameter(companyId,"budgeMsgControl");
        setBudgetMsgControl(budgeMsgValue);

        // The check below is a substring test on this joined text, so "B" passes and "E" fails; an
        // empty status also passes, because every string contains "".
        String showBudgetStatus = "A,B,C,D";

        String billStatus = (String)model.getValue("billstatus");

        boolean isBudgetStatus = Boolean.FALSE;
        if (billStatus != null && showBudgetStatus.contains(billStatus)){
            isBudgetStatus = Boolean.TRUE;
        }

        // This first block also hides the "viewbudget" button, while the status block below hides
        // only the amount and message displays, so a bill outside A to D can still show the
        // button.
        if (!isShowBudget) {
            view.setVisible(Boolean.FALSE,new String[]{"viewbudget"});
            view.setVisible(Boolean.FALSE,new String[]{"budgetamount"});
            view.setVisible(Boolean.FALSE,new String[]{"budgetmsg"});
            view.setVisible(Boolean.FALSE,new String[]{"flex_budget"});
            view.setVisible(Boolean.FALSE,new String[]{"lab_budgetbalance"});
            view.setVisible(Boolean.FALSE,new String[]{"entrybudgetamount"});
            view.setVisible(Boolean.FALSE,new String[]{"entrybudgetmsg"});

        }

        if (!isBudgetStatus){
            view.setVisible(Boolean.FALSE,new String[]{"budgetamount"});
            view.setVisible(Boolean.FALSE,new String[]{"budgetmsg"});
            view.setVisible(Boolean.FALSE,new String[]{"flex_budget"});
            view.setVisible(Boolean.FALSE,new String[]{"lab_budgetbalance"});
            view.setVisible(Boolean.FALSE,new String[]{"entrybudgetamount"});
            view.setVisible(Boolean.FALSE,new String[]{"entrybudgetmsg"});
        }

        // An EAS query flag already in the page cache re-shows the header amount even when the
        // blocks above hid it.
        if (BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache())) {
            view.setVisible(Boolean.TRUE, new String[]{"budgetamount"});
        }
        // The flag is cleared before the repayment return, so repayment bills never trigger budget
        // rebuilds in propertyChanged.
        BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), false);

        if (ErEntityTypeUtils.isRepaymentBill(formId)) {
            return;
        }

        if (isShowBudget && isBudgetStatus) {
            controlBudgeIsVisible(view,budgeMsgValue);
            BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), true);
            // For grid trip reimbursement the company's position setting picks the display: "0"
            // keeps per-row amounts and hides the header balance label, while any other value
            // hides the row amount and row message instead.
            if(isTripReimGrid(view)) {
                model.setValue("showbudgetposition",
                        SystemParamterUtil.getShowBudgetPosition(companyId));
                if ("0".equals(model.getValue("showbudgetposition"))) {
                    view.setVisible(false,new String[]{"lab_budgetbalance"});
                } else {
                    view.setVisible(false,new String[]{"entrybudgetamount"});
                    view.setVisible(false,new String[]{"entrybudgetmsg"});
                }
            }
            if(model.getProperty("showbudgetposition") != null){
                logger.info( "调用预算接口前showbudgetposition:" + model.getValue("showbudgetposition"));
            }
            // && binds tighter than ||, so this reads as (grid form with position "1") or the
            // mobile grid form "er_tripreim_grid_mb"; either case builds the header amount, and
            // all other forms build amounts for the whole bill.
            if(isTripReimGrid(view) && "1".equals(model.getValue("showbudgetposition")) || StringUtils.equals("er_tripreim_grid_mb",view.getFormShowParameter().getFormId())){
                BudgetCommonUtil.buildBudgetAmountFieldByHead(view);
            }else{
                BudgetCommonUtil.buildBudgetAmountField(view);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        e.getChangeSet();
        // The row index is taken from the first change-set entry and is reused by every row-level
        // case below.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        //公司变更时 刷新是否查询预算、显示位置
        if ("company".equalsIgnoreCase(propName)){
            refreshIsQueryBudget();
            return ;
        }

        //是否达到查询参数，无件返回
        if (!BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())){
            return;
        }

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // In header display mode only the header-related fields listed in buildHeadBgLable lead to
        // a rebuild; entry fields are ignored.
        if((isTripReimGrid(view)||StringUtils.equals("er_tripreim_grid_mb",view.getFormShowParameter().getFormId())) && "1".equals((String)model.getValue("showbudgetposition"))){
            //单头显示时
            buildHeadBgLable(propName,view);
            return;
        }

        //不是移动端
        boolean isPc = (!(view instanceof IMobileView));
        boolean isDailyBill = false;
        //日常费用申请  、、 日常费用报销 、 日常费用申请变更
        if (model.getProperty("expenseitem") != null
                && "expenseentryentity".equalsIgnoreCase(model.getProperty("expenseitem").getParent().getName())){
            isDailyBill = true;
        }

        switch (propName){
            case "bizdate":
            case "signdate":
            case "fiperiod":
            case "costcompany":
                // For grid trip reimbursement, each expense row under the first trip row is
                // rebuilt; for example, three expense rows give calls with indexes 0, 1 and 2.
                if(isTripReimGrid(view)) {
                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) model.getDataEntity(true).get("tripentry");
                    if (dynamicObjects.size() > 0) {
                        DynamicObjectCollection expenseEntryEntity = dynamicObjects.get(0).getDynamicObjectCollection("entryentity");
                        if (expenseEntryEntity.size() > 0) {
                            for (int i = 0; i < expenseEntryEntity.size(); i++) {
                                BudgetCommonUtil.buildBudgetAmountField(view, i);
                            }
                        }
                    }
                    break;
                }
                BudgetCommonUtil.buildBudgetAmountField(view);

                break;
            case "costdept":
                //判断成本承担单位是否可见
                String costDeptShowType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                // A cost department change rebuilds amounts only when the cost-org show type is
                // "1".
                if ("1".equals(costDeptShowType)) {
                    BudgetCommonUtil.buildBudgetAmountField(view);
                }
                break;
            case "entrycostdept":
            case "entrycostcompany":
                DynamicObject entryCostCompany = (DynamicObject) model.getValue("entrycostcompany",rowIndex);

                // Rows with no cost company, a cost company id of 0, or (on daily bills) no
                // expense item yet are skipped, so no budget query runs on incomplete rows.
                if ((isDailyBill && model.getValue("expenseitem", rowIndex) == null )
                        || entryCostCompany == null
                        || ((Long) entryCostCompany.getPkValue()).compareTo( 0L) == 0) {
                    break;
                }

                // Daily bills on PC rebuild only the changed row; mobile views and other bills
                // rebuild the whole bill.
                if (isDailyBill && isPc) {
                    BudgetCommonUtil.buildBudgetAmountField(view,rowIndex);
                } else {
                    BudgetCommonUtil.buildBudgetAmountField(view);
                }
                break;
            case "expenseitem":
            case "std_project":
            case "happendate":
            case "std_entrycostcenter":
                // Clearing the cost center skips the rebuild.
                if ("std_entrycostcenter".equals(propName) && model.getValue(propName,rowIndex) == null){
                    break;
                }

                if (!isDailyBill && !isTripReimGrid(view)){
                    //差旅申请、差旅报销不走明细查询
                    break;
                }
                if (isPc) {
                    int rowindex = e.getChangeSet()[0].getRowIndex();
                    BudgetCommonUtil.buildBudgetAmountField(view,rowindex);
                } else {
                    BudgetCommonUtil.buildBudgetAmountField(view);
                }
                break;
            case "travelexpenseitem":
            case "travelcostdept":
            case "travelcostcompany":
                // Travel fields rebuild a row only on grid trip reimbursement forms, and only when
                // that row already has a travel expense item.
                if (!(isTripReimGrid(view) && model.getValue("travelexpenseitem",rowIndex) != null)){
                    break;
                }
                int rowindex = e.getChangeSet()[0].getRowIndex();
                BudgetCommonUtil.buildBudgetAmountField(view,rowindex);
                break;
            default:
                break;
        }
    }

    /**
     * The changed name is matched as a substring of the joined list (extension props, bizdate,
     * costdept, headexpenseitem, headproject), so "costdept" triggers a header rebuild, and so
     * would any name contained in one of these entries.
     */
    private void buildHeadBgLable(String propName,IFormView view) {
        String extBudgetProp = ErStdConfig.getBudgetPropExt();
        String splitStr = ",";
        StringBuilder props = new StringBuilder();
        props.append(extBudgetProp).append(splitStr).append("bizdate").append(splitStr)
                .append("costdept").append(splitStr).append("headexpenseitem").append(splitStr)
                .append("headproject");
        if (props.toString().contains(propName)){
            BudgetCommonUtil.buildBudgetAmountFieldByHead(view);
        }
    }


    /**
     * @description 刷新是否查询预算、显示位置
     */
    protected void refreshIsQueryBudget(){
        IFormView view = this.getView();
        IDataModel model = this.getModel();


        //获取公司id
        DynamicObject companyObj = (DynamicObject) model.getValue("company");
        Long company = companyObj == null ? null : (Long) companyObj.getPkValue();


        // A missing company or an id of 0 both fall back to the request's org.
        if (company == null || company.compareTo(0L) == 0) {
            company =  RequestContext.get().getOrgId();
        }


        String formId =  this.getView().getEntityId();
        //判断参数表是否开启预算查询按钮
        boolean isShowBudget = BudgetCommonUtil.isShowBudget(formId,company);

        String budgeMsgValue = (String)ErCommonUtils.getEMParameter(company,"budgeMsgControl");

        view.setVisible(isShowBudget, "viewbudget");
        if (!isShowBudget) {
            view.setVisible(Boolean.FALSE,new String[]{"viewbudget"});
            view.setVisible(Boolean.FALSE,new String[]{"budgetamount"});
            view.setVisible(Boolean.FALSE,new String[]{"budgetmsg"});
            view.setVisible(Boolean.FALSE,new String[]{"flex_budget"});
            view.setVisible(Boolean.FALSE,new String[]{"lab_budgetbalance"});
            view.setVisible(Boolean.FALSE,new String[]{"entrybudgetamount"});
            view.setVisible(Boolean.FALSE,new String[]{"entrybudgetmsg"});

        }else if(isShowBudget && "0".equals(budgeMsgValue)) {
            view.setVisible(Boolean.TRUE, new String[]{"budgetamount"});//单头预算金额
            view.setVisible(Boolean.TRUE, new String[]{"entrybudgetamount"});//entry预算金额
            view.setVisible(Boolean.FALSE, new String[]{"budgetmsg"});//单头预算提示
            view.setVisible(Boolean.FALSE, new String[]{"entrybudgetmsg"});//entry预算提示
        }else if (isShowBudget && "1".equals(budgeMsgValue)) {
            view.setVisible(Boolean.TRUE, new String[]{"budgetmsg"});//单头预算提示
            view.setVisible(Boolean.TRUE, new String[]{"entrybudgetmsg"});//entry预算提示
            view.setVisible(Boolean.FALSE, new String[]{"budgetamount"});//单头预算金额
            view.setVisible(Boolean.FALSE, new String[]{"entrybudgetamount"});//entry预算金额
        }

        view.setVisible(isShowBudget, new String[]{"flex_budget"});
        view.setVisible(isShowBudget, new String[]{"lab_budgetbalance"});
        //初始化预算查询参数
        BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(),isShowBudget);
        // The dirty state is saved and restored around the write, so storing "isquerybudget" alone
        // does not mark the bill as changed.
        boolean dataChange = model.getDataChanged();
        model.setValue("isquerybudget",isShowBudget);
        model.setDataChanged(dataChange);
    }

    /**
     * 判断是否差旅报销单
     */
    private boolean isTripReimGrid(IFormView view) {
        Map<Object,DynamicObject> formMetas = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number",
                new QFilter[] { new QFilter("parentid.number", "=","er_tripreimbill_grid" ) });
        Set<String> numbers = formMetas.values().stream()
                .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("number")))
                .map(dynamicObject -> dynamicObject.getString("number"))
                .collect(Collectors.toSet());
        numbers.add("er_tripreimbill_grid");
        return numbers.contains(view.getFormShowParameter().getFormId());
    }

    /**
     * @description 根据参数控制查询预算值显示方式
     */
    private void controlBudgeIsVisible(IFormView view, String budgeMsgValue){
        if(StringUtils.isEmpty(budgeMsgValue)){
            dynamicDisplay(view, "budgetamount", "budgetmsg", "entrybudgetmsg",Boolean.TRUE,Boolean.FALSE);
            return;
        }

        switch (budgeMsgValue){
            case "0":
                dynamicDisplay(view, "budgetamount", "budgetmsg", "entrybudgetmsg",Boolean.TRUE,Boolean.FALSE);
                break;
            case "1":
                view.setVisible(Boolean.TRUE, new String[]{"budgetmsg"});//单头预算提示
                dynamicDisplay(view, "entrybudgetmsg", "budgetamount", "entrybudgetamount",Boolean.FALSE,Boolean.TRUE);

        }

    }

    /**
     * An empty form id, or any form that is neither a trip reimbursement nor a trip request,
     * leaves the field untouched.
     */
    private void setBudgetMsgControl(String value){
        IDataModel model = this.getModel();
        String formId =  this.getView().getEntityId();
        if(StringUtils.isEmpty(formId)){
            return;
        }

        if (!ErEntityTypeUtils.isTripReimburseBill(formId) && !ErEntityTypeUtils.isTripReqBill(formId)){
            return;
        }
        model.setValue("budgetmsgcontrol",value);
    }

    private void dynamicDisplay(IFormView view, String budgetAmountField,String budgetMsgField,String entryBudgetMsgField,
                                Boolean visibleFlag,Boolean hiddenFlag) {
        // The first field is always shown and the other two are always hidden, whatever the two
        // flags say.
        view.setVisible(Boolean.TRUE, new String[]{budgetAmountField});
        view.setVisible(Boolean.FALSE, new String[]{budgetMsgField});
        view.setVisible(Boolean.FALSE, new String[]{entryBudgetMsgField});
        boolean isPc = (!(view instanceof IMobileView));
        // Only PC views of forms other than the grid trip reimbursement form, whose "tripentry" is
        // a card entry, get per-row changes: each row sets "cardentryflexpanelap4" to visibleFlag
        // and "budgetmsgcardentry" to hiddenFlag.
        if (!isTripReimGrid(view) && isPc){
            Object tripentry = view.getControl("tripentry");
            if (tripentry instanceof CardEntry) {
                CardEntry cardEntry = (CardEntry) tripentry;
                for (int i = 0; i < this.getModel().getEntryRowCount("tripentry"); i++) {
                    cardEntry.setChildVisible(visibleFlag, i, new String[]{"cardentryflexpanelap4"});
                    cardEntry.setChildVisible(hiddenFlag, i, new String[]{"budgetmsgcardentry"});
                }

            }
        }


    }

}
