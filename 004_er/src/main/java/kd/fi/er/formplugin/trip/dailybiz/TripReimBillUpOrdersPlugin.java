/*
 * Adds order picking to the travel reimbursement bill form: a chooseorder button or toolbar item
 * opens a modal order picker, and the orders returned from it become rows under the current trip
 * row. openChooseOrder passes the picker the order numbers already on the bill, the applier, the
 * trip users, linked request bill ids and a company parameter. closedCallBack re-queries the
 * picked ids as not-yet-reimbursed orders for the bill's company, builds rows with
 * TripReimCreateOrderEntrysUtil and reorders them so the new rows follow the current expense row.
 * afterBindData and afterDoOperation show or hide the two order buttons from company parameters,
 * the page that opened the form and the bill status.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅报销单
 */
public class TripReimBillUpOrdersPlugin extends AbstractBillPlugIn {

    private static Log logger = LogFactory.getLog(TripReimBillUpOrdersPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same chooseorder key is handled both as an item of the trip2advtoolbar toolbar and
        // as a plain control click, so either route reaches openChooseOrder.
        this.addItemClickListeners(new String[]{"trip2advtoolbar"});
        this.addClickListeners(new String[]{"chooseorder"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("chooseorder".equals(key)) {
            openChooseOrder();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("chooseorder".equals(key)) {
            openChooseOrder();
        }
    }

    /**
     * Opens the picker modally; everything it needs from this bill goes through custom params, and
     * its result comes back only through closedCallBack.
     */
    protected void openChooseOrder() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(getFormId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The callback's action id is the picker's form id, which is what closedCallBack compares
        // against, so an override of getFormId changes both ends together.
        showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
        Map<String, Object> customParam = showParameter.getCustomParams();
        customParam.put("existOrderNums", getExistOrderNums());
        customParam.put("applier", ErCommonUtils.getPk(getModel().getValue("applier")));
        customParam.put("tripUsers", getTripUsers());
        // The company's onlychoosetriporder parameter is read once and used twice: it decides
        // whether request bill ids are collected and is passed to the picker as is.
        Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(getModel().getValue("company")), "onlychoosetriporder");
        customParam.put("reqbillIds", getReqbillIds(value));
        customParam.put("onlychoosetriporder", value);
        customParam.put("companyId", ErCommonUtils.getPk(getModel().getValue("company")));
        logger.info("Line 99 customParam{}" , customParam);
        getView().showForm(showParameter);
    }

    protected String getFormId() {
        return "er_travel_up_order";
    }


    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (getFormId().equals(closedCallBackEvent.getActionId())) {
            // A picker closed without a selection returns null or an empty map, and the bill is
            // left unchanged.
            Map<String, Object> map = (Map) closedCallBackEvent.getReturnData();
            if (map == null || map.size() == 0) {
                return;
            }
            List<DynamicObject> list = (List<DynamicObject>) map.get("entryentity");
            Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
            // A bill with no company queries with id 0 instead of null.
            companyId = companyId == null ? 0L : companyId;


            // Picked rows are reduced to a set of order ids, so the same order picked twice is
            // queried only once.
            Set<Long> ordernums = list.stream().map(e -> e.getLong("id"))
                    .collect(Collectors.toSet());

            // Only orders the query still reports as not reimbursed for this company are used; if
            // none remain, nothing is added.
            List<DynamicObject> orders = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByOrderId(ordernums,
                    companyId, true);

            if (orders.size() == 0) {
                return;
            }
            boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(companyId);

            // Traveler ids of every returned order, deduplicated, are handed to initOrderEntrys
            // together with the orders.
            Set<Long> travelerIdSet = new HashSet<>(4);

            orders.stream().forEach(tripOrder -> {
                Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
                travelerIdSet.add(sourcetravelerId);
            });


            DynamicObject dynamicObject = getModel().getDataEntity(true);
            // Both indexes are read before initOrderEntrys runs: the trip row receives the new
            // rows and the expense row index fixes where they are placed by sortEntryEntity.
            int tripIndex = getModel().getEntryCurrentRowIndex("tripentry");
            int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");

            DynamicObject tripentry = dynamicObject.getDynamicObjectCollection("tripentry").get(tripIndex);

            String formId = this.getView().getFormShowParameter().getFormId();
            TripReimCreateOrderEntrysUtil.initOrderEntrys(dynamicObject, tripentry, travelerIdSet, orders,
                    isShowInvoiceEntry, true, null, null, formId, null);

            // The cache is updated after initOrderEntrys changes the data entity directly, and
            // before the rows are reordered.
            getModel().updateCache();
            DynamicObjectCollection collection = tripentry.getDynamicObjectCollection("entryentity");
            sortEntryEntity(orders, entryIndex, collection);

            // Row sequence numbers are refreshed on the model after sortEntryEntity has rewritten
            // seq on the entity rows.
            CoreBaseBillServiceHelper.refreshEntryRowSeq(this.getModel(), false);

            //for循环设置触发人员带出消息
            for (int i = 0; i < collection.size(); i++) {
                // For each row flagged pulltravelorder that already has travelers, the traveler
                // field is set to a different value and then back to the original ids, so the
                // second setValue is a real change and its change handling runs with the original
                // travelers; a failure of the first set is only logged and the restore still runs.
                if (collection.get(i).getBoolean("pulltravelorder")) {
                    Object val = getModel().getValue("trip2travelers", i, tripIndex);
                    if (val == null || ((DynamicObjectCollection) val).size() == 0) {
                        continue;
                    }

                    Object[] olds = ((List) ((DynamicObjectCollection) val).stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList())).toArray(new Object[0]);
                    Object[] objects = new Object[]{1};
                    try {
                        this.getModel().setValue("trip2travelers", objects, i, tripIndex);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                    getModel().setValue("trip2travelers", olds, i, tripIndex);
                }
            }


            // Once the rows are in place, the trip row and header amounts are recalculated and
            // both entry grids are redrawn.
            AmountChangeUtil.updateTripEntryTitleAmountLabel(getView(), getModel());

            AmountChangeUtil.updateTripEntryAndHeadAmount(getView(), this.getModel(), tripIndex);

            this.getView().updateView("entryentity");
            this.getView().updateView("invoiceentry");
        }
    }


    /**
     * Puts the new order rows right after the current expense row. With entryIndex 1, two new
     * orders and three other rows, the other rows get seq 1 and 2 (k up to entryIndex + 1), the
     * orders get 3 and 4 (entryIndex + 2 + orderIndex) and the last other row gets 3 + 2 = 5. The
     * rows are then sorted by seq and numbered 1 to n.
     */
    private void sortEntryEntity(List<DynamicObject> orders, int entryIndex, DynamicObjectCollection collection) {
        List<String> orderNums = orders.stream().map(e -> e.getString("ordernum"))
                .collect(Collectors.toList());
        int[] kept = {0};
        collection.stream().forEach(e -> {
            int orderIndex = orderNums.indexOf(e.getString("ordernum"));
            if (orderIndex > -1) {
                e.set("seq", entryIndex + 2 + orderIndex);
            } else {
                // initOrderEntrys renumbered every row with the monthly order rows first, so the
                // other rows are numbered again in their order, the current one back at entryIndex + 1
                // and the rows after it past the new order rows.
                int k = ++kept[0];
                e.set("seq", k <= entryIndex + 1 ? k : k + orderNums.size());
            }
        });
        // When two rows have the same seq, a row whose ordernum is among the new orders sorts
        // after the other row.
        collection.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                if (o1.getInt("seq") > o2.getInt("seq")) {
                    return 1;
                }
                if (o1.getInt("seq") == o2.getInt("seq")) {
                    if (orderNums.indexOf(o1.getString("ordernum")) > -1) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                return -1;
            }
        });
        // After sorting, seq is rewritten as 1..n, so it has no gaps whatever numbers were
        // assigned above.
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            entry.set("seq", i + 1);
        }
    }


    /**
     * 获取已有的单号集合
     */
    protected Set<String> getExistOrderNums() {
        // Collects the order numbers of all trip rows into one set, so a number that appears in
        // several rows is sent only once.
        Set<String> ordernums = new HashSet<>(12);
        getEntryOrderNums(this.getView(), ordernums);
        return ordernums;
    }

    private List<Long> getTripUsers() {
        DynamicObjectCollection tripEntryCollction = getModel().getDataEntity(true)
                .getDynamicObjectCollection("tripentry");
        // With no trip rows the picker gets an empty user list.
        if (tripEntryCollction == null || tripEntryCollction.size() == 0) {
            return new ArrayList<>();
        }
        // For billkind "1" the only trip user is the applier, and the list is empty if there is no
        // applier; for any other kind the travelers of the current trip row are used.
        if ("1".equals(getModel().getValue("billkind"))) {
            List<Long> list = new ArrayList<>(1);
            Long applierId = ErCommonUtils.getPk(getModel().getValue("applier"));
            if (applierId != null) {
                list.add(applierId);
            }
            return list;
        } else {
            DynamicObject tripEntry = tripEntryCollction.get(getModel().getEntryCurrentRowIndex("tripentry"));
            DynamicObjectCollection travels = tripEntry.getDynamicObjectCollection("travelers");
            if (travels != null) {
                // Each traveler is mapped through ErCommonUtils.getPk, so the list keeps the
                // travelers' order and any duplicates.
                return (List)travels.stream().map(e -> ErCommonUtils.getPk(e.get("fbasedataid_id"))).collect(Collectors.toList());
            }
        }

        return new ArrayList<>();
    }

    protected Set<Long> getReqbillIds(Object value) {
        Set<Long> reqbillIds = new HashSet<>(2);;
        // Source bill ids are gathered from every writeoffapply row's links only when the
        // parameter equals "1"; in every other case an empty set is returned.
        if ("1".equals(value)) {
            getModel().getEntryEntity("writeoffapply")
                    .forEach(e -> e.getDynamicObjectCollection("writeoffapply_lk")
                            .forEach(m -> reqbillIds.add(m.getLong("writeoffapply_lk_sbillid"))));
        }
        return reqbillIds;
    }

    protected void getEntryOrderNums(IFormView view, Set<String> ordernums) {
        DynamicObjectCollection tripEntryCollction = view.getModel().getDataEntity(true)
                .getDynamicObjectCollection("tripentry");
        tripEntryCollction.stream().forEach(m -> {
            m.getDynamicObjectCollection("entryentity").stream().forEach(n -> {
                // Rows with a blank order number are skipped.
                if (StringUtils.isNotBlank(n.getString("ordernum"))) {
                    ordernums.add(n.getString("ordernum"));
                }
            });
        });
    }

    /**
     * 根据订单报销参数及打开来源设置 showpullorder，并控制选择订单按钮的显示
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Each of the three company parameters counts only when it equals 1.
        int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(getModel().getValue("company")), "ordertripreimburse");
        int carordertripreimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(getModel().getValue("company")), "carordertripreimburse");
        int mealOrderTripReimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(getModel().getValue("company")), "mealordertripreimburse");
        String appId = this.getView().getFormShowParameter().getAppId();
        int showpullorder = 0;
        // Value 2 is used only when the first or second parameter is on and the form was opened
        // from task_approve in the ssc app or from wf_approvalpage_bac; the meal parameter alone
        // never leads to 2.
        if (((ordertripreimburse == 1 || carordertripreimburse == 1) && (("ssc".equals(appId) &&
                "task_approve".equals(this.getView().getFormShowParameter().getParentFormId()))
                || "wf_approvalpage_bac".equals(this.getView().getFormShowParameter().getParentFormId())))) {
            ErCommonUtils.setValueWithoutDBField(getModel(), "showpullorder", 2);
            showpullorder = 2;
        } else if (ordertripreimburse == 1 || carordertripreimburse == 1 || mealOrderTripReimburse == 1) {
            ErCommonUtils.setValueWithoutDBField(getModel(), "showpullorder", 1);
            showpullorder = 1;
        }


        // The buttons stay visible at value 2, and at value 1 only while billstatus is A or D; at
        // value 0 they are always hidden.
        if ((showpullorder == 1 && !Arrays.asList("A", "D").contains(this.getModel().getValue("billstatus")))
                || showpullorder == 0) {
            this.getView().setVisible(false, new String[]{"chooseorder", "btn_chooseorder"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation leaves the buttons as they were.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        // After any successful operation that leaves the bill in status A or D the buttons are
        // shown again; a submit that leaves it in another status hides them; other operations do
        // not change their visibility.
        if (Arrays.asList("A", "D").contains(this.getModel().getValue("billstatus"))) {
            this.getView().setVisible(true, new String[]{"chooseorder", "btn_chooseorder"});
        }else if("submit".equals(afterDoOperationEventArgs.getOperateKey())){
            this.getView().setVisible(false, new String[]{"chooseorder", "btn_chooseorder"});
        }
    }
}
