/*
 * Widens list data permission so users also see bills on which they are a project owner, and lets
 * a user replace the project owners of one selected bill. The changedprojectower do-nothing
 * operation opens a multi-select user list preselected with the bill's current owners.
 * closedCallBack takes the chosen users and rewrites the bill's projectower collection. Reading
 * the owners and writing them back both reload the bill by the list's current row.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ProjectOwerListPlugin extends AbstractListPlugin {

    private static final String TOOLBARAP = "toolbarap";

    private static final String CHANGEDPROJECTOWER = "changedprojectower";

    private static final String PROJECTOWER = "projectower";

    @Override
    public void setFilter(SetFilterEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getAppId();
        // The wider filter applies only to full apps or the app id "dhc".
        if (isFullApp(appId) || "dhc".equals(appId)) {
            // OR-ing onto an existing special permission filter adds bills the user owns; when no
            // such filter is set, nothing is added.
            if (e.getSpecialDataPermQFilter() != null) {
                QFilter qf = new QFilter("projectower.fbasedataid_id", "=", userId);
                e.getSpecialDataPermQFilter().or(qf);
            }
        }
    }

    protected boolean isFullApp(String appId) {
        return CommonServiceHelper.isFullApp(appId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{TOOLBARAP, CHANGEDPROJECTOWER});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        Object source = evt.getSource();
        // Handles only do-nothing operations, and skips mobile lists because the code below casts
        // the view to ListView.
        if (source instanceof Donothing) {
            String operateKey = evt.getOperateKey();
            if (StringUtils.equalsIgnoreCase(CHANGEDPROJECTOWER, operateKey) && !((this.getView() instanceof MobileListView))) {

                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                ListView view = (ListView) this.getView();
                // Exactly one selected primary key is required; zero or several show a tip and
                // stop.
                if (primaryKeyValues.length != 1) {
                    view.showTipNotification(ResManager.loadKDString("请选择一行数据进行变更干系人操作。",
                            "ProjectOwerListPlugin_1", "fi-er-formplugin", new Object[0]));
                    return;
                }

                // The true argument makes the user list multi-select, so several owners can be
                // chosen.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
                listShowParameter.setCaption(ResManager.loadKDString("变更干系人",
                        "ProjectOwerListPlugin_0", "fi-er-formplugin", new Object[0]));
                listShowParameter.setShowUsed(true);
                listShowParameter.setShowApproved(true);
                listShowParameter.setShowQuickFilter(true);
                listShowParameter.setShowFilter(true);

                // 预选所选单据中已有的干系人
                listShowParameter.setSelectedRows(this.getUserInSelectedBillsProjectOwer().keySet().toArray());

                // The action id routes the picker's returned rows to closedCallBack.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, PROJECTOWER));
                view.showForm(listShowParameter);
            }
        }
    }

    /**
     * 获取列表中当前选中的单据
     */
    private DynamicObject getSelectBillProjectOwer() {
        ListView view = (ListView) this.getView();
        // Loads the bill for the list's current row, which is the single selected bill once the
        // one-row check above has passed.
        Long pkId = (Long) view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        return BusinessDataServiceHelper.loadSingle(pkId, view.getEntityTypeId());
    }

    /**
     * 获取在所选择单据中的干系人
     */
    private Map<Long, DynamicObject> getUserInSelectedBillsProjectOwer() {
        // Keys the map by user id; a bill holding the same user twice would make toMap throw an
        // IllegalStateException.
        return getSelectBillProjectOwer().getDynamicObjectCollection("projectower").stream().collect(Collectors.toMap(k -> k.getLong("FBASEDATAID_id"), k -> k.getDynamicObject("fbasedataid")));
    }

    /**
     * 设置干系人用户
     *
     * @param ids 用户id
     */
    private void setUsersToSelectedBillProjectOwer(Set<Long> ids) {
        DynamicObject selectBill = getSelectBillProjectOwer();
        DynamicObjectCollection projectowers = selectBill.getDynamicObjectCollection("projectower");
        // When the collection is empty, a throwaway row is added only so that its row type can be
        // read before clearing.
        if (projectowers.size() == 0) {
            projectowers.addNew();
        }
        DynamicObjectType projectOwersType = projectowers.get(0).getDataEntityType();

        // 清空
        projectowers.clear();
        // The cleared collection is saved first, and the rebuilt one is saved again below, so the
        // bill is written twice.
        selectBill.set("projectower", projectowers);
        SaveServiceHelper.save(new DynamicObject[]{selectBill});

        // 添加
        for (Long r : ids) {
            DynamicObject tmpDynamicObject = new DynamicObject(projectOwersType);
            tmpDynamicObject.set("fbasedataid", r);
            // Both the base-data field and its id field are set from the same user id.
            tmpDynamicObject.set("FBASEDATAID_id", r);
            projectowers.add(tmpDynamicObject);
        }
        selectBill.set("projectower", projectowers);
        SaveServiceHelper.save(new DynamicObject[]{selectBill});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (StringUtils.equalsIgnoreCase(actionId, PROJECTOWER)) {
            List<ListSelectedRow> selectUsers = (List<ListSelectedRow>) evt.getReturnData();
            Set<Long> ids = new HashSet<>();

            // A cancelled picker or an empty selection returns early, leaving the current owners
            // unchanged; this path therefore cannot remove every owner.
            if (selectUsers == null || selectUsers.size() == 0) {
                return;
            }
            // The set drops duplicate user ids, and the cast requires user primary keys to be
            // Longs.
            selectUsers.stream().forEach(v -> ids.add((Long) v.getPrimaryKeyValue()));
            setUsersToSelectedBillProjectOwer(ids);
        }
    }
}
