/*
 * Drives the popup form that adds or edits one row of a parent travel bill's "tripentry" grid, for
 * both trip-request and trip-reimbursement parents. afterCreateNewData copies header values from
 * the parent model. It then either loads the chosen parent row or defaults a new row from the
 * header and the last existing trip. afterBindData sets which controls are visible, required or
 * editable, and propertyChanged keeps amounts, days, trip area and cost company consistent while
 * the user edits. The OK click validates the row, may ask for confirmation, and then clickOk
 * writes the values back into the parent row, returns a result map and closes the popup. The row
 * index lives in the page cache under TRIP_ENTRY_ROW_INDEX, where -1 means a new row; it must be
 * cached before click, validateTripDate, clickOk or setTripDateControl parse it.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.SettlementTypeEnum;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.TripBeforeCostCenterF7SelectListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 出差单新增/编辑行程插件
 *
 */
public class TripEntryEdit extends AbstractFormPlugin {
    /**
     * Used only by the cost-department branch of propertyChanged to log the show type and the
     * budget flag.
     */
    private static final Log log = LogFactory.getLog(TripEntryEdit.class);
    /**
     * Key used both as a custom parameter from the opener and as the page-cache entry; the value
     * is a row index into the parent's tripentry, or -1 when a new row is being added.
     */
    private static final String TRIP_ENTRY_ROW_INDEX = "tripEntryRowIndex";
    /**
     * Key of the confirm button; registerListener subscribes to it and click dispatches on it.
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);

        //同行人
        MulBasedataEdit travelersF7 = this.getControl("travelers");
        // Both the multi-select and the single-select traveler pickers get the same filter
        // listener, so their candidate lists follow the same company parameters.
        getF7FilterInfo(travelersF7);

        //同行人2
        BasedataEdit travelerF7 = this.getControl("traveler");
        getF7FilterInfo(travelerF7);


        // 费用项目、承担部门、承担公司、成本中心F7过滤
        if (this.getView().getParentView() != null && this.getView().getParentView().getModel() != null) {
            IDataModel model = this.getModel();
            IDataModel parentModel = this.getView().getParentView().getModel();
            String number = parentModel.getDataEntityType().getName();
            // For a trip-request parent whose row is marked as a loan, the expense item filter is
            // built as for "er_loanbill" instead of the parent's own entity name; "entrycostdept"
            // tells the listener which field holds the cost department.
            if (ErEntityTypeUtils.isTripReqBill(number) && (Boolean) model.getValue("isloan")) {
                number = "er_loanbill";
            }
            BasedataEdit tripExpenseItemF7 = this.getControl("tripexpenseitem");
            tripExpenseItemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));

            // The cost company listener is built from the department and company values present
            // when this call runs, so later edits to entrycostdept are not seen by that listener.
            costDeptF7Filter();
            costCompanyF7Filter();
            costCenterF7Filter();
        }

    }


    private void costCenterF7Filter() {

        TripBeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new TripBeforeCostCenterF7SelectListener(this.getView());
        BasedataEdit entryCostCenterF7 = this.getControl("std_entrycostcenter");
        if (entryCostCenterF7 != null)
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);

    }

    protected void costDeptF7Filter() {
        BasedataEdit entrycostDeptF7 = this.getControl("entrycostdept");
        if (entrycostDeptF7 != null) {
            // The department listener receives the parent's model, not this popup's, so its
            // filtering is driven by the bill header rather than the row being edited.
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getView().getParentView().getModel());
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    protected void costCompanyF7Filter() {
        BasedataEdit costCompanyF7 = this.getControl("entrycostcompany");
        Object costDept = this.getModel().getValue("entrycostdept");
        Object company = this.getModel().getValue("company");
        // Without the control or a cost department no listener is attached at all; a null company
        // is still passed on through getPk.
        if (costCompanyF7 == null || costDept == null)
            return;

        BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
        costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
    }

    /**
     * Adds a listener that builds the traveler list filter each time the picker opens, so it
     * always reflects the parent's current company, org and write-off rows rather than their state
     * at registration.
     */
    public void getF7FilterInfo(BasedataEdit travelerF7) {
        travelerF7.addBeforeF7SelectListener(listener -> {
            ListShowParameter list = (ListShowParameter) listener.getFormShowParameter();
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            // Opened without a parent, or with no company on the parent, the picker opens with no
            // filter added here.
            if (parentView != null) {
                IDataModel parentModel = parentView.getModel();
                DynamicObject org = (DynamicObject) parentModel.getValue("company");
                if (org != null) {
                    boolean travelersrelationtripreq = SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(org), "travelersrelationtripreq");

                    // 同行人是否关联出差申请
                    if (travelersrelationtripreq && this.getView().getParentView() != null &&
                            this.getView().getParentView().getModel().getProperty("writeoffapply") != null
                            && this.getView().getParentView().getModel().getEntryEntity("writeoffapply").size() > 0) {
                        DynamicObjectCollection writeoffapply = this.getView().getParentView().getModel().getEntryEntity("writeoffapply");
                        // Gathering the ids into a set removes people listed on more than one
                        // linked request; the ids are then added as an "in" filter on the list's
                        // QFilter collection.
                        Set<Object> longSet = new HashSet<>();
                        for (DynamicObject item : writeoffapply) {
                            DynamicObjectCollection applytravelers = item.getDynamicObjectCollection("applytravelers");
                            for (DynamicObject apply : applytravelers) {
                                longSet.add(apply.getDynamicObject("fbasedataid").getPkValue());
                            }
                        }
                        list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", longSet));

                    }

                    // 同行人范围：1-本公司，2-根组织，其他-本部门
                    int multravelersrange = SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(org));
                    switch (multravelersrange) {
                        case 1:
                            List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(ErCommonUtils.getPk(org)),true);
                            list.getListFilterParameter().setFilter(new QFilter("entryentity.dpt.masterid", "in", allOrgList).and(new QFilter("enable", "=", Boolean.TRUE)));
                            break;
                        case 2:
                            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                            List<Long> allOrgList2 = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(rootOrgId),true);
                            list.getListFilterParameter().setFilter(new QFilter("entryentity.dpt.masterid", "in", allOrgList2).and(new QFilter("enable", "=", Boolean.TRUE)));
                            break;
                        default:
                            // The default branch matches employees whose department masterid
                            // equals exactly that of the parent's "org" field, without
                            // subordinates.
                            DynamicObject dept = (DynamicObject) parentModel.getValue("org");
                            list.getListFilterParameter().setFilter(QFilter.of("entryentity.dpt.masterid=?", dept.get("masterid")).and(new QFilter("enable", "=", Boolean.TRUE)));
                    }
                    //出差员工选择框的初始组织
                    if (multravelersrange == 0 || multravelersrange == 1) {
                        Long id = ErCommonUtils.getPk(parentModel.getValue("org"));
                        if (multravelersrange == 1) {
                            id = ErCommonUtils.getPk(org);
                        }
                        listener.getFormShowParameter().setCustomParam("initRootOrgId", id);
                        listener.getFormShowParameter().setCustomParam("initOrgId", id);
                    }
                    //包含所有下级
                    list.setCustomParam("isIncludeAllSub", true);
                }
            }
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();

        // Without a parent there is nothing to copy, and the row index is not cached here;
        // afterBindData caches it later.
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        model.setValue("formid", parentModel.getValue("formid"));
        model.setValue("iscurrency", parentModel.getValue("iscurrency"));
        // The currency field is set by primary key rather than by object, and the same is done for
        // the other base-data fields copied below.
        model.setValue("currency", ErCommonUtils.getPk(parentModel.getValue("currency")));

        model.setValue("isloan", parentModel.getValue("isloan"));
        model.setValue("company", parentModel.getValue("company"));
        model.setValue("org", parentModel.getValue("org"));
        model.setValue("bizdate", parentModel.getValue("bizdate"));
        model.setValue("costorgusemode", parentModel.getValue("costorgusemode"));
        // Every row edited or created here starts with tripentrystatus "A".
        model.setValue("tripentrystatus", "A");

        DynamicObject applierOb = (DynamicObject) parentModel.getValue("applier");
        String formId = (String) model.getValue("formid");
        Boolean isloan = (Boolean) model.getValue("isloan");
        //出差申请非借款或出差报销时，同行人必录
        if (applierOb != null && ((!isloan && ErEntityTypeUtils.isTripReqBill(parentView.getEntityId())) || ErEntityTypeUtils.isTripReimburseBill(parentView.getEntityId()))) {
            MulBasedataEdit travelersF7 = this.getControl("travelers");
            travelersF7.setMustInput(true);
        }
        // Must run before the Integer.parseInt on the cached index below, which would otherwise
        // find no entry.
        this.setRowIndexPageCache();
        //成本中心逻辑处理
        DynamicObject company = (DynamicObject) model.getValue("company");
        // A missing company is looked up as id 0; any cost-org mode other than "0" makes the entry
        // cost center mandatory.
        String costMode = ErCommonUtils.getCostOrgUseMode(company == null ? Long.valueOf(0L) : (Long) company.getPkValue());
        if (!"0".equals(costMode)) {
            BasedataEdit entryCostCenter = this.getControl("std_entrycostcenter");
            entryCostCenter.setMustInput(true);
        }
        //单据字段值带入行程
        int tripEntryRowIndex = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
        // Editing an existing row: every property this model shares by name with the parent row
        // type is copied over the defaults. For example, "startdate" exists on both and is copied,
        // while a popup-only field keeps its default.
        if (tripEntryRowIndex != -1) {
            DynamicObject tripEntry = parentModel.getEntryRowEntity("tripentry", tripEntryRowIndex);
            DataEntityPropertyCollection tripEntryProps = tripEntry.getDataEntityType().getProperties();
            DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
            //将行程分录的值覆盖操作框
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                if (tripEntryProps.get(propertyName) != null) {
                    model.setValue(propertyName, ErCommonUtils.getObjectValue(tripEntry.get(propertyName)));
                }
            }
            // On reimbursements the parent row keeps its area in "tripentryarea" while the popup
            // uses "triparea", so that one value is copied across by hand.
            if (ErEntityTypeUtils.isTripReimburseBill(formId) && tripEntry.get("tripentryarea") != null) {
                model.setValue("triparea", ErCommonUtils.getPk(tripEntry.get("tripentryarea")));
            }

        } else {
            // New row: the cost department, cost company, cost center and currency start from the
            // parent header.
            model.setValue("entrycostdept", ErCommonUtils.getPk(parentModel.getValue("costdept")));

            String centerKey = "std_entrycostcenter";
            //成本中心逻辑处理
            if (!"0".equals(costMode)) {
                ErCostCenterUtil.initEntryCostCenter(this.getModel(), "tripentry",  this.getModel().getEntryCurrentRowIndex("std_entrycostcenter"), -1);
                DynamicObject costCenter = (DynamicObject) parentModel.getValue("std_costcenter");
                // Forms without std_entrycostcenter use the older "entrycostcenter" key, and the
                // header cost center is written to whichever key exists.
                if (model.getProperty("std_entrycostcenter") == null)
                    centerKey = "entrycostcenter";
                if (costCenter != null) {
                    model.setValue(centerKey, costCenter);
                }
            }

            model.setValue("entrycostcompany", ErCommonUtils.getPk(parentModel.getValue("costcompany")));
            if (!"0".equals(costMode)) {
                if (model.getProperty("std_entrycostcenter") == null)
                    centerKey = "entrycostcenter";
                // Once the cost company is set, the chosen cost center is cleared whenever the
                // helper returns true for that center and the header cost company.
                if (ErCostCenterUtil.costCenterHasCostCompany(model.getValue(centerKey), parentModel.getValue("costcompany"))) {
                    model.setValue(centerKey, null);
                }
            }

            model.setValue("tripcurrency", ErCommonUtils.getPk(parentModel.getValue("currency"))); //币别
            //起点默认行程上一条目的地
            DynamicObjectCollection parentTripEntry = parentModel.getEntryEntity("tripentry");

            // A new row continues the journey: its origin is the last row's destination, and its
            // start and happen dates are the last row's end date. With one existing row ending on
            // a given day, the new row starts on that same day.
            if (parentTripEntry != null && parentTripEntry.size() > 0) {

                DynamicObject tripEntry = parentTripEntry.get(parentTripEntry.size() - 1);
                DynamicObject toPlace = tripEntry.getDynamicObject("to");
                model.setValue("from", ErCommonUtils.getPk(toPlace));
                model.setValue("startdate", tripEntry.getDate("enddate"));
                model.setValue("triphappendate", tripEntry.getDate("enddate"));
            }
            // New rows start at rate 1; showExchangeRate(true) replaces it once a different trip
            // currency is picked.
            model.setValue("tripexchangerate", BigDecimal.ONE); //汇率
        }

        DynamicObjectCollection travelers = (DynamicObjectCollection) model.getValue("travelers");
        // If no travelers were carried over, the applier alone becomes the traveler, set as a
        // one-element id array. An existing row's non-empty traveler list is left untouched.
        if (travelers != null && applierOb != null && travelers.size() == 0) {
            Long pkid = (Long) applierOb.getPkValue();
            Long[] applierIds = new Long[]{pkid};
            model.setValue("travelers", applierIds); // 申请人
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object istravelers = formShowParameter.getCustomParam("istravelers"); //是否同行人
        model.setValue("istravelers", istravelers);

        if (model.getValue("company") != null) {
            Object pkValue = ((DynamicObject) model.getValue("company")).getPkValue();
            // istripcontrol is true only when the company has trip standards enabled and their
            // control level is anything but NO_CONTROL; afterBindData uses it to make triparea
            // mandatory.
            boolean isControl = SystemParamterUtil.isEnableTripStandard(Long.parseLong(pkValue.toString())) && SystemParamterUtil.getTripStandardControlLevel(Long.parseLong(pkValue.toString())) != ControlMethodEnum.NO_CONTROL;
            model.setValue("istripcontrol", isControl);
        }
        //费用承担显示方式为2时，承担部门、承担公司必录
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            model.setValue("expensesassumeshowtypes", String.valueOf(showType));
            // With show type 2 both the cost department and the cost company become mandatory; the
            // type is also stored as a string for other checks.
            if (showType == 2) {
                FieldEdit costDept = this.getControl("entrycostdept");
                costDept.setMustInput(true);
                FieldEdit costCompany = this.getControl("entrycostcompany");
                costCompany.setMustInput(true);
            }
        }
        // Passing false only toggles whether the rate and local amount are visible; the rate
        // already on the model is kept.
        this.showExchangeRate(false);
        //传参是否按月
        Boolean isMonth = (Boolean) formShowParameter.getCustomParam("isMonth");
        if (isMonth != null) {
            model.setValue("ismonth", isMonth);
        }
        //进入行程时传参多城市出差
        Object ismulwayto = formShowParameter.getCustomParam("ismulwayto");
        model.setValue("ismulwayto", ismulwayto);
        // The multi-city flag is taken from the opener's parameter, and the helper then sets the
        // related visibility from the parent model.
        CommonServiceHelper.setMulWayToVisible(parentModel, getView());
        //行程页签是否显示币别
        boolean iscurrencyshowintripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(company));
        model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);

        // 进入新增行程弹框时其携带的是否预算控制状态参数
        setBudgetInfoByDefaultValue();
    }

    private void setBudgetInfoByDefaultValue() {
        // Loads the budget amount only for a new popup whose opener asked for a budget query, and
        // only once an expense item is known. Without an item there is nothing to query, so it
        // returns early.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Boolean isQueryBudget = (Boolean) formShowParameter.getCustomParam("isquerybudget");
        Object expenseItemobj = getModel().getValue("tripexpenseitem");
        if (expenseItemobj == null) {//没有费用项目就不用查询预算
            return;
        }

        if (status.equals(OperationStatus.ADDNEW) && isQueryBudget) {//新增且需查询预算时加载预算金额
            BudgetCommonUtil.buildBudgetAmountField(this.getView(), 0);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setControlVisible(); //设置控件显示

        // Where the expense item is shown it is also mandatory; otherwise it is hidden entirely.
        if (this.isShowExpenseItem()) { //满足条件时显示费用项目并必录
            FieldEdit editor = this.getView().getControl("tripexpenseitem");
            editor.setMustInput(true);
            this.getView().setVisible(true, new String[]{"tripexpenseitem"});
        } else {
            this.getView().setVisible(false, new String[]{"tripexpenseitem"});
        }

        // 出差报销且启用差旅标准控制时，行程地区必录
        IDataModel model = this.getModel();
        String formId = (String) model.getValue("formid");
        Boolean istripcontrol = (Boolean) model.getValue("istripcontrol");
        if (ErEntityTypeUtils.isTripReimburseBill(formId) && istripcontrol) {
            FieldEdit editor = this.getView().getControl("triparea");
            editor.setMustInput(true);
        }

        // 出差申请按金额控制类型判断原币金额是否必填
        if (ErEntityTypeUtils.isTripReqBill(formId)) {
            Object type = model.getValue("triporiamouctrltype");
            String tripamountctrltype = type == null ? "" : type.toString();
            // On trip requests, amount control types "1" and "3" make the original amount
            // mandatory; the OK click separately rejects zero amounts for loans with types "2" and
            // "3".
            if ("1".equals(tripamountctrltype) || "3".equals(tripamountctrltype)) {
                FieldEdit editor = this.getView().getControl("triporiamount");
                editor.setMustInput(true);
            }
        }

        //多币别,币别必填
        Boolean iscurrency = (Boolean) model.getValue("iscurrency");
        // On multi-currency bills both the trip currency and its exchange rate must be filled in.
        if (iscurrency) {
            FieldEdit editor = this.getView().getControl("tripcurrency");
            editor.setMustInput(true);
            FieldEdit tripexchangerateEditor = this.getView().getControl("tripexchangerate");
            tripexchangerateEditor.setMustInput(true);
        }
        // 费用分录存在结算方式为2的记录时，币别不可编辑
        this.setRowIndexPageCache();
        int tripIndex = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
        if (tripIndex >= 0 && this.getView().getParentView() != null) {
            IDataModel pModel = this.getView().getParentView().getModel();
            DynamicObject trip = pModel.getEntryRowEntity("tripentry", tripIndex);
            // If any expense line under this trip row uses settlement type "2", the trip currency
            // is locked so those lines keep their currency.
            if (trip != null && trip.getDynamicObjectCollection("entryentity").stream().anyMatch(v -> "2".equals(v.getString("settlementtype")))) {
                this.getView().setEnable(false, new String[]{"tripcurrency"});
            }
        }


        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without the index parameter from the opener, the field locking, workflow and date-range
        // setup below are all skipped.
        if (!customParams.containsKey(TRIP_ENTRY_ROW_INDEX)) {
            return;
        }
        // 控制行程不能编辑
        int tripEntryRowIndex = (int) customParams.get(TRIP_ENTRY_ROW_INDEX);
        boolean isEnable = (boolean) customParams.get("isEnable");
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        // For an existing row every field, the date range and the OK/cancel buttons follow
        // isEnable, so a view-only opening hides the buttons.
        if (tripEntryRowIndex != -1) {
            for (String key : allFields.keySet()) {
                this.getView().setEnable(isEnable, key);
            }
            this.getView().setEnable(isEnable, "tirpdate");
            this.getView().setVisible(isEnable, "btnok", "btncancel");
        }
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            Boolean isloan = (Boolean) parentView.getModel().getValue("isloan", tripEntryRowIndex);

            // On this shared-service request entity, a loan row keeps its route, dates, vehicles,
            // cost bearers, amount and project locked regardless of isEnable.
            if ("er_tripreqbill_ssc".equals(entityId) && isloan) {
                view.setEnable(false, "from", "to", "mulwayto", "tirpdate", "vehicle", "vehicles", "entrycostcompany", "triporiamount", "entrycostdept", "std_project");
            }

            // Outside that entity, a read-only parent or a config that allows several vehicles
            // shows the multi-vehicle field; otherwise the single-vehicle field is shown.
            if (!"er_tripreqbill_ssc".equals(entityId) && (this.readOnly() || this.multiVehicles())) {
                view.setVisible(Boolean.TRUE, "vehicles");
                view.setVisible(Boolean.FALSE, "vehicle");
            } else {
                view.setVisible(Boolean.FALSE, "vehicles");
                view.setVisible(Boolean.TRUE, "vehicle");
            }

            if (ErEntityTypeUtils.isTripReimburseBill(entityId) && tripEntryRowIndex != -1) {
                // For an existing reimbursement row, the currency is locked when any expense line
                // came from the invoice cloud and carries an invoice number, and unlocked
                // otherwise. This runs after the settlement-type check, so its result is the one
                // that applies.
                boolean enable = !parentView.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripEntryRowIndex).getDynamicObjectCollection("entryentity").stream().anyMatch(v -> StringUtils.equals(ItemFrom.InvoiceCloud.getValue(), v.getString("itemfrom")) && StringUtils.isNotBlank(v.getString("invoiceno_entry")));
                this.getView().setEnable(enable, "tripcurrency");
            }
        }
        //工作流审批时，允许修改的行程字段可编辑
        String workflow_settings = customParams.get("workflow_settings") == null ? "" : String.valueOf(customParams.get("workflow_settings"));
        if (StringUtils.equals("workflow", workflow_settings)) {
            Long taskid = (Long) customParams.get("taskid");
            String showType = (boolean) customParams.get("pcShow") ? "pc" : "mobile";
            List<Map<String, String>> auditAllowModifiedFields = WorkflowServiceHelper.getAuditAllowModifiedFields(taskid, showType);
            if (auditAllowModifiedFields.size() > 0) {

                // Only the first map is used; the loop leaves split holding the comma-separated
                // pieces of the last key visited.
                Map<String, String> modifiedFieldsMap = auditAllowModifiedFields.get(0);
                String[] split = new String[0];
                for (String s : modifiedFieldsMap.keySet()) {
                    split = s.split(",");
                }
                Boolean isModify = false;
                for (String s : split) {
                    // Paths such as "tripentry.to" are cut to "to", and only keys that exist on
                    // this popup's model are enabled and shown.
                    if (s.contains("tripentry")) {
                        String fildkey = s.replace("tripentry.", "");
                        if (model.getProperty(fildkey) != null) {
                            view.setEnable(true, fildkey);//设置可编辑
                            view.setVisible(true, fildkey);//设置可见
                            isModify = true;
                        }
                    }
                }
                // The buttons are shown again only if at least one field became editable, so the
                // approver can save that change.
                if (isModify)
                    view.setVisible(true, "btnok", "btncancel");
            }

        }
        // Runs last so the date limits apply after the enable and visibility changes above.
        this.setTripDateControl();
    }

    /**
     * 父单据状态不为A、D时只读
     */
    protected boolean readOnly() {
        // Any bill status other than "A" or "D" makes the parent read-only; with no parent it
        // returns false.
        IFormView parentView = this.getView().getParentView();
        return parentView != null && !"A".equals(parentView.getModel().getValue("billstatus")) && !"D".equals(parentView.getModel().getValue("billstatus"));
    }

    /**
     * 未配置notMultiVehicles为true时，允许多交通工具
     */
    protected boolean multiVehicles() {
        // Several vehicles are allowed unless the standard config sets notMultiVehicles to exactly
        // "true".
        return !this.getVihicleFromStdConfig();
    }

    private boolean getVihicleFromStdConfig() {
        return StringUtils.equals(ErStdConfig.get("notMultiVehicles"), "true");
    }

    private void setRowIndexPageCache() {
        // Copies the opener's index into the page cache as a string, defaulting to "-1" (new row)
        // when absent; all readers parse it back with Integer.parseInt.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String tripRowIndex = "-1";
        if (customParams.get(TRIP_ENTRY_ROW_INDEX) != null)
            tripRowIndex = customParams.get(TRIP_ENTRY_ROW_INDEX).toString();
        this.getPageCache().put(TRIP_ENTRY_ROW_INDEX, tripRowIndex);
    }

    /**
     * 控制控件隐藏
     */
    private void setControlVisible() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Runs only when the parent has a model with a formid property and a company value;
        // otherwise no visibility or budget flags are set here.
        if (null != this.getView().getParentView() &&
                null != this.getView().getParentView().getModel() &&
                null != this.getView().getParentView().getModel().getProperty("formid") &&
                null != this.getView().getParentView().getModel().getValue("company")
        ) {
            Long companyId = null;
            DynamicObject company = (DynamicObject) this.getView().getParentView().getModel().getValue("company");
            if (company != null) {
                companyId = (Long) company.getPkValue();
            }
            if (companyId == null) {
                return;
            }
            String formId = (String) this.getView().getParentView().getModel().getValue("formid");
            // In shared-service mode the route, date, vehicle, currency and amount fields are
            // locked. The approved amount is shown for trip requests and hidden for
            // reimbursements, and the formid match ignores case.
            if (customParams.get("isSsc") != null && "er_tripreqbill".equalsIgnoreCase(formId)) {
                this.getView().setVisible(true, "triporiaccappamount");
                this.setControlEnable(false);
            } else if (customParams.get("isSsc") != null && "er_tripreimbursebill".equalsIgnoreCase(formId)) {
                this.getView().setVisible(false, "triporiaccappamount");
                this.setControlEnable(false);
            } else {
                // Outside shared-service mode "isEnable" must be present; the approved amount is
                // shown only when the popup is not editable.
                boolean isEnable = (boolean) customParams.get("isEnable");
                this.getView().setVisible(!isEnable, "triporiaccappamount");
                this.setControlEnable(true);
            }
            // 预算相关控件显示控制
            Boolean isQueryBudget = (Boolean) customParams.get("isquerybudget");
            String budgeMsgValue = (String) ErCommonUtils.getEMParameter(companyId, "budgeMsgControl");

            // The budget flag is cached before the check below so that isShowExpenseItem and the
            // change handlers read the same value later.
            BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), isQueryBudget);
            // Because && binds tighter, this reads as (flag present and true) or the EAS budget
            // flag, so the EAS flag alone is enough to show budget info.
            if (isQueryBudget != null && isQueryBudget || BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache())) {
                BudgetCommonUtil.setBudgeInfoVisible(budgeMsgValue, this.getView());
            } else {
                this.getView().setVisible(false, new String[]{"budgetamount"});
                this.getView().setVisible(false, new String[]{"budgetmsg"});
            }
        }
    }

    /**
     * The parameter is named isSsc but acts as the enable state: passing false locks the seven
     * route and amount fields.
     */
    private void setControlEnable(Boolean isSsc) {
        this.getView().setEnable(isSsc, "from");
        this.getView().setEnable(isSsc, "to");
        this.getView().setEnable(isSsc, "tirpdate");
        this.getView().setEnable(isSsc, "vehicle");
        this.getView().setEnable(isSsc, "tripcurrency");
        this.getView().setEnable(isSsc, "tripexchangerate");
        this.getView().setEnable(isSsc, "triporiamount");
    }

    private Boolean isShowExpenseItem() {
        IDataModel model = this.getModel();
        String formId = (String) model.getValue("formid");
        Boolean isLoan = (Boolean) model.getValue("isloan");
        Boolean istravelers = (Boolean) model.getValue("istravelers");



        // Any one condition shows the field: a loan trip request, a non-loan trip request for a
        // traveler row, any of the three budget flags in the page cache, or any reimbursement.
        return (ErEntityTypeUtils.isTripReqBill(formId) && isLoan)        // 出差申请,且申请借款
                || ErEntityTypeUtils.isTripReqBill(formId) && !isLoan && istravelers // 出差申请单,且不是申请借款
                || BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())
                || BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache())
                || BudgetCommonUtil.getIsTripReqShowExpenseitemFlag(this.getPageCache())
                || ErEntityTypeUtils.isTripReimburseBill(formId); // 出差报销
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        switch (((Control) evt.getSource()).getKey()) {
            case BTN_OK:
                //原币金额不能为零
                IFormView parentView = this.getView().getParentView();
                IDataModel parentModel = parentView.getModel();
                String formId = (String) parentModel.getValue("formid");
                // A loan trip request with amount control type "2" or "3" must have both the
                // original and the local amount above zero.
                if (ErEntityTypeUtils.isTripReqBill(formId) && amountIsZero()) {
                    boolean isloan = (boolean) model.getValue("isloan");
                    Object type = model.getValue("triporiamouctrltype");
                    String tripamountctrltype = type == null ? "" : type.toString();
                    if (isloan && ("2".equals(tripamountctrltype) || "3".equals(tripamountctrltype))) {
                        this.getView().showTipNotification(ResManager.loadKDString("行程金额必须大于0。", "TripEntryEdit_0", "fi-er-formplugin"));
                        return;
                    }
                }
                // 核定金额不能大于原币金额
                if (ErEntityTypeUtils.isTripReqBill(formId)) {
                    BigDecimal triporiaccappamount = (BigDecimal) model.getValue("triporiaccappamount");
                    BigDecimal tripOriAmount = (BigDecimal) model.getValue("triporiamount");
                    // On trip requests the approved amount may not exceed the original amount; the
                    // same limit is applied while editing by the triporiaccappamount handler.
                    if (triporiaccappamount.compareTo(tripOriAmount) > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("核定金额不允许超过借款金额!", "TripEntryEdit_1", "fi-er-formplugin"));
                        return;
                    }
                }
                String billName = parentModel.getDataEntity().getDataEntityType().getName();
                boolean isTripReimburse = ErEntityTypeUtils.isTripReimburseBill(billName);
                boolean tripdatecontrol = SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(parentModel.getValue("company")));
                // Trip dates are checked against neighbouring rows for non-traveler rows: always
                // on requests, and on reimbursements only when the company has trip date control
                // enabled.
                if ((!(Boolean) parentModel.getValue("istravelers") && !isTripReimburse) || ((!(Boolean) parentModel.getValue("istravelers")) && isTripReimburse && tripdatecontrol)) {
                    String error = this.validateTripDate(parentModel);
                    if (StringUtils.isNotBlank(error)) {
                        this.getView().showErrorNotification(error);
                        return;
                    }
                }

                Object from = model.getValue("from");
                Object to = model.getValue("to");
                String cityMS = "";
                // The same origin and destination do not block saving; they only add a line to the
                // confirmation text.
                if (from.equals(to)) {
                    cityMS = ResManager.loadKDString("出发地与目的地相同，是否继续？", "TripEntryEdit_2", "fi-er-formplugin");
                }
                String currencyMs = "";
                // 修改第一行或尚无行程时判断本位币
                int tripEntryRowIndex = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
                // Only the first row or the first row ever added can change the header cost
                // company, and with it the base currency, so only then is the base currency
                // compared.
                if (tripEntryRowIndex == 0 || parentModel.getEntryRowCount("tripentry") == 0) {
                    Object costCompany = model.getValue("entrycostcompany");
                    Object company = parentModel.getValue("company");
                    Long newCurrency = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
                    Long oldCurrency = ErCommonUtils.getPk(parentModel.getValue("currency"));
                    // Without a base currency for the company or cost company the row cannot be
                    // saved.
                    if (newCurrency == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("未设置本位币, 请联系管理员设置本位币", "TripEntryEdit_7", "fi-er-formplugin"));
                        return;
                    }
                    if (!newCurrency.equals(oldCurrency)) {
                        currencyMs = ResManager.loadKDString("切换费用承担公司导致本位币变化，将清空填写分录信息，是否继续？", "TripEntryEdit_3", "fi-er-formplugin");
                    }
                }

                // Both warnings are joined by a line break into one prompt. The callback id
                // becomes "changecurrency" when the currency message is present, and clickOk then
                // continues from confirmCallBack.
                if (StringUtils.isNotBlank(cityMS) || StringUtils.isNotBlank(currencyMs)) {
                    String callBackId = "samecity";
                    if (StringUtils.isNotBlank(currencyMs)) {
                        callBackId = "changecurrency";
                    }
                    this.getView().showConfirm(cityMS + "\r\n" + currencyMs, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
                    return;
                }

                this.clickOk(model, parentView, parentModel, formId);
                break;
            default:
        }
    }

    /**
     * 原币金额或本币金额是否不大于0
     */
    private boolean amountIsZero() {
        // Returns false only when both amounts are strictly positive. For example, an original
        // amount of 100 with a local amount of 0 returns true.
        BigDecimal triporiamount = (BigDecimal) this.getModel().getValue("triporiamount");
        BigDecimal tripAmount = (BigDecimal) this.getModel().getValue("tripamount");
        if (tripAmount.compareTo(BigDecimal.ZERO) > 0 && triporiamount.compareTo(BigDecimal.ZERO) > 0) {
            return false;
        }
        return true;

    }

    /**
     * 验证行程时间逻辑是否正常
     */
    protected String validateTripDate(IDataModel parentModel) {
        // Returns a localized message when the edited row overlaps its neighbours in date, or null
        // when it fits.
        DynamicObjectCollection parentTripEntry = parentModel.getEntryEntity("tripentry");
        int parentSize = parentTripEntry.size();
        // The TreeMap keys rows by their zero-based position (seq - 1), so neighbours are looked
        // up by position rather than by collection order.
        Map<Integer, Object> sortMap = new TreeMap();
        if (parentSize > 0) {
            parentTripEntry.forEach((entity) -> {
                if (!sortMap.containsKey(entity.getInt("seq"))) {
                    sortMap.put(entity.getInt("seq") - 1, entity);
                }
            });
        }
        // 获取当前行程，如果等于-1，则为新增的，否则为修改

        Date startDate = null;
        Date endDate = null;
        DynamicObject curTripEntry = this.getModel().getDataEntity();
        int index = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
        // A new row is treated as being appended after the last one, so its position equals the
        // current row count.
        if (index == -1) {
            index = parentSize;
        }

        // The previous row is the one before the edited row. Editing position 2 looks up key 1
        // and, if this row starts before that row ends, reports "第3程…第2程".
        DynamicObject lastTripEntry = (DynamicObject) sortMap.get(index - 1);
        if (lastTripEntry != null) {
            startDate = curTripEntry.getDate("startdate");
            endDate = lastTripEntry.getDate("enddate");
            if (startDate != null && endDate != null && startDate.before(endDate)) {
                return String.format("%1$s%2$s%3$s%4$s%5$s", ResManager.loadKDString("第", "TripEntryEdit_8", "fi-er-formplugin"), index + 1, ResManager.loadKDString("程行程期间不能早于第", "TripEntryEdit_4", "fi-er-formplugin"), index, ResManager.loadKDString("程行程期间。", "TripEntryEdit_5", "fi-er-formplugin"));
            }
        }

        // The next row is compared the other way round: the current row's end must not fall after
        // the next row's start.
        DynamicObject nextTripEntry = (DynamicObject) sortMap.get(index + 1);
        if (nextTripEntry != null) {
            endDate = curTripEntry.getDate("enddate");
            startDate = nextTripEntry.getDate("startdate");
            if (startDate != null && endDate != null && startDate.before(endDate)) {
                return String.format("%1$s%2$s%3$s%4$s%5$s", ResManager.loadKDString("第", "TripEntryEdit_8", "fi-er-formplugin"), index + 1, ResManager.loadKDString("程行程期间不能晚于第", "TripEntryEdit_6", "fi-er-formplugin"), index + 2, ResManager.loadKDString("程行程期间。", "TripEntryEdit_5", "fi-er-formplugin"));
            }
        }

        return null;

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        messageBoxClosedEvent.getCallBackId();
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        String formId = (String) parentModel.getValue("formid");
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.clickOk(this.getModel(), parentView, parentModel, formId);
        }
    }


    protected void clickOk(IDataModel model, IFormView parentView, IDataModel parentModel, String formId) {
        // Writes the popup back into the parent. The OK button is disabled first so a second click
        // cannot write the row twice while this runs.
        this.getView().setEnable(false, BTN_OK);
        DataEntityPropertyCollection tripEntryProps = parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry").getDynamicObjectType().getProperties();
        int tripEntryRowIndex = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
        //将行程Modle值覆盖到父界面
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        Map<String, Object> returnParam = new HashMap();
        DynamicObjectCollection tripEntry = parentModel.getDataEntity().getDynamicObjectCollection("tripentry");

        //将本币金额、原币金额调整到属性最前面，使其先于汇率带值到父页面，避免意外的计算
        Long oldCurrncy = ErCommonUtils.getPk(parentModel.getValue("currency"));
        IDataEntityProperty tripamount = properties.get("tripamount");
        IDataEntityProperty triporiamount = properties.get("triporiamount");
        // Swaps both amount properties into the first two slots so they reach the parent before
        // the exchange rate. For example, with tripamount at 5 and triporiamount at 7, the old
        // first and second properties move to 5 and 7.
        if (tripamount != null && triporiamount != null) {
            IDataEntityProperty first = properties.get(0);
            IDataEntityProperty second = properties.get(1);
            int tripamountIndex = properties.indexOf(tripamount);
            int triporiamountIndex = properties.indexOf(triporiamount);
            properties.set(0, tripamount);
            properties.set(1, triporiamount);
            properties.set(tripamountIndex, first);
            properties.set(triporiamountIndex, second);
        }
        //仅当行程分录为空时，才设置主页面的承担部门、承担公司
        if (tripEntryRowIndex == -1) {   //新增行程
            if (StringUtils.isNotEmpty(formId)) {
                int flag = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(parentModel.getValue("company")));
                if (flag != 1 && parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry").isEmpty()) {
                    // The department is set inside beginInit/endInit, so it fires no change
                    // events; the company is set normally so its handlers can react, which
                    // includes changing the currency.
                    parentModel.beginInit();
                    parentModel.setValue("costdept", model.getValue("entrycostdept"));// 承担部门
                    parentModel.endInit();
                    parentModel.setValue("costcompany", model.getValue("entrycostcompany"));// 承担公司
                    this.getView().getParentView().updateView("costdept");
                    // If those handlers changed the header currency, the parent is refreshed and
                    // the popup closes without adding a row, because the entries were cleared as
                    // the confirm prompt warned.
                    if (oldCurrncy.longValue() != ErCommonUtils.getPk(parentModel.getValue("currency")).longValue()) {
                        parentView.updateView();
                        this.getView().sendFormAction(parentView);
                        this.getView().close();
                        return;
                    } else if (!(Boolean) parentModel.getValue("iscurrency")) {
                        model.setValue("tripcurrency", parentModel.getValue("currency"));// 主单为非多币时,将父级币别赋值给行程币别
                    }
                }

                // The new row becomes the parent's current trip row, and every later setValue uses
                // its explicit index.
                int rowIndex = parentModel.createNewEntryRow("tripentry");
                parentModel.setEntryCurrentRowIndex("tripentry", rowIndex);

                for (IDataEntityProperty property : properties) {
                    if (tripEntry.size() > 0) {
                        String propertyName = property.getName();
                        if (tripEntryProps.get(propertyName) != null) {
                            // On reimbursements the vehicle text is also passed to the helper for
                            // that row before the field itself is copied.
                            if ("vehicles".equalsIgnoreCase(propertyName) && ErEntityTypeUtils.isTripReimburseBill(formId)) {
                                String vehicles = (String) model.getValue(propertyName);
                                CoreBaseBillServiceHelper.mulTripVehicle(parentModel, vehicles, rowIndex);
                            }
                            // Only properties that exist on the parent row type are written,
                            // through getObjectValue, in the reordered property sequence.
                            parentModel.setValue(propertyName, ErCommonUtils.getObjectValue(model.getValue(propertyName)),rowIndex);

                        }
                    }
                }

                // New reimbursement rows get a default expense line, which then receives this
                // row's area, days and travelers.
                if (tripEntry.size() > 0 && ErEntityTypeUtils.isTripReimburseBill(formId)) {
                    CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(parentModel, rowIndex);
                    this.setExpenseEntryValue(parentModel, model, rowIndex);
                }

                returnParam.put("currentTripEntryIndex", rowIndex);
            }

            returnParam.put("isUpdate", false);
        } else {  // 更新行程
            if (parentModel.getEntryEntity("tripentry").size() > 0) {

                // Editing the first row also pushes its cost department, cost center and cost
                // company to the header, with the same currency-change close as for a new row.
                if (tripEntryRowIndex == 0) {
                    parentModel.beginInit();
                    parentModel.setValue("costdept", model.getValue("entrycostdept"));
                    parentModel.endInit();

                    Object std_entrycostcenter = model.getValue("std_entrycostcenter");
                    if (std_entrycostcenter != null) {
                        parentModel.setValue("std_costcenter", std_entrycostcenter);
                    }

                    parentModel.setValue("costcompany", model.getValue("entrycostcompany"));
                    this.getView().getParentView().updateView("costdept");
                    if (oldCurrncy.longValue() != ErCommonUtils.getPk(parentModel.getValue("currency")).longValue()) {
                        parentView.updateView();
                        this.getView().sendFormAction(parentView);
                        this.getView().close();
                        return;
                    }
                }

                for (IDataEntityProperty property : properties) {
                    String propertyName = property.getName();
                    if (parentModel.getEntryEntity("tripentry").size() > 0 && tripEntryProps.get(propertyName) != null) {
                        // 行程外币或者汇率改变 重新计算行程页签行程金额
                        if ("tripexchangerate".equals(propertyName) && properties.containsKey("tripcurrency")) {
                            parentModel.setValue("tripcurrency", ErCommonUtils.getObjectValue(model.getValue("tripcurrency")), tripEntryRowIndex);
                        }
                        parentModel.setValue(propertyName, ErCommonUtils.getObjectValue(model.getValue(propertyName)), tripEntryRowIndex);
                    }
                }


                if (ErEntityTypeUtils.isTripReimburseBill(formId) && parentModel.getEntryEntity("tripentry").size() > 0) {
                    this.setExpenseEntryValue(parentModel, model, tripEntryRowIndex);
                }
            }

            if (parentModel.getEntryEntity("tripentry").size() > 0) {
                int entrySize = parentModel.getEntryRowCount("entryentity");
                // tripday from the edited row is copied into daycount on every row of the
                // "entryentity" grid reached through the parent model.
                int tripDay = (Integer) parentModel.getValue("tripday", tripEntryRowIndex);
                for (int i = 0; i < entrySize; ++i) {
                    parentModel.setValue("daycount", tripDay, i);
                }
                returnParam.put("isUpdate", true);
                returnParam.put("currentTripEntryIndex", parentModel.getEntryCurrentRowIndex("tripentry"));
            }
        }

        // isOK, isUpdate, the current row index and the dates are returned to the parent before
        // the popup closes.
        returnParam.put("isOK", true);
        returnParam.put("startDate", model.getValue("startDate"));
        returnParam.put("endDate", model.getValue("endDate"));
        this.getView().returnDataToParent(returnParam);
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * 行程明细的行程地区：覆盖到差旅费用分录的行程地区
     */
    private void setExpenseEntryValue(IDataModel parentModel, IDataModel dataModel, int rowIndex) {
        // Pushes trip-level values into the expense lines nested under one parent trip row,
        // reading the day count and travelers from that parent row.
        DynamicObject tripEntry = parentModel.getEntryRowEntity("tripentry", rowIndex);
        //行程天数
        int tripDay = tripEntry.getInt("tripday");
        //同行人信息
        DynamicObjectCollection tripTravlers = tripEntry.getDynamicObjectCollection("travelers");
        parentModel.setValue("tripentryarea", ErCommonUtils.getPk(dataModel.getValue("triparea")), rowIndex);
        DynamicObjectCollection expenseEntry = tripEntry.getDynamicObjectCollection("entryentity");
        if (expenseEntry != null && (!expenseEntry.isEmpty())) {
            // Every expense line gets the area and day count. Travelers and their count are
            // replaced only on lines not settled monthly; with three travelers the count becomes
            // 3, and with none it becomes 0.
            for (int i = 0; i < expenseEntry.size(); i++) {
                //如果增加行程,行程改变,判断是否有费用分录,覆盖此行程的差旅费用分录
                parentModel.setValue("triparea", ErCommonUtils.getPk(dataModel.getValue("tripArea")), i, rowIndex);
                parentModel.setValue("daycount", tripDay, i, rowIndex);
                if (!SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(parentModel.getValue("settlementtype", i, rowIndex))) {
                    parentModel.setValue("trip2travelers", tripTravlers, i, rowIndex);
                    parentModel.setValue("trip2travelerscount", tripTravlers == null ? 0 : tripTravlers.size(), i, rowIndex);
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (propName) {
            case "tripcurrency":
                // Clearing the trip currency is undone by restoring the old value;
                // showExchangeRate(true) then fetches the rate for the restored or chosen
                // currency.
                if (propValue == null) {
                    model.setValue("tripcurrency", ErCommonUtils.getPk(valueSet[0].getOldValue()));
                }
                this.showExchangeRate(true);
                BigDecimal tripEntryAmount = (BigDecimal) this.getModel().getValue("triporiamount");
                // The amount is set to zero and then back to its old value so that the restore is
                // a change of value and re-runs the triporiamount branch at the new rate.
                this.getModel().setValue("triporiamount", BigDecimal.ZERO);
                this.getModel().setValue("triporiamount", tripEntryAmount);
                break;
            case "triporiamount":
                // 原币金额事件
                String quoteType = this.getModel().getProperty("tripquotetype") == null ? "0" : ObjectUtils.defaultIfNull((String) this.getModel().getValue("tripquotetype"), "0");
                BigDecimal tripOriAmount = (BigDecimal) propValue;
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) model.getValue("tripexchangerate"), BigDecimal.ONE);
                int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                BigDecimal tripAmount = AmountUtils.getCurrencyAmount(tripOriAmount, exchangeRate, currencyPrecision, quoteType);
                model.setValue("tripamount", tripAmount);
                // Changing the original amount resets the approved amounts to the full original
                // and local amounts.
                model.setValue("triporiaccappamount", tripOriAmount);
                model.setValue("tripaccappamount", tripAmount);
                break;
            case "triporiaccappamount":
                quoteType = this.getModel().getProperty("tripquotetype") == null ? "0" : ObjectUtils.defaultIfNull((String) this.getModel().getValue("tripquotetype"), "0");
                //原币核定金额事件
                BigDecimal triporiaccappamount = (BigDecimal) propValue;
                BigDecimal triporiamount = (BigDecimal) model.getValue("triporiamount");
                // An approved amount above the original is clamped down. For example, 120 against
                // 100 becomes 100, which re-enters this branch once more with 100.
                if (triporiaccappamount.compareTo(triporiamount) > 0) {
                    triporiaccappamount = triporiamount;
                    model.setValue("triporiaccappamount", triporiaccappamount);
                }

                currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                BigDecimal changeRate = ObjectUtils.defaultIfNull((BigDecimal) model.getValue("tripexchangerate"), BigDecimal.ONE);
                if (changeRate == null) {
                    changeRate = BigDecimal.ONE;
                }
                BigDecimal tripaccappamount = AmountUtils.getCurrencyAmount(triporiaccappamount, changeRate, currencyPrecision, quoteType);
                model.setValue("tripaccappamount", tripaccappamount);
                break;
            case "tripexchangerate":
                quoteType = this.getModel().getProperty("tripquotetype") == null ? "0" : ObjectUtils.defaultIfNull((String) this.getModel().getValue("tripquotetype"), "0");
                exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) propValue, BigDecimal.ONE);
                tripOriAmount = (BigDecimal) model.getValue("triporiamount");
                triporiaccappamount = (BigDecimal) model.getValue("triporiaccappamount");
                currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                // A new rate recomputes both the local amount and the approved local amount from
                // their original-currency values.
                tripAmount = AmountUtils.getCurrencyAmount(tripOriAmount, exchangeRate, currencyPrecision, quoteType);
                tripaccappamount = AmountUtils.getCurrencyAmount(triporiaccappamount, exchangeRate, currencyPrecision, quoteType);
                model.setValue("tripamount", tripAmount);
                model.setValue("tripaccappamount", tripaccappamount);
                break;
            case "startdate":
                //出差日期变化
                Date startDate = (Date) propValue;
                Date endDate = (Date) model.getValue("enddate");
                // Each date change recomputes tripday from both dates; the helper receives the
                // dates even when one is still empty.
                Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays);
                // The happen date follows the start date only while it is empty, so a date the
                // user set is kept.
                if (startDate != null && model.getValue("triphappendate") == null) {
                    model.setValue("triphappendate", startDate);
                }
                break;
            case "enddate":
                //出差日期变化
                endDate = (Date) propValue;
                startDate = (Date) model.getValue("startdate");
                tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays);
                break;
            // A new destination looks up the trip area for that city within the org held by
            // whichever parent field the triparea property names as its org field. No match clears
            // the area, and clearing the destination leaves the area unchanged.
            case "to":
                DynamicObject to = (DynamicObject) propValue;
                if (to == null) {
                    return;
                }
                IDataModel parentModel = this.getView().getParentView().getModel();
                DynamicObject company = (DynamicObject) parentModel.getValue("company");
                Long toCityId = (Long) to.getPkValue();
                Long companyId = (Long) company.getPkValue();
                MainEntityType dataEntityType = model.getDataEntityType();
                String orgProp = ((BasedataProp) dataEntityType.getProperty("triparea")).getOrgProp();//获取行程地区所在的org属性
                ErCommonUtils.getPk(parentModel.getValue(orgProp));

                IErTripStdService stdService = new ErTripStdServiceImp();
                DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(toCityId, ErCommonUtils.getPk(parentModel.getValue(orgProp)));
                if (tripArea != null) {
                    model.setValue("triparea", tripArea.getPkValue());
                } else {
                    model.setValue("triparea", null);
                }
                break;
            case "entrycostdept":
                // Clearing the cost department restores the old value, and the rest of the branch
                // then works with that old department.
                if (propValue == null) {
                    propValue = valueSet[0].getOldValue();
                    this.getModel().setValue("entrycostdept", ErCommonUtils.getPk(propValue));
                }
                String costDeptShowType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                // 值为3，费用承担部门不显示，就没必要处理承担部门带出承担公司
                if (!StringUtils.equals("3", costDeptShowType)) {
                    costDeptChange((DynamicObject) propValue);
                }
                DynamicObject expenseItem = (DynamicObject) model.getValue("tripexpenseitem");
                // 有费用项目、显示方式为2且已查询预算时，重新加载预算金额
                log.info("当前 costDeptShowType" + costDeptShowType);
                log.info("当前 getPageCache" + BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()));
                // The budget is reloaded only when an expense item exists, the show type is "2"
                // and the budget flag is cached.
                if (expenseItem != null && "2".equals(costDeptShowType) && BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), 0);
                }
                //承担部门下不可用的费用项目清空
                this.checkExpenseItem(propValue, model);
                break;
            case "entrycostcompany":
                // 清空承担公司，还原之前的值
                if (propValue == null && valueSet[0].getOldValue() != null) {
                    this.getModel().setValue("entrycostcompany", valueSet[0].getOldValue());
                }
                break;

            case "tripexpenseitem":
                // 当且仅当预算标识是预算控制时,且费用项目被修改时,才触发重新获取申请预算额度
                if (BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())
                        && propValue != null) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), 0);
                }

                break;
            case "std_project":
                if (BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), 0);
                }
                break;
            case "vehicle":
                // With multiple vehicles disabled by config, the single vehicle is mirrored into
                // "vehicles" so both fields agree.
                if (getVihicleFromStdConfig())
                    this.getModel().setValue("vehicles", propValue);
                break;
            case "std_entrycostcenter":
                // Only a value that is neither null nor the literal "" reaches the cost-center
                // helper.
                if (propValue != null && propValue != "")
                    ErCostCenterUtil.costCenterChangeForTripEdit(this.getView(), propValue);
                break;
            default:
        }


    }

    /**
     * 所选费用项目与承担部门无关联时，清空所选费用项目
     */
    protected void checkExpenseItem(Object propValue, IDataModel model) {
        // Clears the expense item when the helper lists its id among the items not linked to the
        // chosen department; with no department nothing changes.
        if (propValue != null) {
            Set<Long> exceptRelExpItems = ExpenseItemServiceHelper.getNotRelOrgExpItemIds((Long) ((DynamicObject) propValue).getPkValue());
            DynamicObject tripExpenseItem = (DynamicObject) this.getModel().getValue("tripexpenseitem");
            if (tripExpenseItem != null && exceptRelExpItems.contains(tripExpenseItem.getLong("id"))) {
                model.setValue("tripexpenseitem", null);
            }
        }


    }

    /*
     *根据承担部门带出承担公司
     * */
    protected void costDeptChange(DynamicObject entryCostDept) {
        // Derives the cost company from the new department, passing TRUE, the current cost company
        // and the header company to the helper, and writes the id it returns.
        if (entryCostDept == null) {
            return;
        }
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        DynamicObject costCompany = (DynamicObject) this.getModel().getValue("entrycostcompany");
        CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, entryCostDept, costCompany, company);
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
        this.getModel().setValue("entrycostcompany", costCompanyId);

    }

    /**
     * Shows the rate and local amount only when the trip currency differs from the bill currency;
     * with either one empty they are hidden.
     */
    private void showExchangeRate(boolean refreshExchangeRate) {
        IDataModel model = this.getModel();
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObject tripCurrency = (DynamicObject) model.getValue("tripcurrency"); //行程币别
        DynamicObject currency = (DynamicObject) parentModel.getValue("currency"); // 单据币别
        boolean showExchangeRate = tripCurrency != null && currency != null && !tripCurrency.getPkValue().equals(currency.getPkValue()); //选择了不同的币别，显示汇率
        this.getView().setVisible(showExchangeRate, "tripexchangerate", "tripamount");

        String quoteType = "0";

        // When refreshing, the rate falls back to 1 and the quote type to "0" unless both
        // currencies are set and the parameters return values. Writing the rate then triggers the
        // tripexchangerate branch, which recomputes the amounts.
        if (refreshExchangeRate) {
            //得到汇率
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (tripCurrency != null && currency != null) {
                long sourceCurrencyId = tripCurrency.getLong("id");
                long targetCurrencyId = currency.getLong("id");
                long companyId = (Long) parentModel.getValue("company_Id");
                Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(companyId, parentModel.getValue("costcompany"), sourceCurrencyId, targetCurrencyId, model);
                quoteType = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
                exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
            }
            // The quote type is stored only on forms that have the tripquotetype field; the rate
            // is written either way.
            if (this.getModel().getProperty("tripquotetype") != null)
                this.getModel().setValue("tripquotetype", quoteType);
            this.getModel().setValue("tripexchangerate", exchangeRate);
        }
    }

    /**
     * Limits the date range picker. Trip requests with select range "1" cannot start before today,
     * and reimbursements with range "0" cannot go past today; the request case returns right away.
     */
    private void setTripDateControl() {
        IDataModel pModel = this.getView().getParentView().getModel();
        DateRangeEdit tripDate = this.getControl("tirpdate");
        String entryName = pModel.getDataEntityType().getName();
        LocalDate now = LocalDate.now();
        Long companyId = ErCommonUtils.getPk(pModel.getValue("company"));
        if (ErEntityTypeUtils.isTripReqBill(entryName) && StringUtils.equals("1", ErCommonUtils.getTripDateSelectRange(companyId))) {
            tripDate.setMinDate(ErCommonUtils.getDateFromLocalDate(now));
            return;
        } else if (ErEntityTypeUtils.isTripReimburseBill(entryName) && StringUtils.equals("0", SystemParamterUtil.getTripReimDateSelectRange(companyId))) {
            tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        }
        // The chaining rule below needs the trip-standard flag on the parent; forms without it
        // stop here.
        if (pModel.getProperty("isopentripstd") == null) {
            return;
        }
        //启用行程日期控制且启用差旅标准时，控制行程起始日期
        Object company = pModel.getValue("company");
        // Chaining is skipped for traveler rows that do not share the standard, when date control
        // or trip standards are off, and when the parent has no trip rows.
        if (((boolean) pModel.getValue("istravelers") && (boolean) pModel.getValue("travelerssamestd") == false) || !SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(company)) || !(boolean) pModel.getValue("isopentripstd") || pModel.getEntryRowCount("tripentry") == 0)
            return;
        //上一行程的结束日期作为最小日期
        int currentIndex = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
        // A new row chains to the last row, and an edited row chains to the row before it. Editing
        // row 0 gives -1 and returns, while a new row with three existing rows uses index 2.
        currentIndex = currentIndex == -1 ? pModel.getEntryRowCount("tripentry") - 1 : currentIndex - 1;
        DynamicObjectCollection tripEntry = pModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (currentIndex < 0 || tripEntry.size() == 0)
            return;
        DynamicObject preRow = tripEntry.get(currentIndex);
        Date minDate = preRow.getDate("enddate");
        // The previous row's end date becomes the earliest selectable date, which keeps trips from
        // overlapping on the picker itself.
        tripDate.setMinDate(minDate);
    }
}
