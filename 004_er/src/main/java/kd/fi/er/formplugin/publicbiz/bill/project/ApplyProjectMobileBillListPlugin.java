/*
 * Reroutes the opening of a bill from the mobile list into the floating mobile form
 * "er_dlbill_tabap". When the list is about to show a bill, the bill's form id, status, page id
 * and primary key are copied into custom parameters of a new form, and the original form's caption
 * is reused as its title. For an existing bill whose list row status is C, E, F, G, H or I, the
 * status is first switched to audit.
 */
package kd.fi.er.formplugin.publicbiz.bill.project;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.fi.er.common.ErBillStatusEnum;

public class ApplyProjectMobileBillListPlugin extends AbstractMobListPlugin implements ClickListener {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent evt) {
        super.beforeShowBill(evt);
        BillShowParameter billShowParameter = evt.getParameter();

        /**
         * 自定义参数,billId，formId。
         */
        Map<String, Object> customParam = new HashMap<>();
        // The primary key must be a Long or null; any other key type throws ClassCastException
        // here.
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);

        /**
         * 设置业务单据页面打开
         */
        billShowParameter.setPkId(null);
        // From here on, the bill id exists only in the new form's custom parameter "billId",
        // because the pk on the list's own parameter has just been cleared.
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_dlbill_tabap");
        // The caption comes from the metadata of the original form id, so the floating form
        // carries the bill's own title; that form must have a config.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);

        //非新增状态时，已提交及之后状态的单据以审核状态打开
        if (evt.getParameter().getBillStatus() == BillOperationStatus.ADDNEW) {
        } else {
            // The status is read from the selected list row, not from the show parameter. A row
            // with any other status, or none, keeps the Status value copied at the start.
            String billStatus = ((IListView)this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            if ((ErBillStatusEnum.C.toString().equals(billStatus)) ||
                    (ErBillStatusEnum.E.toString().equals(billStatus)) ||
                    (ErBillStatusEnum.F.toString().equals(billStatus)) ||
                    (ErBillStatusEnum.G.toString().equals(billStatus)) ||
                    (ErBillStatusEnum.H.toString().equals(billStatus)) ||
                    (ErBillStatusEnum.I.toString().equals(billStatus))) {
                // This changes the status on evt's parameter, which is a separate object from
                // formShowParameter, so the "Status" custom parameter is updated as well.
                evt.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                formShowParameter.setCustomParam("Status", evt.getParameter().getBillStatusValue());
            }
        }

        // The floating form is shown in every case, whether or not the status was changed.
        this.getView().showForm(formShowParameter);
    }
}
