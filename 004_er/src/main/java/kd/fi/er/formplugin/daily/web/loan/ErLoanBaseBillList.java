/*
 * Loan bill list plugin that handles the stop-payment ("stopreim") operation and guards unaudit.
 * After the operation runs, doStopReim checks the one selected row's status and its in-progress
 * downstream bills. If the operation succeeded, it opens the bill for editing on a new tab with
 * the isstopreim custom parameter set. The callback key "stopreim" ties that form back to
 * closedCallBack, which refreshes the list when the form closes. Separately, beforeItemClick reads
 * each selected bill's stored isstopreim flag and cancels unaudit if any flag is true.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.model.EntityInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * @Desc ：列表操作插件基类
 */
public class ErLoanBaseBillList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for the unaudit toolbar button so beforeItemClick receives its clicks and can
        // cancel them.
        this.addItemClickListeners("_toolbar_", "bar_unaudit");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        switch (opKey) {
        // 止付
            case "stopreim":
                doStopReim(e);
                break;
            default:
                break;
        }
    }

    /**
     * Builds two downstream descriptors that isHasOnWayDownBill searches: the agent-pay bill,
     * linked through its "entry" rows' sourcebillid, and the pay bill, linked through
     * e_sourcebillid. Each carries the statuses A, B and C.
     */
    private static List<EntityInfo> getLoanEntityInfos(ListSelectedRow row) {
        EntityInfo agent = new EntityInfo.Builder()
                .statusName(new String[]{"A", "B", "C"})
                .entityName("cas_agentpaybill").entryName("entry").sourceName("sourcebillid").build();

        EntityInfo pay = new EntityInfo.Builder().statusName(new String[]{"A", "B", "C"}).entityName("cas_paybill").entryName("entry")
                .sourceName("e_sourcebillid").build();

        List<EntityInfo> res = new ArrayList<>(2);
        res.add(agent);
        res.add(pay);
        return res;
    }


    /**
     * 止付
     */
    private void doStopReim(AfterDoOperationEventArgs e) {
        ListView view = (ListView) this.getView();
        OperationResult opResult = e.getOperationResult();

        ListSelectedRowCollection rows = this.getSelectedRows();
        // Batch selection is rejected, so the loop below runs for at most one row.
        if (rows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\"止付\"不支持批量操作。",
                    "ErLoanBaseBillList_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        // 验证操作条件
        for (ListSelectedRow row : rows) {
            String status = row.getBillStatus();
            if (!status.equals("F") && !status.equals("E")) {// 仅审核通过和等待付款的单据才可止付
                this.getView().showTipNotification(ResManager.loadKDString("只有\"审核通过\"或\"等待付款\"的单据允许止付。",
                        "ErLoanBaseBillList_0", "fi-er-formplugin", new Object[0]));
                return;
            }

            // The list's entity type id and the row's primary key, cast to Long, identify the
            // source bill whose downstream bills are searched.
            boolean isHsOnWayBills = ErCommonUtils.isHasOnWayDownBill(view.getEntityTypeId(),
                    (Long) row.getPrimaryKeyValue(), getLoanEntityInfos(row));
            if (isHsOnWayBills) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "当前单据存在在途下游\"代发单\"或\"付款单\"，不允许止付。",
                        "ErLoanBaseBillList_1", "fi-er-formplugin", new Object[0]));
                return;
            }
        }
        // Validation failures have already returned above, so the form opens only when the checks
        // pass and the operation itself succeeded.
        if (opResult.isSuccess()) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();

            Object selectId = selectedRows.get(0).getPrimaryKeyValue();
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setCustomParam("isstopreim", true);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Apply-pay bills reopen in their own form; any other type opens a form whose id gets
            // "_stop" appended, so an entity id "abc" becomes "abc_stop".
            if (ErEntityTypeUtils.isApplyPayBill(view.getEntityTypeId())) {
                formShowParameter.setFormId(view.getEntityTypeId());
            } else {
                formShowParameter.setFormId(String.format("%1$s_stop", view.getEntityTypeId()));
            }
            formShowParameter.setBillStatus(BillOperationStatus.EDIT);
            formShowParameter.setPkId(selectId);
            // The action id must match the "stopreim" case in closedCallBack, or the list will not
            // refresh after the form closes.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "stopreim"));

            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "stopreim": {
                // Reloads the list so it shows what the stop-payment form saved.
                this.getView().invokeOperation("refresh");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 止付单不允许反审核
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        if (StringUtils.equals(e.getOperationKey(), "unaudit")) {// 反审核
            ListSelectedRowCollection list = this.getSelectedRows();
            // Every selected row is checked.
            for (ListSelectedRow row : list) {
                // Each selected row triggers its own queryOne on the list's entity, reading only
                // the stored isstopreim flag.
                String entityType = ((ListView) this.getView()).getEntityTypeId();
                DynamicObject dys = QueryServiceHelper.queryOne(entityType, "isstopreim", new QFilter[] {
                        new QFilter("id", "=", row.getPrimaryKeyValue())
                });
                Boolean isStop = dys.getBoolean("isstopreim");
                if (isStop) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "止付单不允许反审核。",
                            "ErLoanBaseBillList_3", "fi-er-formplugin", new Object[0]));

                    // Cancelling stops the whole unaudit, even if other selected rows are
                    // unflagged; the first flagged row ends the loop.
                    e.setCancel(true);
                    return;
                }
            }
        }
    }
}
