/*
 * Drives the accommodation trip-standard bill form. It fills each detail row's currency with the
 * base currency of the create org, and it narrows the F7 pick lists for standard type, reimburse
 * level, trip area and out-of-standard control users. It also prunes control users when reimburse
 * levels are removed. registerListener must attach this plugin to the four basedata controls
 * before beforeF7Select can run for them. The header reimburselevel multi-select feeds two paths:
 * the user pick-list filter, and the pruning chain propertyChanged, reimburseLevelChanged,
 * clearOutStdCtrlUserByReimburseLevel, removeOurStdCtrlUserByDiffLevel, which rewrites the
 * outtripstdctrluser value of every entryentity row.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The one beforeF7Select method serves all four registered controls and tells them apart by
 * property name.
 */
public class TripStandardAccomdationEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {


    /**
     * Each of these keys must name a basedata control on the form, since the result is cast to
     * BasedataEdit.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit control = (BasedataEdit) this.getControl("tripstandardtype");
        control.addBeforeF7SelectListener(this);
        BasedataEdit reimLevelSelect = (BasedataEdit) this.getControl("reimburselevel");
        reimLevelSelect.addBeforeF7SelectListener(this);
        BasedataEdit triparea = (BasedataEdit)this.getControl("triparea");
        triparea.addBeforeF7SelectListener(this);
        BasedataEdit outTripStdCtrlUser = (BasedataEdit)this.getControl("outtripstdctrluser");
        outTripStdCtrlUser.addBeforeF7SelectListener(this);
    }


    /**
     * Only rows of entryentity get a currency. With no create org the method returns first, so new
     * rows keep an empty currency. The base currency is looked up once per event and written to
     * every inserted row, whether one row or a batch is added.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (this.getModel().getValue("createorg") == null) {
            return;
        }
        String entryName = e.getEntryProp().getName();
        if ("entryentity".equals(entryName)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            Long createorg = (Long) ((DynamicObject) this.getModel().getValue("createorg")).getPkValue();
            Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(createorg);
            IDataModel model = this.getModel();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                model.setValue("currency", currencyId, rowIndex);
            }
        }
    }

    /**
     * Company is set from the current user before the create-org check, so it is filled even when
     * no create org exists. Rows present at creation then get the base currency the same way
     * afterAddRow gives it to later rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long companyId = TripStandardUtils.getCurrentUserCompanyId();
        this.getModel().setValue("company", companyId);
        if (this.getModel().getValue("createorg") == null) {
            return;
        }

        Long createorg = (Long) ((DynamicObject) this.getModel().getValue("createorg")).getPkValue();
        Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(createorg);
        //设置本位币
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue("currency", currencyId, i);
        }

        //默认值
        TextProp property = (TextProp) this.getModel().getProperty("includeperson");
        property.setDefValue(ResManager.loadKDString("未添加","TripStandardAccomdationEdit_0", "fi-er-formplugin", new Object[0]));
    }

    /**
     * Each branch appends to the list's existing QFilters instead of replacing them, so filters
     * already on the list parameter stay in force.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();

        ListShowParameter cardF7Param = (ListShowParameter) event.getFormShowParameter();

        // Standard types are limited to those whose attribute is either subsidy or accommodation.
        if (("tripstandardtype").equals(event.getProperty().getName())) {
            List<QFilter> qFilters = cardF7Param.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("attribute", "in", Arrays.asList(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(), ErTripExpenseItemConstant.Attribute.Accommodation.getValue())));
        }
        
        if (("reimburselevel").equals(event.getProperty().getName())) {
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            List<QFilter> qFilters = cardF7Param.getListFilterParameter().getQFilters();

            // With a create org, levels are limited by the basedata control filter for that org.
            // Without one, the always-false filter 1 != 1 empties the list, so no level can be
            // picked before the org is chosen.
            if (createOrg != null) {
                QFilter baseDataProFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel", (Long) createOrg.get("id"));
                qFilters.add(baseDataProFilter);
            } else {
                qFilters.add(new QFilter("1", "!=", "1"));
            }
        }

        if (("triparea").equals(event.getProperty().getName())) {
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            List<QFilter> qFilters = cardF7Param.getListFilterParameter().getQFilters();

            // Unlike the reimburse level branch, a null filter from the helper is skipped, which
            // leaves the list unfiltered by org.
            if (createOrg != null) {
                QFilter baseDataProFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", (Long) createOrg.get("id"));
                if(null != baseDataProFilter)
                    qFilters.add(baseDataProFilter);
            } else {
                qFilters.add(new QFilter("1", "!=", "1"));
            }
        }

        if(("outtripstdctrluser").equals(propertyName)){
            outStdCtrlUserBeforeF7Select(cardF7Param);
        }
    }

    /**
     * Builds the allowed users in two queries. The first finds the user numbers linked in
     * er_reimbursesetting_rel to the header's chosen levels; the second finds the
     * er_reimbursesetting ids for those numbers; the F7 is then restricted to those ids. Example:
     * level A linked to users u1 and u2 gives number in {u1,u2} AND audit status C, so only
     * audited settings of u1 and u2 appear.
     */
    protected void outStdCtrlUserBeforeF7Select(ListShowParameter cardF7Param){
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // Entries whose basedata reference is null are dropped before fbasedataid_id is read, so
        // an empty selection adds no id.
        Set<Long> levelIdSet = dataEntity.getDynamicObjectCollection("reimburselevel").stream().filter(level -> level.get("fbasedataid")!=null)
                .map(level -> level.getLong("fbasedataid_id")).collect(Collectors.toSet());

        QFilter qFilter = new QFilter("reimburselevel", "in", levelIdSet);

        Set<String> userNumberSet = QueryServiceHelper.query("er_reimbursesetting_rel","user.number",new QFilter[]{qFilter}).stream()
                .filter(user -> user!=null).map(user -> (String)user.get("user.number")).collect(Collectors.toSet());

        QFilter deafaultFilter = new QFilter("number", "in", userNumberSet);

        // When the fixed level id 587648782179519488 is among the chosen levels, the filter widens
        // by OR to settings whose reimburselevel is 0 or whose audit status is not C. Otherwise it
        // narrows by AND to settings with audit status C.
        if(levelIdSet.contains(587648782179519488L)){
            deafaultFilter = deafaultFilter.or(new QFilter("reimburselevel","=",0L));
            deafaultFilter = deafaultFilter.or(new QFilter("auditstatus","!=", ErBillStatusEnum.C.name()));
        }else{
            deafaultFilter = deafaultFilter.and("auditstatus", "=",ErBillStatusEnum.C.name());
        }

        Set<Long> userIdSet = QueryServiceHelper.query("er_reimbursesetting","id",new QFilter[]{deafaultFilter}).stream()
                .filter(user -> user != null).map(user -> (Long) user.get("id")).collect(Collectors.toSet());

        cardF7Param.getListFilterParameter().getQFilters().add(new QFilter("id","in",userIdSet));
        cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
    }

