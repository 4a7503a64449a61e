/*
 * Drives public reimbursement bill 8001 through Runner's form command, on the web with
 * ImportInvoiceForPubReimPCPlugin and on mobile with ImportInvoiceForPubReimMobPlugin. Each test
 * checks the invoice and expense rows built from invoice cloud data. Shared configuration, the
 * cloud's answers and the file helper come from InvoiceCloudRecords, and each test adds its bill
 * as another records file. The controls the plugins use are given their classes through --control.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.cloud;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Public reimbursement on the web and on mobile: the invoices picked in the invoice cloud become its invoice and expense rows. */
class ImportInvoiceForPubReimPCPluginTest {

    @Test
    void pickedInvoicesFillThePublicReimbursement(@TempDir Path dir) throws Exception {
        // The bill starts with empty expense, invoice and invoice-item entries, and automapinvoice
        // is on.
        String bill = file(dir, "bill.json", """
            {"er_publicreimbursebill": [
               {"id": 8001, "billno": "PRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
                "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-05", "automapinvoice": true, "isredoffset": false,
                "expenseentryentity": [], "invoiceentry": [], "invoiceitementry": []}]}
            """);
        // Clicks selectinvoice on tbmain and returns state 0 with S1 and S2 as the picked serial
        // numbers.
        String out = Runner.run("form", "--records", config(), "--records", bill, "--server", cloud(),
            "--form", "er_publicreimbursebill", "--pk", "8001", "--plugin", ImportInvoiceForPubReimPCPlugin.class.getName(),
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel",
            "--item", "tbmain:selectinvoice", "--return", "{\"state\": \"0\", \"msg\": \"S1,S2\"}");
        // The bill key given to the cloud joins the entity name and pk with an underscore.
        assertTrue(out.contains("\"bxd_key\":\"er_publicreimbursebill_8001\""), out);
        // The picked invoices map to expense item 70, and an expense amount of 159 appears. Both
        // serial numbers land in the bill.
        assertTrue(out.contains("\"expenseitem\":{\"id\":70},"), out);
        assertTrue(out.contains("\"expenseamount\":159,"), out);
        assertTrue(out.contains("\"serialno\":\"S1\"") && out.contains("\"serialno\":\"S2\""), out);
    }

    @Test
    void onMobileTheCollectedInvoiceFillsTheBillAndItsTotals(@TempDir Path dir) throws Exception {
        // er_stdconfig entry 48 sets invoicecloud.invoicecloudxh to true, and
        // deductibletaxshowtype is declared an int field. The bill also carries the empty entries
        // the mobile plugin reads.
        String bill = file(dir, "bill.json", """
            {"er_stdconfig": [{"id": 48, "key": "invoicecloud.invoicecloudxh", "value": "true"}],
             "_fields": {"er_publicreimbursebill": {"deductibletaxshowtype": "int"}},
             "er_publicreimbursebill": [
               {"id": 8001, "billno": "PRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
                "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-05", "automapinvoice": true,
                "isredoffset": false, "frameworkcontract": false, "deductibletaxshowtype": 1, "writeofftype": "0",
                "expenseentryentity": [], "invoiceentry": [], "invoiceitementry": [], "accountentry": [], "writeoffmoney": [],
                "writeoffapply": [], "contractentry": []}]}
            """);
        // Clicking btn_add_invoice returns one collected invoice S1 of 106.00 with 6.00 tax,
        // holding a single item of 100.00 at rate 0.06 and no attachments.
        String out = Runner.run("form", "--records", config(), "--records", bill, "--form", "er_publicreimbursebill", "--type", "mobile",
            "--pk", "8001", "--plugin", ImportInvoiceForPubReimMobPlugin.class.getName(),
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--control", "vectorap111=kd.bos.form.control.Vector",
            "--click", "btn_add_invoice",
            "--return", "{\"invoiceData\": [{\"serialNo\": \"S1\", \"invoiceType\": \"1\", \"invoiceCode\": \"044001\","
                + " \"invoiceNo\": \"0001\", \"invoiceDate\": \"2024-03-01\", \"totalAmount\": 106.00, \"taxAmount\": 6.00,"
                + " \"items\": [{\"goodsName\": \"餐费\", \"taxRate\": 0.06, \"taxAmount\": 6.00, \"detailAmount\": 100.00}]}], \"attachData\": []}");
        // The call to the cloud names the bill type. The invoice maps to expense item 70, with its
        // total of 106 as the expense amount.
        assertTrue(out.contains("billType=er_publicreimbursebill"), out);
        assertTrue(out.contains("\"expenseitem\":{\"id\":70},") && out.contains("\"expenseamount\":106,"), out);
        // The count label shows 1 invoice, and the total label shows 106.00 with two decimals.
        assertTrue(out.contains("control lbl_invoicecount text=1\n  control lbl_totalamount text=106.00"), out);
    }

    @Test
    void anInvoiceWhoseWholeTaxIsDeductibleTransfersNothingOut(@TempDir Path dir) throws Exception {
        // Invoice type number 1 is enabled with isoffset true.
        String rules = file(dir, "rules.json", """
            {"er_invoicetype": [{"id": 53, "number": "1", "name": "E-invoice", "enable": "1", "isoffset": true}]}
            """);
        String bill = file(dir, "bill.json", """
            {"er_publicreimbursebill": [
               {"id": 8001, "billno": "PRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
                "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-05", "automapinvoice": true, "isredoffset": false,
                "expenseentryentity": [], "invoiceentry": [], "invoiceitementry": []}]}
            """);
        // Copies the shared cloud answer and adds a tax rate of 0.06 next to the invoice's 6.00
        // tax amount.
        String cloud = file(dir, "cloud.json", Files.readString(Path.of(cloud()))
            .replace("\"taxAmount\": 6.00, \"items\"", "\"taxAmount\": 6.00, \"taxRate\": 0.06, \"items\""));
        String out = Runner.run("form", "--records", config(), "--records", rules, "--records", bill, "--server", cloud,
            "--form", "er_publicreimbursebill", "--pk", "8001", "--plugin", ImportInvoiceForPubReimPCPlugin.class.getName(),
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel",
            "--item", "tbmain:selectinvoice", "--return", "{\"state\": \"0\", \"msg\": \"S1\"}");
        // All 6 of tax is offset (offset_invoice true, offsetamount 6), so inoutamount is 6 − 6 =
        // 0.
        assertTrue(out.contains("\"taxamount_invoice\":6,\"offset_invoice\":true,\"offsetamount\":6,\"inoutamount\":0,"), out);
    }
}
