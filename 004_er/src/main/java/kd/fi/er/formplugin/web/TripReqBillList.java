/*
 * Drives the trip request bill list. The toolbar "new" button first opens a modal chooser.
 * closedCallBack gets the isloan choice back and holds it in the page cache only while it runs the
 * "new" operation, and beforeShowBill reads it during that call to title the bill as a loan bill.
 * Trip change and trip revoke use a two-pass handshake: beforeDoOperation cancels the first call
 * and shows a confirm dialog. On Yes, confirmCallBack invokes the operation again with an option
 * variable set, so the second pass goes through. The push to reimbursement sets its target form,
 * and setFilter can widen the data permission filter to bills where the user is listed as a
 * traveler.
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.metadata.form.ControlAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;
import kd.fi.er.business.utils.TripReqBillUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 出差申请单列表插件
 *
 *
 */
public class TripReqBillList extends CoreBaseBillList {

    /**
     * Option variable that confirmCallBack sets before it invokes "tripchange" again.
     * beforeDoOperation only checks whether the variable exists, not its value, so its presence
     * alone marks the change as confirmed.
     */
    private static final String CONFIRM_AFTERTRIPCHANGE = "confrimtripchange";
    /**
     * Option variable that plays the same confirmed-already role for the "triprevoke" operation.
     */
    private static final String CONFIRM_AFTERTRIPREVOKE = "confrimtriprevoke";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only "baritemap" (new) and "bar_pushpay" are intercepted; any other item passes through
        // untouched after the superclass handler.
        String itemKey = evt.getItemKey();
        // 用于列表页面新增拦截,直接生成出差单 或 出借单
        if ("baritemap".equals(itemKey)) {
            // page缓存isloan参数不为空,这说明 二次点击 新增按钮,直接跳出
            if (getPageCache().get("isloan") != null) {
                // The cache key exists only between the put and remove in closedCallBack. While it
                // is set, the click is left uncancelled, so the standard new runs instead of
                // opening the chooser again.
                return;
            }

            // Opens the er_tripreqadd chooser modally. closedCallBack matches on the action id
            // "er_tripreqadd" to receive its returned isloan value.
            FormModel formModel = new FormModel("er_tripreqadd", ResManager.loadKDString("出差申请单", "TripReqBillList_0", "fi-er-formplugin"), "1", true);
            formModel.setShowType(ShowType.Modal);
            ShowPageUtils.showPage(formModel, this);
            // Cancelling stops the default new, so a bill opens only after the chooser returns a
            // choice.
            evt.setCancel(true);
        }

