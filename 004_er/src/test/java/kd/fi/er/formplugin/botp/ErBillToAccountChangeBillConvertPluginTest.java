/*
 * Writes records to a temp file, runs the runner's convert from a daily reimbursement to a payee
 * change bill with the plugin under test, and checks the printed target bill and reports. In the
 * first case two original rows become two change rows, field by field. In the second, a change
 * bill AC-30 in status B is already linked to payee row 21. That row is refused with a report, and
 * only row 22 is pushed.
 */
package kd.fi.er.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The push from a reimbursement bill to a payee change bill builds one change row per original row. */
class ErBillToAccountChangeBillConvertPluginTest {

    @Test
    void changeRowsCopyTheOriginalRows(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_dailyreimbursebill": [{"id": 1, "billno": "RB-1", "originalentry": [
               {"id": 11, "sourcebillno": "RB-1", "sourcerow": 1, "payername": "Li Lei", "sourceamount": 80.00, "sourceentryid": 21},
               {"id": 12, "sourcebillno": "RB-1", "sourcerow": 2, "payername": "Acme", "sourceamount": 20.00, "sourceentryid": 22}]}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_dailyreimbursebill", "--to", "er_accountchangebill",
            "--plugin", ErBillToAccountChangeBillConvertPlugin.class.getName(), "--pk", "1");
        assertTrue(out.contains("conversion er_dailyreimbursebill -> er_accountchangebill success"), out);
        // The match starts at the changeentry key, so nothing printed before the change rows can
        // satisfy the pattern.
        String change = out.substring(out.indexOf("\"changeentry\""));
        // (?s) lets .* cross line breaks, and the Acme part must follow the Li Lei part, so row
        // order is checked too. Amounts print without decimals: 80.00 appears as 80.
        assertTrue(change.matches("(?s).*\"changepayername\":\"Li Lei\",\"changeamount\":80,\"changerow\":1,\"changebillno\":\"RB-1\",\"changeentryid\":21.*"
            + "\"changepayername\":\"Acme\",\"changeamount\":20,\"changerow\":2,\"changebillno\":\"RB-1\",\"changeentryid\":22.*"), out);
    }

    @Test
    void payeeRowWithAnOpenChangeBillIsNotPushedAgain(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // The _links row ties payee row 21 of RB-1 to row 31 of AC-30. That target row keeps
        // sourceentryid as the text "21".
        Files.writeString(records, """
            {"er_dailyreimbursebill": [{"id": 1, "billno": "RB-1",
               "accountentry": [{"id": 21, "payername": "Li Lei"}, {"id": 22, "payername": "Acme"}]}],
             "er_accountchangebill": [{"id": 30, "billno": "AC-30", "billstatus": "B",
               "originalentry": [{"id": 31, "sourcebillno": "RB-1", "sourcerow": 1, "sourceentryid": "21"}]}],
             "_links": [{"from": "er_dailyreimbursebill", "fromId": 1, "fromEntry": "accountentry", "fromEntryId": 21,
                         "to": "er_accountchangebill", "toId": 30, "toEntry": "originalentry", "toEntryId": 31}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_dailyreimbursebill", "--to", "er_accountchangebill",
            "--plugin", ErBillToAccountChangeBillConvertPlugin.class.getName(), "--pk", "1");
        // The report names the source bill RB-1, payee row 1 and the blocking change bill AC-30.
        assertTrue(out.contains("report 1: 单据RB-1收款信息第1行存下游存在途收款信息变更单AC-30，无法下推。"), out);
        assertTrue(out.contains("\"payername\":\"Acme\""), out);
        // Li Lei's row 21 is the linked one, so it is missing from the output, while Acme's row 22
        // is kept.
        assertFalse(out.contains("\"payername\":\"Li Lei\""), out);
    }
}
