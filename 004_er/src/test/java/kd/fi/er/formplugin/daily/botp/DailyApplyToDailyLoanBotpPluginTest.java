/*
 * Pushes three daily apply bills to loan bills in one conversion and checks which bill the plugin
 * refuses. AP-1 feeds a daily reimbursement in status B that has paid nothing. AP-3 feeds a public
 * reimbursement in status E with payamount 0. AP-2 has no downstream bill at all.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The push from daily apply bills to loan bills: an apply bill with a reimbursement in progress is held back. */
class DailyApplyToDailyLoanBotpPluginTest {

    @Test
    void applyBillWithReimbursementInProgressIsNotPushed(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Each _links record ties an apply bill to the reimbursement made from it; the plugin
        // reads these links to find downstream bills.
        Files.writeString(records, """
            {"er_dailyapplybill": [
               {"id": 1, "billno": "AP-1", "billstatus": "E", "description": "Fair"},
               {"id": 2, "billno": "AP-2", "billstatus": "E", "description": "Visit"},
               {"id": 3, "billno": "AP-3", "billstatus": "E", "description": "Audit"}],
             "er_dailyreimbursebill": [{"id": 4, "billno": "RB-4", "billstatus": "B", "payamount": 0}],
             "er_publicreimbursebill": [{"id": 5, "billno": "PR-5", "billstatus": "E", "payamount": 0}],
             "_links": [{"from": "er_dailyapplybill", "fromId": 1, "to": "er_dailyreimbursebill", "toId": 4},
                        {"from": "er_dailyapplybill", "fromId": 3, "to": "er_publicreimbursebill", "toId": 5}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_dailyapplybill", "--to", "er_dailyloanbill",
            "--plugin", DailyApplyToDailyLoanBotpPlugin.class.getName(), "--pk", "1", "--pk", "2", "--pk", "3");
        // The refusal is filed under pk 1 and quotes the bill number AP-1 inside the message.
        assertTrue(out.contains("report 1: AP-1单据下游存在在途报销单，无法下推。"), out);
        // a paid-off (E, nothing to pay) public reimbursement does not hold AP-3 back
        assertFalse(out.contains("report 3"), out);
        // AP-2 and AP-3 both become loan bills and carry their descriptions across. AP-1's
        // description never appears because no loan bill is made from it.
        assertTrue(out.contains("\"description\":\"Visit\""), out);
        assertTrue(out.contains("\"description\":\"Audit\""), out);
        assertFalse(out.contains("\"description\":\"Fair\""), out);
    }
}
