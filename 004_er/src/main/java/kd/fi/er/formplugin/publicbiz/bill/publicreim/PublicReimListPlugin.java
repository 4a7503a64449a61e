/*
 * Adds checks and follow-up steps around toolbar clicks and operations on the corporate
 * reimbursement bill list. Before an operation runs, the selected bill is read and the operation
 * may be cancelled with a tip: copy, red offset, unaudit, and multi-bill pay-request pushes each
 * have their own rules. The newasset operation and beforeShowBill share a page-cache flag, which
 * makes the next new bill open as an asset bill. The red-offset edit form reports back through a
 * close callback. The pay-request confirm reruns the operation through confirmCallBack and clears
 * the ispushapplypay field.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 对公报销单列表插件
 *
 */
public class PublicReimListPlugin extends AbstractListPlugin {
    private static final String bar_pushAsset ="bar_pushpurchase";
    private static final String bar_newAsset ="addasset";
    private static final String pushapplypay = "pushapplypay";
    /**
     * Controls the confirm before a multi-bill pushapplypay. It is set false once the user
     * confirms, so the rerun passes through, and nothing here sets it back to true.
     */
    private Boolean ispushapplypay = Boolean.TRUE;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        String appId = view.getFormShowParameter().getAppId();
        // In the exp app the two asset buttons are hidden; any other app id, including null, shows
        // them.
        if(StringUtils.equalsIgnoreCase(appId,"exp")){
            view.setVisible(false, bar_pushAsset);
            view.setVisible(false, bar_newAsset);
        }else{
            view.setVisible(true, bar_pushAsset);
            view.setVisible(true, bar_newAsset);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String[] oneLineOpBar = this.getOneLineOpBar();
        // Only keys listed by getOneLineOpBar need a single selection. Ids are deduplicated, so
        // several rows of one bill count as one.
        if(Arrays.asList(oneLineOpBar).contains(itemKey)){
            Set<Object> ids = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if(ids.size()!=1){
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据操作。", "PublicReimListPlugin_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
        // Only the first selected row is checked for the red-offset flag.
        if("unaudit".equals(evt.getOperationKey())) {
            ListSelectedRowCollection list = getSelectedRows();
            if(list.size()>0) {
                ListSelectedRow row = list.get(0);
                String entityType = ((ListView)getView()).getEntityTypeId();
                DynamicObject dys = QueryServiceHelper.queryOne(entityType,"isredoffset",new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
                Boolean isredoffset = dys.getBoolean("isredoffset");
                if(isredoffset){
                    // 若当前单据是红冲单，页面给提示，阻止反审核
                    getView().showTipNotification(ResManager.loadKDString("已红冲的单据不允许反审核。", "UnAuditValidator_4", "fi-er-opplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * Returns only an empty key, so by default the single-row check in beforeItemClick matches
     * only an item whose key is empty. Being public, it can be overridden to list other keys.
     */
    public String[] getOneLineOpBar(){
        return new String[]{""};
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        String operateKey = ((FormOperate) source).getOperateKey();
        // Clears the cached isredoffset entry before every operation, whatever its key.
        ErCommonUtils.removeKeyFromAppCache("isredoffset");
        switch(operateKey){
            case "copy":
                // Reads the focused row's bill; copying goes ahead only when its detailtype is
                // biztype_other, compared ignoring case.
                DynamicObject selectedBill = getSelectPublicReimburseBill();
                if(!StringUtils.equalsIgnoreCase("biztype_other",selectedBill.getString("detailtype"))){
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("所选报销单的关联业务不为其他，不允许复制。", "PublicReimListPlugin_3", "fi-er-formplugin", new Object[0]));
                }
                break;
            case "newasset":
                // Sets the flag that beforeShowBill reads and removes when the new bill form
                // opens.
                getPageCache().put("isAssetBill","true");
                break;
            case "modifyforredoffset":
                // The checks run in order, and the first failure cancels the operation and stops:
                // exactly one bill, audited status E, not an offset bill with zero approved
                // amount, no cost sharing, no downstream bills.
                Set<Long> selectbill = args.getListSelectedData().stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toSet());
                if(selectbill.size()>1){
                    getView().showTipNotification(ResManager.loadKDString("请选择一条单据进行操作。", "PublicReimListPlugin_1", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObject selectedDy = getSelectPublicReimburseBill();
                String billStatus = selectedDy.getString("billstatus");
                if (!billStatus.equals("E")) {
                    getView().showTipNotification(ResManager.loadKDString("只有审核通过的单据才能红冲。", "PublicReimListPlugin_6", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                BigDecimal approveamount = selectedDy.getBigDecimal("approveamount");
                Boolean isredoffset = selectedDy.getBoolean("isredoffset");
                // For example, a bill with isredoffset true and approveamount 0.00 is refused;
                // compareTo ignores scale, so 0.00 counts as zero.
                if(isredoffset && approveamount.compareTo(BigDecimal.ZERO)==0){
                    getView().showTipNotification(ResManager.loadKDString("不允许超额红冲。", "PublicReimListPlugin_7", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 是否已费用分摊
                boolean isbeforeshare = selectedDy.getBoolean("isbeforeshare");
                if (isbeforeshare) {
                    getView().showTipNotification(ResManager.loadKDString("存在费用分摊的单据不支持红冲。", "PublicReimListPlugin_5", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 是否有下游单据
                Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes = BFTrackerServiceHelper.loadBillLinkDownNodes("er_publicreimbursebill", new Long[]{(Long) args.getListSelectedData().get(0).getPrimaryKeyValue()}, true);
                if (!loadBillLinkDownNodes.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("存在下游单据不能红冲。", "PublicReimListPlugin_10", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListView view = (ListView) this.getView();
                ListSelectedRowCollection selectedRows = getSelectedRows();
                Object selectId = selectedRows.get(0).getPrimaryKeyValue();
                // Opens the same bill for editing in a new main tab, marked with isredoffset.
                // Closing it triggers the redoffset callback, which refreshes the list.
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("isredoffset", "true");
                formShowParameter.setFormId(view.getEntityTypeId());
                formShowParameter.setBillStatus(BillOperationStatus.EDIT);
                formShowParameter.setPkId(selectId);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "redoffset"));
                this.getView().showForm(formShowParameter);
                break;

            case "pushapplypay":
                Set<Long> selectbills = args.getListSelectedData().stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toSet());
                // With two or more distinct bills, the first attempt is cancelled and a confirm is
                // shown. On Yes, confirmCallBack reruns the operation with the flag cleared, so
                // this branch is skipped.
                if(selectbills.size()>1 && ispushapplypay){
                    getView().showConfirm(ResManager.loadKDString("多张对公报销单合并生成一张付款申请单的前提是：单据头的关联业务、往来类型、申请人公司、费用承担公司及是否启用多币别都相同。", "PublicReimListPlugin_9", "fi-er-formplugin", new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener(pushapplypay));
                    args.setCancel(true);
                }
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if(pushapplypay.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Sets the pushapplypay variable to true on the rerun's option, so the operation
                // carries the user's confirmation.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(pushapplypay, "true");
                ispushapplypay = Boolean.FALSE;
                getView().invokeOperation(pushapplypay, operateOption);

            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After cost-sharing bills are generated, the list grid is reloaded so the changed rows
        // show.
        if ("genbeforeshare".equalsIgnoreCase(args.getOperateKey())) {
            refreshList();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "redoffset":
                // Refreshes the list once the red-offset edit form closes.
                getView().invokeOperation("refresh");
                break;
        }

    }

    private void refreshList(){
        BillList billList = getControl("billlistap");
        billList.refresh();
    }
    /**
     * 获取对公报销单动态表单选中报销单信息
     */
    private DynamicObject getSelectPublicReimburseBill(){
        ListView view = (ListView) this.getView();
        // Uses the list's currently focused row rather than the whole selection, so with several
        // rows selected only that row's bill is read.
        String entityName = view.getListModel().getEntityId();
        // 获取单据id
        Long pkId = (Long) view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        return QueryServiceHelper.queryOne(entityName,
                "billstatus,approveamount,isbeforeshare,billno,detailtype,reimbursetype,isredoffset",
                new QFilter[]{new QFilter("id", "=", pkId)});
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        Object billId = billShowParameter.getPkId();
        // Only a new bill (no primary key) opened after newasset gets reimbursetype asset and the
        // asset caption. The flag is removed on every opening, so it applies once.
        if(billId == null) {
            String isAssetBillStr = getPageCache().get("isAssetBill");
            boolean isAssetBill = Boolean.parseBoolean(isAssetBillStr);
            if (isAssetBill) {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("reimbursetype", "asset");
                billShowParameter.setCustomParams(customParams);
                billShowParameter.setCaption(ResManager.loadKDString("资产报账单","PublicReimListPlugin_4",  "fi-er-formplugin", new Object[0]));
            }
        }
        getPageCache().remove("isAssetBill");
    }
}
