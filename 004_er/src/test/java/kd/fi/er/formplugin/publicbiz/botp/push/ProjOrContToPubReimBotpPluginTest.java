/*
 * Converts project bill 1 into a public reimbursement through Runner.run convert with
 * ProjOrContToPubReimBotpPlugin. It checks the writeoffmoney rows the plugin adds for loans pushed
 * from the same project row. The records are written to a JSON file in a JUnit temp directory and
 * passed by path. The runner prints the target bill, and the assertions search it as text.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** A project pushed to a public reimbursement writes off the open balance of the loans made from the same project rows. */
class ProjOrContToPubReimBotpPluginTest {

    @Test
    void approvedLoanOfTheProjectRowIsWrittenOff(@TempDir Path dir) throws Exception {
        // Loans LN-4 (status G) and LN-5 (status E) both point at project row 11, through
        // sourceentryid and through _links entries. Each keeps an open balance: 150 and 70.
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "bd_currency": [{"id": 7, "name": "CNY", "amtprecision": 2}],
             "er_applyprojectbill": [{"id": 1, "billno": "PJ-1", "applier": {"id": 1001},
                "expenseentryentity": [{"id": 11, "expenseamount": 500.00, "entryprojectno": "PJ-1"}]}],
             "er_dailyloanbill": [{"id": 4, "billno": "LN-4", "billstatus": "G", "applier": {"id": 1001}, "description": "Project advance", "bizdate": "2024-02-10",
                "currency": {"id": 7},
                "expenseentryentity": [{"id": 41, "sourcebillid": 1, "sourceentryid": 11, "orgiexpebalanceamount": 150.00, "expebalanceamount": 150.00,
                                        "entrycurrency": {"id": 7}, "exchangerate": 1.0, "expquotetype": "0"}]},
                                  {"id": 5, "billno": "LN-5", "billstatus": "E", "applier": {"id": 1001},
                "expenseentryentity": [{"id": 51, "sourcebillid": 1, "sourceentryid": 11, "orgiexpebalanceamount": 70.00, "expebalanceamount": 70.00}]}],
             "_links": [{"from": "er_applyprojectbill", "fromId": 1, "fromEntry": "expenseentryentity", "fromEntryId": 11, "to": "er_dailyloanbill", "toId": 4, "toEntry": "expenseentryentity", "toEntryId": 41},
                        {"from": "er_applyprojectbill", "fromId": 1, "fromEntry": "expenseentryentity", "fromEntryId": 11, "to": "er_dailyloanbill", "toId": 5, "toEntry": "expenseentryentity", "toEntryId": 51}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_applyprojectbill", "--to", "er_publicreimbursebill",
            "--plugin", ProjOrContToPubReimBotpPlugin.class.getName(), "--pk", "1");
        // The write-off row names the loan bill type and LN-4's bill number.
        assertTrue(out.contains("\"writeoffmoney\":[{\"srcbilltype\":\"er_dailyloanbill\",\"loanbillnov1\":\"LN-4\""), out);
        // LN-4's balance of 150 at exchange rate 1.0 gives 150 in all three loan amount fields.
        assertTrue(out.contains("\"loanamount\":150,\"currloanamount\":150,\"accloanamount\":150,"), out);
        // The row keeps LN-4's bill id 4 and entry id 41 as its source.
        assertTrue(out.contains("\"sourcebillid\":4,\"sourceentryid\":41,"), out);
        // LN-5 is not yet approved (E): no write-off
        assertFalse(out.contains("LN-5"), out);
    }
}
