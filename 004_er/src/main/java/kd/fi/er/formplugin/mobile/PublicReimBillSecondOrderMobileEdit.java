/*
 * Drives a second-level mobile page where expense entries pick the orders they settle, reading and
 * writing both this page's orderentry and the parent page's. afterBindData shows the order fields
 * only when the company parameter allows it, copies monthsettleamount from the parent, and fills
 * ordernum for monthly rows. Clicking chooseorder opens the modal form from getFormId, passing the
 * order numbers already used. closedCallBack handles only that form's return: it queries the
 * chosen orders that are not yet reimbursed, builds order entries for the current expense row, and
 * writes the parent and local numbers into ordernum. Clicking the ordernum hyperlink collects the
 * row's orders from both pages and opens the detail page.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.dailybiz.DailyReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>报销单据移动端二级页面：费用分录选择订单</p>
 *
 */
public class PublicReimBillSecondOrderMobileEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    private static Log logger = LogFactory.getLog(PublicReimBillOrderMobileEdit.class);

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("chooseorder");
        // The hyperlink listener is attached only when the grid control exists on this form.
        EntryGrid entryEntityControl = (EntryGrid) this.getControl("expenseentryentity");
        if (entryEntityControl != null) {
            entryEntityControl.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Stays false when no company is set, which hides the order fields on every row.
        boolean meettingToTrip = false;
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            meettingToTrip = SystemParamterUtil.getMeettingToTrip(ErCommonUtils.getPk(company));
        }
        // 按参数控制订单相关字段的显示
        int entrySize = model.getEntryRowCount("expenseentryentity");
        CardEntry cardEntry = (CardEntry) view.getControl("expenseentryentity");
        for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
            // CardEntry children are shown or hidden per row, so each row is set separately.
            cardEntry.setChildVisible(meettingToTrip, rowIndex, "chooseorder", "tripbookamount", "ordernum");
        }
        IFormView parentView = view.getParentView();
        // With no parent page there is nothing to sync, so the rest is skipped.
        if (parentView == null) {
            return;
        }
        IDataModel parentmodel = parentView.getModel();
        DynamicObjectCollection orderentrys = parentmodel.getEntryEntity("orderentry");
        DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
        // The sync is skipped when the parent has no order rows or this page has no expense rows.
        if (orderentrys.size() == 0 || entryEntity.size() == 0) {
            return;
        }
        // 同步父页面的月结金额
        model.setValue("monthsettleamount", parentmodel.getValue("monthsettleamount"));
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            // Only rows flagged isexistmonthly get their ordernum filled from the parent's order
            // entries.
            if (entry.getBoolean("isexistmonthly")) {
                String odernumStr = DailyReimCreateOrderEntrysUtil.getOrderNumStr(orderentrys, ErCommonUtils.getPk(entry.getPkValue()));
                model.setValue("ordernum", odernumStr, i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 选择订单
        if ("chooseorder".equals(key)) {
            openChooseOrder();
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int rowIndex = e.getRowIndex();
        if ("ordernum".equals(fieldName)) {
            IDataModel model = this.getModel();
            DynamicObject entry = model.getEntryEntity("expenseentryentity").get(rowIndex);
            Long detailid = ErCommonUtils.getPk(entry);
            // Assumes this page was opened from a parent page.
            IDataModel parentModel = this.getView().getParentView().getModel();
            StringBuilder orderNum = new StringBuilder();
            StringBuilder orderFormid = new StringBuilder();
            DynamicObjectCollection parentorderEntrys = parentModel.getEntryEntity("orderentry");
            DynamicObjectCollection orderEntrys = model.getEntryEntity("orderentry");
            // Local order rows are scanned first, then the parent's rows. Each new number and form
            // id is appended with a trailing comma, and a number the text already contains is
            // skipped. For example, local A and parent A, B give "A,B,".
            for (DynamicObject orderEntry : orderEntrys) {
                if (detailid == orderEntry.getLong("ordexpenseentryid")) {
                    String ordernumber = orderEntry.getString("ordernumber");
                    if (!orderNum.toString().contains(ordernumber)) {
                        orderNum.append(ordernumber).append(",");
                        orderFormid.append(orderEntry.getString("orderformid")).append(",");
                    }
                }
            }
            for (DynamicObject orderEntry : parentorderEntrys) {
                if (detailid == orderEntry.getLong("ordexpenseentryid")) {
                    String ordernumber = orderEntry.getString("ordernumber");
                    if (!orderNum.toString().contains(ordernumber)) {
                        orderNum.append(ordernumber).append(",");
                        orderFormid.append(orderEntry.getString("orderformid")).append(",");
                    }
                }
            }
            // An expense row with no linked orders opens no page.
            if (orderNum.length() <= 0) {
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            Map<String, Object> mapCustomParam = new HashMap<>();
            paramMap.put("formId", "er_reimbursedetail_mb");
            paramMap.put("formName", ResManager.loadKDString("费用明细月结分录详情", "PublicReimBillOrderMobileEdit_0", "fi-er-formplugin", new Object[0]));
            paramMap.put("formType", "5");
            paramMap.put("needCallBack", Boolean.TRUE);
            mapCustomParam.put("ordernum", orderNum.toString());
            mapCustomParam.put("currencyId", ErCommonUtils.getPk(entry.getDynamicObject("entrycurrency")));
            mapCustomParam.put("orderformid", orderFormid.toString());
            paramMap.put("customParam", mapCustomParam);
            ShowPageUtils.showPage(paramMap, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id equals getFormId because openChooseOrder registered its close callback
        // under that id, so returns from other forms are ignored.
        if (this.getFormId().equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Closing the form without a selection returns no data, and nothing changes.
            if (map == null || map.size() == 0) {
                return;
            }
            List<DynamicObject> list = (List<DynamicObject>) map.get("entryentity");
            Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
            // A missing company is queried as 0.
            companyId = companyId == null ? 0L : companyId;
            // Despite the variable name, these are the selected rows' id values, passed as order
            // ids.
            Set<Long> ordernums = list.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            List<DynamicObject> orders = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByOrderId(ordernums, companyId, false);
            // If every selected order is already reimbursed, nothing is added.
            if (orders.size() == 0) {
                return;
            }
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            String formId = view.getFormShowParameter().getFormId();
            int expenseIndex = model.getEntryCurrentRowIndex("expenseentryentity");
            DynamicObject expenseEntry = dynamicObject.getDynamicObjectCollection("expenseentryentity").get(expenseIndex);
            DynamicObjectCollection orderEntrys = dynamicObject.getDynamicObjectCollection("orderentry");
            // initOrderEntrys adds the chosen orders to orderEntrys of the data entity, linked to
            // the current expense entry.
            DailyReimCreateOrderEntrysUtil.initOrderEntrys(dynamicObject, expenseEntry, orderEntrys, orders, true, null, null, formId, null);
            String orderNumStr = DailyReimCreateOrderEntrysUtil.getOrderNumStr(orderEntrys, ErCommonUtils.getPk(expenseEntry));
            String parentorderNumStr = DailyReimCreateOrderEntrysUtil.getOrderNumStr(view.getParentView().getModel().getEntryEntity("orderentry"), ErCommonUtils.getPk(expenseEntry));
            // The parent's numbers come first, joined by a full-width comma; for example, parent
            // "P1" and local "L1" give "P1，L1".
            if (parentorderNumStr.length() > 0) {
                parentorderNumStr += "，";
            }
            model.setValue("ordernum", parentorderNumStr + orderNumStr, expenseIndex);
            // Refreshes the card row so the new order numbers and entries are shown.
            view.updateView("expenseentryentity", expenseIndex);
        }
    }

    protected void openChooseOrder() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(this.getFormId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback's action id is the form id, which closedCallBack checks.
        showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
        Map<String, Object> customParam = showParameter.getCustomParams();
        customParam.put("existOrderNums", this.getExistOrderNums());
        customParam.put("applier", ErCommonUtils.getPk(this.getModel().getValue("applier")));
        // The company's onlychoosetriporder parameter is passed to the form and also decides
        // whether reqbillIds is filled.
        Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(getModel().getValue("company")), "onlychoosetriporder");
        customParam.put("reqbillIds", this.getApplybillIds(value));
        customParam.put("onlychoosetriporder", value);
        customParam.put("companyId", ErCommonUtils.getPk(this.getModel().getValue("company")));
        this.getView().showForm(showParameter);
    }

    /**
     * 扩展：获取选择订单要显示的页面
     */
    protected String getFormId() {
        // A subclass can override this to open a different selection form; closedCallBack then
        // matches that form instead.
        return "er_travel_up_mobileorder";
    }

    /**
     * 获取当前页面及父页面中已经存在的订单号
     *
     * @return 订单号集合
     */
    protected Set<String> getExistOrderNums() {
        // Parent numbers are added first and then this page's numbers; the set drops duplicates.
        Set<String> ordernums = new HashSet<>(12);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            getEntryOrderNums(parentView, ordernums);
        }
        getEntryOrderNums(this.getView(), ordernums);
        return ordernums;
    }

    protected void getEntryOrderNums(IFormView view, Set<String> ordernums) {
        DynamicObjectCollection orderEntry = view.getModel().getEntryEntity("orderentry");
        orderEntry.stream().forEach(m -> {
            // Blank order numbers are skipped.
            if (StringUtils.isNotBlank(m.getString("ordernumber"))) {
                ordernums.add(m.getString("ordernumber"));
            }
        });
    }

    protected Set<Long> getApplybillIds(Object value) {
        Set<Long> applybillIds = new HashSet<>(2);
        IFormView parentView = this.getView().getParentView();
        // Source bill ids are collected only when the parameter equals "1" and a parent page
        // exists; otherwise the set stays empty. Every writeoffapply row's writeoffapply_lk
        // sub-rows contribute their writeoffapply_lk_sbillid.
        if ("1".equals(value) && parentView != null) {
            parentView.getModel().getEntryEntity("writeoffapply").forEach(e ->
                    e.getDynamicObjectCollection("writeoffapply_lk").forEach(m ->
                            // 收集冲销申请关联的源单ID
                            applybillIds.add(m.getLong("writeoffapply_lk_sbillid"))));
        }
        return applybillIds;
    }
}
