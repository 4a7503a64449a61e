/*
 * Handles two events on the mobile reimbursement quota list. A swipe-menu item opens a new quota
 * application bill in a floating mobile form. Opening a bill from the list is redirected into the
 * tab container form "er_dlbill_tabap". For that redirect, the bill's form id, status, page id and
 * primary key are copied into custom parameters, and the key is then cleared from the original
 * parameter. For an existing bill whose list row status is one of six listed enum values, the
 * status passed on is forced to AUDIT.
 */
package kd.fi.er.formplugin.daily.reimctl.mobile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang.ObjectUtils;

/**
 * Description 日常费用额度
 */
public class ErApplyReimburseAmountListMobPlugin extends AbstractListPlugin {


    /**
     * 实现移动端单据侧滑新增
     *
     * @param e
     */
    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        //侧滑按钮点击事件监听
        if (e.getItemKey().toLowerCase().equals("new_reimctlapply")) {
            //新增单据
            MobileBillShowParameter showParameter = new MobileBillShowParameter();
            showParameter.setFormId("er_reimctlapplybill_mob");
            showParameter.setCaption(ResManager.loadKDString("额度申请单", "ErApplyReimburseAmountListMobPlugin_3", "fi-er-formplugin", new Object[0]));
            showParameter.setCloseCallBack(new CloseCallBack(this, "er_dailyapplybill"));
            // Both arguments are ShowType.Floating, so the form always opens floating.
            ShowType showType = (ShowType) ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
            showParameter.getOpenStyle().setShowType(showType);
            showParameter.setAppId("18X6P1ZSXS44");
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);

        }
    }


    /**
     * 实现移动端单据列表跳转详情和详情编辑态
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParam = new HashMap();
        // The key is read before it is cleared below, so it travels to the tab form only through
        // the "billId" custom parameter.
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);

        // After this the original parameter no longer names a bill, and the tab form gets the bill
        // identity only from customParam.
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setFormId("er_dlbill_tabap");
        // The caption comes from the metadata of the bill form being opened, in the current
        // locale, not from the tab container form.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            // The status is taken from the currently selected list row, not from the bill
            // parameter.
            String billStatus = ((IListView) this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus) ||
                    ErBillStatusEnum.E.toString().equals(billStatus) ||
                    ErBillStatusEnum.F.toString().equals(billStatus) ||
                    ErBillStatusEnum.G.toString().equals(billStatus) ||
                    ErBillStatusEnum.H.toString().equals(billStatus) ||
                    ErBillStatusEnum.I.toString().equals(billStatus)) {
                // The event parameter and the "Status" custom parameter are both overwritten, so
                // the two stay consistent.
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                customParam.put("Status", BillOperationStatus.AUDIT.getValue());
            }
        }
        formShowParameter.setCustomParams(customParam);
        this.getView().showForm(formShowParameter);
    }

}