    /**
     * Only the first entry of the change set is read. For reimburselevel, its old and new values
     * are the multi-select collections that reimburseLevelChanged compares.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];

        if(StringUtils.equals("reimburselevel",propertyName)){
            DynamicObjectCollection oldValue = (DynamicObjectCollection)changeData.getOldValue();
            DynamicObjectCollection newValue = (DynamicObjectCollection)changeData.getNewValue();

            reimburseLevelChanged(oldValue, newValue);
        }
    }

    /**
     * Computes the level ids present before the change but not after it. Example: old {1,2,3} and
     * new {2,4} give removeDiff {1,3}. A change that only adds levels gives an empty set, which
     * the next method ignores.
     */
    private void reimburseLevelChanged(DynamicObjectCollection oldValue, DynamicObjectCollection newValue) {
        Set<Long> oldLevelIdSet= oldValue.stream().filter(level -> level.get("fbasedataid") != null)
                .map(level -> level.getLong("fbasedataid_id")).collect(Collectors.toSet());

        Set<Long> newLevelIdSet= newValue.stream().filter(level -> level.get("fbasedataid") != null)
                .map(level -> level.getLong("fbasedataid_id")).collect(Collectors.toSet());

        Set<Long> removeDiff = new HashSet<>();
        for(Long oldLevelId : oldLevelIdSet){
            if(!newLevelIdSet.contains(oldLevelId)){
                removeDiff.add(oldLevelId);
            }
        }

        clearOutStdCtrlUserByReimburseLevel(removeDiff);
    }

    /**
     * Every entryentity row is pruned and written back with setValue followed by updateView, so
     * the model value and the grid cell stay in step. The same removeDiffLevel set is passed for
     * each row, so a 0 added while pruning the first row also applies to later rows.
     */
    private void clearOutStdCtrlUserByReimburseLevel(Set<Long> removeDiffLevel) {
        if(removeDiffLevel.size() <= 0){
            return;
        }

        DynamicObjectCollection stdDetailCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        for(int i = 0; i < stdDetailCollection.size(); i++){
            DynamicObjectCollection outStdCtrlUserColl = stdDetailCollection.get(i).getDynamicObjectCollection("outtripstdctrluser");
            outStdCtrlUserColl = removeOurStdCtrlUserByDiffLevel(outStdCtrlUserColl,removeDiffLevel);

            getModel().setValue("outtripstdctrluser",outStdCtrlUserColl,i);
            getView().updateView("outtripstdctrluser",i);
        }
    }

    /**
     * Queries er_reimbursesetting for the row's selected users whose reimburselevel is among the
     * removed levels, then deletes those users from the collection in place. Removal goes through
     * the iterator so the loop can delete while walking, and the same collection is returned. When
     * the removed set holds the fixed level id, 0 is added to it, so users with level 0 are
     * removed too, matching the OR branch in outStdCtrlUserBeforeF7Select.
     */
    private DynamicObjectCollection removeOurStdCtrlUserByDiffLevel(DynamicObjectCollection outStdCtrlUserColl, Set<Long> removeDiffLevel) {
        Set<Long> userIdSet = outStdCtrlUserColl.stream().filter(user -> user.get("fbasedataid") !=null).map(user -> user.getLong("fbasedataid_id")).collect(Collectors.toSet());
        if(removeDiffLevel.contains(587648782179519488L)){
            removeDiffLevel.add(0L);
        }
        QFilter removeFilter = new QFilter("id", "in", userIdSet)
                .and(new QFilter("reimburselevel", "in", removeDiffLevel));

        userIdSet = QueryServiceHelper.query("er_reimbursesetting","id",new QFilter[]{removeFilter}).stream().filter(user -> user != null)
                .map(user -> (Long) user.getPkValue()).collect(Collectors.toSet());

        Iterator<DynamicObject> iterator = outStdCtrlUserColl.iterator();
        while(iterator.hasNext()){
            DynamicObject outStdUser = iterator.next();
            if(userIdSet.contains(outStdUser.getLong("fbasedataid_id"))){
                iterator.remove();
            }
        }

        return outStdCtrlUserColl;
    }
}
