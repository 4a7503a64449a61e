/*
 * Tests the shared-service approval plug-in on submitted daily bill 7001 (status C), which already
 * has one expense row and invoice S0. The run ticks offset on S0, clicks import, and has the cloud
 * page return serial S1. The query endpoint then serves S1. The log must show the invoice toolbars
 * made visible, S1 added, the expense rows left as they were, and S0's offset amount set.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Invoices on the shared-service approval page: imported without new expense rows; offsetting takes the tax. */
class HandleInvoiceForSSCPluginV2Test {

    @Test
    void theApproverImportsAnInvoiceAndOffsetsAnother(@TempDir Path dir) throws Exception {
        String bill = file(dir, "bill.json", """
            {"er_dailyreimbursebill": [
               {"id": 7001, "billno": "DRB-001", "billstatus": "C", "applier": {"id": 1001}, "company": {"id": 100000},
                "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-05",
                "expenseentryentity": [{"id": 7011, "expenseitem": {"id": 70}, "expenseamount": 159.00}],
                "invoiceentry": [{"id": 7021, "serialno": "S0", "invoiceno": "0009", "totalamount": 53.00, "taxamount_invoice": 3.00,
                                  "offset_invoice": false, "offsetamount": 0}],
                "invoiceitementry": []}]}
            """);
        // Each key maps a request method and path to its reply: token T1, an empty attachment
        // list, and invoice S1 with a 106.00 total.
        String cloud = file(dir, "cloud.json", """
            {"POST /m4/oauth/token": {"body": {"errcode": "0000", "access_token": "T1"}},
             "POST /m4/bill/attachment": {"body": {"errcode": "0000", "data": []}},
             "POST /m4/invoice/query": {"body": {"errcode": "0000", "data": [
               {"serialNo": "S1", "invoiceType": "1", "invoiceCode": "044001", "invoiceNo": "0001", "invoiceDate": "2024-03-01",
                "totalAmount": 106.00, "taxAmount": 6.00, "items": [{"goodsName": "餐费", "taxRate": 0.06, "taxAmount": 6.00, "detailAmount": 100.00}]}]}}}
            """);
        String out = Runner.run("form", "--records", config(), "--records", bill, "--server", cloud,
            "--form", "er_dailyreimbursebill", "--pk", "7001", "--plugin", HandleInvoiceForSSCPluginV2.class.getName(),
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel",
            "--value", "offset_invoice@0=true", "--item", "tbmain:importinvoice", "--return", "{\"state\": \"0\", \"msg\": \"S1\"}");
        assertTrue(out.contains("visible true advcontoolbarap31,advcontoolbarap22"), out);
        assertTrue(out.contains("\"serialno\":\"S1\""), out);
        // Row 7011 stays at 159 and is the only row, so importing S1's 106 added no expense row.
        assertTrue(out.contains("\"expenseentryentity\":[{\"seq\":1,\"id\":7011,\"expenseitem\":{\"id\":70},\"expenseamount\":159}]"), out);
        // Offsetting takes the invoice's own tax: with taxamount_invoice at 3, offset_invoice true
        // gives offsetamount 3.
        assertTrue(out.contains("\"taxamount_invoice\":3,\"offset_invoice\":true,\"offsetamount\":3"), out);
    }
}
