/*
 * Links the invoice-import flow for mobile travel reimbursement to a child form whose bill header
 * lives in a parent view. Mapping, cost company and company are all read from that parent's model.
 * Trip entries are created on this form's own model after same items are removed. After the
 * import, item offsets are recomputed without the inherited data update. The view step runs the
 * inherited update and then redraws the entry entity.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.InvoiceOffsetUtils;

/**
 *  1:1导入发票插件（差旅移动单报销单）
 */
public class ImportInvoiceForTripReimMobOne4One extends AbstractImportInvoiceForReimMobOne4One {

    @Override
    protected IInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    /**
     * Maps against the parent view's data entity, so this form needs a parent view when the import
     * runs.
     */
    @Override
    protected IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), this.getView().getParentView().getModel().getDataEntity(true));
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
     * special amounts on this form's model.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(getModel());
    }

    /**
     * Redraws entryentity after the inherited view update so the trip rows show the newly created
     * and offset values.
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // 刷新分录
        this.getView().updateView("entryentity");
    }
    /**
     * Takes the cost company from the parent bill's costcompany field instead of this form.
     */
    @Override
    protected DynamicObject getCostCompanyDO() {
        return  (DynamicObject)this.getView().getParentView().getModel().getValue("costcompany");
    }

    /**
     * Ignores the passed data entity and returns the parent bill's company.
     */
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return billCompany();
    }

    /**
     * Returns null when there is no parent view, or when the parent's entity type has no company
     * property, so the field is never read from a type that lacks it.
     */
    protected DynamicObject billCompany() {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        if (pView != null) {
            IDataModel model = pView.getModel();
            if (model.getDataEntityType().getProperty("company") != null) {
                return (DynamicObject)model.getValue("company");
            }
        }
        return null;
    }

}
