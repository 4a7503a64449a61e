/*
 * Same supplementary-invoice flow, but after loading it refreshes the invoice label and redraws
 * the invoice entry grid.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

public class ImportInvoiceForSupplementReimMobPlugin extends ImportInvoiceForSupplementMobPlugin {

    @Override
    protected void loadAfterProcessUpdateView() {
        this.updateInvoiceLabel();
        this.getView().updateView("invoiceentry");
    }

}
