/*
 * Runs TInvoiceAttachUpgradeTask through Runner.run in task mode with records.json and the replies
 * in server.json. It checks which attachment rows are added and which bills are marked as
 * upgraded. The run helper puts extra options after the fixed ones, so a test can add a records
 * file that turns the new invoice cloud on.
 */
package kd.fi.er.business.invoicecloud.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/**
 * The schedule task that moves old bills' invoice attachments, run as the runner's task does; the
 * invoice cloud is the stand-in server (server.json: the first bill has one attachment, the next none).
 */
class TInvoiceAttachUpgradeTaskTest {

    private static String run(String... more) throws Exception {
        String records = Path.of(TInvoiceAttachUpgradeTaskTest.class.getResource("records.json").toURI()).toString();
        String server = Path.of(TInvoiceAttachUpgradeTaskTest.class.getResource("server.json").toURI()).toString();
        String[] head = {"task", "--records", records, "--server", server, "--plugin", TInvoiceAttachUpgradeTask.class.getName()};
        String[] all = new String[head.length + more.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(more, 0, all, head.length, more.length);
        return Runner.run(all);
    }

    @Test
    void attachmentsOfPendingBillsAreCopiedAndThoseBillsMarked() throws Exception {
        // Bill 7001 gets one attachment row with its number and url and is marked fisupgrade 1.
        String out = run();
        assertTrue(out.contains("added t_er_invoiceattachinfo {\"fid\":7001,") && out.contains("\"fattachno\":\"A-1\"")
            && out.contains("\"fattachurl\":\"http://files.example/A-1.pdf\""), out);
        assertTrue(out.contains("changed t_er_invattachhb 7001 {\"fisupgrade\":\"1\""), out);
        // Bill 7002 is queried under its bxd_key but has no attachment, so it stays unmarked; 7003
        // is never queried.
        assertFalse(out.contains("changed t_er_invattachhb 7002") || out.contains("changed t_er_invattachhb 7003"), out);
        assertTrue(out.contains("\"bxd_key\":\"er_dailyreimbursebill_7002\"") && !out.contains("er_dailyreimbursebill_7003"), out);
    }

    @Test
    void nothingMovesWhileTheNewInvoiceCloudIsOn(@TempDir Path dir) throws Exception {
        Path on = dir.resolve("on.json");
        // With invoicecloud.invoicecloudxh true, the task sends no request and touches no
        // t_er_invattachhb row.
        Files.writeString(on, "{\"er_stdconfig\": [{\"id\": 43, \"key\": \"invoicecloud.invoicecloudxh\", \"value\": \"true\"}]}");
        String out = run("--records", on.toString());
        assertFalse(out.contains("server got:") || out.contains("t_er_invattachhb"), out);
    }
}
