/*
 * Pushes contract bill 1 into a public reimbursement through the plugin under test, reading JSON
 * records written to a JUnit temporary directory, and searches the printed output. The contract's
 * party B is supplier 60. Two prepay bills in status G both carry contract code C-001, and each is
 * linked to the contract at head and entry level. PP-2 is paid to supplier 60 and PP-3 to supplier
 * 61, so only PP-2 should become a write-off row.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** A framework contract pushed to a public reimbursement writes off the balance of its prepayments to the same unit. */
class ContractToPubreimBotpPluginTest {

    @Test
    void prepaymentBalanceOfTheContractIsWrittenOff(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // the prepay rows were made from the contract's head (row link from the head row, whose entry id is the bill's)
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "bd_supplier": [{"id": 60, "name": "Landlord Ltd"}, {"id": 61, "name": "Other Ltd"}],
             "bd_currency": [{"id": 7, "name": "CNY", "amtprecision": 2}],
             "er_contractbill": [{"id": 1, "billno": "CT-1", "contractcode": "C-001", "partb": {"id": 60}, "frameworkcontract": true, "ispush": "true"}],
             "er_prepaybill": [
               {"id": 2, "billno": "PP-2", "billstatus": "G", "billpayerid": {"id": 60}, "billpayertype": "bd_supplier", "applier": {"id": 1001},
                "bizdate": "2024-02-01", "description": "Deposit", "expenseentryentity": [{"id": 21, "orgiexpebalanceamount": 200.00,
                "expebalanceamount": 200.00, "entrycurrency": {"id": 7}, "exchangerate": 1.0, "entrycontractno": "C-001", "expquotetype": "0"}]},
               {"id": 3, "billno": "PP-3", "billstatus": "G", "billpayerid": {"id": 61}, "billpayertype": "bd_supplier", "applier": {"id": 1001},
                "expenseentryentity": [{"id": 31, "orgiexpebalanceamount": 90.00, "expebalanceamount": 90.00, "entrycontractno": "C-001"}]}],
             "_links": [{"from": "er_contractbill", "fromId": 1, "to": "er_prepaybill", "toId": 2},
                        {"from": "er_contractbill", "fromId": 1, "fromEntryId": 1, "to": "er_prepaybill", "toId": 2, "toEntry": "expenseentryentity", "toEntryId": 21},
                        {"from": "er_contractbill", "fromId": 1, "to": "er_prepaybill", "toId": 3},
                        {"from": "er_contractbill", "fromId": 1, "fromEntryId": 1, "to": "er_prepaybill", "toId": 3, "toEntry": "expenseentryentity", "toEntryId": 31}]}
            """);
        // Only pk 1 is pushed, and expenseentryentity is named as the entry to convert. The whole
        // result comes back as one string for the assertions below to search.
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_contractbill", "--to", "er_publicreimbursebill",
            "--entry", "expenseentryentity", "--plugin", ContractToPubreimBotpPlugin.class.getName(), "--pk", "1");
        // Pushing from a contract marks the reimbursement with the contract business type.
        assertTrue(out.contains("\"detailtype\":\"biztype_contract\""), out);
        // The write-off row points back to the prepay bill by its bill number. It names the prepay
        // bill's applier, user 1001, as the loan person.
        assertTrue(out.contains("\"writeoffmoney\":[{\"loanbillnov1\":\"PP-2\",\"loanperson\":\"Li Lei\""), out);
        // All three amounts equal the 200.00 balance of entry 21. With exchange rate 1.0 the
        // original and local figures match, and the output prints them as 200.
        assertTrue(out.contains("\"loanamount\":200,\"currloanamount\":200,\"accloanamount\":200,"), out);
        // Source bill type and entry id 21 tie the write-off row to the prepay entry whose balance
        // it consumes.
        assertTrue(out.contains("\"srcbilltype\":\"er_prepaybill\",\"sourceentryid\":21,"), out);
        // a prepayment to another unit is not written off
        assertFalse(out.contains("PP-3"), out);
    }
}
