/*
 * Links the invoice-import flow for PC travel reimbursement bills to the bill's model. Mapping
 * uses the TripItem bill type on the current data entity, and same items are removed before trip
 * entries are created with the org offset flag. A view-bound service runs after creation, and no
 * pre-import check runs. After the import, only item offsets and special amounts are recomputed.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.InvoiceOffsetUtils;

/**
 * 1:1导入发票插件（差旅PC报销单）
 */
public class ImportInvoiceForTripReimPCOne4One extends AbstractImportInvoiceForReimPCOne4One{

    @Override
    protected IInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    @Override
    protected IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), getModel().getDataEntity(true));
    }

    @Override
    protected IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        return new TripRemoveSameItemServiceImpl(invoiceContext, getModel());
    }

    @Override
    protected IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateTripItemEntryServiceImpl(invoiceContext,getModel(),isOrgOffset());
    }

    @Override
    protected IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new AfterCreateTripItemEntryServiceImpl(getView(),invoiceContext);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    /**
     * Does not call the inherited update; it only recomputes offsets for every item and the
     * special amounts once the import has filled the model.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {

        InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(getModel());
    }

}
