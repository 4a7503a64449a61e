/*
 * Converts two repayment bills into cashier receipt bills and checks the source fields and base
 * currency the plugin adds. The only cas_cashmgtinit record ties org 100000 to currency 7. RP-1,
 * whose company is 100000, should therefore gain basecurrency_id 7, while RP-2, from company 200,
 * gets none.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Repayment bills pushed to the cashier's receipts carry their source and the fund org's base currency. */
class ErRepayBillToCasRecBillBOTPPluginTest {

    @Test
    void receiptTakesItsSourceAndTheBaseCurrencyOfTheCompany(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"cas_cashmgtinit": [{"id": 70, "org": {"id": 100000, "_entity": "bos_org"}, "standardcurrency": {"id": 7, "_entity": "bd_currency"}}],
             "er_repaymentbill": [
               {"id": 1, "billno": "RP-1", "company": {"id": 100000, "_entity": "bos_org"}, "repayamount": 80.00},
               {"id": 2, "billno": "RP-2", "company": {"id": 200, "_entity": "bos_org"}, "repayamount": 20.00}]}
            """);
        // Both pks go through one conversion, so each receipt appears in the same output.
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_repaymentbill", "--to", "cas_recbill",
            "--plugin", ErRepayBillToCasRecBillBOTPPlugin.class.getName(), "--pk", "1", "--pk", "2");
        // The regex accepts any generated receipt id. It requires sourcebillid and sourcebilltype
        // right after the copied amount, with basecurrency_id 7 closing the record.
        assertTrue(out.matches("(?s).*\"repayamount\":80,\"id\":\\d+,\"sourcebillid\":1,\"sourcebilltype\":\"er_repaymentbill\",\"basecurrency_id\":7}.*"), out);
        // no cash management set up for company 200: no base currency
        assertTrue(out.matches("(?s).*\"repayamount\":20,\"id\":\\d+,\"sourcebillid\":2,\"sourcebilltype\":\"er_repaymentbill\"}.*"), out);
    }
}
