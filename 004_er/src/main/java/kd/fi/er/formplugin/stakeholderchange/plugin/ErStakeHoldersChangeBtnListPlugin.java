/*
 * Controls the change buttons on an expense bill list and blocks a new stakeholder change push
 * while an earlier change is still open. After data binding, a parameter read for the current org
 * decides which of two buttons is visible. Before the pushstakeholders operation runs, the bill
 * tracker looks up each selected row's downstream bills. The push is cancelled with a tip when any
 * downstream er_stakeholderchangebill has status A, B, C or D.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 变更按钮控制显示流程发起还是对口人变更
 */
public class ErStakeHoldersChangeBtnListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ErStakeHoldersChangeBtnListPlugin.class);

    /**
     * Operation keys of the two buttons this plugin toggles; STAKEHOLDERS_CHANGE is the parameter
     * name that chooses between them.
     */
    private static final String CHANGE_STAKEHOLDER_FLOW = "changestakeholderflow";//变更申请流程按钮

    private static final String CHANGE_PROJECT_OWNER = "changedprojectower";//变更对口人按钮

    private static final String STAKEHOLDERS_CHANGE = "stakeholderschange";

    @Override
    public void afterBindData(EventObject e) {
        // The parameter is read for the request's org id, and an empty value returns early,
        // leaving both buttons as the form defines them.
        Long companyId = RequestContext.get().getOrgId();
        String stakeHoldersChange = (String) ErCommonUtils.getEMParameter(companyId, STAKEHOLDERS_CHANGE);
        if (StringUtils.isEmpty(stakeHoldersChange)) {
            return;
        }

        // "0" shows only the change-stakeholder button and "1" shows only the change-request-flow
        // button; any other value leaves visibility unchanged.
        switch (stakeHoldersChange) {
            case "0": {//显示变更对口人按钮
                getView().setVisible(Boolean.FALSE, new String[]{CHANGE_STAKEHOLDER_FLOW});
                getView().setVisible(Boolean.TRUE, new String[]{CHANGE_PROJECT_OWNER});
                break;
            }
            case "1": {//显示变更申请流程按钮
                getView().setVisible(Boolean.FALSE, new String[]{CHANGE_PROJECT_OWNER});
                getView().setVisible(Boolean.TRUE, new String[]{CHANGE_STAKEHOLDER_FLOW});
                break;
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only pushstakeholders is checked here, and every other operation passes through
        // untouched.
        switch (operateKey) {
            case "pushstakeholders": {
                IListView listView = (IListView) this.getView();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                String billFormId = ((ListView) listView).getEntityTypeId();
                // Rows are checked one at a time, and the first blocked row cancels the operation,
                // shows the tip and breaks out of the loop, so at most one tip appears.
                for (int i = 0; i < selectedRows.size(); i++) {
                    ListSelectedRow listSelectedRow = selectedRows.get(i);
                    Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
                    // The primary key is cast to Long, and the tracker returns downstream bill ids
                    // grouped by entity name; an empty map means the row has never been pushed.
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(billFormId, new Long[]{primaryKeyValue});
                    if (targetBills.size() != 0) {
                        if (judgeTargetBillStatus(targetBills)) {
                            args.setCancel(true);
                            this.getView().showTipNotification(ResManager.loadKDString("对应单据已存在变更申请流程，请等流程结束后再进行变更。", "ErStakeHoldersChangeBillPlugin_03", "fi-er-formplugin", new Object[0]));
                            break;
                        }
                    }

                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 目标单据中存在状态为A、B、C、D的对口人变更单时返回true，此时不能再变更
     *
     * @param targetBills 目标单据
     */
    private boolean judgeTargetBillStatus(Map<String, HashSet<Long>> targetBills) {
        // Downstream bills of any entity other than er_stakeholderchangebill do not block the
        // push.
        if (!targetBills.containsKey("er_stakeholderchangebill")) {
            return false;
        }
        String cancelPushBillStatus = "A,B,C,D";
        HashSet<Long> billIds = targetBills.get("er_stakeholderchangebill");
        DynamicObjectCollection billData = QueryServiceHelper.query("er_stakeholderchangebill", "id,billstatus", new QFilter[]{new QFilter("id", "in", billIds)});
        for (int i = 0; i < billData.size(); i++) {
            DynamicObject dynamicObject = billData.get(i);
            String billStatus = dynamicObject.getString("billstatus");
            // This is a substring test against "A,B,C,D": a status of "C" returns true at once,
            // while "E" moves on to the next bill.
            if (cancelPushBillStatus.contains(billStatus)) {
                return true;
            }
        }
        return false;
    }
}
