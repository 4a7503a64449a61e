package kd.fi.er.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The push from a prepay bill to a repayment bill, run as the runner's convert does. */
class PrepayToRepayMentConvertPluginTest {

    @Test
    void dropsRowsWithNothingToRepayAndFillsMissingRates(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_prepaybill": [{"id": 1, "billno": "PP-1", "applier": {"id": 5, "_entity": "bos_user"}, "payername": "Han Mei",
               "company": {"id": 10, "_entity": "bos_org"}, "costcompany": {"id": 10, "_entity": "bos_org"},
               "currency": {"id": 7, "_entity": "bd_currency"},
               "repaymententry": [
                 {"id": 11, "orirepayamount": 0, "repayamount": 0, "repayexchangerate": 1, "accountcurrency": {"id": 7}},
                 {"id": 12, "orirepayamount": 30.00, "repayamount": 30.00, "repayexchangerate": 0, "accountcurrency": {"id": 7}}]}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_prepaybill", "--to", "er_repaymentbill",
            "--plugin", PrepayToRepayMentConvertPlugin.class.getName(), "--pk", "1");
        assertTrue(out.contains("conversion er_prepaybill -> er_repaymentbill success"), out);
        // the zero row is gone; the kept row's missing rate is filled (same currency: 1)
        assertTrue(out.contains("\"orirepayamount\":30,\"repayamount\":30,\"repayexchangerate\":1,"), out);
        assertFalse(out.contains("\"orirepayamount\":0"), out);
    }
}
