/*
 * Drives a mobile card page that edits one row of a trip-reimbursement expense entry held by a
 * parent view. On creation it copies header fields from the parent model, then either loads the
 * parent row named by the "index" custom parameter or builds a fresh row when that index is null
 * or -1. Outside view status, it fills empty itinerary fields from the latest complete parent row.
 * While editing, propertyChanged keeps day counts, traveler counts, exchange rate, tax, non-tax
 * and local amounts in step. Saving validates the row, writes it into the parent's first tripentry
 * row's entryentity, returns the index and closes the page.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.TripHighSeasonStandardUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.enums.CreateAssignOtherNoEnum;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;
import kd.fi.er.formplugin.util.EntryCopyUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class TripReimburseNewSecondViewMobPlugin extends AbstractMobFormPlugin {

    private static Log logger = kd.bos.logging.LogFactory.getLog(TripReimburseNewSecondViewMobPlugin.class);
    private static final String BAR_SAVE = "bar_save";

    /**
     * The itinerary fields are handled as one group: bothnull treats a row as blank only when all
     * of them are empty, and copyvalue then copies all of them together from a parent row.
     */
    private static String[] fields = {"trip2from", "trip2to", "trip2startdate", "trip2enddate", "triparea", "daycount", "caldaycount"};

    /**
     * Besides the save button, this attaches the F7 selection filters for travelers, cost company
     * and cost center; each filter reads model or parent values at the moment it is registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BAR_SAVE);
        this.setTravelsF7Filter();
        this.setCostCompanyF7Filter();
        this.setCostCentorF7Filter();
    }

    /**
     * The cost-center filter listener is bound to this view; when the form has no travelcostcenter
     * control, no filter is attached.
     */
    private void setCostCentorF7Filter() {
        BasedataEdit costCenterF7 = getControl("travelcostcenter");
        if(costCenterF7 != null){
            BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener =
                    new BeforeCostCenterF7SelectListener(this.getView());
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    /**
     * The listener is built only when the control exists and travelcostdept already holds a value.
     * Department and company primary keys are passed in when the listener is constructed, so this
     * call sees only the values present at registration.
     */
    protected void setCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = getControl("travelcostcompany");
        Object costDept = getModel().getValue("travelcostdept");
        Object company = getModel().getValue("company");
        if(costCompanyF7 != null && costDept != null){
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener =
                    new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }

    }


    /**
     * Company and org are read from the parent view's model, so this page expects to be opened
     * from a parent bill form.
     */
    protected void setTravelsF7Filter() {
        MulBasedataEdit travelersF7 = getControl("trip2travelers");
        DynamicObject company = (DynamicObject) getView().getParentView().getModel().getValue("company");
        DynamicObject org = (DynamicObject) getView().getParentView().getModel().getValue("org");
        TripBillTravelerUtils.getF7FilterInfo(company, org, travelersF7);

    }

    /**
     * Header fields must be copied first, because initEntryData and initEntryRow read currency,
     * costcompany, costdept, headhappendate and headexpenseitem from this model. In view status,
     * blank comment fields are hidden per row.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initHeadFieldValue();
        this.initEntryData();
        ShowPageUtils.setMobilePageFormStatus(this.getView());
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            hideField("comment");
        }
    }

    /**
     * Recomputes row 0's amount from the travel standard only under all of these conditions: bill
     * status A or D, row 0 has an expense item with attribute "1" and ctrltype "1", the row is new
     * (index -1) or the parent row at index has no destination, and orientryamount is not null.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Integer index = (Integer) getView().getFormShowParameter().getCustomParam("index");
        String billStatus = (String) getView().getParentView().getModel().getValue("billstatus");
        DynamicObject tripExpenseItem = (DynamicObject) this.getModel().getValue("expenseitem", 0, 0);
        // 单据状态为A、D，新增行或父单据该行没有目的地时，按标准金额初始化原币金额
        if (StringUtils.equalsAny(billStatus, "A", "D") && tripExpenseItem != null && StringUtils.equals("1", tripExpenseItem.getString("attribute"))
                && StringUtils.equals("1", tripExpenseItem.getString("ctrltype")) && (index != null && (index == -1 || getView().getParentView().getModel().getValue("trip2to", index, 0) == null)
                && this.getModel().getValue("orientryamount") != null)) {
            // The amount and derived values are written between beginInit and endInit so that
            // propertyChanged does not fire; entryOriAmountChange is therefore called by hand, and
            // updateView then refreshes the card.
            this.getModel().beginInit();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // High-season standards apply only when the trip standard switch, the standard
            // condition and the high-season switch are all true.
            Boolean isOpenHighSeasonStd = dataEntity.getBoolean("isopentripstd") && dataEntity.getBoolean("tripstandcon") &&
                    dataEntity.getBoolean("isopenhighseasontripstd");
            BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd,
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(0));
            this.getModel().setValue("orientryamount", oriMaxStdAmount, 0);
            // needRecalculate is false here, so the existing taxamount is kept and only
            // entryamount, notaxamount and deductibletax follow the new original amount.
            entryOriAmountChange(this.getModel(), 0, false);
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
        Object company = getView().getParentView().getModel().getValue("company");
        // Cost-company editability is set from the company parameter only while the bill is in
        // status A; in other statuses the control keeps its default state.
        if(billStatus !=null && StringUtils.equals(billStatus, "A")){
            setCostCompanyEnable(company, 0);
        }
        // 行程日期只能选到当天
        if (StringUtils.equals(SystemParamterUtil.getTripReimDateSelectRange(
                ErCommonUtils.getPk(getView().getParentView().getModel().getValue("company"))), "0")) {
            DateEdit tripStartDate = getControl("trip2startdate");
            DateEdit tripEndDate = getControl("trip2enddate");
            LocalDate now = LocalDate.now();
            tripStartDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
            tripEndDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        }
        Object costorgusemodeObj = getModel().getValue("costorgusemode");
        if(costorgusemodeObj instanceof String){
            String costOrgUseMode = (String) costorgusemodeObj;
            int costCompanyshowType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
            // The cost center on row 0 is hidden when the expense-assume show type is 1 or 3 and
            // costorgusemode is "1" or "2"; any other combination leaves it visible.
            if((costCompanyshowType == 1 || costCompanyshowType == 3)
                && (StringUtils.equals(costOrgUseMode, "1")
                || StringUtils.equals(costOrgUseMode, "2")
            )){
                CardEntry entry = getControl("entryentity");
                if(entry != null){
                    entry.setChildVisible(false, 0, "travelcostcenter");
                }
            }

        }


    }

    /**
     * The parameter value "0" disables the travel cost company on the given row. Any other value,
     * including null, enables it.
     */
    private void setCostCompanyEnable(Object company, int index) {
        String enableCostCompanyEdit = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "enablecostcompanyedit");
        // 0-不允许修改费用承担公司，其他-允许修改
        if(!StringUtils.equals("0", enableCostCompanyEdit)){
            this.getView().setEnable(Boolean.TRUE,index ,"travelcostcompany");
        }else{
            this.getView().setEnable(Boolean.FALSE, index,"travelcostcompany");
        }
    }

    /**
     * A row's field is hidden only when its value is blank. The value is cast to String, so this
     * works only for text fields.
     */
    private void hideField(String fieldName) {
        CardEntry accountCard = this.getControl("entryentity");
        int accountEntrySize = this.getModel().getEntryRowCount("entryentity");
        for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            if (StringUtils.isBlank((String) this.getModel().getValue(fieldName, rowIndex))) {
                accountCard.setChildVisible(false, rowIndex, fieldName);
            }
        }
    }

    /**
     * Nothing is copied when the page has no parent view; the entry initialisers then see empty
     * header values.
     */
    protected void initHeadFieldValue() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            setValue(pModel, "currency", "iscurrency", "company", "org", "billstatus",
                    "isopentripstd", "isopenhighseasontripstd", "tripstandcon", "isnoctrltripvhcctrlv",
                    "istravelers", "ismulwayto", "travelerssamestd", "ismultiexpitem", "costdept", "costcompany",
                    "headhappendate", "headexpenseitem", "itemamountedit", "bizdate","costorgusemode");
        }
    }

    /**
     * A field is copied only when the parent model declares that property, so a field missing from
     * the parent keeps this model's default instead of failing.
     */
    private void setValue(IDataModel pModel, String... fields) {
        for (String field : fields) {
            if (pModel.getProperty(field) != null) {
                this.getModel().setValue(field, pModel.getValue(field));
            }
        }
    }

    /**
     * An index that is not null and not -1 means an existing parent row is being edited. That row
     * is copied into this model under init, so no change events fire, and any travel defaults
     * still empty are then taken from the header values.
     */
    protected void initEntryData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Integer index = (Integer) formShowParameter.getCustomParam("index");
        if (index != null && index != -1) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                this.getModel().beginInit();
                DynamicObjectCollection entryColl = parentView.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0)
                        .getDynamicObjectCollection("entryentity");
                int newRowIndex = MobileEntryUtil.addEntryToModel(this.getModel(), "entryentity", entryColl.get(index), true);
                if (getModel().getValue("travelcostcompany") == null) {
                    getModel().setValue("travelcostcompany", getModel().getValue("costcompany"), newRowIndex);
                }
                if (getModel().getValue("travelcostdept") == null) {
                    getModel().setValue("travelcostdept", getModel().getValue("costdept"), newRowIndex);
                }
                if (getModel().getValue("travelhappendate") == null) {
                    getModel().setValue("travelhappendate", getModel().getValue("headhappendate"), newRowIndex);
                }
                if (getModel().getValue("travelexpenseitem") == null) {
                    // When the ismultiexpitem property is absent, the row is treated as
                    // single-item and receives the header expense item. With multiple items, the
                    // row item is left empty for the user.
                    Boolean ismultiexpite = false;
                    if (getModel().getProperty("ismultiexpitem") != null) {
                        ismultiexpite = (Boolean) getModel().getValue("ismultiexpitem");
                    }
                    //单一费用项：默认带出主表费用项
                    if(!ismultiexpite){
                        getModel().setValue("travelexpenseitem", getModel().getValue("headexpenseitem"), newRowIndex);
                    }
                    // The quota-control department is always derived from the header expense item
                    // and cost department whenever the row had no travel expense item, even in
                    // multi-item mode.
                    Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(
                            (DynamicObject)getModel().getValue("headexpenseitem"),
                            (DynamicObject)getModel().getValue("costdept"),
                            this.getModel()
                    );
                    getModel().setValue("travelquotactldept", quotaCtrlDeptId, newRowIndex);
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity", newRowIndex);
            }
        } else {
            // A new row is initialised at position 0, which relies on the newly created data
            // already containing one entry row.
            this.initEntryRow(0);
        }
        // Itinerary copying is skipped in view status so that a read-only page does not alter the
        // row it shows.
        if (!OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            fillTripValue();
        }
    }

    /**
     * For each row whose itinerary fields are all empty, and whose expense item is not in the
     * "other" attribute list, the itinerary is copied from the nearest complete parent row. The
     * values are set directly on the DynamicObject rather than through the model, so no
     * propertyChanged events fire and daycount is copied rather than recalculated.
     */
    private void fillTripValue() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryColl) {
                //行程字段均为空时，从父单据已填写的行复制行程信息（其他类费用除外）
                if (bothnull(entry, fields)) {
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
                    if (expenseitem != null && ErTripExpenseItemConstant.Attribute.getOtherLst().contains(expenseitem.get("attribute"))) {
                        continue;
                    }

                    DynamicObject hadValueEntry = getHadValueEntry(parentView);
                    if (hadValueEntry != null) {
                        copyvalue(entry, hadValueEntry, fields);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when every listed field is empty. A value counts as empty when it is null,
     * an Integer or Long equal to 0, a BigDecimal comparing equal to zero, or an empty String. Any
     * other non-null value counts as filled. For example, trip2from null, daycount 0 and the rest
     * null gives true, while a set trip2to gives false. An empty field list yields true.
     */
    private boolean bothnull(DynamicObject entry, String... fields) {
        boolean bothnull = true;
        for (String field : fields) {
            boolean isnull = false;
            Object value = entry.get(field);
            if (value == null) {
                isnull = true;
            } else if (value instanceof Integer && ((Integer) value).intValue() == 0) {
                isnull = true;
            } else if (value instanceof Long && ((Long) value).compareTo((long) 0) == 0) {
                isnull = true;
            } else if (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                isnull = true;
            } else if (value instanceof String && StringUtils.isEmpty((String) value)) {
                isnull = true;
            }

            bothnull = bothnull && isnull;
        }
        return bothnull;
    }

    /**
     * Each listed field on the target row is overwritten with the source row's value, whether or
     * not the target already held a value.
     */
    private void copyvalue(DynamicObject entry, DynamicObject hadValueEntry, String... fields) {
        for (String field : fields) {
            entry.set(field, hadValueEntry.get(field));
        }
    }

    /**
     * 获取最后一行有值的
     */
    protected DynamicObject getHadValueEntry(IFormView parentView) {

        // Scans the parent rows backward from the edited row, or from the last row for a new one,
        // and returns the first row with a positive orientryamount, an end date and a destination.
        // For example, with three parent rows and a new entry, row 2 with amount 0 is skipped and
        // row 1 with amount 500, an end date and a destination is returned. An empty parent list
        // starts at -1, so the loop does not run and null is returned.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Integer index = (Integer) formShowParameter.getCustomParam("index");
        DynamicObjectCollection parentColl = parentView.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0)
                .getDynamicObjectCollection("entryentity");
        if(index == null || index == -1){
            index = parentColl.size()-1;
        }
        for (int i = index; i >= 0; i--) {
            DynamicObject entry = parentColl.get(i);
            if (entry.getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) > 0
                    && entry.get("trip2enddate") != null && entry.get("trip2to") != null) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Values are set through the model, so change events fire. Setting trip2travelers later, for
     * example, lets propertyChanged fill trip2travelerscount.
     */
    private void initEntryRow(int i) {
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        getModel().setValue("entrycurrency", currency == null ? null : currency.getPkValue(), i);
        getModel().setValue("exchangerate", BigDecimal.ONE, i);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The expense item comes from the "tripexpenseitem" custom parameter supplied by the
        // opener, not from the header.
        getModel().setValue("expenseitem", formShowParameter.getCustomParam("tripexpenseitem"), i);
        getModel().setValue("travelcostcompany", getModel().getValue("costcompany"), i);
        getModel().setValue("travelcostdept", getModel().getValue("costdept"), i);
        getModel().setValue("travelhappendate", getModel().getValue("headhappendate"), i);
        getModel().setValue("travelexpenseitem", getModel().getValue("headexpenseitem"), i);
        //获取预算控制部门
        Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(
                (DynamicObject) getModel().getValue("headexpenseitem"),
                (DynamicObject) getModel().getValue("costdept"),
                this.getModel()
        );
        getModel().setValue("travelquotactldept", quotaCtrlDeptId, i);


        //根据表体费用项初始化税率、是否可抵扣
        DynamicObject expenseItem = (DynamicObject) getModel().getValue("expenseitem", i);
        refreshTaxOfItem(i, expenseItem);
        // Marking the row as manual makes later expense-item changes in propertyChanged refresh
        // the tax from the item instead of from invoices.
        getModel().setValue("itemfrom", ItemFrom.Manual.getValue());
        initTravels(i);
    }

    /**
     * The travelers field receives a one-element array holding the parent applier's primary key.
     * The resulting change event sets trip2travelerscount to 1.
     */
    protected void initTravels(int rowIndex) {
        Object applier = getView().getParentView().getModel().getValue("applier");
        getModel().setValue("trip2travelers", new Long[]{ErCommonUtils.getPk(applier)}, rowIndex);
    }

    /**
     * Save runs validation, writes the row into the parent, nudges the parent's exchange rate so
     * that its listeners recompute, returns the row index, flags the mobile trip-standard grid in
     * the action cache, refreshes the parent and closes this page.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BAR_SAVE.equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (requiredProps(entryEntity)) {
                return;
            }
            IFormView parentView = this.getView().getParentView();
            DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
            DynamicObjectCollection parentEntry = parentDataEntity.getDynamicObjectCollection("tripentry").get(0)
                    .getDynamicObjectCollection("entryentity");
            FormShowParameter param = this.getView().getFormShowParameter();
            Integer rowIndex = (Integer) param.getCustomParam("index");
            int rowNum = 0;
            // For a new row, the collection is copied into the parent and the added row is taken
            // as the last one. For example, two parent rows become three, so rowIndex is 2 and seq
            // is 3. The expense item and high-season day count are then set through the parent
            // model so that its listeners run.
            if (rowIndex == null || rowIndex == -1) {
                EntryCopyUtil.copyColl2TargetColl(parentEntry, entryEntity);
                rowIndex = parentEntry.size() - 1;
                parentEntry.get(rowIndex).set("seq", parentEntry.size());
                parentView.getModel().setValue("expenseitem", this.getModel().getValue("expenseitem", 0), rowIndex, 0);
                parentView.getModel().setValue("highseasondaycount", this.getModel().getValue("highseasondaycount", 0), rowIndex, 0);
                if (rowIndex == 0) {
                    //有可能手工行会更改表头费用项目，先修改状态，关闭监听
                    parentView.getModel().beginInit();
                    parentView.getModel().setValue("headexpenseitem", this.getModel().getValue("travelexpenseitem", 0), rowIndex, 0);
                    parentView.getModel().endInit();
                }
                rowNum = rowIndex;
            } else {
                int index = (Integer) param.getCustomParam("index");
                rowNum = index;
                parentView.getModel().setValue("expenseitem", this.getModel().getValue("expenseitem", 0), index, 0);
                parentView.getModel().setValue("trip2startdate", this.getModel().getValue("trip2startdate", 0), index, 0);
                parentView.getModel().setValue("trip2enddate", this.getModel().getValue("trip2enddate", 0), index, 0);
                parentView.getModel().setValue("caldaycount", this.getModel().getValue("caldaycount", 0), index, 0);
                parentView.getModel().setValue("highseasondaycount",
                        this.getModel().getValue("highseasondaycount", 0), index, 0);
                if (index == 0) {
                    //有可能手工行会更改表头费用项目，先修改状态，关闭监听
                    parentView.getModel().beginInit();
                    parentView.getModel().setValue("headexpenseitem", this.getModel().getValue("travelexpenseitem", 0), index, 0);
                    parentView.getModel().endInit();
                }
                EntryCopyUtil.copyDynamicObject(entryEntity.get(0), parentEntry.get(index), Sets.newHashSet("seq", "expenseitem",
                        "trip2startdate", "trip2enddate", "highseasondaycount", "caldaycount"));
            }
            // Setting the exchange rate to rate plus 0.01 and then back to the rate produces two
            // real changes on the parent row, which triggers the parent's exchange-rate handling
            // while leaving the final value unchanged. For example, 1 becomes 1.01 and then 1
            // again.
            BigDecimal val = (BigDecimal) this.getModel().getValue("exchangerate", 0);
            parentView.getModel().setValue("exchangerate", val.add(new BigDecimal("0.01")), rowNum, 0);
            parentView.getModel().setValue("exchangerate", val, rowNum, 0);
            // The returned "index" tells the parent which row was written; for a new row it is the
            // appended row's position.
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            map.put("index", rowIndex);
            this.getView().returnDataToParent(map);
            this.getView().sendFormAction(parentView);
            ActionLocalCache.get().put(CreateAssignOtherNoEnum.TRIPSTD_GRID_MOB.getVal(), true);
            parentView.updateView();
            this.getView().close();
        }
    }

    /**
     * Rows are checked in order, and the first missing value shows one tip and returns true, which
     * stops the save. The expense item is always required; the departure place only for vehicle
     * items; and the destination, both trip dates and at least one traveler unless the item has an
     * "other" attribute. Because the checks form an else-if chain, each call reports at most one
     * problem.
     */
    private boolean requiredProps(DynamicObjectCollection entrys) {
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
            if (expenseitem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“差旅项目”。", "TripReimburseNewSecondViewMobPlugin_0", "fi-er-formplugin", new Object[0]));
                return true;
            }

            DynamicObject bill = getModel().getDataEntity();
            Long companyId = (Long) bill.getDynamicObject("company").getPkValue();
            SystemParamterUtil.isEnableTripStandard(companyId);
            boolean isVehicle = vehicleAttibute(expenseitem);
            boolean isOther = otherAttibute(expenseitem);

            if (entry.get("trip2from") == null && isVehicle) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“出发地”。", "TripReimburseNewSecondViewMobPlugin_1", "fi-er-formplugin", new Object[0]));
                return true;
            } else if (entry.get("trip2to") == null && !isOther) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“目的地”。", "TripReimburseNewSecondViewMobPlugin_2", "fi-er-formplugin", new Object[0]));
                return true;
            } else if ((entry.get("trip2startdate") == null || entry.get("trip2enddate") == null) && !isOther) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“行程期间”。", "TripReimburseNewSecondViewMobPlugin_3", "fi-er-formplugin", new Object[0]));
                return true;
            } else if ((entry.get("trip2travelers") == null || ((MulBasedataDynamicObjectCollection) entry.get("trip2travelers")).size() == 0) &&
                    !isOther) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“出差人”。", "TripReimburseNewSecondViewMobPlugin_4", "fi-er-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }


    /**
     * Only the first entry of the change set is used, so every branch acts on that change's row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        int rowIndex = valueSet[0].getRowIndex();
        valueSet[0].getParentRowIndex();
        IDataModel model = this.getModel();
        Date startDate;
        Date endDate;
        switch (propName) {
            case "trip2travelers":
                DynamicObjectCollection travelers = (DynamicObjectCollection) valueSet[0].getNewValue();
                // A cleared traveler list gives a count of 0; otherwise the count equals the
                // number of selected travelers.
                model.setValue("trip2travelerscount", travelers == null ? 0 : travelers.size(), rowIndex);
                break;
            // A change to either date recomputes daycount from the new value and the other date
            // currently on the row.
            case "trip2startdate":
                startDate = (Date) valueSet[0].getNewValue();
                endDate = (Date) this.getModel().getValue("trip2enddate", rowIndex);
                setTripDays(startDate, endDate, rowIndex);
                break;
            case "trip2enddate":
                endDate = (Date) valueSet[0].getNewValue();
                startDate = (Date) this.getModel().getValue("trip2startdate", rowIndex);
                setTripDays(startDate, endDate, rowIndex);
                break;
            case "taxrate":
                entryOriAmountChange(this.getModel(), e.getChangeSet()[0].getRowIndex(), true);
                break;
            // The tax is recalculated only when the row's tax rate is non-zero. At a zero rate the
            // current taxamount is kept, and notaxamount becomes the original amount minus that
            // tax.
            case "orientryamount":
            case "airportconstructionfee":
                BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", e.getChangeSet()[0].getRowIndex());
                // 税率不为零时重新计算税额
                entryOriAmountChange(this.getModel(), e.getChangeSet()[0].getRowIndex(), taxRate.compareTo(BigDecimal.ZERO) != 0);
                break;
            // An exchange-rate change alters only the local amount and the non-tax split; the
            // stored tax amount is kept.
            case "exchangerate":
                entryOriAmountChange(this.getModel(), e.getChangeSet()[0].getRowIndex(), false);
                break;
            // A tax amount set by hand or by the recalculation above refreshes the deductible tax
            // and notaxamount.
            case "taxamount":
                refreshNotaxAmount(rowIndex);
                break;
            case "entrycurrency":
                DynamicObject currency = (DynamicObject) valueSet[0].getNewValue();
                // Clearing the currency is undone by restoring the previous value, and the rate
                // lookup is skipped.
                if (currency == null) {
                    model.setValue("entrycurrency", valueSet[0].getOldValue());
                    return;
                }
                Long orcCurrencyId = (Long) currency.getPkValue();
                Object company = this.getView().getParentView().getModel().getValue("company");
                Object costcompany = this.getView().getParentView().getModel().getValue("costcompany");
                Object bizdate = this.getView().getParentView().getModel().getValue("bizdate");
                // The rate is looked up from system parameters using the parent's company, cost
                // company and business date, converting from the row currency to the header
                // currency.
                Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(company, costcompany, orcCurrencyId, (Long) this.getModel().getValue("currency_Id"), bizdate);
                // A missing quote type falls back to "0", meaning direct quotation where the
                // amount is multiplied, and a missing rate falls back to 1. Setting exchangerate
                // then fires the exchange-rate case, which recomputes entryamount.
                String detailQuoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                model.setValue("detailquotetype", detailQuoteType);
                model.setValue("exchangerate", exchangeRate);
                break;
            case "expenseitem":
                // 1. 手工录入费用项目变更时，根据费用项目刷新税率、是否可抵扣
                // 2. 发票云费用项目变更时，根据费用项目和对应发票刷新是否可抵扣
                if (valueSet[0].getNewValue() == null) {
                    model.setValue("expenseitem", valueSet[0].getOldValue(), valueSet[0].getRowIndex());
                    return;
                }
                DynamicObject expenseItemDO = (DynamicObject) valueSet[0].getNewValue();

                //计算父单据对应行号
                IFormView parentView = this.getView().getParentView();
                IDataModel parentModel = parentView.getModel();
                DynamicObject parentDataEntity = parentModel.getDataEntity(true);
                DynamicObjectCollection parentEntry = parentDataEntity.getDynamicObjectCollection("tripentry").get(0)
                        .getDynamicObjectCollection("entryentity");
                FormShowParameter param = this.getView().getFormShowParameter();
                Integer pRowIndex = (Integer) param.getCustomParam("index");
                // A new row maps to the parent's last row. With an empty parent list this gives
                // -1, which the later guard checks for.
                if (pRowIndex == null || pRowIndex == -1) {
                    pRowIndex = parentEntry.size() - 1;
                }


                String itemFrom = valueSet[0].getDataEntity().getString("itemfrom");

                // Manual rows take their tax rate and offset from the expense item. Invoice-cloud
                // rows keep their tax rate and recompute only the offset flag.
                if (StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {
                    refreshTaxOfItem(rowIndex, expenseItemDO);
                } else if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
                    DynamicObject pDataEntity = this.getView().getParentView().getModel().getDataEntity(true);

                    //费用项目是否可抵扣
                    boolean itemOffset = expenseItemDO.getBoolean("isoffset");

                    //判断纳税主体的属性
                    boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(parentView.getModel());

                    // The offset is true only when the item allows deduction, the taxpayer can
                    // deduct, and the invoices linked to the parent row's primary key are
                    // deductible. Those invoices are found through automatic or manual mapping,
                    // depending on the parent's automapinvoice flag.
                    if (pRowIndex != null && pRowIndex != -1) {
                        DynamicObject itemEntry = parentEntry.get(pRowIndex);
                        Long entryId = ErCommonUtils.getPk(itemEntry);
                        boolean invoiceOffset;
                        // 判断是否自动映射
                        if (pDataEntity.getBoolean("automapinvoice")) {
                            List<DynamicObject> invoiceEntry = InvoiceUtils.getAutoInvoiceItemByItemId(pDataEntity, entryId);

                            invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(invoiceEntry);

                        } else {
                            List<DynamicObject> invoiceEntry = InvoiceUtils.getNonAutoInvoiceItemByItemId(pDataEntity, entryId);
                            invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(invoiceEntry);
                        }
                        invoiceOffset = invoiceOffset && isOrgOffset;
                        logger.info("rowIndex:" + rowIndex + ", invoiceOffset:" + invoiceOffset);
                        boolean isOffset = itemOffset && invoiceOffset;
                        this.getModel().setValue("offset", isOffset, rowIndex);
                    }

                }
                break;
            case "offset":
                break;
            default:
                break;
        }
    }

    /**
     * The item's tax rate is always written to the row. That write fires the taxrate case, which
     * recalculates tax and non-tax amounts. Without a view the method returns before changing
     * anything.
     */
    private void refreshTaxOfItem(int rowIndex, DynamicObject expenseItemDO) {

        IDataModel model = this.getModel();
        if (this.getView() == null) {
            return;
        }
        IFormView parentView = this.getView().getParentView();
        //判断纳税主体的属性
        IDataModel parentModel = parentView.getModel();
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(parentModel);

        Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));

        BigDecimal taxRate = expenseItemDO.getBigDecimal("taxrate");
        boolean itemOffset = expenseItemDO.getBoolean("isoffset");

        model.setValue("taxrate", taxRate, rowIndex);

        //手工新增费用允许抵扣且纳税主体可抵扣时，按费用项目设置是否可抵扣
        Boolean offsetOfExpense = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        offsetOfExpense = offsetOfExpense && isOrgOffset;

        if (offsetOfExpense) {
            model.setValue("offset", itemOffset, rowIndex);
        } else {
            model.setValue("offset", false, rowIndex);
        }

    }

    /**
     * The deductible tax is refreshed first. Then notaxamount is set to the original amount minus
     * the tax, with null counted as zero. For example, 1060 minus 60 gives 1000, and a null tax
     * gives the full original amount.
     */
    private void refreshNotaxAmount(int rowIndex) {
        IDataModel model = getModel();
        BigDecimal orientryAmount = (BigDecimal) model.getValue("orientryamount");
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount");
        refreshDeductibletax(model, taxAmount, rowIndex);
        orientryAmount = ObjectUtils.defaultIfNull(orientryAmount, BigDecimal.ZERO);
        taxAmount = ObjectUtils.defaultIfNull(taxAmount, BigDecimal.ZERO);
        BigDecimal noTaxAmount = orientryAmount.subtract(taxAmount);
        model.setValue("notaxamount", noTaxAmount);
    }

    /**
     * The day count comes from CommonServiceHelper.calcDays and is written to row rowIndex under
     * parent row 0.
     */
    protected void setTripDays(Date startDate, Date endDate, int rowIndex) {
        this.getModel().setValue("daycount", CommonServiceHelper.calcDays(startDate, endDate), rowIndex, 0);
    }


    /**
     * The local-currency amount is refreshed first from the original amount and exchange rate. The
     * tax and non-tax split is then refreshed, and it depends only on the original amount.
     */
    private void entryOriAmountChange(IDataModel model, int index, boolean needRecalculate) {
        // 根据原币和汇率重新计算本位币
        refreshEntryAmount(model, "orientryamount", "entryamount", "exchangerate", index);
        // 重新计算不含税和税额
        whenTaxRateOrExpenseAmountChanged(model, index, needRecalculate);
    }

    /**
     * The deductible tax equals the tax amount when the row is marked offset and is zero
     * otherwise.
     */
    private void refreshDeductibletax(IDataModel dataModel, BigDecimal taxAmount, int index) {
        if ((Boolean) dataModel.getValue("offset", index)) {
            dataModel.setValue("deductibletax", taxAmount, index);
        } else {
            dataModel.setValue("deductibletax", BigDecimal.ZERO, index);
        }
    }

    /**
     * The rate is stored as a percentage and scaled to a fraction with four decimal places. The
     * tax is rounded to the row currency's amtprecision. For example, an original amount of 1060,
     * a fee of 60 and a rate of 6 give 1000 × 0.06 / 1.06 = 56.60 at precision 2, and a non-tax
     * amount of 1003.40. Without recalculation, the row's current taxamount is used.
     */
    private void whenTaxRateOrExpenseAmountChanged(IDataModel model, int index, boolean needRecalculate) {
        IDataModel dataModel = this.getModel();
        BigDecimal taxAmount;
        BigDecimal expenseAmountOri = (BigDecimal) dataModel.getValue("orientryamount", index);
        BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate", index);
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
        DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("entrycurrency", index);
        int precision = expenseCurrencyDO.getInt("amtprecision");
        if (needRecalculate) {
            // 税额=（原币-机建费）×税率/（1+税率），不含税金额=原币-税额
            BigDecimal airportConstrutionAmount = (BigDecimal) this.getModel().getValue("airportconstructionfee", index);
            airportConstrutionAmount = ObjectUtils.defaultIfNull(airportConstrutionAmount, BigDecimal.ZERO);
            taxAmount = expenseAmountOri.subtract(airportConstrutionAmount).multiply(expenseTaxrate).divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
        } else {
            taxAmount = (BigDecimal) this.getModel().getValue("taxamount", index);
        }
        BigDecimal noTaxAmount = expenseAmountOri.subtract(taxAmount);
        boolean isAllowEditTaxAndTaxRate = SystemParamterUtil.isEnableItemAmountEdit(ErCommonUtils.getPk(model.getValue("company")));

        boolean automapinvoice = false;
        IFormView view = this.getView();
        if (view != null) {
            IFormView pView = view.getParentView();
            if (pView != null) {
                automapinvoice = pView.getModel().getDataEntity(true).getBoolean("automapinvoice");
            }
        }

        Boolean isFromInCloud = org.apache.commons.lang.StringUtils.equals((String) model.getValue("itemfrom"), ItemFrom.InvoiceCloud.getValue());

        // The results are not written when the row comes from the invoice cloud, invoices are
        // auto-mapped and the company does not allow editing tax, so the invoice-derived amounts
        // stay as they are.
        boolean isNotAllow = isFromInCloud && automapinvoice && !isAllowEditTaxAndTaxRate;

        if(!isNotAllow){
            dataModel.setValue("taxamount", taxAmount, index);
            dataModel.setValue("notaxamount", noTaxAmount, index);
            refreshDeductibletax(this.getModel(), taxAmount, index);
        }
    }

    /**
     * A null or zero exchange rate is treated as 1. Quote type "0" multiplies and any other value
     * divides, and the result is rounded to the header currency precision with rounding mode 5,
     * which is BigDecimal's legacy ROUND_HALF_DOWN. For example, 100 at rate 7.1234 gives 712.34
     * when multiplying and 14.04 when dividing, at precision 2.
     */
    private void refreshEntryAmount(IDataModel model, String oriAmountField, String amountField, String exchangeRateField, int index) {
        BigDecimal oriAmount = (BigDecimal) model.getValue(oriAmountField);
        BigDecimal exchangeRate = (BigDecimal) model.getValue(exchangeRateField);
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            exchangeRate = BigDecimal.ONE;
        }
        String detailquotetype = (String) model.getValue("detailquotetype", index);
        BigDecimal amount = BigDecimal.ZERO;
        if ("0".equals(detailquotetype)) {
            amount = oriAmount.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, "currency"), 5);
        } else {
            amount = oriAmount.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, "currency"), 5);
        }

        model.setValue(amountField, amount, index);
    }

    /**
     * These checks test whether the item's attribute belongs to the vehicle, other or subsidy list
     * defined in ErTripExpenseItemConstant.Attribute.
     */
    private boolean vehicleAttibute(DynamicObject expenseitem) {
        return ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(expenseitem.get("attribute"));
    }

    protected boolean otherAttibute(DynamicObject expenseitem) {
        return ErTripExpenseItemConstant.Attribute.getOtherLst().contains(expenseitem.get("attribute"));
    }

    protected boolean subsidyAttribute(DynamicObject expenseitem) {
        return  ErTripExpenseItemConstant.Attribute.getSubsidyLst().contains(expenseitem.get("attribute"));
    }
}
