/*
 * Controls the book toolbar button on the trip request bill list, and the book button is hidden
 * when TripCommonUtil reports no enabled booking service. beforeItemClick decides whether a
 * request bill is needed, from the reservation control type of the user's company and a business
 * whitelist. When none is needed it marks the page cache; otherwise it checks that exactly one
 * bill is selected and that the bill may be booked. itemClick opens the er_bookchoose dialog with
 * the selected bill id, and closedCallBack builds the booking parameters, clears the cache marks
 * and opens the trip page through TripCommonUtil.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

public class TripReqBillBookList extends AbstractListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The book button is hidden only when the check returns false.
        boolean haveEnbleServer = TripCommonUtil.reqBookIsEnableServer(Boolean.TRUE);
        if (!haveEnbleServer){
            getView().setVisible(false, new String[]{"book"});
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("book".equals(itemKey)){
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The company comes from the department of the user's first job row not flagged
            // ispartjob; with no such row the control type stays "0".
            Long userId = RequestContext.get().getCurrUserId();
            DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
            Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream().filter(row->!row.getBoolean("ispartjob")).findFirst();
            String tripReverseControlType = "0";
            if (mainJobOp.isPresent()) {
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
                tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
            }
            // Type "0", or type "1" for a user with an enabled row in er_businesswhitelist, needs
            // no request bill: the two cache entries mark this for itemClick and closedCallBack,
            // and the click goes ahead even with no row selected.
            if(StringUtils.equals(tripReverseControlType, "0")
                    || (StringUtils.equals(tripReverseControlType, "1")
                        && QueryServiceHelper.exists("er_businesswhitelist",
                                new QFilter[]{new QFilter("user","=",userId), new QFilter("enble","=", Boolean.TRUE)})))
            {
                getView().getPageCache().put("dotneedreqbill", "true");
                getView().getPageCache().put("employeeNumber", userInfo.getString("number"));
            }else{
                // Otherwise exactly one bill must be selected, and cancelling the event stops
                // itemClick from running.
                if (selectedRows.size() == 0) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TripReqBillBookList_0", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (selectedRows.getBillListSelectedRowCollection().size() > 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择一条出差申请单进行预订", "TripReqBillBookList_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // The applier's no-approval whitelist check changes which statuses allow booking.
                Long pkId = (Long)selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject reqObject =QueryServiceHelper.queryOne("er_tripreqbill", "isloan,billstatus,applier.id", new QFilter[] {new QFilter("id", "=", pkId)});
                Boolean isNoApprovabook =CommonServiceHelper.noApprovaWhiteList(reqObject.getLong("applier.id"),"1");
                String status = reqObject.getString("billstatus");
                boolean isloan = reqObject.getBoolean("isloan");
                // A loan bill (isloan true) is always refused. Otherwise a bill whose applier is
                // not on the no-approval whitelist needs status E, and one whose applier is on it
                // needs B, C or E.
                if (!isloan) {
                    if (!isNoApprovabook && !"E".equals(status)) {
                        evt.setCancel(true);
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("出差申请单审批通过才可以预订。", "TripReqBillBookList_2", "fi-er-formplugin", new Object[0]));
                    } else if (isNoApprovabook && !"B".equals(status) && !"C".equals(status)
                            && !"E".equals(status)) {
                        evt.setCancel(true);
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("出差申请单只有已提交、审核中或者审批通过才可以预订。", "TripReqBillBookList_3", "fi-er-formplugin", new Object[0]));
                    }
                } else {
                    evt.setCancel(true);
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("出差借款单不允许预订，请填写出差申请单进行预订。", "TripReqBillBookList_4", "fi-er-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("book")) {
            // Booking is refused only when the trial set holds exactly one value and it is false;
            // a null set or one that also holds true lets the dialog open.
            Set<Boolean> trialTripBusniessOrgSet = TripCommonUtil.getTrialTripBusniessOrgSet();
            if (trialTripBusniessOrgSet != null && trialTripBusniessOrgSet.size() == 1 && trialTripBusniessOrgSet.contains(false)) {
                this.getView()
                        .showMessage(ResManager.loadKDString("暂时没有开通商旅预订试点功能,敬请期待~", "TripReqBillBookList_5", "fi-er-formplugin", new Object[0]));
            } else {
                Map<String, Object> paraMap = new HashMap<>();
                BillList billList = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Long billId = null;
                if (CollectionUtils.isNotEmpty(selectedRows)){
                    ListSelectedRow selectedRow = (ListSelectedRow)selectedRows.get(0);
                    billId = (Long)selectedRow.getPrimaryKeyValue();
                }
                // The selected id is sent as billId when a request bill is required; without that
                // requirement it is sent as applyBillId, and only if a row is selected.
                if (this.getPageCache().get("dotneedreqbill") == null) {
                    paraMap.put("billId", billId);
                } else if (billId != null) {
                    paraMap.put("applyBillId", billId);
                }
                FormModel formModel = new FormModel("er_bookchoose",
                        ResManager.loadKDString("商旅选择", "TripReqBillBookList_6", "fi-er-formplugin", new Object[0]), "1", true);
                formModel.setShowType(ShowType.Modal);
                formModel.setCustomParam(paraMap);
                ShowPageUtils.showPage(formModel, this);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "er_bookchoose":
                // A dialog closed without return data does nothing, and any cache marks from
                // beforeItemClick stay in place.
                if (e.getReturnData() != null) {
                    Map<String, Object> returnData = (Map)e.getReturnData();
                    String key = (String)returnData.get("key");
                    Long billId = null;
                    Map<String, Object> custParaMap;
                    // The cache marks are read and then removed, so they apply to one booking
                    // only.
                    if (this.getPageCache().get("dotneedreqbill") != null) {
                        custParaMap = new HashMap();
                        custParaMap.put("dotneedreqbill", true);
                        custParaMap.put("employeeNumber", getView().getPageCache().get("employeeNumber"));
                        this.getView().getPageCache().remove("dotneedreqbill");
                        this.getView().getPageCache().remove("employeeNumber");
                    } else {
                        // The bill id comes from the dialog's return data, and a null result from
                        // getBusinessSectionInfo stops with an error notification instead of
                        // opening the trip page.
                        billId = (Long)returnData.get("billId");
                        custParaMap = TripCommonUtil.getBusinessSectionInfo(billId);
                        if (custParaMap == null) {
                            this.getView()
                                    .showErrorNotification(ResManager.loadKDString("出差申请单行程信息错误", "TripReqBillBookList_7", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                    }
                    this.handleBookingBill(key, custParaMap);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds isPC true and the key returned by the dialog to the parameter map, overwriting any
     * entries of those names, before opening the trip page.
     */
    private void handleBookingBill(String key, Map<String, Object> paraMap) {
        IFormView view = this.getView();
        paraMap.put("isPC", true);
        paraMap.put("key", key);
        TripCommonUtil.openTripPage(view, paraMap);
    }
}
