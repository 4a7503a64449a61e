/*
 * Drives the edit form of a trip reimbursement bill. The bill has trip rows ("tripentry"), and
 * each trip row holds expense detail rows ("entryentity"). On registration the travelers picker is
 * filtered by the bill's company and org. After binding, detail-grid columns are pinned,
 * airport-fee visibility is set from trip row 0, and the trip date range may be capped at today.
 * Field changes recompute day counts, keep the travelers list non-empty and counted, and refresh
 * fee visibility. New detail rows get the header currency and the applier as traveler, unless the
 * page cache flags a copied row.
 */
package kd.fi.er.formplugin.web;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差报销单编辑插件
 */
public class TripReimburseBillEditNew extends AbstractTripReimburseBillEditNew {

    private static Log logger = LogFactory.getLog(TripReimburseBillEditNew.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 设置同行人的F7过滤条件
        setTravelsF7Filter();
    }

    /**
     * Resolves the bill type only when the form being shown is a layout form different from the
     * bill entity. It returns null when the form id equals the entity id, or when the lookup finds
     * no bill type.
     */
    @Override
    protected String getBillTypeId() {
        BillShowParameter showParameter = (BillShowParameter)this.getView().getFormShowParameter();
        if (!StringUtils.equals(showParameter.getFormId(),this.getView().getEntityId())) {
            // Looks up the layout form first and then the bill type bound to that layout.
            Object billTypeId = getBillTypeIdByLayOutForm(showParameter.getFormId());
            if (billTypeId != null) {
                return billTypeId.toString();
            }
        }
        return null;
    }

    /**
     * 设置同行人的F7过滤条件
     */
    protected void setTravelsF7Filter() {
        MulBasedataEdit travelersF7 = this.getControl("trip2travelers");
        DynamicObject company = (DynamicObject)getModel().getValue("company");
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        // 同行人F7过滤
        TripBillTravelerUtils.getF7FilterInfo(company,org,travelersF7);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 冻结分录列
        freezeTripItemEntryColumn();
        // 显示还是隐藏机建费字段控制
        showAirPortConstructionfee(0);
        // 设置出差开始日期/结束日期控件是否可以选择未来时间
        setTripDateControl();
    }

    /**
     * 设置出差开始日期/结束日期控件是否可以选择未来时间
     */
    private void setTripDateControl() {
        // Uses the bill's company when it has one. Otherwise it falls back to the current user's
        // company from the service helper's map, read under key "id".
        Long companyID = ErCommonUtils.getPk(this.getModel().getValue("company"));
        if (companyID == null) {
            Map<String,Object> companyMap = CommonServiceHelper.getCompanyByUserId(RequestContext.get().getCurrUserId());
            if (companyMap != null) {
                companyID = (Long)companyMap.get("id");
            }
        }
        // The cap is applied only when the company parameter returns exactly "0". Any other value,
        // or no company at all, leaves the date range without a maximum from this plugin.
        if (companyID != null && StringUtils.equals(SystemParamterUtil.getTripReimDateSelectRange(companyID),"0")) {
            DateRangeEdit tripDate = this.getControl("trip2tripdate");
            // Today's date comes from the server's default time zone, so the cap is the server's
            // today and not the user's.
            LocalDate now = LocalDate.now();
            tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        }

    }

    /**
     * Marks these detail-grid columns as fixed so they stay visible while the grid scrolls
     * horizontally. Every key must match a column of "entryentity", including the trip fields
     * repeated in the grid.
     */
    private void freezeTripItemEntryColumn() {
        EntryGrid tripItemEntryGrid = this.getControl("entryentity");
        tripItemEntryGrid.setColumnProperty("travelcostdept","isFixed",Boolean.TRUE);
        tripItemEntryGrid.setColumnProperty("travelcostcompany","isFixed",Boolean.TRUE);
        tripItemEntryGrid.setColumnProperty("travelexpenseitem","isFixed",Boolean.TRUE);
        tripItemEntryGrid.setColumnProperty("travelhappendate","isFixed",Boolean.TRUE);
        tripItemEntryGrid.setColumnProperty("travelbalanceamount","isFixed",Boolean.TRUE);
        tripItemEntryGrid.setColumnProperty("expenseitem","isFixed",Boolean.TRUE);
        tripItemEntryGrid.setColumnProperty("trip2tripdate","isFixed",Boolean.TRUE);
        tripItemEntryGrid.setColumnProperty("trip2from","isFixed",Boolean.TRUE);
        tripItemEntryGrid.setColumnProperty("trip2to","isFixed",Boolean.TRUE);
    }

