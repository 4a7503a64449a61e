/*
 * Opens a reimbursement bill with a one-invoice-a-row import plugin, clicks the import item, and
 * feeds the picker's reply back to check the rows built. The daily case expects one expense row
 * per invoice, each with that invoice's own amount. The trip case expects a tip and no picker when
 * the bill has no trip rows.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.cloud;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** One invoice a row: each imported invoice gets its own expense row, whatever the merge rule says. */
class ImportInvoiceForDailyReimPCOne4OneTest {

    /**
     * Each case passes its own entity, bill records and plugin. The pk is always 7001, the canned
     * cloud() server answers invoice requests, and the import item is clicked before any extra
     * steps.
     */
    private static String run(Path dir, String entity, String records, String plugin, String... steps) throws Exception {
        String[] run = {"form", "--records", config(), "--records", file(dir, "bill.json", records), "--server", cloud(),
            "--form", entity, "--pk", "7001", "--plugin", plugin,
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--item", "tbmain:importinvoiceonebyone"};
        String[] all = java.util.Arrays.copyOf(run, run.length + steps.length);
        System.arraycopy(steps, 0, all, run.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void eachInvoiceGetsItsOwnExpenseRow(@TempDir Path dir) throws Exception {
        // --return gives the reply the picker page hands back: state 0 with serial numbers S1 and
        // S2.
        String out = run(dir, "er_dailyreimbursebill", """
            {"er_dailyreimbursebill": [
               {"id": 7001, "billno": "DRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
                "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-05", "automapinvoice": true,
                "expenseentryentity": [], "invoiceentry": [], "invoiceitementry": []}]}
            """, ImportInvoiceForDailyReimPCOne4One.class.getName(), "--return", "{\"state\": \"0\", \"msg\": \"S1,S2\"}");
        assertTrue(out.contains("\"invoiceno_entry\":\"0001\",") && out.contains("\"invoiceno_entry\":\"0002\","), out);
        // Each row keeps its own invoice's amount, 106 and 53. Their sum, 159, must not appear, so
        // no merge took place.
        assertTrue(out.contains("\"expenseamount\":106,") && out.contains("\"expenseamount\":53,"), out);
        assertFalse(out.contains("\"expenseamount\":159,"), out);
    }

    @Test
    void aTripBillWithoutTripsImportsNothing(@TempDir Path dir) throws Exception {
        // The trip bill has an empty tripentry and no --return, since the picker is not expected
        // to open.
        String out = run(dir, "er_tripreimbursebill", """
            {"er_tripreimbursebill": [{"id": 7001, "billno": "TRB-001", "billstatus": "A", "company": {"id": 100000},
               "costcompany": {"id": 100000}, "currency": {"id": 1}, "tripentry": [], "invoiceentry": []}]}
            """, ImportInvoiceForTripReimPCOne4One.class.getName());
        assertTrue(out.contains("tip 请先添加行程，再同发票合并导入。"), out);
        assertFalse(out.contains("showForm"), out);
    }
}
