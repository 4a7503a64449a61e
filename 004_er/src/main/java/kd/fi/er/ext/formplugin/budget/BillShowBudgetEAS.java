/*
 * Shows an available-budget amount, queried through the integration service, in the "budgetamount"
 * field of entry rows, and opens a modal budget-balance form from a toolbar item. beforeBindData
 * decides whether querying is enabled for this bill and stores that flag in the page cache, which
 * every later handler reads. Row clicks on PC, changes of expense item or project, and mobile
 * child-page binding all go through buildBudgetAmountField. That method writes a "..." placeholder
 * and registers a client callback named "budgetamount:<row>". When that callback comes back,
 * budgetCallBack builds the budget request for that row, runs the query and writes either the
 * formatted amount or "无预算控制" into the same row.
 */
package kd.fi.er.ext.formplugin.budget;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;

public class BillShowBudgetEAS extends AbstractBillPlugIn implements RowClickEventListener {
    private static final Log logger = LogFactory.getLog(BillShowBudgetEAS.class);
    private static final String BAR_VIEW_EAS_BUDGET = "bar_vieweasbudget";     //显示EAS可用预算
    private static final String ER_SHOW_EAS_BUDGET = "er_showeasbudget";     //显示EAS可用预算
    /**
     * Serves as the prefix of client-callback names; with the colon removed it is also the field
     * key, so row 3 gets callback "budgetamount:3" and field "budgetamount".
     */
    private static final String BUDGETAMOUNT = "budgetamount:";

    @Override
    public void registerListener(EventObject e) {
        // Row-click lookups are wired only on these two entry grids, and each is null-checked
        // because a given bill form may lack either grid.
        super.registerListener(e);
        //行点击事件显示预算
        EntryGrid tripEntry = this.getView().getControl("tripentry");
        if (tripEntry != null) {
            tripEntry.addRowClickListener(this);
        }
        EntryGrid expenseEntry = this.getView().getControl("expenseentryentity");
        if (expenseEntry != null) {
            expenseEntry.addRowClickListener(this);
        }
        // Clicks on items of this bar reach itemClick, which opens the budget form for
        // BAR_VIEW_EAS_BUDGET.
        this.addItemClickListeners("bar_reim");  //报销事项
    }

    /**
     * 加载数据之前
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding so the page-cache query flag exists before afterBindData, row clicks
        // or property changes read it.
        setVisible();
    }

    /**
     * 设置 是否可见
     */
    private void setVisible() {
        // The view-budget button is shown whatever the query setting is.
        this.getView().setVisible(Boolean.TRUE, new String[]{BillShowBudgetEAS.BAR_VIEW_EAS_BUDGET});//是否允许查看预算
        //行程费用申请单 根据 费用类型是否 控制单据上的业务项目+单据头费用承担是否可见
        BudgetCommonUtil.setIsTripReqShowExpenseitemFlag(this.getPageCache(), true);
        // The setting arrives as a string; anything but "true" (case-insensitive), including null,
        // takes the else branch and hides the amount column.
        if (Boolean.parseBoolean(IscHelper.getISCSettingValue("is_query_eas_budget_now"))) {//立即查可用预算
            this.getView().setVisible(Boolean.TRUE, new String[]{BillShowBudgetEAS.BUDGETAMOUNT.replace(":", "")});//列表单据体,列表,表头,侧边栏-列表表头预算金额显示
            BudgetCommonUtil.setIsQueryEASBudgetFlag(this.getPageCache(), true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{BillShowBudgetEAS.BUDGETAMOUNT.replace(":", "")});//列表单据体,列表,表头,侧边栏-列表表头预算金额显示
            BudgetCommonUtil.setIsQueryEASBudgetFlag(this.getPageCache(), false);
        }
        // Runs after the setting so an excluded company can switch querying off; it never switches
        // it back on.
        this.inEASBgExcludeOrgs();  //判断 申请单主体是否在 指定排除之列
    }

