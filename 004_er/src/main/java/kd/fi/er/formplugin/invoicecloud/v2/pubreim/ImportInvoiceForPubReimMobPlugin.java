/*
 * Mobile invoice import for the public reimbursement bill. It maps invoices by expense item, and
 * after the inherited post-import update it recalculates the values that depend on the linked
 * contracts.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimMobPlugin;

/**
 * 对公报销单移动端导入发票插件
 */
public class ImportInvoiceForPubReimMobPlugin extends ImportInvoiceForDailyReimMobPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForPubReimMobPlugin.class);

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext) {
        // The parent update runs first, so the contract recalculation below works on the model
        // after the imported invoices have been applied.
        super.loadAfterProcessUpdateData(invoiceContext);
        log.info("----走进对公报销单移动端导入发票后，刷新关联合同分录相关值方法----");
        IDataModel iDataModel = this.getModel();
        //刷新关联合同分录相关值
        PublicBillUtil.setExpContactInfo(iDataModel, this.getView());
        // Contract write-off is recomputed across the bill before the per-row amounts are
        // refreshed from each row's "contractwriteoff".
        PublicBillUtil.writeOffContract(iDataModel, PublicContractWriteOffFields.getInstance());
        // 核销方式为"1"且有合同分录时，逐行刷新合同本次核销金额
        String writeOffType = (String) iDataModel.getValue("writeofftype");
        if ("1".equals(writeOffType) && iDataModel.getEntryRowCount("contractentry") > 0) {
            DynamicObjectCollection contractEntryDyColl = iDataModel.getEntryEntity("contractentry");
            // For example, with 3 contract rows, refreshContractCurrWriteAmount is called for rows
            // 0, 1 and 2, each with that row's own write-off amount.
            for (int j = 0; j < contractEntryDyColl.size(); j++) {
                BigDecimal contractWriteOff = contractEntryDyColl.get(j).getBigDecimal("contractwriteoff");
                PublicBillUtil.refreshContractCurrWriteAmount(iDataModel, contractWriteOff, j);
            }
        }
        // Updating the view comes last, so the form shows the values recalculated above.
        PublicBillUtil.updateContractWriteoffView(iDataModel, this.getView());
    }
}
