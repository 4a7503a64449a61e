/*
 * Backs the mobile page that edits the expense rows of a quota application bill. New rows, and the
 * rows already present on a new page, are filled from the parent view's company and applier, with
 * an effective date on day 1 of next month and a due date on the last day of that year. F7 pickers
 * are narrowed: employees to users in the row company's subordinate organisations, expense items
 * to quota-controlled leaf items, and cost companies to enabled ones. Before "btn_save" acts,
 * every row is checked for the required fields, and the click is cancelled at the first incomplete
 * row. A change of cost company triggers a validity check of the row's expense item.
 */
package kd.fi.er.formplugin.daily.reimctl.mobile;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.LeafExpenseItemSelectListener;
import kd.fi.er.formplugin.daily.reimctl.ErApplyReimburseAmountNewPlugin;

/**
 * Description 移动端--额度申请单新增分录页面
 */

public class ErReimctlDetailMobPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(ErReimctlDetailMobPlugin.class);
    /**
     * Required row fields checked in beforeClick. A field missing from the model is skipped, and a
     * BigDecimal equal to zero counts as empty.
     */
    private static final String[] mustInputProp = {"entrycompany", "entryemployee", "entrycostcompany", "expenseitem", "entrycurrency", "expenseamount", "entryeffectivedate", "entryduedate"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        UserEdit userEdit = (UserEdit) this.getControl("entryemployee");
        if(userEdit!=null){
            userEdit.addBeforeF7SelectListener(this);
        }
        //费用项目只能选择参与额度控制的
        BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("expenseitem");
        if (expenseitemF7 != null) {
            expenseitemF7.addBeforeF7SelectListener(event -> {
                ListShowParameter showParam = (ListShowParameter)event.getFormShowParameter();
                // The same filter is added to both the tree and the list of the picker, so
                // quota-controlled items are enforced in either view.
                List<QFilter> qFilter = Collections.singletonList(new QFilter("isreimburseamountctl", "=", "1"));
                showParam.getTreeFilterParameter().getQFilters().addAll(qFilter);
                showParam.getListFilterParameter().getQFilters().addAll(qFilter);
            });
            //设置费用项目只能选择叶子节点
            expenseitemF7.addBeforeF7SelectListener(new LeafExpenseItemSelectListener("expenseitem"));
        }

        BasedataEdit entrycostcompanyF7 = (BasedataEdit) this.getControl("entrycostcompany");
        if (entrycostcompanyF7 != null) {
            entrycostcompanyF7.addBeforeF7SelectListener(this);
        }
        addClickListeners("btn_save");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        if ("entryemployee".equals(arg0.getProperty().getName())) {
            //弹出F7前增加过滤条件
            int rowindex = arg0.getRow(); //获取行号码
            // The employee range depends on the company of the same row, so rows can have
            // different ranges.
            DynamicObject company = (DynamicObject) this.getModel().getValue("entrycompany", rowindex);
            if (company != null) {
                // The organisation list holds the company's master id and its subordinates. The
                // users loaded from cache are those whose department master id is in that list.
                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(company.get("masterid").toString())), true);
                QFilter qFilter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                List<String> list = Lists.newArrayList();
                Map<Object, DynamicObject> reimburserRang  = BusinessDataServiceHelper.loadFromCache("bos_user",new QFilter[]{qFilter});
                if(reimburserRang!= null && reimburserRang.size()>0){
                    reimburserRang.forEach((key,value) -> list.add(String.valueOf(key)));
                }
                // User keys are passed as strings in the custom parameter "rang". When no users
                // match, an empty list is passed. With no row company, no range is set.
                arg0.getFormShowParameter().setCustomParam("rang",list);
            }
        }
        if (("entrycostcompany").equals(arg0.getProperty().getName())) {
            QFilter qFilter = new QFilter("enable", "=", true);
            // 先清空默认过滤条件
            arg0.getCustomQFilters().clear();

            arg0.getCustomQFilters().add(qFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 为新增页面默认的分录行填充默认值
        IDataModel model = getModel();
        // On a new page the rows already present receive no afterAddRow call, so each one is
        // filled here.
        int entryRowCount = model.getEntryRowCount("expenseentryentity");
        for(int i = 0; i < entryRowCount; i++){
            addLine(i);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only rows added to "expenseentryentity" get defaults.
        if(StringUtils.equals("expenseentryentity",entryName)){
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if(rowDataEntities.length > 0){
                for(RowDataEntity rowDataEntity : rowDataEntities){
                    int rowIndex = rowDataEntity.getRowIndex();
                    addLine(rowIndex);
                }
            }
        }
    }

    private void addLine(int rowIndex){
        // A parent view is required: company and employee are copied from its "company" and
        // "applier" values.
        IDataModel parentModel = this.getView().getParentView().getModel();
        IDataModel model = this.getModel();
        model.setValue("entrycompany",parentModel.getValue("company"),rowIndex);
        model.setValue("entryemployee",parentModel.getValue("applier"),rowIndex);
        Calendar start = Calendar.getInstance();
        // The day is set to 1 and the time of day keeps its current value. For example, any day of
        // month 12 in year Y becomes day 1 of month 1 in year Y+1 after the add.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH),1); // 本月1日
        start.add(Calendar.MONTH, 1); // 加一个月
        model.setValue("entryeffectivedate",start.getTime(),rowIndex);
        // 生效日期所在年份12月的最后一天
        Calendar end = Calendar.getInstance();
        // clear() zeroes all fields, so setting YEAR gives day 1 of year Y at midnight. Rolling
        // DAY_OF_YEAR by -1 wraps within the same year to its last day, so the due date is the
        // last day of the effective date's year.
        end.clear();
        end.set(Calendar.YEAR, start.get(Calendar.YEAR));
        end.roll(Calendar.DAY_OF_YEAR, -1);
        model.setValue("entryduedate",end.getTime(),rowIndex);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Rows are checked in order, and the first row with missing fields stops the loop, so only
        // that row is reported.
        for (int i = 0; i < getModel().getEntryRowCount("expenseentryentity"); i++) {
            int index = i;
            // Display names are deduplicated and joined with a full-width comma. A row lacking an
            // amount and a currency yields those two names.
            String noValueProps = Stream.of(mustInputProp).filter(prop -> {
                Object value = getModel().getValue(prop, index);
                return getModel().getProperty(prop) != null && (value == null
                            || (value instanceof BigDecimal && ((BigDecimal)value).compareTo(BigDecimal.ZERO) == 0));
                }).map(prop -> getModel().getProperty(prop).getDisplayName().toString()).distinct()
                    .collect(Collectors.joining("，"));
            logger.info("ErReimctlDetailMobPlugin---noValueProps:"+noValueProps);
            if (!StringUtils.isBlank(noValueProps)) {
                evt.setCancel(true);
                // Row numbers in the message are 1-based.
                getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行请填写%2$s。", "ErReimctlDetailMobPlugin_1", "fi-er-formplugin", new Object[0]), String.valueOf(i + 1), noValueProps));
                return;
                }
            }
        }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        switch (key){
            // The required-field check for this button runs in beforeClick, which cancels the
            // click when any row is incomplete.
            case "btn_save":
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection expenseentryentity = dataEntity.getDynamicObjectCollection("expenseentryentity");
                DynamicObject currecncy = (DynamicObject)model.getValue("entrycurrency",0);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so the row index comes from it.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case "entrycostcompany":
                // When the cost company is cleared, no check runs. Otherwise the new company id
                // and the row index are passed to the shared expense item check.
                if (newValue != null) {
                    ErApplyReimburseAmountNewPlugin.checkExpenseItemValid((Long) ((DynamicObject) newValue).getPkValue(),
                            rowIndex,model);
                }
                break;
            default:break;
        }
    }
}
