/*
 * Runs the signing form plugin through Runner, using records written to a temp directory, with
 * contractId 7, a sign date, an end date and a save. On open the form fills party A, party B, the
 * contract id and the bill number from contract 7. On save it either returns ok with no
 * attachments and closes, or cancels the save when the end date is before the sign date.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The contract signing form, run as the runner's form does. */
class ContractSignEditTest {

    private static String sign(Path dir, String endDate) throws Exception {
        Path records = dir.resolve("records.json");
        // Han Mei has signcontract 0 and Example Ltd has 1; they come out as partaperson and
        // partbperson. The file is rewritten into the JUnit temp directory on every call.
        Files.writeString(records, """
            {"er_contractbill": [{"id": 7, "billno": "CT-7", "contractpartyentry": [
               {"partperson": "Han Mei", "signcontract": "0"}, {"partperson": "Example Ltd", "signcontract": "1"}]}]}
            """);
        // The sign date is fixed at 2024-03-01, so only endDate decides whether the date check
        // passes.
        return Runner.run("form", "--records", records.toString(), "--form", "er_contractsign", "--type", "form",
            "--plugin", ContractSignEdit.class.getName(), "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel",
            "--param", "contractId=7", "--value", "signdate=2024-03-01", "--value", "enddate=" + endDate, "--op", "save");
    }

    @Test
    void opensWithTheContractsPartiesAndReturnsOnSave(@TempDir Path dir) throws Exception {
        String out = sign(dir, "2025-02-28");
        assertTrue(out.contains("\"partaperson\":\"Han Mei\",\"partbperson\":\"Example Ltd\",\"contractid\":7,\"contractbillno\":\"CT-7\""), out);
        assertTrue(out.contains("visible {\"partotherperson\":false}"), out);
        assertTrue(out.contains("returned {\"ok\":\"true\",\"attachmentData\":[]}"), out);
        assertTrue(out.contains("\nclosed\n"), out);
    }

    @Test
    void endBeforeSignDateCancelsSave(@TempDir Path dir) throws Exception {
        // 2024-02-01 is before the 2024-03-01 sign date, so the tip shows, the save is cancelled
        // and the form stays open.
        String out = sign(dir, "2024-02-01");
        assertTrue(out.contains("tip 签约日期不能晚于截止日期。"), out);
        assertTrue(out.contains("operation save cancelled"), out);
        assertFalse(out.contains("closed"), out);
    }
}
