/*
 * Links the invoice-import flow for mobile travel reimbursement bills shown as a grid to the
 * bill's model. No pre-import check runs. Same items are removed before trip entries are built
 * with the org offset flag, and a view-bound service runs after creation. Mapping uses the
 * TripItem bill type on this form's data entity. After the import, the data step recomputes item
 * offsets, the reimbursement amount and the pay amount in that order. The view step only redraws
 * the invoice count and total labels.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;

/**
 * 1:1导入发票插件（差旅移动端报销单）
 */
public class ImportInvoiceForTripGridReimMobOne4One extends AbstractImportInvoiceForReimMobOne4One {

    @Override
    protected IInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    @Override
    protected IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), getModel().getDataEntity(true));
    }

    /**
     * Removes items that match ones already in this model before new trip entries are created from
     * the invoices.
     */
    @Override
    protected IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        return new TripRemoveSameItemServiceImpl(invoiceContext, getModel());
    }

    @Override
    protected IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateTripItemEntryServiceImpl(invoiceContext,getModel(),isOrgOffset());
    }

    /**
     * The after-creation service is bound to the view as well as the context, so it can act on the
     * form's controls.
     */
    @Override
    protected IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new AfterCreateTripItemEntryServiceImpl(getView(),invoiceContext);
    }


    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    /**
     * Offsets are computed before the reimbursement amount is recalculated, and the pay amount is
     * refreshed last using the bill's loanchecktype.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        super.loadAfterProcessUpdateData(context);
        InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(getModel());
        AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(),true);
        AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), (String)this.getModel().getValue("loanchecktype"));
    }

    /**
     * Skips the inherited view update and only redraws the two invoice labels.
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        updateInvoiceLabel();
    }

    /**
     * Sums the count and totalamount of every invoice entry row; rows with counts 2 and 1 and
     * totals 30.00 and 70.00 give 3 and 100.00, and an empty entry gives 0 and zero.
     */
    private void updateInvoiceLabel() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        Label countLab = this.getControl("lbl_invoicecount");
        Label amountLab = this.getControl("lbl_totalamount");
        countLab.setText(String.valueOf(invoiceCount));
        //货币
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        Integer amtprecision = 4;
        String sign = "￥";
        if (currency != null) {
            sign = currency.getString("sign");
            amtprecision = currency.getInt("amtprecision");
        }
        String formatMoneyByUser = AmountUtils.formatMoneyByUser((Long)RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceTotalAmount);
        amountLab.setText(formatMoneyByUser);
    }

}
