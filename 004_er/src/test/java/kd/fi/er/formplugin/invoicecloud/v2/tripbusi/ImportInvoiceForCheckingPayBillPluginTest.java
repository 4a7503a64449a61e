/*
 * Runs the checking pay bill with ImportInvoiceForCheckingPayBillPlugin. Invoices are imported
 * unchanged through the select item, then a settlement row and invoices are picked and the map
 * item relates them. The checks cover linking several invoices to one row, moving an already
 * linked invoice to another row, and refusing to relate when the bill has no invoices.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.cloud;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Checking pay bill: invoices are imported as they are, then related by hand to the settlement rows picked. */
class ImportInvoiceForCheckingPayBillPluginTest {

    /**
     * Builds the bill with one settlement row and no invoices or links, then runs it with the
     * given steps after the fixed setup. The canned cloud() server answers import requests.
     */
    private static String run(Path dir, String... steps) throws Exception {
        String bill = file(dir, "bill.json", """
            {"er_checkingpaybill": [{"id": 9501, "billno": "CPB-001", "billstatus": "A", "company": {"id": 100000},
               "appliercompany": {"id": 100000}, "currency": {"id": 1}, "server": "XIECHENG", "operationtype": "2",
               "entryentity": [{"id": 9511, "checkingbillnum": "ORD-1", "travelbill": false, "orientryamount": 159.00}],
               "invoiceentry": [], "invoiceitementry": [], "invoiceandexpense": []}]}
            """);
        String[] run = {"form", "--records", config(), "--records", bill, "--server", cloud(), "--form", "er_checkingpaybill",
            "--pk", "9501", "--plugin", ImportInvoiceForCheckingPayBillPlugin.class.getName(),
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel"};
        String[] all = java.util.Arrays.copyOf(run, run.length + steps.length);
        System.arraycopy(steps, 0, all, run.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void importedInvoicesAreRelatedToTheChosenSettlementRow(@TempDir Path dir) throws Exception {
        // S1 and S2 are imported first, then settlement row 0 and both new invoice rows are
        // selected and mapinvoice is clicked. The import must come first because there is nothing
        // to select before it.
        String out = run(dir, "--item", "tbmain:selectinvoice", "--return", "{\"state\": \"0\", \"msg\": \"S1,S2\"}",
            "--select", "entryentity:0", "--select", "invoiceentry:0,1", "--item", "advcontoolbarap22:mapinvoice");
        assertTrue(out.contains("\"serialno\":\"S1\"") && out.contains("\"serialno\":\"S2\""), out);
        assertTrue(out.contains("success 关联成功。"), out);
        // Invoice ids are made during the import, so they are matched by digits, and (?s) lets .*
        // cross the log's line breaks. Both links point at row 9511.
        assertTrue(out.matches("(?s).*\"invoiceandexpense\":\\[\\{\"seq\":1,\"expenseentryid\":9511,\"invoiceentryid\":\\d+\\},"
            + "\\{\"seq\":2,\"expenseentryid\":9511,\"invoiceentryid\":\\d+\\}\\].*"), out);
    }

    @Test
    void anInvoiceRelatedAgainLeavesItsOldRow(@TempDir Path dir) throws Exception {
        // Invoice 9521 is already linked to row 9511 through link 9531. No server is passed
        // because nothing is imported.
        String bill = file(dir, "bill.json", """
            {"er_checkingpaybill": [{"id": 9501, "billno": "CPB-001", "billstatus": "A", "company": {"id": 100000},
               "appliercompany": {"id": 100000}, "currency": {"id": 1}, "server": "XIECHENG", "operationtype": "2",
               "entryentity": [{"id": 9511, "checkingbillnum": "ORD-1", "travelbill": false, "orientryamount": 106.00},
                               {"id": 9512, "checkingbillnum": "ORD-2", "travelbill": false, "orientryamount": 106.00}],
               "invoiceentry": [{"id": 9521, "serialno": "S1", "invoiceno": "0001", "totalamount": 106.00}], "invoiceitementry": [],
               "invoiceandexpense": [{"id": 9531, "expenseentryid": 9511, "invoiceentryid": 9521}]}]}
            """);
        String out = Runner.run("form", "--records", config(), "--records", bill, "--form", "er_checkingpaybill", "--pk", "9501",
            "--plugin", ImportInvoiceForCheckingPayBillPlugin.class.getName(),
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel",
            "--select", "entryentity:1", "--select", "invoiceentry:0", "--item", "advcontoolbarap22:mapinvoice");
        // Relating the invoice to row 9512 leaves only the new link, so the old one to 9511 is
        // gone.
        assertTrue(out.contains("\"invoiceandexpense\":[{\"seq\":1,\"expenseentryid\":9512,\"invoiceentryid\":9521}]"), out);
    }

    @Test
    void relatingBeforeAnyInvoiceIsRefused(@TempDir Path dir) throws Exception {
        // There is no import step, so the invoice entry is empty when the map item is clicked.
        String out = run(dir, "--select", "entryentity:0", "--item", "advcontoolbarap22:mapinvoice");
        assertTrue(out.contains("tip 请先导入发票信息。"), out);
        assertFalse(out.contains("关联成功"), out);
    }
}
