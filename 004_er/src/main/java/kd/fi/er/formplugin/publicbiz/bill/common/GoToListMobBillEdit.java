/*
 * Keeps the mobile bill list in step with a mobile bill form. When the form closes, a parent
 * mobile list is refreshed. After a successful submit, the parent view is closed and, for new,
 * submitted or edited bills, the mobile bill list for the same form is shown. Each handler calls
 * sendFormAction on the parent after changing it.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ShowPageUtils;

/**
 * 移动端跳回列表界面
 */
public class GoToListMobBillEdit extends AbstractBillPlugIn {
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        // Only a parent whose entity id contains "moblist" is refreshed; any other parent is left
        // as it is.
        if (parentView != null && parentView.getEntityId().contains("moblist")) {
            parentView.updateView();
            // Sends the parent's queued update to the client so the refresh actually reaches it.
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed operation result leaves the form and its parent unchanged.
        if (result == null || !result.isSuccess()) {
            return;
        }

        String key = afterDoOperationEventArgs.getOperateKey();

        switch (key) {
            case "submit":
                IFormView view = this.getView();
                IFormView parentView = view.getParentView();
                if (parentView != null) {
                    parentView.close();
                    // The parent is closed before the list is reopened below, so the user returns
                    // to a freshly shown list instead of the old one.
                    this.getView().sendFormAction(parentView);
                }
                String formID = view.getEntityId();
                // The cast assumes the form was opened as a bill; the bill status it carries
                // decides whether the list is shown.
                BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
                // 单据为新增、提交或修改状态时跳转到移动端列表
                if (billShowParameter.getBillStatus().getValue() == BillOperationStatus.ADDNEW.getValue()
                        || billShowParameter.getBillStatus().getValue() == BillOperationStatus.SUBMIT.getValue()
                        || billShowParameter.getBillStatus().getValue() == BillOperationStatus.EDIT.getValue()) {
                    // Sized for the two keys that can be added: formId and, for some bill types,
                    // templateId.
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("formId", formID);
                    // Only these four bill types get the bos_moblist template; any other form id
                    // passes formId alone.
                    if(ErEntityTypeUtils.isReimCtlApplyBill(formID)
                            || ErEntityTypeUtils.isPrePayBill(formID)
                            || ErEntityTypeUtils.isApplyPayBill(formID)
                            || ErEntityTypeUtils.isApplyProjectBill(formID)) {
                        paramMap.put("templateId", "bos_moblist");
                    }
                    ShowPageUtils.showMobileBillList(paramMap, this);
                }
                break;
            default:
                break;
        }
    }
}
