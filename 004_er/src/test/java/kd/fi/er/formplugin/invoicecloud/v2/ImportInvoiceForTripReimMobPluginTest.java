/*
 * Tests the mobile trip reimbursement import from the trip page er_tripreim_trip_mb (6101). That
 * page is opened under parent bill 6001 with --parent. Clicking btn_add_invoice opens the
 * collecting page for the parent bill, and its --return hands back invoice S1 totalling 106.00.
 * The log must show a trip item row inside trip 6111 with item 71, the full amount and the invoice
 * number.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Trip reimbursement on mobile: on the trip page of the bill, collected invoices become trip items of the trip. */
class ImportInvoiceForTripReimMobPluginTest {

    @Test
    void collectedInvoicesBecomeTripItemsOfTheBillsTrip(@TempDir Path dir) throws Exception {
        // Both the bill and the trip page record carry one trip from 2024-03-01 to 2024-03-03.
        // _fields declares the nested trip item's expense item and currency as references.
        String records = file(dir, "bill.json", """
            {"er_stdconfig": [{"id": 48, "key": "invoicecloud.invoicecloudxh", "value": "true"}],
             "er_tripreimbursebill": [{"id": 6001, "billno": "TRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
               "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-05", "invoiceentry": [], "invoiceitementry": [],
               "tripentry": [{"id": 6011, "startdate": "2024-03-01", "enddate": "2024-03-03", "entryentity": []}]}],
             "er_tripreim_trip_mb": [{"id": 6101, "company": {"id": 100000}, "costcompany": {"id": 100000}, "currency": {"id": 1},
               "bizdate": "2024-03-05", "invoiceentry": [], "invoiceitementry": [],
               "tripentry": [{"id": 6111, "startdate": "2024-03-01", "enddate": "2024-03-03", "entryentity": []}]}],
             "_fields": {"er_tripreim_trip_mb": {"tripentry.entryentity.expenseitem": "ref:er_tripexpenseitem",
               "tripentry.entryentity.entrycurrency": "ref:bd_currency"}}}
            """);
        String card = "kd.bos.form.cardentry.CardEntry";
        // --parent links the trip page to bill 6001, and the collecting page's bill details are
        // read from that link.
        String out = Runner.run("form", "--records", config(), "--records", records, "--parent", "er_tripreimbursebill=6001",
            "--form", "er_tripreim_trip_mb", "--type", "mobile", "--pk", "6101", "--plugin", ImportInvoiceForTripReimMobPlugin.class.getName(),
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--control", "vectorap111=kd.bos.form.control.Vector",
            "--control", "tripentry=" + card, "--control", "entryentity=" + card, "--control", "invoiceentry=" + card,
            "--click", "btn_add_invoice",
            "--return", "{\"invoiceData\": [{\"serialNo\": \"S1\", \"invoiceType\": \"1\", \"invoiceCode\": \"044001\", \"invoiceNo\": \"0001\","
                + " \"invoiceDate\": \"2024-03-01\", \"totalAmount\": 106.00, \"taxAmount\": 6.00,"
                + " \"items\": [{\"goodsName\": \"餐费\", \"taxRate\": 0.06, \"taxAmount\": 6.00, \"detailAmount\": 100.00}]}], \"attachData\": []}");
        // the collecting page is opened for the bill the trip page belongs to
        assertTrue(out.contains("formId=rim_mobile_index"), out);
        // The type and entity are the parent bill's, not the trip page's.
        assertTrue(out.contains("billType=er_tripreimbursebill, entityId=er_tripreimbursebill"), out);
        assertTrue(out.contains("billId=6001, billNo=TRB-001"), out);
        // The new trip item is the first row inside the trip page's own trip 6111.
        assertTrue(out.contains("\"tripentry\":[{\"seq\":1,\"id\":6111,\"startdate\":\"2024-03-01\",\"enddate\":\"2024-03-03\",\"entryentity\":[{\"seq\":1,"), out);
        assertTrue(out.contains("\"expenseitem\":{\"id\":71},"), out);
        // orientryamount is the invoice's full 106, tax included.
        assertTrue(out.contains("\"orientryamount\":106,"), out);
        assertTrue(out.contains("\"invoiceno_entry\":\"0001\""), out);
    }
}
