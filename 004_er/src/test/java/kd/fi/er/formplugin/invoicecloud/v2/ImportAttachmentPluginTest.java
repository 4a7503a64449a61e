/*
 * Tests the attachment plug-in on saved daily bill 7001 through the helper run. The helper fixes
 * the records, the cloud replies and the attachment panel, then appends each test's own steps. One
 * test picks attachments on the cloud's page and expects them listed on the bill. The other
 * switches the cost company to branch 100001, which the invoice cloud does not cover.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Attaching: after the invoice cloud's page, the bill's attachments kept there are listed on the bill. */
class ImportAttachmentPluginTest {

    /**
     * Builds a fresh argument array per call. The steps come after the fixed arguments, so each
     * --value or --item acts on the already-loaded bill.
     */
    private static String run(Path dir, String... steps) throws Exception {
        String bill = file(dir, "bill.json", """
            {"er_dailyreimbursebill": [{"id": 7001, "billno": "DRB-001", "billstatus": "A", "applier": {"id": 1001},
               "company": {"id": 100000}, "costcompany": {"id": 100000}, "isenableinvoice": true, "invoiceattachinfo": []}],
             "bos_org": [{"id": 100001, "number": "2000", "name": "Branch without invoice cloud", "iscompany": true}]}
            """);
        // The attachment query answers with one attachment, A1, a PDF hotel folio of attachment
        // type 4.
        String cloud = file(dir, "cloud.json", """
            {"POST /m4/oauth/token": {"body": {"errcode": "0000", "access_token": "T1"}},
             "POST /m4/bill/attachment": {"body": {"errcode": "0000", "data": [
               {"serialNo": "A1", "attachmentName": "Hotel folio", "originalFileName": "folio.pdf", "attachmentType": "4",
                "gatherTime": "2024-03-03", "localUrl": "https://files.invoicecloud.example/a1.pdf"}]}}}
            """);
        String[] run = {"form", "--records", config(), "--records", bill, "--server", cloud, "--form", "er_dailyreimbursebill",
            "--pk", "7001", "--plugin", ImportAttachmentPlugin.class.getName(), "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel"};
        String[] all = java.util.Arrays.copyOf(run, run.length + steps.length);
        System.arraycopy(steps, 0, all, run.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void theBillsAttachmentsInTheInvoiceCloudAreListed(@TempDir Path dir) throws Exception {
        String out = run(dir, "--item", "tbmain:selectinvoice", "--return", "{\"state\": \"0\", \"msg\": \"\"}");
        assertTrue(out.contains("\"optMode\":\"1\""), out);
        // The request names the bill as entity name plus id, er_dailyreimbursebill_7001, and sends
        // eid 1001, the bill's applier.
        assertTrue(out.contains("POST /m4/bill/attachment?access_token=T1 {\"eid\":1001,\"expenseId\":\"er_dailyreimbursebill_7001\"}"), out);
        // Cloud fields map to bill fields: serialNo to attachno, attachmentName to attachname,
        // originalFileName to originalname.
        assertTrue(out.contains("\"invoiceattachinfo\":[{\"seq\":1,\"attachno\":\"A1\",\"attachname\":\"Hotel folio\",\"originalname\":\"folio.pdf\","), out);
    }

    @Test
    void aCostCompanyWithoutInvoiceCloudHidesTheButtons(@TempDir Path dir) throws Exception {
        String out = run(dir, "--value", "costcompany=100001");
        assertTrue(out.contains("visible false selectinvoice,viewinvoice,deleteattach,viewattach"), out);
        assertTrue(out.contains("\"isenableinvoice\":false"), out);
        // A server got line would mark a request reaching the cloud, so its absence shows the
        // branch made none.
        assertFalse(out.contains("server got"), out);
    }
}
