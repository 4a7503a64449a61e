/*
 * Links the invoice-import flow for personal daily reimbursement bills on mobile to this bill's
 * model, then re-derives the dependent amounts and labels after the import. The get*Service
 * overrides hand the inherited flow its services: a daily-reimbursement pre-import check on the
 * model, expense-item mapping against the bill's data entity, and expense-entry creation with the
 * org offset flag, with the other two hooks doing nothing. After the import,
 * loadAfterProcessUpdateData refreshes offsets, write-off entries and, on public reimbursement
 * bills, contract write-offs. loadAfterProcessUpdateView then redraws the invoice count and amount
 * labels and the control states that depend on them.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.MobShowUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

/**
 * 1:1导入发票插件（个人日常移动端-报销单）
 */
public class ImportInvoiceForDailyReimMobOne4One extends AbstractImportInvoiceForReimMobOne4One {

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobOne4One.class);

    /**
     * Returns the daily-reimbursement pre-import service, which gets this form's model so it can
     * read the bill being filled.
     */
    @Override
    protected IInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext,getModel());
    }

    /**
     * Maps invoices to expense items using the ExpenseItem bill type and the current data entity
     * of this form's model.
     */
    @Override
    protected IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), getModel().getDataEntity(true));
    }

    @Override
    protected IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    /**
     * Builds expense entries on this model; isOrgOffset() is read each time a service is created,
     * so it reflects the form's state at that moment.
     */
    @Override
    protected IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateExpenseItemEntryServiceImpl(invoiceContext,getModel(),isOrgOffset());
    }

    @Override
    protected IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }


    /**
     * Runs the inherited update first so the new invoice rows are in the model before offsets,
     * write-offs and contract amounts are recomputed from them.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        super.loadAfterProcessUpdateData(context);
        InvoiceOffsetUtils.refreshPage(getModel());
        refreshAccount();
        IDataModel dataModel = getModel();
        IFormView view = getView();

        // Only public reimbursement bills carry a contract entry, so the contact fill-in and the
        // contract write-off refresh run only for that entity type.
        if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            log.info("----走进对公报销单移动端导入发票后，刷新关联合同分录相关值方法----");
            PublicBillUtil.setExpContactInfo(dataModel, view);
            PublicBillUtil.writeOffContract(dataModel, PublicContractWriteOffFields.getInstance());

            // When writeofftype is "1", each contract row's current write-off amount is rebuilt
            // from its own contractwriteoff value, using the row index i as the target row.
            String writeOffType = (String) dataModel.getValue("writeofftype");
            if ("1".equals(writeOffType) && dataModel.getEntryRowCount("contractentry") > 0) {
                DynamicObjectCollection contracts = dataModel.getEntryEntity("contractentry");
                for (int i = 0; i < contracts.size(); i++) {
                    PublicBillUtil.refreshContractCurrWriteAmount(dataModel, contracts.get(i).getBigDecimal("contractwriteoff"), i);
                }
            }
            PublicBillUtil.updateContractWriteoffView(dataModel, view);
        }
    }

    /**
     * The inherited view update runs before the labels and the enable and page rules are applied,
     * so those rules see the refreshed view.
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        updateInvoiceLabel();
        CommonViewControlUtil.setExpenseAmount(getModel(), getView());
        // 动态设置发票云使用控制属性
        MobShowUtils.updateInvoiceCloudEnable(getModel(), getView());
        MobShowUtils.accountPageRules(getModel(),getView());
        InvoiceUtils.updateAutomapinvoiceEnable(getView(),new String[]{"automapinvoice"});
    }

    /**
     * Fills the count and total-amount labels from the invoice entry; for rows with count 1 and 2
     * and totals 100.00 and 50.50 it shows 3 and 150.50, formatted for the current user.
     */
    private void updateInvoiceLabel() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        // An empty invoice entry reduces to an empty Optional, so the total falls back to zero
        // rather than failing.
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        Label countLab = this.getControl("lbl_invoicecount");
        Label amountLab = this.getControl("lbl_totalamount");
        countLab.setText(String.valueOf(invoiceCount));

        // With no currency on the bill, the amount is formatted with the ￥ sign and 4 decimal
        // places; otherwise the currency's own sign and amount precision are used.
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

    /**
     * 刷新核销分录
     */
    protected void refreshAccount(){
        // Re-sorts and recomputes the write-off entries after an import, then sets the total
        // offset amount and the receive amount that depend on them.
        IDataModel model = this.getModel();
        String writeOffType = null;
        // 设置核销方式
        model.beginInit();
        // Sorting, write-off and local-currency refresh all run between beginInit and endInit, so
        // they are written in the model's init mode as one batch.
        writeOffType = (String)model.getValue("writeofftype");
        // 排序
        WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
        //核销分录
        WriteOffMoneyUtils.writeOffMoney(model, writeOffType, this.getView());
        //原币核销时刷新借款、申请核销分录的本位币金额
        if (WriteOffTypeEnum.ORGI_WO.getValue().equalsIgnoreCase(writeOffType)) {
            // With original-currency write-off, each loan row's local amount is recomputed from
            // accloanamount using that row's exchange rate and quote type.
            if (model.getEntryRowCount("writeoffmoney") > 0) {
                for(int i = 0; i < model.getEntryRowCount("writeoffmoney"); ++i) {
                    BigDecimal woAmount = (BigDecimal)model.getValue("accloanamount", i);
                    AmountUtils.refreshCurrAmount(model, woAmount, "curraccloanamount", "loanexchangerate", "writeoffquotetype", i);
                }
            }

            // Does the same for application write-off rows, recomputing reimbursedcurramount from
            // reimbursedamount.
            if (model.getEntryRowCount("writeoffapply") > 0) {
                for(int i = 0; i < model.getEntryRowCount("writeoffapply"); ++i) {
                    BigDecimal woApplyAmount = (BigDecimal)model.getValue("reimbursedamount", i);
                    AmountUtils.refreshCurrAmount(model, woApplyAmount, "reimbursedcurramount", "applyexchangerate", "writeoffapplyquotetype", i);
                }
            }
        }
        model.endInit();
        CommonUtilHelper.setWriteOffAmountLable(model, getView());

        // totaloffsetamount is set after endInit, outside init mode, and refreshReceiveAmount runs
        // after it using the same writeOffType read earlier.
        BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model,getView());
        model.setValue("totaloffsetamount",totalOffsetAmount);
        WriteOffMoneyUtils.refreshReceiveAmount(this.getModel(), writeOffType, this.getView());
        CommonViewControlUtil.expensePageRules(model,getView());
        CommonViewControlUtil.setExpenseAmount(model, getView());
    }

}
