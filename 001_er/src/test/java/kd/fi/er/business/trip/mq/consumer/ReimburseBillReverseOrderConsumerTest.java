/*
 * Checks the consumer that writes an audited trip reimbursement back to its travel orders, by
 * running it through Runner's consume command against a JSON record file and reading the changes
 * it prints. The bill's one trip entry names order O-1 under the same provider code as both plane
 * orders, so order 2 is expected to change and order 3, which has O-2, is the control that must
 * stay untouched.
 */
package kd.fi.er.business.trip.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The consumer that writes an audited trip reimbursement back to its orders, run as the runner's consume does. */
class ReimburseBillReverseOrderConsumerTest {

    @Test
    void auditMarksTheBillsOrdersReimbursed(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // The bill's cost company 10 and cost department 11 are the ids that the loop below
        // expects to find on order 2 as expcommitcomnum and expcommitdepnum.
        Files.writeString(records, """
            {"er_tripreimbursebill": [
               {"id": 1, "billno": "TRB-1", "costcompany": {"id": 10, "_entity": "bos_org"}, "costdept": {"id": 11, "_entity": "bos_org"},
                "tripentry": [{"entryentity": [{"provider": "XIECHENG", "orderformid": "er_planebill", "ordernum": "O-1"}]}]}],
             "er_planebill": [
               {"id": 2, "server": "XIECHENG", "ordernum": "O-1", "isreimburse": false},
               {"id": 3, "server": "XIECHENG", "ordernum": "O-2", "isreimburse": false}]}
            """);
        String out = Runner.run("consume", "--records", records.toString(), "--plugin", ReimburseBillReverseOrderConsumer.class.getName(),
            "--message", "{\"billId\": 1, \"isReimburse\": true, \"isAudit\": true, \"operateKey\": \"audit\", \"entityName\": \"er_tripreimbursebill\"}");
        assertTrue(out.contains("changed er_planebill 2 "), out);
        // Cutting the output from order 2's change line onward keeps the field checks on that
        // change and not on anything printed before it.
        String changed = out.substring(out.indexOf("changed er_planebill 2 "));
        for (String field : new String[] {"\"isreimburse\":true", "\"isapprove\":true", "\"reimbursenum\":\"TRB-1\"",
            "\"expcommitcomnum\":10", "\"expcommitdepnum\":11"}) {
            assertTrue(changed.contains(field), out);
        }
        // Order 3 shares the server code but not the order number, so it staying unchanged shows
        // that matching uses the order number and not the supplier alone.
        assertTrue(!out.contains("changed er_planebill 3"), out);
    }
}
