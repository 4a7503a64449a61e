/*
 * Drives the list page for settlement bills of several kinds (plane, hotel, vehicle, train and
 * meal forms are told apart by the list's bill form id). It narrows and sorts the list query and
 * opens linked request, order or reimbursement bills from hyperlink columns. After a successful
 * manualsetequal or distory operation it checks the selection with validate and opens the
 * er_settlementdialog modal, whose "settlement" close callback refreshes the grid. Invoice apply
 * picks rows without an invoice relation, limits them to one server and one batch, then runs
 * GenerateInvoiceAssistantNew. Push-pay operations run GeneratePayAssistant first and are
 * cancelled if it fails. Batch editing and invoice identification each use a gate step, a dialog
 * or service call, and a write-back to the selected rows and their related bills.
 */
package kd.fi.er.formplugin.trip.checking;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoiceAssistantNew;
import kd.fi.er.business.servicehelper.pay.GeneratePayAssistant;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripInvoiceUtils;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.formplugin.trip.util.BatchEditUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 机票、酒店结算单列表插件
 */
public class HotelAndPlaneCheckingBillList extends AbstractListPlugin implements RowClickEventListener {

    /**
     * Shared by the invoice-identification code, which logs failures and elapsed time through it.
     */
    private static Log logger = LogFactory.getLog(HotelAndPlaneCheckingBillList.class);

