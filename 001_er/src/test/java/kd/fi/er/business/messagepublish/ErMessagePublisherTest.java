/*
 * Calls ErMessagePublisher.publishMessageToMq through Runner.run in call mode while one topic is
 * marked down. It checks that the failed message is kept in er_mqlog and that the retry schedule
 * is turned on.
 */
package kd.fi.er.business.messagepublish;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Publishing with persistence, called as the runner's call kind does. */
class ErMessagePublisherTest {

    @Test
    void aMessageThatCannotBeSentIsKeptAndTheRetryScheduleSwitchedOn(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, "{\"sch_schedule\": [{\"id\": \"39KWYXYK68M=\", \"status\": \"0\"}]}");
        // The arguments are fi, the topic and the body. The topic is down, so the message is added
        // to er_mqlog with its body serialized to a JSON string.
        String out = Runner.run("call", "--records", records.toString(), "--set", "standin.mq.down=fi.er.ext.tripReqBill.submit",
            "--method", ErMessagePublisher.class.getName() + ".publishMessageToMq",
            "--args", "[\"fi\", \"fi.er.ext.tripReqBill.submit\", {\"billId\": 5001}]");
        assertTrue(out.lines().anyMatch(l -> l.startsWith("added er_mqlog ")
            && l.contains("\"messagecontent\":\"fi.er.ext.tripReqBill.submit\"") && l.contains("\"messagecontent_tag\":\"{\\\"billId\\\":5001}\"")), out);
        // The schedule status goes from 0 to 1, so the check task can resend the kept message.
        assertTrue(out.contains("changed sch_schedule 39KWYXYK68M= {\"status\":\"1\"}"), out);
    }
}
