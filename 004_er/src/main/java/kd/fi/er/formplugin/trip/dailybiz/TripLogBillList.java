/*
 * Handles hyperlink clicks in the trip log list. A traceid click opens the focused bill in the
 * list's own bill form as a floating read-only view. A fieldmappingnumber click reads that log
 * row's mapping number, finds the er_trip_fieldmapping record with that number and opens it
 * read-only in a new main tab. If that record is gone, it shows a notice instead.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TripLogBillList  extends AbstractListPlugin{

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // When no row has focus, nothing is handled and the click is not cancelled.
        Object billId = this.getFocusRowPkId();
        if (billId != null) {
            if ("traceid".equals(fieldName)) {
                actionShowBill(String.valueOf(billId));
            } else if ("fieldmappingnumber".equals(fieldName)) {
                DynamicObject tripLog = QueryServiceHelper.queryOne("er_trip_log", "fieldmappingnumber", new QFilter[]{new QFilter("id", "=", billId)});
                //先判断日志记录是否存在
                if(null != tripLog) {
                    String fieldmappingnumber = tripLog.getString("fieldmappingnumber");
                    // The mapping is found by its number rather than its id, because the log row
                    // stores only the number.
                    DynamicObject fieldmapping = QueryServiceHelper.queryOne("er_trip_fieldmapping", "id", new QFilter[]{new QFilter("number", "=", fieldmappingnumber)});
                    if(fieldmapping == null){
                        String tips = ResManager.loadKDString( "该商旅字段映射不存在，可能已被删除。", "TripLogBillList_0", "fi-er-formplugin", new Object[0] );
                        this.getView().showTipNotification(tips);
                        args.setCancel(true);
                        return;
                    }
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setFormId("er_trip_fieldmapping");
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    billShowParameter.setPkId(fieldmapping.getLong("id"));
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(billShowParameter);
                }
            }
            // Every click on a focused row is marked cancelled here, including clicks on fields
            // other than the two handled above.
            args.setCancel(true);
        }
    }

    private void actionShowBill(String billId) {
        BillShowParameter parameter = new BillShowParameter();
        // The form id comes from the list view, so the bill opens in whatever form this list is
        // bound to.
        parameter.setFormId(((IListView) this.getView()).getBillFormId());
        parameter.setPkId(billId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(parameter);
    }
}
