/*
 * Pushes one loan bill through the runner's convert and checks the repayment bill that is added.
 * The header copies the applier, company and loan amount, and the payer is taken from the
 * applier's payee records.
 */
package kd.fi.er.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The push from a loan bill to a repayment bill, run as the runner's convert does. */
class LoanToRepayMentConvertPluginTest {

    @Test
    void repaymentTakesTheAppliersDefaultPayer(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Applier 5 has two payee records. Only id 21 has isdefault "1", so it must win over id 20
        // even though id 20 comes first.
        Files.writeString(records, """
            {"er_dailyloanbill": [{"id": 1, "billno": "LN-1", "applier": {"id": 5, "_entity": "bos_user"},
               "company": {"id": 10, "_entity": "bos_org"}, "loanamount": 500.00}],
             "er_payeer": [
               {"id": 20, "payer": {"id": 5, "_entity": "bos_user"}, "isdefault": "0", "outpayer": "Old account"},
               {"id": 21, "payer": {"id": 5, "_entity": "bos_user"}, "isdefault": "1", "outpayer": "Li Lei",
                "payeraccount": "6222", "payeraccountname": "Li Lei"}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_dailyloanbill", "--to", "er_repaymentbill",
            "--plugin", LoanToRepayMentConvertPlugin.class.getName(), "--pk", "1");
        assertTrue(out.contains("conversion er_dailyloanbill -> er_repaymentbill success"), out);
        assertTrue(out.contains("added er_repaymentbill {\"applier\":{\"id\":5},\"company\":{\"id\":10},\"loanamount\":500,"), out);
        // The payer is payee record 21, with its account 6222 and the name Li Lei, not the "Old
        // account" record.
        assertTrue(out.contains("\"payer\":{\"id\":21},\"payeraccount\":\"6222\",\"payername\":\"Li Lei\""), out);
    }
}
