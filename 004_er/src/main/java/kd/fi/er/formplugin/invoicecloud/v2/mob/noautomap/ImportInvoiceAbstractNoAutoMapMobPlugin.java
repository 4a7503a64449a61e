/*
 * Mobile invoice import for a folded area in which imported invoices are not mapped to expense
 * rows automatically. processInvoiceVO builds a fixed chain of services: de-duplication,
 * pre-handling, copying invoice data into entry objects, offsetting, pre-import handling and entry
 * creation. Subclasses supply the import check, the click key and the bill type. Most form events
 * are overridden with empty bodies, so the inherited handling does not run for them. The remaining
 * handlers keep the "automapinvoice" field's enabled state in step with the invoice rows, and
 * disable it once invoice rows exist after an import.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动版折叠区关联发票不自动映射导入
 */
public abstract class ImportInvoiceAbstractNoAutoMapMobPlugin extends ImportInvoiceForDailyReimMobPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobPlugin.class);

    /**
     * 初始化相关Service
     *
     * @param invoiceContext
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        //去重
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        // The de-duplication service is built before this check. When the subclass check returns
        // true, the method returns before anything is registered, so no service runs for this
        // context and the built service is discarded.
        if (check(invoiceContext)) {
            return;
        }
        //前置处理
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        // The copy service is keyed by the current view's entity id. The casts are needed because
        // the currency and supplement setters exist only on the implementation class, not on
        // IInvoiceService.
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(getInvoiceCurrency());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);
        //冲账
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getView());
        //生成发票分录
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        //开始调用
        addProcessServices(removeDuplicateInvoiceService);
        addProcessServices(addInvoiceItemService);
        addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        addProcessServices(offsetAmountInvoiceService);
        addProcessServices(beforeImportInvoiceService);
        addProcessServices(createInvoiceEntryServiceImpl);
    }


    /**
     * Overriding without calling super leaves these events with no handling from the parent
     * plugin, so its default behaviour is switched off for this folded-area import.
     */
    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting invoice rows refreshes whether "automapinvoice" may be edited. The later check
        // also covers expense rows.
        String name = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
            InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), "automapinvoice");
        }
        // The cast requires "automapinvoice" to hold a non-null Boolean; the unboxing needs a
        // value.
        boolean autoMapInvoice = (Boolean) getModel().getValue("automapinvoice");
        if (Arrays.asList("invoiceentry", "expenseentryentity").contains(name)) {
            // Stale expense-to-invoice links are cleared only while auto-mapping is off. When it
            // is on, deletions of "invoiceentry" or "expenseentryentity" rows leave the links
            // alone here.
            if (!autoMapInvoice) {
                RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(this.getView());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

    }

    public void flexBeforeClosed(FlexBeforeClosedEvent e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on every bind, so the field's enabled state matches the loaded bill before the user
        // edits anything.
        InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), "automapinvoice");
    }

    protected void openChooseInvoicePage() {
        // The import is started first. Only then is the subclass's click key read and stored
        // through setMobClicKey.
        this.importInvoice();
        String key = getMobClicKey();
        setMobClicKey(key);
    }

    protected abstract String getMobClicKey();

    protected abstract BillOfInvoice getBillOfInvoice();

    @Override
    protected void loadAfterProcessUpdateView() {
        // Once "invoiceentry" holds at least one row, "automapinvoice" is locked. Nothing in this
        // method re-enables it when the bill has no invoice rows.
        boolean canRelateInvoice = checkBeforeRelate("invoiceentry");
        if (canRelateInvoice) {
            this.getView().setEnable(false, "automapinvoice");
        }
    }

    protected abstract boolean check(InvoiceContext invoiceContext);

    /**
     * Despite its name, this only reports whether the named entry collection has rows. For
     * example, 0 rows gives false and 2 rows give true.
     */
    boolean checkBeforeRelate(String entry){
        DynamicObject billData = this.getModel().getDataEntity(true);
        DynamicObjectCollection collection = billData.getDynamicObjectCollection(entry);
        if (collection.size() > 0) {
            return true;
        }
        return false;
    }


}
