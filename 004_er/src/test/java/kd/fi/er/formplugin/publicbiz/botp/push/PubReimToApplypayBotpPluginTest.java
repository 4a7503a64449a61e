/*
 * Merges public reimbursements 1 and 2 into one payment request through Runner.run convert, using
 * --merge with accountentry as the source entry. It checks the header sums and the per-row amounts
 * that PubReimToApplypayBotpPlugin sets. The records go through a JSON file in a temp directory,
 * and the printed target bill is searched as text.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Public reimbursements pushed into one payment request: amounts summed per bill, payees asked only for what is still unpaid. */
class PubReimToApplypayBotpPluginTest {

    @Test
    void paymentRequestSumsTheBillsAndAsksTheRest(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Row 31 asks for 500, of which 200 is already built. Row 32 asks for 80, none of it built
        // yet.
        Files.writeString(records, """
            {"bd_currency": [{"id": 7, "name": "CNY", "amtprecision": 2}],
             "er_publicreimbursebill": [
               {"id": 1, "billno": "PR-1", "approveamount": 500.00, "onaccountamount": 100.00,
                "accountentry": [{"id": 31, "recsrcentryid": 31, "orireceiveamount": 500.00, "buildedamount": 200.00,
                                  "accexchangerate": 1.0, "accountcurrency": {"id": 7}, "accquotetype": "0"}]},
               {"id": 2, "billno": "PR-2", "approveamount": 80.00, "onaccountamount": 0.00,
                "accountentry": [{"id": 32, "recsrcentryid": 32, "orireceiveamount": 80.00, "buildedamount": 0.00,
                                  "accexchangerate": 1.0, "accountcurrency": {"id": 7}, "accquotetype": "0"}]}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_publicreimbursebill", "--to", "er_applypaybill",
            "--merge", "--srcentry", "accountentry", "--plugin", PubReimToApplypayBotpPlugin.class.getName(), "--pk", "1", "--pk", "2");
        // The approved amounts 500 + 80 give 580.
        assertTrue(out.contains("\"reimburseamount\":580"), out);
        // The onaccountamount values 100 + 0 give 100.
        assertTrue(out.contains("\"onaccountamount\":100,"), out);
        // 500 asked before, 200 already in an earlier request: 300 left
        assertTrue(out.contains("\"recsrcentryid\":31,\"orireceiveamount\":300,"), out);
        // The remaining 300 fills each of the five amount fields of row 31 shown here.
        assertTrue(out.contains("\"receiveamount\":300,\"accapproveamount\":300,\"accapprovecurramount\":300,\"oriaccnotpayamount\":300,\"accnotpayamount\":300"), out);
        // Row 32 has nothing built yet, so its full 80 is asked.
        assertTrue(out.contains("\"recsrcentryid\":32,\"orireceiveamount\":80,"), out);
    }
}