    /**
     * Runs after the base class has built the filter-column query. It appends an orgpattern IN (1,
     * 2, 5) condition, so rows with any other orgpattern value are excluded from what those filter
     * columns use.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // 按组织模式过滤
        args.getQFilters().add(new QFilter("orgpattern", QCP.in, new Object[]{1, 2, 5}));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base class fills the main-org filter first. The block below joins a company
        // condition to it with OR, using the same comparator and value, so a row matches when
        // either its main org or its company fits the chosen organisation. For example, "org in
        // (100)" also admits rows whose company is 100.
        super.setFilter(e);
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null) {
            Object mainOrgValue = mainOrgQFilter.getValue();
            String cp = mainOrgQFilter.getCP();
            mainOrgQFilter.or(new QFilter("company", cp, mainOrgValue));
        }

        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        // A caller can open this list with the custom param checkingbillnum to show only the
        // settlement rows of one checking bill. A blank or missing value leaves the custom filters
        // as the platform set them; a non-blank value replaces them with a single exact match.
        String checknum = (String) showParameter.getCustomParam("checkingbillnum");
        if (null != checknum && StringUtils.isNotBlank(checknum)) {
            List<QFilter> customQFilters = new ArrayList<>();
            customQFilters.add(new QFilter("checkingbillnum", QCP.equals, checknum));
            e.setCustomQFilters(customQFilters);
        }
        // 重写排序规则
        e.setOrderBy("happenddate desc,ordernum desc");
    }

    /**
     * When the list is opened with isViewCheckingbill set to true, the default value of the common
     * filter column settlemain.number is cleared. The field name is compared ignoring case, and no
     * other column's default is touched.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonfilter  = args.getCommonFilterColumns();
        Map<String, Object> cusMap = this.getView().getFormShowParameter().getCustomParams();
        // The param is cast straight to Boolean. A missing key gives null, which is treated as
        // false, while a value of another type would throw ClassCastException.
        Boolean isViewCheckingbill = (Boolean) cusMap.get("isViewCheckingbill");
        if(isViewCheckingbill != null && isViewCheckingbill){
            for (FilterColumn filterColumn : commonfilter){
                String filterFieldName = filterColumn.getFieldName();
                if("settlemain.number".equalsIgnoreCase(filterFieldName)){
                    filterColumn.setDefaultValue(null);
                }
            }
        }
    }

    /**
     * Runs after data binding, so the toolbar items and the column it hides already exist. Under
     * the kdem app, pushpay, baritemap and createvar are hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appid = this.getView().getFormShowParameter().getAppId();
        if("kdem".equals(appid)){
            this.getView().setVisible(false,new String[]{"pushpay","baritemap","createvar"});
        }
        // Ctrip_Billing_method defaults to 1 when not configured, so an unset value also hides the
        // subbatchno column. Only values other than 1 and 2 leave the column visible.
        int paramValue =TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
        if(paramValue == 1 || paramValue == 2){
            //携程结算方式为1或2时不显示 subbatchno列字段
            BillList list = (BillList) this.getControl("billlistap");
            list.getView().setVisible(Boolean.FALSE, new String[]{"subbatchno"});
        }
    }

    /**
     * Handles three hyperlink columns: oabillnum, allorderbase_ordernum and
     * allorderbase_reimbursenum. Each branch first cancels the default link action. It then
     * re-reads the clicked settlement row by its primary key and opens the target bill read-only
     * through openLinkedForm. Clicks on any other column keep the platform's default behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("oabillnum".equals(fieldName)) {
            args.setCancel(true);
            ListView listView = (ListView) this.getView();
            ListSelectedRow currentRow = listView.getCurrentSelectedRowInfo();
            // The row key is cast to Long and unboxed, so this list expects Long primary keys.
            long pk = (long) currentRow.getPrimaryKeyValue();
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            // Only the vehicle form also selects vehicletype, because only that branch below needs
            // it to choose between two request bill forms.
            String selectFields="oabillnum";
            if ("er_vehiclecheckingbill".equals(listShowParameter.getBillFormId())) {
                selectFields += ",vehicletype";
            }
            DynamicObject settle = QueryServiceHelper.queryOne(listShowParameter.getBillFormId(),selectFields, new QFilter[]{new QFilter("id", QCP.equals, pk)});
            if (settle == null) {
                this.getView().showTipNotification(ResManager.loadKDString("结算单信息不存在。", "HotelAndPlaneCheckingBillList_17", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else {
                String reqBillNo = settle.getString("oabillnum");
                if (StringUtils.isBlank(reqBillNo)) {
                    this.getView().showTipNotification(ResManager.loadKDString("申请编码为空。", "HotelAndPlaneCheckingBillList_18", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                } else {
                    if ("er_vehiclecheckingbill".equals(listShowParameter.getBillFormId())) {
                        // A vehicle settlement whose vehicletype equals the TRAVEL code from
                        // CarTypeEnum links to the trip request bill. Any other vehicle type,
                        // including an empty one, links to er_dailyvehiclebill, matched by bill
                        // number.
                        if (CarTypeEnum.TRAVEL.getCode().equals(settle.getString("vehicletype"))) {
                            DynamicObject reqbill = QueryServiceHelper.queryOne("er_tripreqbill", "id", new QFilter[]{new QFilter("billno", QCP.equals, reqBillNo)});
                            if (reqbill == null) {
                                this.getView().showTipNotification(ResManager.loadKDString("出差申请单不存在。", "HotelAndPlaneCheckingBillList_19", "fi-er-formplugin", new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                            this.openLinkedForm(reqbill.getLong("id"), "er_tripreqbill");
                        }else {
                            DynamicObject reqbill = QueryServiceHelper.queryOne("er_dailyvehiclebill", "id", new QFilter[]{new QFilter("billno", QCP.equals, reqBillNo)});
                            if (reqbill == null) {
                                this.getView().showTipNotification(ResManager.loadKDString("用车申请单不存在。", "HotelAndPlaneCheckingBillList_20", "fi-er-formplugin", new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                            this.openLinkedForm(reqbill.getLong("id"), "er_dailyvehiclebill");
                        }

                    } else if ("er_mealcheckingbill".equals(listShowParameter.getBillFormId())) {
                        // Meal settlements carry the number of a meal application bill in
                        // oabillnum, so the lookup goes to er_mealapplication_bill.
                        DynamicObject reqbill = QueryServiceHelper.queryOne("er_mealapplication_bill", "id", new QFilter[]{new QFilter("billno", QCP.equals, reqBillNo)});
                        if (reqbill == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("用餐申请单不存在。", "HotelAndPlaneCheckingBillList_21", "fi-er-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        this.openLinkedForm(reqbill.getLong("id"), "er_mealapplication_bill");
                    } else {
                        // Every other settlement form, for example plane, hotel or train, treats
                        // oabillnum as a trip request bill number.
                        DynamicObject reqbill = QueryServiceHelper.queryOne("er_tripreqbill", "id", new QFilter[]{new QFilter("billno", QCP.equals, reqBillNo)});
                        if (reqbill == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("出差申请单不存在。", "HotelAndPlaneCheckingBillList_19", "fi-er-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }

                        this.openLinkedForm(reqbill.getLong("id"), "er_tripreqbill");
                    }
                }
            }
        } else if ("allorderbase_ordernum".equals(fieldName)) {
            args.setCancel(true);
            ListView listView = (ListView) this.getView();
            ListSelectedRow currentRow = listView.getCurrentSelectedRowInfo();
            long pk = (long) currentRow.getPrimaryKeyValue();
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            DynamicObject settle = QueryServiceHelper.queryOne(listShowParameter.getBillFormId(), "allorderbase.ordernum", new QFilter[]{new QFilter("id", QCP.equals, pk)});
            // Maps the settlement form to its order form, with er_planebill as the default. For
            // example, er_hotelcheckingbill maps to er_hotelbill and er_traincheckingbill maps to
            // er_trainbill. Any form not listed, including er_planecheckingbill, opens
            // er_planebill.
            String formId = "er_planebill";
            if (listShowParameter.getBillFormId().equals("er_hotelcheckingbill")) {
                formId = "er_hotelbill";
            } else if (listShowParameter.getBillFormId().equals("er_vehiclecheckingbill")) {
                formId = "er_vehiclebill";
            } else if (listShowParameter.getBillFormId().equals("er_traincheckingbill")) {
                formId = "er_trainbill";
            } else if (listShowParameter.getBillFormId().equals("er_mealcheckingbill")) {
                formId = "er_mealbill";
            }
            // The order is found by the order number stored on the settlement row's allorderbase
            // link. If no order carries that number, the user gets an error notification instead
            // of a form.
            DynamicObject order = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{new QFilter("ordernum", QCP.equals,
                    settle.getString("allorderbase.ordernum"))});
            if (order != null) {
                this.openLinkedForm(order.getLong("id"), formId);
            } else {
                listView.showErrorNotification(ResManager.loadKDString("订单关联数据有问题，请检查",
                        "HotelAndPlaneCheckingBillList_0", "fi-er-formplugin", new Object[0]));
            }
        } else if ("allorderbase_reimbursenum".equals(fieldName)) {
            //打开报销单
            args.setCancel(true);
            ListView listView = (ListView) this.getView();
            ListSelectedRow currentRow = listView.getCurrentSelectedRowInfo();
            long pk = (long) currentRow.getPrimaryKeyValue();
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            DynamicObject settle = QueryServiceHelper.queryOne(listShowParameter.getBillFormId(),
                    "allorderbase.reimbursenum,allorderbase.reimbillformid", new QFilter[]{new QFilter("id", QCP.equals, pk)});
            // When the linked order records which form its reimbursement bill belongs to, that
            // form is queried by bill number. Otherwise the lookup falls back to
            // er_tripreimbursebill, and a billkind of 1 opens the er_tripreimbill_grid form
            // instead. If no bill is found, nothing is shown.
            String reimbillformid = settle.getString("allorderbase.reimbillformid");
            if (StringUtils.isNotBlank(reimbillformid)) {
                DynamicObject reimbursebill = QueryServiceHelper.queryOne(reimbillformid, "id",
                        new QFilter[]{new QFilter("billno", QCP.equals, settle.getString("allorderbase.reimbursenum"))});
                if (null != reimbursebill) {
                    this.openLinkedForm(reimbursebill.getLong("id"), reimbillformid);
                }
            } else {
                DynamicObject reimbursebill = QueryServiceHelper.queryOne("er_tripreimbursebill", "id,billkind",
                        new QFilter[]{new QFilter("billno", QCP.equals, settle.getString("allorderbase.reimbursenum"))});
                if (null != reimbursebill) {
                    this.openLinkedForm(reimbursebill.getLong("id"),
                            1 == reimbursebill.getInt("billkind") ? "er_tripreimbill_grid" : "er_tripreimbursebill");
                }
            }
        }
    }

    /**
     * Opens the given bill in VIEW status in a new main tab. It passes this list's parent form id
     * on, so the opened bill sits under the same parent as the list.
     */
    private void openLinkedForm(Object pkValue, String formId) {
        IFormView view = this.getView();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }

