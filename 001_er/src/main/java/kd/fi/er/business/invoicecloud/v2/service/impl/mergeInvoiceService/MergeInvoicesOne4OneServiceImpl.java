/*
 * Builds one expense entry per invoice instead of merging them all. process installs a new list as
 * the context's expense entries, then walks the context's invoices in order. For each invoice it
 * passes that invoice's item lines to the inherited expenseEntryBO and appends the result.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

public class MergeInvoicesOne4OneServiceImpl extends MergeInvoiceServiceImpl {

    /**
     * 构造方法
     *
     * @param invoiceContext   上下文
     * @param entityName 实体编码
     * @param model      单据模型
     */
    public MergeInvoicesOne4OneServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model) {
        // Entity name and model go to the parent, which builds the entries from them.
        super(invoiceContext, entityName, model);
    }

    /**
     * 指定是否使用费用日期的构造方法
     *
     * @param invoiceContext      上下文
     * @param entityName    实体编码
     * @param model         单据模型
     * @param isUseExpenseDate 是否用费用时间
     */
    @Deprecated
    public MergeInvoicesOne4OneServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model, boolean isUseExpenseDate) {
        super(invoiceContext, entityName, model, isUseExpenseDate);
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBoList = invoiceContext.getInvoiceEntryBOs();
        List<ExpenseEntryBO> expenseEntryBOs = Lists.newArrayListWithExpectedSize(invoiceEntryBoList.size());
        // The new list is installed before it is filled and replaces any entries already held by
        // the context.
        invoiceContext.setExpenseEntryBOs(expenseEntryBOs);
        for (InvoiceEntryBO invoiceEntryBO : invoiceEntryBoList) {
            expenseEntryBOs.add(expenseEntryBO(invoiceEntryBO.getInvoiceItemEntryBOs()));
        }
    }
}
