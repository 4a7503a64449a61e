/*
 * Handles the list page of monthly checking bills (`er_checkingbill`): it sorts the rows, guards
 * toolbar buttons, and opens related pages. `beforeItemClick` checks the selection and reads bill
 * records before a button runs, and cancels the click when a rule fails; `itemClick` then does the
 * work for buttons that passed. Confirming is split in two: `beforeItemClick` always cancels the
 * click and shows a confirm box, and `confirmCallBack` runs the `confirmchecking` operation only
 * when the user agrees. The get-bill button opens a child page whose result comes back through
 * `closedCallBack`. `beforeDoOperation` limits most operations to one row and blocks deleting a
 * bill that still has detail rows.
 */
package kd.fi.er.formplugin.trip.checking;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

public class CheckingBillList extends AbstractListPlugin {

    /**
     * Key of the bill list control whose selected or focused rows drive every action below; the
     * other constants are toolbar item keys compared with the clicked item key.
     */
    private static final String BILLLISTAP = "billlistap";
    private static final String TOOLBARAP = "toolbarap";
    private static final String VIEWDETAIL_BTN = "viewdetailbtn";
    private static final String GETCHECKINGBILL_BTN = "getcheckingbillbtn";
    private static final String CONFIRM_BTN = "bar_confirm";
    private static final String DEL_BTN = "bar_del";
    private static final String VIEW_INVOICE_DETAILS_BTN = "viewinvoicedetails";
    private static final String GET_BILL_INVOICE = "getbillinvoice";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 按账期开始日期降序、服务商升序排列
        e.setOrderBy("periodstartdate desc, server asc");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册监听事件
        this.addItemClickListeners(new String[]{TOOLBARAP, VIEWDETAIL_BTN,
                GETCHECKINGBILL_BTN,CONFIRM_BTN,DEL_BTN});
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        String fieldName = e.getFieldName();
        // A click on the bill number cell cancels the list's default link handling and opens the
        // bill's detail list for the focused row instead.
        if("billnum".equals(fieldName)){
            e.setCancel(Boolean.TRUE);
            showDetailCheckingList(true);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        IFormView view = this.getView();

        // Confirm branch: the click is always cancelled here, and the real confirmation happens
        // later in confirmCallBack after the user answers the dialog.
        if(StringUtils.equals(itemKey, CONFIRM_BTN)){
            if(CollectionUtils.isEmpty(selectedRows)){
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "CheckingBillList_22", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Reads the bill numbers of the selected ids; only the first returned record's number
            // is used to find related bills.
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            final DynamicObjectCollection idSelectedListDate = QueryServiceHelper.query("er_checkingbill", "billnum", new QFilter[]{qFilter});
            if(null == idSelectedListDate
                    || idSelectedListDate.size() == 0){
                view.showTipNotification(ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillList_10", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            final String billnum = idSelectedListDate.get(0).getString("billnum");
            // Builds a prefix pattern: a number with a dash keeps only the part before the first
            // dash, otherwise the whole number is used. For example, "ABC-2" becomes "ABC%" and
            // "ABC" also becomes "ABC%", so every bill sharing that prefix is matched.
            qFilter = new QFilter("billnum", "like", billnum.indexOf("-")==-1?billnum + "%" : billnum.substring(0,billnum.indexOf("-")) + "%");
            final DynamicObjectCollection allSelectedListDate = QueryServiceHelper.query("er_checkingbill", "billnum", new QFilter[]{qFilter});
            if(null == allSelectedListDate
                    || allSelectedListDate.size() == 0){
                view.showTipNotification(ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillList_10", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Joins the matched bill numbers, one per line, as the dialog body so the user sees
            // every bill that will be confirmed together.
            final StringBuilder billNums = new StringBuilder();
            for (final DynamicObject dynamicObject : allSelectedListDate) {
                billNums.append(dynamicObject.get("billnum"));
                billNums.append(" \n");
            }
            String title2 = ResManager.loadKDString("以下账单对应商旅平台同一账单，将同时被确认：  \n", "CheckingBillList_11", "fi-er-formplugin", new Object[0]);
            // The callback id "ok" is the one confirmCallBack checks before invoking the
            // operation.
            view.showConfirm(title2, billNums.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("ok"));
            evt.setCancel(true);
        }else if(StringUtils.equals(itemKey, VIEW_INVOICE_DETAILS_BTN)){
            if(CollectionUtils.isEmpty(selectedRows)){
                view.showTipNotification(ResManager.loadKDString("请选择一张账单查看。",
                        "CheckingBillList_19", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // Only one bill can be viewed at a time; itemClick then opens the first selected row
            // and relies on this check.
            if(CollectionUtils.isNotEmpty(selectedRows) && selectedRows.size() >1){
                view.showTipNotification(ResManager.loadKDString("仅支持查看单张账单的开票详情。",
                        "CheckingBillList_12", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // Loads the single selected bill to read its supplier code. If the bill no longer
            // exists, queryOne is expected to return null and the next line would then fail.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_checkingbill", "billnum,server", new QFilter[]{qFilter});
            String server = dynamicObject.getString("server");
            // A bill from any supplier other than Supplier.CHAILVYIHAO, including one with an
            // empty supplier, cancels the click.
            if(!Supplier.CHAILVYIHAO.name().equals(server)){
                view.showTipNotification(ResManager.loadKDString("目前仅支持查看差旅壹号服务商的开票详情。",
                        "CheckingBillList_14", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }else if(StringUtils.equals(itemKey, GET_BILL_INVOICE)){
            // The limit is checked before the empty check, so at most ten bills can be sent in one
            // fetch.
            if(selectedRows.size()>10){
                view.showTipNotification(ResManager.loadKDString("不支持同时获取10条以上月结账单的发票信息。"
                        , "CheckingBillList_3", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if(CollectionUtils.isEmpty(selectedRows)){
                view.showTipNotification(ResManager.loadKDString("请勾选月结账单后手动获取账单发票。",
                        "CheckingBillList_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_checkingbill", "billnum,server", new QFilter[]{qFilter});
            // Collects bills whose supplier is set and differs from Supplier.CHAILVYIHAO. Bills
            // with an empty supplier are not collected, so they do not block the fetch.
            List<DynamicObject> collect = dynamicObjects.stream().filter(checkingBill -> {
                String server = checkingBill.getString("server");
                return StringUtils.isNotEmpty(server) && !Supplier.CHAILVYIHAO.name().equals(server);
            }).collect(Collectors.toList());
            // One bill from another supplier is enough to cancel the whole request.
            if(CollectionUtils.isNotEmpty(collect)){
                view.showTipNotification(ResManager.loadKDString("目前仅支持手工获取差旅壹号服务商的月结账单发票，请重新选择。",
                        "CheckingBillList_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Matched without regard to case, unlike the other keys in this method.
        if (VIEWDETAIL_BTN.equalsIgnoreCase(key)) {
            // 查看账单明细
            showDetailCheckingList(false);
        } else if (GETCHECKINGBILL_BTN.equals(key)) {
            // 获取月结账单
            Map<String, Object> paramMap = new HashMap<>();
            // Page parameters passed to ShowPageUtils. needCallBack asks for a close callback, and
            // closedCallBack handles that callback under the action id er_getcheckingbill.
            paramMap.put("formId", "er_getcheckingbill");
            paramMap.put("formType", "14");
            paramMap.put("needCallBack", Boolean.TRUE);
            Map<String, Object> customParam = new HashMap<>();
            ListView list = (ListView) this.getView();
            ControlFilters filters = list.getControlFilters();
            // Chooses the settlement org in three steps. First, the first value of the list's
            // settlemain.id filter is used. If there is none, the first org the user may query
            // er_checkingbill in is used, with the app id defaulting to "em" when blank. If there
            // is still none, the current request's org is used.
            List<Object> settlemains = filters.getFilter("settlemain.id");
            Long settlemainId = null;
            if (settlemains != null && settlemains.size() > 0 && StringUtils.isNotBlank(settlemains.get(0).toString())) {
                settlemainId = Long.valueOf(settlemains.get(0).toString());
            }

            if (settlemainId == null) {
                // A blank app id falls back to "em" for the permission lookup.
                String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em" : this.getView().getFormShowParameter().getAppId();
                List<Long> orgs = ErPermissionServiceHelper.getOrgListWithQueryPerm(appNum, "er_checkingbill");
                if (orgs != null && orgs.size() > 0) {
                    settlemainId = orgs.get(0);
                }
            }
            if(settlemainId == null){
                settlemainId = RequestContext.get().getOrgId();
            }
            customParam.put("settlemain", settlemainId);
            paramMap.put("customParam", customParam);
            ShowPageUtils.showPage(paramMap, this);
        }else if(VIEW_INVOICE_DETAILS_BTN.equals(key)){
            // 查看开票详情
            BillList billList = this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Opens the first selected bill's own form in a new main tab; beforeItemClick has
            // already ensured exactly one row is selected.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setFormId("er_checkingbill");
            billShowParameter.setPkId(selectedRows.get(0).getPrimaryKeyValue());
            this.getView().showForm(billShowParameter);
        }else if(GET_BILL_INVOICE.equals(key)){
            // 手动获取账单发票
            final IFormView view = this.getView();
            BillList billList = this.getControl(BILLLISTAP);
            final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // formid holds the entity of each bill's detail rows and is used here to sort the
            // bills by detail type.
            final DynamicObjectCollection checkingBills = QueryServiceHelper.query("er_checkingbill", "billnum,server,formid", new QFilter[]{qFilter});
            // Rows without a bill number are dropped, and the rest are grouped by their detail
            // form id.
            final Map<String, List<DynamicObject>> datas = checkingBills.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum")))
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("formid")));
            // 获取月结账单所在表单id和月结账单基本信息映射关系
            final Set<Map.Entry<String, List<DynamicObject>>> entries = datas.entrySet();
            // 存储处理后的月结账单单据编号
            final Map<String, Set<String>> formAndBillNumMap = Maps.newHashMapWithExpectedSize(16);
            for (final Map.Entry<String, List<DynamicObject>> entry : entries) {
                final String formid = entry.getKey();
                final List<DynamicObject> value = entry.getValue();
                // Each bill number goes through TripCheckingInvoiceImageInfoUtil.dealBillNum, and
                // the Set removes repeated results within a form.
                final Set<String> billNums = value.stream().map(dynamicObject -> TripCheckingInvoiceImageInfoUtil.dealBillNum(dynamicObject.getString("billnum"))).collect(Collectors.toSet());
                formAndBillNumMap.put(formid, billNums);
            }
            final Map<String, List<String>> params = Maps.newHashMapWithExpectedSize(16);
            final Set<String> allNums = Sets.newHashSetWithExpectedSize(16);
            // Plane and train bills get their own keys, and every form's numbers also go into
            // "all". For example, with plane {A}, train {B} and another form {C}, params become
            // plane=[A], train=[B] and all=[A,B,C]; form C appears only under "all".
            formAndBillNumMap.forEach((k,v) -> {
                if("er_planecheckingbill".equalsIgnoreCase(k)){
                    params.put("plane" ,new ArrayList<>(v));
                }
                if("er_traincheckingbill".equalsIgnoreCase(k)){
                    params.put("train" ,new ArrayList<>(v));
                }
                allNums.addAll(v);
            });
            params.put("all", new ArrayList<>(allNums));
            // The success notice is shown only if the sync returns normally. Any exception is
            // reduced to one generic error message that points the user to the trip integration
            // log.
            try {
                ITripService ttripService = TripServiceFactory.getTripService("TTripService");
                ttripService.syncCheckingImageInfoFromTrip(params);
                view.showSuccessNotification(ResManager.loadKDString("已获取所选账单的发票信息!", "CheckingBillList_20", "fi-er-formplugin", new Object[0]));
            }catch (Exception e){
                view.showErrorNotification(ResManager.loadKDString("操作失败,请关注商旅集成日志!", "CheckingBillList_21", "fi-er-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Reacts only to the dialog opened by the confirm branch, which uses callback id "ok", and
        // only to a Yes result; any other answer does nothing.
        if (StringUtils.equals("ok", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                // Runs the confirmchecking operation on the list view with default options,
                // against the rows currently selected.
                this.getView().invokeOperation("confirmchecking", operateOption);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event){
    	super.closedCallBack(event);
    	
    	String actionId = event.getActionId();
    	// Handles the result of the get-bill page; an absent or empty result means the page closed
    	// without reporting, so nothing is shown.
    	if("er_getcheckingbill".equals(actionId)){
    		Map<String,Object>returnData = (Map<String, Object>) event.getReturnData();
    		if(returnData == null || returnData.size() == 0){
    			return;
    		}
    		// The child page reports success as a Boolean under "isSuccess" and, on failure, a
    		// message under "detail", which is shown as it is.
    		Boolean isSuccess = (Boolean)returnData.get("isSuccess");
    		if (isSuccess) {
    			// 获取月结账单成功
    			this.getView().showSuccessNotification(ResManager.loadKDString("获取账单成功。", "CheckingBillList_16", "fi-er-formplugin", new Object[0]));
			}else{
				// 获取月结账单失败
				String detail = (String)returnData.get("detail");
				this.getView().showErrorNotification(detail);
			}
    	}
    }
    
    /**
     * 查看账单中的账单明细
     *
     * @param isRowClick true 行点击，false 按钮点击
     */
    private void showDetailCheckingList(Boolean isRowClick) {
        IFormView view = this.getView();
        BillList billList = this.getControl(BILLLISTAP);
        Long checkingBillId = null;

        // The button path needs exactly one selected row. The hyperlink path uses the focused row,
        // so it does not depend on the selection.
        if (!isRowClick) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "CheckingBillList_17", "fi-er-formplugin", new Object[0]));
                return;
            } else if (selectedRows.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("不支持批量查看!", "CheckingBillList_18", "fi-er-formplugin", new Object[0]));
                return;
            }
            checkingBillId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        } else {
            checkingBillId = (Long) billList.getFocusRowPkId();
        }
        // Reads what the detail list needs: formid names the detail entity, and the supplier,
        // period dates and bill number become filter values for it.
        DynamicObject checkingBill = QueryServiceHelper.queryOne("er_checkingbill",
                "formid,server,periodstartdate,periodenddate,billnum", new QFilter[]{
                        new QFilter("id", "in", checkingBillId)});

        String formId = checkingBill.getString("formid");
        final ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens the generic list page for the detail entity in a new main tab. The bill's
        // supplier, period and number are passed as custom parameters, together with the
        // isViewCheckingbill flag, so the opened list can limit itself to this bill.
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId(formId);
        listShowParameter.setCustomParam("server", checkingBill.getString("server"));
        listShowParameter.setCustomParam("startdate", checkingBill.getDate("periodstartdate"));
        listShowParameter.setCustomParam("enddate", checkingBill.getDate("periodenddate"));
        listShowParameter.setCustomParam("checkingbillnum", checkingBill.getString("billnum"));
        listShowParameter.setCustomParam("isViewCheckingbill", true);
        view.showForm(listShowParameter);
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations that do not come from a FormOperate get an empty key, so they are treated
        // like any non-refresh operation.
        String itemKey = (args.getSource() instanceof FormOperate) ? ((FormOperate) args.getSource()).getOperateKey() : "";
        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Any operation except refresh is cancelled when more than one row is selected; a single
        // row or no selection passes through.
        if (!StringUtils.equals(itemKey, "refresh") && selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作。", "CheckingBillList_0", "fi-er-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            if (StringUtils.equals(itemKey, "delete")) {
                QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
                // Reads the number and detail entity of the selected bill; nothing is returned
                // when no row is selected or the record is gone.
                final DynamicObject idSelectedDate = QueryServiceHelper.queryOne("er_checkingbill", "billnum,formid", new QFilter[]{qFilter});
                if(null == idSelectedDate){
                    this.getView().showTipNotification(ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillList_10", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                final String billnum = idSelectedDate.getString("billnum");
                final String formid = idSelectedDate.getString("formid");
                // Looks in the bill's own detail entity for rows whose checkingbillnum equals this
                // bill number; finding any row cancels the delete.
                qFilter = new QFilter("checkingbillnum", "=", billnum);
                final DynamicObjectCollection listDate = QueryServiceHelper.query(formid, "id", new QFilter[]{qFilter});
                if(null != listDate && !listDate.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("月结账单存在结算明细，不能删除。", "CheckingBillList_13", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }
}