    /**
     * 判断 申请单主体是否在 指定排除之列
     */
    private void inEASBgExcludeOrgs() {
        Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
        // A null set means no company is excluded.
        Set<Long> easBgExcludeOrg = BudgetCommonUtil.getEASBgExcludeOrg();  // eas预算排除
        if (easBgExcludeOrg != null && easBgExcludeOrg.contains(company)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BUDGETAMOUNT.replace(":", "")});//列表单据体,列表,表头,侧边栏-列表表头预算金额显示
            BudgetCommonUtil.setIsQueryEASBudgetFlag(this.getPageCache(), false);
        }
    }

    /**
     * 加载数据之后
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.mobSecondPageBindData();   //移动二开页面绑定
    }

    /**
     * 移动二开页面绑定
     */
    private void mobSecondPageBindData() {
        Boolean isQueryEASBudgetFlag = BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache());
        if (!isQueryEASBudgetFlag) { //未开启EAS预算查询
            return;
        }
        // The bound-data query is done only on mobile, and only when this view is a child page
        // whose parent model has a non-null "formid".
        boolean isMob = (this.getView() instanceof IMobileView);   // 移动端
        if (!isMob) {
            return;
        }
        if (this.getView().getParentView() == null || this.getView().getParentView().getModel() == null) {
            return;
        }
        IDataModel parentModel = this.getView().getParentView().getModel();
        if (parentModel.getProperty("formid") == null || parentModel.getValue("formid") == null) {
            return;
        }
        // Only row 0 is queried here.
        this.buildBudgetAmountField(BUDGETAMOUNT, 0);//列表单据体,列表,表头,侧边栏-列表表头预算金额显示

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // The tip is checked before the item key, so any item click from the registered bar shows
        // it and stops while isQueryShareBg is true.
        String msg = this.showShareBgTipMsg();
        if (msg != null) { //提示事前分摊
            this.getView().showTipNotification(msg);
            return;
        }
        if (BAR_VIEW_EAS_BUDGET.equals(key)) { // 显示预算
            this.showEASBg();
        }
    }

    /**
     * 是否事前分摊单据
     */
    private boolean getIsBeforeShareValue(DynamicObject dynamicObject) {
        // A missing "isbeforeshare" property counts the same as a true value.
        return dynamicObject.getDynamicObjectType().getProperties().get("isbeforeshare") == null || dynamicObject.getBoolean("isbeforeshare");
    }

    /**
     * 获取单据状态
     */
    private boolean getBillStatusValue(DynamicObject dynamicObject) {
        // A missing "billstatus" property counts the same as status "A".
        return dynamicObject.getDynamicObjectType().getProperties().get("billstatus") == null || dynamicObject.getString("billstatus").equals("A");
    }

    /**
     * 事前分摊-是否需要获取预算
     */
    private Boolean isQueryShareBg() {
        DynamicObject currentDO = this.getModel().getDataEntity();
        // If either check is true the bill is not treated as needing the tip; e.g. a status "A"
        // bill returns false here.
        if (this.getIsBeforeShareValue(currentDO) || this.getBillStatusValue(currentDO)) { // 事前分摊单据或暂存状态
            return false;
        }

        IFormView parentView = this.getView().getParentView();
        // A parent view, when present, must also pass both checks.
        if (parentView != null) { //存在上级 (比如 申请单 引用 差旅申请单)
            DynamicObject parentDO = parentView.getModel().getDataEntity();
            if (this.getIsBeforeShareValue(parentDO) || this.getBillStatusValue(parentDO)) {
                return false;
            }
        }

        IPageCache pageCache = this.getPageCache();
        // The share-number lookup runs at most once per page; its outcome is cached as a Boolean
        // and returned on later calls.
        Object isQueryEASBgByShare = BudgetCommonUtil.getIsQueryEASBgByShare(pageCache);
        if (isQueryEASBgByShare == null) {
            if (IscHelper.getEasShareBgIscNumber(currentDO) == null) {
                BudgetCommonUtil.setIsQueryEASBgByShare(pageCache, false);
                return false;
            }
            BudgetCommonUtil.setIsQueryEASBgByShare(pageCache, true);
            return true;
        } else {
            return (Boolean) isQueryEASBgByShare;
        }
    }

    /**
     * 事前分摊单据提示
     */
    private String showShareBgTipMsg() {
        if (this.isQueryShareBg()) {
            return ResManager.loadKDString("事前分摊仅提交后可查看预算。", "BillShowBudgetEAS_3", "fi-er-ext");
        }
        return null;
    }

    /**
     * 显示EAS预算
     */
    private void showEASBg() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(ER_SHOW_EAS_BUDGET);
        formShowParameter.setCaption(ResManager.loadKDString("预算余额查询", "BillShowBudgetEAS_0", "fi-er-ext"));
        // Ties the modal form to this page as its parent.
        formShowParameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * 单据界面，行点击
     * 1、报销事项
     * 2、员工费用
     *
     */
    @Override
    public void entryRowClick(RowClickEvent event) {
        Boolean isQueryEASBudgetFlag = BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache());
        if (!isQueryEASBudgetFlag) { //未开启EAS预算查询
            return;
        }
        boolean isMob = (this.getView() instanceof IMobileView);   // 移动端
        if (isMob) {
            return;
        }
        EntryGrid source = (EntryGrid) event.getSource();
        String key = source.getKey();
        int rowIndex = event.getRow();
        // A negative row from the event is clamped to 0, the first row.
        rowIndex = rowIndex < 0 ? 0 : rowIndex;
        switch (key) {
            // 报销事项、员工费用
            case "tripentry":
            case "expenseentryentity":
                DynamicObjectCollection rowEntrys = this.getModel().getEntryEntity(key);
                if (rowEntrys == null || rowEntrys.isEmpty()) { // 无数据
                    return;
                }
                DynamicObject rowEntry = rowEntrys.get(rowIndex);
                // Each empty-item check applies only when the row type has that property, so trip
                // rows test tripexpenseitem and expense rows test expenseitem.
                if (rowEntry.getDynamicObjectType().getProperties().get("expenseitem") != null && rowEntry.get("expenseitem") == null) {  //费用类型为空
                    return;
                }
                if (rowEntry.getDynamicObjectType().getProperties().get("tripexpenseitem") != null && rowEntry.get("tripexpenseitem") == null) {  //费用类型为空
                    return;
                }

                // The share check comes last, after the cheaper row checks.
                if (this.isQueryShareBg()) {  // 事前分摊单据
                    return;
                }
                this.buildBudgetAmountField(BUDGETAMOUNT, rowIndex);//列表单据体,列表,表头,侧边栏-列表表头预算金额显示
                break;
        }
    }

    /**
     * property 改变
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Boolean isQueryEASBudgetFlag = BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache());
        if (!isQueryEASBudgetFlag) { //未开启EAS预算查询
            return;
        }
        if (this.isQueryShareBg()) {  // 事前分摊单据
            return;
        }
        // The parent handler runs only after both early returns pass, so nothing reaches it while
        // querying is off or the share case applies.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();  //属性的名称
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is looked at, and a cleared value (null) triggers
        // nothing.
        Object propValue = valueSet[0].getNewValue();
        if (propValue == null) {
            return;
        }
        boolean notQueryBgFlag = true;
        if ("expenseitem".equalsIgnoreCase(propName) || "std_project".equalsIgnoreCase(propName)
                || "tripexpenseitem".equalsIgnoreCase(propName)) {  //费用类型或项目变化时查询预算
            notQueryBgFlag = false;
        }
        if (notQueryBgFlag) {
            return;
        }
        IFormView view = getView();
        boolean isPc = !(view instanceof IMobileView);   // PC端
        IDataModel model = this.getModel();
        boolean isDailyBill = false;
        // The bill counts as a daily bill when its expenseitem field belongs to the
        // expenseentryentity entry.
        if (model.getProperty("expenseitem") != null && "expenseentryentity".equalsIgnoreCase(model.getProperty("expenseitem").getParent().getName())) {
            isDailyBill = true;
        }
        // On PC only the trip entry edit form or a daily bill continues; mobile views always
        // continue.
        if (isPc && !"er_tripentryedit".equalsIgnoreCase(view.getEntityId())  && !isDailyBill) {
            return;
        }
        int rowIndex = valueSet[0].getRowIndex();
        rowIndex = rowIndex < 0 ? 0 : rowIndex;
        this.buildBudgetAmountField(BUDGETAMOUNT, rowIndex);//列表单据体,列表,表头,侧边栏-列表表头预算金额显示

    }

    /**
     * 显示预算金额
     */
    private void buildBudgetAmountField(String key, int rowIndex) {
        // The query is deferred to a client round-trip so the "..." placeholder can render first;
        // e.g. row 2 registers "budgetamount:2".
        this.getView().addClientCallBack(key.concat(String.valueOf(rowIndex)));
        this.getModel().setValue("budgetamount", "...", rowIndex);
    }


    /**
     * 前端回调触发
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        /**
         * 预算金额
         *      调用预算 budgetamount:
         */
        this.budgetCallBack(e);
    }

    /**
     * 根据不同的单据，封装预算对象，查询EAS预算信息
     *
     * @param event 预算回调事件
     */
    private void budgetCallBack(ClientCallBackEvent event) {
        int rowIndex = -1;
        DynamicObject bgDO = null;
        String name = event.getName();
        // Callbacks whose names lack the prefix are ignored; "budgetamount:2" parses to row 2.
        if (name.startsWith(BillShowBudgetEAS.BUDGETAMOUNT)) {
            rowIndex = Integer.parseInt(name.replace(BUDGETAMOUNT, ""));
            bgDO = BudgetCommonUtil.genBgDynamicObject(this.getView(), rowIndex);
            // With no budget object the row keeps its "..." placeholder.
            if (bgDO == null) {
                return;
            }
        } else {
            return;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String iscNumber = IscHelper.getEasBgIscNumber(bgDO);
        // Computed before the query so a KDBizException can show the share tip instead of the
        // generic message.
        String notification = this.showShareBgTipMsg();
        Object bgJson = null;
        try {
            String flowNumber = IscHelper.getISCSettingValue("eas_query_bg_flownum");
            // A configured flow number routes the query through execBudgetService; otherwise it
            // goes to doEASFacade, using the same method name and bill JSON.
            if (StringUtils.isNotBlank(flowNumber)) {
                bgJson = IscHelper.execBudgetService(flowNumber,"queryEASBillBudget",IscHelper.buildTargetBillJson(bgDO, iscNumber));
            } else {
                bgJson = IscHelper.doEASFacade("queryEASBillBudget", IscHelper.buildTargetBillJson(bgDO, iscNumber));
            }
        } catch (KDBizException kdExcepetion) {
            logger.info("EAS集成,查询预算失败,集成平台转换单据数据出错 或者 集成云设置-连接配置编码不存在:" + kdExcepetion.getMessage());
            view.showErrorNotification(notification != null ? notification :
                    ResManager.loadKDString("查询预算:【集成平台转换单据数据出错】或者【集成云设置-连接配置编码不存在】,请联系管理员!"
                            , "BillShowBudgetEAS_1", "fi-er-ext"));
            return;
        } catch (Exception e) {
            logger.error("EAS集成,查询预算失败,请联系管理员!详细信息:", e);
            // Any other failure shows the localized prefix followed by a description taken from
            // the stack trace.
            String detail = ErExceptionServiceHelper.getStackTrace(e);
            view.showErrorNotification(String.format("%1$s%2$s",
                    ResManager.loadKDString("查询预算失败,请联系管理员!详细信息:"
                            , "BillShowBudgetEAS_2", "fi-er-ext")
                    , IscHelper.getExceptionDescription(detail)));
            return;
        }
        // An empty response raises an error notification and leaves the placeholder in the row.
        if (bgJson == null || String.valueOf(bgJson).isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("没有查询到相应的预算，请联系管理员检查相应数据集成方案。"
                    , "BillShowBudgetEAS_4", "fi-er-ext"));
            return;
        }
        Map<String, Object> bgJsonMap = (Map<String, Object>) SerializationUtils.fromJsonString(String.valueOf(bgJson), Map.class);
        // An empty map, a missing or empty "budgetdata" list, an empty first element or a missing
        // amount each write "无预算控制".
        if (bgJsonMap == null || bgJsonMap.size() < 1) { //查询不到
            model.setValue("budgetamount", "无预算控制", rowIndex);
            return;
        }
        if (bgJsonMap.get("budgetdata") == null) {
            model.setValue("budgetamount", "无预算控制", rowIndex);
            return;
        }
        List<Map<String, Object>> bgList = (List<Map<String, Object>>) bgJsonMap.get("budgetdata");
        if (bgList == null || bgList.isEmpty()) {
            model.setValue("budgetamount", "无预算控制", rowIndex);
            return;
        }
        // Only the first budget entry is used.
        Map<String, Object> bgMap = bgList.get(0);
        if (bgMap == null || bgMap.size() < 1) {
            model.setValue("budgetamount", "无预算控制", rowIndex);
            return;
        }
        // When success is false the method returns without writing, so "..." stays.
        if (!(Boolean) bgMap.get("success")) { //查询不到
            return;
        }
        Object bgAmount = bgMap.get("budgetamount");
        if (bgAmount == null) {
            model.setValue("budgetamount", "无预算控制", rowIndex);
            return;
        }
        String currencySign = "";
        // CNY gets the "￥" sign and any other currency shows its name; e.g. CNY with amount 1200.5
        // writes "￥ 1200.5".
        if ("CNY".equalsIgnoreCase(String.valueOf(bgMap.get("currencyNumber")))) {
            currencySign = "￥";
        } else {
            currencySign = String.valueOf(bgMap.get("currencyName"));
        }
        model.setValue("budgetamount", currencySign + " " + bgAmount, rowIndex);
        logger.info("BillShowBudgetEAS>>>" + bgMap.toString());
    }

}
