/*
 * Tests the consumer that pushes an audited meal application to the meal supplier, using TripRun
 * with one record set and a scripted supplier reply whose per-bill result code varies. A result of
 * 0 is treated as acceptance: the message is acked and no log is written. A result of 1 makes the
 * consumer add an er_tripsync_log record holding the request it sent and the supplier's message.
 */
package kd.fi.er.business.trip.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** An audited meal application is pushed, encrypted, to the meal supplier; a refusal is kept in the sync log. */
class SyncMealApplicationBillToTripConsumerTest {

    /**
     * The result argument is formatted into the reply entry for outRepastApplyNo MA-1, the bill's
     * number, so each test picks acceptance or refusal with one value; reservedfield1 ends in /mt,
     * the prefix of the path the reply answers.
     */
    private static String run(Path dir, int result) throws Exception {
        return TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "MEITUAN", "name": "Meituan", "enable": "1", "appkey": "mk", "appsecurity": "0123456789abcdef",
                              "orationid": "E1", "reservedfield1": "${server}/mt"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "ftaxregnum": "91110000X"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"}],
             "er_mealapplication_bill": [
               {"id": 5201, "billno": "MA-1", "billstatus": "C", "dinnerscene": "1", "applier": {"id": 1001}, "creator": {"id": 1001},
                "costcompany": {"id": 100000}, "startdate": "2024-03-10", "enddate": "2024-03-10", "description": "client dinner",
                "dinneramount": 300.00, "internalusers": [{"fbasedataid": {"id": 1002}}]}]}
            """, """
            {"POST /mt/repast/apply/sync": {"body": {"status": 0, "data": [{"outRepastApplyNo": "MA-1", "result": %d, "msg": "over budget"}]}}}
            """.formatted(result), "consume", "--plugin", SyncMealApplicationBillToTripConsumer.class.getName(),
            "--message", "{\"billType\": \"er_mealapplication_bill\", \"billId\": 5201, \"operationType\": \"audit\", \"syncStatus\": \"1\"}");
    }

    @Test
    void pushesTheAuditedApplication(@TempDir Path dir) throws Exception {
        String out = run(dir, 0);
        // The request carries appkey mk as its token and a content parameter; the content itself
        // is not checked here.
        assertTrue(out.contains("server got: POST /mt/repast/apply/sync token=mk&version=1.0&content="), out);
        assertTrue(out.contains("message acked"), out);
        // An accepted push leaves no sync log behind.
        assertFalse(out.contains("added er_tripsync_log"), out);
    }

    @Test
    void logsTheSuppliersRefusal(@TempDir Path dir) throws Exception {
        String out = run(dir, 1);
        // The stored request sits as escaped JSON inside the log record, hence the
        // backslash-quoted parts: limit amount 300 comes from dinneramount, staff number u1002
        // from internal user 1002, and the tax number from cost company 100000.
        String log = out.substring(out.indexOf("added er_tripsync_log "));
        for (String part : new String[] {"\"server\":\"MEITUAN\"", "\"status\":\"B\"", "MA-1", "over budget", "\\\"outRepastApplyNo\\\":\\\"MA-1\\\"",
            "\\\"limitAmount\\\":300", "\\\"entStaffNum\\\":\\\"u1002\\\"", "\\\"taxNum\\\":\\\"91110000X\\\""}) {
            assertTrue(log.contains(part), out);
        }
    }
}
