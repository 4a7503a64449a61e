/*
 * Drives the mobile list of daily expense application bills, split into three status tabs whose
 * status-code lists are handed to the base class at construction. A context-menu item opens a new
 * mobile bill, and the bill a user opens from the list is rerouted into a tabbed container form
 * that receives its id through custom parameters. Before reimbursing, two guards can cancel the
 * action: the button click is blocked when the first selected bill has several entry currencies,
 * and the reimburse push is blocked when the selected bills already have a downstream loan bill.
 */
package kd.fi.er.formplugin.daily.mobile.apply;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.mobile.CoreBaseBillListNew;
import kd.fi.er.formplugin.mobile.MobileListStateInfo;
import kd.fi.er.formplugin.mobile.MultiLang;

import org.apache.commons.lang.ObjectUtils;

/**
 *常用费用申请单列表移动端
 *
 */
public class ErDailyApplyBillListPlugin extends CoreBaseBillListNew implements ClickListener, TabSelectListener {

    // 申请中
    private static final List<String> todoStateList =
        Collections.unmodifiableList(Lists.newArrayList("A", "B", "C", "D"));

    // 已审核
    private static final List<String> doingStateList =
        Collections.unmodifiableList(Lists.newArrayList("E"));
    // 已完成
    private static final List<String> didStateList =
        Collections.unmodifiableList(Lists.newArrayList("H", "I"));

    private static final MobileListStateInfo todoStateInfo =
        new MobileListStateInfo("todotab", todoStateList, new MultiLang("申请中", "ErDailyApplyBillListPlugin_0", "fi-er-formplugin"));
    private static final MobileListStateInfo doingStateInfo =
            new MobileListStateInfo("doingtab", doingStateList, new MultiLang("已审核", "ErDailyApplyBillListPlugin_1", "fi-er-formplugin"));
    private static final MobileListStateInfo didStateInfo =
            new MobileListStateInfo("didtab", didStateList, new MultiLang("已完成", "ErDailyApplyBillListPlugin_2", "fi-er-formplugin"));

    /**
     * Filled once in the static block below, in the order in-progress, audited, completed, and
     * passed in that order to the base class constructor.
     */
    private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(3);
    static {
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(doingStateInfo);
        stateInfoList.add(didStateInfo);
    }
    public ErDailyApplyBillListPlugin() {
        super(stateInfoList);
    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        // The item key is lower-cased before the comparison, so the key matches whatever its
        // letter case.
        if (e.getItemKey().toLowerCase().equals("new_dailyapply")) {
            MobileBillShowParameter showParameter = new MobileBillShowParameter();
            showParameter.setFormId("er_dailyapplybill_mob");
            showParameter.setCaption(ResManager.loadKDString("费用申请单", "ErDailyApplyBillListPlugin_3", "fi-er-formplugin", new Object[0]));
            // The callback key lets the close handler recognise that the new bill form has
            // returned.
            showParameter.setCloseCallBack(new CloseCallBack(this, "er_dailyapplybill"));
            // Both arguments are Floating, so the new bill form always opens as a floating window.
            ShowType showType = (ShowType)ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
            showParameter.getOpenStyle().setShowType(showType);
            showParameter.setAppId("18X6P1ZSXS44");
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_reimburse");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        BillList list = (BillList)this.getControl("billlistap");
        // The check runs only when at least one row is selected, and only the first selected row
        // is examined.
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        if (listSelectedRowCollection.size() > 0) {
            switch (key) {
                case "pub_reimburse":
                case "btn_reimburse":
                    Long billId = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();
                    QFilter qFilter = new QFilter("id", "=", billId);
                    // Returns one row per expense entry of the bill, each holding that entry's
                    // currency id.
                    DynamicObjectCollection bill =
                        QueryServiceHelper.query("er_dailyapplybill", "expenseentryentity.entrycurrency", new QFilter[] {qFilter});
                    if (bill != null && bill.size() > 0) {
                        // Gathers the distinct entry currency ids, where an entry with no currency
                        // contributes 0. For example, entries in currencies 1, 1 and 7 give {1,
                        // 7}, which has size 2, so the click is cancelled and the user is pointed
                        // to the PC client.
                        Set<Long> currencyIdSet = bill.stream()
                            .map(v -> v.getLong("expenseentryentity.entrycurrency") != 0
                                ? v.getLong("expenseentryentity.entrycurrency") : 0L)
                            .collect(Collectors.toSet());
                        if (currencyIdSet != null && currencyIdSet.size() > 1) {
                            this.getView().showErrorNotification(ResManager.loadKDString("费用申请单存在多个币别，移动端不支持多币种报销，请前往pc端报销。", "ErDailyApplyBillListPlugin_4", "fi-er-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
                    break;
            }
        }
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // 拦截，改为打开动态表单展示单据
        BillShowParameter billShowParameter = e.getParameter();
        // Replaces the list's normal bill opening by showing the container form er_dlbill_tabap
        // instead, which receives the bill's form id, page id and bill id as custom parameters.
        MobileListShowParameter mobparameter = (MobileListShowParameter)getView().getFormShowParameter();
        Map<String, Object> customParam = new HashMap();
        Long billId = (Long)billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);
        // 清空showParameter的pkid
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_dlbill_tabap");
        // The caption is taken from the metadata of the bill's own form, not from the container
        // form.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            String billStatus = ((IListView)this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            // 以下单据状态以审核状态打开
            if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus) || ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus) || ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
            }
        }
        // This reads the same parameter object that was just changed, so the AUDIT switch has to
        // happen before this line to reach the container form.
        formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // This applies only to a push with operation key reimburse on a daily application entity,
        // and other operations pass through untouched.
        if (args.getSource() instanceof Push) {
            if (ErEntityTypeUtils.isDailyApplyBill(this.getEntityName())
                    && "reimburse".equals(((Push)args.getSource()).getOperateKey())) {
                ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
                if (listSelectedRows != null && listSelectedRows.size() > 0) {
                    Map<Long, String> map = new HashMap(4);
                    Iterator<ListSelectedRow> rowIterator = listSelectedRows.iterator();

                    while(rowIterator.hasNext()) {
                        ListSelectedRow row = rowIterator.next();
                        if (row.getPrimaryKeyValue() != null) {
                            // The key is turned into text and parsed as a long, so a key that is
                            // not numeric would throw here. Rows with a null key are left out of
                            // the map.
                            map.put(Long.parseLong(row.getPrimaryKeyValue().toString()), row.getBillNo());
                        }
                    }

                    // 判断是否已关联生成下游借款单
                    boolean flag = BotpDrawServiceUtil.existDownBill(map, "er_dailyapplybill", "er_dailyloanbill");
                    // When any selected bill has a downstream loan bill, the whole push is
                    // cancelled. The message formats map.values() through %s, so it lists every
                    // selected bill number, as in "[A1, A2]", and not just the bills that have
                    // loans.
                    if (flag) {
                        args.setCancel(true);
                        this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("%s关联有借款，请从对应借款单下推。", "ErDailyApplyBillListPlugin_5", "fi-er-formplugin", new Object[0]), map.values()));
                    }
                }
            }
        }

    }
}
