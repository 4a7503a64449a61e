/*
 * Drives the cost-sharing rule grid on expense forms. It narrows the rule-row department lookup to
 * the row's bearing company and clears that department when the company changes. It keeps the rule
 * start and end dates in order and rebuilds rule rows for each month or year between them. Date
 * edits flow from propertyChanged to autoBuildEntry, which calls genRuleEntryByDate directly or,
 * when several rule rows exist, asks first and lets confirmCallBack run it. afterAddRow fills
 * empty bearing, cost center, project and period values on new rule rows, and isShareBill decides
 * whether rule rows are read at bill level or under the focused expense row.
 */
package kd.fi.er.formplugin.share;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.util.OrgUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 申请单|费用报销单|差旅报销单|分摊单分摊设置表单插件（基础）
 */
public class CommonShareRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Hooks the department lookup on rule rows so beforeF7Select can narrow it, and sets both the
     * standard-entry department field and the rule department field to hide frozen organizations;
     * a missing rule department control skips only the listener, not the frozen-org exclusion.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit control = (BasedataEdit) this.getControl("entrycostdept_orgrule");
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
        OrgUtils.excludeFreezeOrg(this.getControl("sdentrycostdept"));
        OrgUtils.excludeFreezeOrg(this.getControl("entrycostdept_orgrule"));
    }

    /**
     * 组织F7过滤（本级及下级、管理范围内的组织）
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {

        // Only the rule-row department lookup is narrowed; any other property reaching this method
        // is left as is.
        String propertyName = arg.getProperty().getName();
        if ("entrycostdept_orgrule".equals(propertyName)) {

            // Single selection is forced, so each rule row receives exactly one department.
            ListShowParameter formShowParameter = (ListShowParameter) arg.getFormShowParameter();
            formShowParameter.setMultiSelect(Boolean.FALSE);

            // The clicked row index selects the bearing company of that same rule row, so
            // different rows can be filtered by different companies.
            int currentRow = arg.getRow();
            //当前分摊行的费用承担公司
            DynamicObject costcomany = (DynamicObject) this.getModel().getValue("entrycostcompany_orgrule", currentRow);

            //过滤选择部门的范围是费用承担公司下的所有本级及下级部门
            if (costcomany != null){

                List<Long> useOrgList = new ArrayList<>();
                // The subordinate and admin-relation lookups take master ids, so the company's
                // masterid rather than its primary key is passed; the list holds exactly one id.
                List<Long> orgIds = Collections.singletonList(Long.valueOf(costcomany.get("masterid").toString()));

                // Checks whether the bearing company appears as a node in the structure view whose
                // tree type is "01"; only then are its subordinates collected.
                QFilter treeTypeFilter = new QFilter("view.treetype", "=", "01");
                QFilter orgFilter = new QFilter("org", "=", costcomany.getPkValue());
                QFilter[] filters = {treeTypeFilter, orgFilter};

                DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", "org", filters);
                if (null != orgInfo) {
                    //获取所有下级组织
                    List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("1"), orgIds, true);
                    // Subordinates come from the view with id 1; the admin-relation organizations
                    // below are added whether or not the company was found in the structure view.
                    useOrgList.addAll(allOrgList);
                }

                // 管理范围关系
                List<Long> relationOrgList = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
                // Both lists are merged without removing duplicates; an id present in both simply
                // appears twice in the in-filter, which does not change which rows match.
                useOrgList.addAll(relationOrgList);

                // If neither lookup returns anything, no filter is added and the lookup keeps its
                // default list; a null bearing company likewise adds no filter.
                if(useOrgList.size()>0){
                    QFilter qFilter = new QFilter("masterid", "in", useOrgList);
                    ListShowParameter cardF7Param = (ListShowParameter) arg.getFormShowParameter();
                    // The condition is appended to the existing list filters rather than replacing
                    // them.
                    cardF7Param.getListFilterParameter().getQFilters().add(qFilter);
                    cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Dispatches on the edited field but reads only the first entry of the change set, so when one
     * event carries several rows only the first row's new value and row index drive the reaction.
     * The two date cases return early on a null new value or an empty opposite date, and otherwise
     * end by rebuilding the rule rows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propNewValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel dataModel = this.getModel();
        switch (propName) {
            // On the apply project bill, a new cost center on expense row r is copied into every
            // rule row nested under r through the four-argument setValue (field, value, child row,
            // parent row); other bill types ignore this change.
            case "std_entrycostcenter":
                // 申请单
                // 费用信息 成本中心 发生改变 规则中的所有成本中心跟随改变
                if ("er_applyprojectbill".equals(this.getModel().getDataEntityType().toString())
                        && this.getModel().getEntryEntity("expenseentryentity").size() >= rowIndex) {
                    DynamicObject dynamicObject = this.getModel().getEntryEntity("expenseentryentity").get(rowIndex);
                    DynamicObjectCollection expenseentryentity_rule = dynamicObject.getDynamicObjectCollection("expenseentryentity_rule");
                    for (int index = 0; index < expenseentryentity_rule.size(); index++) {
                        this.getModel().setValue("std_entrycostcenter_crule", ErCommonUtils.getPk(propNewValue),
                                index, rowIndex);
                    }
                }
                break;
            // The department lookup is filtered by this company, so a department picked under the
            // previous company could fall outside the new one; clearing it forces a fresh choice.
            case "entrycostcompany_orgrule":
                // 清理承担部门字段数据
                dataModel.setValue("entrycostdept_orgrule", null, rowIndex);
                break;
            case "entrymonth_monthrule":
                // Snaps a chosen period date to the last day of its month, so rows generated on
                // day 1 or defaulted from the business date are stored as month ends.
                if (propNewValue != null) {
                    // 日期变动为当月最后一天
                    dataModel.setValue("entrymonth_monthrule", CommonServiceHelper.getLastDayOfMonthBy((Date) propNewValue),
                            rowIndex);
                }
                break;
            // A start date later than the end date moves the end date up to match. The write sits
            // inside beginInit/endInit so it does not re-enter this handler through the end-date
            // case, and updateView refreshes the field that the suppressed write left stale. After
            // this both dates are equal and one period is built.
            case "sharerule_startdate":
                if (propNewValue == null) {
                    return;
                }
                Date eDate = (Date) dataModel.getValue("sharerule_enddate");
                if (eDate == null) {
                    return;
                }
                if (((Date) propNewValue).after(eDate)) {
                    dataModel.beginInit();
                    dataModel.setValue("sharerule_enddate", propNewValue);
                    dataModel.endInit();
                    this.getView().updateView("sharerule_enddate");
                }
                autoBuildEntry();
                break;
            // Mirrors the start-date case: an end date earlier than the start drags the start date
            // back to it before rebuilding.
            case "sharerule_enddate":
                if (propNewValue == null) {
                    return;
                }
                Date sDate = (Date) dataModel.getValue("sharerule_startdate");
                if (sDate == null) {
                    return;
                }
                if (((Date) propNewValue).before(sDate)) {
                    dataModel.beginInit();
                    dataModel.setValue("sharerule_startdate", propNewValue);
                    dataModel.endInit();
                    this.getView().updateView("sharerule_startdate");
                }
                autoBuildEntry();
                break;
        }
    }

    /**
     * 根据开始结束月份，自动创建分摊信息分录
     */
    private void autoBuildEntry() {
        // ruleEntrys stays null when a bill outside isShareBill has no expense rows, which falls
        // into the direct rebuild below.
        DynamicObjectCollection ruleEntrys = null;
        IDataModel model = this.getModel();
        // 判断单据是否为分摊单
        if (isShareBill()) {
            ruleEntrys = model.getDataEntity(true)
                    .getDynamicObjectCollection("expenseentryentity_rule");
        } else {
            // Outside isShareBill, rule rows are nested under expense rows, so only the collection
            // of the currently focused expense row is counted.
            DynamicObjectCollection expenEntrys = model.getDataEntity(true)
                    .getDynamicObjectCollection("expenseentryentity");
            if (expenEntrys == null || expenEntrys.size() <= 0) {
                // 没有费用分录不需要Confirm提示
            } else {
                int expenEntryIndex = model.getEntryCurrentRowIndex("expenseentryentity");
                DynamicObject expenEntry = expenEntrys.get(expenEntryIndex);
                ruleEntrys = expenEntry.getDynamicObjectCollection("expenseentryentity_rule");
            }
        }
        // Zero or one existing rule rows are regenerated without asking; two or more go through
        // beforeConfirmRebuild, and the rebuild then happens only if the user answers Yes in
        // confirmCallBack.
        if (ruleEntrys == null || ruleEntrys.size() == 0) {
            genRuleEntryByDate();
        } else if (ruleEntrys.size() == 1) {
            this.genRuleEntryByDate();
        } else {
            beforeConfirmRebuild();
        }
    }

    /**
     * 确认是否根据日期重新生成分摊信息
     */
    private void beforeConfirmRebuild() {
        // The callback id "sharerule_date" is the key confirmCallBack checks, so both must change
        // together. This method returns before any answer, and the rebuild runs later in the
        // callback.
        this.getView().showConfirm(ResManager.loadKDString("是否根据分摊月份重新生成分摊信息表?", "CommonShareRulePlugin_0", "fi-er-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("sharerule_date"));
    }

    /**
     * 确定回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any other callback id or a No answer leaves the existing rule rows untouched.
        if ("sharerule_date".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            genRuleEntryByDate();
        }
    }

    /**
     * 根据日期重新生成分摊信息
     */
    private void genRuleEntryByDate() {
        // First removes the rule rows that are to be replaced, then adds one row per month, or per
        // year under the year rule, each with its period date. Both dates are required; if either
        // is empty nothing is deleted or created.
        IDataModel model = this.getModel();
        Date sDate = (Date) model.getValue("sharerule_startdate");
        Date eDate = (Date) model.getValue("sharerule_enddate");
        if (sDate == null || eDate == null) {
            return;
        }

        DynamicObject bill = model.getDataEntity(true);
        // isShareBill is true for every bill type except the apply project and cost estimate
        // bills; within that group the real share bill reads expense rows from the waiting entry,
        // and the others read them from the expense entry.
        if (isShareBill()) {
            // 读取"分摊方法"
            Object shareMethod = model.getValue("sharemethod");
            String entityProp;
            // 判断是否是分摊单
            if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
                entityProp = "expenseentryentity_wait";
            } else {
                entityProp = "expenseentryentity";
            }
            // 按照费用金额分摊的须有费用分录
            if (StringUtils.equals("amount", String.valueOf(shareMethod))) {
                // 差旅报销单的按费用金额分摊，不强制校验
                if (!ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    // With the amount method on any bill except the trip reimbursement bill, an
                    // empty expense entry stops the rebuild with a tip and leaves the existing
                    // rule rows as they are.
                    DynamicObjectCollection expenEntrys = bill
                            .getDynamicObjectCollection(entityProp);
                    if (expenEntrys == null || expenEntrys.size() < 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条费用明细。", "CommonShareRulePlugin_1", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                }
            }

            DynamicObjectCollection ruleEntrys = bill
                    .getDynamicObjectCollection("expenseentryentity_rule");
            // Rule rows are read at bill level here, and nothing is deleted when there are none.
            if (ruleEntrys != null && ruleEntrys.size() > 0) {
                // 按照费用金额分摊，只删除当前选中行的分摊信息
                if (StringUtils.equals("amount", String.valueOf(shareMethod))) {
                    if (!ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())){
                        // Only rule rows whose sharewaitid_comrule equals the primary key of the
                        // focused expense row are removed, so rows tied to other expense rows
                        // survive. Indexes are collected first and deleted in one call, so
                        // deletion cannot shift positions while the loop is still scanning.
                        int expenEntryIndex = model.getEntryCurrentRowIndex(entityProp);
                        DynamicObjectCollection expenEntrys = bill
                                .getDynamicObjectCollection(entityProp);
                        DynamicObject expenEntry = expenEntrys.get(expenEntryIndex);
                        Long entryId = (Long) expenEntry.getPkValue();
                        List<Integer> needDelIndexs = Lists.newArrayList();
                        for (int i = 0; i < ruleEntrys.size(); i++) {
                            DynamicObject ruleEntry = ruleEntrys.get(i);
                            Long waitId = ruleEntry.getLong("sharewaitid_comrule");
                            if (entryId.compareTo(waitId) == 0) {
                                needDelIndexs.add(i);
                            }
                        }
                        if (!needDelIndexs.isEmpty()) {
                            model.deleteEntryRows("expenseentryentity_rule",
                                    needDelIndexs.stream().mapToInt(i -> i).toArray());
                        }
                    } else {
                        // 差旅报销单的按费用金额分摊，删除所有分摊信息
                        model.deleteEntryData("expenseentryentity_rule");
                    }
                } else {
                    // 其他分摊方法 删除所有分摊信息
                    model.deleteEntryData("expenseentryentity_rule");
                }
            }
        } else {
            // For apply project and cost estimate bills, rule rows belong to the focused expense
            // row; with no expense rows nothing is deleted, but new rows are still created below.
            DynamicObjectCollection expenEntrys = bill
                    .getDynamicObjectCollection("expenseentryentity");
            if (expenEntrys == null || expenEntrys.size() <= 0) {
                // 没有费用分录不需要删除分摊信息
            } else {
                int expenEntryIndex = model.getEntryCurrentRowIndex("expenseentryentity");
                DynamicObject expenEntry = expenEntrys.get(expenEntryIndex);
                DynamicObjectCollection ruleEntrys = expenEntry
                        .getDynamicObjectCollection("expenseentryentity_rule");
                if (ruleEntrys != null && ruleEntrys.size() > 0) {
                    model.deleteEntryData("expenseentryentity_rule");
                }
            }
        }
        // The loop starts on the first day of the start month, keeping the start date's time of
        // day.
        Calendar min = Calendar.getInstance();
        min.setTime(sDate);
        min.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), 1);

        Calendar max = Calendar.getInstance();
        max.setTime(eDate);
        // The bound is day 2 of the end month, so day 1 of that month is still strictly before it
        // whatever the times of day, while day 1 of the following month is not. Example: start in
        // mid-March and end in mid-May gives rows for March 1, April 1 and May 1; June 1 is not
        // before May 2, so three rows.
        max.set(max.get(Calendar.YEAR), max.get(Calendar.MONTH), 2);

        Object shareRule = this.getModel().getValue("sharerule");
        int indexType = Calendar.MONTH;
        // Any rule other than yearrule, including a null one, steps by month. Under the year rule
        // the step becomes one year and the bound moves to the start month in the end year.
        // Example: start in March of year N and end in January of year N+2 gives rows for March of
        // N, N+1 and N+2, three rows.
        if (StringUtils.equals("yearrule", String.valueOf(shareRule))) {
            indexType = Calendar.YEAR;
            max.set(max.get(Calendar.YEAR), min.get(Calendar.MONTH), 2);
        }

        Calendar curr = min;
        while (curr.before(max)) {
            // Each new row's period is written after the row is created, replacing any default it
            // got on creation; the month-rule change case then moves it to month end.
            int index = model.createNewEntryRow("expenseentryentity_rule");
            model.setValue("entrymonth_monthrule", curr.getTime(), index);
            curr.add(indexType, 1);
        }
    }

    /**
     * 新增分摊信息时默认带出承担公司、部门、成本中心、项目及分摊日期
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only additions to the rule entry are handled; rows added to other entries pass through
        // untouched.
        String entryName = e.getEntryProp().getName();
        if ("expenseentryentity_rule".equalsIgnoreCase(entryName)) {
            final IDataModel model = this.getModel();
            // 分摊规则
            Object shareRule = model.getValue("sharerule");
            // Bearing defaults apply only under the org, month and year rules, and the date
            // defaults further down apply only under the month and year rules; any other rule
            // value leaves the new rows as they are.
            if (StringUtils.equals("orgrule", String.valueOf(shareRule))
                    || StringUtils.equals("monthrule", String.valueOf(shareRule))
                    || StringUtils.equals("yearrule", String.valueOf(shareRule))) {
                // 默认费用承担信息
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                // The header bearing company and department keys are the starting defaults for
                // every new row in this event.
                Object costcompanyId = ((DynamicObject) model.getValue("costcompany")).getPkValue();
                Object costdeptId = ((DynamicObject) model.getValue("costdept")).getPkValue();
                String entityType = model.getDataEntityType().toString();
                DynamicObject entrycostcenter = null;
                DynamicObject project = null;
                // Cost center and project come from the first row of the entry each bill type
                // uses. The apply project bill sets no project and prefers the first selected
                // expense row, falling back to the first expense row. Unlisted bill types get
                // neither value, so an empty cost center stays null.
                switch (entityType) {
                    case "er_publicreimbursebill":
                    case "er_dailyreimbursebill":
                        // 报销单的成本中心
                        entrycostcenter = (DynamicObject) model.getValue("std_entrycostcenter", 0);
                        project = (DynamicObject) model.getValue("std_project", 0);
                        break;
                    case "er_tripreimbursebill":
                        entrycostcenter = (DynamicObject) model.getValue("travelcostcenter", 0);
                        project = (DynamicObject) model.getValue("std_project", 0);
                        break;
                    case "er_expensesharebill":
                        entrycostcenter = (DynamicObject) model.getValue("std_entrycostcenter_wait", 0);
                        project = (DynamicObject) model.getValue("std_project_wait", 0);
                        break;
                    case "er_applyprojectbill":
                        // 判断是否选中一条记录
                        EntryGrid expenseEntryGrid = (EntryGrid) this.getControl("expenseentryentity");
                        int[] selectRows = expenseEntryGrid.getSelectRows();
                        // 申请单选中费用行的成本中心
                        if (selectRows.length > 0) {
                            entrycostcenter = (DynamicObject) this.getModel()
                                    .getValue("std_entrycostcenter", selectRows[0]);
                        }
                        if (entrycostcenter == null && model.getEntryEntity("expenseentryentity").size() > 0) {
                            DynamicObject expenseentryentity = model.getEntryEntity("expenseentryentity").get(0);
                            entrycostcenter = expenseentryentity.getDynamicObject("std_entrycostcenter");
                        }
                        break;
                }

                Object entrycostcenterId = null;
                if (entrycostcenter != null) {
                    entrycostcenterId = entrycostcenter.getPkValue();
                }

                for (RowDataEntity rowData : rowDataEntities) {
                    int index = rowData.getRowIndex();
                    // 获取成本中心
                    Object std_entrycostcenter_crule = rowData.getDataEntity().get("std_entrycostcenter_crule");
                    // Values already on the new row are kept; only empty fields receive the
                    // defaults.
                    if (std_entrycostcenter_crule == null) {
                        model.setValue("std_entrycostcenter_crule", entrycostcenterId, index);
                    }
                    Object std_project_waitrule = rowData.getDataEntity().get("std_project_comrule");
                    // 获取项目
                    if ( std_project_waitrule == null && project != null) {
                        model.setValue("std_project_comrule", project, index);
                    }
                    // 当分摊方法为按费用金额分摊时,将承担成本中心默认为费用分录中的默认承担信息
                    if (StringUtils.equals("amount", model.getValue("sharemethod").toString())) {
                        // With the amount method, the cost center is overwritten unconditionally
                        // from the current expense row, and company, department and project are
                        // replaced too when that row holds them, so rule rows follow the expense
                        // line being shared. Here the cost center is passed as the object rather
                        // than its key.
                        int entryIndex = 0;
                        DynamicObject expenEntry = null;
                        // 根据单据类型取当前费用分录的承担信息
                        switch (entityType) {
                            case "er_publicreimbursebill":
                            case "er_dailyreimbursebill":
                                entryIndex = model.getEntryCurrentRowIndex("expenseentryentity");
                                expenEntry = model.getEntryEntity("expenseentryentity").get(entryIndex);
                                if (expenEntry.getDynamicObject("entrycostcompany") != null) {
                                    costcompanyId = expenEntry.getDynamicObject("entrycostcompany").getPkValue();
                                }
                                if (expenEntry.getDynamicObject("entrycostdept") != null) {
                                    costdeptId = expenEntry.getDynamicObject("entrycostdept").getPkValue();
                                }
                                entrycostcenterId = expenEntry.getDynamicObject("std_entrycostcenter");
                                project = expenEntry.getDynamicObject("std_project");
                                break;
                            case "er_tripreimbursebill":
                                // entryIndex is never updated in this case, so the trip
                                // reimbursement bill always reads its cost center from the first
                                // row of entryentity.
                                expenEntry = model.getEntryEntity("entryentity").get(entryIndex);
                                entrycostcenterId = expenEntry.getDynamicObject("travelcostcenter");
                                break;
                            case "er_expensesharebill":
                                entryIndex = model.getEntryCurrentRowIndex("expenseentryentity_wait");
                                expenEntry = model.getEntryEntity("expenseentryentity_wait").get(entryIndex);
                                if (expenEntry.getDynamicObject("entrycostcompany_wait") != null) {
                                    costcompanyId = expenEntry.getDynamicObject("entrycostcompany_wait").getPkValue();
                                }
                                if (expenEntry.getDynamicObject("entrycostdept_wait") != null) {
                                    costdeptId = expenEntry.getDynamicObject("entrycostdept_wait").getPkValue();
                                }
                                entrycostcenterId = expenEntry.getDynamicObject("std_entrycostcenter_wait");
                                project = expenEntry.getDynamicObject("std_project_wait");
                                break;
                        }
                        // For bill types outside this switch, the cost center found earlier is
                        // written again, overriding whatever the row held.
                        model.setValue("std_entrycostcenter_crule", entrycostcenterId, index);
                        if (project != null) {
                            model.setValue("std_project_comrule", project, index);
                        }
                    }
                    // 获取承担公司
                    Object costcompany_rule = rowData.getDataEntity().get("entrycostcompany_orgrule");
                    // The company and department, possibly replaced by the expense row's values
                    // above, fill only empty fields; a replaced value also carries over to later
                    // rows in the same event.
                    if (costcompany_rule == null) {
                        model.setValue("entrycostcompany_orgrule", costcompanyId, index);
                    }
                    // 获取部门
                    Object costdept_rule = rowData.getDataEntity().get("entrycostdept_orgrule");
                    if (costdept_rule == null) {
                        model.setValue("entrycostdept_orgrule", costdeptId, index);
                    }
                }
            }
            // The first rule row takes the business date, and each later empty row takes the
            // previous row's date plus one month, even under the year rule; a row whose previous
            // date is empty stays empty.
            if (StringUtils.equals("monthrule", String.valueOf(shareRule))
                    || StringUtils.equals("yearrule", String.valueOf(shareRule))) {
                // 默认公摊日期为上一次公摊日期的下个月月份
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity rowData : rowDataEntities) {
                    int index = rowData.getRowIndex();
                    Date curDate = (Date) model.getValue("entrymonth_monthrule", index);
                    if (curDate == null) {
                        if (index == 0) {
                            model.setValue("entrymonth_monthrule", model.getValue("bizdate"), index);
                        }
                        if (index > 0) {
                            Date preDate = (Date) model.getValue("entrymonth_monthrule", index - 1);
                            if (preDate != null) {
                                // Calendar clamps the day, so a date on the 31st plus one month
                                // lands on the last day of a shorter month; the month-rule change
                                // case then moves it to month end in any case.
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(preDate);
                                // 月份增加
                                cal.add(Calendar.MONTH, 1);
                                model.setValue("entrymonth_monthrule", cal.getTime(), index);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 是否是分摊单
     */
    protected boolean isShareBill() {
        // Compares the type name of the loaded data entity, not the form entity id used elsewhere
        // in this class.
        DynamicObject bill = this.getModel().getDataEntity(true);
        String billType = bill.getDynamicObjectType().getName();

        // 判断单据是否为申请单
        if (ErEntityTypeUtils.isApplyProjectBill(billType)) {
            return false;
        }
        // 判断单据是否为费用预提单
        if (ErEntityTypeUtils.isCostEstimateBill(billType)){
            return false;
        }
        // Every other bill type counts as a share bill here, including reimbursement bills, so
        // callers read their rule rows at bill level.
        return true;
    }
}
