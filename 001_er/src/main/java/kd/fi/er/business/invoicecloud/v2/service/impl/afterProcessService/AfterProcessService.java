/*
 * Base class for steps that run on an expense form after invoices are imported. Each subclass gets
 * the form view and the invoice context through the constructor and implements afterProcess. The
 * shared refreshLinkage goes through each invoice row and finds the expense rows tied to it. For
 * each of those expense rows it collects the invoices tied to it. It then sets the islinkagedetail
 * flag on those invoice rows to whether OffsetUtils judges the link to be one-to-one.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.afterProcessService;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.util.OffsetUtils;

public abstract class AfterProcessService {

    protected IFormView view;

    protected InvoiceContext context;

    public AfterProcessService(IFormView view, InvoiceContext context) {
        this.view = view;
        this.context = context;
    }

    public abstract void afterProcess();

    protected void refreshLinkage(IFormView view) {
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        //发票明细
        DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
        // Primary keys are collected up front, and the cast assumes each invoice row key is a
        // Long.
        List<Long> invoiceHeadIds = invoiceEntry.stream().map(e -> (Long)e.getPkValue()).collect(Collectors.toList());
        for(Long invoiceHeadId : invoiceHeadIds){
            Set<Long> expenseIds = InvoiceUtils.getExpenseEntryByInvoiceEntryId(dataEntity,invoiceHeadId);
            for (Long expenseId : expenseIds) {
                // The single expense id is wrapped in a set because getInvoiceIdsOfItems takes a
                // set of expense ids.
                Set<Long> ids = Arrays.stream(new Long[]{expenseId}).collect(Collectors.toSet());
                Set<Long> invoiceIds = InvoiceUtils.getInvoiceIdsOfItems(dataEntity, ids);
                boolean isOne2One = OffsetUtils.itemIsOne2One(view, view.getModel(), invoiceIds);
                // All invoice rows are scanned to map invoice ids back to row indexes, since
                // setValue needs an index. A row tied to several expense rows is written once per
                // expense row, and the value from the last one visited is what stays.
                for (int i = 0; i < invoiceEntry.size(); i++) {
                    Long invoiceObjID = (Long)invoiceEntry.get(i).getPkValue();
                    if (invoiceIds.contains(invoiceObjID)) {
                        view.getModel().setValue("islinkagedetail", Boolean.valueOf(isOne2One), i);
                    }
                }
            }
        }

    }
}
