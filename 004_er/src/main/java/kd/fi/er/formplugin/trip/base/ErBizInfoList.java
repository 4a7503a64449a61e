/*
 * Handles toolbar actions on the list of travel-integration supplier records. For any action other
 * than refresh, close, disable or enable, beforeItemClick requires exactly one selected row.
 * itemClick then checks that the row's supplier is enabled and sends the button key to that
 * supplier's trip service for people, organisation or order sync, or opens the plugin settings
 * form. The supplier is found by matching the row number against Supplier constant names. People
 * sync for one supplier asks for confirmation first and is started from confirmCallBack. After a
 * successful enable operation, afterDoOperation switches on a fixed set of scheduling rows in one
 * new transaction.
 */
package kd.fi.er.formplugin.trip.base;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 商旅集成列表界面插件
 *
 */
public class ErBizInfoList extends AbstractListPlugin {

    /**
     * Shared by all instances; it records enable failures, sync failures and sync starts.
     */
    private static Log logger = LogFactory.getLog(ErBizInfoList.class);

    /**
     * Gatekeeper for itemClick: for any button outside the four exempt keys, a blank number
     * cancels the event. A blank number is what getRowNumber returns when zero or several rows are
     * selected.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // These four keys need no selected row, so they skip the selection check here and also
        // return early in itemClick.
        if (itemKey.equals("tblrefresh") || itemKey.equals("tblclose") || itemKey.equals("tbldisable") || itemKey.equals("tblenable")) {
            return;
        }
        // getRowNumber has already shown the matching tip, so only the cancel is left to do here.
        String number = getRowNumber();
        if(StringUtils.isBlank(number)) {
            evt.setCancel(Boolean.TRUE);
            return;
        }
    }

    /**
     * Acts only for the enable operation and only when it succeeded; every other operation gets
     * just the base behaviour.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        //启用服务商
        if ("enable".equals(operateKey) &&  afterDoOperationEventArgs.getOperationResult().isSuccess()){


            //启动定时调度
            List<Object[]> schemaParams = new ArrayList(1);
            // Each list holds one parameter row: the new flag value "1" followed by the fixed row
            // id it applies to, matching the two placeholders of its SQL.
            schemaParams.add(new Object[]{"1",1691442417959478272L});
            List<Object[]> configParams = new ArrayList(1);
            configParams.add(new Object[]{"1",1691442280419862528L});
            List<Object[]> jobParams = new ArrayList(1);
            jobParams.add(new Object[]{"1","3=RIX53EGM8C"});
            List<Object[]> scheduleParams = new ArrayList(1);
            scheduleParams.add(new Object[]{"1","3=RIX59G5MEZ"});
            String schemaSql = "UPDATE T_CBS_ARCHI_SCHEMA SET FENABLE=?  WHERE FID = ?";
            String configSql = "UPDATE T_CBS_ARCHI_CONFIG SET FENABLE=?  WHERE FID = ?";
            String jobSql = "UPDATE T_SCH_JOB SET FSTATUS=?  WHERE FID = ?";
            String scheduleSql = "UPDATE T_SCH_SCHEDULE SET FSTATUS=?  WHERE FID = ?";
            // A fresh transaction keeps the four updates together and apart from any outer
            // transaction. If any batch fails, the inner catch marks rollback before rethrowing,
            // so none of the four rows keeps its change.
            try (TXHandle requiresNew = TX.requiresNew()) {
                try {
                    // All four statements go to the sys route, in the order schema, config, job,
                    // schedule.
                    DB.executeBatch(DBRoute.of("sys"), schemaSql, schemaParams);
                    DB.executeBatch(DBRoute.of("sys"), configSql, configParams);
                    DB.executeBatch(DBRoute.of("sys"), jobSql, jobParams);
                    DB.executeBatch(DBRoute.of("sys"), scheduleSql, scheduleParams);
                } catch (Exception ex) {
                    requiresNew.markRollback();
                    throw new RuntimeException(ex);
                }
            } catch (Exception e) {
                // The outer catch also receives the rethrown inner failure. It logs the stack text
                // and rethrows, so the error still reaches the caller even though the enable
                // itself had succeeded.
                logger.info("服务商启用异常，开启调度计划失败：{}", ThrowableHelper.toString(e));
                throw new RuntimeException(e);
            }

        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("tblrefresh") || itemKey.equals("tblclose") || itemKey.equals("tbldisable") || itemKey.equals("tblenable")) {
            return;
        }

        // Reading row 0 without a size check relies on beforeItemClick having cancelled clicks
        // made with no selected row or with several.
        String number = "";
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        number = listSelectedRow.getNumber();

        if(StringUtils.isBlank(number)) {
            return;
        }

        // Everything below needs an enabled supplier, including opening the plugin form; a
        // disabled one only gets a tip.
        boolean isEnable = TripCommonUtil.isEnbleServer(number);
        if(!isEnable) {
            getView().showTipNotification(ResManager.loadKDString("服务商未启用。", "ErBizInfoList_0",
                    "fi-er-formplugin", new Object[0]));
            return;
        }

        if ("setplugin".equals(itemKey)) {
            this.setPlugin(number);
            return;
        }

        // Before people sync, the loop finds the Supplier constant whose name equals the row
        // number and looks up its user-sync distributed lock. Any lock info found is treated as a
        // sync still running, and the click stops with a tip. A number matching no constant passes
        // through.
        if ("diffsyncpeople".equals(itemKey)) {
            for (Supplier supplier : Supplier.values()) {
                if (supplier.name().equals(number)) {
                    if (DLock.getLockInfo(TripCommonUtil.getUserSyncLockKey(supplier.name())) != null) {
                        getView().showTipNotification(ResManager.loadKDString("同步任务正在执行，请稍后再再试。", "ErBizInfoList_10",
                                "fi-er-formplugin", new Object[0]));
                        return;
                    }
                }

            }
        }
        // Exceptions thrown synchronously by any branch below end in the catch at the bottom,
        // which logs them and shows a generic failure tip. Exceptions inside tasks started with
        // ThreadPools.executeOnce run on another thread and do not reach it.
        try {
            // 携程账号同步
            if (Supplier.XIECHENG.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        // This supplier's people sync does not start here. The Yes/No dialog
                        // carries callback id "Confirm", and confirmCallBack starts the sync only
                        // when the user answers Yes.
                        this.getView().showConfirm(ResManager.loadKDString("此同步将会全量同步人员到携程生产环境，请谨慎同步，请确认是否同步？", "ErBizInfoList_1",
                                "fi-er-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("Confirm"));
                        break;
                    case "diffsyncorg":
                        this.getView().showTipNotification(ResManager.loadKDString("暂不支持该服务商进行组织同步。", "ErBizInfoList_2",
                                "fi-er-formplugin", new Object[0]));
                        break;
                    default:
                        break;
                }
            }

            // 中兴账号同步
            if (Supplier.ZHONGXING.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        ITripService etripService = TripServiceFactory.getTripService("ETripService");
                        // People sync runs as a background task, so the success tip only means the
                        // task was started; the message points users to the integration log for
                        // the real result.
                        ThreadPools.executeOnce("zhongxingSynUserToTrip", () -> {
                            etripService.synUserToTrip();
                        });
                        logger.info("中兴同步人员完成");
                        this.getView().showSuccessNotification(ResManager.loadKDString("同步成功，结果请从“商旅集成日志”中查看。", "ErBizInfoList_8",
                                "fi-er-formplugin", new Object[0]));
                        break;
                    case "diffsyncorg":
                        ITripService etripOrgService = TripServiceFactory.getTripService("ETripService");
                        // Org sync runs in this request thread, so the tip appears only after it
                        // returns, and any exception goes to the catch below.
                        etripOrgService.synOrgToTrip();
                        this.getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoList_7",
                                "fi-er-formplugin", new Object[0]));
                        break;
                    default:
                        break;
                }
            }

            // 差旅壹号账号同步
            if (Supplier.CHAILVYIHAO.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        ITripService ttripService = TripServiceFactory.getTripService("TTripService");
                        ThreadPools.executeOnce("chailvyihaoSynUserToTrip", () -> {
                            ttripService.synUserToTrip();
                        });

                        this.getView().showSuccessNotification(ResManager.loadKDString("同步成功，结果请从“商旅集成日志”中查看。", "ErBizInfoList_8",
                                "fi-er-formplugin", new Object[0]));
                        break;
                    case "diffsyncorg":
                        ITripService ttripOrgService = TripServiceFactory.getTripService("TTripService");
                        ttripOrgService.synOrgToTrip();
                        this.getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoList_7",
                                "fi-er-formplugin", new Object[0]));
                        break;
                    case "diffsyncorderbill":
                        ITripService ttripOrderService = TripServiceFactory.getTripService("TTripService");
                        // Order sync is called with a null argument and also runs synchronously
                        // before the tip is shown.
                        ttripOrderService.synOrderFromTrip(null);
                        this.getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoList_7",
                                "fi-er-formplugin", new Object[0]));
                        break;
                    default:
                        break;
                }
            }

            // 滴滴账号同步
            if (Supplier.DIDI.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        ITripService didiUserTripService = TripServiceFactory.getTripService("DiDiTripService");
                        ThreadPools.executeOnce("didiSynUserToTrip", () -> {
                            didiUserTripService.synUserToTrip();
                        });

                        this.getView().showSuccessNotification(ResManager.loadKDString("同步成功，结果请从“商旅集成日志”中查看。", "ErBizInfoList_8",
                                "fi-er-formplugin", new Object[0]));
                        break;
                    case "diffsyncorg":
                        ITripService didiOrgTripService = TripServiceFactory.getTripService("DiDiTripService");
                        didiOrgTripService.synOrgToTrip();
                        this.getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoList_7",
                                "fi-er-formplugin", new Object[0]));
                        break;
                    default:
                        break;
                }
            }

            // 美团账号同步
            if (Supplier.MEITUAN.name().equals(number)) {
                // The last two suppliers are handled by helper methods that react to the same
                // button keys.
                syncOrgOrPeople(itemKey);
            }

            // 高德账号同步
            if (Supplier.GAODE.name().equals(number)) {
                gaoDeSyncOrgOrUser(itemKey);
            }
        } catch (Exception e) {
            logger.error("商旅集成,按钮同步功能失败", e);
            this.getView().showTipNotification(ResManager.loadKDString("同步失败,请查看日志。", "ErBizInfoList_4",
                    "fi-er-formplugin", new Object[0]));
        }

    }

    /**
     * 打开插件页面
     *
     */
    private void setPlugin(String number) {
        // Opens the plugin settings form in a new main tab. When a plugin record exists for the
        // supplier, its pk makes the form open that record; otherwise no pk is set. The supplier
        // number travels as the custom parameter "number".
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_biz_info_plugin");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        DynamicObject bizinfo = TripCommonUtil.getTripServicePluginInfo(number);
        if (bizinfo != null) {
            parameter.setPkId(bizinfo.getPkValue());
        }
        Map<String, Object> params = new HashMap<>();
        params.put("number", number);
        parameter.getCustomParams().putAll(params);
        this.getView().showForm(parameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on the dialog raised by the diffsyncpeople branch, with the id compared
        // case-insensitively, and only on Yes; a No answer or any other callback does nothing.
        if ("Confirm".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ITripService ctripService = TripServiceFactory.getTripService("CTripService");

            ThreadPools.executeOnce("xiechengSynUserToTrip", () -> {
                ctripService.synUserToTrip();
            });

            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功，结果请从“商旅集成日志”中查看。", "ErBizInfoList_8",
                    "fi-er-formplugin", new Object[0]));
            // Logged when the task is handed to the pool, not when the sync finishes.
            logger.info("携程同步人员完成");
            }
    }


    /**
     * Returns the number of the single selected row, or an empty string after showing a tip when
     * none or more than one row is selected. For example, two selected rows give "" and the
     * batch-not-supported tip.
     */
    private String getRowNumber(){
        String number = "";
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ErBizInfoList_5",
                    "fi-er-formplugin", new Object[0]));
            return  number;
        }
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "ErBizInfoList_6",
                    "fi-er-formplugin", new Object[0]));
            return  number;
        }
        if(!selectedRows.isEmpty()){
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            number = listSelectedRow.getNumber();
        }
        return number;
    }

    /**
     * People sync goes to a background task and org sync runs inline, as in the other supplier
     * branches; any other key does nothing.
     */
    private void syncOrgOrPeople(String itemKey) {
        switch (itemKey) {
            case "diffsyncpeople":
                ITripService tripService = TripServiceFactory.getTripService("MeiTuanTripService");
                ThreadPools.executeOnce("meiTuanSynUserToTrip", () -> {
                    tripService.synUserToTrip();
                });

                this.getView().showSuccessNotification(ResManager.loadKDString("同步成功，结果请从“商旅集成日志”中查看。", "ErBizInfoList_8",
                        "fi-er-formplugin", new Object[0]));
                break;
            case "diffsyncorg":
                ITripService meiTuanOrgTripService = TripServiceFactory.getTripService("MeiTuanTripService");
                meiTuanOrgTripService.synOrgToTrip();
                this.getView().showSuccessNotification(ResManager.loadKDString("同步完成！", "ErBizInfoList_3",
                        "fi-er-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the other helpers, org sync is the background part here, while people sync runs
     * inline in this request.
     */
    private void gaoDeSyncOrgOrUser(String selectItemId) {

        switch (selectItemId) {
            case "diffsyncorg":
                // 全量同步组织
                ThreadPools.executeOnce("G_SyncOrg_New", new Runnable() {
                    @Override
                    public void run() {
                       Map<String, Object> params = new HashMap<>();
                       params.put("isScheduledTask", true);
                       GtripFieldMappingInvoke.syncOrg("G_SyncOrg_New", params);
                    }
                });
                this.getView().showSuccessNotification(ResManager.loadKDString("同步成功，结果请从“商旅集成日志”中查看。", "ErBizInfoList_8",
                        "fi-er-formplugin", new Object[0]));

                break;
            case "diffsyncpeople":
                // 同步人员
                // 1.获取配置字段 syncusertype、lastsyncstamp 2.执行同步任务
                DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_biz_info", "syncusertype, entryentity.org, entryentity.lastsyncstamp", new QFilter[]{new QFilter("number", "=", Supplier.GAODE.name())});
                String syncusertype = bizInfo.getString("syncusertype"); // 2增量，其他全量
                Map<String, Object> params = new HashMap<>();
                // Incremental mode makes one syncUser call per org entry, each with that org's id
                // and last sync stamp. For example, entries 101→T1 and 102→T2 give two calls, the
                // first with org 101 and modifytime T1, the second with 102 and T2. The same map
                // is reused, so each put replaces the previous org's values.
                if ("2".equals(syncusertype)) { // 增量
                    Map<Long, Date> orgMap = getOrgLastSyncDateList(bizInfo);
                    for (Map.Entry<Long, Date> entry : orgMap.entrySet()) {
                        Long orgId = entry.getKey();
                        Date modifyTime = entry.getValue();
                        params.put("modifytime", modifyTime);
                        params.put("entryentity.dpt.id", orgId);
                        // 增量按部门同步人员
                        GtripFieldMappingInvoke.syncUser("G_SyncUser_ByOrg", params);
                    }

                } else {
                    // 全量人员同步
                    params.put("isScheduledTask", true);
                    // Any other type, including null, makes a single full upsert call with
                    // isScheduledTask set to true.
                    GtripFieldMappingInvoke.syncUser("G_SyncUser_BatchUpsert", params);

                }
                this.getView().showSuccessNotification(ResManager.loadKDString("同步成功，结果请从“商旅集成日志”中查看。", "ErBizInfoList_8",
                        "fi-er-formplugin", new Object[0]));

                break;
            default:
                break;
        }
    }

    /**
     * 获取服务商维护的组织及组织对应最新一次同步时间
     * @param bizInfo 商旅集成单据
     * @return Map<Long / 组织id, Date / 最后一次同步时间>
     */
    private Map<Long, Date> getOrgLastSyncDateList(DynamicObject bizInfo) {
        // Maps each entry's org pk to its lastsyncstamp; if two entries share an org, the later
        // entry's stamp wins. An empty entry collection gives an empty map, so the incremental
        // branch then makes no call.
        DynamicObjectCollection collection = bizInfo.getDynamicObjectCollection("entryentity");
        Map<Long, Date> orgMap = new HashMap<>(collection.size());
        for (DynamicObject orgEntry : collection) {
            orgMap.put(ErCommonUtils.getPk(orgEntry.get("org")), orgEntry.getDate("lastsyncstamp"));
        }
        return orgMap;
    }
}
