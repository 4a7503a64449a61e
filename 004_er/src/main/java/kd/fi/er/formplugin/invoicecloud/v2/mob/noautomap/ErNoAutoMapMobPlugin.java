/*
 * Mobile plugin for the non-auto-map invoice page, with two click actions. One action opens
 * invoice picking. The other checks that expense and invoice rows exist, gives rows with a zero id
 * a generated id, and opens the er_invoice_relate_expense popup floating. When the popup closes,
 * the expense and invoice id lists it returns are passed to mapExpenseEntryAndInvoiceEntry for the
 * daily reimbursement bill. A tax amount change recalculates the offset, and switching
 * automapinvoice to true resets needsuppleinvoice.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

/**
 * <h1>手机端非自动关联发票界面插件</h1>
 *
 */
@SuppressWarnings("unchecked")
public class ErNoAutoMapMobPlugin extends ImportInvoiceAbstractNoAutoMapMobPlugin {

    /**
     * The popup form id also serves as the close callback action id, which closedCallBack compares
     * against.
     */
    private static String ER_INVOICE_RELATE_EXPENSE = "er_invoice_relate_expense";
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"relateimportlabelap", "relatelabelap"});
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control){
            Control ctl = (Control)source;
            String key = ctl.getKey();
            switch (key) {
                case "relateimportlabelap": {
                    //发票补录
                    openChooseInvoicePage();
                    break;
                }
                case "relatelabelap": {
                    //打开发票明细关联费用明细界面
                    if(!checkBeforeRelate("expenseentryentity")){
                        this.getView().showTipNotification(ResManager.loadKDString("请先添加费用明细。",
                                "ErNoAutoMapMobPlugin_0",
                                "fi-er-formplugin",
                                new Object[]{}));
                        return;
                    }
                    if(!this.checkBeforeRelate("invoiceentry")) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先导入发票。",
                                "ErNoAutoMapMobPlugin_1",
                                "fi-er-formplugin",
                                new Object[]{}));
                        return;
                    }
                    //保证entryId不为0
                    this.setEntryid("expenseentryentity");
                    this.setEntryid("invoiceentry");
                    //打开子页面
                    MobileFormShowParameter showParameter = new MobileFormShowParameter();
                    showParameter.setFormId(ER_INVOICE_RELATE_EXPENSE);
                    showParameter.getOpenStyle().setShowType(ShowType.Floating);
                    showParameter.setCloseCallBack(new CloseCallBack(this, ER_INVOICE_RELATE_EXPENSE));
                    this.getView().showForm(showParameter);
                    break;
                }
            }
        }
    }

    /**
     * Only rows whose primary key is 0 get a new id, generated from the parent view's entity id;
     * rows that already have an id are left unchanged.
     */
    private void setEntryid(String entry){
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        collection.forEach(m->{
            Long entryId = (Long) m.getPkValue();
            if(Objects.equals(entryId, 0l)){
                entryId = ORM.create().genLongId(getView().getParentView().getEntityId());
                m.set("id",entryId);
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String key = e.getProperty().getName();
        if ("taxamount".equals(key)) {
            // Only the first change in the change set gives the row index for the offset
            // calculation.
            OffsetUtils.calculateOffset(e.getChangeSet()[0].getRowIndex(), false, this.getModel(), this.getView());
        }else if ("automapinvoice".equals(key)) {
            Object automapinvoice = e.getChangeSet()[0].getNewValue();
            // The new value is parsed from its string form; a true value sets needsuppleinvoice to
            // "0", while false leaves it unchanged.
            if(Boolean.parseBoolean(automapinvoice.toString())){
                getModel().setValue("needsuppleinvoice","0");
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
    }

    @Override
    protected BillOfInvoice getBillOfInvoice() {
        return null;
    }

    @Override
    protected boolean check(InvoiceContext invoiceContext) {
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(ER_INVOICE_RELATE_EXPENSE.equals(actionId)){
            // The map comes from the popup's confirm action, keyed by "expenseentryentity" and
            // "invoiceentry"; missing or empty return data ends processing here.
            Map<String, List<Long>> map = (Map<String, List<Long>>) closedCallBackEvent.getReturnData();
            if (map == null || map.size() == 0) {
                return;
            }
            List<Long> expenseIds = map.get("expenseentryentity");
            List<Long> invoiceIds = map.get("invoiceentry");
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(this.getView(), BillOfInvoice.DailyReimburseBill, expenseIds, invoiceIds);
        }
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext) {
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // The invoice label is refreshed after the inherited view update has run.
        updateInvoiceLabel();
    }

    @Override
    protected String getMobClicKey() {
        return "no_automap_invoice";
    }
}
