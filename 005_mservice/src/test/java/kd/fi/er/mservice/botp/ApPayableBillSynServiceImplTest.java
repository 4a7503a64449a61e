/*
 * Feeds settle-status rows to ApPayableBillSynServiceImpl.execute through Runner's call kind and
 * checks the public reimbursement bills it changes. Bill 2 owes 500, with row 21 unsettled and row
 * 22 settled. Bill 4 is fully paid at 300, with its single row settled. Each call names the source
 * entity and lists billId, billEntryId and settleStatus rows in billObject.
 */
package kd.fi.er.mservice.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.mservice.botp.ap_payable.ApPayableBillSynServiceImpl;
import standin.runner.Runner;

/** The payables module reports the settle status of a public reimbursement's rows (runner's call kind). */
class ApPayableBillSynServiceImplTest {

    private static String sync(Path dir, String rows) throws Exception {
        String records = Files.writeString(dir.resolve("records.json"), """
            {"er_publicreimbursebill": [{"id": 2, "billno": "PR-2", "billstatus": "E", "payedamount": 0.00, "notpayamount": 500.00,
               "expenseentryentity": [{"id": 21, "settlestatus": "unsettle"}, {"id": 22, "settlestatus": "settled"}]},
              {"id": 4, "billno": "PR-4", "billstatus": "G", "payedamount": 300.00, "notpayamount": 0.00,
               "expenseentryentity": [{"id": 41, "settlestatus": "settled"}]}]}
            """).toString();
        return Runner.run("call", "--records", records, "--method", ApPayableBillSynServiceImpl.class.getName() + ".execute",
            "--args", "[{\"sourceEntityName\": \"er_publicreimbursebill\", \"billObject\": [" + rows + "]}]");
    }

    @Test
    void whenEveryRowIsSettledTheBillIsPaid(@TempDir Path dir) throws Exception {
        // Settling row 21 leaves no unsettled row on bill 2, so its status moves to G and the 500
        // moves from notpayamount to payedamount.
        String out = sync(dir, "{\"billId\": 2, \"billEntryId\": 21, \"settleStatus\": \"settled\"}");
        assertTrue(out.contains("changed er_publicreimbursebill 2 {\"billstatus\":\"G\",\"payedamount\":500,\"notpayamount\":0,"
            + "\"expenseentryentity\":[{\"seq\":1,\"id\":21,\"settlestatus\":\"settled\"}"), out);
    }

    @Test
    void aRowNoLongerSettledTakesThePaidBillBack(@TempDir Path dir) throws Exception {
        // Unsettling bill 4's only row reverses the payment: the status becomes F and the 300 goes
        // back to unpaid.
        String out = sync(dir, "{\"billId\": 4, \"billEntryId\": 41, \"settleStatus\": \"unsettle\"}");
        assertTrue(out.contains("changed er_publicreimbursebill 4 {\"billstatus\":\"F\",\"payedamount\":0,\"notpayamount\":300,"), out);
    }

    @Test
    void aPaidBillSettledAgainKeepsItsPaidAmount(@TempDir Path dir) throws Exception {
        // A row that was already settled changes nothing, yet the call still reports success.
        String out = sync(dir, "{\"billId\": 4, \"billEntryId\": 41, \"settleStatus\": \"settled\"}");
        assertTrue(out.contains("\"success\":true") && !out.contains("changed er_publicreimbursebill 4"), out);
    }

    @Test
    void anEmptyCallIsRefused(@TempDir Path dir) throws Exception {
        // An empty argument map fails with the empty-parameter message, and no records are loaded
        // for this call.
        String out = Runner.run("call", "--method", ApPayableBillSynServiceImpl.class.getName() + ".execute", "--args", "[{}]");
        assertTrue(out.contains("\"success\":false") && out.contains("应付单反写接口传参为空!"), out);
    }
}
