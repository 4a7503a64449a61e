/*
 * Before invoices are imported into a daily reimbursement bill, this step deletes expense rows
 * that did not come from the invoice cloud and have no amount. It stores an InvoiceProcessResult
 * under its class name in the context's result map and adds one info message for each deleted row.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;

public class DailyReimburseBeforeImportInvoiceServiceImpl extends BeforeImportInvoiceService {
    private static final Log log = LogFactory.getLog(DailyReimburseBeforeImportInvoiceServiceImpl.class);
    private String EXPENSE_ITEM_ENTRY = "expenseentryentity";
    private IDataModel dataModel;

    public DailyReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
    }

    @Override
    public void process(){
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
        ipr.setServiceName(this.getClass().getName());
        // 删除未从发票导入且报销金额为0的明细行
        int expenseItemEntryCount = dataModel.getEntryRowCount(EXPENSE_ITEM_ENTRY);
        // Rows are visited from last to first so a deletion does not shift the rows still to come.
        // For example, with 3 rows, deleting row 2 and then row 0 leaves both indexes valid.
        for (int rowIndex = expenseItemEntryCount - 1; rowIndex >= 0; rowIndex--) {
            String itemfrom = "";
            // 仅在单据存在来源字段时读取明细来源
            if (dataModel.getProperty("itemfrom") != null) {
                itemfrom = (String) dataModel.getValue("itemfrom", rowIndex);
            }
            BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
            // A null amount or one whose absolute value is below 1E-8 counts as zero. So
            // 0.000000001 is deleted but 0.01 is kept. Invoice-cloud rows are kept even at zero.
            if (!StringUtils.equals(itemfrom, ItemFrom.InvoiceCloud.getValue()) &&
                    (expenseAmount == null || expenseAmount.abs().compareTo(BigDecimal.valueOf(1E-8)) < 0)) {
                String deleteInfo = "明细行 "+rowIndex+" 报销金额为0，删除该明细行。";
                log.info(deleteInfo);
                ipr.getProcessResult().add(new InvoiceProcessMessage(deleteInfo, "info"));
                dataModel.deleteEntryRow(EXPENSE_ITEM_ENTRY, rowIndex);
            }
        }
    }
}
