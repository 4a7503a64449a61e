/*
 * Runs ErMQLogCheckTask through Runner.run in task mode on er_mqlog rows written for each test.
 * Each row holds a topic in messagecontent and its body in messagecontent_tag. The tests check
 * which rows are published and which are deleted, and whether the schedule row's status is
 * switched off.
 */
package kd.fi.er.business.log.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The schedule task that resends the messages kept after a failed publish, run as the runner's task does. */
class ErMQLogCheckTaskTest {

    @Test
    void resendsEveryKeptMessageThenDropsThemAndSwitchesItselfOff(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // The doubled backslashes become single ones in the text block, so the file holds valid
        // JSON escapes for the nested body string.
        Files.writeString(records, """
            {"sch_schedule": [{"id": "39KWYXYK68M=", "status": "1"}],
             "er_mqlog": [
               {"id": 1, "messagecontent": "fi.er.ext.tripReqBill.submit", "messagecontent_tag": "{\\"billId\\":5001}", "createtime": "2020-01-01"},
               {"id": 2, "messagecontent": "fi.er.ext.dailyReimburseBill.approval", "messagecontent_tag": "{\\"billId\\":7001}", "createtime": "2999-01-01"}]}
            """);
        // Both rows, old and recent, are published with their body as a quoted string and then
        // deleted. With none left, the schedule's status goes from 1 to 0.
        String out = Runner.run("task", "--records", records.toString(), "--plugin", ErMQLogCheckTask.class.getName());
        assertTrue(out.contains("published fi.er.ext.tripReqBill.submit \"{\\\"billId\\\":5001}\""), out);
        assertTrue(out.contains("published fi.er.ext.dailyReimburseBill.approval \"{\\\"billId\\\":7001}\""), out);
        assertTrue(out.contains("deleted er_mqlog 1") && out.contains("deleted er_mqlog 2"), out);
        assertTrue(out.contains("changed sch_schedule 39KWYXYK68M= {\"status\":\"0\"}"), out);
    }

    @Test
    void whileTheServerIsDownOnlyExpiredMessagesAreDropped(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"sch_schedule": [{"id": "39KWYXYK68M=", "status": "1"}],
             "er_mqlog": [
               {"id": 1, "messagecontent": "fi.er.ext.tripReqBill.submit", "messagecontent_tag": "{}", "createtime": "2020-01-01"},
               {"id": 2, "messagecontent": "fi.er.ext.tripReqBill.submit", "messagecontent_tag": "{}", "createtime": "2999-01-01"}]}
            """);
        // With the queue marked down by this setting, nothing is published. The old row is still
        // dropped, the recent row is kept, and the schedule row is not touched.
        String out = Runner.run("task", "--records", records.toString(), "--set", "standin.mq.down=*",
            "--plugin", ErMQLogCheckTask.class.getName());
        assertTrue(out.contains("deleted er_mqlog 1"), out);
        assertFalse(out.contains("deleted er_mqlog 2") || out.contains("published ") || out.contains("sch_schedule"), out);
    }
}