    /**
     * Called from afterDoOperation with type "4" for manual set-equal and "3" for distory. At
     * least one row must be selected, and type "4" allows exactly one. The selected keys go
     * through validate. On success the er_settlementdialog opens as a modal with the ids, the show
     * flag, the form id and the type as custom params, and its close is handled under the
     * "settlement" action in closedCallBack.
     */
    private void handleBalance(boolean flag, String title, String type) {
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection selectedRowCollection = listView.getSelectedRows();
        if (selectedRowCollection.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要处理的数据",
                    "HotelAndPlaneCheckingBillList_3", "fi-er-formplugin", new Object[0]));
        } else {
            if (StringUtils.equals("4", type) && selectedRowCollection.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("手工置平不允许批量，请只选择一条数据进行置平操作。",
                        "HotelAndPlaneCheckingBillList_4", "fi-er-formplugin", new Object[0]));
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            Set<Long> orderIds = new HashSet<>();
            String formId = listShowParameter.getBillFormId();
            selectedRowCollection.forEach(order -> {
                // The key is turned into a string and parsed back, so any numeric key type ends up
                // as a Long.
                orderIds.add(Long.valueOf(order.getPrimaryKeyValue() + ""));
            });
            String[] result = this.validate(orderIds, formId);
            if (Boolean.parseBoolean(result[0])) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCaption(title);
                formShowParameter.setFormId("er_settlementdialog");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "settlement"));
                formShowParameter.setParentPageId(this.getView().getPageId());
                Map<String, Object> rows = new HashMap();
                // The show flag stays true only when the caller passed true and validate found
                // that no selected row has an order number. For example, manual set-equal on rows
                // without an order sends show=true, and on rows with an order sends show=false.
                // Distory always sends false.
                flag = flag ? Boolean.parseBoolean(result[1]) : flag;
                rows.put("orders", orderIds);
                rows.put("show", flag);
                rows.put("formId", listShowParameter.getBillFormId());
                rows.put("type", type);
                formShowParameter.setCustomParams(rows);
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(result[2]);
            }

        }
    }

    /**
     * Returns three strings. Index 0 is "true" or "false" for whether the selection may be
     * processed. Index 1, set only on success, tells whether the rows have no order number. Index
     * 2, set only on failure, holds the message to show. Rows are loaded through the IErDao for
     * the list's form, with the allorderbase link and isbalance.
     */
    private String[] validate(Set<Long> orderIds, String formId) {
        String[] result = new String[3];
        IErDao dao = ErDaoFactory.getInstance(formId);
        DynamicObject[] settleOrders = dao.query("id, allorderbase, isbalance", new QFilter("id", QCP.in, orderIds));
        // Collects "true" for a row without an order number and "false" for a row with one. It
        // therefore ends up with zero, one or two entries, and only exactly one entry means the
        // selection is of a single kind.
        Set<String> valida = new HashSet(2);
        boolean typeValidate = true;

        boolean isEmpty;
        for (DynamicObject settleOrder : settleOrders) {
            DynamicObject orderDyn = settleOrder.getDynamicObject("allorderbase");

            String orderNum = null;
            if (orderDyn != null) {
                orderNum = orderDyn.getString("ordernum");
            }

            String isBalance = settleOrder.getString("isbalance");
            isEmpty = kd.bos.util.StringUtils.isEmpty(orderNum);
            if (isEmpty) {
                valida.add(Boolean.TRUE.toString());
            } else {
                valida.add(Boolean.FALSE.toString());
            }

            // Only rows with isbalance equal to "2" may be adjusted. The loop stops at the first
            // other value because the result is already decided, so later rows are not checked.
            if (!"2".equals(isBalance)) {
                typeValidate = false;
                break;
            }
        }

        // The balance check takes priority over the mixed-kind check. If the query returns no
        // rows, valida is empty and size 0 produces the mixed-kind message.
        if (!typeValidate) {
            result[0] = "false";
            result[2] = ResManager.loadKDString("只允许选择未对平的结算单进行调整。",
                    "HotelAndPlaneCheckingBillList_5",
                    "fi-er-formplugin", new Object[0]);
        } else if (valida.size() != 1) {
            result[0] = "false";
            result[2] = ResManager.loadKDString("置平只允许选择没有对应订单或者金额不平一种类型。",
                    "HotelAndPlaneCheckingBillList_6",
                    "fi-er-formplugin", new Object[0]);
        } else {
            result[0] = "true";
            // The set holds one entry here, so this is "true" when every loaded row lacks an order
            // number and "false" when every row has one.
            result[1] = valida.toArray(new String[1])[0];
        }

        return result;
    }

    /**
     * The "settlement" action shows whatever the dialog returned as a message and reloads the
     * grid. The "er_batch_modify" action expects a map with key, value, entityId and
     * relatedEntityId, applies it through modifyData, and then runs the refresh operation. Null
     * return data from the batch dialog changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        if ("settlement".equals(action)) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            if (closedCallBackEvent.getReturnData() != null) {
                this.getView().showMessage(closedCallBackEvent.getReturnData().toString());
            }
            list.refresh();
        } else if ("er_batch_modify".equals(action)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                IListView listView = (IListView) this.getView();
                // The selection is read when the dialog closes, so the rows selected at that
                // moment are the ones edited.
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                this.modifyData(selectedRows, returnData);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("修改成功。", "HotelAndPlaneCheckingBillList_10", "fi-er-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }

    }


    /**
     * Splits the selected ids with filterSettleBill into rows without an invoice relation, which
     * are eligible, and rows that already have one. For rows with a relation it builds messages
     * from hasinvoice: "2" for an invoice in progress and "1" for a completed one. Those messages
     * are shown alone when no row is eligible, or prefixed to the generator's result otherwise.
     */
    private void createInvoiceOrderBill() {
        String finishedInvoiceApply = "1";
        String doingInvoiceApply = "2";
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        Object[] settleId = selectRows.getPrimaryKeyValues();
        if (settleId != null && settleId.length != 0) {
            Set<Long> settleBillIdsWithoutInvoiceApply = this.filterSettleBill(settleId);
            // Selected keys are cast to Long here and in filterSettleBill, so the membership test
            // compares Long values.
            Set<Long> settleBillIdsWithInvoiceApply = (Set) Arrays.stream(settleId).map((id) -> {
                return (Long) id;
            }).filter((id) -> {
                return !settleBillIdsWithoutInvoiceApply.contains(id);
            }).collect(Collectors.toSet());
            List<String> hasInvoceApplyMessages = Lists.newLinkedList();
            String orderNums;
            if (!settleBillIdsWithInvoiceApply.isEmpty()) {
                String entityName = listView.getListModel().getDataEntityType().getName();
                DynamicObjectCollection settleBillDOs = QueryServiceHelper.query(entityName, "id, hasinvoice, ordernum", (new QFilter("id", QCP.in, settleBillIdsWithInvoiceApply)).toArray());
                // Grouping by hasinvoice gives one message per status. For example, ids 7 and 8
                // with hasinvoice "2" and "1" produce one in-progress and one completed message
                // listing their order numbers. A row with any other hasinvoice value, or a null
                // value, is not listed in any message.
                Map<String, List<DynamicObject>> settleBillDOSByHasInvoice = (Map) settleBillDOs.stream().collect(Collectors.groupingBy((settleDO) -> {
                    return settleDO.getString("hasinvoice");
                }));
                if (settleBillDOSByHasInvoice.get("2") != null) {
                    orderNums = settleBillDOSByHasInvoice.get("2").stream().map((settleDO) -> {
                        return settleDO.getString("ordernum");
                    }).collect(Collectors.joining(","));
                    hasInvoceApplyMessages.add(String.format(ResManager.loadKDString("结算单号%s:正在开票，请勿重复申请", "HotelAndPlaneCheckingBillList_13", "fi-er-formplugin", new Object[0]), orderNums));
                }

                if (settleBillDOSByHasInvoice.get("1") != null) {
                    orderNums = settleBillDOSByHasInvoice.get("1").stream().map((settleDO) -> {
                        return settleDO.getString("ordernum");
                    }).collect(Collectors.joining(","));
                    hasInvoceApplyMessages.add(String.format(ResManager.loadKDString("结算单号%s:已完成开票", "HotelAndPlaneCheckingBillList_14", "fi-er-formplugin", new Object[0]), orderNums));
                }
            }

            if (settleBillIdsWithoutInvoiceApply.isEmpty()) {
                if (!hasInvoceApplyMessages.isEmpty()) {
                    listView.showMessage(ResManager.loadKDString("开票失败", "HotelAndPlaneCheckingBillList_7", "fi-er-formplugin", new Object[0]), StringUtils.join(hasInvoceApplyMessages, " "), MessageTypes.Default);
                }
            } else {
                // Returns null and shows its own error when the rows span servers or batches, or
                // when a batch still needs confirming. In those cases the generator does not run.
                List<DynamicObject> settleDynamicList = this.getTheSameBatchnoSettles(listView, settleBillIdsWithoutInvoiceApply);
                if (settleDynamicList != null && !settleDynamicList.isEmpty()) {

                    DynamicObject[] settleDynamics = new DynamicObject[settleDynamicList.size()];
                    GenerateInvoiceAssistantNew generaeInvoice = GenerateInvoiceAssistantNew.getInstance(settleDynamicList.toArray(settleDynamics));


                    generaeInvoice.doExecute();
                    OperationResult operationResult = generaeInvoice.getOperationResult();
                    // The prefix is the joined relation messages followed by one space, or just a
                    // single space when there are none.
                    String hasInvoceApplyMessage = (hasInvoceApplyMessages.isEmpty() ? "" : StringUtils.join(hasInvoceApplyMessages, " ")) + " ";
                    // Three outcomes. A failed result shows "开票失败" with the prefix and the
                    // generator's message. A success with a message shows it and opens the invoice
                    // list filtered by the generator's JumpInvoiceFilter. A success with an empty
                    // message only shows a tip.
                    if (!operationResult.isSuccess()) {
                        listView.showMessage(ResManager.loadKDString("开票失败", "HotelAndPlaneCheckingBillList_7", "fi-er-formplugin", new Object[0]), hasInvoceApplyMessage + operationResult.getMessage(), MessageTypes.Default);
                    } else if (!StringUtils.isEmpty(operationResult.getMessage())) {
                        listView.showMessage(hasInvoceApplyMessage + operationResult.getMessage());
                        this.jumpInvoiceList(generaeInvoice.getJumpInvoiceFilter());
                    } else {
                        this.getView().showTipNotification(String.format("%1$s%2$s", hasInvoceApplyMessage, ResManager.loadKDString("单据已废弃，不允许提交开票申请。", "HotelAndPlaneCheckingBillList_8", "fi-er-formplugin", new Object[0])));
                    }
                }
            }
        }
    }

    /**
     * Returns the given ids, as Longs, that have no row in er_invoicesettle_rel under settleid.
     * For example, ids {1, 2, 3} with one relation for settleid 2 give {1, 3}. When the relation
     * query finds nothing, all ids are returned.
     */
    private Set<Long> filterSettleBill(Object[] settleBillIds) {
        DynamicObjectCollection relationsDOs = QueryServiceHelper.query("er_invoicesettle_rel", "id,settleid", (new QFilter("settleid", QCP.in, settleBillIds)).toArray());
        if (relationsDOs != null && relationsDOs.size() != 0 && settleBillIds.length != 0) {
            Set<Long> hasInvoiceApplySettleBillIds = (Set) relationsDOs.stream().map((rel) -> {
                return rel.getLong("settleid");
            }).collect(Collectors.toSet());
            Set<Long> settleBillIdWithoutInvoiceApply = (Set) Arrays.stream(settleBillIds).map((id) -> {
                return (Long) id;
            }).filter((settleBillId) -> {
                return !hasInvoiceApplySettleBillIds.contains(settleBillId);
            }).collect(Collectors.toSet());
            return settleBillIdWithoutInvoiceApply;
        } else {
            return (Set) Arrays.stream(settleBillIds).map((id) -> {
                return (Long) id;
            }).collect(Collectors.toSet());
        }
    }

    /**
     * Opens the er_invoiceorderbill list in a new main tab. The generator's operation type, date,
     * company ids and an invoice flag are passed as custom params for that list to use. The date
     * is formatted as yyyy-MM-dd HH:mm:ss.
     */
    protected void jumpInvoiceList(GenerateInvoiceAssistantNew.JumpInvoiceFilter jumpInvoiceFilter) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("er_invoiceorderbill");
        listShowParameter.setCustomParam("operationtype", jumpInvoiceFilter.getOpreateType());
        listShowParameter.setCustomParam("invoicedate", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(jumpInvoiceFilter.getDate()));
        listShowParameter.setCustomParam("expcommitcomnum.name", jumpInvoiceFilter.getCompanyIds());
        listShowParameter.setCustomParam("invoice", true);
        this.getView().showForm(listShowParameter);
    }

    /**
     * For the three push-pay keys, payment generation runs before the platform operation. The
     * selected rows are reloaded through the IErDao of the operation's entity. The operation is
     * cancelled when nothing is selected or the generation result is not a success, so it only
     * goes on after a successful GeneratePayAssistant run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "push_payhotel":
            case "push_paycar":
            case "push_payairplane": {
                IListView listView = (IListView) this.getView();
                ListSelectedRowCollection selectedIds = formOperate.getListSelectedData();
                if (null != selectedIds && !selectedIds.isEmpty()) {
                    Set<Long> settleIds = new HashSet();
                    // The keys are cast to Long, so this operation expects Long primary keys.
                    selectedIds.forEach(settleOrder -> settleIds.add((Long) settleOrder.getPrimaryKeyValue()));
                    IErDao erDao = ErDaoFactory.getInstance(formOperate.getEntityId());
                    QFilter filter = new QFilter("id", QCP.in, settleIds);
                    DynamicObject[] selectedDatas = erDao.query(filter);
                    GeneratePayAssistant generatePayAssistant = GeneratePayAssistant.getInstance(selectedDatas);
                    generatePayAssistant.doExecute();
                    OperationResult operationResult = generatePayAssistant.getOperationResult();
                    if (!operationResult.isSuccess()) {
                        args.setCancel(true);
                        listView.showMessage(ResManager.loadKDString("付款失败", "HotelAndPlaneCheckingBillList_9", "fi-er-formplugin", new Object[0]), operationResult.getMessage(), MessageTypes.Default);
                    } else {
                        args.setCancel(false);
                    }
                } else {
                    args.setCancel(true);
                    listView.showErrorNotification(ResManager.loadKDString("请选择需要处理的数据", "HotelAndPlaneCheckingBillList_3", "fi-er-formplugin", new Object[0]));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        // The follow-up actions below run only after the platform operation has returned a
        // successful result. A null result, such as from a cancelled operation, skips them.
        if (event.getOperationResult() == null || !event.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "manualsetequal":
                // Manual set-equal passes true so the dialog's show flag can follow validate's
                // result. Distory passes false, so its dialog always gets show=false.
                this.handleBalance(true, ResManager.loadKDString("对账置平", "HotelAndPlaneCheckingBillList_1", "fi-er-formplugin", new Object[0]), "4");
                break;
            case "distory":
                this.handleBalance(false, ResManager.loadKDString("废弃", "HotelAndPlaneCheckingBillList_2", "fi-er-formplugin", new Object[0]), "3");
                break;
            case "invoicapply":
                this.createInvoiceOrderBill();
                break;
            default:

        }
    }

    /**
     * 获取同一批次的结算单据
     */
    private List<DynamicObject> getTheSameBatchnoSettles(IListView listView, Set<Long> settleBillIds) {
        //所有选择中的结算单数据对象
        DynamicObject[] allSelectdynamicObject = BusinessDataServiceHelper.load(
                settleBillIds.toArray(new Long[settleBillIds.size()]), listView.getListModel().getDataEntityType());

        //所有选择中的结算单数据对象按照服务商分组
        Map<String, List<DynamicObject>> allSelectGroupByServer = Stream.of(allSelectdynamicObject)
                .collect(Collectors.groupingBy(v -> v.getString("server")));

        //不同服务商的分组不同，不允许进行同一操作
        if (allSelectGroupByServer == null || allSelectGroupByServer.isEmpty()) {
            // An empty load gives an empty map, and null tells createInvoiceOrderBill to do
            // nothing more.
            return null;
        }
        // Rows from different servers are rejected as a whole with an error notification, and null
        // stops the invoice run.
        if (allSelectGroupByServer.size() > 1) {
            listView.showErrorNotification(ResManager.loadKDString("请选择相同服务商的结算单数据。",
                    "HotelAndPlaneCheckingBillList_11", "fi-er-formplugin", new Object[0]));
            return null;
        }

        // After the check above the map has exactly one entry, so this loop body runs once.
        List<DynamicObject> theSameBatchonDynamicObjects = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> serverSelect : allSelectGroupByServer.entrySet()) {
            //服务商选择
            List<DynamicObject> selectData = serverSelect.getValue();
            //按照结算批次号分组。
            Map<String, List<DynamicObject>> selectDataGroupByBatchno = selectData.stream()
                    .collect(Collectors.groupingBy(v -> v.getString("batchno")));

            //不同批次下不容许生成发票
            if (selectDataGroupByBatchno.size() > 1) {
                listView.showErrorNotification(ResManager.loadKDString("请选择相同批次的结算单数据。",
                        "HotelAndPlaneCheckingBillList_15", "fi-er-formplugin", new Object[0]));
                return null;
            }
            //差旅壹号、滴滴按同一查询条件(服务商+批次 = server + batchno)取全部结算单
            for (Map.Entry<String, List<DynamicObject>> allSelectdynamicObjectEntry : selectDataGroupByBatchno.entrySet()) {
                String batchno = allSelectdynamicObjectEntry.getKey();
                List<DynamicObject> allSelectdynamicObjectList = allSelectdynamicObjectEntry.getValue();
                if (allSelectdynamicObjectList == null || allSelectdynamicObjectList.isEmpty()) {
                    continue;
                }
                DynamicObject listSelectFirstDynamicObject = allSelectdynamicObjectList.get(0);
                String server = listSelectFirstDynamicObject.getString("server");
                // For CHAILVYIHAO and DIDI the monthly checking bill of the batch must be
                // confirmed first. After that, every bill of this list's form with the same server
                // and batchno is loaded, not just the selected ones. For example, selecting 2 of
                // 10 DIDI bills in a batch sends all 10 to invoice generation.
                if (StringUtils.equalsIgnoreCase(Supplier.CHAILVYIHAO.name(), server)
                        || StringUtils.equalsIgnoreCase(Supplier.DIDI.name(), server)) {
                    if (!isConfirmCheckingBill(batchno)) {
                        String confirmTips =  String.format(
                                ResManager.loadKDString("结算批次号为:%s的结算单，需要先确认对应月结账单。",
                                        "HotelAndPlaneCheckingBillList_12", "fi-er-formplugin", new Object[0]), batchno);
                        listView.showErrorNotification(confirmTips);
                        return null;
                    }
                    QFilter filter = new QFilter("server", QCP.equals, server)
                            .and(new QFilter("batchno", QCP.equals, batchno));
                    theSameBatchonDynamicObjects = BusinessDataServiceHelper
                            .loadFromCache(listView.getBillFormId(), new QFilter[]{filter}).entrySet()
                            .stream()
                            .map(t -> t.getValue())
                            .collect(Collectors.toList());
                    continue;
                }
                //其他服务商不进行筛选，仅取当前选中的
                theSameBatchonDynamicObjects = Arrays.asList(allSelectdynamicObject);
            }
        }
        return theSameBatchonDynamicObjects;
    }

    /**
     * 判断批次号对应的月结账单是否已确认（状态为3）
     */
    private boolean isConfirmCheckingBill(String batchno) {
        // An empty or null batch number counts as unconfirmed, so invoicing stops with the
        // confirmation message.
        if (StringUtils.isEmpty(batchno)) {
            return false;
        }
        boolean isConfirm = false;
        // A batch number with no matching checking bill never counts as confirmed.
        DynamicObject checkingBill = QueryServiceHelper.queryOne("er_checkingbill", "id,billnum,billstatusname",
                new QFilter[]{new QFilter("billnum", QCP.equals, batchno)});
        if (checkingBill == null) {
            return false;
        }
        String billStatus = checkingBill.getString("billstatusname");
        // Any other status value, including null, leaves isConfirm false.
        if(StringUtils.equals("3", billStatus)) {
            isConfirm = true;
        }
        return isConfirm;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // beforeItemClick has already enforced permission and a non-empty selection for
        // invoiceidentity. The check here matters for batchedit, where an empty selection just
        // does nothing.
        switch (itemKey) {
            case "batchedit":
                // 批量修改
                int selectedSize = selectedRows.size();
                if (selectedSize == 0) {
                    return;
                }
                this.openBatchEditPage();
                break;
            case "invoiceidentity":
                Set<Object> ids = selectedRows.stream().filter(obj -> obj.getPrimaryKeyValue() != null).map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
                String entityId = param.getBillFormId();
                // Loads the full objects with every field that identifyInvoice and the order-bill
                // update need, because those rows are changed and saved later.
                DynamicObject[] datas = BusinessDataServiceHelper.load(entityId, "id,ordernum,settlemain,kddownloadlink,downloadlink,serialno,invoiceidentityflag,identityerrormsg,allorderbase.ordernum,allorderbase.orderformid,formid", new QFilter[]{new QFilter("id", QCP.in, ids)});
                // 仅取发票识别标识不为空的
                Set<DynamicObject> waitCheckDatas = Arrays.stream(datas).filter(dynamicObject -> dynamicObject.get("invoiceidentityflag") != null).collect(Collectors.toSet());
                // Counted before the call, so the catch block below reports the rows that were
                // already identified as successes. For example, 5 waiting rows with 2 already true
                // and an exception give "2 succeeded, 3 failed".
                long successCount = waitCheckDatas.stream().filter(dynamicObject -> dynamicObject.getBoolean("invoiceidentityflag")).count();
                int size = waitCheckDatas.size();
                try {
                    this.identifyInvoice(waitCheckDatas);
                } catch (Exception e) {
                    logger.error("发票识别失败:", e);
                    //填录错误
                    waitCheckDatas.forEach(dynamicObject -> {
                        // identifyInvoice removes already-identified rows from this same set
                        // before it starts. When the failure comes after that step, the error
                        // text, cut to 2000 characters, is saved only on the rows still in the
                        // set.
                        dynamicObject.set("identityerrormsg", TripInvoiceUtils.getSubStr(e.getMessage(), 2000));
                    });
                    SaveServiceHelper.save(waitCheckDatas.toArray(new DynamicObject[waitCheckDatas.size()]));
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("发票识别成功%1$s条；失败%2$s条。", "HotelAndPlaneCheckingBillList_26", "fi-er-formplugin", new Object[0]), successCount, size - successCount));
                }
                break;
            default:
                // do nothing
        }
    }


    /**
     * Opens er_batch_modify as a modal, passing this list's bill form id as entityId.
     * closedCallBack later applies the map this dialog returns under the er_batch_modify action.
     */
    private void openBatchEditPage() {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String entityId = param.getBillFormId();
        Map<String, Object> customParamMap = new HashMap<>(16);
        customParamMap.put("entityId", entityId);
        FormModel formModel = new FormModel("er_batch_modify",
                ResManager.loadKDString("批量操作", "TravelExpenseBillPlugin_2", "fi-er-formplugin", new Object[0]),
                "1", true, customParamMap);
        formModel.setShowType(ShowType.Modal);
        ShowPageUtils.showPage(formModel, this);
    }

    private void modifyData(ListSelectedRowCollection selectedRows, Map<String, Object> returnData) {
        // 准备修改的字段列
        Object modifyProp = returnData.get("key");
        Object modifyValue = returnData.get("value");
        String modifyPropStr = "";
        // 特殊处理，字段不同，给单据体其他数据源赋值
        if (this.getSpecialFieldMap().containsKey(modifyProp.toString())) {
            modifyPropStr = this.getSpecialFieldMap().get(modifyProp.toString());
        } else {
            modifyPropStr = modifyProp.toString();
        }
        // 同步修改其他表，包含该字段
        boolean allOrderFlag = this.checkPropIsExist(modifyPropStr, "er_allorderbill");
        boolean checkingFlag = this.checkPropIsExist(modifyPropStr, "er_checkingbill");
        boolean allCheckingFlag = this.checkPropIsExist(modifyPropStr, "er_allcheckingbill");
        //订单关联表是否含有该字段
        boolean orderBillFlag = this.checkPropIsExist(modifyPropStr, returnData.get("relatedEntityId").toString());

        ILogService logService = ServiceFactory.getService(ILogService.class);
        List<AppLogInfo> logInfoList = new ArrayList<>(selectedRows.size());

        for (ListSelectedRow selectedRow : selectedRows) {
            // 更新本表数据
            DynamicObject billRow = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), returnData.get("entityId").toString());
            // AppLog记录
            AppLogInfo logInfo = BatchEditUtil.getAppLogInfo(returnData, modifyProp, modifyValue, billRow, this.getView());
            if (billRow != null) {
                billRow.set(modifyProp.toString(), modifyValue);
                SaveServiceHelper.save(new DynamicObject[]{billRow});
                // 同步修改其他表
                // 订单总表
                if (allOrderFlag && BatchEditUtil.checkIsModify(returnData.get("relatedEntityId").toString(), modifyPropStr, modifyValue.toString())
                        && billRow.getDynamicObject("allorderbase") != null) {
                    DynamicObject allOrder = BusinessDataServiceHelper.loadSingle("er_allorderbill", "id," + modifyPropStr,
                            new QFilter[]{new QFilter("id", QCP.equals, billRow.getDynamicObject("allorderbase").getPkValue())});
                    this.updateOtherTableData(modifyPropStr, modifyValue, allOrder);
                }
                //订单关联表
                if(orderBillFlag && BatchEditUtil.checkIsModify(returnData.get("relatedEntityId").toString(), modifyPropStr, modifyValue.toString())
                        && billRow.getDynamicObject("allorderbase") != null){
                    DynamicObject orderBill = BusinessDataServiceHelper.loadSingle(returnData.get("relatedEntityId").toString(), "id,ordernum," + modifyPropStr,
                            new QFilter[]{new QFilter("ordernum", QCP.equals, billRow.getDynamicObject("allorderbase").getString("ordernum"))});
                    this.updateOtherTableData(modifyPropStr, modifyValue, orderBill);
                }
                // 对账单
                if (checkingFlag) {
                    DynamicObject checkingBill = BusinessDataServiceHelper.loadSingle("er_checkingbill", "id," + modifyPropStr,
                            new QFilter[]{new QFilter("billno", QCP.equals, billRow.get("batchno"))});
                    this.updateOtherTableData(modifyPropStr, modifyValue, checkingBill);
                }
                // er_allcheckingbill
                if (allCheckingFlag) {
                    DynamicObject allChecking = BusinessDataServiceHelper.loadSingle("er_allcheckingbill", "id," + modifyPropStr,
                            new QFilter[]{new QFilter("checkingid", QCP.equals, billRow.getPkValue().toString())});
                    this.updateOtherTableData(modifyPropStr, modifyValue, allChecking);
                }
            }
            logInfoList.add(logInfo);
        }
        // 批量增加操作日志
        logService.addBatchLog(logInfoList);
    }

    /**
     * Builds a new map on each call, and modifyData calls it twice for a single edit. Keys are
     * list field names and values are the field names on the original bills.
     */
    private Map<String, String> getSpecialFieldMap() {
        // 列表字段与原始单据字段的对应关系
        Map<String, String> specialFieldMap = new HashMap(5);
        specialFieldMap.put("orderisinvoicerep", "needbilling"); //是否开发票
        specialFieldMap.put("orderisrembureq", "isreimburse");//是否需要报账
        specialFieldMap.put("bookeddatereq", "bookeddate");//预订日期
        specialFieldMap.put("orderisapproverep", "isapprove");
        specialFieldMap.put("reimbursenum", "reimbursenum");//报销单编号
        return specialFieldMap;
    }


    // 是否存在字段
    private boolean checkPropIsExist(String prop, String entityId) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty property = mainEntityType.getProperty(prop);
        if (property == null) {
            return false;
        }
        return true;
    }

    // 给其他单据赋值
    private void updateOtherTableData(Object modifyProp, Object modifyValue, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        dynamicObject.set(modifyProp.toString(), modifyValue);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Gates the invoiceidentity item in this order. First the current user and org need the given
     * permission on this list's bill form. Then at least one row must be selected. For plane and
     * train settlement forms only, every selected row must have server CHAILVYIHAO, and the click
     * is also cancelled when every row is already identified. Other forms pass after the first two
     * checks.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!StringUtils.equals(itemKey, "invoiceidentity")) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String entityId = param.getBillFormId();
        // A result of 0 is treated as no permission. The click is cancelled, and the message names
        // this list's form.
        int i = PermissionServiceHelper.checkPermission(userId, orgId, "10MYBGBYHXDU", entityId, "47162f66000000ac");
        if (i == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString(String.format("无“%1$s”的“发票识别”权限(即结算单的“审核”权限)，请联系管理员。", param.getFormName()), "HotelAndPlaneCheckingBillList_28", "fi-er-formplugin", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        int selectedSize = selectedRows.size();
        if (selectedSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据(支持多选)。", "HotelAndPlaneCheckingBillList_23", "fi-er-formplugin", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        if (!StringUtils.equalsAny(entityId, "er_planecheckingbill", "er_traincheckingbill")) {
            return;
        }
        Set<Object> ids = selectedRows.stream().filter(obj -> obj.getPrimaryKeyValue() != null).map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        DynamicObjectCollection datas = QueryServiceHelper.query(entityId, "id,invoiceidentityflag,server", new QFilter[]{new QFilter("id", QCP.in, ids)});
        // True when any row's server is empty or anything other than CHAILVYIHAO. For example,
        // servers [CHAILVYIHAO, DIDI] are rejected.
        boolean present = datas.stream().anyMatch(dynamicObject -> StringUtils.isEmpty(dynamicObject.getString("server")) || StringUtils.isNotEmpty(dynamicObject.getString("server")) &&
                !"CHAILVYIHAO".equals(dynamicObject.getString("server")));
        if (present) {
            String tips = StringUtils.equals(entityId, "er_planecheckingbill") ? ResManager.loadKDString("仅支持将服务商为“差旅壹号”的机票结算单中的机票行程单上传至星瀚发票云或AWS进行发票识别。", "HotelAndPlaneCheckingBillList_27", "fi-er-formplugin", new Object[0]) : ResManager.loadKDString("仅支持将服务商为“差旅壹号”的火车结算单中的火车票上传至星瀚发票云或AWS进行发票识别。", "HotelAndPlaneCheckingBillList_29", "fi-er-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
            evt.setCancel(Boolean.TRUE);
        } else {
            // A row counts as identified only when its flag is non-null and true. An empty query
            // result also meets the equality, as 0 of 0, and is cancelled with the all-identified
            // tip.
            long checkPassedCount = datas.stream().filter(dynamicObject -> dynamicObject.get("invoiceidentityflag") != null && dynamicObject.getBoolean("invoiceidentityflag")).count();
            if (checkPassedCount == (long) datas.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选结算单发票均已识别成功。", "HotelAndPlaneCheckingBillList_24", "fi-er-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
            }
        }
    }

    /**
     * Does nothing for an empty set. It removes the already-identified rows from the caller's set,
     * then identifies the rest either one by one through the invoice cloud service or through AWS
     * with one shared user key. Both result groups are written back to the order bills, the
     * remaining rows are saved, and a summary tip is shown.
     */
    private void identifyInvoice(Set<DynamicObject> waitCheckDatas) {
        if (CollectionUtils.isEmpty(waitCheckDatas)) {
            return;
        }
        IFormView view = this.getView();
        int size = waitCheckDatas.size();
        // Rows here already have a non-null flag, because itemClick filtered out the null ones, so
        // getBoolean reads a real value.
        Set<DynamicObject> originSuccessData = waitCheckDatas.stream().filter(dynamicObject -> dynamicObject.getBoolean("invoiceidentityflag")).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(originSuccessData)) {
            // This changes the caller's set, so the later save and failCount cover only the rows
            // sent for identification now.
            waitCheckDatas.removeAll(originSuccessData);
        }

        // 判断走星瀚还是AWS
        //发票接口调用
        InvoiceService instanceService = InvoiceService.getInstanceService();
        Iterator<DynamicObject> iterator = waitCheckDatas.iterator();
        int successCount = 0;
        Set<DynamicObject> successDatas = Sets.newHashSetWithExpectedSize(16);
        Set<DynamicObject> failDatas = Sets.newHashSetWithExpectedSize(16);

        boolean enableXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        long startTime = System.currentTimeMillis();
        //星瀚发票云识别
        if (enableXhInvoiceCloud) {
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                if (TripInvoiceUtils.checkingInvoiceIdentify(dynamicObject, instanceService)) {
                    successDatas.add(dynamicObject);
                    successCount++;
                } else {
                    failDatas.add(dynamicObject);
                }
            }
        } else {
            // On the AWS path the user key is taken once, from the first row the set's iterator
            // yields. That is its order number, the company key of its settlemain, and a key made
            // of its formid followed directly by its id. The same key is then used for every row.
            DynamicObject dynamicObject = waitCheckDatas.stream().findFirst().get();
            //订单号
            String orderNum = dynamicObject.getString("ordernum");
            //获取公司id
            long costCompany = 0;
            Object settlemain = dynamicObject.get("settlemain");
            if (settlemain != null) {
                costCompany = ErCommonUtils.getPk(settlemain);
            }
            Object pkValue = dynamicObject.get("id");
            String orderFormId = dynamicObject.getString("formid");

            String bxdKey = orderFormId + pkValue;
            String userKey = "";
            try {
                userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, orderNum);
            } catch (InvoiceCloudException e) {
                logger.error("aws invoicecloud 获取userkey error", e);
            }

            //流水号去重
            Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
            //AWS认证识别
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                //执行单据识别
                if (TripInvoiceUtils.checkInvoiceIdentifyByAws(next, userKey, serialNos)) {
                    successDatas.add(next);
                    successCount++;
                } else {
                    failDatas.add(next);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        // Logs the time in milliseconds spent in the identification loop, for either path.
        logger.info("identify usedtime{}", endTime - startTime);
        //更新订单表数据
        if (CollectionUtils.isNotEmpty(successDatas)) {
            // Both groups go through the same order-bill update, so failed rows are written back
            // to their order bills as well.
            TripInvoiceUtils.setOrderBill(successDatas);
        }
        if (CollectionUtils.isNotEmpty(failDatas)) {
            TripInvoiceUtils.setOrderBill(failDatas);
        }
        //更新结算单发票数据
        SaveServiceHelper.save(waitCheckDatas.toArray(new DynamicObject[waitCheckDatas.size()]));
        // Rows removed at the start are not in waitCheckDatas, so failCount counts failures from
        // this run only.
        int failCount = waitCheckDatas.size() - successCount;

        // Equality only holds when no row was identified before the call, because size counts
        // those rows and successCount does not. Example: size 4, 1 identified before, 3 new
        // successes goes to the partial branch and reports 4 successes and 0 failures.
        if (size == successCount) {
            view.showTipNotification(ResManager.loadKDString("所选结算单的发票均已识别成功。", "HotelAndPlaneCheckingBillList_25", "fi-er-formplugin", new Object[0]));
        } else {
            successCount = Integer.sum(successCount, CollectionUtils.isEmpty(originSuccessData) ? 0 : originSuccessData.size());
            view.showTipNotification(String.format(ResManager.loadKDString("发票识别成功%1$s条；失败%2$s条。", "HotelAndPlaneCheckingBillList_26", "fi-er-formplugin", new Object[0]), successCount, failCount));
        }


    }

}