        if ("bar_pushpay".equals(itemKey)) {
            // 查询出选中数据
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected, the method returns without cancelling and leaves the click to
            // the default handling.
            if (selectedRows.size() == 0) {
                return;
            }
            Object[] billsId = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            String tripreqbillProperties = String.join(",", "isloan", "tripentry.id", "billno", "istravelers", "company");
            // Loads only the listed properties; isloan, billno and company are the ones read
            // below.
            DynamicObject[] tripreqbillsInfo = BusinessDataServiceHelper.load("er_tripreqbill", tripreqbillProperties,
                    new QFilter[]{new QFilter("id", "in", billsId)});
            // 组织查询出选中数据信息中的公司和公司的生成配置
            Map<Object, Integer> reqToReimburseMap = Arrays.stream(tripreqbillsInfo).collect(Collectors.toMap(DataEntityBase::getPkValue,
                    key -> SystemParamterUtil.getloancheckparam(Optional.ofNullable(ErCommonUtils.getPk(key.getDynamicObject("company"))).orElseGet(() -> 0L), "reqbilltoreimbursecount"),
                    (a, b) -> a));
            // 选中一条单据,弹窗错误
            if (tripreqbillsInfo.length == 1) {
                // With exactly one bill, the company parameter is read again rather than taken
                // from reqToReimburseMap. A bill with no company falls back to key 0L. A value of
                // 0 combined with an existing reimbursement cancels the click quietly, with no
                // message.
                int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(Optional.ofNullable(ErCommonUtils.getPk(tripreqbillsInfo[0].getDynamicObject("company"))).orElseGet(() -> 0L), "reqbilltoreimbursecount");
                if (0 == reqbilltoreimbursecount
                        && BillRelateUtils.existReimburse(tripreqbillsInfo[0], getView())) {
                    evt.setCancel(true);
                    return;
                }
            }
            // 非借款单中，公司不允许多次生成且已有暂存或审核不通过的报销单的单据
            List<DynamicObject> reqExistReimburseBills = Arrays.asList(tripreqbillsInfo).stream().filter(bill ->
                    !bill.getBoolean("isloan")
                            && reqToReimburseMap.entrySet().stream().filter(entryset ->
                            0 == entryset.getValue() && BillRelateUtils.getExistReimburseBills((Long) entryset.getKey()).stream().filter(key -> "A".equals(key.getString("billstatus")) || "D".equals(key.getString("billstatus"))).count() >= 1
                    ).map(Map.Entry::getKey).collect(Collectors.toList()).contains(bill.getPkValue())
            ).collect(Collectors.toList());

            // The filter above keeps each non-loan bill whose company parameter is 0 and that has
            // at least one related reimbursement in status A or D. Example: X (non-loan, parameter
            // 0, one related bill in status A) and Y (parameter 1) give a list holding only X.
            if (reqExistReimburseBills.size() >= 1) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject row : reqExistReimburseBills) {
                    sb.append(row.getString("billno")).append(",");
                }
                evt.setCancel(true);
                // The bill numbers are joined with a trailing comma, and cutting at the last comma
                // removes it, e.g. "B001,B002," becomes "B001,B002". There is no return here, so
                // the unused-order check below still runs.
                getView().showErrorNotification(String.format("%1$s%2$s%3$s", ResManager.loadKDString("单据编号为：", "TripReqBillList_3", "fi-er-formplugin"), sb.substring(0, sb.lastIndexOf(",")), ResManager.loadKDString("出差申请单已经生成了下游单据，不能再次生成。", "TripReqBillList_4", "fi-er-formplugin")));
            }

            List<Object> reqBillList = Arrays.asList(tripreqbillsInfo).stream().collect(Collectors.toList());
            // Every loaded bill is passed to the unused-order check. Any non-blank warning text
            // cancels the click and is shown as a tip.
            String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
            if (StringUtils.isNotBlank(warningStr)) {
                evt.setCancel(true);
                getView().showTipNotification(warningStr);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the chooser's close is handled here, and only when it returned data; closing the
        // chooser without data does nothing.
        if ("er_tripreqadd".equals(actionId) && e.getReturnData() != null) {
            Map returnData = (Map) e.getReturnData();
            Boolean isLoan = (Boolean) returnData.get("isloan");
            // 把isloan参数放到页面缓存，供新增时使用
            this.getPageCache().put("isloan", isLoan.toString());
            // invokeOperation runs synchronously, so beforeShowBill sees the cached isloan value
            // while the new bill is being opened.
            getView().invokeOperation("new");
            // Removing the key right after the new operation keeps later opens and clicks from
            // inheriting the loan choice.
            this.getPageCache().remove("isloan");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Second pass of the confirm handshake started in beforeDoOperation; the callback ids
        // match the ConfirmCallBackListener ids used there.
        switch (callBackId) {
            case "tripchange":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    ListSelectedRowCollection selectedRows = this.getSelectedRows();
                    // Only the first selected row is used; both branches assume at least one row
                    // is still selected.
                    Object selectId = selectedRows.get(0).getPrimaryKeyValue();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CONFIRM_AFTERTRIPCHANGE, "true");
                    // The option variable makes beforeDoOperation skip the dialog this time.
                    OperationResult operationResult = this.getView().invokeOperation("tripchange", operateOption);
                    //如果可以变更的话，打开对应的变更界面
                    if (operationResult.isSuccess()) {
                        BillShowParameter formShowParameter = new BillShowParameter();
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        // On success, the changed bill opens in edit mode in a new main tab, using
                        // the bill form id of this list.
                        formShowParameter.setFormId(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId());
                        formShowParameter.setBillStatus(BillOperationStatus.EDIT);
                        formShowParameter.setPkId(selectId);
                        this.getView().showForm(formShowParameter);
                    }
                }
                return;
            case "triprevoke":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    ListSelectedRowCollection selectedRows = this.getSelectedRows();
                    Object selectId = selectedRows.get(0).getPrimaryKeyValue();
                    selectedRows.get(0).getRowKey();
                    // 撤销变更时如果单据已提交，则需要弃审
                    Long workId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(String.valueOf(selectId));
                    List<Long> approveres = WorkflowServiceHelper.getApproverByBusinessKey(String.valueOf(selectId));
                    if (workId != null && !workId.equals(0L)) {
                        if (!approveres.isEmpty()) {
                            WorkflowServiceHelper.abandon(workId);
                            BillList list = getControl("billlistap");
                            list.refresh();
                        }
                    }
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CONFIRM_AFTERTRIPREVOKE, "true");
                    // A KDException thrown by the revoke is shown as a tip instead of propagating
                    // out of the callback.
                    try {
                        this.getView().invokeOperation("triprevoke", operateOption);
                    } catch (KDException ex) {
                        this.getView().showTipNotification(ex.getMessage());
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * 打开单据时，借款类出差申请单传入isloan参数并设置标题
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);

        String isLoanStr = this.getPageCache().get("isloan");
        BillShowParameter billShowParameter = e.getParameter();
        Object billId = billShowParameter.getPkId();
        // A null pk means a new bill. Boolean.parseBoolean of a missing cache value gives false,
        // so a new bill without a chooser result opens unchanged.
        if (billId == null) {
            boolean isLoan = Boolean.parseBoolean(isLoanStr);
            if (BooleanUtils.toBooleanDefaultIfNull(isLoan, false)) {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("isloan", true);
                billShowParameter.setCustomParams(customParams);

                billShowParameter.setCaption(ResManager.loadKDString("出差申请单(借)", "TripReqBillList_2", "fi-er-formplugin"));
            }
        } else {
            // An existing bill reads isloan from the database, so loan bills get the same custom
            // parameter and caption whichever way they are opened.
            DynamicObject reqbill = QueryServiceHelper
                    .queryOne("er_tripreqbill", "isloan", new QFilter[]{new QFilter("id", "=", billId)});
            if (reqbill != null && reqbill.getBoolean("isloan")) {
                billShowParameter.setCustomParam("isloan", true);
                billShowParameter.setCaption(ResManager.loadKDString("出差申请单(借)", "TripReqBillList_2", "fi-er-formplugin"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        // 下推报销单时，根据选中的出差申请单确定目标单据
        if (source instanceof Push) {
            Push push = ((Push) source);
            if (StringUtils.equals(push.getOperateKey(), "pushreimburse")) {
                List<Long> selectedIds = args.getListSelectedData().stream().map(data -> (Long)data.getPrimaryKeyValue()).collect(Collectors.toList());
                // When companyIsSame returns true for the selected ids, the push is cancelled with
                // a message that the applicants' companies differ.
                if (TripReimburseTypeControlUtils.companyIsSame(selectedIds)) {
                    this.getView().showMessage(ResManager.loadKDString("当前选择的出差申请单的申请人公司不一致，请重新选择。", "TripReqBillList_5", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The reimbursement form id derived from the selected bills is written into the
                // push option as the target form. setTripReqBillReimType is then called with the
                // same ids.
                String formId = TripReimburseTypeControlUtils.getTripReqBillReimType(selectedIds, false);
                push.getOption().setVariableValue("botp_push_target_bill_formid", formId);
                TripReimburseTypeControlUtils.setTripReqBillReimType(selectedIds);
            }
        }

        // Every operation source is cast to AbstractOperate for the key switch, including the Push
        // handled above.
        AbstractOperate op = (AbstractOperate) source;
        String opKey = op.getOperateKey();
        switch (opKey) {
            case "tripchange":
                RefObject<String> refObject = new RefObject<>();
                // First pass: the variable is absent, so the confirm dialog is shown and this call
                // is cancelled. confirmCallBack re-invokes the operation with the variable set.
                boolean isSuccess = ((FormOperate) source).getOption().tryGetVariableValue(CONFIRM_AFTERTRIPCHANGE, refObject);
                if (!isSuccess) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tripchange", this);
                    String confirmTip = ResManager.loadKDString("行程变更后，数据无法恢复到原行程。是否确认变更？", "TripReqBillList_6", "fi-er-formplugin");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    args.setCancel(true);
                }
                return;
            case "triprevoke":
                // Revoke accepts at most one row. With one row, the bill must have ischange true
                // and status A or D. With zero rows, these checks are skipped and control goes
                // straight to the confirm step.
                int selectCount = args.getListSelectedData().size();
                if (selectCount > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持多条记录批量操作，请确认只选择一条记录。", "TripReqBillList_7", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                } else if (selectCount == 1) {
                    ListSelectedRow row = args.getListSelectedData().get(0);
                    String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
                    // The query runs against the bill form this list shows, not a fixed entity
                    // name.
                    DynamicObject item = QueryServiceHelper.queryOne(entityName, "ischange,billstatus", new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
                    if (!item.getBoolean("ischange")) {
                        this.getView().showTipNotification(ResManager.loadKDString("不满足操作条件：只有进行过变更的单据才允许撤销变更。", "TripReqBillList_11", "fi-er-formplugin"));
                        args.setCancel(true);
                        return;
                    } else if (!item.getString("billstatus").equals("A") && !item.getString("billstatus").equals("D")) {
                        this.getView().showTipNotification(ResManager.loadKDString("不满足操作条件：只有“暂存”或“审核不通过”的单据才允许撤销变更。", "TripReqBillList_12", "fi-er-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                RefObject<String> refObjectChange = new RefObject<>();
                // The same confirm handshake as for tripchange, using the revoke variable.
                boolean isSuccessChange = ((FormOperate) source).getOption().tryGetVariableValue(CONFIRM_AFTERTRIPREVOKE, refObjectChange);
                if (!isSuccessChange) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("triprevoke", this);
                    String confirmTip = ResManager.loadKDString("撤销变更会将数据恢复到原行程，此过程不可逆，是否确认撤销？", "TripReqBillList_8", "fi-er-formplugin");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    args.setCancel(true);
                }
                return;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String opKey = e.getOperateKey();
        // The key comparison ignores case. The list is refreshed whether the revoke succeeded or
        // failed, so it shows current bill states either way.
        if ("triprevoke".equalsIgnoreCase(opKey)) {
            OperationResult result = e.getOperationResult();
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("行程撤销成功。", "TripReqBillList_9", "fi-er-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("行程撤销失败。", "TripReqBillList_10", "fi-er-formplugin"));
            }
            //刷新列表
            BillList list = getControl("billlistap");
            list.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The current user's id is the value matched against the multitravelers base data ids
        // below.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The extra filter is applied only when this sync configuration flag is on.
        boolean emParameter = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        if (emParameter) {
            List<ControlAp<?>> metaItems = new ArrayList<>();
            IFormView view = getView();
            if (view instanceof ListView) {
                ListView listView = (ListView) view;
                String billFormId = listView.getBillFormId();
                // A failure to read the form metadata leaves an empty item list, so
                // judgeIsExistProp decides from no items instead of the error stopping the list.
                try {
                    metaItems = TripReqBillUtil.getMetaItems(billFormId);
                } catch (Exception ex) {
                    metaItems = new ArrayList<>();
                }
            }
            Boolean existProp = TripReqBillUtil.judgeIsExistProp(metaItems, "multitravelers");

            // OR-ing onto the special data permission filter lets the user also see bills that
            // list them in multitravelers. If no such filter exists, nothing is added.
            if (e.getSpecialDataPermQFilter() != null && existProp) {
                QFilter qf = new QFilter("multitravelers.fbasedataid_id", "=", userId);
                e.getSpecialDataPermQFilter().or(qf);
            }
        }

    }
}
