/*
 * Tests the mobile daily reimbursement import on saved bill 7001, which has empty entries.
 * Clicking btn_add_invoice opens the collecting page, and its --return hands back invoice S1
 * totalling 106.00. The log must then show an expense row, the amount to pay and the invoice count
 * label.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Daily reimbursement on mobile: the collecting page hands back the invoices; rows, totals and the amount to pay follow. */
class ImportInvoiceForDailyReimMobPluginTest {

    @Test
    void invoicesFromTheCollectingPageFillTheBill(@TempDir Path dir) throws Exception {
        // automapinvoice is true and every entry starts empty, so every row checked afterwards was
        // created by the import.
        String bill = file(dir, "bill.json", """
            {"er_stdconfig": [{"id": 48, "key": "invoicecloud.invoicecloudxh", "value": "true"}],
             "er_dailyreimbursebill": [
               {"id": 7001, "billno": "DRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
                "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-05", "automapinvoice": true,
                "deductibletaxshowtype": 1, "writeofftype": "0",
                "expenseentryentity": [], "invoiceentry": [], "invoiceitementry": [], "accountentry": [], "writeoffmoney": [], "writeoffapply": []}]}
            """);
        // The entry controls are registered as card entries, the control type the mobile form uses
        // for them.
        String card = "kd.bos.form.cardentry.CardEntry";
        String out = Runner.run("form", "--records", config(), "--records", bill, "--form", "er_dailyreimbursebill", "--type", "mobile",
            "--pk", "7001", "--plugin", ImportInvoiceForDailyReimMobPlugin.class.getName(),
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--control", "vectorap111=kd.bos.form.control.Vector",
            "--control", "expenseentryentity=" + card, "--control", "invoiceentry=" + card, "--control", "accountentry=" + card,
            "--control", "writeoffmoney=" + card, "--control", "writeoffapply=" + card,
            "--click", "btn_add_invoice",
            "--return", "{\"invoiceData\": [{\"serialNo\": \"S1\", \"invoiceType\": \"1\", \"invoiceCode\": \"044001\", \"invoiceNo\": \"0001\","
                + " \"invoiceDate\": \"2024-03-01\", \"totalAmount\": 106.00, \"taxAmount\": 6.00,"
                + " \"items\": [{\"goodsName\": \"餐费\", \"taxRate\": 0.06, \"taxAmount\": 6.00, \"detailAmount\": 100.00}]}], \"attachData\": []}");
        // The collecting page receives the bill's id and number so it can tie the invoices to this
        // bill.
        assertTrue(out.contains("showForm FormShowParameter{formId=rim_mobile_index"), out);
        assertTrue(out.contains("billId=7001, billNo=DRB-001"), out);
        assertTrue(out.contains("\"expenseitem\":{\"id\":70},"), out);
        assertTrue(out.contains("\"expenseamount\":106,"), out);
        // With no write-off rows, the amount to pay equals the 106 expense.
        assertTrue(out.contains("\"payamount\":106,"), out);
        assertTrue(out.contains("control lbl_invoicecount text=1"), out);
    }
}
