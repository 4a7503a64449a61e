/*
 * Guards the expense and invoice toolbar actions and row deletions on reimbursement bills.
 * registerListener attaches listeners only to the toolbars and buttons present on the form.
 * beforeItemClick, beforeClick and beforeDeleteRow each ask MergeExpenseUtil whether the action is
 * allowed, and cancel the event when it is not. The expense entry checked is "entryentity" on trip
 * reimbursement bills and "expenseentryentity" on every other bill.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.MergeExpenseUtil;

public class InvoiceCommonBillPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        // Each control is looked up first, so the plugin also works on layouts that lack some of
        // these toolbars or the import button.
        if (this.getView().getControl("trip2advtoolbar") != null) {
            addItemClickListeners("trip2advtoolbar");
        }

        if (this.getView().getControl("advcontoolbarap3")!=null) {
            addItemClickListeners("advcontoolbarap3");
        }

        if (this.getView().getControl("importinvoiceallforone") != null) {
            addClickListeners("importinvoiceallforone");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String entryKey = getEntryKey();
        // Both import items share one permission check. Item keys other than the listed ones pass
        // through without being cancelled.
        switch (itemKey) {
            case "expenseimportinvoice":
            case "redexpenseimportinvoice":
                boolean canImportInvoice = MergeExpenseUtil.canImportInvoice(this.getView(), entryKey);
                evt.setCancel(!canImportInvoice);
                break;
            case "split":
                boolean canSplit = MergeExpenseUtil.canSplit(this.getView(), entryKey);
                evt.setCancel(!canSplit);
                break;
            case "merge":
                boolean canMerge = MergeExpenseUtil.canMerge(this.getView(), entryKey);
                evt.setCancel(!canMerge);
                break;
            default:
                break;
        }
    }

    public void beforeClick(BeforeClickEvent evt) {
        // The key comes from the clicked control itself. Only the "importinvoiceallforone" button
        // is vetted here.
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();

        String entryKey = getEntryKey();
        switch (itemKey) {
            case "importinvoiceallforone":
                boolean canImportInvoice = MergeExpenseUtil.canImportInvoice(this.getView(), entryKey);
                evt.setCancel(!canImportInvoice);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        String entryKey = this.getEntryKey();
        int rowIndex[] = e.getRowIndexs();
        // Deletions from the expense entry are checked against the selected row indexes. Rows of
        // any entry other than the expense entry and "invoiceentry" are never blocked here.
        if (entryName.equals(entryKey)) {

            boolean canDelete = MergeExpenseUtil.canDeleteExpense(this.getView(), entryKey, rowIndex);
            e.setCancel(!canDelete);

        } else if (entryName.equals("invoiceentry")) {
            boolean canDeleteInvoice = MergeExpenseUtil.canDeleteInvoice(this.getView(), entryKey, rowIndex);
            // The invoice deletion decision is also stored in ThreadCache under
            // "canDeleteInvoice", so other code handling the same request can read it after this
            // handler.
            ThreadCache.put("canDeleteInvoice", canDeleteInvoice);
            e.setCancel(!canDeleteInvoice);
        }
    }

    private String getEntryKey() {
        // Trip reimbursement bills keep expense rows in "entryentity"; every other bill type uses
        // "expenseentryentity".
        if (isTripReimburseBill()) {
            return "entryentity";
        } else {
            return "expenseentryentity";
        }
    }

    private boolean isTripReimburseBill() {
        return ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId());
    }

}
