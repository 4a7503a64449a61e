/*
 * Feeds JSON records to two data-check tasks through Runner.run with the call kind and then
 * searches the printed text for the expected findings. The check helper writes the records into
 * the JUnit temp folder and names the task's execute method by its binary class name, so each test
 * depends only on the records it passes and the strings it expects back. One test covers loan
 * bills. The other covers reimbursement bills whose header amounts must agree with their entry
 * rows.
 */
package kd.fi.er.business.task.datacheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The data checks, called as the runner's call kind does; their findings are the saved check results. */
class DataCheckTasksTest {

    /**
     * Each call overwrites records.json in the given folder, so one folder serves one check at a
     * time. The method option is built as the class's getName() followed by .execute.
     */
    private static String check(Path dir, Class<?> task, String records) throws Exception {
        Path file = dir.resolve("records.json");
        Files.writeString(file, records);
        return Runner.run("call", "--records", file.toString(), "--method", task.getName() + ".execute");
    }

    @Test
    void closedLoansWithABalanceLeftAreReported(@TempDir Path dir) throws Exception {
        // Only LN-1 combines billstatus I, a balance above zero and a far-future modify time. LN-2
        // has no balance left, LN-3 has another status and LN-4 an old modify time, so the
        // finding's count is expected to be 1.
        String out = check(dir, LoanBillStatusCheckTask.class, """
            {"er_dailyloanbill": [
               {"id": 81, "billno": "LN-1", "billstatus": "I", "balanceamount": 120.00, "modifytime": "2999-01-01"},
               {"id": 82, "billno": "LN-2", "billstatus": "I", "balanceamount": 0.00, "modifytime": "2999-01-01"},
               {"id": 83, "billno": "LN-3", "billstatus": "E", "balanceamount": 50.00, "modifytime": "2999-01-01"},
               {"id": 84, "billno": "LN-4", "billstatus": "I", "balanceamount": 30.00, "modifytime": "2020-01-01"}]}
            """);
        // For this set the run is expected to print a false result line next to the finding line
        // checked below.
        assertTrue(out.contains("result false"), out);
        assertTrue(out.contains("data check erCheckLoanbillStatus er exception=false: 【er_dailyloanbill】yichangguanbi(1): LN-1: "), out);
    }

    @Test
    void reimbursementAmountsThatDisagreeAreReported(@TempDir Path dir) throws Exception {
        // DR-1 pays 100 in cash, but its single account entry receives 80 and it has no expense
        // entries. DR-2 matches 80 on the header, the expense row and the account row, so it must
        // not be reported.
        String out = check(dir, PayAmountCheckTask.class, """
            {"bos_org": [{"id": 100000, "name": "Head office", "iscompany": true}],
             "bd_currency": [{"id": 1, "name": "Renminbi", "sign": "¥", "amtprecision": 2}],
             "er_dailyreimbursebill": [
               {"id": 91, "billno": "DR-1", "billstatus": "E", "modifytime": "2999-01-01", "currency": {"id": 1}, "company": {"id": 100000},
                "payamount": 100.00, "encashamount": 100.00, "approveamount": 100.00, "notpayamount": 100.00, "payedamount": 0.00,
                "accountentry": [{"receiveamount": 80.00, "orireceiveamount": 80.00, "accexchangerate": 1, "accpayedamount": 0, "accnotpayamount": 80.00}]},
               {"id": 92, "billno": "DR-2", "billstatus": "G", "modifytime": "2999-01-01", "currency": {"id": 1}, "company": {"id": 100000},
                "payamount": 80.00, "encashamount": 80.00, "approveamount": 80.00, "notpayamount": 0.00, "payedamount": 80.00, "balanceamount": 0.00,
                "expenseentryentity": [{"entrycurrency": {"id": 1}, "exchangerate": 1, "expquotetype": "0", "expeapproveamount": 80.00,
                  "expeapprovecurramount": 80.00, "expebalanceamount": 0.00}],
                "accountentry": [{"receiveamount": 80.00, "orireceiveamount": 80.00, "accexchangerate": 1, "accquotetype": "0",
                  "accpayedamount": 80.00, "accnotpayamount": 0.00}]}]}
            """);
        // The bracketed count is 3 for DR-1 alone; only two of its messages are pinned down by the
        // assertions that follow.
        assertTrue(out.contains("data check erPayAmountCheck er exception=false: 【er_dailyreimbursebill】amounterror(3): DR-1: "), out);
        assertTrue(out.contains("付现金额和收款信息分录不相等。付现金额¥100，收款信息收款金额总计¥80。"), out);
        // With no expense rows the summed entry approve amount is 0, against a header approve
        // amount of 100.
        assertTrue(out.contains("分录核定金额汇总0与单头核定金额100不相等。"), out);
        assertFalse(out.contains("DR-2"), out);
    }
}
