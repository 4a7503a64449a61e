/*
 * Checks the repayment side twice: a runner convert from a prepay bill, and the pick form that
 * lists open loans and prepays for a repayment. The convert case has one row with nothing to repay
 * and one row with 30 to repay and a zero rate. The pick case clicks btn_ok twice: once with rows
 * of both kinds selected, and once with a single loan selected.
 */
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
        // Row 11 owes 0 and 0. Row 12 owes 30 with rate 0. Both rows' account currency is 7, the
        // same as the bill's currency.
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
        // No row with a zero original amount remains in the output.
        assertFalse(out.contains("\"orirepayamount\":0"), out);
    }

    @Test
    void repaymentPickTakesOneKindOfOpenBill(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // _fields gives the pick form's entryentity columns and their types: id, bill number, bill
        // type and balance.
        Files.writeString(records, """
            {"_fields": {"er_loantorepay_sel": {"entryentity.id": "long", "entryentity.billno": "text", "entryentity.billtype": "text",
                                                "entryentity.balanceamount": "decimal"}},
             "bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "er_dailyloanbill": [{"id": 4001, "billno": "LN-1", "billstatus": "G", "balanceamount": 300.00, "applier": {"id": 1001}},
                                  {"id": 4002, "billno": "LN-2", "billstatus": "G", "balanceamount": 0.00, "applier": {"id": 1001}}],
             "er_prepaybill": [{"id": 5001, "billno": "PP-1", "billstatus": "G", "balanceamount": 80.00, "applier": {"id": 1001}}]}
            """);
        // Selecting rows 0 and 1 takes LN-1 and PP-1, one of each kind. The OK click refuses this
        // with the tip checked below.
        String both = Runner.run("form", "--records", records.toString(), "--form", "er_loantorepay_sel", "--type", "form",
            "--plugin", kd.fi.er.formplugin.botp.push.loanBillToRepayBillSelectBillPlugin.class.getName(), "--select", "entryentity:0,1", "--click", "btn_ok");
        // only bills with something left to repay are offered
        assertTrue(both.contains("\"billno\":\"LN-1\",\"balanceamount\":300,\"billtype\":\"借款单\""), both);
        assertTrue(both.contains("\"billno\":\"PP-1\",\"balanceamount\":80,\"billtype\":\"预付单\""), both);
        // LN-2's balance is 0.00, so it is left off the list.
        assertFalse(both.contains("LN-2"), both);
        assertTrue(both.contains("tip 您选择了两种单据，只能选择一种类型的单据下推。"), both);
        // Selecting only row 0, LN-1, is a single kind, so the pick goes through.
        String loan = Runner.run("form", "--records", records.toString(), "--form", "er_loantorepay_sel", "--type", "form",
            "--plugin", kd.fi.er.formplugin.botp.push.loanBillToRepayBillSelectBillPlugin.class.getName(), "--select", "entryentity:0", "--click", "btn_ok");
        // The returned pick is keyed by the loan form id, with pageIndex 0 and primary key 4001
        // for LN-1.
        assertTrue(loan.contains("\"er_dailyloanbill\":[{\"pageIndex\":0,\"primaryKeyValue\":4001,"), loan);
    }
}
