/*
 * Tests that the one-click upload fetches each invoice image of the checking bill linked to the
 * selected settlement row. The images are added to the pay bill's attachments, and the attachment
 * count is set to the number uploaded. The image downloads are answered by a canned server file.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.base.JobRun;

/** The checking pay bill's invoice images: uploaded to the bill's attachments and counted. */
class CheckingPayBillInvoiceEntryEditPluginTest {

    @Test
    void uploadedImagesAreCounted(@TempDir Path dir) throws Exception {
        // Both image paths are answered with status 200 and a small body, so both downloads
        // succeed.
        Path server = Files.writeString(dir.resolve("server.json"), """
            {"GET /img/42.pdf": {"status": 200, "body": "PDF42"}, "GET /img/43.pdf": {"status": 200, "body": "PDF43"}}
            """);
        // Pay-bill row 11 names checking bill CK-41 by its checkingbillno, and CK-41's two invoice
        // rows carry the download URLs; row 0 is selected before the upload item is clicked.
        String out = JobRun.form("""
            {"er_checkingbill": [{"id": 41, "billnum": "CK-41", "invoiceentry": [
               {"id": 42, "downloadurl": "${server}/img/42.pdf", "flightitineraryandtrain": "0"},
               {"id": 43, "downloadurl": "${server}/img/43.pdf", "flightitineraryandtrain": "0"}]}],
             "er_checkingpaybill": [{"id": 1, "billno": "CP-1", "annexnum": 0,
               "entryentity": [{"id": 11, "travelbill": false, "checkingbillno": "CK-41"}]}]}
            """, "--server", server.toString(), "--form", "er_checkingpaybill", "--pk", "1",
            "--plugin", CheckingPayBillInvoiceEntryEditPlugin.class.getName(), "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel",
            "--select", "entryentity:0", "--item", "advcontoolbarap:uploadinvoiceattachment");
        assertTrue(out.contains("success 一键上传发票影像附件成功。"), out);
        // annexnum starts at 0 and ends at 2, one for each uploaded image.
        assertTrue(out.contains("\"annexnum\":2,"), out);
    }
}
