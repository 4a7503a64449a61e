package kd.fi.er.formplugin.publicbiz.bill.applypay;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 移动端列表插件：打开单据时改为以浮层方式展示
 */
public class ApplyPayListPlugin extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The event parameter is the source of every value copied into customParam below.
        BillShowParameter billShowParameter = e.getParameter();
        MobileListShowParameter mobparameter = (MobileListShowParameter) getView().getFormShowParameter();
        Map<String, Object> customParam = new HashMap<>();
        // The cast assumes the primary key is a Long; a key of any other type fails here.
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);
        // The key is cleared only after it was copied into customParam, so the floating form still
        // receives it as billId.
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        // 表单数据
        formShowParameter.setCustomParams(customParam);
        // 引入移动端页签表单
        formShowParameter.setFormId("er_dlbill_tabap");
        // 窗口标题通过单据的表单Id获取
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        // 显示方式
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // A bill being added keeps the status copied above; only existing bills are checked
        // against the status of the selected list row.
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            // 单据状态为C，E，F，G，H，I时以审核态打开
            String billStatus = ((IListView) getView()).getCurrentSelectedRowInfo().getBillStatus();
            // The constants are compared with equals on the enum names, so a null or unlisted row
            // status leaves the copied status unchanged.
            if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus)
                    || ErBillStatusEnum.F.toString().equals(billStatus)
                    || ErBillStatusEnum.G.toString().equals(billStatus)
                    || ErBillStatusEnum.H.toString().equals(billStatus)
                    || ErBillStatusEnum.I.toString().equals(billStatus)) {
                // This changes the event parameter after "Status" was already copied into
                // customParam, so the copied value is refreshed for the floating form.
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                formShowParameter.setCustomParam("Status", e.getParameter().getBillStatusValue());
            }
        }

        // 显示APP表单
        getView().showForm(formShowParameter);
    }
}
