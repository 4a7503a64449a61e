/*
 * Imports invoices into a PC daily-reimbursement form, merging them into a single expense-detail
 * line. Clicking the import item normally opens the invoice selection page. In a dev configuration
 * with the simulator page switched off, the same click instead fetches invoices for a fixed serial
 * number and runs executeProcess on them directly. processInvoiceVO registers a fixed chain of
 * services sharing one InvoiceContext: pre-import checks, duplicate removal, pre-handling, copying
 * to entry objects, offset amounts, item mapping, merging into one line, and creating invoice and
 * expense entries. Afterwards the extended view's linkage, offset totals and validation summary
 * are refreshed.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销导入发票，发票合并到一行费用明细
 */
public class ImportInvoiceForDailyReimPCInOneExpenseItem extends AbstractImportInvoicePlugin {
    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCInOneExpenseItem.class);
    /**
     * Toolbar item key that starts the import, also returned as the close-callback key.
     */
    private static final String HEAD_IMPORT_INVOICE = "selectinvoiceallinone";

    @Override
    protected String getCloseCallBackKey() {
        return HEAD_IMPORT_INVOICE;
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {

    }

    @Override
    public boolean isPc(){
        return true;
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // All three conditions must hold: dev mode, simulator page turned off, and the import key.
        // Only then is the selection page bypassed with a direct query.
        if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC() && itemKey.equals(getCloseCallBackKey())) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();
            List<InvoiceVO> invoiceVOs = null;
            // Parsing or processing failures are logged and shown as an error notification. The
            // method then returns without opening the selection page.
            try {
                invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            }  catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
            }

            return;
        }

        // The key is compared ignoring case here, while the dev branch above uses an exact equals.
        if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
            showSelectedInvoicePage(getExtView());

            return;
        }
    }


    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IDataModel model = getModel();
        IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext);
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(getInvoiceCurrency());

        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);

        // Mapping uses the expense-item bill type and the full current data entity of the form.
        IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext, MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem, model.getDataEntity(true));
        IInvoiceService mergeInvoiceServiceImpl = new MergeInvoicesInOneServiceImpl(invoiceContext, getView().getEntityId(), getModel());
        ((MergeInvoicesInOneServiceImpl)mergeInvoiceServiceImpl).setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);


        // Services are registered in this sequence and all share the same invoiceContext.
        // Reordering changes which data each service sees from the ones before it.
        addProcessServices(beforeImportServiceImpl);
        addProcessServices(removeDuplicateInvoiceService);
        addProcessServices(addInvoiceItemService);
        addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        addProcessServices(offsetAmountInvoiceService);
        addProcessServices(mappingExpenseOrTripItemInvoiceService);
        addProcessServices(mergeInvoiceServiceImpl);
        addProcessServices(createInvoiceEntryServiceImpl);
        addProcessServices(createExpenseOrTripItemService);
    }

    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Each factory method below builds one pipeline stage bound to this form's model, and can
        // be overridden to replace that stage.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getModel());
    }

    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
    }

    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateExpenseItemEntryServiceImpl(invoiceContext, getModel(), isOrgOffset());
    }

    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    /**
     * 创建发票明细
     */
    protected CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, getModel());
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // Re-runs linkage on the extended view, then recalculates single offset values on its
        // model after the import has changed the entries.
        InvoiceProcessUtil.refreshLinkage(getExtView());
        InvoiceOffsetUtils.refreshSingle(getExtView().getModel());
    }

    /**
     * invoiceValidateSummay更新逻辑
     */
    protected void loadAfterProcessUpdateView() {
        // Refreshes the invoice validation summary on the extended view once processing has
        // updated the view.
        InvoiceProcessUtil.updateInvoiceValidateSummary(getExtView());
    }

    @Override
    public String getTaxRegNum() {
        // The tax registration number comes from the cost-bearing company. When none is set, an
        // info line is logged and an empty string is returned instead of a lookup.
        DynamicObject costCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return "";
        }
        // The company's primary key is cast to Long for the invoice-cloud config lookup.
        return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
    }


    @Override
    public String getCustomeEventName() {
        // No custom event name is used by this plugin.
        return "";
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        // Only new rows in the invoice entry trigger this. The invoice container is expanded so
        // the added invoice is visible, and skipped when the container is not on the form.
        if (StringUtils.equals(name, "invoiceentry")) {
            AdvContainer invoiceHeadAdvCtn = (AdvContainer) (Object) this.getControl("invoice_entry_container");
            if (invoiceHeadAdvCtn != null) {
                invoiceHeadAdvCtn.setCollapse(false);
            }
        }
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // The company is taken from the header's "company" field of the given entity.
        return dataEntity.getDynamicObject("company");
    }
    @Override
    protected boolean isUseExpenseDate(){
        // Returns true so the expense date is used by the base import logic.
        return true;
    }

}