    /**
     * Two queries, each limited to one key. First it finds the form metadata whose number equals
     * the form id. Then it finds the bill type whose layout solution is that metadata id. Either
     * miss yields null.
     */
    private Object getBillTypeIdByLayOutForm(String formId) {
        QFilter qFilter = new QFilter("number","=",formId);
        List<Object> solutionPks = QueryServiceHelper.queryPrimaryKeys("bos_formmeta",new QFilter[]{qFilter},"id",1);
        if (!solutionPks.isEmpty()) {
            qFilter = new QFilter("layoutsolution","=",solutionPks.get(0));
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_billtype",new QFilter[]{qFilter},"id",1);
            if (!pks.isEmpty()) {
                return pks.get(0);
            }
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read. A batch change that touches several rows
        // is handled only for its first row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();

        switch (propName) {
            case "trip2startdate":
                // 出差开始日期和结束日期改变 - 重新计算天数
                Date startDate = (Date)newValue;
                Date endDate = (Date)this.getModel().getValue("trip2enddate",rowIndex);
                // The day count is recomputed whether the start date or the end date changed. Each
                // branch reads the other date from the same row, so either date may still be null
                // when passed to the calculation.
                setTripDays(startDate,endDate,rowIndex);
                break;
            case "trip2enddate":
                endDate = (Date)newValue;
                startDate = (Date)this.getModel().getValue("trip2startdate",rowIndex);
                setTripDays(startDate,endDate,rowIndex);
                break;
            case "trip2travelers":
                // 同行人发生改变
                IDataModel model = this.getModel();

                // Clearing all travelers is refused. The old value is written back and the method
                // returns early, so the traveler count is not updated on this path.
                if (newValue == null || ((DynamicObjectCollection)newValue).isEmpty()) {
                    // 同行人不能为空，恢复原值
                    Object oldValue = e.getChangeSet()[0].getOldValue();
                    model.setValue("trip2travelers",oldValue,rowIndex,parentIndex);
                    return;
                }
                // 同行人数量发生改变，设置同行人数量
                model.setValue("trip2travelerscount",((DynamicObjectCollection)newValue).size(),rowIndex,parentIndex);
                break;
            case "expenseitem":
                // For a detail-row change, the parent index is the trip row that owns the row, so
                // visibility is recomputed for that trip.
                showAirPortConstructionfee(parentIndex);
                break;
            default:
                ;
        }
    }

    //控制机建费是否显示
    protected void showAirPortConstructionfee(int tripEntryIndex) {
        // The single airport construction fee field is shown or hidden from one trip row only.
        // With several trip rows, the last row evaluated decides its visibility.
        this.getView().setVisible(existAirPlane(tripEntryIndex),new String[]{"airportconstructionfee"});
    }

    //是否存在机票
    protected boolean existAirPlane(int tripEntryIndex) {
        return existExpense(tripEntryIndex,ErTripExpenseItemConstant.Attribute.AirPlane.getValue());
    }

    //是否存在该类型的费用
    private boolean existExpense(int tripEntryIndex,String... attributes) {
        // Loads the full data entity including entries, then takes the trip row at the given index
        // and scans its detail rows.
        DynamicObject tripEntry = ((DynamicObjectCollection)this.getModel().getDataEntity(true).get("tripentry")).get(tripEntryIndex);
        DynamicObjectCollection entryColl = tripEntry.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryColl) {
            // The expense item's attribute is matched against the given values with equals. Any
            // single detail row with a matching attribute returns true, and an empty detail list
            // returns false.
            if (Arrays.asList(attributes).contains(entry.get("expenseitem.attribute"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 修改开始结束日期时，自动计算天数
     */
    protected void setTripDays(Date startDate,Date endDate,int rowIndex) {
        // The current trip entry row is used as the parent row.
        this.getModel().setValue("daycount",CommonServiceHelper.calcDays(startDate,endDate),rowIndex);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // 新增分录行时，如果是通过复制按钮复制的，不需要执行initCurrency和initTravels方法
        if ("entryentity".equals(e.getEntryProp().getName()) && this.getPageCache().get("iscopyrow") == null) {
            initCurrency(e.getRowDataEntities());
            initTravels(e.getRowDataEntities());
        }
    }

    /**
     * 新增一条明细时 - 同行人设置 - 设置默认值为本单的申请人
     *
     * @param rowDataEntities
     */
    protected void initTravels(RowDataEntity[] rowDataEntities) {
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            // Each new row gets a one-element traveler list holding the applier's primary key.
            // That write in turn triggers propertyChanged, which sets the traveler count.
            this.getModel().setValue("trip2travelers",new Long[]{ErCommonUtils.getPk(this.getModel().getValue("applier"))},rowDataEntity.getRowIndex(),rowDataEntity.getParentRowIndex());
        }
    }

    /**
     * 新增一条明细时 - 币种设置 - 设置默认值为头上的币种
     *
     * @param rowDataEntities
     */
    protected void initCurrency(RowDataEntity[] rowDataEntities) {
        // The header currency is read once and applied to every added row.
        Object currency = this.getModel().getValue("currency");
        for (RowDataEntity addRow : rowDataEntities) {
            // Each new row starts with the header currency, under its own parent trip row.
            this.getModel().setValue("entrycurrency",currency,addRow.getRowIndex(),addRow.getParentRowIndex());
        }
    }

    /**
     * 将指定字段的值从上一行复制到新增行
     */
    protected void copyValue(DynamicObject lastRow,RowDataEntity addRow,String... props) {
        for (String propName : props) {
            // Each named property is copied from the given row into the new row's index, always
            // under parent row 0.
            this.getModel().setValue(propName,lastRow.get(propName),addRow.getRowIndex(),0);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only deletions from the detail grid trigger this. Visibility is then recomputed from
        // trip row 0.
        if ("entryentity".equals(e.getEntryProp().getName())) {
            // 删除明细后需要更新机建费显示
            showAirPortConstructionfee(0);
        }
    }

}
