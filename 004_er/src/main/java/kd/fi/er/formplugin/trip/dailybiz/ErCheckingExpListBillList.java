/*
 * Drives a list of bills that can have messages pushed to them. The cost-company and
 * cost-department filters are delegated to ShowCompanyListHelper, and any column filter on a
 * cost-company field is limited to orgpattern 1, 2 or 5. For the "sendmsg" operation,
 * beforeDoOperation queries the selected bills from the list's bill form and cancels if any has
 * billstatus "C" or needsend false. afterDoOperation then loads the selection as
 * "er_checking_exp_list" objects and hands them to ErMessageServiceHelper, reporting success or
 * failure.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.formplugin.daily.ShowCompanyListHelper;

/**
 *  审核管理实体表单 列表
 */
public class ErCheckingExpListBillList extends AbstractListPlugin {
    /**
     * Also used as a prefix match in filterColumnSetFilter, so it must stay the field key's
     * leading text.
     */
    private static final String SHARE_COMPANY = "costcompany";// 费用承担公司
    private static final String SHARE_DETP = "costdetp";// 费用承担部门
    private static final String SEND_MSG = "sendmsg";

    /**
     * Holds only the most recently created helper; each getShowCompanyListHelper call replaces it.
     */
    private ShowCompanyListHelper showCompanyListHelper;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Both filter fields are set up with separate helpers, each told its field key, in
        // company-then-department order.
        this.getShowCompanyListHelper(SHARE_COMPANY).filterContainerInit(args);
        this.getShowCompanyListHelper(SHARE_DETP).filterContainerInit(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        this.getShowCompanyListHelper(SHARE_COMPANY).filterContainerBeforeF7Select(args);
        this.getShowCompanyListHelper(SHARE_DETP).filterContainerBeforeF7Select(args);
    }

    /**
     * A new helper is built on every call, so no helper state carries over between filter events.
     */
    private ShowCompanyListHelper getShowCompanyListHelper(String type) {
        showCompanyListHelper = new ShowCompanyListHelper(type, this);
        return showCompanyListHelper;
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // The cost company column filter query is limited to orgpattern values 1, 2 and 5.
        String fieldName = args.getFieldName();
        // A prefix match, so a field name such as "costcompany.name" is restricted as well as
        // "costcompany" itself.
        if (fieldName != null && fieldName.startsWith(SHARE_COMPANY)) {
            args.getQFilters().add(new QFilter("orgpattern", "in", new Object[]{1, 2, 5}));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // The bill form id names the entity whose rows back this list; it is queried in
        // beforeDoOperation and passed on in afterDoOperation.
        ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = showParameter.getBillFormId();
        switch (key) {
            case SEND_MSG:
                // 消息推送前校验单据是否存在需要推送的单据
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
                if (null == primaryKeyValue || primaryKeyValue.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请至少选择一条单据进行消息推送。",
                            "ErCheckingExpListBillList_01",
                            "fi-er-formplugin"));
                }
                // Reads only the fields needed for the status and needsend checks, for all
                // selected ids at once.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(billFormId,
                        "id,msgcount,user,period,costdept,formid,needsend,billstatus",
                        new QFilter[]{new QFilter("id", "in", primaryKeyValue)});
                // If none of the ids are found, the method returns without cancelling.
                if (null == dynamicObjects || dynamicObjects.size() == 0)
                    return;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // The first failing bill stops the loop. Status "C" is rejected with the tip
                    // that audited bills need no push.
                    if ("C".equals(dynamicObject.getString("billstatus"))) {
                        getView().showTipNotification(
                                ResManager.loadKDString("存在已审核的单据，已审核的单据无需消息推送。",
                                        "ErCheckingExpListBillList_05",
                                        "fi-er-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    // A bill flagged as not needing a send cancels the whole batch, not just that
                    // bill.
                    if (!dynamicObject.getBoolean("needsend")) {
                        getView().showTipNotification(
                                ResManager.loadKDString("选择的单据中存在不需要推送的单据。",
                                        "ErCheckingExpListBillList_04",
                                        "fi-er-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = showParameter.getBillFormId();
        switch (key) {
            case SEND_MSG:
                // The selection is read again here, so this step uses whatever rows are selected
                // once the operation has finished.
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
                // The objects are always loaded with the "er_checking_exp_list" entity type,
                // whatever billFormId the list shows.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValue,
                        EntityMetadataCache.getDataEntityType("er_checking_exp_list"));
                if (null == dynamicObjects || dynamicObjects.length == 0)
                    return;
                // Any exception from the send shows the failure tip and returns, so the success
                // tip appears only when no exception is raised. The exception itself is not
                // logged.
                try {
                    ErMessageServiceHelper.sendMsgOfcheckingExpList(dynamicObjects, billFormId);
                } catch (Exception e) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("消息推送失败。",
                                    "ErCheckingExpListBillList_02",
                                    "fi-er-formplugin"));
                    return;
                }
                getView()
                        .showSuccessNotification(ResManager.loadKDString("消息推送成功。",
                                "ErCheckingExpListBillList_03",
                                "fi-er-formplugin"));
                break;
            default:
                break;
        }
    }

}
