/*
 * A mobile prompt asks the user to grant data authorization to travel service suppliers that are
 * not yet granted. Everything is keyed by a numeric suffix i, shared by the panel flexpanelap i,
 * the entry entityentity i and its check i, servername i and content i fields, and the number of
 * child controls of flexpanelap bounds i. Before binding, the rows are filled from the filtered
 * supplier list. After binding, the spare panels are hidden and confirm is disabled until a tick
 * in propertyChanged enables it. Confirm saves one er_trip_usergrant record per ticked row and
 * syncs them on a pooled thread, and it may open the DiDi page. The view then closes, either
 * directly or after the overtime-order reminder, and a row click opens that supplier's
 * grant-content form.
 */
package kd.fi.er.formplugin.trip.home;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description: 差旅数据授权提示插件
 */
public class TripAuthMobPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(TripAuthMobPlugin.class);

    /**
     * Registers clicks for confirm and wait, then adds a row-click listener to each entryentity0
     * to entryentity(n-1), where n is the number of children of flexpanelap. For example, three
     * children give entryentity0, 1 and 2. An index whose lookup comes back empty is skipped.
     */
    @Override
    public void registerListener(EventObject e) {

        IFormView view = this.getView();
        this.addClickListeners(new String[]{"confirm", "wait"});

        Container flex = view.getControl("flexpanelap");
        List<Control> items = flex.getItems();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity" + i);
            if (!ObjectUtils.isEmpty(entryGrid)) {
                entryGrid.addRowClickListener(this);
            }

        }
    }

    /**
     * Any button other than confirm returns "notGrant" to the parent. Confirm instead saves grants
     * for the ticked rows. In both cases the closing logic after the try block decides whether
     * this view closes.
     */
    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Set only when the DiDi page is opened; the closing branch below depends on it.
        boolean ifLogin = false;
        try {
            if (btn.getKey().equals("confirm")) {

                Container flex = view.getControl("flexpanelap");
                List<Control> items = flex.getItems();
                // Returning here also skips the closing logic at the end, so the view stays open.
                if (CollectionUtils.isEmpty(items)) {
                    return;
                }
                int tmpTotal = items.size();
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("er_trip_usergrant");
                List<DynamicObject> needDatas = Lists.newArrayListWithCapacity(16);
                String currentUserNo = TripUserGrantUtils.getCurrentUserNo();

                // Each entry entity holds one row, and only its first row is read; its field names
                // carry the same suffix i.
                for (int i = 0; i < tmpTotal; i++) {
                    DynamicObjectCollection entryentity = model.getEntryEntity("entryentity" + i);
                    if (CollectionUtils.isEmpty(entryentity)) {
                        continue;
                    }
                    DynamicObject dynamicObject = entryentity.get(0);
                    boolean aBoolean = dynamicObject.getBoolean("check" + i);
                    // A row becomes a grant only when it is ticked and has a supplier number;
                    // unticked or blank rows are ignored.
                    if (aBoolean && !StringUtils.isEmpty(dynamicObject.getString("servername" + i))) {
                        RequestContext context = RequestContext.get();
                        // 执行保存
                        DynamicObject waitAddDynamicObject = new DynamicObject(entityType);
                        String serverName = dynamicObject.getString("servername" + i);
                        DynamicObjectCollection servers = TripUserGrantUtils.getServers(serverName);
                        waitAddDynamicObject.set("grantusername", context.getUserName());
                        waitAddDynamicObject.set("grantservers", serverName);
                        waitAddDynamicObject.set("grant", "1");
                        waitAddDynamicObject.set("grantuserno", currentUserNo);
                        // get(0) needs at least one matching server. Otherwise the exception lands
                        // in the catch below, the whole confirm step ends, and nothing is saved.
                        waitAddDynamicObject.set("grantcontent_tag", servers.get(0).getString("authroziedcontent_tag"));
                        waitAddDynamicObject.set("grantip", context.getLoginIP());
                        waitAddDynamicObject.set("granttime", new Date());
                        waitAddDynamicObject.set("grantmodel", context.getClient());
                        waitAddDynamicObject.set("grantuser", context.getCurrUserId());

                        needDatas.add(waitAddDynamicObject);
                    }
                }

                // Records are saved synchronously before the sync task starts, so the task works
                // on records that have already been stored.
                if (CollectionUtils.isNotEmpty(needDatas)) {
                    Object loginExternalPlatforms = formShowParameter.getCustomParam("loginExternalPlatforms");
                    SaveServiceHelper.save(needDatas.toArray(new DynamicObject[0]));
                    // The sync runs on a pooled thread, so this handler does not wait for it. The
                    // task captures the saved list, the login flag and the applyBillId parameter
                    // read when it runs.
                    ThreadPools.executeOnceIncludeRequestContext(String.valueOf(System.currentTimeMillis()), new Runnable() {
                        @Override
                        public void run() {
                            TripUserGrantUtils.syncData(needDatas, loginExternalPlatforms, formShowParameter.getCustomParam("applyBillId"));
                        }
                    });
                    // The DiDi car page opens only when loginExternalPlatforms is "true" and one
                    // of the new grants names the DiDi supplier. For example, granting only other
                    // suppliers leaves ifLogin false.
                    if (loginExternalPlatforms != null && "true".equals(loginExternalPlatforms.toString())) {
                        List<DynamicObject> didiServers = needDatas.stream().filter(dynamicObject -> Supplier.DIDI.name().equals(dynamicObject.getString("grantservers")))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(didiServers)) {
                            ifLogin = true;
                            Map<String, Object> paramMap =
                                CommonServiceHelper.getUserMap(
                                    CommonServiceHelper.getCurrentUserID());
                            TripCommonUtil.openURL(Supplier.DIDI.name(), "car", paramMap, this.getView());
                        }
                    }

                } else {
                    // Nothing was ticked with a supplier number, so the parent receives the same
                    // "notGrant" result as the wait button.
                    view.setReturnData("notGrant");
                    view.returnDataToParent("notGrant");
                }

            } else {
                view.setReturnData("notGrant");
                view.returnDataToParent("notGrant");
            }

        } catch (Exception e) {
            // Failures are only logged, and the closing logic below still runs afterwards.
            logger.error("数据授权失败:", e);
        }

        // 如果需要关闭
        Object aContinue = formShowParameter.getCustomParam("continue");
        // Without a login page, the overtime-order reminder is checked when "continue" is
        // absent or "true", and that check closes this view itself; otherwise it is closed here.
        if (!ifLogin) {
            if (aContinue == null || "true".equals(aContinue.toString())) {
                this.checkOvertimeOrderBill();
            } else {
                view.close();
            }
        } else if (formShowParameter.getCustomParam("error") != null && "true".equals(formShowParameter.getCustomParam("error").toString())) {
            // With the DiDi page opened, this view closes only when the "error" parameter is
            // "true"; otherwise it stays open.
            view.close();
        }

    }

    /**
     * Rows are filled before binding so the bound controls show the supplier numbers and labels.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.showData();
    }

    /**
     * Writes row i for the i-th supplier left after judgeTrial filters the not-granted list: a
     * fixed "view authorization notes" label into content i and the supplier number into
     * servername i. Any failure is logged, and rows already written stay.
     */
    private void showData() {
        try {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            FormShowParameter formShowParameter = view.getFormShowParameter();
            String serverStr = TripUserGrantUtils.getViewParamServer(formShowParameter);
            DynamicObjectCollection enables = TripUserGrantUtils.getNotGrantServers(serverStr);
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(enables);
            int size = newEnables.size();

            int index = 0;
            for (int i = 0; i < size; i++) {
                DynamicObject dynamicObject = newEnables.get(i);
                model.setValue("content" + index, ResManager.loadKDString("查看授权说明", "TripAuthMobPlugin_01", "fi-er-formplugin", new Object[0]));
                model.setValue("servername" + index, dynamicObject.getString("number"));
                index++;
            }
        } catch (Exception e) {
            logger.error("Mobile数据展示错误:", e);
        }
    }

    /**
     * Fetches the current user's orders to remind about. If there are any, it opens the
     * er_overtime_remind form as a bottom modal with their count, and this view closes later in
     * closedCallBack. With none, it closes at once.
     */
    private void checkOvertimeOrderBill() {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
        List<DynamicObject> overtimeOrderBill = helper.getOrderToRemind(userId);
        if (!overtimeOrderBill.isEmpty()) {
            Map customParam = new HashMap();
            customParam.put("count", overtimeOrderBill.size());
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "er_overtime_remind");
            MobileFormShowParameter showParameter =
                (MobileFormShowParameter) FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setPosition(MobileFormPosition.Bottom);
            showParameter.setCustomParams(customParam);
            CloseCallBack closeCallBack = new CloseCallBack(this, "er_overtime_remind");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            getView().close();
        }

    }

    /**
     * Only the reminder callback is handled here. This view closes after it whatever the reminder
     * returned.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if ("er_overtime_remind".equalsIgnoreCase(actionId)) {
            this.overtimeRemindClosedCallBack(e);
            this.getView().close();
        }

    }

    /**
     * Only a return value of "go" acts. It refreshes the parent's labels and then opens the order
     * list with the real-time and overdue flags set.
     */
    private void overtimeRemindClosedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData != null && "go".equals(returnData.toString())) {
            this.initNotReimburse();
            Map customParam = new HashMap();
            customParam.put("isRealTime", true);
            customParam.put("isOverdue", true);
            ShowPageUtils.showPage(new FormModel("er_vieworder", ResManager.loadKDString("查看订单", "TripMainPagePlugin_9", "fi-er-formplugin", new Object[0]), "5", false, customParam), this);
        }

    }

    /**
     * Updates two labels on the parent view. The waiting count is always written, but the
     * outstanding amount needs the user map, its org and that org's base currency. If any of these
     * is null, only the count changes.
     */
    protected void initNotReimburse() {

        Map<String, Object> countMap = CommonServiceHelper
                .getNotReimburseCountUsedByEmPage(CommonServiceHelper.getCurrentUserID());
        // The map must hold this key as an Integer, because the cast unboxes it.
        int tripNotReimburseCount = (int) countMap.get("tripNotReimburseCount");
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        BigDecimal amount = CommonServiceHelper.getTripReimburseOutStandingAmount(currentUserID);
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(currentUserID);
        Label labelap_watingv = getView().getParentView().<Label>getControl("labelap_watingv");
        Label labelap_outstandingv = getView().getParentView().<Label>getControl("labelap_outstandingv");
        DynamicObject currency = null;
        labelap_watingv.setText(tripNotReimburseCount + "");
        if (userMap == null) {
            return;
        }
        DynamicObject dept = (DynamicObject) userMap.get("org");
        if (dept == null) {
            return;
        }
        currency = BaseCurrencyServiceHelper.getBaseCurrencyObject((Long) dept.getPkValue());
        if (currency == null) {
            return;
        }
        AmountFormatsUtil.setAmountLabel(labelap_outstandingv, currency, amount);
    }

    /**
     * Rebuilds the same filtered supplier list as showData and hides panels from index size
     * upward. For example, 2 suppliers and 5 panels hide flexpanelap2 to flexpanelap4. Confirm is
     * then disabled until a row is ticked.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            DynamicObjectCollection notGrantServers = TripUserGrantUtils.getNotGrantServers(TripUserGrantUtils.getViewParamServer(this.getView().getFormShowParameter()));
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(notGrantServers);
            int size = newEnables.size();

            // 获取容器根据size值隐藏
            IFormView view = this.getView();
            Container flex = view.getControl("flexpanelap");
            List<Control> items = flex.getItems();
            if (CollectionUtils.isEmpty(items)) {
                return;
            }
            int tmpTotal = items.size();
            // With more suppliers than panels, nothing is hidden and this return also skips
            // disabling confirm.
            if (size > tmpTotal) {
                return;
            }

            for (int i = size; i < tmpTotal; i++) {
                view.setVisible(false, new String[]{"flexpanelap" + i});
            }

            view.setEnable(Boolean.FALSE, new String[]{"confirm"});
        } catch (Exception ex) {
            logger.error("初始化数据错误:", ex);
        }

    }

    /**
     * Reacts only to check fields. Ticking a row enables confirm at once. Unticking rescans every
     * row and leaves confirm enabled only if some row is still ticked.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {

            String name = e.getProperty().getName();
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            ChangeData[] changeSet = e.getChangeSet();
            if (!name.startsWith("check")) {
                return;
            }

            if (changeSet == null || changeSet.length == 0) {
                return;
            }

            Object newValue = changeSet[0].getNewValue();
            if (newValue == null) {
                return;
            }

            String s = newValue.toString();
            if ("true".equals(s)) {
                view.setEnable(Boolean.TRUE, new String[]{"confirm"});
                return;
            }

            // Stays false when no row is ticked, which disables confirm below.
            boolean okVisible = Boolean.FALSE;
            Container flex = view.getControl("flexpanelap");
            List<Control> items = flex.getItems();
            if (CollectionUtils.isEmpty(items)) {
                return;
            }
            int size = items.size();
            for (int i = 0; i < size; i++) {
                DynamicObjectCollection entryentity = model.getEntryEntity("entryentity" + i);
                if (CollectionUtils.isEmpty(entryentity)) {
                    continue;
                }
                DynamicObject dynamicObject = entryentity.get(0);
                boolean grant = dynamicObject.getBoolean("check" + i);
                if (grant) {
                    okVisible = Boolean.TRUE;
                    break;
                }
            }
            view.setEnable(okVisible, new String[]{"confirm"});
        } catch (Exception ex) {
            logger.error("属性改变错误:", ex);
        }

    }

    /**
     * Opens the grant-content form for the supplier on the clicked card entry. Clicks from other
     * sources are ignored.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();
            // The suffix is only the last character of the key. For example, entryentity3 gives
            // "3", while entryentity12 would give "2".
            String index = entryKey.substring(entryKey.length() - 1);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                DynamicObject dynamicObject = entryEntity.get(0);
                Object server = dynamicObject.getString("servername" + index);
                // Rows without a supplier number open nothing.
                if (server == null) {
                    return;
                }

                Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
                paramMap.put("formId", "er_trip_grantcontent_mb");
                // The form opens as a centred modal and receives the supplier number as "server".
                MobileFormShowParameter showParameter = (MobileFormShowParameter) MobileFormShowParameter.createFormShowParameter(paramMap);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("server", server);
                Map<String, String> m = new HashMap<>(1);
                m.put("position", "center");
                showParameter.getOpenStyle().setCustParam(m);
                this.getView().showForm(showParameter);
            }
        }
    }
}
