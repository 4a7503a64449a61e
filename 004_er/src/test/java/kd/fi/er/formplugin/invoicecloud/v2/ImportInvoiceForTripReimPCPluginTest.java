/*
 * Tests the web trip reimbursement import on bill 6001 through importInvoices, which sets the trip
 * entries and appends steps. Two picked invoices must become one trip item row under the single
 * trip. A bill with no trip must get only a tip.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.cloud;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Trip reimbursement on the web: imported invoices become trip item rows under the bill's trip. */
class ImportInvoiceForTripReimPCPluginTest {

    /**
     * %s is the tripentry JSON array, and "[]" gives a bill with no trip.
     */
    private static final String BILL = """
        {"er_tripreimbursebill": [
           {"id": 6001, "billno": "TRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
            "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-05", "automapinvoice": true, "iscurrency": false,
            "tripentry": %s, "invoiceentry": [], "invoiceitementry": []}]}
        """;

    private static String importInvoices(Path dir, String trips, String... steps) throws Exception {
        String[] run = {"form", "--records", config(), "--records", file(dir, "bill.json", String.format(BILL, trips)),
            "--server", cloud(), "--form", "er_tripreimbursebill", "--pk", "6001",
            "--plugin", ImportInvoiceForTripReimPCPlugin.class.getName(),
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--item", "tbmain:selectinvoice"};
        // Steps come after the toolbar click, so a --return answers the page that click opens.
        String[] all = java.util.Arrays.copyOf(run, run.length + steps.length);
        System.arraycopy(steps, 0, all, run.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void invoicesBecomeOneTripItemOfTheMappedTripExpense(@TempDir Path dir) throws Exception {
        String out = importInvoices(dir, "[{\"startdate\": \"2024-03-01\", \"enddate\": \"2024-03-03\", \"entryentity\": []}]",
            "--return", "{\"state\": \"0\", \"msg\": \"S1,S2\"}");
        // bxd_key names the bill as entity name plus id, er_tripreimbursebill_6001.
        assertTrue(out.contains("\"bxd_key\":\"er_tripreimbursebill_6001\""), out);
        assertTrue(out.contains("\"entryentity\":[{\"seq\":1,"), out);
        assertTrue(out.contains("\"expenseitem\":{\"id\":71},"), out);
        // 159 is S1's 106 plus S2's 53 on one trip item.
        assertTrue(out.contains("\"orientryamount\":159,"), out);
        assertTrue(out.contains("\"serialno\":\"S1\"") && out.contains("\"serialno\":\"S2\""), out);
    }

    @Test
    void withoutATripNoInvoiceCanBeImported(@TempDir Path dir) throws Exception {
        // With no steps there is no page return, since no page should open.
        String out = importInvoices(dir, "[]");
        assertTrue(out.contains("tip 请先添加行程，再导入发票。"), out);
        assertFalse(out.contains("showForm"), out);
    }
}
